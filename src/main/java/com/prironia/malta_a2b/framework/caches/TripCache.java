/*
 * A single TripCache is created at class load, and getInstance returns it, which
 * Trip.getInstanceOfCache also does.
 */
package com.prironia.malta_a2b.framework.caches;

import com.prironia.malta_a2b.framework.models.Trip;
import com.monkeytechy.framework.caches.BaseCache;

public class TripCache extends BaseCache<Trip>
{
    private static final TripCache instance = new TripCache();

    public static TripCache getInstance()
    {
        return instance;
    }
}
