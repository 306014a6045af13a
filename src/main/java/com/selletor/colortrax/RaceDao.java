/*
 * Declares the race table queries and insert implemented by RaceDaoImpl.
 */
package com.selletor.colortrax;

import java.util.List;

public interface RaceDao {

    List<Race> findGroupedByDate();

    List<Race> findSince(long timeStamp);

    List<Race> findByDate(String dateGroup);

    void insert(Race race);

}
