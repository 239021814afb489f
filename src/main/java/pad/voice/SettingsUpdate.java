/*
 * A Runnable that, when run, calls Main.updateSettingsDialog on the captured Main instance. It
 * passes eight captured values: two radio groups, three text views, a vocabulary editor and two
 * check boxes.
 */
package pad.voice;

import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

public final class SettingsUpdate implements Runnable {
    public final Main main;
    public final RadioGroup source;
    public final TextView sourceNote;
    public final Main.VocabularyEditor vocabularyEditor;
    public final RadioGroup side;
    public final CheckBox sendOnRelease;
    public final TextView sideTitle;
    public final CheckBox pressToTalk;
    public final TextView terminalWarning;

    /**
     * Each argument goes into the field in the same position, and run passes the fields on in that
     * same order. Reordering either side changes which widget updateSettingsDialog receives.
     */
    public SettingsUpdate(Main main, RadioGroup source, TextView sourceNote, Main.VocabularyEditor vocabularyEditor, RadioGroup side, CheckBox sendOnRelease, TextView sideTitle, CheckBox pressToTalk, TextView terminalWarning) {
        this.main = main;
        this.source = source;
        this.sourceNote = sourceNote;
        this.vocabularyEditor = vocabularyEditor;
        this.side = side;
        this.sendOnRelease = sendOnRelease;
        this.sideTitle = sideTitle;
        this.pressToTalk = pressToTalk;
        this.terminalWarning = terminalWarning;
    }

    public final void run() {
        this.main.updateSettingsDialog(this.source, this.sourceNote, this.vocabularyEditor, this.side, this.sendOnRelease, this.sideTitle, this.pressToTalk, this.terminalWarning);
    }
}
