/*
 * One ReservationCache is built at class load, and getInstance hands out that same instance, a
 * BaseCache of Reservation models.
 */
package com.prironia.malta_a2b.framework.caches;

import com.prironia.malta_a2b.framework.models.Reservation;
import com.monkeytechy.framework.caches.BaseCache;

public class ReservationCache extends BaseCache<Reservation>
{
    private static final ReservationCache instance = new ReservationCache();

    public static ReservationCache getInstance()
    {
        return instance;
    }
}
