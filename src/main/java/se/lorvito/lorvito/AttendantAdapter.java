/*
 * Shows attendants in a RecyclerView, one row each with a name, a last-update line and a rounded
 * picture. The adapter keeps its own list, and each bind looks up the display name in the
 * application's UserModel by attendant id. A picture that is not loaded yet starts as a
 * placeholder. A DbLoadedListener registered on the attendant fills it in later, and each holder
 * remembers which attendant it is showing so that late loads are ignored. A row click passes the
 * attendant's id to clickedAttendant, which subclasses override.
 */
package se.lorvito.lorvito;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.lorvito.lorvito.db.DbLoadedListener;
import se.lorvito.lorvito.model.Attendant;
import se.lorvito.lorvito.model.Global;
import se.lorvito.lorvito.model.UserModel;

public class AttendantAdapter extends RecyclerView.Adapter<AttendantAdapter.MyViewHolder> {
    /**
     * The adapter owns this list. The constructor copies the caller's elements into it, so later
     * adds or removals in the caller's list do not change the rows here. getAttendants returns
     * this same list, not a copy.
     */
    public final List<Attendant> attendants = new ArrayList<>();
    public final Activity activity;

    /**
     * Calls whichever listener-removal method the running Android version offers: the older name
     * below Jelly Bean, the newer one from Jelly Bean on.
     */
    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView textviewUsername;
        public TextView info;
        public LinearLayout linearLayout;
        /**
         * Held as an Activity because binding reaches the Application through getApplication to
         * read the shared UserModel.
         */
        private final Activity context;
        public ImageView icon;
        // The attendant whose picture this holder last waited for, and the listener it waited with.
        private Attendant bitmapAttendant;
        private DbLoadedListener bitmapListener;

        public MyViewHolder(final View view, final Activity context) {
            super(view);
            this.context = context;
            linearLayout = view.findViewById(R.id.linearLayout);
            // The position is read at click time, so the id belongs to the row currently bound to
            // this holder. A row being removed has none.
            linearLayout.setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    clickedAttendant(attendants.get(getAdapterPosition()).getId());
            });
            icon = view.findViewById(R.id.user_icon);
            textviewUsername = view.findViewById(R.id.user_name);
            info = view.findViewById(R.id.info);
        }
    }

    public AttendantAdapter(Activity activity, List<Attendant> list) {
        this.activity = activity;
        attendants.clear();
        attendants.addAll(list);
    }

    public List<Attendant> getAttendants() {
        return attendants;
    }

    @Override
    public AttendantAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attendant_adapter_layout, parent, false);
        // The cast needs the RecyclerView to have an Activity as its context; any other context
        // throws ClassCastException here.
        return new MyViewHolder(view, (Activity)parent.getContext());
    }

    @Override
    public void onBindViewHolder(final AttendantAdapter.MyViewHolder holder, int position) {
        final Attendant attendant = getAttendants().get(position);
        UserModel userModel = ((Global)holder.context.getApplication()).getUserModel();
        // The name comes from the UserModel's attendant map by id, not from this Attendant object.
        // Every listed id must therefore be a key of that map, or getName is called on null.
        holder.textviewUsername.setText(userModel.getAttendantMap().get(attendant.getId()).getName());

        String lastUpdate = attendant.getLastUpdate(holder.context);
        if(lastUpdate != null) {
            holder.info.setText(holder.context.getString(R.string.updated) + " " + lastUpdate);
        } else {
            holder.info.setText(holder.context.getString(R.string.no_activities));
        }

        // A placeholder face is shown until the bitmap arrives. The listener then swaps it in with
        // a fade. On error the placeholder stays. The listener of the holder's last bind is dropped
        // first, so a late load of another attendant's picture does not land in this row.
        if (holder.bitmapAttendant != null)
            holder.bitmapAttendant.removeLoadedBitmapListener(holder.bitmapListener);
        holder.bitmapAttendant = attendant;
        if(attendant != null && attendant.getBitmapImage() != null) {
            holder.icon.setImageBitmap(WorklogAdapter.getRoundedCornerBitmap(attendant.getBitmapImage()));
        } else {
            holder.icon.setImageResource(R.drawable.ic_face_1);
            if(attendant != null) {
                holder.bitmapListener = new DbLoadedListener() {
                    @Override
                    public void loaded() {
                        // The view update is posted to the UI thread, the only thread where views
                        // may be changed. A load that was posted before the listener was removed
                        // is still caught by the identity check below.
                        activity.runOnUiThread(() -> {
                            if (holder.bitmapAttendant != attendant)
                                return;
                            holder.icon.setImageBitmap(WorklogAdapter.getRoundedCornerBitmap(attendant.getBitmapImage()));
                            holder.icon.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in_fast));
                        });
                    }

                    @Override
                    public void error() {
                    }
                };
                attendant.addLoadedBitmapListener(holder.bitmapListener);
            }
        }
    }

    @Override
    public int getItemCount() {
        return attendants.size();
    }

    /**
     * Empty hook for subclasses; it receives the id of the attendant in the clicked row.
     */
    protected void clickedAttendant(int id) {

    }
}
