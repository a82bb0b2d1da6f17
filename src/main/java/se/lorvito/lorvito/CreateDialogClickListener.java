/*
 * Holds the widgets and shared values of the create dialog and, on a click, passes them all to the
 * activity's save routine, which does the reading and saving. The listener only stores references
 * and reads none of them itself.
 */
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
 * MainActivity.saveType.
 */
public final class CreateDialogClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    private final Button saveBtn;
    private final EditText activityNameET;
    private final RadioButton everyXDay;
    private final RadioButton everyDay;
    private final RadioButton pickWeekdays;
    /**
     * The same array object the caller passed in, not a copy, so entries changed after
     * construction are what the save receives.
     */
    private final Integer[] weekdays;
    private final Spinner groupSpinner;
    private final Type type;
    private final Spinner everyXDaySpinner;
    /**
     * Kept as an array reference rather than a Date, so a value placed into it after construction
     * still reaches the save at click time.
     */
    private final Date[] startDate;
    /**
     * Shared holder; the object itself is passed on, so whatever value it holds when the click
     * happens is what the save gets.
     */
    private final AtomicInteger selectedTheme;
    private final BottomSheetDialog addDialog;

    public CreateDialogClickListener(MainActivity mainActivity, Button saveBtn, EditText activityNameET, RadioButton everyXDay, RadioButton everyDay, RadioButton pickWeekdays, Integer[] weekdays, Spinner groupSpinner, Type type, Spinner everyXDaySpinner, Date[] startDate, AtomicInteger selectedTheme, BottomSheetDialog addDialog) {
        this.mainActivity = mainActivity;
        this.saveBtn = saveBtn;
        this.activityNameET = activityNameET;
        this.everyXDay = everyXDay;
        this.everyDay = everyDay;
        this.pickWeekdays = pickWeekdays;
        this.weekdays = weekdays;
        this.groupSpinner = groupSpinner;
        this.type = type;
        this.everyXDaySpinner = everyXDaySpinner;
        this.startDate = startDate;
        this.selectedTheme = selectedTheme;
        this.addDialog = addDialog;
    }

    @Override
    public final void onClick(View view) {
        this.mainActivity.saveType(this.saveBtn, this.activityNameET, this.everyXDay, this.everyDay, this.pickWeekdays, this.weekdays, this.groupSpinner, this.type, this.everyXDaySpinner, this.startDate, this.selectedTheme, this.addDialog, view);
    }
}
