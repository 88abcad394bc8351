/*
 * Persists and reads rows of the stored_events table through Room. The constructor builds an
 * insertion adapter whose SQL and binding the insert method reuses. getOldestEvents reads up to a
 * given number of rows in timestamp order, and deleteEvents removes rows by id. Both writes run
 * inside a transaction that is committed only if no exception escapes, and every method first
 * asserts it is not inside a suspending transaction.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class StoredEventDaoImpl implements StoredEventDao {
    public final RoomDatabase database;
    public final EntityInsertionAdapter<StoredEvent> insertionAdapter;
    public StoredEventDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<StoredEvent>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) sends an eventId of 0 to the database as NULL and any other id as
                // given; OR ABORT makes a constraint conflict abort the statement.
                return "INSERT OR ABORT INTO `stored_events`(`eventId`,`eventName`,`eventProperties`,`timestamp`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, StoredEvent value) {
                // Indexes 1 to 4 follow the column order of the query above; nullable fields bind
                // SQL NULL rather than passing null to bindString or bindLong.
                stmt.bindLong(1, value.eventId);
                if (value.eventName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.eventName);
                }
                if (value.eventProperties == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.eventProperties);
                }
                if (value.timestamp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.timestamp);
                }
            }
        };
    }

    @Override
    public void insert(StoredEvent... objects) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // All objects go in within one transaction, so if any row fails,
            // setTransactionSuccessful is skipped and endTransaction rolls back every row of this
            // call.
            insertionAdapter.insert(objects);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<StoredEvent> getOldestEvents(int count) {
        // SQLite sorts NULL timestamps first in ascending order, so such rows come back before
        // timed ones; with count 3 and five timed rows, the three smallest timestamps are
        // returned.
        final String _sql = "SELECT * FROM stored_events ORDER BY timestamp LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, count);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
            final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
            final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
            final int _cursorIndexOfEventProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "eventProperties");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final List<StoredEvent> _result = new ArrayList<StoredEvent>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final StoredEvent _item;
                _item = new StoredEvent();
                _item.eventId = _cursor.getInt(_cursorIndexOfEventId);
                _item.eventName = _cursor.getString(_cursorIndexOfEventName);
                _item.eventProperties = _cursor.getString(_cursorIndexOfEventProperties);
                // timestamp is checked for NULL because getLong cannot express it; the string
                // columns come back as null from getString directly.
                if (_cursor.isNull(_cursorIndexOfTimestamp)) {
                    _item.timestamp = null;
                } else {
                    _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled query happen even when mapping throws;
            // the statement must not be used after release.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteEvents(List<Integer> ids) {
        database.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // One placeholder is appended per id, so for ids [4, 9, 11] the SQL becomes DELETE FROM
        // stored_events WHERE eventId IN (?,?,?).
        _stringBuilder.append("DELETE FROM stored_events WHERE eventId IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
        int _argIndex = 1;
        // Arguments are bound in list order from index 1 to match the placeholders; a null element
        // binds NULL, which matches no row under IN.
        for (Integer _item : ids) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // Only execution runs in the transaction; compiling and binding happen before it begins.
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
