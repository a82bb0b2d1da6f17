/*
 * Runs the email and password sign-in screen. attemptLogin validates the fields and calls
 * signInWith, which shows a progress indicator and asks RemoteDB to sign in; signInWith also
 * serves a "token" login type. When a user comes back, a password login saves the credentials to
 * shared preferences. The static signedIn then copies the user, groups, attendants and types into
 * Room on a background thread, stores the user in the Global application object and opens
 * MainActivity.
 */
package se.lorvito.lorvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.room.Room;

import se.lorvito.lorvito.db.AppDatabase;
import se.lorvito.lorvito.db.AttendantDB;
import se.lorvito.lorvito.db.DbUserLoadedListener;
import se.lorvito.lorvito.db.GroupDB;
import se.lorvito.lorvito.db.RemoteDB;
import se.lorvito.lorvito.db.TypeDB;
import se.lorvito.lorvito.db.UserDB;
import se.lorvito.lorvito.misc.Google;
import se.lorvito.lorvito.misc.Validation;
import se.lorvito.lorvito.model.Attendant;
import se.lorvito.lorvito.model.Global;
import se.lorvito.lorvito.model.Group;
import se.lorvito.lorvito.model.Type;
import se.lorvito.lorvito.model.UserModel;

public class LoginActivity extends AppCompatActivity {

    private TextView mNameView;
    private TextView mEmailView;
    private EditText mPasswordView;
    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mNameView  = findViewById(R.id.name);
        mEmailView = findViewById(R.id.email);

        mPasswordView = findViewById(R.id.password);
        // Both the keyboard's done action and IME_NULL, which is sent for the enter key, submit
        // the form; any other action is left to default handling.
        mPasswordView.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptLogin();
                return true;
            }
            return false;
        });

        Button mSignInButton = findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(view -> attemptLogin());

        ImageButton mHomeButton = findViewById(R.id.home_arrow);
        // The back arrow just closes this screen.
        mHomeButton.setOnClickListener(view -> finish());

        mProgressView = findViewById(R.id.login_progress);
    }


    private void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password) || !Validation.isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!Validation.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            signInWith(email, password, "login");
        }
    }

    /**
     * loginType chooses the flow: "login" treats the second argument as a password and saves it on
     * success, while "token" signs out of Google when no user comes back; other values take only
     * the common paths.
     */
    public void signInWith(String email, String passwordOrToken, String loginType){
        showProgress(true);
        DbUserLoadedListener listener = new DbUserLoadedListener() {
            @Override
            public void loaded(UserModel model) {
                // A null model means the sign-in produced no user, so the spinner is hidden. For a
                // token sign-in a Google sign-out is also started, and its confirmation hides the
                // spinner again.
                if(model == null){
                    if("token".equals(loginType)){
                        Google.signOutIfGoogleLogged(LoginActivity.this, new ConfirmListener(){
                            @Override
                            public void yes() {
                                showProgress(false);
                            }
                            @Override public void no() {}
                        });
                    }
                    showProgress(false);
                }else{
                    if("login".equals(loginType)){
                        // Only password sign-ins are remembered, under the keys myemail and
                        // mypassword in the private MyPrefs file; apply writes them
                        // asynchronously.
                        SharedPreferences sharedPreferences = getSharedPreferences(
                                "MyPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor myEdit
                                = sharedPreferences.edit();
                        myEdit.putString("myemail", email);
                        myEdit.putString("mypassword", passwordOrToken);
                        myEdit.apply();
                    }

                    signedIn(LoginActivity.this, model);
                }

            }
            @Override public void error() {}
        };
        RemoteDB.signIn(this, email, loginType, passwordOrToken, listener);

    }


    /**
     * Keeps the signed-in user in Global and in the local database, then opens MainActivity and
     * closes the given activity.
     */
    static void signedIn(Activity activity, UserModel model) {
        // All Room work runs on a new thread because Room refuses main-thread queries by default.
        // The database is opened by the name in the database string resource, for this call only.
        new Thread(() -> {

            AppDatabase db = Room.databaseBuilder(activity.getApplicationContext(), AppDatabase.class,
                    activity.getResources().getString(R.string.database)).build();

            UserDB userDB = new UserDB();
            userDB.setEmail(model.getEmail());
            userDB.setId(model.getId());
            userDB.setImage(model.getImage());
            userDB.setName(model.getName());

            // Each table is filled insert-if-absent: a row whose id already exists is left as it
            // is, not updated with the new values.
            if(db.userDao().get(userDB.getId()) == null) {
                db.userDao().insert(userDB);
            }

            for (Group g : model.getGroups()) {
                GroupDB groupDB = new GroupDB();
                groupDB.setId(g.getId());
                groupDB.setName(g.getName());
                groupDB.setUid(model.getId());

                if (db.groupDao().get(groupDB.getId()) == null) {
                    db.groupDao().insert(groupDB);
                }

                // Attendants are gathered into the user's attendant map keyed by id, so a person
                // listed in several groups is stored once, keeping the attendant from the last
                // group.
                for (Attendant a : g.getAttendants())
                    model.getAttendantMap().put(a.getId(), a);
            }

            for (Attendant a : model.getAttendantMap().values()) {
                AttendantDB attendantDB = new AttendantDB();

                attendantDB.setDays(a.getDays());
                attendantDB.setEmail(a.getEmail());
                attendantDB.setGroupId(a.getGroupId());
                attendantDB.setId(a.getId());
                attendantDB.setImage(a.getImage());
                attendantDB.setName(a.getName());
                attendantDB.setUid(model.getId());

                if(db.userDao().getAttendant(attendantDB.getId()) == null) {
                    db.userDao().insert(attendantDB);
                }
            }

            for (Type t : model.getTypes()) {
                TypeDB typeDB = new TypeDB();

                typeDB.setId(t.getId());
                typeDB.setName(t.getName());
                typeDB.setUid(model.getId());
                typeDB.setColor(t.getColor());
                typeDB.setEvery(t.getEvery());
                typeDB.setGroupId(t.getGroupId());
                // Start dates are stored as epoch milliseconds.
                typeDB.setStartdate(t.getStartdate().getTime());
                typeDB.setWeekdays(t.getWeekdays());

                if (db.typeDao().get(typeDB.getId()) == null) {
                    db.typeDao().insert(typeDB);
                }
            }

            ((Global) activity.getApplication()).setUser(model);
            // The user is set on Global before MainActivity is started so that activity can read
            // it. This activity is then finished, so going back does not return to the login
            // screen.
            activity.startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
            db.close();
        }).start();
    }


    /**
     * Fades the progress view in or out. Visibility is set both before the fade and when it ends;
     * before Honeycomb it is switched without animation.
     */
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }


}
