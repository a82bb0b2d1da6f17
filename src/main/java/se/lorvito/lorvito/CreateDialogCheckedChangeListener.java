package se.lorvito.lorvito;

import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Passes check changes to _lambda$showCreateDialog$21$MainActivity. It forwards the three radio
 * buttons and two layouts given to the constructor, then the toggled button and its new state.
 */
public final /* synthetic */ class CreateDialogCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final /* synthetic */ MainActivity f$0;
    private final /* synthetic */ RadioButton f$1;
    private final /* synthetic */ RadioButton f$2;
    private final /* synthetic */ RadioButton f$3;
    private final /* synthetic */ LinearLayout f$4;
    private final /* synthetic */ LinearLayout f$5;

    public /* synthetic */ CreateDialogCheckedChangeListener(MainActivity mainActivity, RadioButton radioButton, RadioButton radioButton2, RadioButton radioButton3, LinearLayout linearLayout, LinearLayout linearLayout2) {
        this.f$0 = mainActivity;
        this.f$1 = radioButton;
        this.f$2 = radioButton2;
        this.f$3 = radioButton3;
        this.f$4 = linearLayout;
        this.f$5 = linearLayout2;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // The arguments must stay in that method's parameter order, which matches the
        // constructor's order.
        this.f$0._lambda$showCreateDialog$21$MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, compoundButton, z);
    }
}
