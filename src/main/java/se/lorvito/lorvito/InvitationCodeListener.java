/*
 * Handles the response to the first invitation-code request. On success it re-enables the invite
 * button and opens an input dialog with the returned message, whose generate button leads to
 * InvitationDialogListener for a new code; on failure it shows a toast and re-enables the button.
 */
package se.lorvito.lorvito;

import android.widget.Toast;

class InvitationCodeListener implements ResultListener {
    final MainActivity mainActivity;
    InvitationCodeListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void result(String message) {
        mainActivity.inviteBtn.setEnabled(true);
        mainActivity.showStringInputButtonDialog(mainActivity.getString(R.string.create_invitation)
                , "", message
                , mainActivity.getString(R.string.generate_code)
                , mainActivity.getString(R.string.inviteExplanation)
                , new InvitationDialogListener(  this)
        );
    }
    @Override
    public void error(String message) {
        Toast.makeText(mainActivity, mainActivity.getString(R.string.couldNotGenerateCode), Toast.LENGTH_SHORT).show();
        mainActivity.inviteBtn.setEnabled(true);
    }
}
