/*
 * Maps Event rows to SQL by hand. An insertion adapter and a reusable update statement are built
 * once per database. Every lookup goes through one cursor-to-Event reader. Static null-aware
 * binders, which the feature-flag DAO also uses, bind the nullable values.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the events table (the EventDao that UserDatabase_Impl builds).
 * Each write runs in its own transaction.
 */
public final class EventDaoImpl implements EventDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<Event> __insertionAdapterOfEvent;

  public final SharedSQLiteStatement __updateStatement;

  public EventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Binding positions 1 to 6 follow the column list of the INSERT.
    this.__insertionAdapterOfEvent = new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // ABORT makes a duplicate eventName throw; because insert wraps the whole batch in one
        // transaction, no event from that call is stored.
        return "INSERT OR ABORT INTO `events`(`eventName`,`count`,`first_used`,`last_used`,`timestamps`,`properties`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        bindString(stmt, 1, value.eventName);
        if (value.count == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.count);
        }
        bindLong(stmt, 3, value.firstUsed);
        bindLong(stmt, 4, value.lastUsed);
        bindString(stmt, 5, value.timestamps);
        bindString(stmt, 6, value.properties);
      }
    };
    this.__updateStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // first_used is never set here, so it keeps its inserted value; a name with no row matches
        // nothing and nothing changes.
        return "UPDATE events SET count = ?, last_used = ?, timestamps = ?, properties = ? WHERE eventName = ?";
      }
    };
  }

  @Override
  public Event findByName(String eventName) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM events where eventName = ? LIMIT 1", 1);
    bindString(_statement, 1, eventName);
    final List<Event> _result = query(_statement);
    // LIMIT keeps at most one row, and an empty result maps to null.
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<Event> findByNames(List<String> eventNameValues) {
    // One placeholder is built per name, so two names give "IN (?,?)"; they are bound from index 1
    // in list order.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM events where eventName IN (");
    final int _inputSize = eventNameValues.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    int _argIndex = 1;
    for (String _item : eventNameValues) {
      bindString(_statement, _argIndex, _item);
      _argIndex++;
    }
    return query(_statement);
  }

  @Override
  public void insert(Event... events) {
    // Fails fast when called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEvent.insert(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateEvent(String eventName, Integer count, Long lastUpdated, String timestamps, String properties) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is one compiled update reused across calls; releasing it in finally
    // lets later calls reuse it instead of compiling another.
    final SupportSQLiteStatement _stmt = __updateStatement.acquire();
    if (count == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindLong(1, count);
    }
    bindLong(_stmt, 2, lastUpdated);
    bindString(_stmt, 3, timestamps);
    bindString(_stmt, 4, properties);
    bindString(_stmt, 5, eventName);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updateStatement.release(_stmt);
    }
  }

  private List<Event> query(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    // The cursor and the pooled query object are both released in finally even if reading throws,
    // and the statement must not be used after release.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column indexes are looked up by name once, so the reader does not depend on column order;
      // a missing column throws.
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfFirstUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "first_used");
      final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "last_used");
      final int _cursorIndexOfTimestamps = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamps");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Event _item = new Event();
        _item.eventName = _cursor.getString(_cursorIndexOfEventName);
        // Nullable numeric columns are checked with isNull first, because getInt and getLong would
        // return 0 for NULL.
        _item.count = _cursor.isNull(_cursorIndexOfCount) ? null : _cursor.getInt(_cursorIndexOfCount);
        _item.firstUsed = _cursor.isNull(_cursorIndexOfFirstUsed) ? null : _cursor.getLong(_cursorIndexOfFirstUsed);
        _item.lastUsed = _cursor.isNull(_cursorIndexOfLastUsed) ? null : _cursor.getLong(_cursorIndexOfLastUsed);
        _item.timestamps = _cursor.getString(_cursorIndexOfTimestamps);
        _item.properties = _cursor.getString(_cursorIndexOfProperties);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Shared null-aware binder: the statement's bindString rejects a Java null, so null is bound as
   * SQL NULL instead.
   */
  static void bindString(androidx.sqlite.db.SupportSQLiteProgram stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  static void bindLong(androidx.sqlite.db.SupportSQLiteProgram stmt, int index, Long value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, value);
    }
  }
}
