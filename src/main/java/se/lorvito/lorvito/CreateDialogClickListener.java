package se.lorvito.lorvito;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import se.lorvito.lorvito.model.Type;

/**
 * Click handler that hands the activity's twelve captured values, plus the clicked view, to
 * _lambda$showCreateDialog$26$MainActivity.
 */
public final /* synthetic */ class CreateDialogClickListener implements View.OnClickListener {
    private final /* synthetic */ MainActivity f$0;
    private final /* synthetic */ Button f$1;
    private final /* synthetic */ EditText f$2;
    private final /* synthetic */ RadioButton f$3;
    private final /* synthetic */ RadioButton f$4;
    private final /* synthetic */ RadioButton f$5;
    /**
     * The arrays and the AtomicInteger are held by reference. Whatever other code stores in them
     * after construction is what the handler reads at click time.
     */
    private final /* synthetic */ Integer[] f$6;
    private final /* synthetic */ Spinner f$7;
    private final /* synthetic */ Type f$8;
    private final /* synthetic */ Spinner f$9;
    private final /* synthetic */ Date[] f$10;
    private final /* synthetic */ AtomicInteger f$11;
    private final /* synthetic */ BottomSheetDialog f$12;

    public /* synthetic */ CreateDialogClickListener(MainActivity mainActivity, Button button, EditText editText, RadioButton radioButton, RadioButton radioButton2, RadioButton radioButton3, Integer[] numArr, Spinner spinner, Type type, Spinner spinner2, Date[] dateArr, AtomicInteger atomicInteger, BottomSheetDialog bottomSheetDialog) {
        this.f$0 = mainActivity;
        this.f$1 = button;
        this.f$2 = editText;
        this.f$3 = radioButton;
        this.f$4 = radioButton2;
        this.f$5 = radioButton3;
        this.f$6 = numArr;
        this.f$7 = spinner;
        this.f$8 = type;
        this.f$9 = spinner2;
        this.f$10 = dateArr;
        this.f$11 = atomicInteger;
        this.f$12 = bottomSheetDialog;
    }

    @Override
    public final void onClick(View view) {
        // The arguments go in constructor order, which must match that method's parameter list.
        this.f$0._lambda$showCreateDialog$26$MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, view);
    }
}
