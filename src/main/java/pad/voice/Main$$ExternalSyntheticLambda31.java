/*
 * A dialog click listener that forwards nine captured values to one of Main's settings methods on
 * the captured Main instance: a radio group, two radio buttons, four check boxes, a vocabulary
 * editor and a spinner. It also passes along the dialog and the index of the clicked button.
 */
package pad.voice;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

public final /* synthetic */ class Main$$ExternalSyntheticLambda31 implements DialogInterface.OnClickListener {
    public final /* synthetic */ Main f$0;
    public final /* synthetic */ RadioGroup f$1;
    public final /* synthetic */ RadioButton f$2;
    public final /* synthetic */ CheckBox f$3;
    public final /* synthetic */ CheckBox f$4;
    public final /* synthetic */ Main.VocabularyEditor f$5;
    public final /* synthetic */ RadioButton f$6;
    public final /* synthetic */ CheckBox f$7;
    public final /* synthetic */ CheckBox f$8;
    public final /* synthetic */ Spinner f$9;

    /**
     * The fields are filled in argument order, and onClick passes them on in that order, followed
     * by the dialog and the button index that the dialog supplies.
     */
    public /* synthetic */ Main$$ExternalSyntheticLambda31(Main main, RadioGroup radioGroup, RadioButton radioButton, CheckBox checkBox, CheckBox checkBox2, Main.VocabularyEditor vocabularyEditor, RadioButton radioButton2, CheckBox checkBox3, CheckBox checkBox4, Spinner spinner) {
        this.f$0 = main;
        this.f$1 = radioGroup;
        this.f$2 = radioButton;
        this.f$3 = checkBox;
        this.f$4 = checkBox2;
        this.f$5 = vocabularyEditor;
        this.f$6 = radioButton2;
        this.f$7 = checkBox3;
        this.f$8 = checkBox4;
        this.f$9 = spinner;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$settings$3$pad_voice_Main(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, dialogInterface, i);
    }
}
