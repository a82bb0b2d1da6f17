/*
 * Handles the outcome of a remote group creation started by CreateGroupFormListener. On success it
 * closes the form dialog and has MainActivity copy the groups into the local database; on failure
 * it shows a short toast and closes the dialog.
 */
package se.lorvito.lorvito;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import se.lorvito.lorvito.db.DbLoadedListener;

class CreateGroupDbListener implements DbLoadedListener {
    final CreateGroupFormListener formListener;
    final AlertDialog dialog;
    CreateGroupDbListener(CreateGroupFormListener formListener, AlertDialog finalDialog) {
        this.formListener = formListener;
        this.dialog = finalDialog;
    }

    @Override
    public void loaded() {
        dialog.dismiss();
        formListener.mainActivity.groupsToLocalDB();
        }

    @Override
    public void error() {
        Toast.makeText(formListener.mainActivity, formListener.mainActivity.getString(R.string.could_not_create_group) , Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }
}
