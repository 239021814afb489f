/*
 * Tests the first screen and pairing. A fresh start shows the title, Disconnected, one key row of
 * three default keys, an empty draft, and the mic and Send labels. Pairing by typed code connects
 * to the receiver, an invalid code is refused without dropping the connection, and forgetting
 * clears the pairing.
 */
package pad.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartAndPairTest extends AppTest {
  @Test public void opensWithHeaderConnectionKeysDraftMicAndSend() {
    Main main = start();
    assertEquals("Vibe Key Mobile", text((TextView) ((LinearLayout) main.page.getChildAt(0)).getChildAt(0)));
    assertEquals("Disconnected", text(main.device));
    assertEquals("Pair computer", text(main.pairAction));
    LinearLayout firstRow = (LinearLayout) main.grid.getChildAt(0);
    assertEquals(1, main.grid.getChildCount());
    assertEquals(3, firstRow.getChildCount());
    assertTrue(text(button(firstRow, "Undo")).endsWith("⌘ Z"));
    assertNotNull(button(firstRow, "New line"));
    assertNotNull(button(firstRow, "Paste"));
    assertEquals("", text(main.draft));
    assertEquals("Hold to talk", text(main.mic));
    assertEquals("Send", text(main.enter));
  }

  @Test public void pairsByCodeRejectsInvalidCodeAndForgets() throws Exception {
    receiver("--app", "Terminal");
    Main main = start();
    main.pairAction.performClick();
    // Item 1 of the pairing menu opens a text entry for the code.
    shadowOf(dialog()).clickOnItem(1);
    EditText input = (EditText) shadowOf(dialog()).getView();
    // The surrounding spaces check that the code is trimmed before it is used.
    input.setText(" " + code + " ");
    click(dialog(), DialogInterface.BUTTON_POSITIVE);
    received("request status");
    until(() -> text(main.device).equals("Connected · IPv4 · Terminal"));
    assertEquals("Manage", text(main.pairAction));

    main.pairAction.performClick();
    shadowOf(dialog()).clickOnItem(1);
    ((EditText) shadowOf(dialog()).getView()).setText("127.0.0.1|c2hvcnQ=");
    click(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals("Invalid pairing code", ShadowToast.getTextOfLatestToast());
    assertEquals("Connected · IPv4 · Terminal", text(main.device));

    main.pairAction.performClick();
    // Item 2 forgets the pairing, and the stored value becomes an empty string rather than being
    // removed.
    shadowOf(dialog()).clickOnItem(2);
    idle();
    assertEquals("Disconnected", text(main.device));
    assertEquals("", main.pref.getString("pair", null));
  }
}
