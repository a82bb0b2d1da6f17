package se.lorvito.lorvito.model;

import java.util.Date;

/**
 * An activity of a group and its schedule: weekdays such as "[1,0,1,0,0,0,0]" (Monday first),
 * or every N days from the start date. color picks theme1 to theme6 (0 to 5).
 */
public class Type {
    private int id;
    private String name;
    private int groupId;
    private String weekdays;
    private int every;
    private Date startdate;
    private int color;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(String weekdays) {
        this.weekdays = weekdays;
    }

    public int getEvery() {
        return every;
    }

    public void setEvery(int every) {
        this.every = every;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
