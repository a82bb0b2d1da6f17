/*
 * Receives the result of a request for a new invitation code made from the invitation dialog.
 * Either way it re-enables the dialog's button; on success it puts the returned code into the text
 * field, and on failure it shows a toast.
 */
package se.lorvito.lorvito;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

class GenerateCodeResultListener implements ResultListener {
    final InvitationDialogListener dialogListener;
    final Button button;
    final EditText editText;
    GenerateCodeResultListener(InvitationDialogListener dialogListener, Button button, EditText editText) {
        this.dialogListener = dialogListener;
        this.button = button;
        this.editText = editText;
    }

    @Override
    public void result(String message) {
        button.setEnabled(true);
        editText.setText(message);
    }


    @Override
    public void error(String message) {
        button.setEnabled(true);
        // The activity is reached through the dialog listener's code listener, because this class
        // holds no context of its own.
        Toast.makeText(dialogListener.codeListener.mainActivity, dialogListener.codeListener.mainActivity.getString(R.string.couldNotGenerateCode), Toast.LENGTH_SHORT).show();
    }
}
