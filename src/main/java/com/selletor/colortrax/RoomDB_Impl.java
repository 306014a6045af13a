/*
 * Implements the abstract database for Room: it builds DAO objects on first use, empties all
 * tables on request, and defines version 1 of the schema for the laps, racers, locations and races
 * tables. createOpenHelper wraps a delegate that creates or drops those tables and, when Room
 * validates the schema, compares each table in the file with the expected columns, failing on the
 * first mismatch with both layouts in the message. The invalidation tracker watches the same four
 * tables so writes to them can reach observers. The only state kept here is the four cached DAO
 * fields, which the getters fill under a lock on this instance.
 */
package com.selletor.colortrax;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class RoomDB_Impl extends RoomDB {
  /**
   * Volatile, so a thread that reads a non-null DAO also sees it fully built; each DAO is created
   * at most once per database instance.
   */
  private volatile LapDao _lapDao;

  private volatile LocationDao _locationDao;

  private volatile RaceDao _raceDao;

  private volatile RacerDao _racerDao;

  @Override
  public LapDao getLapDao() {
    // Double-checked locking: the first check skips the lock once the DAO exists, and the second
    // check inside the lock stops two threads that both saw null from building two DAOs.
    if (_lapDao != null) {
      return _lapDao;
    } else {
      synchronized(this) {
        if(_lapDao == null) {
          _lapDao = new LapDaoImpl(this);
        }
        return _lapDao;
      }
    }
  }

  @Override
  public LocationDao getLocationDao() {
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDaoImpl(this);
        }
        return _locationDao;
      }
    }
  }

  @Override
  public RaceDao getRaceDao() {
    if (_raceDao != null) {
      return _raceDao;
    } else {
      synchronized(this) {
        if(_raceDao == null) {
          _raceDao = new RaceDaoImpl(this);
        }
        return _raceDao;
      }
    }
  }

  @Override
  public RacerDao getRacerDao() {
    if (_racerDao != null) {
      return _racerDao;
    } else {
      synchronized(this) {
        if(_racerDao == null) {
          _racerDao = new RacerDaoImpl(this);
        }
        return _racerDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread before anything is deleted, so callers must run this in the
    // background.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // All four deletes share one transaction, so a failure part way leaves every table as it was.
    try {
      super.beginTransaction();
      // No foreign keys are declared in this schema, so the delete order does not change the
      // result.
      _db.execSQL("DELETE FROM `laps`");
      _db.execSQL("DELETE FROM `racers`");
      _db.execSQL("DELETE FROM `locations`");
      _db.execSQL("DELETE FROM `races`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block ends the transaction even if a delete throws, then forces a full WAL
      // checkpoint and runs VACUUM, which SQLite refuses inside a transaction, hence the
      // inTransaction check.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No views exist, so both maps are empty; the trailing names are the tables whose changes are
    // tracked.
    HashMap<String, String> viewTables = new HashMap<String, String>(0);
    HashMap<String, Set<String>> tableDependencies = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, viewTables,tableDependencies, "laps","racers","locations","races");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version this delegate describes; the two strings after the delegate are
    // the identity hash that createAllTables writes and a legacy hash, both checked by
    // RoomOpenHelper when an existing file is opened.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Lap rows hold racerName, racerColorRGB and racerDisplayNumber themselves as well as
        // racer_id and location_id, and no foreign keys link them to the other tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `laps` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `racer_id` INTEGER NOT NULL, `location_id` INTEGER NOT NULL, `raceStart` INTEGER NOT NULL, `raceDay` TEXT, `lapTimestamp` INTEGER NOT NULL, `lapTimeMillis` INTEGER NOT NULL, `lapnum` INTEGER NOT NULL, `racerName` TEXT, `racerColorRGB` INTEGER NOT NULL, `racerDisplayNumber` TEXT, `displayText` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `racers` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `location_id` INTEGER NOT NULL, `racerName` TEXT, `racerDisplayNumber` TEXT, `racerColorRGB` INTEGER NOT NULL, `color_U` INTEGER NOT NULL, `color_V` INTEGER NOT NULL, `isVirtualRacer` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `locations` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `locationName` TEXT, `locationWhiteBalance` TEXT, `locationFullName` TEXT, `trackType` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `races` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `raceStart` INTEGER NOT NULL, `race_fastest_lap` INTEGER NOT NULL, `highestLap` INTEGER NOT NULL, `selectedLaps` INTEGER NOT NULL, `isRace` INTEGER NOT NULL, `shortDate` TEXT, `shortTime` TEXT, `displayName` TEXT, `location_id` INTEGER NOT NULL)");
        // room_master_table keeps one row, id 42, holding the identity hash that Room compares on
        // later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '08db6f4482c8b7769b86dbfb52b7695f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `laps`");
        _db.execSQL("DROP TABLE IF EXISTS `racers`");
        _db.execSQL("DROP TABLE IF EXISTS `locations`");
        _db.execSQL("DROP TABLE IF EXISTS `races`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsLaps = new HashMap<String, TableInfo.Column>(12);
        // The 1 marks _id as the first and only primary key column and 0 means not in the key; the
        // boolean is NOT NULL and must match the CREATE statement, or validation fails.
        _columnsLaps.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLaps.put("racer_id", new TableInfo.Column("racer_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLaps.put("location_id", new TableInfo.Column("location_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLaps.put("raceStart", new TableInfo.Column("raceStart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLaps.put("raceDay", new TableInfo.Column("raceDay", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLaps.put("lapTimestamp", new TableInfo.Column("lapTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLaps.put("lapTimeMillis", new TableInfo.Column("lapTimeMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLaps.put("lapnum", new TableInfo.Column("lapnum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLaps.put("racerName", new TableInfo.Column("racerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLaps.put("racerColorRGB", new TableInfo.Column("racerColorRGB", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLaps.put("racerDisplayNumber", new TableInfo.Column("racerDisplayNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLaps.put("displayText", new TableInfo.Column("displayText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indices are expected, so one added to the file outside this schema
        // would also fail the comparison.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLaps = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLaps = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLaps = new TableInfo("laps", _columnsLaps, _foreignKeysLaps, _indicesLaps);
        final TableInfo _existingLaps = TableInfo.read(_db, "laps");
        if (! _infoLaps.equals(_existingLaps)) {
          // The message names the table and entity class, then lists the expected and found
          // layouts.
          return new RoomOpenHelper.ValidationResult(false, "laps(com.selletor.colortrax.Lap).\n"
                  + " Expected:\n" + _infoLaps + "\n"
                  + " Found:\n" + _existingLaps);
        }
        // Same check for racers, whose eight columns match its CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsRacers = new HashMap<String, TableInfo.Column>(8);
        _columnsRacers.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRacers.put("location_id", new TableInfo.Column("location_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRacers.put("racerName", new TableInfo.Column("racerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRacers.put("racerDisplayNumber", new TableInfo.Column("racerDisplayNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRacers.put("racerColorRGB", new TableInfo.Column("racerColorRGB", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRacers.put("color_U", new TableInfo.Column("color_U", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRacers.put("color_V", new TableInfo.Column("color_V", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRacers.put("isVirtualRacer", new TableInfo.Column("isVirtualRacer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRacers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRacers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRacers = new TableInfo("racers", _columnsRacers, _foreignKeysRacers, _indicesRacers);
        final TableInfo _existingRacers = TableInfo.read(_db, "racers");
        if (! _infoRacers.equals(_existingRacers)) {
          return new RoomOpenHelper.ValidationResult(false, "racers(com.selletor.colortrax.Racer).\n"
                  + " Expected:\n" + _infoRacers + "\n"
                  + " Found:\n" + _existingRacers);
        }
        // Same check for locations, with five columns.
        final HashMap<String, TableInfo.Column> _columnsLocations = new HashMap<String, TableInfo.Column>(5);
        _columnsLocations.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("locationName", new TableInfo.Column("locationName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("locationWhiteBalance", new TableInfo.Column("locationWhiteBalance", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("locationFullName", new TableInfo.Column("locationFullName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("trackType", new TableInfo.Column("trackType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocations = new TableInfo("locations", _columnsLocations, _foreignKeysLocations, _indicesLocations);
        final TableInfo _existingLocations = TableInfo.read(_db, "locations");
        if (! _infoLocations.equals(_existingLocations)) {
          return new RoomOpenHelper.ValidationResult(false, "locations(com.selletor.colortrax.Location).\n"
                  + " Expected:\n" + _infoLocations + "\n"
                  + " Found:\n" + _existingLocations);
        }
        // Same check for races, with ten columns.
        final HashMap<String, TableInfo.Column> _columnsRaces = new HashMap<String, TableInfo.Column>(10);
        _columnsRaces.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaces.put("raceStart", new TableInfo.Column("raceStart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaces.put("race_fastest_lap", new TableInfo.Column("race_fastest_lap", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaces.put("highestLap", new TableInfo.Column("highestLap", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaces.put("selectedLaps", new TableInfo.Column("selectedLaps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaces.put("isRace", new TableInfo.Column("isRace", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaces.put("shortDate", new TableInfo.Column("shortDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaces.put("shortTime", new TableInfo.Column("shortTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaces.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaces.put("location_id", new TableInfo.Column("location_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRaces = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRaces = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRaces = new TableInfo("races", _columnsRaces, _foreignKeysRaces, _indicesRaces);
        final TableInfo _existingRaces = TableInfo.read(_db, "races");
        if (! _infoRaces.equals(_existingRaces)) {
          return new RoomOpenHelper.ValidationResult(false, "races(com.selletor.colortrax.Race).\n"
                  + " Expected:\n" + _infoRaces + "\n"
                  + " Found:\n" + _existingRaces);
        }
        // Reached only when all four tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "08db6f4482c8b7769b86dbfb52b7695f", "12f33f007957ce008c0b51b8071fdd4f");
    // The open helper gets the file name from the configuration and the delegate wrapper as its
    // callback, and is built by whichever factory the configuration supplies.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.build());
    return _helper;
  }
}
