/*
 * Room row for a group member, keyed by id, with name, email, image, a group id, a uid and a days
 * count stored as plain fields.
 */
package se.lorvito.lorvito.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class AttendantDB {
    /**
     * The primary key is not generated, so each row needs an id from the caller, and two rows with
     * the same id cannot coexist.
     */
    @PrimaryKey
    private int id;
    private int uid;
    private String name;
    private String email;
    private String image;
    private int groupId;
    private int days;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }
}
