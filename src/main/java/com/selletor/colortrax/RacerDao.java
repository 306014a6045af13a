package com.selletor.colortrax;

import java.util.List;

/**
 * Racer table access; rows are found by race ID, name and code.
 */
public interface RacerDao {

    long insert(Racer racer);

    Racer findRacer(long raceID, String name, String code);

    List<Racer> findAllByRace(long raceID);

    void deleteById(int id);

    void deleteByRace(long id);

    void update(Racer r);

}
