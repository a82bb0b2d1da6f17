/*
 * Room access to GroupDB rows: insert or replace, delete, fetch one by id, or fetch all with a
 * given uid.
 */
package se.lorvito.lorvito.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface GroupDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(GroupDB group);

    @Delete
    void delete(GroupDB group);

    @Query("SELECT * FROM GroupDB WHERE id = :id")
    GroupDB get(int id);

    @Query("SELECT * FROM GroupDB WHERE uid = :uid")
    List<GroupDB> getAll(int uid);
}
