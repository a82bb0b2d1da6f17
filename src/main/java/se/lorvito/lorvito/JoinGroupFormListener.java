/*
 * Takes the code typed into the join-group dialog and sends it with the signed-in user's id to
 * RemoteDB.joinGroup. The dialog and its button go to JoinGroupResultListener, which closes the
 * dialog on success or re-enables the button on failure.
 */
package se.lorvito.lorvito;

import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import se.lorvito.lorvito.db.RemoteDB;
import se.lorvito.lorvito.misc.FormResultListener;
import se.lorvito.lorvito.model.Global;

class JoinGroupFormListener implements FormResultListener {
    final MainActivity mainActivity;
    JoinGroupFormListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void result(EditText inputText, AlertDialog dialog, Button btn) {
        RemoteDB.joinGroup(mainActivity, ((Global)mainActivity.getApplication()).getUserModel().getId(), inputText.getText().toString(), new JoinGroupResultListener( this, dialog, btn));
    }
}
