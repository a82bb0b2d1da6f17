/*
 * Holds one attendant's profile, image and per-group stats. Calling setImage stores the address
 * and starts a new thread that downloads and decodes the picture. On success the bitmap goes
 * through setBitmapImage, which calls loaded() on each registered listener; otherwise each
 * listener gets error(). Both calls happen on that download thread. A listener added after the
 * thread finishes hears nothing, so it must be added before setImage to hear the outcome.
 * getLastUpdate reads the stats list to give the newest stats date as a locale date string.
 */
package se.lorvito.lorvito.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import se.lorvito.lorvito.db.DbLoadedListener;

public class Attendant {
    private int id;
    private String name;
    private String email;
    private String image;
    /**
     * Stays null until a download succeeds or setBitmapImage is called directly.
     */
    private Bitmap bitmapImage;
    private int groupId;
    private List<UserStats> stats;

    /**
     * A set, so registering the same listener twice still gives one callback per load. It is
     * copied on write, as the UI thread adds listeners while the download thread notifies them.
     */
    private Set<DbLoadedListener> loadedBitmapListener = new CopyOnWriteArraySet<>();

    private int days;

    public Attendant() {

    }

    public Attendant(int id, String name, String email, int days) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.days = days;
    }

    /**
     * Linear scan returning the first attendant with the id, or null for no match or an empty
     * list; a null list throws NullPointerException.
     */
    public static Attendant get(List<Attendant> attendants, int id) {
        for (Attendant attendant : attendants) {
            if (attendant.getId() == id) {
                return attendant;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
        // A new thread per call; the thread reads getImage() when it runs, not the value passed in
        // here.
        Thread getimg = new Thread() {
            @Override
            public void run() {
                URL url = null;
                try {
                    url = new URL(getImage());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                Bitmap img = null;
                if (url != null) {
                    try {
                        // If the download or decode fails, img stays null.
                        try (InputStream stream = url.openStream()) {
                            img = BitmapFactory.decodeStream(stream);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Runs on the download thread, so listeners are called off the UI thread. With no
                // bitmap, from a bad address or a failed download or decode, they hear of the error.
                if (img != null) {
                    setBitmapImage(img);
                } else {
                    for (DbLoadedListener listener : loadedBitmapListener) {
                        listener.error();
                    }
                }
            }
        };
        getimg.start();
    }

    public Bitmap getBitmapImage() {
        return bitmapImage;
    }

    /**
     * Listeners are called on whichever thread calls this, which is the download thread when
     * reached from setImage.
     */
    public void setBitmapImage(Bitmap bitmapImage) {
        this.bitmapImage = bitmapImage;
        for (DbLoadedListener listener : loadedBitmapListener) {
            listener.loaded();
        }
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void addLoadedBitmapListener(DbLoadedListener listener) {
        loadedBitmapListener.add(listener);
    }

    public void removeLoadedBitmapListener(DbLoadedListener listener) {
        loadedBitmapListener.remove(listener);
    }

    /**
     * Created lazily so callers never get null; the returned list is the live one, so adding to it
     * changes this attendant.
     */
    public List<UserStats> getStats() {
        if (stats == null)
            stats = new ArrayList<>();
        return stats;
    }

    public void setStats(List<UserStats> stats) {
        this.stats = stats;
    }

    public String getLastUpdate(Context context) {
        Date lastDate = null;
        // Ends with the latest non-null stats date: a null date is replaced by the next one, and a
        // later date replaces an earlier one. For dates day 5, null, day 9 the result is day 9;
        // for no stats or only null dates it is null.
        for (UserStats stats : getStats()) {
            if (lastDate == null || (stats.getLastDate() != null && stats.getLastDate().compareTo(lastDate) > 0))
                lastDate = stats.getLastDate();
        }
        // Uses the device's short date format for the given context.
        DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        return lastDate != null ? format.format(lastDate) : null;
    }
}
