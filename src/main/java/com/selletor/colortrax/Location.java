/*
 * Room entity for a track location, stored in the "locations" table, with runtime-only state
 * (active flag, distance, registered racers) marked @Ignore so it is not persisted. It writes
 * itself and its racers through AppGlobals.database, so the database must already exist before
 * save, delete or registerRacer is called.
 */
package com.selletor.colortrax;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.LinkedHashMap;

@Entity(tableName = "locations")
public class Location {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    public long id;
    @ColumnInfo(name = "locationName")
    public String name;
    @ColumnInfo(name = "locationWhiteBalance")
    public String whiteBalance;
    public String trackType = "circuit";
    @ColumnInfo(name = "locationFullName")
    public String fullName;

    @Ignore
    boolean active = true;
    @Ignore
    double distance = 0;
    @Ignore
    final LinkedHashMap<String, Racer> racers = new LinkedHashMap<String, Racer>();

    /**
     * Builds the label before inserting because the map key depends on it, then stores the
     * database row id, truncated to int, as the racer's number.
     */
    public void registerRacer(Racer r) {
        r.label = Main3Activity.buildSpannedLabel(r.name, r.code, r.color);
        LinkedHashMap<String, Racer> registeredRacers = this.racers;
        long rid = AppGlobals.database.getRacerDao().insert(r);
        r.number = (int) rid;
        registeredRacers.put(r.label.toString(), r);
    }

    public void delete() {
        AppGlobals.database.getLocationDao().deleteLocationById(this.id);
    }

    @Override
    public String toString() {
        return this.fullName;
    }

    public Location() {}

    /**
     * Rebuilds fullName with white balance for every track type before inserting, so the stored
     * name always follows this two-space format; the new row id is returned.
     */
    public long save() {
        this.fullName = name + "  ( " + whiteBalance + " / " + trackType + " )";
        return AppGlobals.database.getLocationDao().insertLocation(this);
    }

    @Ignore
    public Location(String n, String wb, String trackType, boolean active) {
        super();
        try {
            name = n;
            whiteBalance = wb;
            this.trackType = trackType;
            this.active = active;
            this.fullName = name + " ( " + this.trackType + " )";
            // Only circuit locations include white balance in the display name; a null trackType
            // throws here and is reported instead of propagating, which leaves the name fields set
            // but fullName without white balance.
            if (trackType.equals("circuit")) {
                this.fullName = name + " ( " + wb + " / " + this.trackType + " )";
            }

        } catch (Exception ex) {
            Main3Activity.showError("EEROR setting location");
            AppGlobals.reportException(ex);
            ex.printStackTrace();
        }
    }


}
