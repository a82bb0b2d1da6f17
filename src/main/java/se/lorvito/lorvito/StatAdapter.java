/*
 * Binds a list of UserStats into a RecyclerView, one stat_row per entry. It formats the finished
 * count and the streak through string resources.
 */
package se.lorvito.lorvito;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.lorvito.lorvito.model.UserStats;

/**
 * One row a stat: the activity, finished of possible days, the streak and the best streak.
 */
public class StatAdapter extends RecyclerView.Adapter<StatAdapter.MyViewHolder> {
    private final List<UserStats> stats;

    public StatAdapter(List<UserStats> stats) {
        // The list is kept as given, not copied, so changes to it show only after the caller
        // notifies the adapter.
        this.stats = stats;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.stat_row, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        UserStats stat = stats.get(position);
        holder.name.setText(stat.getLastTypeName());
        // stat_finished gets the finished days and then the possible days, for example 3 and 5;
        // the resource decides the wording.
        holder.finished.setText(holder.itemView.getContext().getString(R.string.stat_finished, stat.getFinishedDays(), stat.getPossibleDays()));
        holder.streak.setText(holder.itemView.getContext().getString(R.string.stat_streak, stat.getStreak(), stat.getBestStreak()));
    }

    @Override
    public int getItemCount() {
        return stats.size();
    }

    /**
     * Looks up the three text views once per inflated row, so binding does not search the view
     * tree again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView finished;
        public TextView streak;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.statName);
            finished = view.findViewById(R.id.statFinished);
            streak = view.findViewById(R.id.statStreak);
        }
    }
}
