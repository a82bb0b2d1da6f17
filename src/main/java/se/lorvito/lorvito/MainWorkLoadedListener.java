/*
 * Merges freshly loaded work entries into the signed-in user's model and refreshes MainActivity.
 * The work in the log adapter, the loaded list and the model's existing work are joined into a set
 * and stored back on the model, and then the upcoming-work view and the work log are redrawn. The
 * loaded entries are written to Room afterwards on a background thread.
 */
package se.lorvito.lorvito;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.lorvito.lorvito.db.AppDatabase;
import se.lorvito.lorvito.db.DbWorkLoadedListener;
import se.lorvito.lorvito.db.WorkDB;
import se.lorvito.lorvito.model.Global;
import se.lorvito.lorvito.model.Work;

class MainWorkLoadedListener implements DbWorkLoadedListener {
    final MainActivity mainActivity;
    MainWorkLoadedListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }



    @Override public void loadedOne(Work work) {}
    @Override public void error() {}
    @Override
    public void loaded(List<Work> dbWorkList) {
        // A HashSet drops entries equal to one already added, per Work's equals and hashCode, so
        // overlapping sources give no duplicate rows; the merged order is the set's iteration
        // order.
        Set<Work> work = new HashSet<Work>(mainActivity.worklogAdapter.workList);
        work.addAll(dbWorkList);
        work.addAll(((Global)mainActivity.getApplication()).getUserModel().getWork());
        ((Global)mainActivity.getApplication()).getUserModel().setWork(new ArrayList<Work>(work));
        mainActivity.upcomingWorkAdapter.setSelectedDate(mainActivity,((Global)mainActivity.getApplication()).getUserModel().getTypes(),mainActivity.selectedDate);
        // The log shows at most ten entries: 25 merged entries give subList(0, 10), and 4 entries
        // give subList(0, 4).
        mainActivity.updateWorkLog(mainActivity.worklogAdapter, ((Global)mainActivity.getApplication()).getUserModel().getWork().subList(0, Math.min(10,((Global)mainActivity.getApplication()).getUserModel().getWork().size())));

        new Thread(() -> {
            AppDatabase db = mainActivity.RoomDB();
            for (Work w : dbWorkList) {
                WorkDB workDB = new WorkDB();
                workDB.setId(w.getId());
                workDB.setTid(w.getTypeId());
                workDB.setType(w.getType());
                workDB.setComment(w.getComment());
                workDB.setDate(w.getDate().getTime());
                workDB.setGid(w.getGroupid());
                workDB.setRating(w.getRating());
                workDB.setUid(w.getUserid());
                db.workDao().insert(workDB);
            }
            db.close();
        }).start();
    }
}
