/*
 * Room database over the five entity tables, at schema version 2, with a migration from version 1.
 */
package se.lorvito.lorvito.db;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(entities = {UserDB.class, AttendantDB.class, GroupDB.class, TypeDB.class, WorkDB.class}, version = 2, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    /**
     * Version 2 keeps whether the user has bought.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // The NOT NULL DEFAULT 0 gives existing rows bought = false, which matches the boolean
            // field in UserDB.
            database.execSQL("ALTER TABLE UserDB ADD COLUMN bought INTEGER NOT NULL DEFAULT 0");
        }
    };

    public abstract UserDao userDao();

    public abstract GroupDao groupDao();

    public abstract WorkDao workDao();

    // Unlike the other DAO getters, this one is not abstract and returns a new TypeDao_Impl on
    // each call.
    public TypeDao typeDao() {
        return new TypeDao_Impl(this);
    }
}
