/*
 * Lists the Types that are due on a selected date, or every type when the date is null. Each row
 * shows the name, a schedule line and edit, delete and finish buttons. setSelectedDate does the
 * filtering: for today it drops types the logged-in user already has work for on that day. It then
 * keeps types whose start date is on or before the date and whose weekday flags, or whose
 * every-N-days cycle, land on it. The result is sorted by name, reported through isEmpty and
 * passed with this adapter to MainActivity.staticUpdateTypeList. Button taps reach subclasses
 * through the empty protected hooks.
 */
package se.lorvito.lorvito;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import se.lorvito.lorvito.model.Global;
import se.lorvito.lorvito.model.Type;
import se.lorvito.lorvito.model.UserModel;
import se.lorvito.lorvito.model.Work;

public class GroupTypeAdapter extends RecyclerView.Adapter<GroupTypeAdapter.MyViewHolder> {
    /**
     * Null means no date filter. A null date also gives 80 dp rows instead of 150 dp and keeps the
     * finish button hidden.
     */
    private Date selectedDate;
    /**
     * Read by binding and by the click handlers. setSelectedDate does not assign it directly; its
     * filtered list goes to staticUpdateTypeList instead.
     */
    public List<Type> typeList = new ArrayList<>();

    /**
     * Filtering runs inside the constructor, so an overriding isEmpty is called before the
     * subclass's own field initializers and constructor body have run.
     */
    public GroupTypeAdapter(Activity activity, List<Type> mTypeList, Date selectedDate) {
        setSelectedDate(activity, mTypeList, selectedDate);
    }

    public void setSelectedDate(Activity activity, List<Type> mTypeList, Date newSelectedDate) {
        selectedDate = newSelectedDate;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        UserModel loggedInUser = ((Global)activity.getApplication()).getUserModel();

        // Only when the selected date is today are types skipped for work the user has already
        // logged.
        boolean selectedDateIsToday = false;
        if(selectedDate != null) {
            selectedDateIsToday = DateAdapter.isSameDay(new Date(), selectedDate);
        }

        List<Type> toBeAdded = new ArrayList<Type>();
        for(Type type: mTypeList) {
            if(selectedDate == null) {
                toBeAdded.add(type);
            } else {
                boolean skip = false;

                // If selectedDate is today then skip if the user has a worklog for the type at the selected date.
                if(selectedDateIsToday) {
                    for(Work work: loggedInUser.getWork()) {
                        // getWork may hold work from other users, so both the user id and the type
                        // id must match before the day is compared.
                        if(work.getUserid() == loggedInUser.getId() && type.getId() == work.getTypeId()) {
                            if(DateAdapter.isSameDay(work.getDate(), selectedDate)) {
                                skip = true;
                                break;
                            }
                        }
                    }
                }

                if(skip) {
                    continue;
                }

                // compareTo < 1 accepts a start time at or before the selected time. The string
                // check also accepts a start later on the same day, for example a start at 18:00
                // when the selected time is 09:00.
                if(type.getWeekdays() != null && type.getStartdate() != null && (type.getStartdate().compareTo(selectedDate) < 1 || sdf.format(type.getStartdate()).equals(sdf.format(selectedDate)))) {
                    // Is the weekday correct of the selected date?
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(selectedDate);
                    int currentDay = cal.get(Calendar.DAY_OF_WEEK);

                    // The weekdays string is a bracketed, comma-separated list whose index 0 is
                    // Monday. For example, "[0,0,1,0,0,0,0]" on a Wednesday matches at index 2 and
                    // adds the type. After the brackets are stripped, each entry must parse as an
                    // integer, and only the value 1 marks a day.
                    int days[] = new int[] { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };
                    String[] numbers = type.getWeekdays().split(",");
                    for(int i=0; i<numbers.length; i++) {
                        if(Integer.parseInt(numbers[i].replace("[", "").replace("]", "")) == 1) {
                            if(days[i] == currentDay) {
                                toBeAdded.add(type);
                                break;
                            }
                        }
                    }
                } else if(type.getEvery() > 0 && type.getStartdate() != null && (type.getStartdate().compareTo(selectedDate) < 1 || sdf.format(type.getStartdate()).equals(sdf.format(selectedDate)))) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(type.getStartdate());
                    // Steps from the start date by getEvery() days until the step passes the
                    // selected day. For example, starting on a Monday with every 3 gives Monday,
                    // Thursday, Sunday, so a selected Thursday is added. Each step keeps the
                    // start's time of day, which is why the loop condition also accepts a step on
                    // the same day.
                    while(cal.getTime().compareTo(selectedDate) < 1 || sdf.format(cal.getTime()).equals(sdf.format(selectedDate))) {
                        if(sdf.format(cal.getTime()).equals(sdf.format(selectedDate))) {
                            toBeAdded.add(type);
                        }
                        cal.add(Calendar.DATE, type.getEvery());
                    }
                }
            }
        }

        // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones:
        // "Zumba" comes before "aerobics". A null name throws.
        Collections.sort(toBeAdded, (type1, type2) -> type1.getName().compareTo(type2.getName()));

        // isEmpty is told the result before the list is handed on for display.
        if(toBeAdded.isEmpty()) {
            isEmpty(true);
        } else {
            isEmpty(false);
        }
        updateTypeList(toBeAdded);
    }

    private void updateTypeList(List<Type> types) {
        MainActivity.staticUpdateTypeList(this, types);
    }

    /**
     * Chooses the listener-removal method by Android version: the older name below Jelly Bean, the
     * newer one from Jelly Bean on.
     */
    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView period;
        public Button editBtn;
        public Button deleteBtn;
        public Button menuBtn;
        public Button closeMenuBtn;
        public LinearLayout linearLayout;
        public LinearLayout editLayout;
        public Button finish;
        private final Context context;

        public MyViewHolder(final View view, Context context) {
            super(view);
            this.context = context;
            linearLayout = view.findViewById(R.id.upcomingL);
            editLayout = view.findViewById(R.id.editLayout);
            name = view.findViewById(R.id.name);
            period = view.findViewById(R.id.period);
            menuBtn = view.findViewById(R.id.menuBtn);
            closeMenuBtn = view.findViewById(R.id.closeMenuBtn);
            finish = view.findViewById(R.id.finish_btn);

            deleteBtn = view.findViewById(R.id.deleteBtn);
            editBtn = view.findViewById(R.id.editBtn);
            // Each handler reads the holder's position at tap time, so it acts on the Type bound
            // there now, not on the one bound when the holder was created.
            deleteBtn.setOnClickListener(v -> {
                clickedDelete(typeList.get(getAdapterPosition()));
            });
            editBtn.setOnClickListener(v -> {
                clickedEdit(typeList.get(getAdapterPosition()));
            });
            finish.setOnClickListener(v -> {
                // selectedDate is read when the button is tapped, not when the row was bound.
                clickedFinish(typeList.get(getAdapterPosition()), selectedDate, getAdapterPosition());
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upcoming_workout, parent, false);
        return new MyViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(GroupTypeAdapter.MyViewHolder holder, int position) {
        final Type thisType = typeList.get(position);
        holder.name.setText(thisType.getName());

        // Recycled holders may still have their menu open, so every bind starts with it closed.
        holder.editLayout.setVisibility(View.GONE);

        // Converts dp to pixels and rounds by adding 0.5 before the cast: 150 dp at density 1.33
        // gives 199.5, which becomes 200 instead of truncating to 199.
        float scale = holder.context.getResources().getDisplayMetrics().density;
        if(selectedDate == null) {
            int dpWidth = (int) (80 * scale + 0.5f);
            holder.editLayout.getLayoutParams().height = dpWidth;
            holder.linearLayout.getLayoutParams().height = dpWidth;
        } else {
            int dpWidth = (int) (150 * scale + 0.5f);
            holder.editLayout.getLayoutParams().height = dpWidth;
            holder.linearLayout.getLayoutParams().height = dpWidth;
        }

        // These listeners are set on every bind so that they capture the current holder. Opening
        // the menu hides the finish button. Closing it shows the button again only when the
        // selected date is today, the same rule as the bind below.
        holder.menuBtn.setOnClickListener(v -> {
            holder.editLayout.setVisibility(View.VISIBLE);
            holder.editLayout.startAnimation(AnimationUtils.loadAnimation(holder.context, R.anim.fade_in_very_fast));
            holder.finish.setVisibility(View.GONE);
        });
        holder.closeMenuBtn.setOnClickListener(v -> {
            holder.editLayout.setVisibility(View.GONE);
            holder.editLayout.startAnimation(AnimationUtils.loadAnimation(holder.context, R.anim.fade_out_fast));
            if(selectedDate == null || !DateAdapter.isSameDay(selectedDate, new Date())) {
                holder.finish.setVisibility(View.GONE);
            } else {
                holder.finish.setVisibility(View.VISIBLE);
            }
        });

        // Color codes 0 to 5 select theme1 to theme6. Any other value leaves the background the
        // view already had.
        switch (thisType.getColor()) {
            case 0:
                holder.linearLayout.setBackground(holder.context.getResources().getDrawable(R.drawable.theme1));
                break;
            case 1:
                holder.linearLayout.setBackground(holder.context.getResources().getDrawable(R.drawable.theme2));
                break;
            case 2:
                holder.linearLayout.setBackground(holder.context.getResources().getDrawable(R.drawable.theme3));
                break;
            case 3:
                holder.linearLayout.setBackground(holder.context.getResources().getDrawable(R.drawable.theme4));
                break;
            case 4:
                holder.linearLayout.setBackground(holder.context.getResources().getDrawable(R.drawable.theme5));
                break;
            case 5:
                holder.linearLayout.setBackground(holder.context.getResources().getDrawable(R.drawable.theme6));
                break;
        }

        // The finish button appears only for today's date.
        if(selectedDate != null && DateAdapter.isSameDay(selectedDate, new Date())) {
            holder.finish.setVisibility(View.VISIBLE);
        } else {
            holder.finish.setVisibility(View.GONE);
        }

        if (thisType.getWeekdays() != null) {
            // The brackets are stripped and each entry is compared with exactly "1". day starts at
            // 1 and is increased before use, so index 0 gives 2, which is Calendar.MONDAY. The
            // last index gives 8, and day%7 turns that into 1, which is Calendar.SUNDAY.
            String[] daysString = thisType.getWeekdays().replace("[", "").replace("]", "").split(",");
            int day = 1;
            StringBuilder weekdaysI = new StringBuilder();
            for(String d: daysString) {
                day++;
                if(d.equals("1")) {
                    if(weekdaysI.length() > 0) {
                        weekdaysI.append(", ");
                    }
                    weekdaysI.append(DateAdapter.dayOfWeek(holder.context, day%7));
                }
            }
            // The R.string.returns text is followed by the chosen names joined with ", ", for
            // example the prefix then "Mon, Wed".
            StringBuilder weekdaysS = new StringBuilder(holder.context.getString(R.string.returns)).append(weekdaysI);
            holder.period.setText(weekdaysS.toString());
        } else {
            // For every of zero or less, no period text is set here.
            if(thisType.getEvery() == 1) {
                holder.period.setText(holder.context.getString(R.string.everyDay));
            } else if(thisType.getEvery() > 1) {
                holder.period.setText(holder.context.getString(R.string.everyXdays, thisType.getEvery()));
            }
        }

    }

    @Override
    public int getItemCount() {
        return typeList.size();
    }

    /**
     * Empty hooks for subclasses. Each click handler passes the Type at the holder's current
     * position.
     */
    protected void clickedDelete(Type type) {

    }

    protected void clickedEdit(Type type) {

    }

    protected void clickedFinish(Type type, Date finishDate, int position) {

    }

    protected void updated() {

    }

    /**
     * Called once for each setSelectedDate, with whether the filtered list came out empty.
     */
    protected void isEmpty(boolean empty) {

    }
}
