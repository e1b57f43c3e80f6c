/*
 * Captures the driver's current state for offline use: a numeric state code, the car and
 * reservation it refers to and whether it is billable. It can be built from values or from a JSON
 * string, and two helpers group the state codes into driving and reservation states.
 */
package com.prironia.malta_a2b.framework.models.offline;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverState
{
    /**
     * Codes 1 to 5 fall into the two groups tested by isStateReservation and isStateDriving; 0
     * belongs to neither.
     */
    public static final int DRIVER_STATE_UNKNOWN = 0;
    public final static int DRIVER_STATE_RESERVATION = 1;
    public final static int DRIVER_STATE_EXTENSION = 2;
    public final static int DRIVER_STATE_DRIVING_OUTSIDE_POLYGON = 3;
    public final static int DRIVER_STATE_DRIVING_INSIDE_POLYGON = 4;
    public static final int DRIVER_STATE_STOP_OVER = 5;

    private int driverStateId = 0;
    private long carId;
    private long reservationId;
    private boolean isBillable;

    public DriverState(int driverState, long carId, long reservationId)
    {
        this.driverStateId = driverState;
        this.carId = carId;
        this.reservationId = reservationId;
    }

    public DriverState()
    {

    }

    /**
     * Sets only keys that are present and non-null, so absent fields keep their defaults of state
     * 0, ids 0 and not billable; a null or unparseable string leaves all defaults, while a value
     * of the wrong type stops parsing with the fields read before it already set, after the
     * exception is printed.
     */
    public DriverState(String driverState)
    {
        if (driverState == null)
            return;

        try
        {
            JSONObject jsonObject = new JSONObject(driverState);

            if (jsonObject.has("driverStateId") && !jsonObject.isNull("driverStateId"))
            {
                setDriverStateId(jsonObject.getInt("driverStateId"));
            }

            if (jsonObject.has("reservationId") && !jsonObject.isNull("reservationId"))
            {
                setReservationId(jsonObject.getLong("reservationId"));
            }

            if (jsonObject.has("carId") && !jsonObject.isNull("carId"))
            {
                setCarId(jsonObject.getLong("carId"));
            }

            if (jsonObject.has("billable") && !jsonObject.isNull("billable"))
            {
                setBillable(jsonObject.getBoolean("billable"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True for both polygon driving states and for the stop-over state, so a stop-over counts as
     * driving.
     */
    public boolean isStateDriving()
    {
        return driverStateId == DRIVER_STATE_DRIVING_INSIDE_POLYGON ||
                driverStateId == DRIVER_STATE_DRIVING_OUTSIDE_POLYGON ||
                driverStateId == DRIVER_STATE_STOP_OVER;
    }

    /**
     * An extension counts as a reservation as well.
     */
    public boolean isStateReservation()
    {
        return driverStateId == DRIVER_STATE_RESERVATION ||
                driverStateId == DRIVER_STATE_EXTENSION;
    }

    public int getDriverStateId() {
        return driverStateId;
    }

    public void setDriverStateId(int driverState) {
        this.driverStateId = driverState;
    }

    public long getCarId() {
        return carId;
    }

    public void setCarId(long carId) {
        this.carId = carId;
    }

    public long getReservationId() {
        return reservationId;
    }

    public void setReservationId(long reservationId) {
        this.reservationId = reservationId;
    }

    public void setBillable(boolean isBillable) { this.isBillable = isBillable; }

    public boolean isBillable() { return isBillable; }
}
