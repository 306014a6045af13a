/*
 * Reads and writes lap rows in the laps table through Room's SQLite helpers, turning each result
 * row into a Lap and each Lap into bound statement arguments. The constructor prepares statement
 * objects against the given database, and the insertion adapter it stores in a field serves both
 * insert methods, each of which wraps its work in a transaction. Each query method acquires a
 * pooled query, binds its arguments by position and runs it. It then reads the rows into a list or
 * a single value and closes the cursor and releases the query in a finally block. Calls share only
 * the database handle and the insertion adapter.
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

/**
 * Data access for the laps table. Each method blocks the calling thread until its statement
 * finishes, so callers run them off the main thread. Lap fields and columns do not share names:
 * sequence is _id, racerId is racer_id, locationId is location_id, timestamp is raceStart,
 * dateText is raceDay, endTime is lapTimestamp, laptime is lapTimeMillis, position is lapnum, racerColor
 * is racerColorRGB, racerCode is racerDisplayNumber and label is displayText. Only racerName
 * matches. Every query below filters and sorts by column name, so read it through this mapping.
 */
@SuppressWarnings("unchecked")
public final class LapDaoImpl implements LapDao {
  /**
   * Builds the SQL statement objects against the database passed in. Every method later runs its
   * queries and transactions on that same database, and the insertion adapter is kept in a field
   * for the insert methods.
   */
  public LapDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Room compiles the text from createQuery once and reuses the compiled statement, calling bind
    // for each Lap before executing it, so the SQL string and the bind method must stay in step.
    this.__insertionAdapterOfLap = new EntityInsertionAdapter<Lap>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound 0 into NULL, so a Lap whose sequence is still 0 is written without
        // an explicit _id value, while a nonzero sequence such as 7 is written as _id 7. INSERT OR
        // REPLACE means a new row that collides with an existing row on a unique or primary key
        // column deletes that row first instead of failing.
        return "INSERT OR REPLACE INTO `laps` (`_id`,`racer_id`,`location_id`,`raceStart`,`raceDay`,`lapTimestamp`,`lapTimeMillis`,`lapnum`,`racerName`,`racerColorRGB`,`racerDisplayNumber`,`displayText`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Lap value) {
        // Placeholders are numbered from 1 in the order of the column list in the query, so index
        // 1 fills _id and index 12 fills displayText; reordering either side without the other
        // writes values into the wrong columns.
        stmt.bindLong(1, value.sequence);
        stmt.bindLong(2, value.racerId);
        stmt.bindLong(3, value.locationId);
        stmt.bindLong(4, value.timestamp);
        // String fields may be null, and Android's bindString rejects a null argument, so each
        // nullable string takes the bindNull branch instead and is stored as SQL NULL.
        if (value.dateText == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.dateText);
        }
        // Numeric fields are bound straight through bindLong with no null branch, since they hold
        // primitive values.
        stmt.bindLong(6, value.endTime);
        stmt.bindLong(7, value.laptime);
        stmt.bindLong(8, value.position);
        if (value.racerName == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.racerName);
        }
        stmt.bindLong(10, value.racerColor);
        if (value.racerCode == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.racerCode);
        }
        if (value.label == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.label);
        }
      }
    };
    // Deletes by key alone: only sequence is bound, into the single placeholder, so the other
    // fields of the Lap passed in play no part in choosing the row.
    new EntityDeletionOrUpdateAdapter<Lap>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `laps` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Lap value) {
        stmt.bindLong(1, value.sequence);
      }
    };
    new EntityDeletionOrUpdateAdapter<Lap>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR REPLACE rewrites every column of the row whose _id matches, and if the new
        // values collide with another row on a unique key SQLite removes that other row rather
        // than failing. There are thirteen placeholders: twelve for SET in the same order as the
        // insert, then one for the WHERE clause.
        return "UPDATE OR REPLACE `laps` SET `_id` = ?,`racer_id` = ?,`location_id` = ?,`raceStart` = ?,`raceDay` = ?,`lapTimestamp` = ?,`lapTimeMillis` = ?,`lapnum` = ?,`racerName` = ?,`racerColorRGB` = ?,`racerDisplayNumber` = ?,`displayText` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Lap value) {
        stmt.bindLong(1, value.sequence);
        stmt.bindLong(2, value.racerId);
        stmt.bindLong(3, value.locationId);
        stmt.bindLong(4, value.timestamp);
        if (value.dateText == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.dateText);
        }
        stmt.bindLong(6, value.endTime);
        stmt.bindLong(7, value.laptime);
        stmt.bindLong(8, value.position);
        if (value.racerName == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.racerName);
        }
        stmt.bindLong(10, value.racerColor);
        if (value.racerCode == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.racerCode);
        }
        if (value.label == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.label);
        }
        // The thirteenth placeholder feeds the WHERE clause and reuses sequence, which also went
        // into SET as _id, so the row keeps its key; a Lap with sequence 5 updates only the row
        // with _id 5.
        stmt.bindLong(13, value.sequence);
      }
    };
    // Its statement has no WHERE clause, so executing it removes every row of the laps table in
    // one step.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM laps";
        return _query;
      }
    };
  }

  /**
   * Database that every statement, query and transaction here runs against; set once in the
   * constructor and never replaced.
   */
  private final RoomDatabase __db;

  /**
   * Prepared insert shared by insertLap and insertLaps, so both write through the same INSERT OR
   * REPLACE text and the same bind order.
   */
  private final EntityInsertionAdapter<Lap> __insertionAdapterOfLap;

  /**
   * Writes the whole list inside one transaction. If inserting any element throws,
   * setTransactionSuccessful is skipped and endTransaction rolls back the rows already inserted,
   * so a list of three whose third insert fails leaves none stored. An empty list commits an empty
   * transaction.
   */
  @Override
  public void insertLaps(List<Lap> laps) {
    // Room's check that throws if this blocking call is made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLap.insert(laps);
      __db.setTransactionSuccessful();
    } finally {
      // Runs even when the insert throws; without a prior setTransactionSuccessful the transaction
      // is rolled back, and the exception still propagates to the caller.
      __db.endTransaction();
    }
  }

  /**
   * Returns every lap stored under exactly this raceStart value, earliest lapTimestamp first; the
   * match is equality, so a value no race used yields an empty list.
   */
  @Override
  public List<Lap> getLapsBefore(long raceStart) {
    final String _sql = "SELECT * from laps WHERE raceStart=? ORDER BY lapTimestamp";
    // Takes a query object from Room's shared pool with room for one argument; it must be handed
    // back with release, which the finally block does after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, raceStart);
    __db.assertNotSuspendingTransaction();
    // The false flag leaves the cursor as SQLite returns it instead of copying it into memory, and
    // the null means no cancellation signal, so the call runs until the query finishes.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once before the row loop; getColumnIndexOrThrow throws
      // IllegalArgumentException if the result lacks a named column, before any row is read.
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "racer_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "raceStart");
      final int _cursorIndexOfDateText = CursorUtil.getColumnIndexOrThrow(_cursor, "raceDay");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimestamp");
      final int _cursorIndexOfLaptime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimeMillis");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "lapnum");
      final int _cursorIndexOfRacerName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerName");
      final int _cursorIndexOfLaps = CursorUtil.getColumnIndexOrThrow(_cursor, "racerColorRGB");
      final int _cursorIndexOfRaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerDisplayNumber");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "displayText");
      // Capacity comes from the row count so the list does not have to regrow while rows are
      // added.
      final List<Lap> _result = new ArrayList<Lap>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext both advances and reports whether a
      // row exists; with no matching rows the loop is skipped and an empty list, not null, is
      // returned.
      while(_cursor.moveToNext()) {
        final Lap _item;
        final String _tmpLabel;
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _tmpLabel = null;
        } else {
          _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        }
        // displayText reaches the Lap through its constructor, while every other column is
        // assigned to a field afterwards.
        _item = new Lap(_tmpLabel);
        final int _tmpSequence;
        // sequence and racerId are read with getInt as 32-bit values, while locationId, timestamp,
        // endTime and laptime are read with getLong.
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        _item.sequence = _tmpSequence;
        final int _tmpSessionId;
        _tmpSessionId = _cursor.getInt(_cursorIndexOfSessionId);
        _item.racerId = _tmpSessionId;
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.locationId = _tmpStartTime;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.timestamp = _tmpTimestamp;
        final String _tmpDateText;
        // A NULL raceDay stays null on the Lap instead of being turned into some other string.
        if (_cursor.isNull(_cursorIndexOfDateText)) {
          _tmpDateText = null;
        } else {
          _tmpDateText = _cursor.getString(_cursorIndexOfDateText);
        }
        _item.dateText = _tmpDateText;
        final long _tmpEndTime;
        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.endTime = _tmpEndTime;
        final long _tmpLaptime;
        _tmpLaptime = _cursor.getLong(_cursorIndexOfLaptime);
        _item.laptime = _tmpLaptime;
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.position = _tmpPosition;
        final String _tmpRacerName;
        if (_cursor.isNull(_cursorIndexOfRacerName)) {
          _tmpRacerName = null;
        } else {
          _tmpRacerName = _cursor.getString(_cursorIndexOfRacerName);
        }
        _item.racerName = _tmpRacerName;
        final int _tmpLaps;
        _tmpLaps = _cursor.getInt(_cursorIndexOfLaps);
        _item.racerColor = _tmpLaps;
        final String _tmpRaceName;
        if (_cursor.isNull(_cursorIndexOfRaceName)) {
          _tmpRaceName = null;
        } else {
          _tmpRaceName = _cursor.getString(_cursorIndexOfRaceName);
        }
        _item.racerCode = _tmpRaceName;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, because a released query can
      // be handed to another caller at once; the finally block does both even if mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Finds the largest raceStart by sorting descending and keeping one row; with rows at 100 and
   * 250 it returns 250.
   */
  @Override
  public long getLatestRaceStart() {
    final String _sql = "SELECT raceStart from laps ORDER BY raceStart DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // An empty table gives no row, so the result falls back to 0, the same value a stored
      // raceStart of 0 would give.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Inserts one Lap through the shared adapter inside its own transaction, following the same
   * nullif and replace rules as the list version.
   */
  @Override
  public void insertLap(Lap elem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLap.insert(elem);
      // Marked successful only after the insert returns, so a failing insert is rolled back by
      // endTransaction.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns one lap per distinct racerName within the race. GROUP BY with no aggregate makes
   * SQLite keep one row per name and fill the other columns from some row of that group. A race
   * with three racers of ten laps each yields three Laps, and all rows with a NULL racerName form
   * a single group.
   */
  @Override
  public List<Lap> getLapsFrom(long raceStart) {
    final String _sql = "SELECT * FROM laps WHERE raceStart=? GROUP BY racerName";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, raceStart);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "racer_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "raceStart");
      final int _cursorIndexOfDateText = CursorUtil.getColumnIndexOrThrow(_cursor, "raceDay");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimestamp");
      final int _cursorIndexOfLaptime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimeMillis");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "lapnum");
      final int _cursorIndexOfRacerName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerName");
      final int _cursorIndexOfLaps = CursorUtil.getColumnIndexOrThrow(_cursor, "racerColorRGB");
      final int _cursorIndexOfRaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerDisplayNumber");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "displayText");
      // Because grouping leaves one row per name, the list length equals the number of distinct
      // racerName values in the race, with NULL counted as one.
      final List<Lap> _result = new ArrayList<Lap>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lap _item;
        final String _tmpLabel;
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _tmpLabel = null;
        } else {
          _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        }
        _item = new Lap(_tmpLabel);
        final int _tmpSequence;
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        _item.sequence = _tmpSequence;
        final int _tmpSessionId;
        _tmpSessionId = _cursor.getInt(_cursorIndexOfSessionId);
        _item.racerId = _tmpSessionId;
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.locationId = _tmpStartTime;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.timestamp = _tmpTimestamp;
        final String _tmpDateText;
        if (_cursor.isNull(_cursorIndexOfDateText)) {
          _tmpDateText = null;
        } else {
          _tmpDateText = _cursor.getString(_cursorIndexOfDateText);
        }
        _item.dateText = _tmpDateText;
        final long _tmpEndTime;
        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.endTime = _tmpEndTime;
        final long _tmpLaptime;
        _tmpLaptime = _cursor.getLong(_cursorIndexOfLaptime);
        _item.laptime = _tmpLaptime;
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.position = _tmpPosition;
        final String _tmpRacerName;
        if (_cursor.isNull(_cursorIndexOfRacerName)) {
          _tmpRacerName = null;
        } else {
          _tmpRacerName = _cursor.getString(_cursorIndexOfRacerName);
        }
        _item.racerName = _tmpRacerName;
        final int _tmpLaps;
        _tmpLaps = _cursor.getInt(_cursorIndexOfLaps);
        _item.racerColor = _tmpLaps;
        final String _tmpRaceName;
        if (_cursor.isNull(_cursorIndexOfRaceName)) {
          _tmpRaceName = null;
        } else {
          _tmpRaceName = _cursor.getString(_cursorIndexOfRaceName);
        }
        _item.racerCode = _tmpRaceName;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Loads the whole table into memory with no WHERE and no ORDER BY, so the list order is whatever
   * SQLite returns and its size grows with every lap stored.
   */
  @Override
  public List<Lap> getAllLaps() {
    final String _sql = "SELECT * FROM laps";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "racer_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "raceStart");
      final int _cursorIndexOfDateText = CursorUtil.getColumnIndexOrThrow(_cursor, "raceDay");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimestamp");
      final int _cursorIndexOfLaptime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimeMillis");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "lapnum");
      final int _cursorIndexOfRacerName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerName");
      final int _cursorIndexOfLaps = CursorUtil.getColumnIndexOrThrow(_cursor, "racerColorRGB");
      final int _cursorIndexOfRaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerDisplayNumber");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "displayText");
      final List<Lap> _result = new ArrayList<Lap>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lap _item;
        final String _tmpLabel;
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _tmpLabel = null;
        } else {
          _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        }
        _item = new Lap(_tmpLabel);
        final int _tmpSequence;
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        _item.sequence = _tmpSequence;
        final int _tmpSessionId;
        _tmpSessionId = _cursor.getInt(_cursorIndexOfSessionId);
        _item.racerId = _tmpSessionId;
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.locationId = _tmpStartTime;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.timestamp = _tmpTimestamp;
        final String _tmpDateText;
        if (_cursor.isNull(_cursorIndexOfDateText)) {
          _tmpDateText = null;
        } else {
          _tmpDateText = _cursor.getString(_cursorIndexOfDateText);
        }
        _item.dateText = _tmpDateText;
        final long _tmpEndTime;
        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.endTime = _tmpEndTime;
        final long _tmpLaptime;
        _tmpLaptime = _cursor.getLong(_cursorIndexOfLaptime);
        _item.laptime = _tmpLaptime;
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.position = _tmpPosition;
        final String _tmpRacerName;
        if (_cursor.isNull(_cursorIndexOfRacerName)) {
          _tmpRacerName = null;
        } else {
          _tmpRacerName = _cursor.getString(_cursorIndexOfRacerName);
        }
        _item.racerName = _tmpRacerName;
        final int _tmpLaps;
        _tmpLaps = _cursor.getInt(_cursorIndexOfLaps);
        _item.racerColor = _tmpLaps;
        final String _tmpRaceName;
        if (_cursor.isNull(_cursorIndexOfRaceName)) {
          _tmpRaceName = null;
        } else {
          _tmpRaceName = _cursor.getString(_cursorIndexOfRaceName);
        }
        _item.racerCode = _tmpRaceName;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Lap> getLapsBeforeByName(long raceStart, String racerName) {
    // Matches one racer within one race, ordered by lapTimestamp. The column is written racestart
    // here, and because SQLite column names are case-insensitive it resolves to raceStart.
    final String _sql = "SELECT * FROM laps WHERE racestart=? AND racerName=? ORDER BY lapTimestamp";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, raceStart);
    _argIndex = 2;
    // A null name is bound as NULL, and racerName = NULL is never true in SQL, so a null argument
    // yields an empty list.
    if (racerName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, racerName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "racer_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "raceStart");
      final int _cursorIndexOfDateText = CursorUtil.getColumnIndexOrThrow(_cursor, "raceDay");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimestamp");
      final int _cursorIndexOfLaptime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimeMillis");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "lapnum");
      final int _cursorIndexOfRacerName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerName");
      final int _cursorIndexOfLaps = CursorUtil.getColumnIndexOrThrow(_cursor, "racerColorRGB");
      final int _cursorIndexOfRaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerDisplayNumber");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "displayText");
      final List<Lap> _result = new ArrayList<Lap>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lap _item;
        final String _tmpLabel;
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _tmpLabel = null;
        } else {
          _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        }
        _item = new Lap(_tmpLabel);
        final int _tmpSequence;
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        _item.sequence = _tmpSequence;
        final int _tmpSessionId;
        _tmpSessionId = _cursor.getInt(_cursorIndexOfSessionId);
        _item.racerId = _tmpSessionId;
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.locationId = _tmpStartTime;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.timestamp = _tmpTimestamp;
        final String _tmpDateText;
        if (_cursor.isNull(_cursorIndexOfDateText)) {
          _tmpDateText = null;
        } else {
          _tmpDateText = _cursor.getString(_cursorIndexOfDateText);
        }
        _item.dateText = _tmpDateText;
        final long _tmpEndTime;
        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.endTime = _tmpEndTime;
        final long _tmpLaptime;
        _tmpLaptime = _cursor.getLong(_cursorIndexOfLaptime);
        _item.laptime = _tmpLaptime;
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.position = _tmpPosition;
        final String _tmpRacerName;
        if (_cursor.isNull(_cursorIndexOfRacerName)) {
          _tmpRacerName = null;
        } else {
          _tmpRacerName = _cursor.getString(_cursorIndexOfRacerName);
        }
        _item.racerName = _tmpRacerName;
        final int _tmpLaps;
        _tmpLaps = _cursor.getInt(_cursorIndexOfLaps);
        _item.racerColor = _tmpLaps;
        final String _tmpRaceName;
        if (_cursor.isNull(_cursorIndexOfRaceName)) {
          _tmpRaceName = null;
        } else {
          _tmpRaceName = _cursor.getString(_cursorIndexOfRaceName);
        }
        _item.racerCode = _tmpRaceName;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Lap> getLapsFromByName(long raceStart, String racerName) {
    // Same filter and order as getLapsBeforeByName, so both return identical lists for the same
    // arguments.
    final String _sql = "SELECT * FROM laps WHERE raceStart=? AND racerName=? ORDER BY lapTimestamp";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, raceStart);
    _argIndex = 2;
    if (racerName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, racerName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "racer_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "raceStart");
      final int _cursorIndexOfDateText = CursorUtil.getColumnIndexOrThrow(_cursor, "raceDay");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimestamp");
      final int _cursorIndexOfLaptime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimeMillis");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "lapnum");
      final int _cursorIndexOfRacerName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerName");
      final int _cursorIndexOfLaps = CursorUtil.getColumnIndexOrThrow(_cursor, "racerColorRGB");
      final int _cursorIndexOfRaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerDisplayNumber");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "displayText");
      final List<Lap> _result = new ArrayList<Lap>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lap _item;
        final String _tmpLabel;
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _tmpLabel = null;
        } else {
          _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        }
        _item = new Lap(_tmpLabel);
        final int _tmpSequence;
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        _item.sequence = _tmpSequence;
        final int _tmpSessionId;
        _tmpSessionId = _cursor.getInt(_cursorIndexOfSessionId);
        _item.racerId = _tmpSessionId;
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.locationId = _tmpStartTime;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.timestamp = _tmpTimestamp;
        final String _tmpDateText;
        if (_cursor.isNull(_cursorIndexOfDateText)) {
          _tmpDateText = null;
        } else {
          _tmpDateText = _cursor.getString(_cursorIndexOfDateText);
        }
        _item.dateText = _tmpDateText;
        final long _tmpEndTime;
        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.endTime = _tmpEndTime;
        final long _tmpLaptime;
        _tmpLaptime = _cursor.getLong(_cursorIndexOfLaptime);
        _item.laptime = _tmpLaptime;
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.position = _tmpPosition;
        final String _tmpRacerName;
        if (_cursor.isNull(_cursorIndexOfRacerName)) {
          _tmpRacerName = null;
        } else {
          _tmpRacerName = _cursor.getString(_cursorIndexOfRacerName);
        }
        _item.racerName = _tmpRacerName;
        final int _tmpLaps;
        _tmpLaps = _cursor.getInt(_cursorIndexOfLaps);
        _item.racerColor = _tmpLaps;
        final String _tmpRaceName;
        if (_cursor.isNull(_cursorIndexOfRaceName)) {
          _tmpRaceName = null;
        } else {
          _tmpRaceName = _cursor.getString(_cursorIndexOfRaceName);
        }
        _item.racerCode = _tmpRaceName;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Lap> getLapsAfter(long raceStart) {
    // Same query text as getLapsFrom: one row per racerName for the given raceStart, with the
    // ungrouped columns taken from some row of each group, so which lap number or time appears for
    // a racer is not fixed.
    final String _sql = "SELECT * FROM laps WHERE raceStart=? GROUP BY racerName";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, raceStart);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "racer_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "raceStart");
      final int _cursorIndexOfDateText = CursorUtil.getColumnIndexOrThrow(_cursor, "raceDay");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimestamp");
      final int _cursorIndexOfLaptime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimeMillis");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "lapnum");
      final int _cursorIndexOfRacerName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerName");
      final int _cursorIndexOfLaps = CursorUtil.getColumnIndexOrThrow(_cursor, "racerColorRGB");
      final int _cursorIndexOfRaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerDisplayNumber");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "displayText");
      final List<Lap> _result = new ArrayList<Lap>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lap _item;
        final String _tmpLabel;
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _tmpLabel = null;
        } else {
          _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        }
        _item = new Lap(_tmpLabel);
        final int _tmpSequence;
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        _item.sequence = _tmpSequence;
        final int _tmpSessionId;
        _tmpSessionId = _cursor.getInt(_cursorIndexOfSessionId);
        _item.racerId = _tmpSessionId;
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.locationId = _tmpStartTime;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.timestamp = _tmpTimestamp;
        final String _tmpDateText;
        if (_cursor.isNull(_cursorIndexOfDateText)) {
          _tmpDateText = null;
        } else {
          _tmpDateText = _cursor.getString(_cursorIndexOfDateText);
        }
        _item.dateText = _tmpDateText;
        final long _tmpEndTime;
        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.endTime = _tmpEndTime;
        final long _tmpLaptime;
        _tmpLaptime = _cursor.getLong(_cursorIndexOfLaptime);
        _item.laptime = _tmpLaptime;
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.position = _tmpPosition;
        final String _tmpRacerName;
        if (_cursor.isNull(_cursorIndexOfRacerName)) {
          _tmpRacerName = null;
        } else {
          _tmpRacerName = _cursor.getString(_cursorIndexOfRacerName);
        }
        _item.racerName = _tmpRacerName;
        final int _tmpLaps;
        _tmpLaps = _cursor.getInt(_cursorIndexOfLaps);
        _item.racerColor = _tmpLaps;
        final String _tmpRaceName;
        if (_cursor.isNull(_cursorIndexOfRaceName)) {
          _tmpRaceName = null;
        } else {
          _tmpRaceName = _cursor.getString(_cursorIndexOfRaceName);
        }
        _item.racerCode = _tmpRaceName;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getRaceDays() {
    // Lists each distinct raceDay once. The ORDER BY uses a raceStart taken from a row of each
    // group, so with two days whose races started at 100 and 250, the day of the 250 start comes
    // first.
    final String _sql = "SELECT raceDay FROM laps GROUP BY raceDay ORDER BY raceStart desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // A group of rows with NULL raceDay becomes a null entry in the returned list.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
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
  public List<Lap> getLapsByRacer(String racerName) {
    // Filters on raceDay equal to the bound string, keeps only laps with a positive lapTimeMillis,
    // sorts ascending and keeps four. For lap times 0, 62000, 58000, 61000, 60000 and 59000 the
    // result holds 58000, 59000, 60000 and 61000 in that order.
    final String _sql = "SELECT * FROM laps WHERE raceDay=? AND lapTimeMillis > 0 ORDER BY lapTimeMillis LIMIT 4";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, which matches no raceDay, so the list comes back empty.
    if (racerName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, racerName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "racer_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "raceStart");
      final int _cursorIndexOfDateText = CursorUtil.getColumnIndexOrThrow(_cursor, "raceDay");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimestamp");
      final int _cursorIndexOfLaptime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimeMillis");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "lapnum");
      final int _cursorIndexOfRacerName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerName");
      final int _cursorIndexOfLaps = CursorUtil.getColumnIndexOrThrow(_cursor, "racerColorRGB");
      final int _cursorIndexOfRaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerDisplayNumber");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "displayText");
      // LIMIT 4 caps the row count, so this list never holds more than four Laps.
      final List<Lap> _result = new ArrayList<Lap>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lap _item;
        final String _tmpLabel;
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _tmpLabel = null;
        } else {
          _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        }
        _item = new Lap(_tmpLabel);
        final int _tmpSequence;
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        _item.sequence = _tmpSequence;
        final int _tmpSessionId;
        _tmpSessionId = _cursor.getInt(_cursorIndexOfSessionId);
        _item.racerId = _tmpSessionId;
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.locationId = _tmpStartTime;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.timestamp = _tmpTimestamp;
        final String _tmpDateText;
        if (_cursor.isNull(_cursorIndexOfDateText)) {
          _tmpDateText = null;
        } else {
          _tmpDateText = _cursor.getString(_cursorIndexOfDateText);
        }
        _item.dateText = _tmpDateText;
        final long _tmpEndTime;
        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.endTime = _tmpEndTime;
        final long _tmpLaptime;
        _tmpLaptime = _cursor.getLong(_cursorIndexOfLaptime);
        _item.laptime = _tmpLaptime;
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.position = _tmpPosition;
        final String _tmpRacerName;
        if (_cursor.isNull(_cursorIndexOfRacerName)) {
          _tmpRacerName = null;
        } else {
          _tmpRacerName = _cursor.getString(_cursorIndexOfRacerName);
        }
        _item.racerName = _tmpRacerName;
        final int _tmpLaps;
        _tmpLaps = _cursor.getInt(_cursorIndexOfLaps);
        _item.racerColor = _tmpLaps;
        final String _tmpRaceName;
        if (_cursor.isNull(_cursorIndexOfRaceName)) {
          _tmpRaceName = null;
        } else {
          _tmpRaceName = _cursor.getString(_cursorIndexOfRaceName);
        }
        _item.racerCode = _tmpRaceName;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countLaps(String racer, String race) {
    // count(raceStart) counts only matching rows whose raceStart is not NULL, where a row must
    // match both racerName and racerDisplayNumber; five matching laps, one with a NULL raceStart,
    // give 4.
    final String _sql = "select count(raceStart) FROM laps WHERE racerName=? AND racerDisplayNumber=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (racer == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, racer);
    }
    _argIndex = 2;
    if (race == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, race);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An aggregate without GROUP BY returns one row even when nothing matches, so an unmatched
      // name reads as 0 from that row; the else branch covers a cursor with no row at all.
      if (_cursor.moveToFirst()) {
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
  public List<Lap> getLapsAfterByName(long raceStart, String racerName) {
    // Keeps at most four laps of one racer in one race, highest lapnum first, with ties broken by
    // earlier lapTimestamp; for lap numbers 1 to 6 it returns laps 6, 5, 4 and 3.
    final String _sql = "SELECT * FROM laps WHERE raceStart=? AND racerName=? ORDER BY lapnum DESC, lapTimestamp LIMIT 4";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, raceStart);
    _argIndex = 2;
    if (racerName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, racerName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "racer_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "raceStart");
      final int _cursorIndexOfDateText = CursorUtil.getColumnIndexOrThrow(_cursor, "raceDay");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimestamp");
      final int _cursorIndexOfLaptime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimeMillis");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "lapnum");
      final int _cursorIndexOfRacerName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerName");
      final int _cursorIndexOfLaps = CursorUtil.getColumnIndexOrThrow(_cursor, "racerColorRGB");
      final int _cursorIndexOfRaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerDisplayNumber");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "displayText");
      final List<Lap> _result = new ArrayList<Lap>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lap _item;
        final String _tmpLabel;
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _tmpLabel = null;
        } else {
          _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        }
        _item = new Lap(_tmpLabel);
        final int _tmpSequence;
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        _item.sequence = _tmpSequence;
        final int _tmpSessionId;
        _tmpSessionId = _cursor.getInt(_cursorIndexOfSessionId);
        _item.racerId = _tmpSessionId;
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.locationId = _tmpStartTime;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.timestamp = _tmpTimestamp;
        final String _tmpDateText;
        if (_cursor.isNull(_cursorIndexOfDateText)) {
          _tmpDateText = null;
        } else {
          _tmpDateText = _cursor.getString(_cursorIndexOfDateText);
        }
        _item.dateText = _tmpDateText;
        final long _tmpEndTime;
        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.endTime = _tmpEndTime;
        final long _tmpLaptime;
        _tmpLaptime = _cursor.getLong(_cursorIndexOfLaptime);
        _item.laptime = _tmpLaptime;
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.position = _tmpPosition;
        final String _tmpRacerName;
        if (_cursor.isNull(_cursorIndexOfRacerName)) {
          _tmpRacerName = null;
        } else {
          _tmpRacerName = _cursor.getString(_cursorIndexOfRacerName);
        }
        _item.racerName = _tmpRacerName;
        final int _tmpLaps;
        _tmpLaps = _cursor.getInt(_cursorIndexOfLaps);
        _item.racerColor = _tmpLaps;
        final String _tmpRaceName;
        if (_cursor.isNull(_cursorIndexOfRaceName)) {
          _tmpRaceName = null;
        } else {
          _tmpRaceName = _cursor.getString(_cursorIndexOfRaceName);
        }
        _item.racerCode = _tmpRaceName;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getRaceStarts(String racer, String race) {
    // Returns each distinct raceStart at which laps exist for this racerName and
    // racerDisplayNumber pair; with no ORDER BY the order is left to SQLite, and a null in either
    // argument matches nothing.
    final String _sql = "SELECT raceStart FROM laps WHERE racerName=? AND racerDisplayNumber=? GROUP BY raceStart";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (racer == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, racer);
    }
    _argIndex = 2;
    if (race == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, race);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Uses boxed Long so that a group of NULL raceStart rows can appear as a null entry instead
      // of 0.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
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
  public List<Lap> getLapsAfterLimit(long raceStart, int limit) {
    // Like getLapsAfterByName but across all racers of one race, with the row cap supplied by the
    // caller. A limit of 0 returns an empty list, and SQLite treats a negative LIMIT as no limit,
    // so -1 returns every lap of the race.
    final String _sql = "SELECT * FROM laps WHERE raceStart=? ORDER BY lapnum DESC, lapTimestamp LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, raceStart);
    _argIndex = 2;
    // The int limit fills the second placeholder as a SQL integer, which is why acquire reserves
    // two arguments.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "racer_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "raceStart");
      final int _cursorIndexOfDateText = CursorUtil.getColumnIndexOrThrow(_cursor, "raceDay");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimestamp");
      final int _cursorIndexOfLaptime = CursorUtil.getColumnIndexOrThrow(_cursor, "lapTimeMillis");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "lapnum");
      final int _cursorIndexOfRacerName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerName");
      final int _cursorIndexOfLaps = CursorUtil.getColumnIndexOrThrow(_cursor, "racerColorRGB");
      final int _cursorIndexOfRaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerDisplayNumber");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "displayText");
      final List<Lap> _result = new ArrayList<Lap>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Lap _item;
        final String _tmpLabel;
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _tmpLabel = null;
        } else {
          _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        }
        _item = new Lap(_tmpLabel);
        final int _tmpSequence;
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        _item.sequence = _tmpSequence;
        final int _tmpSessionId;
        _tmpSessionId = _cursor.getInt(_cursorIndexOfSessionId);
        _item.racerId = _tmpSessionId;
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.locationId = _tmpStartTime;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.timestamp = _tmpTimestamp;
        final String _tmpDateText;
        if (_cursor.isNull(_cursorIndexOfDateText)) {
          _tmpDateText = null;
        } else {
          _tmpDateText = _cursor.getString(_cursorIndexOfDateText);
        }
        _item.dateText = _tmpDateText;
        final long _tmpEndTime;
        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.endTime = _tmpEndTime;
        final long _tmpLaptime;
        _tmpLaptime = _cursor.getLong(_cursorIndexOfLaptime);
        _item.laptime = _tmpLaptime;
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.position = _tmpPosition;
        final String _tmpRacerName;
        if (_cursor.isNull(_cursorIndexOfRacerName)) {
          _tmpRacerName = null;
        } else {
          _tmpRacerName = _cursor.getString(_cursorIndexOfRacerName);
        }
        _item.racerName = _tmpRacerName;
        final int _tmpLaps;
        _tmpLaps = _cursor.getInt(_cursorIndexOfLaps);
        _item.racerColor = _tmpLaps;
        final String _tmpRaceName;
        if (_cursor.isNull(_cursorIndexOfRaceName)) {
          _tmpRaceName = null;
        } else {
          _tmpRaceName = _cursor.getString(_cursorIndexOfRaceName);
        }
        _item.racerCode = _tmpRaceName;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Same cleanup order as the other queries: the cursor closes first, then the pooled query is
      // returned for reuse.
      _cursor.close();
      _statement.release();
    }
  }
}
