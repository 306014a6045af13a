package com.selletor.colortrax;

import java.util.List;

/**
 * Lap queries. Implementations decide how the long window values are compared against lap fields.
 */
public interface LapDao {

    void insertLap(Lap lap);


    void insertLaps(List<Lap> laps);


    List<Lap> getLapsByRacer(String racerName);

    List<Lap> getLapsFrom(long beginWindow);

    List<Lap> getLapsBefore(long endWindow);


    List<Lap> getLapsAfter(long beginWindow);


    List<Lap> getLapsAfterLimit(long beginWindow, int fetchLimit);


    List<Lap> getLapsAfterByName(long beginWindow, String racerName);


    List<Lap> getLapsBeforeByName(long endWindow, String racerName);


    List<Lap> getLapsFromByName(long beginWindow, String racerName);


    List<Lap> getAllLaps();


    List<String> getRaceDays();


    /**
     * The raceStart of the latest race, or 0 when no lap is stored.
     */
    long getLatestRaceStart();

    List<Long> getRaceStarts(String racerName, String racerCode);

    /**
     * Counts the laps for one racer name and one racer code together.
     */
    int countLaps(String racerName, String racerCode);



}
