/*
 * Room row for the user's profile: id, name, email, image and whether the user has bought.
 */
package se.lorvito.lorvito.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class UserDB {
    @PrimaryKey
    private int id;
    private String name;
    private String email;
    private String image;
    /**
     * MIGRATION_1_2 adds this column with default 0, so users stored under version 1 read back as
     * not bought.
     */
    private boolean bought;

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

    public boolean isBought() {
        return bought;
    }

    public void setBought(boolean bought) {
        this.bought = bought;
    }
}
