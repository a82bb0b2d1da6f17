/*
 * Models a group with its attendants, workouts, types and a weekly schedule. It answers whether a
 * user still has a workout to do today and how many consecutive days they have worked out. The
 * lists are created lazily, and getWork sorts the workout list in place on every call, so
 * getConsecutiveDays depends on the order Work defines. The schedule array is only read when the
 * group has at least one type.
 */
package se.lorvito.lorvito.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Group {
    private int id;
    private String name;
    private int[] activeWeekDays; // indexed by realDayOfWeek(), 1 = active

    private List<Attendant> attendants;
    private List<Work> work;
    private List<Type> type;
    public Group(String name) {
        this.name = name;
    }
    public Group() {
    }



    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Counts the user's first workout in sorted order, then each later one dated exactly one day
     * before the last counted one. Days 100, 99, 98 in that order give 3. Days 98, 99, 100 give 1,
     * as does a gap such as 100, 98, and a second workout on the same day is skipped.
     */
    public int getConsecutiveDays(int userid) {
        int score = 0;
        Calendar lastDate = null;

        //Count through all workouts.
        List<Work> workouts = getWork();
        for (Work w : workouts) {
            if (w.getUserid() == userid) {
                Calendar date = getCal(w.getDate());
                // Shifted forward one day so it matches the last counted date when it is the day
                // before; only the day of year is compared.
                date.add(Calendar.DAY_OF_YEAR, 1);

                if (lastDate == null || date.get(Calendar.DAY_OF_YEAR) == lastDate.get(Calendar.DAY_OF_YEAR)) {
                    // Taken afresh because date was shifted.
                    lastDate = getCal(w.getDate());
                    score++;
                }

            }
        }
        return score;
    }

    private Calendar getCal(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public List<Attendant> getAttendants() {
        if (attendants == null) {
            attendants = new ArrayList<>();
        }
        return attendants;
    }

    public void setAttendants(List<Attendant> attendants) {
        this.attendants = attendants;
    }

    /**
     * True only when today is scheduled, the group has types and the user has no workout whose
     * date, formatted as year-month-day in the default time zone, matches today's.
     */
    public boolean hasWorkToDo(int userId) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (todayActive()) {
            for (Work w : getWork()) {
                //Only one workout a day.
                if (w.getUserid() == userId && simpleDateFormat.format(w.getDate()).equals(simpleDateFormat.format(new Date(System.currentTimeMillis())))) {
                    return false;
                }
            }
        }
        return todayActive() && !getType().isEmpty();
    }

    public boolean todayActive() {
        // Returning here keeps a group without types from reading activeWeekDays, which otherwise
        // must be non-null with at least seven entries.
        if (getType().isEmpty())
            return false;
        int calDayOfWeek = realDayOfWeek();
        return activeWeekDays[calDayOfWeek] == 1;
    }

    //Calendar says Sunday is 1, Monday 2 etc; this maps Monday to 0 through Sunday to 6.
    public static int realDayOfWeek() {
        Calendar cal = Calendar.getInstance();
        int calDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        switch (calDayOfWeek) {
            case Calendar.MONDAY:
                calDayOfWeek = 0;
                break;
            case Calendar.TUESDAY:
                calDayOfWeek = 1;
                break;
            case Calendar.WEDNESDAY:
                calDayOfWeek = 2;
                break;
            case Calendar.THURSDAY:
                calDayOfWeek = 3;
                break;
            case Calendar.FRIDAY:
                calDayOfWeek = 4;
                break;
            case Calendar.SATURDAY:
                calDayOfWeek = 5;
                break;
            case Calendar.SUNDAY:
                calDayOfWeek = 6;
                break;
        }
        return calDayOfWeek;
    }

    public List<Work> getWork() {
        if (work == null) {
            work = new ArrayList<>();
        }
        // Sorting in place also reorders any list passed to setWork.
        Collections.sort(work);
        return work;
    }

    public void setWork(List<Work> work) {
        this.work = work;
    }

    public List<Type> getType() {
        if (type == null) {
            type = new ArrayList<>();
        }
        return type;
    }

    public void setType(List<Type> type) {
        this.type = type;
    }

    public int[] getActiveWeekDays() {
        return activeWeekDays;
    }

    public void setActiveWeekDays(int[] activeWeekDays) {
        this.activeWeekDays = activeWeekDays;
    }

    @Override
    public String toString() {
        return name;
    }
}
