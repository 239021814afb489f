/*
 * Tests the settings dialog that options opens. open returns the dialog's list of controls, the
 * tests set controls through it, and Done or Cancel decides whether the preferences change. It
 * also checks that invalid vocabulary disables Done, and that a Japanese locale shows strings from
 * the catalogue.
 */
package pad.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.LocaleManager;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
  static ViewGroup open(Main main) {
    main.options.performClick();
    idle();
    // The dialog view's first child is the list that holds every control; the tests find radio
    // buttons in it by view id and check boxes by label.
    return (ViewGroup) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
  }

  /**
   * An empty label matches any button, so for a radio button found by id this checks that button
   * itself.
   */
  static void check(View list, String label) { ((CompoundButton) button(list, label)).setChecked(true); }

  static Main.VocabularyEditor vocabulary(ViewGroup list) {
    for (int i = 0; i < list.getChildCount(); i++) {
      if (list.getChildAt(i) instanceof Main.VocabularyEditor) return (Main.VocabularyEditor) list.getChildAt(i);
    }
    throw new AssertionError("no vocabulary editor");
  }

  @Test public void doneStoresEveryControlAndCancelStoresNothing() {
    Main main = start();
    ViewGroup list = open(main);
    ((Spinner) list.getChildAt(1)).setSelection(Language.codes.indexOf("fr"));
    // Ids 100, 301 and 201 each select a radio button; the assertions below show the saved results
    // engine 0, speech language zh and left true.
    check(list.findViewById(100), "");
    check(list.findViewById(301), "");
    check(list.findViewById(201), "");
    // The padded and repeated terms are expected to be stored trimmed, with the duplicate dropped.
    vocabulary(list).input.setText(" Kubernetes \nGradle\nGradle");
    check(list, "Tap to start and stop recording");
    check(list, "Switch shortcuts by desktop app");
    check(list, "Keep screen on");
    check(list, "Auto-send on release (Enter)");
    click(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals(0, main.pref.getInt("engine", -1));
    assertEquals("zh", main.pref.getString("speechLang", null));
    assertTrue(main.pref.getBoolean("left", false));
    assertTrue(main.pref.getBoolean("autoSend", false));
    // Checking Tap to start and stop recording stores hold as false.
    assertFalse(main.pref.getBoolean("hold", true));
    assertTrue(main.pref.getBoolean("auto", false));
    assertTrue(main.pref.getBoolean("awake", false));
    assertEquals("Kubernetes\nGradle", main.pref.getString("vocabulary", null));
    // The spinner choice is applied as the application locale through LocaleManager.
    assertEquals("fr", main.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
    assertTrue(main.page.getKeepScreenOn());
    assertEquals(View.GONE, main.enter.getVisibility());
    assertEquals("Hold to talk · Release to send", main.mic.getText().toString());

    list = open(main);
    check(list.findViewById(102), "");
    check(list.findViewById(202), "");
    // Cancel after changing two groups keeps the values stored by the first Done.
    click(dialog(), DialogInterface.BUTTON_NEGATIVE);
    assertEquals(0, main.pref.getInt("engine", -1));
    assertTrue(main.pref.getBoolean("left", false));
  }

  @Test public void invalidVocabularyDisablesDone() {
    Main main = start();
    ViewGroup list = open(main);
    AlertDialog settings = dialog();
    // A "<|" marker makes the vocabulary invalid, which disables Done and shows the counter's
    // warning.
    vocabulary(list).input.setText("term<|endoftext|>");
    assertFalse(settings.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    assertTrue(text(vocabulary(list).counter).startsWith("Remove <| or control characters."));
    vocabulary(list).input.setText("term");
    assertTrue(settings.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
  }

  /**
   * Runs under a Japanese locale; the expected strings come from column 1 of the catalogue, the ja
   * column.
   */
  @Config(qualifiers = "ja")
  @Test public void japaneseShowsTheCatalogueStrings() throws Exception {
    Map<String, String> ja = new HashMap<>();
    for (String row : Files.readAllLines(Paths.get("src/main/assets/ui.tsv"))) ja.put(row.split("\t")[0], row.split("\t")[1]);
    Main main = start();
    assertEquals(ja.get("Disconnected"), text(main.device));
    assertEquals(ja.get("Pair computer"), text(main.pairAction));
    assertEquals(ja.get("Hold to talk"), text(main.mic));
    assertEquals(ja.get("Send"), text(main.enter));
    open(main);
    assertEquals(ja.get("Done"), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    click(dialog(), DialogInterface.BUTTON_NEGATIVE);
    tap(main.page, ja.get("Insert"));
    assertEquals(ja.get("Empty draft"), ShadowToast.getTextOfLatestToast());
  }
}
