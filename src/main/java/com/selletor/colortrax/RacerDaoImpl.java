/*
 * Stores and loads Racer objects in the racers table through Room. The constructor builds one
 * insert adapter, one update adapter and two shared delete statements. Each write method runs its
 * statement inside its own transaction and commits only if the statement returns without throwing.
 * Each read binds its arguments into a pooled RoomSQLiteQuery, runs it through DBUtil.query and
 * passes the cursor to readRacers, which rebuilds a Racer from each row. Every public method first
 * asserts that it is not running inside a suspending Room transaction.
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
 * Data access for the racers table. Racer fields and columns do not share names: number is _id
 * (the row id), id is location_id, name is racerName, code is racerDisplayNumber, color is
 * racerColorRGB, pitIndex is color_U, groupIndex is color_V and hidden is isVirtualRacer.
 */
@SuppressWarnings("unchecked")
public final class RacerDaoImpl implements RacerDao {
  public RacerDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRacer = new EntityInsertionAdapter<Racer>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a number of 0 into NULL, so SQLite picks the next row id for _id. Any
        // other number is stored as given, and one that already exists aborts the insert with a
        // constraint error. For example, number 0 gets a fresh id, while number 7 with row 7
        // present throws.
        return "INSERT OR ABORT INTO `racers` (`_id`,`location_id`,`racerName`,`racerDisplayNumber`,`racerColorRGB`,`color_U`,`color_V`,`isVirtualRacer`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Racer value) {
        // Parameter positions must follow the column list above, from 1 for _id to 8 for
        // isVirtualRacer.
        stmt.bindLong(1, value.number);
        stmt.bindLong(2, value.id);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.code == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.code);
        }
        stmt.bindLong(5, value.color);
        stmt.bindLong(6, value.pitIndex);
        stmt.bindLong(7, value.groupIndex);
        // hidden is stored as 1 or 0. readRacers maps any non-zero value back to true.
        final int _tmp = value.hidden ? 1 : 0;
        stmt.bindLong(8, _tmp);
      }
    };
    this.__updateAdapterOfRacer = new EntityDeletionOrUpdateAdapter<Racer>(__db) {
      @Override
      public String createQuery() {
        // The row is found by _id. SET writes _id again with the same number, so the key never
        // changes through this statement.
        return "UPDATE OR ABORT `racers` SET `_id` = ?,`location_id` = ?,`racerName` = ?,`racerDisplayNumber` = ?,`racerColorRGB` = ?,`color_U` = ?,`color_V` = ?,`isVirtualRacer` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Racer value) {
        stmt.bindLong(1, value.number);
        stmt.bindLong(2, value.id);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.code == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.code);
        }
        stmt.bindLong(5, value.color);
        stmt.bindLong(6, value.pitIndex);
        stmt.bindLong(7, value.groupIndex);
        final int _tmp = value.hidden ? 1 : 0;
        stmt.bindLong(8, _tmp);
        // Parameter 9 is the WHERE key and repeats number from parameter 1. A racer whose number
        // matches no row updates nothing and raises no error.
        stmt.bindLong(9, value.number);
      }
    };
    // A SharedSQLiteStatement compiles its query once and reuses it. Each acquire must be paired
    // with a release.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM racers WHERE _id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByLocation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM racers WHERE location_id=?";
        return _query;
      }
    };
  }

  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Racer> __insertionAdapterOfRacer;

  private final EntityDeletionOrUpdateAdapter<Racer> __updateAdapterOfRacer;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByLocation;

  @Override
  public long insert(Racer racer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The new row id comes back only as the return value. With number 0, this is the id SQLite
      // generated.
      long _result = __insertionAdapterOfRacer.insertAndReturnId(racer);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // If the insert throws before setTransactionSuccessful, endTransaction rolls it back.
      __db.endTransaction();
    }
  }

  @Override
  public void update(Racer r) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, and that count is discarded here.
      __updateAdapterOfRacer.handle(r);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(int id) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before binding and released in the finally block, so it goes back
    // to the shared slot even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // Deleting an id that has no row is not an error, because the count of deleted rows is
      // ignored.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void deleteByLocation(long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByLocation.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // One statement removes every racer of the location, and the transaction makes it all or
      // nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByLocation.release(_stmt);
    }
  }

  @Override
  public Racer findRacer(long locationId, String name, String code) {
    // Returns the first racer at this location with this name and code, or null.
    final String _sql = "SELECT * FROM racers WHERE location_id=? AND racerName=? AND racerDisplayNumber=?";
    // The pooled query is sized for its 3 arguments and must be released after the cursor is
    // closed, as the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, locationId);
    _argIndex = 2;
    // SQL's = never matches NULL, so a null name or code finds no row and the method returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 3;
    if (code == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, code);
    }
    __db.assertNotSuspendingTransaction();
    // false asks for no cursor copy, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Racer> _list = readRacers(_cursor);
      return _list.isEmpty() ? null : _list.get(0);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Racer> findAllByLocation(long locationId) {
    // Every racer registered at this location, in the order they were stored.
    final String _sql = "SELECT * FROM racers WHERE location_id=? ORDER BY _id";
    // ORDER BY _id sorts by ascending row id, which follows insert order when ids were generated.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, locationId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return readRacers(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads every row of the cursor into a Racer built through its full constructor, so each one
   * gets its label, dim colour and blinker as a newly made racer does.
   */
  private static List<Racer> readRacers(Cursor _cursor) {
    // SELECT * must return every one of these columns; a missing one throws here before any row is
    // read.
    final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "racerName");
    final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "racerDisplayNumber");
    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "racerColorRGB");
    final int _cursorIndexOfPitIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "color_U");
    final int _cursorIndexOfGroupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "color_V");
    final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualRacer");
    // The list is pre-sized to the cursor's row count.
    final List<Racer> _result = new ArrayList<Racer>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final Racer _item;
      final String _tmpName;
      if (_cursor.isNull(_cursorIndexOfName)) {
        _tmpName = null;
      } else {
        _tmpName = _cursor.getString(_cursorIndexOfName);
      }
      final String _tmpCode;
      if (_cursor.isNull(_cursorIndexOfCode)) {
        _tmpCode = null;
      } else {
        _tmpCode = _cursor.getString(_cursorIndexOfCode);
      }
      final int _tmpColor;
      _tmpColor = _cursor.getInt(_cursorIndexOfColor);
      final byte _tmpPitIndex;
      // Each value is read as a short and cast to byte, which keeps only the low 8 bits. For
      // example, a stored 200 becomes -56.
      _tmpPitIndex = (byte) _cursor.getShort(_cursorIndexOfPitIndex);
      final byte _tmpGroupIndex;
      _tmpGroupIndex = (byte) _cursor.getShort(_cursorIndexOfGroupIndex);
      final long _tmpId;
      _tmpId = _cursor.getLong(_cursorIndexOfId);
      // The constructor takes name, code, colour, pit index, group index and location id in that
      // order. number and hidden are not constructor arguments.
      _item = new Racer(_tmpName,_tmpCode,_tmpColor,_tmpPitIndex,_tmpGroupIndex,_tmpId);
      final int _tmpNumber;
      _tmpNumber = _cursor.getInt(_cursorIndexOfNumber);
      // number and hidden are assigned after the constructor has run.
      _item.number = _tmpNumber;
      final int _tmp;
      _tmp = _cursor.getInt(_cursorIndexOfHidden);
      _item.hidden = _tmp != 0;
      _result.add(_item);
    }
    return _result;
  }
}
