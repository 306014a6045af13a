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


    List<String> getRacerNames();


    /**
     * Returns a long, so the count is not narrowed to int.
     */
    long getTotalLaps();

    List<Long> getLapTimes(String racename, String scrapbookName);

    /**
     * Counts the laps for one racer name and one scrapbook name together.
     */
    int countLaps(String racerName, String scrapbookName);



}
