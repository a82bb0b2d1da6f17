/*
 * Exercises MainActivity's home screen: the strip of dates and what is due on each, finishing an
 * activity, the paged work log, creating, editing and deleting activities, and reloads after a
 * remoteMessage broadcast. Each test seeds the test server through the AppTestBase helpers, starts
 * the activity as that user, and checks the adapters, the Room tables read through db, and the
 * server's own answers. Server data changed after start reaches the app only once a local
 * remoteMessage broadcast is sent. waitFor covers the app's asynchronous loading between an action
 * and its check.
 */
package se.lorvito.lorvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;


import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.lorvito.lorvito.model.Attendant;
import se.lorvito.lorvito.model.Type;
import se.lorvito.lorvito.model.Work;

/** Jobs 3 to 8 and 20: the home screen. */
public class HomeTest extends AppTestBase {

    @Test
    public void datesListTheActivitiesDueThatDay() {
        // From the later server calls, user[1] is the group id and user[2] the user id.
        Object[] user = userWithGroup();
        int gid = (int) user[1];
        Calendar inTwo = Calendar.getInstance();
        inTwo.add(Calendar.DATE, 2);
        // Builds seven weekday flags, Monday first, with 1 only on the day two days from now.
        // (DAY_OF_WEEK + 5) % 7 maps Calendar's Sunday..Saturday (1..7) to 6, 0..5; a Wednesday
        // (4) gives 2, so the list is [0,0,1,0,0,0,0].
        StringBuilder weekdays = new StringBuilder("[");
        for (int day = 0; day < 7; day++) {
            weekdays.append(day == 0 ? "" : ",").append((inTwo.get(Calendar.DAY_OF_WEEK) + 5) % 7 == day ? 1 : 0);
        }
        // Three types in one group: Swim and Run with no weekday list, Yoga only on that weekday;
        // their trailing numbers differ, and the expected lists below show which dates each falls
        // on.
        serverType(gid, "Swim", null, 2, 1);
        serverType(gid, "Yoga", weekdays + "]", 0, 0);
        serverType(gid, "Run", null, 1, 3);
        MainActivity main = startAs((String) user[0]);
        RecyclerView dates = main.findViewById(R.id.dateRV);
        // The date strip holds 15 dates.
        assertEquals(15, dates.getAdapter().getItemCount());
        // Today, at position 0, has nothing due, so the empty view shows and the upcoming list is
        // empty.
        waitFor(() -> main.findViewById(R.id.nothingToDo).getVisibility() == View.VISIBLE);
        assertTrue(names(main.upcomingWorkAdapter).isEmpty());

        // Expected names for date positions 1, 2 and 3 in order; on position 3 Run comes before
        // Swim.
        String[][] due = {{"Swim"}, {"Yoga"}, {"Run", "Swim"}};
        for (int day = 1; day <= 3; day++) {
            row(main, R.id.dateRV, day).performClick();
            assertEquals(List.of(due[day - 1]), names(main.upcomingWorkAdapter));
        }
        // With a date that has work selected, the nothing-to-do view is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.nothingToDo).getVisibility());
    }

    @Test
    public void finishingAnActivityLogsItAndTakesItOffToday() {
        Object[] user = userWithGroup();
        serverType((int) user[1], "Run", null, 1, 0);
        MainActivity main = startAs((String) user[0]);
        waitFor(() -> names(main.upcomingWorkAdapter).equals(List.of("Run")));
        // The row's finish button opens a dialog; its own finish button, after a comment is typed,
        // logs the work.
        row(main, R.id.upcomingWorkRV, 0).findViewById(R.id.finish_btn).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.editMessage).getRootView();
        ((EditText) dialog.findViewById(R.id.editMessage)).setText("5 km");
        dialog.findViewById(R.id.finish_btn).performClick();
        // Finished work leaves the upcoming list and heads the work log with its comment and type,
        // and the server returns exactly one work item for the user.
        waitFor(() -> main.upcomingWorkAdapter.typeList.isEmpty());
        Work top = main.worklogAdapter.workList.get(0);
        assertEquals("5 km", top.getComment());
        assertEquals("Run", top.getType());
        assertEquals(1, call("/getwork", "userid=" + user[2]).get("work").size());
    }

    @Test
    public void workLogLoadsNewestFirstTenAtATimeAndKeepsItInRoom() {
        Object[] user = userWithGroup();
        // A second member joins and logs twelve Runs, one per day from 1 to 12 days ago, commented
        // day 1 to day 12.
        String code = call("/generateInvitationCode", "userid=" + user[2] + "&groupid=" + user[1]).asText();
        int other = serverUser("other" + System.nanoTime());
        call("/joingroup", "userid=" + other + "&code=" + code);
        int type = serverType((int) user[1], "Run", null, 1, -20);
        long day = 86400000L;
        for (int i = 1; i <= 12; i++) {
            call("/workoutcomplete", "{\"date\":" + (System.currentTimeMillis() - i * day) + ",\"groupid\":" + user[1]
                    + ",\"userid\":" + other + ",\"type\":\"Run\",\"typeId\":" + type + ",\"comment\":\"day " + i + "\",\"rating\":3}");
        }
        MainActivity main = startAs((String) user[0]);
        // Ten load at first, newest first, so day 1 heads the list and its row names the other
        // member.
        waitFor(() -> main.worklogAdapter.workList.size() == 10);
        assertEquals("day 1", main.worklogAdapter.workList.get(0).getComment());
        View first = row(main, R.id.publicWorklogRV, 0);
        assertEquals("User " + other, ((android.widget.TextView) first.findViewById(R.id.user_name)).getText().toString());

        // A workout logged now plus a remoteMessage broadcast brings it to the top of the loaded
        // log.
        call("/workoutcomplete", "{\"date\":" + System.currentTimeMillis() + ",\"groupid\":" + user[1]
                + ",\"userid\":" + other + ",\"type\":\"Run\",\"typeId\":" + type + ",\"comment\":\"now\",\"rating\":3}");
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("remoteMessage"));
        waitFor(() -> "now".equals(main.worklogAdapter.workList.get(0).getComment()));
        // After the reload, Room's work table for this group holds exactly one row.
        waitFor(() -> db(db -> db.workDao().getAll((int) user[1])).size() == 1);

        ((NestedScrollView) main.findViewById(R.id.homeContainer).getParent()).scrollTo(0, 100000);
        waitFor(() -> main.worklogAdapter.workList.size() == 13);
        assertEquals(View.GONE, main.findViewById(R.id.loadingMore).getVisibility());

        // A row recycled from one member to another keeps its face when the first one's picture comes late.
        Attendant late = new Attendant(-1, "Åsa", "a@x.se", 0), shown = new Attendant(-2, "Örjan", "o@x.se", 0);
        app().getUserModel().getAttendantMap().put(-1, late);
        app().getUserModel().getAttendantMap().put(-2, shown);
        // Two work items, by late (id -1) and by shown (id -2), are bound in turn to one holder,
        // which ends up belonging to shown.
        WorklogAdapter adapter = new WorklogAdapter(List.of(PiecesTest.work(1, -1, 0, "Run", null, 1), PiecesTest.work(2, -2, 0, "Run", null, 2)), main);
        WorklogAdapter.MyViewHolder holder = adapter.onCreateViewHolder(main.findViewById(R.id.publicWorklogRV), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // shown has no bitmap here, so after late's picture arrives the holder must still show the
        // ic_face_2 resource rather than late's picture.
        late.setBitmapImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        waitFor(() -> true);
        assertEquals(R.drawable.ic_face_2, shadowOf(holder.icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void createActivityChecksThenSavesOrOffersTheShop() {
        // A user with no group is stopped with youMustSelectAGroup when saving.
        MainActivity lonely = startNewUser();
        lonely.findViewById(R.id.floating_action_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.saveBtn).performClick();
        assertEquals(lonely.getString(R.string.youMustSelectAGroup), ShadowToast.getTextOfLatestToast());

        Object[] user = userWithGroup();
        MainActivity main = startAs((String) user[0]);
        waitFor(() -> main.selectedGroupId != null);
        main.findViewById(R.id.floating_action_button).performClick();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.saveBtn).getRootView();
        sheet.findViewById(R.id.saveBtn).performClick();
        // The checks run in order: a name first, then a choice of when; choosing weekdays without
        // ticking any day still fails with pickWhen.
        assertEquals(main.getString(R.string.activityMustHaveName), ShadowToast.getTextOfLatestToast());
        ((EditText) sheet.findViewById(R.id.activityName)).setText("Swim");
        ShadowToast.reset();
        sheet.findViewById(R.id.saveBtn).performClick();
        assertEquals(main.getString(R.string.pickWhen), ShadowToast.getTextOfLatestToast());
        ((RadioButton) sheet.findViewById(R.id.pickWeekdays)).setChecked(true);
        ShadowToast.reset();
        sheet.findViewById(R.id.saveBtn).performClick();
        assertEquals(main.getString(R.string.pickWhen), ShadowToast.getTextOfLatestToast());

        // After clicking w3 and t4, the saved type below has weekdays [0,0,1,0,0,0,0] and color 3.
        sheet.findViewById(R.id.w3).performClick();
        sheet.findViewById(R.id.t4).performClick();
        sheet.findViewById(R.id.selectStartDate).performClick();
        // The start-date button opens a MaterialDatePicker fragment; the test waits for its month
        // list, clicks the last cell of the first month's grid and confirms.
        waitFor(() -> !main.getSupportFragmentManager().getFragments().isEmpty());
        MaterialDatePicker<?> picker = (MaterialDatePicker<?>) main.getSupportFragmentManager().getFragments().get(0);
        View calendar = picker.getDialog().getWindow().getDecorView();
        waitFor(() -> ((RecyclerView) calendar.findViewById(com.google.android.material.R.id.mtrl_calendar_months)).getChildCount() > 0);
        GridView month = ((RecyclerView) calendar.findViewById(com.google.android.material.R.id.mtrl_calendar_months)).getChildAt(0).findViewById(com.google.android.material.R.id.month_grid);
        View day = month.getChildAt(month.getChildCount() - 1);
        month.performItemClick(day, month.getPositionForView(day), 0);
        calendar.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        TextView startDate = sheet.findViewById(R.id.selectedDate);
        // The chosen date is shown as text ending in a dash and the clicked cell's day number.
        assertTrue(startDate.getText().toString().endsWith("-" + ((TextView) day).getText()));
        sheet.findViewById(R.id.saveBtn).performClick();
        // Saving adds the type to the group's list with the picked weekdays, color and start date,
        // stores it in Room and sends it to the server, which then lists one type for the group.
        waitFor(() -> main.groupTypeAdapter.typeList.size() == 1);
        Type saved = main.groupTypeAdapter.typeList.get(0);
        assertEquals("[0,0,1,0,0,0,0]", saved.getWeekdays());
        assertEquals(3, saved.getColor());
        assertEquals(startDate.getText().toString(), new SimpleDateFormat("yyyy-MM-dd").format(saved.getStartdate()));
        waitFor(() -> db(db -> db.typeDao().get(saved.getId())) != null);
        assertEquals(1, call("/getgroups", "userid=" + user[2]).get("groups").get(0).get("type").size());

        // Opening the sheet and saving again, with no purchase made, leaves a dialog holding
        // weekContainer as the latest one, the same dialog getPro opens on the groups screen.
        main.findViewById(R.id.floating_action_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.saveBtn).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.weekContainer));
    }

    @Test
    public void editActivityChangesItInPlace() throws Exception {
        Object[] user = userWithGroup();
        int id = serverType((int) user[1], "Run", null, 1, 0);
        MainActivity main = startAs((String) user[0]);
        waitFor(() -> names(main.upcomingWorkAdapter).equals(List.of("Run")));
        // The purchase comes before the edit; the sheet opens from the row's menu, filled with the
        // name and with everyDay checked.
        purchase(main);
        View row = row(main, R.id.upcomingWorkRV, 0);
        row.findViewById(R.id.menuBtn).performClick();
        row.findViewById(R.id.editBtn).performClick();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.saveBtn).getRootView();
        EditText name = sheet.findViewById(R.id.activityName);
        assertEquals("Run", name.getText().toString());
        assertTrue(((RadioButton) sheet.findViewById(R.id.everyDay)).isChecked());
        name.setText("Walk");
        // Renaming keeps the same type id, both in the upcoming list and in Room.
        sheet.findViewById(R.id.saveBtn).performClick();
        waitFor(() -> names(main.upcomingWorkAdapter).equals(List.of("Walk")));
        assertEquals(id, main.upcomingWorkAdapter.typeList.get(0).getId());
        waitFor(() -> "Walk".equals(db(db -> db.typeDao().get(id)).getName()));
    }

    @Test
    public void deleteActivityAsksFirst() {
        Object[] user = userWithGroup();
        int id = serverType((int) user[1], "Run", null, 1, 0);
        MainActivity main = startAs((String) user[0]);
        waitFor(() -> names(main.upcomingWorkAdapter).equals(List.of("Run")) && main.groupTypeAdapter.typeList.size() == 1);
        waitFor(() -> db(db -> db.typeDao().get(id)) != null);
        View row = row(main, R.id.upcomingWorkRV, 0);
        row.findViewById(R.id.menuBtn).performClick();
        row.findViewById(R.id.deleteBtn).performClick();
        // Answering no leaves the type in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.noBtn).performClick();
        assertEquals(1, main.upcomingWorkAdapter.typeList.size());

        row.findViewById(R.id.deleteBtn).performClick();
        // Answering yes removes it from both adapters, from Room and from the server, and the
        // activity keeps running.
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
        waitFor(() -> main.upcomingWorkAdapter.typeList.isEmpty() && main.groupTypeAdapter.typeList.isEmpty());
        waitFor(() -> db(db -> db.typeDao().get(id)) == null);
        assertEquals(0, call("/getgroups", "userid=" + user[2]).get("groups").get(0).get("type").size());
        assertFalse(main.isFinishing());
    }

    @Test
    public void pushMessageReloadsWorkAndGroups() {
        Object[] user = userWithGroup();
        MainActivity main = startAs((String) user[0]);
        waitFor(() -> main.selectedGroupId != null);
        // Type and workout are added on the server after start, so only the broadcast makes them
        // appear.
        int type = serverType((int) user[1], "Run", null, 1, 0);
        call("/workoutcomplete", "{\"date\":" + System.currentTimeMillis() + ",\"groupid\":" + user[1]
                + ",\"userid\":" + user[2] + ",\"type\":\"Run\",\"typeId\":" + type + ",\"comment\":\"pushed\",\"rating\":2}");
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("remoteMessage"));
        waitFor(() -> !main.worklogAdapter.workList.isEmpty() && main.groupTypeAdapter.typeList.size() == 1);
        assertEquals("pushed", main.worklogAdapter.workList.get(0).getComment());

        // A group the server no longer lists goes, and the groups after it are not added twice.
        int yoga = call("/newgroup", "name=Yoga&userid=" + user[2]).get("id").asInt();
        call("/newgroup", "name=Simning på sjön&userid=" + user[2]);
        Spinner picker = main.findViewById(R.id.groupPicker);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("remoteMessage"));
        waitFor(() -> picker.getCount() == 3);
        call("/leavegroup", "userid=" + user[2] + "&groupid=" + yoga);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("remoteMessage"));
        // After the next reload Yoga is gone and the user model's list is exactly Gym then Simning
        // på sjön, with no group repeated.
        waitFor(() -> !"Yoga".equals(String.valueOf(picker.getItemAtPosition(1))));
        assertEquals("[Gym, Simning på sjön]", String.valueOf(app().getUserModel().getGroups()));
    }
}
