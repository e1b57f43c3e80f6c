/*
 * Holds one static ParkingCache, built eagerly at class load, and getInstance returns that same
 * BaseCache of Parking.
 */
package com.prironia.malta_a2b.framework.caches;

import com.prironia.malta_a2b.framework.models.Parking;
import com.monkeytechy.framework.caches.BaseCache;

public class ParkingCache extends BaseCache<Parking>
{
    private static final ParkingCache instance = new ParkingCache();

    public static ParkingCache getInstance()
    {
        return instance;
    }
}
