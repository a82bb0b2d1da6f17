/*
 * Shows a run of consecutive days, starting today, as selectable boxes with the day number and the
 * localized month and weekday names. The constructor builds the dates once. A tap stores the
 * tapped date as selected, passes a copy of it to the changeDate hook and redraws every row, so
 * only the box whose day matches selectedDate gets the selected background and colours. Days are
 * compared by calendar day, not by time, through isSameDay, and GroupTypeAdapter reuses isSameDay
 * and dayOfWeek.
 */
package se.lorvito.lorvito;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

class DateAdapter extends RecyclerView.Adapter<DateAdapter.MyViewHolder> {
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView number;
        public TextView month;
        public TextView day;
        public LinearLayout layout;
        public LinearLayout layoutInner;
        private final Context context;

        public MyViewHolder(final View view, Context context) {
            super(view);
            this.context = context;
            layout = view.findViewById(R.id.adapter_layout);
            layoutInner = view.findViewById(R.id.adapter_layout_inner);
            number = view.findViewById(R.id.number);
            month = view.findViewById(R.id.month);
            day = view.findViewById(R.id.day);
            layout.setOnClickListener(v -> {
                // The position is read at tap time, so the tap selects the row now bound. The
                // whole set is redrawn because the previously selected row must also lose its
                // highlight.
                selectedDate = dates.get(getAdapterPosition());
                // Date is mutable, so the hook gets its own copy and cannot change selectedDate by
                // changing the object it receives.
                Date date = new Date(selectedDate.getTime());
                changeDate(date);
                notifyDataSetChanged();
            });
        }
    }

    /**
     * "dd" pads to two digits, so day five shows as "05". Both formats use the default locale and
     * time zone.
     */
    private SimpleDateFormat sdNumber = new SimpleDateFormat("dd");
    private SimpleDateFormat sdMonth = new SimpleDateFormat("M");
    private final List<Date> dates;
    private Date selectedDate;

    /**
     * Builds days + 1 dates: today, then one date per following day. For example, days = 6 gives
     * seven dates, today through six days ahead, each carrying the current time of day. A value of
     * zero or less leaves only today. selectedDate must not be null by the first bind, because
     * isSameDay formats it.
     */
    public DateAdapter(int days, Date selectedDate) {
        this.selectedDate = selectedDate;

        // Create a list of days from today and forward.
        dates = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        dates.add(new Date(cal.getTime().getTime()));
        for(int i=0; i<days; i++) {
            // Adding to Calendar.DATE carries over month and year ends, so the last day of a month
            // is followed by the first of the next.
            cal.add(Calendar.DATE, 1);
            dates.add(new Date(cal.getTime().getTime()));
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_in_list, parent, false);
        return new MyViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Calendar calendar = Calendar.getInstance();
        Date date = dates.get(position);
        calendar.setTime(date);
        holder.number.setText(sdNumber.format(date));
        holder.month.setText(monthOfYear(holder.context, calendar.get(Calendar.MONTH)));
        holder.day.setText(dayOfWeek(holder.context, calendar.get(Calendar.DAY_OF_WEEK)));

        // Highlight selected date
        if(isSameDay(selectedDate, date)) {
            // Both branches set the background and all three colours, because holders are
            // recycled. A row that was once selected would otherwise keep its highlight.
            holder.layoutInner.setBackground(holder.context.getDrawable(R.drawable.datebox_selected));
            holder.number.setTextColor(holder.context.getResources().getColor(R.color.colorDiscrete));
            holder.month.setTextColor(holder.context.getResources().getColor(R.color.colorDiscrete));
            holder.day.setTextColor(holder.context.getResources().getColor(R.color.colorDiscrete));
        } else {
            holder.layoutInner.setBackground(holder.context.getDrawable(R.drawable.datebox));
            holder.number.setTextColor(holder.context.getResources().getColor(R.color.colorIcons));
            holder.month.setTextColor(holder.context.getResources().getColor(R.color.colorIcons));
            holder.day.setTextColor(holder.context.getResources().getColor(R.color.colorIcons));
        }
    }

    /**
     * Formats both dates as yyyyMMdd in the default time zone and compares the strings, so 08:00
     * and 23:59 on the same day match, while 23:59 and 00:01 of the next day do not. A null
     * argument makes format throw.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        final String DATE_FORMAT = "yyyyMMdd";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return (sdf.format(date1).equals(sdf.format(date2)));

    }

    /**
     * Converts dp to pixels with the system density and truncates the result, so 10 dp at density
     * 2.75 gives 27.
     */
    private int dp(int t) {
        return (int) (t * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Takes a Calendar.DAY_OF_WEEK value, where SUNDAY is 1 and SATURDAY is 7. Any other number,
     * including 0, gives an empty string.
     */
    public static String dayOfWeek(Context context, int day) {
        switch (day) {
            case Calendar.SUNDAY:
                return context.getString(R.string.sun);
            case Calendar.MONDAY:
                return context.getString(R.string.mon);
            case Calendar.TUESDAY:
                return context.getString(R.string.tue);
            case Calendar.WEDNESDAY:
                return context.getString(R.string.wed);
            case Calendar.THURSDAY:
                return context.getString(R.string.thu);
            case Calendar.FRIDAY:
                return context.getString(R.string.fri);
            case Calendar.SATURDAY:
                return context.getString(R.string.sat);
        }

        return "";
    }

    /**
     * Calendar.MONTH is zero-based (JANUARY is 0), so the value from calendar.get can be passed in
     * unchanged. An unmatched value gives an empty string.
     */
    private String monthOfYear(Context context, int month) {
        switch (month) {
            case Calendar.JANUARY:
                return context.getString(R.string.jan);
            case Calendar.FEBRUARY:
                return context.getString(R.string.feb);
            case Calendar.MARCH:
                return context.getString(R.string.mar);
            case Calendar.APRIL:
                return context.getString(R.string.apr);
            case Calendar.MAY:
                return context.getString(R.string.may);
            case Calendar.JUNE:
                return context.getString(R.string.jun);
            case Calendar.JULY:
                return context.getString(R.string.jul);
            case Calendar.AUGUST:
                return context.getString(R.string.aug);
            case Calendar.SEPTEMBER:
                return context.getString(R.string.sep);
            case Calendar.OCTOBER:
                return context.getString(R.string.okt);
            case Calendar.NOVEMBER:
                return context.getString(R.string.nov);
            case Calendar.DECEMBER:
                return context.getString(R.string.dec);
        }

        return "";
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    /**
     * Empty hook for subclasses, called with a copy of the tapped date before the rows are
     * redrawn.
     */
    protected void changeDate(Date date) {
    }
}
