/*
 * Handles the generate-code button of the invitation dialog by asking RemoteDB for a new
 * invitation code for the signed-in user and the group selected in MainActivity.
 */
package se.lorvito.lorvito;

import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import se.lorvito.lorvito.db.RemoteDB;
import se.lorvito.lorvito.misc.FormResultListener;
import se.lorvito.lorvito.model.Global;

class InvitationDialogListener implements FormResultListener {
    final InvitationCodeListener codeListener;
    InvitationDialogListener(InvitationCodeListener codeListener) {
        this.codeListener = codeListener;
    }

    @Override
    public void result(EditText inputText, AlertDialog dialog, Button positiveButton) {
        // The dialog's text field and button go to GenerateCodeResultListener, which writes the
        // new code into the field and re-enables the button.
        RemoteDB.generateInvitationCode(codeListener.mainActivity , ((Global)codeListener.mainActivity.getApplication()).getUserModel().getId(), codeListener.mainActivity.selectedGroupId, new GenerateCodeResultListener(this, positiveButton, inputText));
    }
}
