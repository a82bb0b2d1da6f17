/*
 * Drives MainActivity under Robolectric against the stub server to check the settings dialog
 * (renaming, sign-out, the Google button) and the shop's bought flag. Each test makes a user with
 * an AppTestBase helper, clicks views, then checks the change in the in-memory user model, the
 * local database through db(...), and the server as read back through call(...). Checks that
 * depend on background work are wrapped in waitFor.
 */
package se.lorvito.lorvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 16 to 19: settings, sign-out, the Google button, shop and purchases. */
public class SettingsShopTest extends AppTestBase {

    /**
     * Clicks settingsButton and returns the root view of the latest dialog, found through its
     * closeSettings view. Each call clicks again, so a test calls it anew after closing the dialog
     * to read fresh values.
     */
    static View settings(MainActivity main) {
        main.findViewById(R.id.settingsButton).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.closeSettings).getRootView();
    }

    @Test
    public void renameShowsSendsAndStoresTheNewName() {
        // As used here, user[0] is the login device id passed to startAs and /loginUserid, user[1]
        // the group id and user[2] the user id.
        Object[] user = userWithGroup();
        int type = serverType((int) user[1], "Run", null, 1, -1);
        // Logs one workout in the group, so the public worklog has a row whose user_name view can
        // later show the new name.
        call("/workoutcomplete", "{\"date\":" + System.currentTimeMillis() + ",\"groupid\":" + user[1]
                + ",\"userid\":" + user[2] + ",\"type\":\"Run\",\"typeId\":" + type + ",\"comment\":\"\",\"rating\":4}");
        MainActivity main = startAs((String) user[0]);
        // The row is taken before the rename, so the same view object must update once the new
        // name arrives.
        View logged = row(main, R.id.publicWorklogRV, 0);
        View dialog = settings(main);
        dialog.findViewById(R.id.editUsernameButton).performClick();
        EditText name = dialog.findViewById(R.id.editUsername);
        assertEquals(View.VISIBLE, name.getVisibility());
        // A blank name must be ignored: the name stays the server's default, "User " plus the id,
        // for example "User 3" for id 3.
        name.setText("  ");
        dialog.findViewById(R.id.closeSettings).performClick();
        assertEquals("User " + user[2], app().getUserModel().getName());

        // Non-ASCII letters check the round trip: the stub server decodes form values as UTF-8 and
        // escapes non-ASCII characters in its JSON.
        String newName = "Sigrid Åäö";
        dialog = settings(main);
        ((EditText) dialog.findViewById(R.id.editUsername)).setText(newName);
        dialog.findViewById(R.id.closeSettings).performClick();
        assertEquals(newName, app().getUserModel().getName());
        // The new name must reach every place it is shown: the worklog row, the group member list,
        // the signed-in text, the server and both local rows.
        waitFor(() -> newName.equals(((TextView) logged.findViewById(R.id.user_name)).getText().toString()));
        main.findViewById(R.id.groupsButton).performClick();
        waitFor(() -> main.groupAttendantAdapter.getItemCount() == 1);
        assertEquals(newName, ((TextView) row(main, R.id.groupUsersRV, 0).findViewById(R.id.user_name)).getText().toString());
        assertEquals(main.getString(R.string.signed_in_as, newName), ((TextView) settings(main).findViewById(R.id.signedInAs)).getText().toString());
        waitFor(() -> newName.equals(call("/loginUserid", "timezoneOffset=0&loginUserid=" + user[0]).get("name").asText()));
        // Both the user row and the attendant row for the same id must carry the name.
        waitFor(() -> db(db -> newName.equals(db.userDao().get((int) user[2]).getName()) && newName.equals(db.userDao().getAttendant((int) user[2]).getName())));

        // A fresh sign-in through the launcher reads the name back from the server intact.
        MainActivity again = startAs((String) user[0]);
        assertEquals(again.getString(R.string.signed_in_as, newName), ((TextView) settings(again).findViewById(R.id.signedInAs)).getText().toString());
    }

    /**
     * Sign-out must finish MainActivity, start the next activity, empty MyPrefs and both user
     * tables; that intent then opens StartActivity with its start button showing.
     */
    @Test
    public void signOutClearsEverythingAndStartsOver() {
        MainActivity main = startNewUser();
        waitFor(() -> !db(db -> db.userDao().getAll()).isEmpty());
        settings(main).findViewById(R.id.signOut).performClick();
        Intent next = nextStarted();
        assertTrue(main.isFinishing());
        assertTrue(app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        waitFor(() -> db(db -> db.userDao().getAll().isEmpty() && db.userDao().getAllAttendants().isEmpty()));
        StartActivity start = open(StartActivity.class, next);
        assertEquals(View.VISIBLE, start.findViewById(R.id.startButton).getVisibility());
        // Unlike the Google path below, the StartActivity reached after sign-out must start
        // nothing by itself.
        waitFor(() -> true);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * The id is kept beforehand, so the final check shows the new sign-in returned to the same
     * account, not a fresh one.
     */
    @Test
    public void googleButtonRestartsTheLauncherWhichSignsInAgain() {
        MainActivity main = startNewUser();
        int id = app().getUserModel().getId();
        settings(main).findViewById(R.id.google_sign_in_button).performClick();
        Intent next = nextStarted();
        assertTrue(next.hasExtra("signInWithGoogle"));
        assertTrue(main.isFinishing());
        waitFor(() -> db(db -> db.userDao().getAll()).isEmpty());
        open(StartActivity.class, next);
        open(MainActivity.class, nextStarted());
        assertEquals(id, app().getUserModel().getId());
    }

    /**
     * Without products the week and year offers stay GONE. A purchase must hide the shop button
     * and set bought locally and on the server; an update with response code 0 (OK) and no
     * purchases then clears bought everywhere and shows the button again.
     */
    @Test
    public void shopOffersNothingUnpaidAndPurchasesMarkTheUser() throws Exception {
        Object[] user = userWithGroup();
        MainActivity main = startAs((String) user[0]);
        View shopButton = main.findViewById(R.id.shopButton);
        shopButton.performClick();
        View shop = ShadowDialog.getLatestDialog().findViewById(R.id.weekContainer).getRootView();
        assertEquals(View.GONE, shop.findViewById(R.id.weekContainer).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.yearContainer).getVisibility());
        assertFalse(app().getUserModel().isBought());

        // The later checks read db.userDao().get().isBought(), which needs the local user row to
        // exist first.
        waitFor(() -> db(db -> db.userDao().get()) != null);
        purchase(main);
        waitFor(() -> shopButton.getVisibility() == View.GONE && db(db -> db.userDao().get().isBought()));
        // The server's bought flag is read back through /loginUserid for the same device id.
        waitFor(() -> call("/loginUserid", "timezoneOffset=0&loginUserid=" + user[0]).get("bought").asBoolean());

        main.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), List.of());
        waitFor(() -> !app().getUserModel().isBought() && shopButton.getVisibility() == View.VISIBLE);
        waitFor(() -> !db(db -> db.userDao().get().isBought()));
        waitFor(() -> !call("/loginUserid", "timezoneOffset=0&loginUserid=" + user[0]).get("bought").asBoolean());
    }
}
