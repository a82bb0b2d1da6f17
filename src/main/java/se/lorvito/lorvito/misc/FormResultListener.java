package se.lorvito.lorvito.misc;

import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Callback of a one-field dialog: the field, the dialog and the button that was pressed.
 */
public interface FormResultListener {
    public void result(EditText input, AlertDialog dialog, Button button);
}
