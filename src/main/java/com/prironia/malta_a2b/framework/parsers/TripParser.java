/*
 * Builds a Trip from JSON by taking the cached instance from getObjectFromCache, then setting
 * tripTypeId only when that key is present and not null.
 */
package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.models.Trip;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a Trip of a reservation's "tripsList", cached by "id".
 */
public class TripParser extends AutoTelGeneralParser<Trip> {

    public Trip parseToSingle(JSONObject jsonObject) throws JSONException {
        Trip trip = getObjectFromCache(jsonObject);

        // A missing or null tripTypeId leaves the trip's current value untouched.
        if (hasAndNotNull(jsonObject, "tripTypeId")) {
            trip.setTripTypeId(safeParseInt(jsonObject, "tripTypeId"));
        }

        return trip;
    }

    @Override
    protected Class getType() {
        return Trip.class;
    }
}
