/*
 * Callback for loading groups: loaded with Groups, or error without reason.
 */
package se.lorvito.lorvito.db;

import se.lorvito.lorvito.misc.Groups;

public interface DbGroupsLoadedListener {
    public void loaded(Groups groups);
    public void error();
}
