/*
 * Caches marker icons in two maps, one keyed by parking id and one by car id, behind a single
 * eagerly built instance. Every read and write synchronizes on that instance, so threads drawing
 * markers can share it. No entry is ever removed, and saving an id a second time replaces its
 * icon.
 */
package com.prironia.malta_a2b.framework.caches;

import com.google.android.gms.maps.model.BitmapDescriptor;

import java.util.HashMap;

/**
 * Marker icons already drawn, by parking id and by car id. A miss gives null.
 */
public class MapMarkerCache
{
    private static final MapMarkerCache instance = new MapMarkerCache();

    private final HashMap<Long, BitmapDescriptor> parkingBitmaps = new HashMap<>();
    private final HashMap<Long, BitmapDescriptor> carBitmaps = new HashMap<>();

    public static MapMarkerCache getInstance()
    {
        return instance;
    }

    public synchronized BitmapDescriptor retrieveParkingBitmapFromCache(Long parkingId)
    {
        return parkingBitmaps.get(parkingId);
    }

    public synchronized void saveParkingBitmapToCache(Long parkingId, BitmapDescriptor bitmap)
    {
        parkingBitmaps.put(parkingId, bitmap);
    }

    public synchronized BitmapDescriptor retrieveCarBitmapFromCache(Long carId)
    {
        return carBitmaps.get(carId);
    }

    public synchronized void saveCarBitmapToCache(Long carId, BitmapDescriptor bitmap)
    {
        carBitmaps.put(carId, bitmap);
    }
}
