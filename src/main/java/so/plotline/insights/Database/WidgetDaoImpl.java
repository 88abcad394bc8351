/*
 * Implements WidgetDao on Room for the widget_data table, keyed by clientElementId. The
 * constructor prepares an insert adapter and a shared DELETE statement, and inserts and the full
 * delete each run in their own transaction. Reads bind into pooled queries and turn cursor rows
 * into WidgetData objects, and the finally blocks close each opened cursor and release pooled
 * queries and shared statements.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class WidgetDaoImpl implements WidgetDao {
  public final RoomDatabase __db;

  /**
   * Binds clientElementId, widgetData and lastUpdated to placeholders 1 to 3. Nulls go in as SQL
   * NULL, and the null check is also what avoids unboxing a null Long.
   */
  public final EntityInsertionAdapter __insertionAdapterOfWidgetData;

  public final SharedSQLiteStatement __deleteAllStatement;

  public WidgetDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWidgetData = new EntityInsertionAdapter<WidgetData>(__db) {
      @Override
      public String createQuery() {
        // Since clientElementId is the primary key, OR ABORT makes inserting an existing id throw
        // rather than replace the row.
        return "INSERT OR ABORT INTO `widget_data`(`clientElementId`,`widgetData`,`lastUpdated`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WidgetData value) {
        if (value.clientElementId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.clientElementId);
        }
        if (value.widgetData == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.widgetData);
        }
        if (value.lastUpdated == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.lastUpdated);
        }
      }
    };
    this.__deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM widget_data";
        return _query;
      }
    };
  }

  @Override
  public void insert(WidgetData... widgetData) {
    __db.assertNotSuspendingTransaction();
    // If one row of the batch throws, setTransactionSuccessful is skipped and endTransaction rolls
    // back the rows already inserted in this call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWidgetData.insert(widgetData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WidgetData> getAll() {
    // Because clientElementId is the primary key, each group holds one row, so this returns every
    // row, and an empty table gives an empty list.
    final String _sql = "SELECT * FROM widget_data GROUP BY clientElementId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfClientElementId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientElementId");
      final int _cursorIndexOfWidgetData = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetData");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final List<WidgetData> _result = new ArrayList<WidgetData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WidgetData _item;
        _item = new WidgetData();
        _item.clientElementId = _cursor.getString(_cursorIndexOfClientElementId);
        _item.widgetData = _cursor.getString(_cursorIndexOfWidgetData);
        // isNull keeps a NULL timestamp as null instead of turning it into a numeric value.
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _item.lastUpdated = null;
        } else {
          _item.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __deleteAllStatement.acquire();
    __db.beginTransaction();
    try {
      // Removes every row in one statement, and the deleted count is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally so that the shared statement is available for the next deleteAll even
      // when the delete throws.
      __deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public WidgetData findByClientElementId(String clientElementId) {
    final String _sql = "SELECT * FROM widget_data where clientElementId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (clientElementId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientElementId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfClientElementId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientElementId");
      final int _cursorIndexOfWidgetData = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetData");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final WidgetData _result;
      // LIMIT 1 together with a primary-key match gives at most one row, and no match or a null id
      // returns null.
      if(_cursor.moveToFirst()) {
        _result = new WidgetData();
        _result.clientElementId = _cursor.getString(_cursorIndexOfClientElementId);
        _result.widgetData = _cursor.getString(_cursorIndexOfWidgetData);
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _result.lastUpdated = null;
        } else {
          _result.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
