/*
 * Finishes a join-group request. On success it closes the dialog, copies the groups to the local
 * database, refreshes MainActivity's data and toasts the returned message; on failure it
 * re-enables the submit button, leaving the dialog open for another try, and toasts the error
 * message.
 */
package se.lorvito.lorvito;

import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

class JoinGroupResultListener implements ResultListener {
    final JoinGroupFormListener formListener;
    final AlertDialog dialog;
    final Button button;
    JoinGroupResultListener(JoinGroupFormListener formListener, AlertDialog finalDialog, Button button) {
        this.formListener = formListener;
        this.dialog = finalDialog;
        this.button = button;
    }
    @Override
    public void result(String message) {
        dialog.dismiss();
        formListener.mainActivity.groupsToLocalDB();
        formListener.mainActivity.updateData();
        Toast.makeText(formListener.mainActivity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void error(String message) {
        button.setEnabled(true);
        Toast.makeText(formListener.mainActivity, message, Toast.LENGTH_SHORT).show();
    }
}
