/*
 * Reacts to the remote leave-group request. On success it drops the selected group from the
 * signed-in user's model, empties the attendant and type lists shown for it and refreshes
 * MainActivity; on failure it shows a toast.
 */
package se.lorvito.lorvito;

import android.widget.Toast;

import se.lorvito.lorvito.db.DbLoadedListener;
import se.lorvito.lorvito.model.Global;
import se.lorvito.lorvito.model.Group;

class GroupLeaveListener implements DbLoadedListener{
    final MainActivity mainActivity;
    GroupLeaveListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void loaded() {
        for (Group group : ((Global)mainActivity.getApplication()).getUserModel().getGroups()) {
            // The removal happens inside the for-each loop, so the break right after it ends the
            // loop before the iterator moves on over the changed list.
            if (group.getId() == mainActivity.selectedGroupId.intValue()) {
                ((Global)mainActivity.getApplication()).getUserModel().getGroups().remove(group);
                break;
            }
        }

        mainActivity.groupAttendantAdapter.getAttendants().clear();
        mainActivity.groupAttendantAdapter.notifyDataSetChanged();
        mainActivity.groupTypeAdapter.typeList.clear();
        mainActivity.groupTypeAdapter.notifyDataSetChanged();
        mainActivity.updateData();
    }

    @Override
    public void error() {
        Toast.makeText(mainActivity, mainActivity.getString(R.string.couldNotLeaveGroup), Toast.LENGTH_SHORT).show();
    }
}
