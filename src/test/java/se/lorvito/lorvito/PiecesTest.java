/*
 * Tests adapters, the type DAO, Group's day and due logic and the date-picker listener directly,
 * with no activity, under RobolectricTestRunner. work and group build in-memory fixtures: a Work
 * dated some days before now, and a group G whose members are Anna (id 1) and Bo (id 2); HomeTest
 * reuses work. Row adapters are inflated into a themed FrameLayout and bound by calling
 * onCreateViewHolder and onBindViewHolder by hand.
 */
package se.lorvito.lorvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lorvito.lorvito.db.TypeDB;
import se.lorvito.lorvito.model.Attendant;
import se.lorvito.lorvito.model.Group;
import se.lorvito.lorvito.model.Type;
import se.lorvito.lorvito.model.Work;

/** Job 21: the public pieces that no screen uses yet. */
@RunWith(RobolectricTestRunner.class)
public class PiecesTest {
    /**
     * Themed with AppTheme so rows inflated into it can resolve the app's theme attributes.
     */
    private final FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

    /**
     * The date is now minus daysAgo calendar days, keeping the current time of day.
     */
    static Work work(int id, int userid, int daysAgo, String type, String comment, int rating) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -daysAgo);
        Work work = new Work();
        work.setId(id);
        work.setUserid(userid);
        work.setDate(cal.getTime());
        work.setType(type);
        work.setComment(comment);
        work.setRating(rating);
        return work;
    }

    /**
     * Members are fixed; the work is copied into an ArrayList so tests can add to it later.
     */
    static Group group(Work... work) {
        Group group = new Group("G");
        group.setAttendants(new ArrayList<>(Arrays.asList(new Attendant(1, "Anna", "a@x.se", 0), new Attendant(2, "Bo", "b@x.se", 0))));
        group.setWork(new ArrayList<>(Arrays.asList(work)));
        return group;
    }

    @Test
    public void historyAdapterBindsTheGroupsWorkOfKnownMembers() {
        // The framework's clock (DateUtils.isToday) starts at 1970 under Robolectric.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Work by user 9, who is no member, is left out, leaving two rows: Anna's today and Bo's
        // from two days ago.
        Group group = group(work(1, 1, 0, "Run", "fast", 3), work(2, 9, 0, "Swim", null, 1), work(3, 2, 2, "Yoga", null, 5));
        group.getAttendants().get(1).setBitmapImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        HistoryAdapter adapter = new HistoryAdapter(group);
        assertEquals(2, adapter.getItemCount());

        HistoryAdapter.MyViewHolder today = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(today, 0);
        assertEquals("Anna", today.textviewUsername.getText().toString());
        assertEquals("Run", today.textviewWorkout.getText().toString());
        assertEquals("fast", today.comment.getText().toString());
        // Today's work shows Today and the time; older work shows the full yyyy-MM-dd HH:mm date.
        assertTrue(today.textviewWhen.getText().toString().matches("Today \\d\\d:\\d\\d"));
        // Anna has no bitmap and gets the ic_face_3 resource; Bo's bitmap is shown, so that
        // drawable comes from no resource and reports -1.
        assertEquals(R.drawable.ic_face_3, shadowOf(today.icon.getDrawable()).getCreatedFromResId());

        HistoryAdapter.MyViewHolder older = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(older, 1);
        assertEquals("Bo", older.textviewUsername.getText().toString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(group.getWork().get(2).getDate()), older.textviewWhen.getText().toString());
        assertEquals(View.GONE, older.comment.getVisibility());
        assertEquals(-1, shadowOf(older.icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void typeAdapterEditsNamesAndLocksTodaysWork() {
        Type run = new Type();
        run.setName("Run");
        Type swim = new Type();
        swim.setName("Swim");
        int[] changed = {0};
        // Run is the name passed to lock, and datasetChanged is overridden to count its calls.
        TypeAdapter adapter = new TypeAdapter(Arrays.asList(run, swim), "Run") {
            @Override
            public void datasetChanged() {
                changed[0]++;
            }
        };
        TypeAdapter.MyViewHolder first = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(first, 0);
        // Run's row is disabled; Swim's is editable, and typing writes straight into swim's name
        // with one datasetChanged call.
        assertFalse(first.getType().isEnabled());

        TypeAdapter.MyViewHolder second = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(second, 1);
        assertTrue(second.getType().isEnabled());
        second.getType().setText("Walk");
        assertEquals("Walk", swim.getName());
        assertEquals(1, changed[0]);

        // The locked holder, recycled for the other type, is editable and writes only into it.
        adapter.onBindViewHolder(first, 1);
        assertTrue(first.getType().isEnabled());
        assertEquals(1f, first.getType().getAlpha(), 0f);
        first.getType().setText("Ski");
        assertEquals("Run", run.getName());
        assertEquals("Ski", swim.getName());
    }

    @Test
    public void typeDaoListsTheTypesOfOneGroup() {
        TypeDB inGroup = new TypeDB();
        inGroup.setId(1);
        inGroup.setUid(7);
        inGroup.setGroupId(3);
        inGroup.setName("Löpning");
        TypeDB other = new TypeDB();
        other.setId(2);
        other.setUid(3);
        other.setGroupId(8);
        // getAll filters on group id, not uid: other has uid 3 but group 8, so it is left out.
        List<TypeDB> found = AppTestBase.db(db -> {
            db.typeDao().insert(inGroup);
            db.typeDao().insert(other);
            return db.typeDao().getAll(3);
        });
        assertEquals(1, found.size());
        assertEquals("Löpning", found.get(0).getName());
    }

    @Test
    public void groupCountsConsecutiveDaysOfOneUser() {
        // User 1 has work 0, 1, 3 and 2 days ago, out of order and with user 2's day-2 work
        // between them, which still makes four days in a row; user 2 has one day, user 3 none.
        Group group = group(work(1, 1, 0, "Run", null, 1), work(2, 1, 1, "Run", null, 1), work(3, 2, 2, "Run", null, 1),
                work(4, 1, 3, "Run", null, 1), work(5, 1, 2, "Run", null, 1));
        assertEquals(4, group.getConsecutiveDays(1));
        assertEquals(1, group.getConsecutiveDays(2));
        assertEquals(0, group.getConsecutiveDays(3));
    }

    @Test
    public void groupHasWorkToDoOnlyOnActiveDaysWithTypesAndNoWorkToday() {
        Group group = group();
        // An empty group has no active days and no types, so nothing is due.
        assertFalse(group.todayActive());
        assertFalse(group.hasWorkToDo(1));

        group.setType(new ArrayList<>(List.of(new Type())));
        group.setActiveWeekDays(new int[] {1, 1, 1, 1, 1, 1, 1});
        assertTrue(group.todayActive());
        assertTrue(group.hasWorkToDo(1));
        // Another member's work today and user 1's from yesterday do not count; only user 1's own
        // work today clears it.
        group.getWork().add(work(1, 2, 0, "Run", null, 1));
        group.getWork().add(work(2, 1, 1, "Run", null, 1));
        assertTrue(group.hasWorkToDo(1));
        group.getWork().add(work(3, 1, 0, "Run", null, 1));
        assertFalse(group.hasWorkToDo(1));

        // Clearing today's slot, indexed by realDayOfWeek, makes the group inactive, and then no
        // one has work to do.
        group.getActiveWeekDays()[Group.realDayOfWeek()] = 0;
        assertFalse(group.todayActive());
        assertFalse(group.hasWorkToDo(2));
    }

    @Test
    public void datePickedListenerSetsTheDateAndItsText() {
        Date[] picked = {null};
        TextView text = new TextView(parent.getContext());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // 365 days in milliseconds, 31,536,000,000, is picked; the listener stores that Date in
        // picked[0] and writes it into the TextView through format.
        new DatePickedListener(null, picked, text, format).onPositiveButtonClick(86400000L * 365);
        assertEquals(new Date(86400000L * 365), picked[0]);
        assertEquals(format.format(picked[0]), text.getText().toString());
    }
}
