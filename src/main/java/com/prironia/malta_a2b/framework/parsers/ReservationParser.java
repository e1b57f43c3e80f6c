/*
 * Builds a Reservation from a cached instance and copies dates, status, car id, trips, time and
 * cost totals, start and end addresses, elapsed and remaining times, coordinates, and member and
 * driver ids. Actual start and end dates take precedence over scheduled ones. Nested trips are
 * parsed by TripParser.
 */
package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.models.Reservation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationParser extends AutoTelGeneralParser<Reservation> {

    public Reservation parseToSingle(JSONObject jsonObject) throws JSONException
    {
        // Keys missing here are never written, so every field absent from this payload keeps the
        // value the returned reservation already had.
        Reservation reservation = getObjectFromCache(jsonObject);
        // "startDate" is read only when "actualStartDate" is absent or null. Unreadable date text
        // yields the epoch or a partly read date, never null.
        if (hasAndNotNull(jsonObject, "actualStartDate")) {
            reservation.setStartDate(safeParseDate(jsonObject, "actualStartDate"));
        }
        else
        {
            if (hasAndNotNull(jsonObject, "startDate")) {
                reservation.setStartDate(safeParseDate(jsonObject, "startDate"));
            }
        }
        // The end date follows the same rule: the actual date first, then the scheduled date.
        if (hasAndNotNull(jsonObject, "actualEndDate")) {
            reservation.setEndDate(safeParseDate(jsonObject, "actualEndDate"));
        }
        else
        {
            if (hasAndNotNull(jsonObject, "endDate")) {
                reservation.setEndDate(safeParseDate(jsonObject, "endDate"));
            }
        }
        if (hasAndNotNull(jsonObject, "reservationStatusId")) {
            reservation.setReservationStatusId(safeParseLong(jsonObject, "reservationStatusId"));
        }
        if (hasAndNotNull(jsonObject, "begin")) {
            reservation.setBegin(safeParseDate(jsonObject, "begin"));
        }
        if (hasAndNotNull(jsonObject, "startUsedDate")) {
            reservation.setStartUsedDate(safeParseDate(jsonObject, "startUsedDate"));
        }
        if (hasAndNotNull(jsonObject, "carId")) {
            reservation.setCarId(safeParseLong(jsonObject, "carId"));
        }
        if (hasAndNotNull(jsonObject, "tripsList")) {
            // A new TripParser reads "tripsList" on each call. The ArrayList cast throws
            // ClassCastException if parseToList returns another List type.
            reservation.setTrips((ArrayList) (new TripParser()).parseToList(jsonObject.getJSONArray("tripsList")));
        }
        if (hasAndNotNull(jsonObject, "drivingOutsidePolygonTotalTime")) {
            reservation.setTotalTimeDrivingOutsidePolygonInSec(safeParseInt(jsonObject, "drivingOutsidePolygonTotalTime"));
        }
        if (hasAndNotNull(jsonObject, "drivingWithinPolygonTotalTime")) {
            reservation.setTotalTimeDrivingInsidePolygonInSec(safeParseInt(jsonObject, "drivingWithinPolygonTotalTime"));
        }
        if (hasAndNotNull(jsonObject, "stopOverTotalTime")) {
            reservation.setTotalTimeStopOverInSec(safeParseInt(jsonObject, "stopOverTotalTime"));
        }
        if (hasAndNotNull(jsonObject, "extensionTotalCost")) {
            // The double read of the same key below runs next and replaces this value.
            reservation.setTotalCostExtension(safeParseInt(jsonObject, "extensionTotalCost").intValue());
        }
        if (hasAndNotNull(jsonObject, "extensionTotalCost")) {
            // This value is the one that stays for the extension cost.
            reservation.setTotalCostExtension(safeParseDouble(jsonObject, "extensionTotalCost"));
        }
        if (hasAndNotNull(jsonObject, "drivingWithinPolygonTotalCost")) {
            reservation.setTotalCostInsidePolygon(safeParseDouble(jsonObject, "drivingWithinPolygonTotalCost"));
        }
        if (hasAndNotNull(jsonObject, "drivingOutsidePolygonTotalCost")) {
            reservation.setTotalCostOutsidePolygon(safeParseDouble(jsonObject, "drivingOutsidePolygonTotalCost"));
        }
        if (hasAndNotNull(jsonObject, "stopOverTotalCost")) {
            reservation.setTotalCostStopOver(safeParseDouble(jsonObject, "stopOverTotalCost"));
        }
        // The overall cost comes from "cost". It is not computed from the three part totals above.
        if (hasAndNotNull(jsonObject, "cost")) {
            reservation.setTotalCost(safeParseDouble(jsonObject, "cost"));
        }
        if (hasAndNotNull(jsonObject, "invoiceURL")) {
            reservation.setInvoiceURL(safeParseString(jsonObject, "invoiceURL"));
        }
        if (hasAndNotNull(jsonObject, "begin")) {
            reservation.setBegin(safeParseDate(jsonObject, "begin"));
        }
        if (hasAndNotNull(jsonObject, "startAddress")) {
            // The start and end addresses each become a map keyed by language id, or a single
            // entry 0 when the value is a plain string.
            reservation.setStartAddresses(safeParseAddress(jsonObject, "startAddress"));
        }
        if (hasAndNotNull(jsonObject, "endAddress")) {
            reservation.setEndAddresses(safeParseAddress(jsonObject, "endAddress"));
        }
        if (hasAndNotNull(jsonObject, "stopOverElapsedTime")) {
            // The elapsed and remaining times are stored as received longs, with no unit
            // conversion here.
            reservation.setStopOverElapsedTime(safeParseLong(jsonObject, "stopOverElapsedTime"));
        }
        if (hasAndNotNull(jsonObject, "elapsedTime")) {
            reservation.setElapsedTime(safeParseLong(jsonObject, "elapsedTime"));
        }
        if (hasAndNotNull(jsonObject, "remainingTime")) {
            reservation.setRemainingTime(safeParseLong(jsonObject, "remainingTime"));
        }
        if (hasAndNotNull(jsonObject, "startLatitude")) {
            reservation.setStartLatitude(safeParseDouble(jsonObject, "startLatitude"));
        }
        if (hasAndNotNull(jsonObject, "startLongitude")) {
            reservation.setStartLongitude(safeParseDouble(jsonObject, "startLongitude"));
        }
        if (hasAndNotNull(jsonObject, "endLatitude")) {
            reservation.setEndLatitude(safeParseDouble(jsonObject, "endLatitude"));
        }
        if (hasAndNotNull(jsonObject, "endLongitude")) {
            reservation.setEndLongitude(safeParseDouble(jsonObject, "endLongitude"));
        }
        if (hasAndNotNull(jsonObject, "memberId")) {
            reservation.setMemberId(safeParseLong(jsonObject, "memberId"));
        }
        // The driver id has its own field, separate from the member id, and neither is filled from
        // the other.
        if (hasAndNotNull(jsonObject, "driverId")) {
            reservation.setDriverId(safeParseLong(jsonObject, "driverId"));
        }

        return reservation;
    }

	@Override
	protected Class getType()
	{
		return Reservation.class;
	}
}
