/*
 * Declares racer storage: an insert returning a long, a lookup by location, name and code, a
 * per-location listing, deletes and an update.
 */
package com.selletor.colortrax;

import java.util.List;

public interface RacerDao {

    long insert(Racer racer);

    Racer findRacer(long locationId, String name, String code);

    List<Racer> findAllByLocation(long locationId);

    void deleteById(int id);

    void deleteByLocation(long id);

    void update(Racer r);

}
