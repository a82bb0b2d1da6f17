/*
 * Receives the date confirmed in a Material date picker, stores it and shows it formatted in a
 * text view.
 */
package se.lorvito.lorvito;

import android.widget.TextView;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;

class DatePickedListener implements MaterialPickerOnPositiveButtonClickListener<Long> {
    final MainActivity mainActivity;
    /**
     * One-element array shared with the code that created this listener, so the date written here
     * can be read there afterwards.
     */
    final Date[]pickedDate;
    final TextView selectedDateTextView;
    final SimpleDateFormat dateFormat;
    DatePickedListener(MainActivity mainActivity, Date[] pickedDate, TextView selectedDateTextView, SimpleDateFormat dateFormat) {

        this.mainActivity = mainActivity;
        this.pickedDate = pickedDate;
        this.selectedDateTextView = selectedDateTextView;
        this.dateFormat = dateFormat;
    }

    @Override
    public void onPositiveButtonClick(Long selection) {
        // The picker delivers the selection as epoch milliseconds, which the Date constructor
        // takes directly.
        pickedDate[0] = new Date(selection);
        selectedDateTextView.setText(dateFormat.format(pickedDate[0]));
    }
}
