/*
 * Relays each check change of a radio button to the activity, together with the view references
 * captured when the dialog was built, so the activity's handler sees all the options and layouts
 * at once.
 */
package se.lorvito.lorvito;

import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Passes check changes to MainActivity.everyDayChecked. It forwards the three radio
 * buttons and two layouts given to the constructor, then the toggled button and its new state.
 */
public final class CreateDialogCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Receives every forwarded change; the listener keeps no state of its own and decides nothing.
     */
    private final MainActivity mainActivity;
    private final RadioButton everyDay;
    private final RadioButton everyXDay;
    private final RadioButton pickWeekdays;
    private final LinearLayout everyXDayLayout;
    private final LinearLayout everyWeekdayLayout;

    public CreateDialogCheckedChangeListener(MainActivity mainActivity, RadioButton everyDay, RadioButton everyXDay, RadioButton pickWeekdays, LinearLayout everyXDayLayout, LinearLayout everyWeekdayLayout) {
        this.mainActivity = mainActivity;
        this.everyDay = everyDay;
        this.everyXDay = everyXDay;
        this.pickWeekdays = pickWeekdays;
        this.everyXDayLayout = everyXDayLayout;
        this.everyWeekdayLayout = everyWeekdayLayout;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The button that changed is passed alongside the three stored buttons, so the handler can
        // tell which one fired.
        this.mainActivity.everyDayChecked(this.everyDay, this.everyXDay, this.pickWeekdays, this.everyXDayLayout, this.everyWeekdayLayout, buttonView, isChecked);
    }
}
