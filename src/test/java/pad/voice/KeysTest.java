/*
 * Tests that shortcut keys and phrases reach the receiver over a live connection. The platform
 * option changes only the label shown, not the chord that is sent. Ctrl+C is sent only after a
 * dialog that names the target app is confirmed, and Insert refuses an empty draft but sends a
 * filled one.
 */
package pad.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class KeysTest extends AppTest {
  @Test public void keysSendChordsInWindowsNotationAndPhrasesAsText() throws Exception {
    Main main = connected("--platform", "windows");
    until(() -> main.windows);
    // On Windows the label reads Ctrl+Z, yet the next assertion shows that the request still
    // carries Cmd+Z.
    assertTrue(text(button(main.grid, "Undo")).endsWith("Ctrl+Z"));
    tap(main.grid, "Undo");
    assertTrue(received("request key ").startsWith("request key Cmd+Z "));
    until(() -> text(main.status).equals("Key sent · Ctrl+Z"));

    assertNull(button(main.grid, "Continue"));
    // Phrase keys such as Continue appear only after more is clicked.
    main.more.performClick();
    tap(main.grid, "Continue");
    assertTrue(received("request text ").startsWith("request text Continue, then verify the result. "));
    until(() -> text(main.status).equals("Inserted into Terminal"));
  }

  @Test public void ctrlCIsSentOnlyAfterConfirmationNamingTheApp() throws Exception {
    receiver("--app", "Shell");
    prefs().edit().putString("#0#1", "Ctrl+C").commit();
    Main main = start();
    until(() -> main.connected);
    tap(main.grid, "Undo");
    assertEquals("Ctrl+C can interrupt a task or exit a terminal session. Send it to Shell?", shadowOf(dialog()).getMessage().toString());
    // Cancelling must leave waiting false, so that a second tap on the key opens the confirmation
    // again.
    click(dialog(), DialogInterface.BUTTON_NEGATIVE);
    assertFalse(main.waiting);
    tap(main.grid, "Undo");
    click(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertTrue(received("request key ").startsWith("request key Ctrl+C target=Shell "));
    assertEquals("typed into Shell: [Ctrl+C]", received("typed into "));
  }

  @Test public void insertSendsTheDraftAndRefusesAnEmptyOne() throws Exception {
    Main main = connected();
    tap(main.page, "Insert");
    assertEquals("Empty draft", ShadowToast.getTextOfLatestToast());
    main.draft.setText("git status");
    tap(main.page, "Insert");
    assertEquals("typed into Terminal: git status", received("typed into "));
    until(() -> text(main.status).equals("Inserted into Terminal"));
  }
}
