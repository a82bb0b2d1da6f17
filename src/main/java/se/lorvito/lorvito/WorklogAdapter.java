/*
 * Shows a log of Work entries, each row with the attendant's picture or a rating face, the name,
 * an optional comment, the type and the time. The attendant is looked up by the entry's user id in
 * the application's shared user model. When the picture is not yet available, the holder registers
 * a load listener on that attendant and remembers both, so a later bind can unregister it and a
 * late callback for a reused row is ignored. Taps on the icon go to the overridable clickedIcon
 * with the user id of the row currently shown.
 */
package se.lorvito.lorvito;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;

import se.lorvito.lorvito.db.DbLoadedListener;
import se.lorvito.lorvito.model.Attendant;
import se.lorvito.lorvito.model.Global;
import se.lorvito.lorvito.model.Work;

public class WorklogAdapter extends RecyclerView.Adapter<WorklogAdapter.MyViewHolder> {
    public final List<Work> workList;
    public final Activity activity;

    public WorklogAdapter(List<Work> workList, Activity activity) {
        this.workList = workList;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_workout, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // New formatters are made on each bind; both use the device's default locale and time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat sdfTodayWhen = new SimpleDateFormat("HH:mm");

        Work work = workList.get(position);
        // The map yields null for an unknown user id, which the rest of the bind handles with a
        // face icon and the name N/A.
        final Attendant attendant = ((Global) this.activity.getApplication()).getUserModel().getAttendantMap().get(work.getUserid());
        // Recycled holders may have a hidden icon from an earlier item, and a listener waiting for
        // an earlier attendant's picture, which is dropped so that picture does not land here.
        holder.icon.setVisibility(View.VISIBLE);
        if (holder.bitmapAttendant != null)
            holder.bitmapAttendant.removeLoadedBitmapListener(holder.bitmapListener);
        holder.bitmapAttendant = attendant;
        if (attendant != null && attendant.getBitmapImage() != null) {
            holder.icon.setImageBitmap(getRoundedCornerBitmap(attendant.getBitmapImage()));
        } else {
            // Ratings 1 to 5 pick a face; any other value, for example 0, hides the icon entirely.
            switch (work.getRating()) {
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
            // Only a known attendant whose picture is still missing gets a listener, which swaps
            // in the picture once it loads.
            if (attendant != null) {
                holder.bitmapListener = new DbLoadedListener() {

                    @Override
                    public void loaded() {
                        // Posted to the UI thread, where Android requires view changes to happen.
                        activity.runOnUiThread(() -> {
                            // By the time this runs the holder may be showing another attendant,
                            // in which case the picture is dropped.
                            if (holder.bitmapAttendant != attendant)
                                return;
                            holder.icon.setImageBitmap(getRoundedCornerBitmap(attendant.getBitmapImage()));
                            holder.icon.startAnimation(
                                    AnimationUtils.loadAnimation(activity,
                                            R.anim.fade_in_fast));
                        });
                    }

                    @Override
                    public void error() {

                    }
                };
                attendant.addLoadedBitmapListener(holder.bitmapListener);
            }
        }

        holder.textviewUsername.setText(attendant != null ? attendant.getName() : "N/A");

        if (work.getComment() != null && !work.getComment().trim().isEmpty()) {
            holder.comment.setVisibility(View.VISIBLE);
            holder.comment.setText(work.getComment());
        } else
            holder.comment.setVisibility(View.GONE);

        holder.textviewWorkout.setText(work.getType());
        // Entries from today show just the clock time after the word Today; older ones show year,
        // month, day and time.
        holder.textviewWhen.setText(DateUtils.isToday(work.getDate().getTime()) ? "Today " + sdfTodayWhen.format(work.getDate()) : sdf.format(work.getDate()));
    }

    /**
     * Leaves the view's current image in place when the bitmap is null.
     */
    private void setImageBitmap(final ImageView imageView, final Bitmap bitmapImage) {
        if (bitmapImage != null)
            imageView.setImageBitmap(bitmapImage);
    }

    /**
     * Linear search by id; returns the name of the first match, or null when nothing matches or
     * the list is empty.
     */
    private String getUserName(final int id, List<Attendant> attendantList) {
        for (Attendant attendant: attendantList) {
            if (attendant.getId() == id) {
                return attendant.getName();
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return workList.size();
    }

    /**
     * Cuts a circle out of the bitmap with a diameter equal to the width, its centre at half the
     * width on both axes. For a 100 by 100 source the radius is 50 around (50, 50), and pixels
     * outside it become transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // Integer division happens before the float conversion: a width of 101 gives a radius of
        // 50.
        final float roundPx = bitmap.getWidth()/2;

        paint.setAntiAlias(true);
        // Starts fully transparent so everything outside the circle stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);

        // With SRC_IN the bitmap is kept only where the circle already set alpha, so the circle's
        // own colour never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Hook for subclasses; receives the user id of the tapped row and does nothing here.
     */
    protected void clickedIcon(final int id) {

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView textviewUsername;
        public TextView comment;
        public TextView textviewWorkout;
        public TextView textviewWhen;
        public LinearLayout linearLayout;
        /**
         * The attendant this holder was last bound to, checked by the late callback and used to
         * unregister the listener on rebind.
         */
        private Attendant bitmapAttendant;
        private DbLoadedListener bitmapListener;

        public MyViewHolder(View view) {
            super(view);
            linearLayout = view.findViewById(R.id.workout_history_linear_layout);
            icon = view.findViewById(R.id.user_icon);
            icon.setOnClickListener(click -> {
                // The position is read when the tap happens, not when the holder was bound, so it
                // follows the item currently shown. A row being removed has none.
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    clickedIcon(workList.get(getAdapterPosition()).getUserid());
            });
            comment = view.findViewById(R.id.comment);
            textviewUsername = view.findViewById(R.id.user_name);
            textviewWorkout = view.findViewById(R.id.workout);
            textviewWhen = view.findViewById(R.id.when);
        }
    }
}
