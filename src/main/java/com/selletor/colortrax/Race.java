/*
 * Keeps one race's live state in memory and stores it through RaceDao: its racers keyed by label,
 * every recorded Lap, and the race-wide fastest and slowest laps. A race is set up with addRacer
 * and started with startRace, which stamps startTime, saves the row and primes each racer. It is
 * then fed one addLap call per detected crossing; reset clears laps and racer counters for a
 * rerun. addLap steps each racer through pace laps at negative lapNumber, a reset lap at 0 and
 * timed laps, and writes the laps of non-hidden racers to the lap DAO.
 */
package com.selletor.colortrax;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Race {

    public             int id;                                                      //  0 lets the database assign a new ID on insert

    public             Location track;
    public             long                 startTime          = 0;                  //  timestamp of first lap
    /**
     * Starts at Long.MAX_VALUE so any real time compares lower; reset restores it.
     */
    public             long                 bestTime           = Long.MAX_VALUE;
    public             int                  lapCount           = 0;
    public             int                  maxLaps            = 12;                 //  number of laps to race
    /**
     * Ordered by insertion and keyed by the label's string; addRacer caps it at four entries.
     */
    public             Map<String, Racer>   racers             = new LinkedHashMap<>(4);
    public             ArrayList<Lap>       laps   = new ArrayList<>(12);

    public             boolean finished;
    long                 stopTime;
    /**
     * Raised when a racer records lap 0 and lowered when it reaches maxLaps.
     */
    int                  runningRacers;
    public             boolean inProgress;
    public             Lap  lastLap;
    public             Racer                leader;
    public             Racer                lastLapRacer;
    public             String               dateText;
    public             String               startTimeText;
    public             String               displayName;
    public             long                 locationId;
    /**
     * Only laps with a positive laptime from non-hidden racers are compared, so lap 0 never
     * qualifies.
     */
    public             Lap fastestLap;
    public             Lap slowestLap;
    public             long averageLaptime;

    public Race () {
    }

    /**
     * Returns null for a pace lap, otherwise the new Lap; racer.timeStamp and lastPassTime must
     * already hold the crossing, since laptime and the pass time are read from them.
     */
    public Lap addLap(Racer racer) {
        racer.lapReady.set(true);
        // The first crossing of any racer starts the race clock if startRace has not set it.
        if(startTime == 0) {
            startTime = racer.timeStamp;
        }
        AppGlobals.logDebug(":::RaceClass", "addLap() : " + racer.name + " : " + racer.lapNumber);
        long laptime = 0;
        // A racer at lapNumber -2 spends two crossings counting up to 0 before anything is
        // recorded.
        if(racer.lapNumber < 0) {
            AppGlobals.logDebug(":::RaceClass","pace lap");
            racer.lapNumber++;
            return null;                           //  PACE LAP
        } else if(racer.lapNumber == 0) {          //  1ST LAP: RESET
            runningRacers++;
            racer.lastLapTime = 0;
            // A startRef of 0 means no start reference yet, so this crossing becomes it;
            // otherwise, as after prepareRacers, the lap mark is the race start.
            if(racer.startRef == 0) {
                racer.startRef = racer.timeStamp;
                racer.lastLapMark = racer.startRef;
                racer.lastPassTime.set(racer.startRef);
            } else {
                racer.lastLapMark = startTime;
                racer.lastPassTime.set(racer.startRef);
            }
            racer.fastestLap = null;
            racer.slowestLap = null;
            racer.averageLap = 0;
            racer.lapReady.set(true);              //  ...allow new laptime
        } else {
            // With lastLapMark 1000 and timeStamp 13500, laptime is 12500; the next lap is then
            // measured from lastPassTime, not from timeStamp.
            laptime = racer.lastLapTime = (racer.timeStamp - racer.lastLapMark);
            racer.lastLapMark = racer.lastPassTime.get();
        }
        Lap l = new Lap(startTime, racer.lapNumber, laptime, racer.lastPassTime.get(), racer.name, racer.code, racer.color, racer.number, racer, locationId);
        double distance = AppGlobals.currentLocation.distance;
        // Speed is computed only when the current location has a positive distance.
        if(distance > 0) {
            l.speed = Main3Activity.calcSpeed(racer.elapsed, racer.timeStamp, distance);
        }
        racer.laps.add(l);                         //  add lap reference to racerClass
        racer.currentLap = l;
        laps.add(l);                               //  add lap to race list
        lastLap = l;
        // With maxLaps 12 the racer finishes on the crossing recorded as lap 12; a maxLaps of 0 or
        // below never finishes a racer here.
        if(racer.lapNumber >= maxLaps && maxLaps > 0) {  //  end event when maxLaps
            racer.lapReady.set(false);
            racer.finishedFlag = true;
            runningRacers--;
        }
        if(laptime > 0 && !racer.hidden) {
            if (fastestLap == null)
                fastestLap = l;
            if (laptime < fastestLap.laptime)
                fastestLap = l;
            if (racer.fastestLap == null)
                racer.fastestLap = l;
            if (laptime < racer.fastestLap.laptime)
                racer.fastestLap = l;
            if (slowestLap == null)
                slowestLap = l;
            if (laptime > slowestLap.laptime)
                slowestLap = l;
            if (racer.slowestLap == null)
                racer.slowestLap = l;
            if (laptime > racer.slowestLap.laptime)
                racer.slowestLap = l;
            // Only the timed-lap branch yields a laptime above 0, so lapNumber is at least 1 here;
            // 60000 ms since startRef at lap 5 gives 12000.
            racer.averageLap = ((racer.timeStamp - racer.startRef) / racer.lapNumber);
            AppGlobals.logDebug(":::RaceClass", "racer.averageLaptime: " + racer.averageLap);

            if (lapCount > 0) {
                // Averaged over wall-clock time since startTime, and skipped while lapCount is 0
                // to avoid division by zero.
                averageLaptime = (System.currentTimeMillis() - startTime) / lapCount;
            }
            AppGlobals.logDebug(":::RaceClass", "averageLaptime: " + averageLaptime);
        }
        // Hidden racers keep their laps in memory, but none are written to the database.
        if (!racer.hidden) AppGlobals.database.getLapDao().insertLap(l);
        // Incremented after the Lap is built, so the Lap keeps the number it was recorded under.
        racer.lapNumber++;
        return l;
    }

    /**
     * Each racer's startRef returns to 0, so its next lap 0 takes a fresh start reference; maxLaps
     * is clamped to 99.
     */
    public void reset(){
        lapCount = 0;
        startTime = 0;
        lastLapRacer = null;
        leader = null;
        bestTime = Long.MAX_VALUE;
        runningRacers = 0;
        fastestLap = null;
        slowestLap = null;
        laps.clear();
        if(maxLaps > 99) maxLaps = 99;

        for(Racer r : racers.values()) {
            r.lapReady.set(false);
            r.finishedFlag = false;
            r.lapNumber = 0;
            r.running.set(false);
            r.fastestLap = null;
            r.slowestLap = null;
            r.averageLap = 0;
            r.lastLapMark = 0;
            r.lastLapTime = 0;
            r.laps.clear();
            r.currentLap = null;
            r.pending = false;
            r.startRef = 0;
        }

    }

    public void save() {
        // Formatted in the device's default locale and time zone; dateText must use the same
        // pattern as the other constructor, because days are grouped and looked up by exact text.
        dateText = new SimpleDateFormat("E, MMM d, yyyy").format(startTime);
        startTimeText = new SimpleDateFormat("h:mm:ss a").format(startTime);
        displayName = new SimpleDateFormat("h:mm:ss a").format(startTime);
        // A race with no track takes the current location's id.
        if(track != null) {
            locationId = track.id;
        } else {
            locationId = AppGlobals.currentLocation.id;
        }
        AppGlobals.logDebug(":::RaceClass", "race save: " + this.toString());
        AppGlobals.database.getRaceDao().insert(this);
    }

    public String toString() {
        return displayName;
    }

    /**
     * Builds a race from a timestamp; a null name falls back to the formatted start time.
     */
    public Race (long timestamp, String name, long locationId) {
        startTime = timestamp;
        dateText = new SimpleDateFormat("E, MMM d, yyyy").format(timestamp);
        startTimeText = new SimpleDateFormat("h:mm:ss a").format(timestamp);
        if(name == null) displayName = new SimpleDateFormat("h:mm:ss a").format(timestamp);
        else displayName = name;
        this.locationId = locationId;
    }

    public boolean addRacer(final Racer racer) {
        // racer.label must already be set, because the uniqueness check reads it before it is
        // rebuilt below.
        if (racers.containsKey(racer.label.toString())) return false;                                     //  ensure unique label
        if (racers.size() >= 4) return false;                                           //  max 4 racers
        // Two to the power of the current count plus one: the first racer gets 2, the second 4,
        // the third 8 and the fourth 16.
        racer.channelMask = (int) Math.pow(2, racers.size() + 1);
        racer.label = Main3Activity.buildSpannedLabel(racer.name, racer.code, racer.color);
        racer.blinker = new Runnable() {
            @Override
            public void run() {
                Main3Activity.processRacerUI(racer);
            }
        };
        racer.lapNumber = 0;
        racer.lastLapTime = 0;
        racer.contrastColor = Main3Activity.contrastColor(racer.color);
        racer.dimColor = Main3Activity.dimColor(racer.color, 0.5f);

        racers.put(racer.label.toString(), racer);

        return true;
    }

    public void prepareRacers() {
        for(Racer r : racers.values()) {
            //  manual and remote link modes record lap 0 at race start
            if(Main3Activity.runMode == Main3Activity.RunMode.mode_manual || Main3Activity.runMode == Main3Activity.RunMode.mode_remotelink) {
                // startRef equals startTime, so addLap records lap 0 with startRef already set
                // and the first lap is measured from the race start.
                r.timeStamp = r.startRef = startTime;
                this.addLap(r);
            } else r.lapReady.set(true);
            r.finishedFlag = false;
        }
    }

    /**
     * startTime is set first so that save formats the right date, and save runs before
     * prepareRacers so that laps recorded there get the saved locationId.
     */
    public void startRace(long timeStamp) {
        startTime = timeStamp;
        save();
        prepareRacers();
    }

}
