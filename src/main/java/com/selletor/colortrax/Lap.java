/*
 * Holds one recorded lap: its racer, position, lap time and end time, plus a formatted date; a lap
 * can also be only a text label for display. The full constructor fills the data fields, and the
 * String constructor fills just the label.
 */
package com.selletor.colortrax;

import java.text.SimpleDateFormat;

public class Lap {

    public int sequence;
    public long timestamp;
    public int position;
    public long laptime;
    public long locationId;
    public long endTime;
    public String racerName;
    public String racerCode;
    public int racerColor;
    public int racerId;
    public int lapNumber;
    public String label;
    public String dateText;

    public Lap() {
    }

    @Override
    public String toString() {
        // Labelled laps display only their label, and data laps display as "name : position :
        // laptime:ms".
        if (label == null) {
            return this.racerName + " : " + this.position + " : laptime:" + this.laptime;
        } else {
            return label;
        }
    }

    Racer racer;
    float speed = 0;

    public Lap(long timestamp, int position, long laptime, long endTime, String name, String racerCode, int racerColor, int racerId, Racer racer, long locationId) {
        this.timestamp = timestamp;
        this.position = position;
        this.laptime = laptime;
        this.racerName = name;
        this.racerCode = racerCode;
        this.racerColor = racerColor;
        this.racerId = racerId;
        this.locationId = locationId;
        this.endTime = endTime;
        this.racer = racer;
        // Formats the timestamp in the default locale, for example "Tue, Mar 5, 2024"; speed
        // always starts at 0.
        dateText = new SimpleDateFormat("E, MMM d, yyyy").format(timestamp);
        speed = 0;
    }

    /**
     * A label-only lap leaves every numeric field at 0 and racerName null.
     */
    public Lap(String s) {
        this.label = s;
    }

}
