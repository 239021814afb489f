/*
 * A dialog click listener that forwards nine captured values to Main.saveSettings on the captured
 * Main instance: a radio group, two radio buttons, four check boxes, a vocabulary editor and a
 * spinner. It also passes along the dialog and the index of the clicked button.
 */
package pad.voice;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

public final class SettingsDone implements DialogInterface.OnClickListener {
    public final Main main;
    public final RadioGroup source;
    public final RadioButton left;
    public final CheckBox sendOnRelease;
    public final CheckBox appShortcuts;
    public final Main.VocabularyEditor vocabularyEditor;
    public final RadioButton chinese;
    public final CheckBox pressToTalk;
    public final CheckBox wake;
    public final Spinner language;

    /**
     * The fields are filled in argument order, and onClick passes them on in that order, followed
     * by the dialog and the button index that the dialog supplies.
     */
    public SettingsDone(Main main, RadioGroup source, RadioButton left, CheckBox sendOnRelease, CheckBox appShortcuts, Main.VocabularyEditor vocabularyEditor, RadioButton chinese, CheckBox pressToTalk, CheckBox wake, Spinner language) {
        this.main = main;
        this.source = source;
        this.left = left;
        this.sendOnRelease = sendOnRelease;
        this.appShortcuts = appShortcuts;
        this.vocabularyEditor = vocabularyEditor;
        this.chinese = chinese;
        this.pressToTalk = pressToTalk;
        this.wake = wake;
        this.language = language;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.main.saveSettings(this.source, this.left, this.sendOnRelease, this.appShortcuts, this.vocabularyEditor, this.chinese, this.pressToTalk, this.wake, this.language, dialog, which);
    }
}
