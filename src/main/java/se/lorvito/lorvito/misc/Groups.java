package se.lorvito.lorvito.misc;

import java.util.ArrayList;
import java.util.List;

import se.lorvito.lorvito.model.Group;

/**
 * The groups of a user, as the server sends them.
 */
public class Groups {
    private List<Group> groups;

    public List<Group> getGroups() {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }
}
