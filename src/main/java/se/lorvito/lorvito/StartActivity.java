/*
 * Decides on launch how to sign in: with the Google account when the launching intent asks for it,
 * else with a saved email and password, else with a device id kept from an earlier start. Every
 * path shows the progress view and reports to one shared listener. That listener hides the
 * progress on an error or a null user, and passes a loaded user to LoginActivity.signedIn. A fresh
 * device gets a random UUID that is stored at once, so the start button and later launches use the
 * same id.
 */
package se.lorvito.lorvito;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Locale;
import java.util.UUID;

import se.lorvito.lorvito.db.DbUserLoadedListener;
import se.lorvito.lorvito.db.RemoteDB;
import se.lorvito.lorvito.model.Global;
import se.lorvito.lorvito.model.UserModel;

/**
 * The launcher: keeps the device's user id, signs in with the saved login or that id, and opens
 * MainActivity. On the first start it waits for the start or the log-in button.
 */
public class StartActivity extends AppCompatActivity {

    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        progress = findViewById(R.id.startProgress);

        // Global.userid is set here, before any button handler or sign-in call below can run.
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        Global.userid = prefs.getString("userid", null);
        // known is true only when the id came from an earlier start. A newly made id does not sign
        // in by itself; the user has to press start or log in.
        boolean known = Global.userid != null;
        if (!known) {
            Global.userid = UUID.randomUUID().toString();
            prefs.edit().putString("userid", Global.userid).apply();
        }

        findViewById(R.id.startButton).setOnClickListener(view -> {
            progress.setVisibility(View.VISIBLE);
            RemoteDB.signInWithUserId(this, listener);
        });
        findViewById(R.id.loginButton).setOnClickListener(view -> startActivity(new Intent(this, LoginActivity.class)));

        // The branch order sets the priority: Google first, then the stored email, then the known
        // device id. A Google account is ignored unless the launching intent carries the
        // signInWithGoogle extra.
        GoogleSignInAccount account = getIntent().hasExtra("signInWithGoogle") ? GoogleSignIn.getLastSignedInAccount(this) : null;
        String email = prefs.getString("myemail", null);
        if (account != null) {
            progress.setVisibility(View.VISIBLE);
            RemoteDB.signIn(this, account.getEmail(), "token", account.getIdToken(), listener);
        } else if (email != null) {
            progress.setVisibility(View.VISIBLE);
            // A stored email without a stored password sends an empty string, not null.
            RemoteDB.signIn(this, email, "login", prefs.getString("mypassword", ""), listener);
        } else if (known) {
            progress.setVisibility(View.VISIBLE);
            RemoteDB.signInWithUserId(this, listener);
        }
    }

    /**
     * As a field initialiser this runs during construction, before onCreate, so the button
     * handlers and sign-in calls always find it set.
     */
    private final DbUserLoadedListener listener = new DbUserLoadedListener() {
        @Override
        public void loaded(UserModel model) {
            // A null user counts as no sign-in: the progress is hidden and the buttons stay
            // usable.
            if (model == null) {
                progress.setVisibility(View.GONE);
            } else {
                LoginActivity.signedIn(StartActivity.this, model);
            }
        }

        @Override
        public void error() {
            progress.setVisibility(View.GONE);
        }
    };

    /**
     * The app's version name and the device's country, as "1.0 SE".
     */
    public static String getVersionAndCountry(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be found the version is empty, which gives a result with a
            // leading space, such as " SE".
            version = "";
        }
        return version + " " + Locale.getDefault().getCountry();
    }
}
