/*
 * Completes the saving of a work type for a group from a bottom-sheet form. On success the type
 * returned by the server replaces the edited one or is added, is written to the local database,
 * and the group's type list and upcoming work are refreshed before the sheet closes. On failure a
 * toast is shown and the save button is enabled again.
 */
package se.lorvito.lorvito;

import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import se.lorvito.lorvito.db.DbTypeLoadedListener;
import se.lorvito.lorvito.db.LocalDB;
import se.lorvito.lorvito.model.Global;
import se.lorvito.lorvito.model.Group;
import se.lorvito.lorvito.model.Type;

class TypeSaveListener implements DbTypeLoadedListener{
    final MainActivity mainActivity;
    final Type editType;
    final Group group;
    final BottomSheetDialog dialog;
    final Button saveBtn;
    TypeSaveListener(MainActivity mainActivity, Type editType, Group group, BottomSheetDialog dialog, Button saveBtn) {
        this.mainActivity = mainActivity;
        this.editType = editType;
        this.group = group;
        this.dialog = dialog;
        this.saveBtn = saveBtn;
    }

    @Override
    public void loaded(Type type) {
        // An edit is recognised by the returned id matching the edited type's id. The old object
        // is removed first, so adding the returned one below leaves a single entry; any other
        // case, including a new type, inserts a local row.
        if (editType != null && type.getId() == editType.getId()) {
            group.getType().remove(editType);
            LocalDB.updateLocalType(mainActivity, type,((Global) mainActivity.getApplication()).getUserModel().getId());
        }else {
            LocalDB.addLocalType(mainActivity, type,((Global) mainActivity.getApplication()).getUserModel().getId());
        }
        // Selects the type's group so that the refreshed list belongs to it.
        mainActivity.selectedGroupId = group.getId();
        group.getType().add(type);
        mainActivity.updateTypeList(mainActivity.groupTypeAdapter, new ArrayList<>(group.getType()));
        mainActivity.upcomingWorkAdapter.setSelectedDate(mainActivity,((Global)mainActivity.getApplication()).getUserModel().getTypes(),mainActivity.selectedDate);
        dialog.dismiss();
    }

    @Override
    public void error() {
        Toast.makeText(mainActivity, mainActivity.getString(R.string.coultNotAddType), Toast.LENGTH_SHORT).show();
        saveBtn.setEnabled(true);
    }
}
