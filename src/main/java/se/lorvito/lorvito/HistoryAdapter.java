/*
 * Shows a group's work entries as a RecyclerView list. Each row has the attendant's picture, or a
 * face icon for the rating, together with the attendant's name, the work type, an optional comment
 * and when the work happened. Entries whose user id matches no attendant in the group are left
 * out. actualData builds the filtered list anew on every call, and both getItemCount and
 * onBindViewHolder index into it, so their positions agree as long as the group's data does not
 * change between the two calls.
 */
package se.lorvito.lorvito;

import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import se.lorvito.lorvito.model.Attendant;
import se.lorvito.lorvito.model.Group;
import se.lorvito.lorvito.model.Work;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.MyViewHolder> {

    /**
     * The group whose work and attendants are displayed; it is read on every count and bind rather
     * than copied.
     */
    public final Group group;

    public HistoryAdapter(Group group){
        this.group = group;
    }

    @NonNull
    @Override
    public HistoryAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_workout, parent, false);
        return new HistoryAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Both formats are created on every bind. The short one is used only for entries dated
        // today; all others print year, month, day, hour and minute.
        SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

        // position refers to the filtered list, not to group.getWork(), so it must not be used to
        // index the raw list.
        Work work = actualData().get(position);
        Attendant attendant = work.getAttendant(group);
        // Recycled holders may have had the icon hidden
        holder.icon.setVisibility(View.VISIBLE);
        // The attendant's own picture takes precedence and the rating face is only a fallback; a
        // rating outside 1 to 5, such as 0, hides the icon.
        if(attendant.getBitmapImage() == null){
            switch(work.getRating()){
                case 1:
                    holder.icon.setImageResource(R.drawable.ic_face_1);
                    break;
                case 2:
                    holder.icon.setImageResource(R.drawable.ic_face_2);
                    break;
                case 3:
                    holder.icon.setImageResource(R.drawable.ic_face_3);
                    break;
                case 4:
                    holder.icon.setImageResource(R.drawable.ic_face_4);
                    break;
                case 5:
                    holder.icon.setImageResource(R.drawable.ic_face_5);
                    break;
                default:
                    holder.icon.setVisibility(View.GONE);
                    break;
            }
        }else{
            holder.icon.setImageBitmap(attendant.getBitmapImage());
        }

        // Entries here passed the actualData filter, so the name lookup finds a match;
        // concatenating the empty string turns the result into a String for setText.
        holder.textviewUsername.setText(getUserName(work.getUserid(), group.getAttendants()) + "");
        // The comment view is shown or hidden on every bind because holders are reused between
        // rows.
        if(work.getComment() == null){
            holder.comment.setVisibility(View.GONE);
        }else{
            holder.comment.setVisibility(View.VISIBLE);
            holder.comment.setText(work.getComment());
        }
        holder.textviewWorkout.setText(work.getType());
        String s;

        // DateUtils.isToday compares against the device's current day, so an entry from today
        // shows as "Today" followed by the hour and minute.
        if(DateUtils.isToday(work.getDate().getTime())){
            s = "Today " + dateFormat.format(work.getDate());
        }else{
            s = fullDateFormat.format(work.getDate());
        }
        holder.textviewWhen.setText(s);
    }

    private void setImageBitmap(ImageView view, Bitmap bitmap){
        if(bitmap != null){
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * Linear search by id over the attendants. It returns the first match's name, or null when
     * none matches, which actualData uses as the signal to drop the entry.
     */
    private String getUserName(int id, List<Attendant> attendants) {
        for (Attendant attendant : attendants) {
            if (attendant.getId() == id) {
                return attendant.getName();
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return actualData().size();
    }

    /**
     * Keeps the order of group.getWork() and every entry whose user id belongs to a current
     * attendant; with 5 entries of which 1 has an unknown user, the count is 4.
     */
    public List<Work> actualData(){
        List<Work> data = new ArrayList<>();
        for(Work work : group.getWork()){
            if(getUserName(work.getUserid(), group.getAttendants()) != null){
                data.add(work);
            }
        }
        return data;
    }

    /**
     * Looks up the row's views once per holder so that later binds reuse them.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout linearLayout;
        public ImageView icon;
        public TextView textviewUsername, textviewWorkout, textviewWhen, comment;


        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            linearLayout = itemView.findViewById(R.id.workout_history_linear_layout);
            icon = itemView.findViewById(R.id.user_icon);
            comment = itemView.findViewById(R.id.comment);
            textviewUsername = itemView.findViewById(R.id.user_name);
            textviewWorkout = itemView.findViewById(R.id.workout);
            textviewWhen = itemView.findViewById(R.id.when);

        }
    }
}
