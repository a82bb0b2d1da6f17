/*
 * Maps TypeDB objects to and from the TypeDB table through a RoomDatabase. The constructor builds
 * three statement adapters once (insert-or-replace, delete by id, update by id), and the write
 * methods reuse them, each write running inside its own transaction. Read methods acquire a pooled
 * query, bind their arguments, walk a cursor and copy each column into a new TypeDB through its
 * setters. They then close the cursor and release the query in a finally block. The column order
 * in each SQL string must match the bind indexes used beside it, or values land in the wrong
 * columns.
 */
package se.lorvito.lorvito.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class TypeDao_Impl implements TypeDao {
  /**
   * Shared by all adapters and queries. Every public method first asserts it is not inside a
   * suspending transaction before touching it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TypeDB> __insertionAdapterOfTypeDB;

  private final EntityDeletionOrUpdateAdapter<TypeDB> __deletionAdapterOfTypeDB;

  private final EntityDeletionOrUpdateAdapter<TypeDB> __updateAdapterOfTypeDB;

  public TypeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds all eight columns in the order listed in the INSERT. OR REPLACE means a row whose id
    // already exists is overwritten rather than rejected.
    this.__insertionAdapterOfTypeDB = new EntityInsertionAdapter<TypeDB>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `TypeDB` (`id`,`uid`,`name`,`groupId`,`weekdays`,`every`,`startdate`,`color`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TypeDB value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getUid());
        // Nullable text and Long fields are bound as SQL NULL, so a null value is stored as NULL
        // rather than passed to bindString or bindLong. The int fields are bound directly.
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getGroupId());
        if (value.getWeekdays() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getWeekdays());
        }
        stmt.bindLong(6, value.getEvery());
        if (value.getStartdate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getStartdate());
        }
        stmt.bindLong(8, value.getColor());
      }
    };
    // Only the id is bound, so deletion matches on the primary key alone and ignores every other
    // field of the passed object.
    this.__deletionAdapterOfTypeDB = new EntityDeletionOrUpdateAdapter<TypeDB>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `TypeDB` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TypeDB value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfTypeDB = new EntityDeletionOrUpdateAdapter<TypeDB>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure abort the statement. The ninth placeholder is the
        // WHERE id, bound from the same getId() as the first, so the row keeps its id.
        return "UPDATE OR ABORT `TypeDB` SET `id` = ?,`uid` = ?,`name` = ?,`groupId` = ?,`weekdays` = ?,`every` = ?,`startdate` = ?,`color` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TypeDB value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getUid());
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getGroupId());
        if (value.getWeekdays() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getWeekdays());
        }
        stmt.bindLong(6, value.getEvery());
        if (value.getStartdate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getStartdate());
        }
        stmt.bindLong(8, value.getColor());
        stmt.bindLong(9, value.getId());
      }
    };
  }

  /**
   * The transaction wraps a single insert. If the adapter throws, setTransactionSuccessful is
   * skipped and endTransaction in finally rolls the write back.
   */
  @Override
  public void insert(TypeDB type) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTypeDB.insert(type);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(TypeDB... types) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete once per element inside one transaction, so either all listed rows go or,
      // on an exception, none do. An empty array runs no statements.
      __deletionAdapterOfTypeDB.handleMultiple(types);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(TypeDB type) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updates at most the one row whose id matches. An id with no row changes nothing and raises
      // no error, since the affected count is not checked.
      __updateAdapterOfTypeDB.handle(type);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT count(*) FROM TypeDB";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) yields one row even for an empty table. The moveToFirst fallback still returns 0
      // if the cursor is somehow empty.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TypeDB get(final int id) {
    final String _sql = "SELECT * FROM TypeDB WHERE id = ?";
    // Taken from a shared pool with one argument slot. It must be released in finally after the
    // cursor is closed, or the pooled object is never returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before reading rows. A missing column throws
      // instead of silently reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfWeekdays = CursorUtil.getColumnIndexOrThrow(_cursor, "weekdays");
      final int _cursorIndexOfEvery = CursorUtil.getColumnIndexOrThrow(_cursor, "every");
      final int _cursorIndexOfStartdate = CursorUtil.getColumnIndexOrThrow(_cursor, "startdate");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final TypeDB _result;
      // Only the first row is used. An id with no row returns null, so callers must handle a
      // missing type.
      if(_cursor.moveToFirst()) {
        _result = new TypeDB();
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        _result.setUid(_cursor.getInt(_cursorIndexOfUid));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        _result.setGroupId(_cursor.getInt(_cursorIndexOfGroupId));
        _result.setWeekdays(_cursor.getString(_cursorIndexOfWeekdays));
        _result.setEvery(_cursor.getInt(_cursorIndexOfEvery));
        final Long _tmpStartdate;
        // startdate is checked with isNull so that a stored NULL stays null on the TypeDB instead
        // of being read as a number. name and weekdays come back from getString as they are
        // stored.
        if (_cursor.isNull(_cursorIndexOfStartdate)) {
          _tmpStartdate = null;
        } else {
          _tmpStartdate = _cursor.getLong(_cursorIndexOfStartdate);
        }
        _result.setStartdate(_tmpStartdate);
        _result.setColor(_cursor.getInt(_cursorIndexOfColor));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Filters by groupId and returns an empty list, never null, when no rows match.
   */
  @Override
  public List<TypeDB> getAll(final int groupId) {
    final String _sql = "SELECT * FROM TypeDB WHERE groupId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfWeekdays = CursorUtil.getColumnIndexOrThrow(_cursor, "weekdays");
      final int _cursorIndexOfEvery = CursorUtil.getColumnIndexOrThrow(_cursor, "every");
      final int _cursorIndexOfStartdate = CursorUtil.getColumnIndexOrThrow(_cursor, "startdate");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      // Presized to the cursor's row count. Each row yields a fresh TypeDB, appended in cursor
      // order; with no ORDER BY, SQL leaves that order unspecified.
      final List<TypeDB> _result = new ArrayList<TypeDB>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TypeDB _item;
        _item = new TypeDB();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setUid(_cursor.getInt(_cursorIndexOfUid));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setGroupId(_cursor.getInt(_cursorIndexOfGroupId));
        _item.setWeekdays(_cursor.getString(_cursorIndexOfWeekdays));
        _item.setEvery(_cursor.getInt(_cursorIndexOfEvery));
        final Long _tmpStartdate;
        if (_cursor.isNull(_cursorIndexOfStartdate)) {
          _tmpStartdate = null;
        } else {
          _tmpStartdate = _cursor.getLong(_cursorIndexOfStartdate);
        }
        _item.setStartdate(_tmpStartdate);
        _item.setColor(_cursor.getInt(_cursorIndexOfColor));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Applies the same row-to-object mapping as the groupId overload, but to every row in the table.
   */
  @Override
  public List<TypeDB> getAll() {
    final String _sql = "SELECT * FROM TypeDB";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfWeekdays = CursorUtil.getColumnIndexOrThrow(_cursor, "weekdays");
      final int _cursorIndexOfEvery = CursorUtil.getColumnIndexOrThrow(_cursor, "every");
      final int _cursorIndexOfStartdate = CursorUtil.getColumnIndexOrThrow(_cursor, "startdate");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final List<TypeDB> _result = new ArrayList<TypeDB>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TypeDB _item;
        _item = new TypeDB();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setUid(_cursor.getInt(_cursorIndexOfUid));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setGroupId(_cursor.getInt(_cursorIndexOfGroupId));
        _item.setWeekdays(_cursor.getString(_cursorIndexOfWeekdays));
        _item.setEvery(_cursor.getInt(_cursorIndexOfEvery));
        final Long _tmpStartdate;
        if (_cursor.isNull(_cursorIndexOfStartdate)) {
          _tmpStartdate = null;
        } else {
          _tmpStartdate = _cursor.getLong(_cursorIndexOfStartdate);
        }
        _item.setStartdate(_tmpStartdate);
        _item.setColor(_cursor.getInt(_cursorIndexOfColor));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
