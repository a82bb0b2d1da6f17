/*
 * Ordering and equality use different fields: compareTo compares dates in reverse, while equals
 * and hashCode use only the id. Two entries with the same date sort as equal yet stay distinct in
 * a set. Two with the same id count as one in a set even when their dates differ.
 */
package se.lorvito.lorvito.model;

import java.util.Date;

/**
 * One finished activity. Sorted newest first; two entries are equal when their ids are.
 */
public class Work implements Comparable<Work> {
    private int id;
    private Date date;
    private int groupid;
    private int userid;
    private String type;
    private int typeId;
    private String comment;
    private int rating;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getGroupid() {
        return groupid;
    }

    public void setGroupid(int groupid) {
        this.groupid = groupid;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * The member of the group who did this work, or null.
     */
    public Attendant getAttendant(Group group) {
        return Attendant.get(group.getAttendants(), userid);
    }

    @Override
    public int compareTo(Work other) {
        // The argument order is reversed, so the later date sorts first: of dates on the 2nd and
        // the 5th, the 5th comes first. A null date on either side throws NullPointerException.
        return other.getDate().compareTo(getDate());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Work && ((Work) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which keeps the hash consistent with equals.
        return id;
    }
}
