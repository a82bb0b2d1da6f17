/*
 * Drives the groups screen of MainActivity under Robolectric against the test server. Each test
 * sets up users, groups, invitation codes and logged workouts through call and the AppTestBase
 * helpers, then starts the activity as one of those users. The static helpers read a view's text
 * and the group the spinner has picked, and open a group-menu dialog; invite reuses that dialog
 * helper to read the code the invite dialog shows. Tests use waitFor for the app's asynchronous
 * loading, and check the screens, Room and the server's own answers. app().getUserModel() answers
 * for whichever user was started last, so names are read from it before a second user starts.
 */
package se.lorvito.lorvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.lorvito.lorvito.model.Attendant;
import se.lorvito.lorvito.model.Group;

/** Jobs 9 to 15: the groups screen. */
public class GroupsTest extends AppTestBase {

    /**
     * Reads the shown text of the TextView with this id under root; any other view type fails the
     * cast.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Casts the spinner's selected item to Group; null while nothing is selected.
     */
    static Group selected(MainActivity main) {
        return (Group) ((Spinner) main.findViewById(R.id.groupPicker)).getSelectedItem();
    }

    /** The group menu's button, then the one-field dialog it opens, filled in and sent. */
    static View menuDialog(MainActivity main, int button, String input) {
        main.findViewById(R.id.menuBtn).performClick();
        main.findViewById(button).performClick();
        // Waits until some dialog is showing; a dialog from an earlier step that still shows also
        // passes this check, which is why invite resets ShadowDialog first.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The input field's root view is the dialog's own window view, so every later lookup by id
        // stays inside this dialog.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.input).getRootView();
        // With a null input the dialog is left open and unsent, for callers that read what it
        // already shows.
        if (input != null) {
            ((EditText) dialog.findViewById(R.id.input)).setText(input);
            dialog.findViewById(R.id.button).performClick();
        }
        return dialog;
    }

    static String invite(MainActivity main) {
        // Clears Robolectric's record of dialogs so the wait in menuDialog can only be satisfied
        // by the invite dialog opened next.
        ShadowDialog.reset();
        View dialog = menuDialog(main, R.id.inviteBtn, null);
        // The invite dialog shows its code in the same input field the other menu dialogs use for
        // typing.
        return ((EditText) dialog.findViewById(R.id.input)).getText().toString();
    }

    @Test
    public void groupsScreenShowsMembersAndActivities() {
        // From its use, user[0] is the login string passed to startAs, user[1] the group id and
        // user[2] the user id.
        Object[] user = userWithGroup();
        int type = serverType((int) user[1], "Run", null, 1, -1);
        // The owner logs one Run today, so the owner's row later reads as updated while the
        // joining member's row shows no activities.
        call("/workoutcomplete", "{\"date\":" + System.currentTimeMillis() + ",\"groupid\":" + user[1]
                + ",\"userid\":" + user[2] + ",\"type\":\"Run\",\"typeId\":" + type + ",\"comment\":\"\",\"rating\":4}");
        String code = call("/generateInvitationCode", "userid=" + user[2] + "&groupid=" + user[1]).asText();
        // A second server user joins with a fresh invitation code, making two members.
        call("/joingroup", "userid=" + serverUser("member" + System.nanoTime()) + "&code=" + code);
        MainActivity main = startAs((String) user[0]);
        main.findViewById(R.id.groupsButton).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.groupsContainer).getVisibility());
        // Members and types load asynchronously, so the wait covers both counts: two members and
        // the single Run type.
        waitFor(() -> main.groupAttendantAdapter.getItemCount() == 2 && main.groupTypeAdapter.typeList.size() == 1);
        assertEquals("Gym", text(main.getWindow().getDecorView(), R.id.groupName));
        assertEquals("Run", main.groupTypeAdapter.typeList.get(0).getName());
        View me = row(main, R.id.groupUsersRV, 0);
        View other = row(main, R.id.groupUsersRV, 1);
        assertEquals("User " + user[2], text(me, R.id.user_name));
        assertTrue(text(me, R.id.info).startsWith(main.getString(R.string.updated) + " "));
        assertEquals(main.getString(R.string.no_activities), text(other, R.id.info));

        // A row recycled from one member to another keeps its face when the first one's picture comes late.
        Attendant late = new Attendant(-1, "Åsa", "a@x.se", 0), shown = new Attendant(-2, "Örjan", "o@x.se", 0);
        app().getUserModel().getAttendantMap().put(-1, late);
        app().getUserModel().getAttendantMap().put(-2, shown);
        shown.setBitmapImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        AttendantAdapter adapter = new AttendantAdapter(main, List.of(late, shown));
        // One holder is bound first to late, which has no picture, then to shown, whose bitmap it
        // then displays; that drawable is saved before late's picture arrives.
        AttendantAdapter.MyViewHolder holder = adapter.onCreateViewHolder(main.findViewById(R.id.groupUsersRV), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        Object shownFace = holder.icon.getDrawable();
        // late's picture comes after the holder has moved on to shown and must not replace shown's
        // face.
        late.setBitmapImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The condition is true at once, so waitFor returns after a single check placed between
        // the late picture and the comparison.
        waitFor(() -> true);
        assertEquals(shownFace, holder.icon.getDrawable());
    }

    @Test
    public void createJoinInviteAndLeaveGroups() {
        // A brand-new user creates Klättrare, which the spinner then selects; its id is kept as
        // runners for the rest of the test.
        MainActivity main = startNewUser();
        main.findViewById(R.id.groupsButton).performClick();
        menuDialog(main, R.id.newGroupBtn, "Klättrare");
        waitFor(() -> selected(main) != null && "Klättrare".equals(selected(main).getName()));
        int runners = selected(main).getId();
        // Waits until Room holds the new group as well as the spinner.
        waitFor(() -> db(db -> db.groupDao().get(runners)) != null);

        String code = invite(main);
        // Invitation codes are six characters long.
        assertEquals(6, code.length());
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.input).getRootView();
        // Copy puts exactly the shown code on the system clipboard.
        dialog.findViewById(R.id.copyBtn).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Pressing the dialog's button replaces the code in place; the wait ends once the field no
        // longer shows the first code, and the new one is kept for the last step.
        dialog.findViewById(R.id.button).performClick();
        EditText shown = dialog.findViewById(R.id.input);
        waitFor(() -> !shown.getText().toString().equals(code));
        String second = shown.getText().toString();

        // A second user joins with the first code from the groups screen; the first code is then used up.
        String creator = app().getUserModel().getName();
        String device = "joiner" + System.nanoTime();
        // The joiner must exist on the server before the app starts as that device.
        serverUser(device);
        MainActivity joiner = startAs(device);
        joiner.findViewById(R.id.groupsButton).performClick();
        ShadowToast.reset();
        // Joins with the first code; success shows a toast naming the group and selects it.
        menuDialog(joiner, R.id.joinGroupBtn, code);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(joiner.getString(R.string.joined) + " Klättrare", ShadowToast.getTextOfLatestToast());
        waitFor(() -> joiner.selectedGroupId != null && joiner.selectedGroupId == runners);
        waitFor(() -> db(db -> db.groupDao().get(runners)) != null);
        waitFor(() -> joiner.groupAttendantAdapter.getItemCount() == 2);
        // Compared as sets because the two rows' order is not checked; by now app().getUserModel()
        // gives the joiner's name.
        assertEquals(Set.of(creator, app().getUserModel().getName()), Set.of(
                text(row(joiner, R.id.groupUsersRV, 0), R.id.user_name), text(row(joiner, R.id.groupUsersRV, 1), R.id.user_name)));

        ShadowToast.reset();
        // The same code again is refused as already taken, and the dialog's button stays enabled
        // for another try.
        View retry = menuDialog(joiner, R.id.joinGroupBtn, code);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(joiner.getString(R.string.codeAlreadyTaken), ShadowToast.getTextOfLatestToast());
        assertTrue(retry.findViewById(R.id.button).isEnabled());
        ShadowToast.reset();
        ((EditText) retry.findViewById(R.id.input)).setText("NOSUCH");
        retry.findViewById(R.id.button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(joiner.getString(R.string.unknownCode), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The second code still works; then the joiner leaves the group again.
        menuDialog(joiner, R.id.newGroupBtn, "Walkers");
        waitFor(() -> joiner.selectedGroupId != null && joiner.selectedGroupId != runners);
        Spinner picker = joiner.findViewById(R.id.groupPicker);
        waitFor(() -> picker.getCount() == 2);
        for (int i = 0; i < picker.getCount(); i++) {
            if (((Group) picker.getItemAtPosition(i)).getId() == runners) {
                picker.setSelection(i);
            }
        }
        waitFor(() -> joiner.selectedGroupId == runners);
        joiner.findViewById(R.id.menuBtn).performClick();
        joiner.findViewById(R.id.leaveGroupBtn).performClick();
        // Leaving removes the group from the spinner and from Room, and Walkers, the one group
        // left, is selected.
        waitFor(() -> picker.getCount() == 1 && db(db -> db.groupDao().get(runners)) == null);
        assertEquals("Walkers", ((Group) picker.getSelectedItem()).getName());
        // Joining through the server with the second code still returns Klättrare, so that code
        // was never used up; the id is the joiner's.
        assertTrue(call("/joingroup", "userid=" + app().getUserModel().getId() + "&code=" + second).get("name").asText().equals("Klättrare"));
    }

    @Test
    public void memberDetailsShowStatsOnlyToBuyersForOthers() throws Exception {
        Object[] user = userWithGroup();
        int type = serverType((int) user[1], "Run", null, 1, -1);
        String code = call("/generateInvitationCode", "userid=" + user[2] + "&groupid=" + user[1]).asText();
        int other = serverUser("member" + System.nanoTime());
        call("/joingroup", "userid=" + other + "&code=" + code);
        // Both members log one Run today, so each has finished work on the server.
        for (Object who : new Object[] {user[2], other}) {
            call("/workoutcomplete", "{\"date\":" + System.currentTimeMillis() + ",\"groupid\":" + user[1]
                    + ",\"userid\":" + who + ",\"type\":\"Run\",\"typeId\":" + type + ",\"comment\":\"\",\"rating\":4}");
        }
        MainActivity main = startAs((String) user[0]);
        // Tapping one's own icon opens a details dialog with stats and no purchase needed.
        main.findViewById(R.id.user_icon).performClick();
        View own = ShadowDialog.getLatestDialog().findViewById(R.id.statsRV).getRootView();
        assertEquals("User " + user[2], text(own, R.id.title));
        assertEquals(View.VISIBLE, own.findViewById(R.id.statsRV).getVisibility());
        RecyclerView stats = own.findViewById(R.id.statsRV);
        assertEquals(1, stats.getAdapter().getItemCount());
        waitFor(() -> stats.findViewHolderForAdapterPosition(0) != null);
        // The single stat row's text is stat_finished formatted with 1 and 2.
        assertEquals(main.getString(R.string.stat_finished, 1, 2), text(stats.findViewHolderForAdapterPosition(0).itemView, R.id.statFinished));
        ShadowDialog.getLatestDialog().dismiss();

        main.findViewById(R.id.groupsButton).performClick();
        waitFor(() -> main.groupAttendantAdapter.getItemCount() == 2);
        // Another member's details before any purchase hide the stats and show the getPro
        // container; getPro opens a dialog holding weekContainer.
        row(main, R.id.groupUsersRV, 1).findViewById(R.id.linearLayout).performClick();
        View member = ShadowDialog.getLatestDialog().findViewById(R.id.statsRV).getRootView();
        assertEquals(View.VISIBLE, member.findViewById(R.id.getProContainer).getVisibility());
        assertEquals(View.GONE, member.findViewById(R.id.statsRV).getVisibility());
        member.findViewById(R.id.getPro).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.weekContainer));

        // After purchase the same tap shows that member's stats and hides the offer.
        purchase(main);
        row(main, R.id.groupUsersRV, 1).findViewById(R.id.linearLayout).performClick();
        member = ShadowDialog.getLatestDialog().findViewById(R.id.statsRV).getRootView();
        assertEquals(View.VISIBLE, member.findViewById(R.id.statsRV).getVisibility());
        assertEquals(View.GONE, member.findViewById(R.id.getProContainer).getVisibility());

        // A new user with no groups or workouts sees the noStats view in their own details.
        MainActivity fresh = startNewUser();
        fresh.findViewById(R.id.user_icon).performClick();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.noStats).getVisibility());
    }

    @Test
    public void ownPhotoIsCroppedShownUploadedAndServedBack() throws Exception {
        Object[] user = userWithGroup();
        MainActivity main = startAs((String) user[0]);
        main.findViewById(R.id.user_icon).performClick();
        // The icon inside one's own details starts a GET_CONTENT picker for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.user_icon).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A 300 by 200 PNG written to the cache directory is returned as the picker's result.
        File picked = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The app then starts a crop activity; the test builds that exact class from the intent's
        // component and runs it with the same intent.
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(Class.forName(crop.getComponent().getClassName()).asSubclass(Activity.class), crop).setup().get();
        // The cropper finishes during setup, and its result code and intent are passed back to
        // MainActivity as the crop result.
        assertTrue(cropper.isFinishing());
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The cropped picture ends up as the bitmap of the current user's entry in the attendant
        // map.
        Attendant me = app().getUserModel().getAttendantMap().get(app().getUserModel().getId());
        assertNotNull(me.getBitmapImage());

        // Polls the login endpoint until the user's image field is no longer null, which shows the
        // upload reached the server.
        waitFor(() -> !call("/loginUserid", "timezoneOffset=0&loginUserid=" + user[0]).get("image").isNull());
        // A remoteMessage broadcast reloads the groups; the first member of the first group must
        // come back with both the served image and a decoded bitmap.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("remoteMessage"));
        waitFor(() -> {
            Group group = app().getUserModel().getGroups().get(0);
            return group.getAttendants().get(0).getImage() != null && group.getAttendants().get(0).getBitmapImage() != null;
        });
    }
}
