package se.lorvito.lorvito.misc;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import se.lorvito.lorvito.ConfirmListener;

public class Google {

    /**
     * Signs out a signed-in Google account, then calls yes(); with none signed in, yes() at once.
     */
    public static void signOutIfGoogleLogged(Activity activity, ConfirmListener listener) {
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
            listener.yes();
            return;
        }
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
                .addOnCompleteListener(activity, task -> listener.yes());
    }
}
