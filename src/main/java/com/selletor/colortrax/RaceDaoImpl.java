/*
 * Maps Race objects to rows of the races table using Room's statement and cursor helpers directly.
 * insert binds ten Race fields to one INSERT inside a transaction; each finder binds its
 * arguments, resolves every column index by name once, then builds a plain Race per row. Column
 * names differ from field names: race_fastest_lap holds bestTime, highestLap lapCount,
 * selectedLaps maxLaps, isRace finished, shortDate dateText and shortTime startTimeText, so the
 * binding and reading sides must change together. Races read back carry only stored columns; their
 * racers map and laps list are empty and track is null.
 */
package com.selletor.colortrax;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method runs its statement synchronously on the calling thread.
 */
public final class RaceDaoImpl implements RaceDao {

    /**
     * Database on which every statement and transaction here runs.
     */
    private final androidx.room.RoomDatabase __db;

    /**
     * Built once in the constructor and reused by every insert call.
     */
    private final androidx.room.EntityInsertionAdapter<Race> __insertionAdapterOfRace;

    public RaceDaoImpl(androidx.room.RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRace = new androidx.room.EntityInsertionAdapter<Race>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so the database assigns a new key as
                // Race.id's rule says; OR ABORT makes a conflicting row fail the statement with an
                // exception.
                return "INSERT OR ABORT INTO `races` (`_id`,`raceStart`,`race_fastest_lap`,`highestLap`,`selectedLaps`,`isRace`,`shortDate`,`shortTime`,`displayName`,`location_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Race value) {
                // Positions 1 to 10 follow the column order in the query above, so reordering
                // either side breaks the mapping.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.startTime);
                stmt.bindLong(3, value.bestTime);
                stmt.bindLong(4, value.lapCount);
                stmt.bindLong(5, value.maxLaps);
                // Stored as 1 or 0; the finders read any nonzero value as true.
                stmt.bindLong(6, value.finished ? 1 : 0);
                // Null strings are bound as SQL NULL, since bindString does not accept null.
                if (value.dateText == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.dateText);
                }
                if (value.startTimeText == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.startTimeText);
                }
                if (value.displayName == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.displayName);
                }
                stmt.bindLong(10, value.locationId);
            }
        };
        new androidx.room.EntityDeletionOrUpdateAdapter<Race>(__db) {
            @Override
            public String createQuery() {
                // Deletes by primary key; the bind supplies only the id.
                return "DELETE FROM `races` WHERE `_id` = ?";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Race value) {
                stmt.bindLong(1, value.id);
            }
        };
        new androidx.room.EntityDeletionOrUpdateAdapter<Race>(__db) {
            @Override
            public String createQuery() {
                // Rewrites every column of the row matched by id, including _id itself.
                return "UPDATE OR ABORT `races` SET `_id` = ?,`raceStart` = ?,`race_fastest_lap` = ?,`highestLap` = ?,`selectedLaps` = ?,`isRace` = ?,`shortDate` = ?,`shortTime` = ?,`displayName` = ?,`location_id` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Race value) {
                // Uses the same ten bindings as the insert, plus the id again at position 11 for
                // the WHERE clause.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.startTime);
                stmt.bindLong(3, value.bestTime);
                stmt.bindLong(4, value.lapCount);
                stmt.bindLong(5, value.maxLaps);
                stmt.bindLong(6, value.finished ? 1 : 0);
                if (value.dateText == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.dateText);
                }
                if (value.startTimeText == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.startTimeText);
                }
                if (value.displayName == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.displayName);
                }
                stmt.bindLong(10, value.locationId);
                stmt.bindLong(11, value.id);
            }
        };
        new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every race row.
                final String _query = "DELETE FROM races";
                return _query;
            }
        };
    }

    @Override
    public void insert(final Race race) {
        // Room raises an error if this is called inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfRace.insert(race);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Race> findSince(long timeStamp) {
        final String _sql = "SELECT * FROM races WHERE raceStart >= ? ORDER BY raceStart";
        // Pooled statement with one bind slot; it is released in the finally block after the
        // cursor closes.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, timeStamp);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are looked up by name once per query; a missing column throws before
            // any row is read.
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfStartTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "raceStart");
            final int _cursorIndexOfBestTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "race_fastest_lap");
            final int _cursorIndexOfLapCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "highestLap");
            final int _cursorIndexOfMaxLaps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "selectedLaps");
            final int _cursorIndexOfFinished = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "isRace");
            final int _cursorIndexOfDateText = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "shortDate");
            final int _cursorIndexOfStartTimeText = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "shortTime");
            final int _cursorIndexOfDisplayName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfLocationId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
            // Sized from the row count; with no rows the method returns an empty list, never null.
            final List<Race> _result = new ArrayList<Race>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Race _item;
                _item = new Race();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.startTime = _cursor.getLong(_cursorIndexOfStartTime);
                _item.bestTime = _cursor.getLong(_cursorIndexOfBestTime);
                _item.lapCount = _cursor.getInt(_cursorIndexOfLapCount);
                _item.maxLaps = _cursor.getInt(_cursorIndexOfMaxLaps);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfFinished);
                // Any nonzero value counts as finished.
                _item.finished = _tmp != 0;
                // getString returns null for NULL columns, so dateText and the other texts may be
                // null.
                _item.dateText = _cursor.getString(_cursorIndexOfDateText);
                _item.startTimeText = _cursor.getString(_cursorIndexOfStartTimeText);
                _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                _item.locationId = _cursor.getLong(_cursorIndexOfLocationId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Race> findByDate(String dateGroup) {
        // Exact text match on shortDate, newest first; the day spinner passes dateText values
        // taken from findGroupedByDate.
        final String _sql = "SELECT * FROM races WHERE shortDate=? ORDER BY raceStart DESC";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // With NULL bound, shortDate=? is never true in SQL, so a null dateGroup yields an empty
        // list.
        if (dateGroup == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, dateGroup);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfStartTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "raceStart");
            final int _cursorIndexOfBestTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "race_fastest_lap");
            final int _cursorIndexOfLapCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "highestLap");
            final int _cursorIndexOfMaxLaps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "selectedLaps");
            final int _cursorIndexOfFinished = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "isRace");
            final int _cursorIndexOfDateText = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "shortDate");
            final int _cursorIndexOfStartTimeText = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "shortTime");
            final int _cursorIndexOfDisplayName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfLocationId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
            final List<Race> _result = new ArrayList<Race>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Race _item;
                _item = new Race();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.startTime = _cursor.getLong(_cursorIndexOfStartTime);
                _item.bestTime = _cursor.getLong(_cursorIndexOfBestTime);
                _item.lapCount = _cursor.getInt(_cursorIndexOfLapCount);
                _item.maxLaps = _cursor.getInt(_cursorIndexOfMaxLaps);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfFinished);
                _item.finished = _tmp != 0;
                _item.dateText = _cursor.getString(_cursorIndexOfDateText);
                _item.startTimeText = _cursor.getString(_cursorIndexOfStartTimeText);
                _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                _item.locationId = _cursor.getLong(_cursorIndexOfLocationId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Race> findGroupedByDate() {
        // Returns one row per distinct shortDate. Because of SELECT *, SQLite fills the other
        // columns from one row of each group, and days are ordered by that row's raceStart, newest
        // first.
        final String _sql = "SELECT * FROM races GROUP BY shortDate ORDER BY raceStart desc";
        // No bind arguments, so the statement has zero slots.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfStartTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "raceStart");
            final int _cursorIndexOfBestTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "race_fastest_lap");
            final int _cursorIndexOfLapCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "highestLap");
            final int _cursorIndexOfMaxLaps = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "selectedLaps");
            final int _cursorIndexOfFinished = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "isRace");
            final int _cursorIndexOfDateText = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "shortDate");
            final int _cursorIndexOfStartTimeText = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "shortTime");
            final int _cursorIndexOfDisplayName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfLocationId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
            final List<Race> _result = new ArrayList<Race>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Race _item;
                _item = new Race();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.startTime = _cursor.getLong(_cursorIndexOfStartTime);
                _item.bestTime = _cursor.getLong(_cursorIndexOfBestTime);
                _item.lapCount = _cursor.getInt(_cursorIndexOfLapCount);
                _item.maxLaps = _cursor.getInt(_cursorIndexOfMaxLaps);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfFinished);
                _item.finished = _tmp != 0;
                _item.dateText = _cursor.getString(_cursorIndexOfDateText);
                _item.startTimeText = _cursor.getString(_cursorIndexOfStartTimeText);
                _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                _item.locationId = _cursor.getLong(_cursorIndexOfLocationId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
