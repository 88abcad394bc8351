/*
 * Implements AttributeDao on a Room database for the attributes table, which holds name/value
 * string pairs. The constructor prepares one insert adapter and one reusable UPDATE statement that
 * later calls borrow, while each read builds a pooled RoomSQLiteQuery. Each write runs inside a
 * transaction opened and closed in the same method, so a failure before setTransactionSuccessful
 * rolls back. Once a read has its cursor open, the finally block closes it and releases the query,
 * and a read returns null or an empty list when nothing matches.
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

public final class AttributeDaoImpl implements AttributeDao {
    public final RoomDatabase __db;

    /**
     * Binds an Attribute's two fields to the insert placeholders, and a null field is bound as SQL
     * NULL rather than skipped.
     */
    public final EntityInsertionAdapter __insertionAdapterOfAttribute;

    /**
     * A single compiled UPDATE reused across updateValue calls, which each call acquires and must
     * release, as its finally block does.
     */
    public final SharedSQLiteStatement __updateStatement;

    public AttributeDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAttribute = new EntityInsertionAdapter<Attribute>(__db) {
            @Override
            public String createQuery() {
                // The column order here fixes the bind indices, with attributeName at 1 and
                // attribute_value at 2. OR ABORT makes a constraint violation throw instead of
                // replacing the row.
                return "INSERT OR ABORT INTO `attributes`(`attributeName`,`attribute_value`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Attribute value) {
                if (value.attributeName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.attributeName);
                }
                if (value.attributeValue == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.attributeValue);
                }
            }
        };
        this.__updateStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The value is placeholder 1 and the name is placeholder 2, which is why
                // updateValue binds them in that order.
                final String _query = "UPDATE attributes SET attribute_value = ? WHERE attributeName = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(Attribute... attributes) {
        __db.assertNotSuspendingTransaction();
        // Because the batch shares one transaction, if any row throws, the rows inserted earlier
        // in the same call are rolled back, since setTransactionSuccessful is never reached.
        __db.beginTransaction();
        try {
            __insertionAdapterOfAttribute.insert(attributes);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateValue(String attributeName, String attributeValue) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __updateStatement.acquire();
        int _argIndex = 1;
        if (attributeValue == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, attributeValue);
        }
        _argIndex = 2;
        if (attributeName == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, attributeName);
        }
        __db.beginTransaction();
        try {
            // This only changes an existing row: a name with no row updates zero rows and inserts
            // nothing, and the returned count is discarded. A null name binds NULL, and because
            // NULL never equals anything in SQL, it matches no row.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __updateStatement.release(_stmt);
        }
    }

    @Override
    public Attribute findByName(String attributeName) {
        final String _sql = "SELECT * FROM attributes where attributeName = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (attributeName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, attributeName);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfAttributeName = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeName");
            final int _cursorIndexOfAttributeValue = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_value");
            final Attribute _result;
            // LIMIT 1 caps the result at one row, and no row, including for a null name, gives
            // null rather than an exception.
            if (_cursor.moveToFirst()) {
                _result = new Attribute();
                _result.attributeName = _cursor.getString(_cursorIndexOfAttributeName);
                _result.attributeValue = _cursor.getString(_cursorIndexOfAttributeValue);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Attribute> findByNames(List<String> attributeNames) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM attributes where attributeName IN (");
        final int _inputSize = attributeNames.size();
        // One placeholder per name keeps values bound rather than spliced into the SQL: for names
        // ["a", "b"] the query ends IN (?,?) and the names bind at indices 1 and 2.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : attributeNames) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfAttributeName = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeName");
            final int _cursorIndexOfAttributeValue = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_value");
            // Rows come back in database order, not input order, and a requested name with no row
            // is simply absent from the list.
            final List<Attribute> _result = new ArrayList<Attribute>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Attribute _item_1;
                _item_1 = new Attribute();
                _item_1.attributeName = _cursor.getString(_cursorIndexOfAttributeName);
                _item_1.attributeValue = _cursor.getString(_cursorIndexOfAttributeValue);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
