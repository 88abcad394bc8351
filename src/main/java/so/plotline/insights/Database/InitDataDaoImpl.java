/*
 * Implements InitDataDao directly over the RoomDatabase: inserts go through an insertion adapter,
 * the latest-row read through a pooled query and a cursor, and the wipe through a shared reusable
 * statement. Every method first asserts it is not inside a suspending transaction, and the read
 * runs without an explicit transaction.
 */
package so.plotline.insights.Database;

import static so.plotline.insights.Database.EventDaoImpl.bindLong;
import static so.plotline.insights.Database.EventDaoImpl.bindString;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/** Data access for the init_data table. Each write runs in its own transaction. */
public final class InitDataDaoImpl implements InitDataDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<InitData> __insertionAdapterOfInitData;

  public final SharedSQLiteStatement __deleteAllStatement;

  public InitDataDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter binds each InitData in the order id, initData, lastInitTime, ttl, and these
    // positions must match the column list in createQuery.
    this.__insertionAdapterOfInitData = new EntityInsertionAdapter<InitData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0): an id of 0 lets SQLite assign the next one.
        return "INSERT OR ABORT INTO `init_data`(`id`,`initData`,`lastInitTime`,`ttl`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InitData value) {
        stmt.bindLong(1, value.id);
        bindString(stmt, 2, value.initData);
        // The boxed Long fields go through the helpers from EventDaoImpl rather than through
        // stmt.bindLong directly.
        bindLong(stmt, 3, value.lastInitTime);
        bindLong(stmt, 4, value.ttl);
      }
    };
    this.__deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM init_data";
      }
    };
  }

  @Override
  public void insert(InitData... initData) {
    __db.assertNotSuspendingTransaction();
    // The whole varargs array is inserted in one transaction, so if any row fails, for example a
    // duplicate id that INSERT OR ABORT rejects, setTransactionSuccessful is skipped and
    // endTransaction rolls back every row of the call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfInitData.insert(initData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public InitData getLatest() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM init_data ORDER BY id DESC LIMIT 1", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // moveToFirst fails only on an empty table, and LIMIT 1 means at most one row is ever read.
      if (!_cursor.moveToFirst()) return null;
      final int _cursorIndexOfLastInitTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastInitTime");
      final int _cursorIndexOfTtl = CursorUtil.getColumnIndexOrThrow(_cursor, "ttl");
      final InitData _result = new InitData();
      _result.id = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
      _result.initData = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "initData"));
      // The Long columns are read with a null check, so a stored NULL stays null instead of
      // becoming 0.
      _result.lastInitTime = _cursor.isNull(_cursorIndexOfLastInitTime) ? null : _cursor.getLong(_cursorIndexOfLastInitTime);
      _result.ttl = _cursor.isNull(_cursorIndexOfTtl) ? null : _cursor.getLong(_cursorIndexOfTtl);
      return _result;
    } finally {
      // The cursor is closed and the query is returned to its pool even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally after the
    // transaction ends, so the next call can reuse it.
    final SupportSQLiteStatement _stmt = __deleteAllStatement.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deleteAllStatement.release(_stmt);
    }
  }
}
