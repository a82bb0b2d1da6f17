/*
 * Room row for a group, holding its id, a uid and its name.
 */
package se.lorvito.lorvito.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class GroupDB {
    /**
     * The id comes from the caller and is not generated, so GroupDao's REPLACE insert overwrites
     * any group already stored with that id.
     */
    @PrimaryKey
    private int id;
    private int uid;
    private String name;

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
}
