/*
 * A Runnable that, when run, calls one of Main's settings methods on the captured Main instance.
 * It passes eight captured values: two radio groups, three text views, a vocabulary editor and two
 * check boxes.
 */
package pad.voice;

import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

public final /* synthetic */ class Main$$ExternalSyntheticLambda28 implements Runnable {
    public final /* synthetic */ Main f$0;
    public final /* synthetic */ RadioGroup f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ Main.VocabularyEditor f$3;
    public final /* synthetic */ RadioGroup f$4;
    public final /* synthetic */ CheckBox f$5;
    public final /* synthetic */ TextView f$6;
    public final /* synthetic */ CheckBox f$7;
    public final /* synthetic */ TextView f$8;

    /**
     * Each argument goes into the field in the same position, and run passes the fields on in that
     * same order. Reordering either side changes which widget the settings method receives.
     */
    public /* synthetic */ Main$$ExternalSyntheticLambda28(Main main, RadioGroup radioGroup, TextView textView, Main.VocabularyEditor vocabularyEditor, RadioGroup radioGroup2, CheckBox checkBox, TextView textView2, CheckBox checkBox2, TextView textView3) {
        this.f$0 = main;
        this.f$1 = radioGroup;
        this.f$2 = textView;
        this.f$3 = vocabularyEditor;
        this.f$4 = radioGroup2;
        this.f$5 = checkBox;
        this.f$6 = textView2;
        this.f$7 = checkBox2;
        this.f$8 = textView3;
    }

    public final void run() {
        this.f$0._lambda$settings$0$pad_voice_Main(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
