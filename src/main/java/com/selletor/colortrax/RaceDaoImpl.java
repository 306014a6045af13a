package com.selletor.colortrax;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the races table. Fields map to columns as bestTime to race_fastest_lap,
 * lapCount to highestLap, maxLaps to selectedLaps and finished to isRace.
 */
public final class RaceDaoImpl implements RaceDao {

    private final androidx.room.j __db;

    private final androidx.room.c_2<Race> __insertionAdapterOfRace;

    public RaceDaoImpl(androidx.room.j __db) {
        this.__db = __db;
        this.__insertionAdapterOfRace = new androidx.room.c_2<Race>(__db) {
            @Override
            public String c() {
                // nullif turns an id of 0 into NULL, so SQLite assigns a new rowid; any other id
                // is inserted as given, and a clash with an existing row aborts the insert.
                return "INSERT OR ABORT INTO `races` (`_id`,`raceStart`,`race_fastest_lap`,`highestLap`,`selectedLaps`,`isRace`,`shortDate`,`shortTime`,`displayName`,`location_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void a(b.p.a.f stmt, Race value) {
                // Bind indices follow the column order in the SQL above; reordering either one
                // shifts every value into the wrong column.
                stmt.a(1, value.id);
                stmt.a(2, value.startTime);
                stmt.a(3, value.bestTime);
                stmt.a(4, value.lapCount);
                stmt.a(5, value.maxLaps);
                // The boolean is stored as 1 or 0 and read back as nonzero.
                stmt.a(6, value.finished ? 1 : 0);
                // Null text fields are bound as SQL NULL.
                if (value.dateText == null) {
                    stmt.a(7);
                } else {
                    stmt.a(7, value.dateText);
                }
                if (value.startTimeText == null) {
                    stmt.a(8);
                } else {
                    stmt.a(8, value.startTimeText);
                }
                if (value.displayName == null) {
                    stmt.a(9);
                } else {
                    stmt.a(9, value.displayName);
                }
                stmt.a(10, value.locationId);
            }
        };
        new androidx.room.b_2<Race>(__db) {
            @Override
            public String c() {
                return "DELETE FROM `races` WHERE `_id` = ?";
            }

            @Override
            public void a(b.p.a.f stmt, Race value) {
                stmt.a(1, value.id);
            }
        };
        new androidx.room.b_2<Race>(__db) {
            @Override
            public String c() {
                return "UPDATE OR ABORT `races` SET `_id` = ?,`raceStart` = ?,`race_fastest_lap` = ?,`highestLap` = ?,`selectedLaps` = ?,`isRace` = ?,`shortDate` = ?,`shortTime` = ?,`displayName` = ?,`location_id` = ? WHERE `_id` = ?";
            }

            @Override
            public void a(b.p.a.f stmt, Race value) {
                stmt.a(1, value.id);
                stmt.a(2, value.startTime);
                stmt.a(3, value.bestTime);
                stmt.a(4, value.lapCount);
                stmt.a(5, value.maxLaps);
                stmt.a(6, value.finished ? 1 : 0);
                if (value.dateText == null) {
                    stmt.a(7);
                } else {
                    stmt.a(7, value.dateText);
                }
                if (value.startTimeText == null) {
                    stmt.a(8);
                } else {
                    stmt.a(8, value.startTimeText);
                }
                if (value.displayName == null) {
                    stmt.a(9);
                } else {
                    stmt.a(9, value.displayName);
                }
                stmt.a(10, value.locationId);
                // The WHERE key, bound separately from the id written at index 1.
                stmt.a(11, value.id);
            }
        };
        new androidx.room.p(__db) {
            @Override
            public String c() {
                final String _query = "DELETE FROM races";
                return _query;
            }
        };
    }

    @Override
    public void insert(final Race race) {
        __db.b();
        __db.c();
        try {
            __insertionAdapterOfRace.a(race);
            __db.l();
        } finally {
            __db.f();
        }
    }

    @Override
    public List<Race> findSince(long timeStamp) {
        // Races starting at or after timeStamp, oldest first.
        final String _sql = "SELECT * FROM races WHERE raceStart >= ? ORDER BY raceStart";
        final androidx.room.m _statement = androidx.room.m.b(_sql, 1);
        int _argIndex = 1;
        _statement.a(_argIndex, timeStamp);
        __db.b();
        final Cursor _cursor = androidx.room.s.c_2.a(__db, _statement, false, null);
        try {
            // Column indices are looked up by name once, before the loop, so the query's column
            // order does not matter.
            final int _cursorIndexOfId = androidx.room.s.b_2.a(_cursor, "_id");
            final int _cursorIndexOfStartTime = androidx.room.s.b_2.a(_cursor, "raceStart");
            final int _cursorIndexOfBestTime = androidx.room.s.b_2.a(_cursor, "race_fastest_lap");
            final int _cursorIndexOfLapCount = androidx.room.s.b_2.a(_cursor, "highestLap");
            final int _cursorIndexOfMaxLaps = androidx.room.s.b_2.a(_cursor, "selectedLaps");
            final int _cursorIndexOfFinished = androidx.room.s.b_2.a(_cursor, "isRace");
            final int _cursorIndexOfDateText = androidx.room.s.b_2.a(_cursor, "shortDate");
            final int _cursorIndexOfStartTimeText = androidx.room.s.b_2.a(_cursor, "shortTime");
            final int _cursorIndexOfDisplayName = androidx.room.s.b_2.a(_cursor, "displayName");
            final int _cursorIndexOfLocationId = androidx.room.s.b_2.a(_cursor, "location_id");
            final List<Race> _result = new ArrayList<Race>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Race _item;
                // Fields with no column, such as racers and laps, keep the no-argument
                // constructor's defaults.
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
            // The cursor is closed even when reading a row throws.
            _cursor.close();
            _statement.b();
        }
    }

    @Override
    public List<Race> findByDate(String dateGroup) {
        // Exact text match on shortDate, so the argument must be formatted as Race.save formats
        // dateText. Newest race first.
        final String _sql = "SELECT * FROM races WHERE shortDate=? ORDER BY raceStart DESC";
        final androidx.room.m _statement = androidx.room.m.b(_sql, 1);
        int _argIndex = 1;
        // A null argument binds NULL, and shortDate = NULL is never true in SQL, so the result is
        // then empty.
        if (dateGroup == null) {
            _statement.a(_argIndex);
        } else {
            _statement.a(_argIndex, dateGroup);
        }
        __db.b();
        final Cursor _cursor = androidx.room.s.c_2.a(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.s.b_2.a(_cursor, "_id");
            final int _cursorIndexOfStartTime = androidx.room.s.b_2.a(_cursor, "raceStart");
            final int _cursorIndexOfBestTime = androidx.room.s.b_2.a(_cursor, "race_fastest_lap");
            final int _cursorIndexOfLapCount = androidx.room.s.b_2.a(_cursor, "highestLap");
            final int _cursorIndexOfMaxLaps = androidx.room.s.b_2.a(_cursor, "selectedLaps");
            final int _cursorIndexOfFinished = androidx.room.s.b_2.a(_cursor, "isRace");
            final int _cursorIndexOfDateText = androidx.room.s.b_2.a(_cursor, "shortDate");
            final int _cursorIndexOfStartTimeText = androidx.room.s.b_2.a(_cursor, "shortTime");
            final int _cursorIndexOfDisplayName = androidx.room.s.b_2.a(_cursor, "displayName");
            final int _cursorIndexOfLocationId = androidx.room.s.b_2.a(_cursor, "location_id");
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
            _statement.b();
        }
    }

    @Override
    public List<Race> findGroupedByDate() {
        // One row per distinct shortDate. For the other columns SQLite returns values from an
        // arbitrary row of each group, so only shortDate is dependable; groups are then ordered by
        // that row's raceStart.
        final String _sql = "SELECT * FROM races GROUP BY shortDate ORDER BY raceStart desc";
        final androidx.room.m _statement = androidx.room.m.b(_sql, 0);
        __db.b();
        final Cursor _cursor = androidx.room.s.c_2.a(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = androidx.room.s.b_2.a(_cursor, "_id");
            final int _cursorIndexOfStartTime = androidx.room.s.b_2.a(_cursor, "raceStart");
            final int _cursorIndexOfBestTime = androidx.room.s.b_2.a(_cursor, "race_fastest_lap");
            final int _cursorIndexOfLapCount = androidx.room.s.b_2.a(_cursor, "highestLap");
            final int _cursorIndexOfMaxLaps = androidx.room.s.b_2.a(_cursor, "selectedLaps");
            final int _cursorIndexOfFinished = androidx.room.s.b_2.a(_cursor, "isRace");
            final int _cursorIndexOfDateText = androidx.room.s.b_2.a(_cursor, "shortDate");
            final int _cursorIndexOfStartTimeText = androidx.room.s.b_2.a(_cursor, "shortTime");
            final int _cursorIndexOfDisplayName = androidx.room.s.b_2.a(_cursor, "displayName");
            final int _cursorIndexOfLocationId = androidx.room.s.b_2.a(_cursor, "location_id");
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
            _statement.b();
        }
    }
}
