/*
 * Checks the first start through startNewUser and the e-mail login through LoginActivity, both
 * against the stub server. The login test goes from the form's checks to a new account, then a
 * wrong password, then the back arrow.
 */
package se.lorvito.lorvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import java.util.function.LongSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;

import se.lorvito.lorvito.model.Global;
import se.lorvito.lorvito.model.UserModel;

/** Jobs 1 and 2: start and sign in, e-mail login. */
public class StartLoginTest extends AppTestBase {

    @Test
    public void newUserStartsAndReachesMain() {
        MainActivity main = startNewUser();
        UserModel user = app().getUserModel();
        assertNotNull(user);
        // The static Global.userid and the userid saved in MyPrefs must match.
        assertEquals(Global.userid, app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("userid", null));
        assertEquals(user.getName(), db(db -> db.userDao().get(user.getId())).getName());
        assertFalse(main.isFinishing());

        // Another start and sign-in send their requests through the same queue: no new network threads.
        LongSupplier networkThreads = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        // Counts live threads that are Volley NetworkDispatcher instances; an equal count after a
        // second start shows no further request queue began dispatching.
        long before = networkThreads.getAsLong();
        startNewUser();
        assertEquals(before, networkThreads.getAsLong());
    }

    @Test
    public void emailLogin() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.loginButton).performClick();
        LoginActivity login = open(LoginActivity.class, nextStarted());
        TextView email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);
        View progress = login.findViewById(R.id.login_progress);
        View signIn = login.findViewById(R.id.sign_in_button);

        // A valid password with no e-mail: the required-field error comes first.
        password.setText("secret1");
        signIn.performClick();
        assertEquals(login.getString(R.string.error_field_required), email.getError());
        email.setText("not-an-email");
        signIn.performClick();
        assertEquals(login.getString(R.string.error_invalid_email), email.getError());
        // nanoTime makes the address unique, so no account made earlier matches it and this
        // sign-in creates one.
        email.setText("anna" + System.nanoTime() + "@example.se");
        password.setText("abc");
        signIn.performClick();
        assertEquals(login.getString(R.string.error_invalid_password), password.getError());
        // A rejected form never shows the progress view.
        assertEquals(View.GONE, progress.getVisibility());

        password.setText("secret1");
        signIn.performClick();
        open(MainActivity.class, nextStarted());
        SharedPreferences prefs = app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        assertEquals(email.getText().toString(), prefs.getString("myemail", null));
        assertEquals(email.getText().toString(), app().getUserModel().getEmail());

        // Same e-mail, wrong password: for a known e-mail the stub server answers 200 with an
        // empty body, so no activity may start and progress must hide again.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) again.findViewById(R.id.email)).setText(email.getText());
        ((EditText) again.findViewById(R.id.password)).setText("wrong11");
        again.findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> again.findViewById(R.id.login_progress).getVisibility() == View.GONE);
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The home arrow finishes LoginActivity.
        again.findViewById(R.id.home_arrow).performClick();
        assertTrue(again.isFinishing());
    }
}
