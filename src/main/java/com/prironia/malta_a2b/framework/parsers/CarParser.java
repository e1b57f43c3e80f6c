/*
 * Builds a Car from one JSON object. The instance comes from getObjectFromCache, keyed by "carId".
 * After that, only fields whose keys are present and non-null are written, so any field missing
 * from the payload keeps whatever the returned Car already held. Latitude and longitude each
 * prefer the live key and fall back to the last-reported key. The nickname accepts two spellings
 * of its key.
 */
package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.models.Car;

import org.json.JSONException;
import org.json.JSONObject;

public class CarParser extends AutoTelGeneralParser<Car>
{

    public Car parseToSingle(JSONObject jsonObject) throws JSONException
    {
        // When "carId" is missing or null, the cache lookup gets a null key instead of a parsed
        // id.
        Car car = getObjectFromCache(jsonObject, (hasAndNotNull(jsonObject, "carId") ? safeParseLong(jsonObject, "carId") : null));

        if (hasAndNotNull(jsonObject, "parkingAddress"))
        {
            // safeParseString turns the literal text "null" into "", so the parking address can
            // become an empty string.
            car.setParkingAddress(safeParseString(jsonObject, "parkingAddress"));
        }
        if (hasAndNotNull(jsonObject, "address"))
        {
            // An array of {languageId, text} entries gives a map keyed by language id; a plain
            // string is stored under key 0.
            car.setAddresses(safeParseAddress(jsonObject, "address"));
        }
        if (hasAndNotNull(jsonObject, "licencePlate"))
        {
            car.setLicencePlate(safeParseString(jsonObject, "licencePlate"));
        }
        if (hasAndNotNull(jsonObject, "latitude"))
        {
            car.setLat(safeParseDouble(jsonObject, "latitude"));
        }
        else
        {
            // The last-reported value is read only when "latitude" is absent or null, so a live
            // coordinate always wins.
            if (hasAndNotNull(jsonObject, "lastReportedLatitude"))
            {
                car.setLat(safeParseDouble(jsonObject, "lastReportedLatitude"));
            }
        }
        if (hasAndNotNull(jsonObject, "longitude"))
        {
            car.setLng(safeParseDouble(jsonObject, "longitude"));
        }
        else
        {
            if (hasAndNotNull(jsonObject, "lastReportedLongitude"))
            {
                car.setLng(safeParseDouble(jsonObject, "lastReportedLongitude"));
            }
        }
        if (hasAndNotNull(jsonObject, "nickname"))
        {
            car.setNickname(safeParseString(jsonObject, "nickname"));
        }
        // This runs after the "nickname" check, so when both spellings are present the "nickName"
        // value is the one kept.
        if (hasAndNotNull(jsonObject, "nickName"))
        {
            car.setNickname(safeParseString(jsonObject, "nickName"));
        }
        if (hasAndNotNull(jsonObject, "lastFuelPercentage"))
        {
            car.setLastFuelPercentage(safeParseDouble(jsonObject, "lastFuelPercentage"));
        }
        if (hasAndNotNull(jsonObject, "estimatedDistance"))
        {
            car.setEstimatedDistance(safeParseDouble(jsonObject, "estimatedDistance"));
        }
        return car;
    }

    @Override
    protected Class getType()
    {
        return Car.class;
    }
}
