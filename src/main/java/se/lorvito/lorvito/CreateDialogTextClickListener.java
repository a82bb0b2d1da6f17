/*
 * Forwards a tap to the activity's toggle routine with the shared weekday array and all seven
 * labels, so one listener instance can serve several views and the handler learns which one was
 * tapped from the view argument.
 */
package se.lorvito.lorvito;

import android.view.View;
import android.widget.TextView;

/**
 * Tap handler that passes the Integer[] and seven text views, plus the tapped view, to
 * MainActivity.toggleWeekday.
 */
public final class CreateDialogTextClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;
    /**
     * The same array object the caller passed in, not a copy, so changes made to it through the
     * forwarded call are visible to whoever else holds it.
     */
    private final Integer[] weekdays;
    private final TextView w1;
    private final TextView w2;
    private final TextView w3;
    private final TextView w4;
    private final TextView w5;
    private final TextView w6;
    private final TextView w7;

    public CreateDialogTextClickListener(MainActivity mainActivity, Integer[] weekdays, TextView w1, TextView w2, TextView w3, TextView w4, TextView w5, TextView w6, TextView w7) {
        this.mainActivity = mainActivity;
        this.weekdays = weekdays;
        this.w1 = w1;
        this.w2 = w2;
        this.w3 = w3;
        this.w4 = w4;
        this.w5 = w5;
        this.w6 = w6;
        this.w7 = w7;
    }

    @Override
    public final void onClick(View view) {
        this.mainActivity.toggleWeekday(this.weekdays, this.w1, this.w2, this.w3, this.w4, this.w5, this.w6, this.w7, view);
    }
}
