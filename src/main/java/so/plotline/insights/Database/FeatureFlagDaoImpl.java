/*
 * Maps FeatureFlagData rows to SQL by hand and reuses EventDaoImpl's null-aware string binder. An
 * insertion adapter and a shared delete statement are built once per database. getAll reads every
 * row through a cursor, and deleteAll clears the table. deleteAll and insert each commit on their
 * own, so clearing and refilling the set takes two transactions.
 */
package so.plotline.insights.Database;

import static so.plotline.insights.Database.EventDaoImpl.bindString;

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

/** Data access for the feature_flags table. Each write runs in its own transaction. */
public final class FeatureFlagDaoImpl implements FeatureFlagDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<FeatureFlagData> __insertionAdapterOfFeatureFlagData;

  public final SharedSQLiteStatement __deleteAllStatement;

  public FeatureFlagDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFeatureFlagData = new EntityInsertionAdapter<FeatureFlagData>(__db) {
      @Override
      public String createQuery() {
        // A flag stored again under its id replaces the earlier row.
        return "INSERT OR REPLACE INTO `feature_flags`(`featureFlagId`,`key`,`inTargetGroup`,`experimentType`,`variantId`,`payload`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FeatureFlagData value) {
        bindString(stmt, 1, value.featureFlagId);
        bindString(stmt, 2, value.key);
        // SQLite has no boolean type, so the flag is stored as 1 or 0; null stays NULL so an
        // unknown group can be told apart from false.
        if (value.inTargetGroup == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.inTargetGroup ? 1 : 0);
        }
        bindString(stmt, 4, value.experimentType);
        bindString(stmt, 5, value.variantId);
        bindString(stmt, 6, value.payload);
      }
    };
    this.__deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM feature_flags";
      }
    };
  }

  @Override
  public void insert(FeatureFlagData... featureFlags) {
    __db.assertNotSuspendingTransaction();
    // One transaction covers the whole batch, so if any row fails to insert, none of the batch is
    // kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFeatureFlagData.insert(featureFlags);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<FeatureFlagData> getAll() {
    // The query takes no arguments, hence a pooled query of size 0; getAll runs without an
    // explicit transaction.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM feature_flags", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "featureFlagId");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfInTargetGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "inTargetGroup");
      final int _cursorIndexOfExperimentType = CursorUtil.getColumnIndexOrThrow(_cursor, "experimentType");
      final int _cursorIndexOfVariantId = CursorUtil.getColumnIndexOrThrow(_cursor, "variantId");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final List<FeatureFlagData> _result = new ArrayList<FeatureFlagData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FeatureFlagData _item = new FeatureFlagData();
        _item.featureFlagId = _cursor.getString(_cursorIndexOfId);
        _item.key = _cursor.getString(_cursorIndexOfKey);
        // Any nonzero integer reads as true, so a stored 1 comes back true and 0 false, while NULL
        // gives null.
        _item.inTargetGroup = _cursor.isNull(_cursorIndexOfInTargetGroup) ? null : _cursor.getInt(_cursorIndexOfInTargetGroup) != 0;
        _item.experimentType = _cursor.getString(_cursorIndexOfExperimentType);
        _item.variantId = _cursor.getString(_cursorIndexOfVariantId);
        _item.payload = _cursor.getString(_cursorIndexOfPayload);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The delete statement is acquired before the transaction and released only after it ends, so
    // it is not handed to another caller while it executes.
    final SupportSQLiteStatement _stmt = __deleteAllStatement.acquire();
    __db.beginTransaction();
    try {
      // An empty table is fine: zero rows are deleted and the transaction still commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deleteAllStatement.release(_stmt);
    }
  }
}
