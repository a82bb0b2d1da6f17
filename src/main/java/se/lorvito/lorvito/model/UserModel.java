package se.lorvito.lorvito.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user: profile, groups, every known member by id, and the work of the groups.
 */
public class UserModel {
    private int id;
    private String name;
    private String email;
    private String image;
    private boolean bought;
    private List<Group> groups;
    private Map<Integer, Attendant> attendantMap;
    private List<Work> work;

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

    public List<Group> getGroups() {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public Map<Integer, Attendant> getAttendantMap() {
        if (attendantMap == null) {
            attendantMap = new HashMap<>();
        }
        return attendantMap;
    }

    public void setAttendantMap(Map<Integer, Attendant> attendantMap) {
        this.attendantMap = attendantMap;
    }

    public List<Work> getWork() {
        if (work == null) {
            work = new ArrayList<>();
        }
        // Sorted in place on every call, newest first, as Group.getWork does.
        Collections.sort(work);
        return work;
    }

    public void setWork(List<Work> work) {
        this.work = work;
    }

    /**
     * The activities of all the user's groups.
     */
    public List<Type> getTypes() {
        List<Type> types = new ArrayList<>();
        for (Group group : getGroups()) {
            types.addAll(group.getType());
        }
        return types;
    }

    /**
     * The date of the newest work, or null when there is none.
     */
    public Date getLastWorkDate() {
        return getWork().isEmpty() ? null : getWork().get(0).getDate();
    }
}
