/*
 * Room row for an activity, filled from Type by LocalDB.toTypeDB. It adds the uid and stores the
 * start date as epoch milliseconds.
 */
package se.lorvito.lorvito.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class TypeDB {
    @PrimaryKey
    private int id;
    private int uid;
    private String name;
    private int groupId;
    /**
     * Holds the same text as Type.weekdays, such as "[1,0,1,0,0,0,0]".
     */
    private String weekdays;
    private int every;
    /**
     * A boxed Long, so a missing start date can be stored as NULL; a primitive long would have to
     * hold some number instead.
     */
    private Long startdate;
    /**
     * The same 0 to 5 theme index as Type.color.
     */
    private int color;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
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

    public Long getStartdate() {
        return startdate;
    }

    public void setStartdate(Long startdate) {
        this.startdate = startdate;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
