/*
 * Room access to WorkDB rows: insert with replace on a clashing id, delete a list or several rows,
 * and read all rows or those whose gid matches a group id.
 */
package se.lorvito.lorvito.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface WorkDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(WorkDB work);

    /**
     * Both delete overloads match rows by primary key, and ids not in the table are ignored.
     */
    @Delete
    void delete(List<WorkDB> work);

    @Delete
    void delete(WorkDB... work);

    @Query("SELECT * FROM WorkDB WHERE gid = :groupId")
    List<WorkDB> getAll(int groupId);

    @Query("SELECT * FROM WorkDB")
    List<WorkDB> getAll();
}
