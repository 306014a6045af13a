/*
 * Declares the Room database with four DAO accessors and fills it with built-in locations, their
 * racers and sample laps. initDatabase only creates the manual, motion and quick-race locations
 * when their lookup returns null, and only inserts sample laps when the laps table is empty, so
 * repeated calls add no rows and at most repair the full names. The static helpers and parts of
 * initDatabase reach the DAOs through AppGlobals.database rather than this instance, so that
 * global must hold the open database before they run. findLocation returns a location with its
 * racers and their race and lap counts, and the delete helpers remove racers or a location by id.
 */
package com.selletor.colortrax;

import android.graphics.Color;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Room database for laps, racers, locations and races. initDatabase seeds fixed locations and
 * sample laps, and the static helpers reach the database through AppGlobals.database.
 */
public abstract class RoomDB extends RoomDatabase {

    public abstract LapDao getLapDao();
    public abstract RacerDao getRacerDao();
    public abstract LocationDao getLocationDao();
    public abstract RaceDao getRaceDao();

    /**
     * Set only while seeding, to the quick-race location id narrowed to int; every sample lap of
     * both races gets this value as its last constructor argument.
     */
    private static int defaultRaceId;

    /**
     * Order matters: the quick-race location must exist before the lap check, because the sample
     * races and laps use its object and id.
     */
    public void initDatabase () {
        AppGlobals.logDebug(":::RoomDB", "initDB()");

        // An existing manual location only has its full name rewritten when it differs from the
        // name plus two spaces and "( manual )"; its racers are left as they are.
        Location locationManualRace = AppGlobals.database.getLocationDao().getLocationByName("manual-race", "manual");
        if ((locationManualRace != null) && (!locationManualRace.fullName.equals(locationManualRace.name + "  ( manual )"))){
            AppGlobals.logDebug(":::RoomDB", "update manual");
            locationManualRace.fullName = locationManualRace.name + "  ( manual )";
            AppGlobals.database.getLocationDao().updateLocation(locationManualRace);
        }
        // The four manual racers are registered only when the location is first created, each with
        // a three-character code, which findLocation later marks as not removable.
        if (locationManualRace == null) {
            AppGlobals.logDebug(":::RoomDB", "create quickrace_manual ...");
            locationManualRace = new Location("manual-race", "auto", "manual", false);
            locationManualRace.trackType = "manual";
            // save returns the new row id, which every racer below takes as its location id, so it
            // must be stored before they are built.
            locationManualRace.id = locationManualRace.save();

            Racer racerManual1 = new Racer("Manual#1", "MA1", Color.GREEN, (byte) 0xFF, (byte) 0xFF, locationManualRace.id);
            Racer racerManual2 = new Racer("Manual#2", "MA2", Color.RED, (byte) 0xFF, (byte) 0xFF, locationManualRace.id);
            Racer racerManual3 = new Racer("Manual#3", "MA3", Color.BLUE, (byte) 0xFF, (byte) 0xFF, locationManualRace.id);
            Racer racerManual4 = new Racer("Manual#4", "MA4", Color.YELLOW, (byte) 0xFF, (byte) 0xFF, locationManualRace.id);

            racerManual1.register();
            racerManual2.register();
            racerManual3.register();
            racerManual4.register();
        }
        // Same repair-or-create step as the manual location, but with a single racer.
        Location locationMotionRace = AppGlobals.database.getLocationDao().getLocationByName("motion-race", "motion");
        if ((locationMotionRace != null) && (!locationMotionRace.fullName.equals(locationMotionRace.name + "  ( motion )"))){
            AppGlobals.logDebug(":::RoomDB", "update motion");
            locationMotionRace.fullName = locationMotionRace.name + "  ( motion )";
            AppGlobals.database.getLocationDao().updateLocation(locationMotionRace);
        }
        if (locationMotionRace == null) {
            AppGlobals.logDebug(":::RoomDB", "create quickrace_motion ...");
            locationMotionRace = new Location("motion-race", "auto", "motion", false);
            locationMotionRace.trackType = "motion";
            locationMotionRace.id = locationMotionRace.save();

            Racer racerMotion1 = new Racer("Motion#1", "MO1", Color.GREEN, (byte) 0xFF, (byte) 0xFF, locationMotionRace.id);
            racerMotion1.register();
        }

        // Unlike the other two built-ins, the quick-race location gets no full-name repair and no
        // racers.
        Location locationQuickRace = AppGlobals.database.getLocationDao().getLocationByName("quick-race", "circuit");
        if (locationQuickRace == null) {
            AppGlobals.logDebug(":::RoomDB", "create quickrace ...");
            locationQuickRace = new Location("quick-race", "auto", "circuit", false);
            locationQuickRace.id = locationQuickRace.save();
        }

        // Any existing lap, even one, skips both sample races.
        if (getLapDao().getAllLaps().size() == 0) {
            AppGlobals.logDebug(":::RoomDB", "creating sample races ...");
            // 1000 minutes is 1000 * 60 * 1000 = 60,000,000 ms, which fits in int before being
            // subtracted from the long clock value.
            long sampleRaceFirstTimeStart = System.currentTimeMillis() - ((1000 * 60) * 1000);                   //  walk back 1000 minutes
            defaultRaceId = (int) locationQuickRace.id;
            // Each lap of this race takes the same start time as its first argument.
            Race race = new Race();
            race.track = locationQuickRace;
            race.startTime = sampleRaceFirstTimeStart;
            race.save();
            // Capacity 88 covers one race: 3 starting laps plus 12 rounds of 3 laps gives 39
            // entries, and the list is cleared and reused for the second race.
            List<Lap> allLaps = new ArrayList<>(88);
            // Lap number 0 for each sample racer, with zero time and a timestamp 5000 ms after the
            // start.
            allLaps.add(new Lap(sampleRaceFirstTimeStart,   0, 0, sampleRaceFirstTimeStart + 5000,   "sample1", "01", Color.RED, 0xFFFFFFFF, null, defaultRaceId));
            allLaps.add(new Lap(sampleRaceFirstTimeStart,   0, 0, sampleRaceFirstTimeStart + 5000,   "sample2", "02", Color.BLUE, 0xFFFFFFFF, null, defaultRaceId));
            allLaps.add(new Lap(sampleRaceFirstTimeStart,   0, 0, sampleRaceFirstTimeStart + 5000,   "sample3", "03", Color.GREEN, 0xFFFFFFFF, null, defaultRaceId));

            // lap runs 1 to 12; the third argument is 4000 plus a random value below 4000, so 4000
            // to 7999 after the cast, and the timestamp is start plus a random 0 to 3999 times
            // lap, e.g. 2500 at lap 3 gives start + 7500, so timestamps need not increase from lap
            // to lap.
            for (int lap = 1; lap < 13; lap++) {            //  number of laps
                allLaps.add(new Lap(sampleRaceFirstTimeStart, lap,  (long) (4000 + (Math.random() * 4000)), sampleRaceFirstTimeStart + ((long) (Math.random() * 4000) * lap),   "sample1", "01", Color.RED, 0xFFFFFFFF, null, defaultRaceId));
                allLaps.add(new Lap(sampleRaceFirstTimeStart, lap,  (long) (4000 + (Math.random() * 4000)), sampleRaceFirstTimeStart + ((long) (Math.random() * 4000) * lap),   "sample2", "02", Color.BLUE, 0xFFFFFFFF, null, defaultRaceId));
                allLaps.add(new Lap(sampleRaceFirstTimeStart, lap,  (long) (4000 + (Math.random() * 4000)), sampleRaceFirstTimeStart + ((long) (Math.random() * 4000) * lap),   "sample3", "03", Color.GREEN, 0xFFFFFFFF, null, defaultRaceId));
            }
            getLapDao().insertLaps(allLaps);

            // The second race starts at the current time, about 1000 minutes after the first, and
            // its laps carry the same defaultRaceId as the first race's laps.
            long sampleRaceSecondTimeStart = System.currentTimeMillis();
            race = new Race();
            race.track = locationQuickRace;
            race.startTime = sampleRaceSecondTimeStart;
            race.save();
            allLaps.clear();
            allLaps.add(new Lap (sampleRaceSecondTimeStart,    0, 0, sampleRaceSecondTimeStart + 5000,   "sample1", "01", Color.RED, 0xFFFFFFFF, null, defaultRaceId));
            allLaps.add(new Lap (sampleRaceSecondTimeStart,    0, 0, sampleRaceSecondTimeStart + 5000,   "sample2", "02", Color.BLUE, 0xFFFFFFFF, null, defaultRaceId));
            allLaps.add(new Lap (sampleRaceSecondTimeStart,    0, 0, sampleRaceSecondTimeStart + 5000,   "sample3", "03", Color.GREEN, 0xFFFFFFFF, null, defaultRaceId));

            for (int lap = 1; lap < 13; lap++) {            //  number of laps
                allLaps.add(new Lap(sampleRaceSecondTimeStart, lap,  (long) (4000 + (Math.random() * 4000)), sampleRaceSecondTimeStart + ((long) (Math.random() * 4000) * lap),   "sample1", "01", Color.RED, 0xFFFFFFFF, null, defaultRaceId));
                allLaps.add(new Lap(sampleRaceSecondTimeStart, lap,  (long) (4000 + (Math.random() * 4000)), sampleRaceSecondTimeStart + ((long) (Math.random() * 4000) * lap),   "sample2", "02", Color.BLUE, 0xFFFFFFFF, null, defaultRaceId));
                allLaps.add(new Lap(sampleRaceSecondTimeStart, lap,  (long) (4000 + (Math.random() * 4000)), sampleRaceSecondTimeStart + ((long) (Math.random() * 4000) * lap),   "sample3", "03", Color.GREEN, 0xFFFFFFFF, null, defaultRaceId));
            }
            getLapDao().insertLaps(allLaps);
        }

        AppGlobals.logDebug(":::RoomDB", "locations.size: " + getLocationDao().getAllLocations().size());
        AppGlobals.logDebug(":::RoomDB", "laps.size(): " + getLapDao().getAllLaps().size());

    }

    /**
     * Tries the full name first and then the short name, both with the track type; returns null
     * when neither matches.
     */
    public static Location findLocation (String race_name, String track_type) {
        Location loc = AppGlobals.database.getLocationDao().getLocationByFullName(race_name, track_type);
        if (loc == null)
            loc = AppGlobals.database.getLocationDao().getLocationByName(race_name, track_type);        //  fall back to a lookup by the short name
        if (loc == null)
            return null;

        // Built-ins are marked inactive on the returned object only, nothing is saved; any name
        // containing quick in any case counts, not just quick-race.
        if (loc.name.toLowerCase().contains("quick"))
            loc.active = false;
        if (loc.name.equals("manual-race"))
            loc.active = false;
        if (loc.name.equals("motion-race"))
            loc.active = false;

        // Each racer costs two further lap queries, so loading time grows with the number of
        // racers.
        List<Racer> racers = AppGlobals.database.getRacerDao().findAllByLocation(loc.id);
        for (Racer r: racers) {
            //  only racers with a short display number may be removed
            r.removable = ((r.code.length() < 3));
            r.label = Main3Activity.buildSpannedLabel(r.name, r.code, r.color);
            // Racers are keyed by the label's text, so two racers with the same label leave only
            // the last one in the map.
            loc.racers.put(r.label.toString(), r);
            // raceCount is the size of the list of race starts returned for this name and code
            // pair, not a stored count.
            r.raceCount = AppGlobals.database.getLapDao().getRaceStarts(r.name, r.code).size();
            r.lapCount = AppGlobals.database.getLapDao().countLaps(r.name, r.code);
            AppGlobals.logDebug(":::RoomDB", "racer: " + r.name + " = " + r.raceCount + "/" + r.lapCount);
        }
        return loc;
    }

    /**
     * Returns false without touching the database for a racer that is not removable or whose code
     * has exactly three characters; otherwise deletes the row whose id is racer.number and returns
     * true.
     */
    public static boolean deleteRacer (Racer racer) {
        if (! racer.removable)
            return false;
        if (racer.code.length() == 3)
            return false;

        AppGlobals.database.getRacerDao().deleteById(racer.number);

        return true;
    }

    /**
     * Removes every racer with this location id; the location row itself is not touched.
     */
    public static void deleteRacersByLocation (long id) {
        AppGlobals.database.getRacerDao().deleteByLocation(id);
    }

    /**
     * Deletes the location row only; its racers are not touched by this call.
     */
    public static void deleteLocation (long id) {
        AppGlobals.database.getLocationDao().deleteLocationById(id);
    }

}
