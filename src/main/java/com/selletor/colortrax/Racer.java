/*
 * Holds one racer's identity fields, marked @Expose for Gson: id, name, code, color, pit and group
 * indexes, number and hidden flag. Alongside them sit display values and the live timing state
 * that Race.addLap reads and advances. register inserts the racer through RacerDao, and unregister
 * writes it back with update. The full constructor derives dimColor at 0.8 and the label;
 * Race.addRacer later rebuilds both, dimming at 0.5.
 */
package com.selletor.colortrax;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class Racer {

    @com.google.gson.annotations.Expose
    public           long id;
    /**
     * Points at this object; the constructor's blinker passes it to processRacerUI.
     */
    public           Racer self;
    public           CharSequence label;                       //  spanned label
    @com.google.gson.annotations.Expose
    public           String               name;
    @com.google.gson.annotations.Expose
    public           String               code;
    @com.google.gson.annotations.Expose
    public           int color;
    public           int                  dimColor;
    @com.google.gson.annotations.Expose
    public           byte                 pitIndex;
    @com.google.gson.annotations.Expose
    public           byte                 groupIndex;
    public           long                 startRef;                 //  timestamp at lap 0
    public           Runnable             blinker;
    public           Lap currentLap;
    /**
     * Below 0 counts pace laps and 0 is the reset lap; Race.addLap advances it after each
     * crossing.
     */
    public           int                  lapNumber;
    public           long                 lastLapTime;
    /**
     * Start of the current lap; addLap subtracts it from timeStamp to get the laptime.
     */
    public           long                 lastLapMark;
    public           long                 totalTime;
    public           boolean              selected;
    public           boolean              enabled;
    public           boolean              active           = true;
    public           boolean              inPits;
    public           List<Lap>            lapHistory;
    public          Lap fastestLap;
    public          Lap slowestLap;

    public           int                  contrastColor;
    public           int                  channelMask;              //  ch1: 2, ch2: 4, ch3: 8, ch4: 16

    @com.google.gson.annotations.Expose
    public           int number;
    public           AtomicBoolean running = new AtomicBoolean(false);
    public           boolean              finishedFlag     = false;
    /**
     * Set true at lap 0 and by prepareRacers outside manual and remote link modes; cleared when
     * the racer finishes and by Race.reset.
     */
    public           AtomicBoolean lapReady = new AtomicBoolean(false);
    public  boolean lapOpen = false;
    /**
     * Crossing time that addLap reads for startRef, laptime and the average.
     */
    public  long    timeStamp = 0;
    public  long    elapsed = 0;
    /**
     * Race.addLap uses this as each Lap's pass time and moves lastLapMark to it.
     */
    public  AtomicLong lastPassTime = new AtomicLong(0);                 //  actual time passed pad
    public  List<Map.Entry<Integer, Integer>> quantizedColors;
    /**
     * Laps of hidden racers are not saved and are skipped for fastest, slowest and averages.
     */
    @com.google.gson.annotations.Expose
    public           boolean              hidden = false; //  filter laps

    public ArrayList<Lap> laps = new ArrayList<>(8);
    /** RoomDB.findLocation clears it for the racers whose code is too long to remove. */
    public boolean removable = true;
    public int raceCount;
    public int lapCount;

    public void register() {
        AppGlobals.database.getRacerDao().insert(this);
    }

    public void unregister() {
        // Writes the current state back with update instead of deleting the row.
        AppGlobals.database.getRacerDao().update(this);
    }


    boolean pending;
    int countA;
    int countB;
    int countC;
    int pitCount            = 0;
    int sectorCount         = 0;

    /**
     * (timeStamp - startRef) divided by lapNumber, recomputed on each timed lap.
     */
    long averageLap;

    public Racer() {
    }

    public String toString(){
        // Code "7" with name "Blue" gives "7 Blue".
        return code + " " + name;
    }

    /**
     * lapNumber starts at 0, so the first addLap is the reset lap with no pace laps before it.
     */
    public Racer(String name, String code, int color, byte pitIndex, byte groupIndex, long id) {
        this.name = name;
        this.code = code;
        this.color = color;
        this.pitIndex = pitIndex;
        this.groupIndex = groupIndex;
        this.id = id;
        lapNumber = 0;
        dimColor = Main3Activity.dimColor(this.color, 0.8f);
        label = Main3Activity.buildSpannedLabel(name, code, color);
        self = this;
        lapReady.set(false);
        finishedFlag = false;
        lastPassTime = new AtomicLong(0);
        running = new AtomicBoolean(false);
        blinker = new Runnable() {
            @Override
            public void run() {
                Main3Activity.processRacerUI(self);
            }
        };
        currentLap = null;
        lastLapTime = 0;
        hidden = false;
        active = true;
        pitCount = 0;
        sectorCount = 0;
        startRef = 0;
        averageLap = 0;
    }


}
