/*
 * Room data-access interface for the locations table: insert, update, delete by id, lookups by
 * short or full name within a track type, and listing.
 */
package com.selletor.colortrax;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface LocationDao {
    /**
     * ABORT makes an insert that breaks a constraint throw instead of replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    long insertLocation(Location location);

    @Update(onConflict = OnConflictStrategy.ABORT)
    void updateLocation(Location location);

    @Query("DELETE FROM locations WHERE _id=:id")
    void deleteLocationById(long id);

    /**
     * Returns null when no row matches; when several match, only the first is returned.
     */
    @Query("SELECT * FROM locations WHERE locationName = :name AND trackType=:trackType")
    Location getLocationByName(String name, String trackType);

    @Query("SELECT * FROM locations WHERE locationFullName = :name AND trackType=:trackType")
    Location getLocationByFullName(String name, String trackType);

    @Query("SELECT * FROM locations ORDER BY _id")
    List<Location> getAllLocations();

    @Query("SELECT locationFullName FROM locations WHERE trackType=:trackType")
    List<String> getFullNamesByType(String trackType);
}
