package com.prironia.malta_a2b.framework.models;

import com.prironia.malta_a2b.framework.caches.TripCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

/**
 * One part of a reservation. Type ids: 0 extension, 1 driving outside the service area, 2 driving
 * inside it, 3 stop-over.
 */
public class Trip extends BaseModel
{
    private int tripTypeId;

    public int getTripTypeId()
    {
        return tripTypeId;
    }

    public void setTripTypeId(int tripTypeId)
    {
        this.tripTypeId = tripTypeId;
    }

    @Override
    public BaseCache getInstanceOfCache()
    {
        return TripCache.getInstance();
    }

    @Override
    protected Class getType()
    {
        return Trip.class;
    }
}
