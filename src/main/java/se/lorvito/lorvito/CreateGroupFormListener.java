/*
 * Receives the submitted group-creation form and sends the typed name to RemoteDB.createGroup. The
 * CreateGroupDbListener it passes holds this listener and the dialog, so the dialog can be closed
 * when the request ends.
 */
package se.lorvito.lorvito;

import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import se.lorvito.lorvito.db.RemoteDB;
import se.lorvito.lorvito.misc.FormResultListener;

class CreateGroupFormListener implements FormResultListener {
    final MainActivity mainActivity;
    CreateGroupFormListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void result(EditText input , AlertDialog dialog, Button positiveButton) {
        RemoteDB.createGroup(mainActivity, input.getText().toString(), new CreateGroupDbListener(this,  dialog));
    }
}
