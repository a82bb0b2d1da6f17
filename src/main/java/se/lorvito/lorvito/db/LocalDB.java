/*
 * Mirrors Type changes into the local TypeDB table. Each call opens the database through
 * MainActivity.RoomDB on a new thread and closes it when done. Calls return before the write
 * happens and report neither success nor failure, so two calls may finish in either order.
 */
package se.lorvito.lorvito.db;

import android.content.Context;

import se.lorvito.lorvito.MainActivity;
import se.lorvito.lorvito.model.Type;

/**
 * Keeps the local copy of the activities; each call writes on its own thread.
 */
public class LocalDB {

    public static void addLocalType(Context context, Type type, int uid) {
        new Thread(() -> {
            AppDatabase db = MainActivity.RoomDB(context);
            db.typeDao().insert(toTypeDB(type, uid));
            db.close();
        }).start();
    }

    public static void updateLocalType(Context context, Type type, int uid) {
        new Thread(() -> {
            AppDatabase db = MainActivity.RoomDB(context);
            db.typeDao().update(toTypeDB(type, uid));
            db.close();
        }).start();
    }

    public static void removeType(Context context, Type type) {
        new Thread(() -> {
            AppDatabase db = MainActivity.RoomDB(context);
            // Looks the row up by id first, so a type that is not stored is skipped instead of
            // being passed to delete.
            TypeDB typeDB = db.typeDao().get(type.getId());
            if (typeDB != null) {
                db.typeDao().delete(typeDB);
            }
            db.close();
        }).start();
    }

    /**
     * Copies every Type field and adds the uid, which Type itself does not carry.
     */
    static TypeDB toTypeDB(Type type, int uid) {
        TypeDB typeDB = new TypeDB();
        typeDB.setId(type.getId());
        typeDB.setUid(uid);
        typeDB.setName(type.getName());
        typeDB.setGroupId(type.getGroupId());
        typeDB.setWeekdays(type.getWeekdays());
        typeDB.setEvery(type.getEvery());
        // A null start date stays null; any other date becomes epoch milliseconds.
        typeDB.setStartdate(type.getStartdate() != null ? type.getStartdate().getTime() : null);
        typeDB.setColor(type.getColor());
        return typeDB;
    }
}
