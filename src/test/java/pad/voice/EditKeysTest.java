/*
 * Tests key editing on the shortcut grid. After editKeys toggles edit mode, tapping a key or Add
 * shortcut opens a dialog holding name, action and hide fields, and the dialog's buttons save,
 * reset or remove. A second test checks that a profile stored under an app-name prefix is used
 * once the receiver reports that app.
 */
package pad.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import org.junit.Test;

public class EditKeysTest extends AppTest {
  /** Fills the open key dialog: name, action, and whether the key is hidden. */
  static AlertDialog fill(String name, String action, boolean hide) {
    // The dialog view's first child must be the field group, with the name EditText at index 0,
    // the action EditText at 1 and the hide CheckBox at 2.
    ViewGroup fields = (ViewGroup) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
    ((EditText) fields.getChildAt(0)).setText(name);
    ((EditText) fields.getChildAt(1)).setText(action);
    ((CheckBox) fields.getChildAt(2)).setChecked(hide);
    return dialog();
  }

  @Test public void addsEditsRejectsHidesResetsAndRemovesKeys() {
    Main main = start();
    main.editKeys.performClick();
    tap(main.grid, "Add shortcut");
    click(fill("Build", "Cmd+B", false), DialogInterface.BUTTON_POSITIVE);
    assertTrue(text(button(main.grid, "Build")).endsWith("⌘ B"));

    tap(main.grid, "Undo");
    AlertDialog invalid = fill("Undo", "Cmd+Banana", false);
    click(invalid, DialogInterface.BUTTON_POSITIVE);
    // An action that does not parse keeps the dialog showing instead of saving it.
    assertTrue(invalid.isShowing());
    click(fill("Redo", "Cmd+Shift+Z", false), DialogInterface.BUTTON_POSITIVE);
    // The second key of the first row is stored under "#0#1"; the profile test uses the same key
    // with an "Editor" prefix.
    assertEquals("Cmd+Shift+Z", main.pref.getString("#0#1", null));

    tap(main.grid, "New line");
    click(fill("New line", "Shift+Enter", true), DialogInterface.BUTTON_POSITIVE);
    tap(main.grid, "Redo");
    // Neutral on the edited Undo key brings back its default, which the final check sees as Undo ⌘
    // Z.
    click(dialog(), DialogInterface.BUTTON_NEUTRAL);
    tap(main.grid, "Build");
    // Neutral on the added Build key opens a second dialog, and its positive button removes the
    // key.
    click(dialog(), DialogInterface.BUTTON_NEUTRAL);
    click(dialog(), DialogInterface.BUTTON_POSITIVE);

    // Leaving edit mode drops hidden keys, so New line no longer appears.
    main.editKeys.performClick();
    assertNull(button(main.grid, "Build"));
    assertNull(button(main.grid, "New line"));
    assertNull(button(main.grid, "Redo"));
    assertTrue(text(button(main.grid, "Undo")).endsWith("⌘ Z"));
  }

  @Test public void profilesFollowTheDesktopApp() throws Exception {
    // auto turns on switching by desktop app, and the Editor profile puts Format at row 0, column
    // 0.
    prefs().edit().putBoolean("auto", true).putString("Editor#0#0", "Format").putString("Editor#0#1", "Option+Shift+F").commit();
    Main main = connected("--app", "Editor");
    until(() -> text(main.profile).equals("Editor shortcuts"));
    tap(main.grid, "Format");
    assertTrue(received("request key ").startsWith("request key Option+Shift+F target=Editor "));
  }
}
