/*
 * Declares data access for the UserDB and AttendantDB tables, with the persistence library
 * building the implementation from the annotations. Inserts replace an existing row on conflict,
 * and deletes and updates match rows by primary key. Single-object queries return null when
 * nothing matches.
 */
package se.lorvito.lorvito.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface UserDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(final UserDB user);

    @Delete
    void delete(final UserDB user);

    @Delete
    void delete(final UserDB... users);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(final AttendantDB attendant);

    @Update
    void update(final UserDB user);

    @Update
    void update(final AttendantDB attendant);

    @Query("SELECT count(*) FROM UserDB")
    int count();

    @Query("SELECT * FROM UserDB WHERE id = :uid")
    UserDB get(final int uid);

    @Query("SELECT * FROM UserDB")
    List<UserDB> getAll();

    @Query("SELECT * FROM AttendantDB WHERE id = :aid")
    AttendantDB getAttendant(final int aid);

    @Query("SELECT * FROM AttendantDB WHERE uid = :uid")
    List<AttendantDB> getAttendants(final int uid);

    @Query("SELECT * FROM UserDB WHERE email = :email")
    UserDB getWithEmail(final String email);

    @Delete
    void delete(final AttendantDB... attendants);

    @Query("SELECT * FROM AttendantDB")
    List<AttendantDB> getAllAttendants();

    /**
     * LIMIT 1 with no ORDER BY returns whichever UserDB row SQLite yields first, or null for an
     * empty table.
     */
    @Query("SELECT * FROM UserDB LIMIT 1")
    UserDB get();
}
