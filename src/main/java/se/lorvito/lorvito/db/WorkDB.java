/*
 * Room row for one finished activity, with the uid, gid and tid ids, the type text, a comment, a
 * date and a rating.
 */
package se.lorvito.lorvito.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class WorkDB {
    @PrimaryKey
    private int id;
    private int uid;
    private int gid;
    private int tid;
    private String type;
    private String comment;
    /**
     * A primitive long, unlike TypeDB.startdate, so the column can't be NULL and a missing date
     * would have to be stored as some number.
     */
    private long date;
    private int rating;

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

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
