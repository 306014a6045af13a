/*
 * Implements LocationDao with explicit SQLite statements over a RoomDatabase. The constructor
 * prepares adapters and statements that bind a Location's fields in column order, and each method
 * runs them, writes inside a transaction and reads through a cursor that is mapped back into
 * Location objects. Every statement, cursor and pooled query is closed or released in a finally
 * block, so an exception thrown while binding or reading does not leak them. Only the persisted
 * columns are mapped; the @Ignore fields of Location always come back at their defaults.
 */
package com.selletor.colortrax;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class LocationDaoImpl implements LocationDao {
    private final RoomDatabase __db;

    private final EntityDeletionOrUpdateAdapter<Location> __updateAdapterOfLocation;

    private final EntityInsertionAdapter<Location> __insertionAdapterOfLocation;

    private final SharedSQLiteStatement __preparedStmtOfDeleteLocationById;

    public LocationDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // Bind positions 1 to 5 must follow the column order in createQuery: id, name, white
        // balance, full name, track type.
        this.__insertionAdapterOfLocation = new EntityInsertionAdapter<Location>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, Location entity) {
                statement.bindLong(1, entity.id);
                // A null field becomes SQL NULL; bindString does not accept null.
                if (entity.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.name);
                }
                if (entity.whiteBalance == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.whiteBalance);
                }
                if (entity.fullName == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.fullName);
                }
                if (entity.trackType == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.trackType);
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `locations` (`_id`,`locationName`,`locationWhiteBalance`,`locationFullName`,`trackType`) VALUES (nullif(?, 0),?,?,?,?)";
            }
        };

        new EntityDeletionOrUpdateAdapter<Location>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, Location entity) {
                statement.bindLong(1, entity.id);
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `locations` WHERE `_id` = ?";
            }
        };
        // Binds the id twice: position 1 rewrites _id to the same value, and position 6 selects
        // the row in the WHERE clause.
        this.__updateAdapterOfLocation = new EntityDeletionOrUpdateAdapter<Location>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, Location value) {
                statement.bindLong(1, value.id);

                if (value.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.name);
                }
                if (value.whiteBalance == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.whiteBalance);
                }

                if (value.fullName == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.fullName);
                }

                if (value.trackType == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.trackType);
                }
                // Without this binding the WHERE clause would compare against an unbound
                // parameter, which SQLite treats as NULL, and no row would match.
                statement.bindLong(6, value.id);
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `locations` SET `_id` = ?,`locationName` = ?,`locationWhiteBalance` = ?,`locationFullName` = ?,`trackType` = ? WHERE `_id` = ?";
            }
        };

        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM locations";
            }
        };
        // A shared statement is compiled once and reused across calls through acquire and release.
        this.__preparedStmtOfDeleteLocationById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM locations WHERE _id=?";
            }
        };
    }

    @Override
    public long insertLocation(Location location) {
        // Room rejects this blocking call inside a suspending transaction; the explicit begin and
        // end below wrap the insert in its own transaction.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Returns the new row id; under OR ABORT a constraint conflict throws, and
            // endTransaction then rolls back because success was never marked.
            long l = this.__insertionAdapterOfLocation.insertAndReturnId(location);
            this.__db.setTransactionSuccessful();
            return l;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateLocation(Location location) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handle runs the UPDATE; if no row has this id, nothing changes and no error is
            // raised.
            this.__updateAdapterOfLocation.handle(location);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteLocationById(long id) {
        this.__db.assertNotSuspendingTransaction();
        // Binding happens before the transaction starts; release in the finally block returns the
        // statement for reuse even when the delete throws.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteLocationById.acquire();
        _stmt.bindLong(1, id);
        this.__db.beginTransaction();
        try {
            // Deleting an id that has no row affects 0 rows without error.
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteLocationById.release(_stmt);
        }
    }

    @Override
    public Location getLocationByName(String name, String trackType) {
        final String _sql = "SELECT * FROM locations WHERE locationName = ? AND trackType=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // A null name is bound as NULL, and "= NULL" is never true in SQL, so a null argument
        // always yields null.
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        _argIndex = 2;
        if (trackType == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, trackType);
        }
        this.__db.assertNotSuspendingTransaction();
        // maybeCopy is false and there is no cancellation signal, so the cursor reads the live
        // query directly.
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Column indexes are resolved once by name; a missing column throws rather than giving
            // a bad index.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "locationName");
            final int _cursorIndexOfWhiteBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "locationWhiteBalance");
            final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "locationFullName");
            final int _cursorIndexOfTrackType = CursorUtil.getColumnIndexOrThrow(_cursor, "trackType");
            final Location _result;
            // Only the first row is read; when the cursor is empty, null is returned instead of an
            // empty Location.
            if (_cursor.moveToFirst()) {
                _result = new Location();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.whiteBalance = _cursor.getString(_cursorIndexOfWhiteBalance);
                _result.fullName = _cursor.getString(_cursorIndexOfFullName);
                _result.trackType = _cursor.getString(_cursorIndexOfTrackType);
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
    public List<Location> getAllLocations() {
        final String _sql = "SELECT * FROM locations ORDER BY _id";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "locationName");
            final int _cursorIndexOfWhiteBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "locationWhiteBalance");
            final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "locationFullName");
            final int _cursorIndexOfTrackType = CursorUtil.getColumnIndexOrThrow(_cursor, "trackType");
            // The list is sized from the row count, and no rows gives an empty list rather than
            // null.
            final List<Location> _result = new ArrayList<Location>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Location _item;
                _item = new Location();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.whiteBalance = _cursor.getString(_cursorIndexOfWhiteBalance);
                _item.fullName = _cursor.getString(_cursorIndexOfFullName);
                _item.trackType = _cursor.getString(_cursorIndexOfTrackType);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Location getLocationByFullName(String name, String trackType) {
        final String _sql = "SELECT * FROM locations WHERE locationFullName = ? AND trackType=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        _argIndex = 2;
        if (trackType == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, trackType);
        }
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "locationName");
            final int _cursorIndexOfWhiteBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "locationWhiteBalance");
            final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "locationFullName");
            final int _cursorIndexOfTrackType = CursorUtil.getColumnIndexOrThrow(_cursor, "trackType");
            final Location _result;
            if (_cursor.moveToFirst()) {
                _result = new Location();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.whiteBalance = _cursor.getString(_cursorIndexOfWhiteBalance);
                _result.fullName = _cursor.getString(_cursorIndexOfFullName);
                _result.trackType = _cursor.getString(_cursorIndexOfTrackType);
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
    public List<String> getFullNamesByType(String trackType) {
        final String _sql = "SELECT locationFullName FROM locations WHERE trackType=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (trackType == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, trackType);
        }
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _item;
                // The query selects a single column, so index 0 is locationFullName; NULL names
                // come back as null entries.
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
