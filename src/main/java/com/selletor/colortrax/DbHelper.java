/*
 * Opens the app's SQLite file through one shared helper and exposes its writable database in a
 * static field. Schema version 2 has three tables: locations, registrations and laps. A fresh
 * install creates them in onCreate, and an upgrade from version 1 creates them in onUpgrade; "if
 * not exists" leaves tables that are already there untouched. getInstance builds the helper on the
 * application context on the first call and returns the same instance after that.
 */
package com.selletor.colortrax;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Assigned in the constructor, in onCreate and again in getInstance.
     */
    public static SQLiteDatabase database;
    private static DbHelper instance;

    private DbHelper(Context context) {
        // Version 2: a file still at version 1 triggers onUpgrade on its first open.
        super(context, "colortrax.db", null, 2);
        // Opening the database here runs onCreate or onUpgrade while the helper is being
        // constructed.
        database = this.getWritableDatabase();
    }

    public static DbHelper getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the helper from holding on to an Activity.
            instance = new DbHelper(context.getApplicationContext());
            database = instance.getWritableDatabase();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        database = db;
        createTables(db);
        Log.d(":::DBHelper", "DB created.");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int version) {
        AppGlobals.logDebug(":::DBHelper", "DB onUpgrade: " + oldVersion + " -> " + version);
        // Only an old version of 1 has a case; any other old version changes nothing.
        switch (oldVersion) {
            case 1:
                createTables(db);

                break;
        }

    }

    /**
     * The tables refer to each other by integer id columns, such as location_id and
     * registration_id, with no foreign keys declared.
     */
    private static void createTables(SQLiteDatabase database) {
        AppGlobals.logDebug(":::DBHelper", "upgradeToDB2()");
        database.execSQL(
                "create table if not exists locations" +
                        "(_id integer primary key autoincrement," +
                        "location_name TEXT NOT NULL," +
                        "location_whiteBalance TEXT NOT NULL," +
                        "location_displayname TEXT NOT NULL," +
                        "location_camera_param TEXT" +
                        ")");
        database.execSQL(
                "create table if not exists registrations" +
                        "(_id integer primary key autoincrement," +
                        "location_id integer NOT NULL, " +
                        "racer_name TEXT NOT NULL," +
                        "racer_colorRGB INTEGER NOT NULL," +
                        "racer_display_number TEXT NOT NULL," +
                        "racer_U INTEGER NOT NULL, " +
                        "racer_V INTEGER NOT NULL, " +
                        "racer_colorVector INTEGER NOT NULL" +
                        ")");
        database.execSQL(
                "create table if not exists laps" +
                        "(_id integer primary key autoincrement," +
                        "location_id INTEGER NOT NULL," +
                        "registration_id INTEGER NOT NULL, " +
                        "race_day TEXT NOT NULL," +
                        "race_start_time INTEGER NOT NULL," +
                        "race_elapsed INTEGER NOT NULL," +
                        "race_finished INTEGER," +
                        "lap_time INTEGER NOT NULL," +
                        "lap_number INTEGER NOT NULL," +
                        "lap_position TEXT," +
                        "lap_speed REAL NOT NULL," +
                        "lap_delta REAL" +
                        ")");
    }
}
