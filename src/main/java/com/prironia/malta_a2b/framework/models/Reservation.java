/*
 * Holds one reservation's server data (status, dates, car, cost and time totals, trips, addresses)
 * and is cached through ReservationCache. The action methods chain asynchronous server requests
 * through callbacks. endSession and stopOver each finish by calling reloadReservation, which
 * requests the driver's active reservations, then this reservation, then the car if none is known,
 * before calling onSuccess. checkIfCanEndSession reloads the car and compares its position with a
 * given location. isActive and getExpirationTimeState derive their answers from the dates,
 * remainingTime, extraTimeDate and the current user's driver state.
 */
package com.prironia.malta_a2b.framework.models;

import android.location.Location;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.framework.caches.CarCache;
import com.prironia.malta_a2b.framework.caches.ReservationCache;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.serverapi.cars.ApiGetCar;
import com.prironia.malta_a2b.framework.serverapi.cars.ApiSendMessage;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiEndTripService;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiGetActiveDriverReservations;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiGetReservationService;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiStopOverService;
import com.prironia.malta_a2b.framework.utils.Log;
import com.google.android.gms.maps.model.LatLng;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.monkeytechy.framework.models.BaseModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Reservation extends BaseModel {
    /**
     * Status codes compared against reservationStatusId, which is a long, so the int constants
     * widen in each comparison.
     */
    public static final int kReservationStatusPending = 0;
    public static final int kReservationStatusApproved = 1;
    public static final int kReservationStatusNotApproved = 2;
    public static final int kReservationStatusActive = 3;
    public static final int kReservationStatusEnded = 4;
    public static final int kReservationStatusCanceled = 5;
    public static final int kReservationStatusIrregular = 6;
    public static final int kReservationStatusClosed = 7;
    /**
     * Metres, because Location.distanceBetween reports its result in metres; checkIfCanEndSession
     * allows ending only within this distance when the GPS sensor setting is on.
     */
    private static final float MINIMUM_CAR_DIST = 80;

    public void setExtraTimeDate(Date extraTimeDate) {
        this.extraTimeDate = extraTimeDate;
    }

    /**
     * Chosen by getExpirationTimeState from remainingTime and extraTimeDate; the checks run from
     * TIME_OUT down to NORMAL, and the first match wins.
     */
    public enum ReservationExpirationTimeState {
        STATE_NORMAL,
        STATE_TIME_ABOUT_TO_RUN_OUT,
        STATE_ABOUT_TO_CANCEL,
        STATE_TIME_OUT,
        STATE_EXTRA_TIME
    }

    private Date begin;
    private Date startDate;
    private Date endDate;
    private long carId;
    private Car car;
    private boolean isActive;
    private long reservationStatusId;
    private int totalTimeDrivingInsidePolygonInSec;
    private int totalTimeDrivingOutsidePolygonInSec;
    private int totalTimeStopOverInSec;
    private ArrayList<Trip> trips;
    private Date startUsedDate;
    /**
     * Marks when extra time was granted; getExpirationTimeState reports EXTRA_TIME for 5000 ms
     * after it, then nulls it once NORMAL is returned.
     */
    private Date extraTimeDate;
    private double totalCostExtension;
    private double totalCostInsidePolygon;
    private double totalCostOutsidePolygon;
    private double totalCostStopOver;
    private double totalCost;
    private String invoiceURL;
    private double startLatitude;
    private double startLongitude;
    private double endLatitude;
    private double endLongitude;
    private long memberId;
    private long driverId;
    /**
     * Keyed 0 for right-to-left display and 1 otherwise, matching the keys getStartAddress and
     * getEndAddress look up.
     */
    private HashMap<Integer, String> startAddresses;
    private HashMap<Integer, String> endAddresses;
    private long elapsedTime;
    private long remainingTime;
    private long stopOverElapsedTime;
    private Trip activeTrip;


    /**
     * The last element of trips counts as the active trip; a null or empty list gives null.
     */
    public Trip getActiveTrip() {
        if (getTrips() == null || getTrips().size() == 0)
            return null;
        return getTrips().get(trips.size() - 1);
    }

    @Override
    public BaseCache getInstanceOfCache() {
        return ReservationCache.getInstance();
    }

    @Override
    protected Class getType() {
        return Reservation.class;
    }

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public long getCarId() {
        return carId;
    }

    public void setCarId(long carId) {
        this.carId = carId;
    }

    public long getReservationStatusId() {
        return reservationStatusId;
    }

    public void setReservationStatusId(long reservationStatusId) {
        this.reservationStatusId = reservationStatusId;
    }

    public int getTotalTimeDrivingInsidePolygonInSec() {
        return totalTimeDrivingInsidePolygonInSec;
    }

    public void setTotalTimeDrivingInsidePolygonInSec(int totalTimeDrivingInsidePolygonInSec) {
        this.totalTimeDrivingInsidePolygonInSec = totalTimeDrivingInsidePolygonInSec;
    }

    public int getTotalTimeDrivingOutsidePolygonInSec() {
        return totalTimeDrivingOutsidePolygonInSec;
    }

    public void setTotalTimeDrivingOutsidePolygonInSec(int totalTimeDrivingOutsidePolygonInSec) {
        this.totalTimeDrivingOutsidePolygonInSec = totalTimeDrivingOutsidePolygonInSec;
    }

    public int getTotalTimeStopOverInSec() {
        return totalTimeStopOverInSec;
    }

    public void setTotalTimeStopOverInSec(int totalTimeStopOverInSec) {
        this.totalTimeStopOverInSec = totalTimeStopOverInSec;
    }


    /**
     * A match between the current user's driver-state reservation id and this id makes the
     * reservation active whatever its dates or status. Otherwise startDate and endDate must be
     * non-null for the date test. The isActive field stored by setActive is not read here.
     */
    public boolean isActive() {
        if (UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getDriverState() != null &&
                UserManager.getInstance().getCurrentUser().getDriverState().getReservationId() == getId().longValue())
           return true;
        else
        // starts within the next 15 minutes (900000 ms), not yet ended, and pending or active
        return  startDate.before(new Date(new Date().getTime() + 900000L)) && endDate.after(new Date()) && (reservationStatusId == kReservationStatusActive || reservationStatusId == kReservationStatusPending);
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public Car getCar() {
        if (car == null && carId != 0)
            car = CarCache.getInstance().getObjectById(carId);
        return car;
    }

    public void setCar(Car car) {
        this.car = car;
    }

    /**
     * The thresholds are in the units of remainingTime as set from outside. Example: 90 gives
     * TIME_ABOUT_TO_RUN_OUT and 20 gives ABOUT_TO_CANCEL. With 500 and extraTimeDate 3000 ms ago
     * the result is EXTRA_TIME; 6000 ms ago it falls through, clears extraTimeDate and returns
     * NORMAL.
     */
    public ReservationExpirationTimeState getExpirationTimeState() {
        long remainingTime = this.getRemainingTime();
        if (remainingTime <= 0) {
            return ReservationExpirationTimeState.STATE_TIME_OUT;
        } else if (remainingTime <= 30) {
            return ReservationExpirationTimeState.STATE_ABOUT_TO_CANCEL;
        } else if (remainingTime <= 120) {
            return ReservationExpirationTimeState.STATE_TIME_ABOUT_TO_RUN_OUT;
        } else if (extraTimeDate != null && new Date().getTime() - extraTimeDate.getTime() <= 5000L) {
            return ReservationExpirationTimeState.STATE_EXTRA_TIME;
        }
        // Only reached when no other state applies, so a stale extra-time mark is dropped and
        // later calls skip the EXTRA_TIME check.
        extraTimeDate = null;
        return ReservationExpirationTimeState.STATE_NORMAL;
    }


    public ArrayList<Trip> getTrips() {
        return trips;
    }

    public void setTrips(ArrayList<Trip> trips) {
        this.trips = trips;
    }

    public Date getStartUsedDate() {
        return startUsedDate;
    }

    public void setStartUsedDate(Date startUsedDate) {
        this.startUsedDate = startUsedDate;
    }

    public double getTotalCostExtension() {
        return totalCostExtension;
    }

    public void setTotalCostExtension(double totalCostExtension) {
        this.totalCostExtension = totalCostExtension;
    }

    public double getTotalCostInsidePolygon() {
        return totalCostInsidePolygon;
    }

    public void setTotalCostInsidePolygon(double totalCostInsidePolygon) {
        this.totalCostInsidePolygon = totalCostInsidePolygon;
    }

    public double getTotalCostOutsidePolygon() {
        return totalCostOutsidePolygon;
    }

    public void setTotalCostOutsidePolygon(double totalCostOutsidePolygon) {
        this.totalCostOutsidePolygon = totalCostOutsidePolygon;
    }

    public double getTotalCostStopOver() {
        return totalCostStopOver;
    }

    public void setTotalCostStopOver(double totalCostStopOver) {
        this.totalCostStopOver = totalCostStopOver;
    }

    public double getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(double totalCost) {
        this.totalCost = totalCost;
    }

    public String getInvoiceURL() {
        return invoiceURL;
    }

    public void setInvoiceURL(String invoiceURL) {
        this.invoiceURL = invoiceURL;
    }


    /**
     * Only the Ended status counts; Closed or Irregular reservations return false.
     */
    public boolean wasUsed() {
        return reservationStatusId == kReservationStatusEnded;
    }

    public boolean wasCanceled() {
        return reservationStatusId == kReservationStatusCanceled;
    }

    /**
     * The door-lock request goes first, but its success and failure callbacks both start the same
     * end-trip request, so ending the trip goes ahead even when locking fails and the lock error
     * text is dropped. Only an end-trip or reload failure reaches onFail.
     */
    public void endSession(final Action onSuccess, final TAction<String> onFail) {
        ApiSendMessage send_message = new ApiSendMessage(AutotelApplication.getContext());
        send_message.requestLockDoors(getId(), new Action() {
            @Override
            public void execute() {
                ApiEndTripService reservedApiEndTripService = new ApiEndTripService(AutotelApplication.getContext());
                reservedApiEndTripService.request(Reservation.this, new Action() {
                    @Override
                    public void execute() {
                        reloadReservation(onSuccess, onFail);
                    }
                }, onFail);
            }
        }, new TAction<String>() {
            @Override
            public void execute(String s) {
                ApiEndTripService reservedApiEndTripService = new ApiEndTripService(AutotelApplication.getContext());
                reservedApiEndTripService.request(Reservation.this, new Action() {
                    @Override
                    public void execute() {
                        reloadReservation(onSuccess, onFail);
                    }
                }, onFail);
            }
        });

    }

    /**
     * Each of the three requests starts only after the previous one succeeds, and any failure goes
     * straight to onFail. getCurrentUser() must be non-null when this is called. getCar() first
     * tries CarCache for carId, so the car request runs only when neither the field nor the cache
     * has the car.
     */
    public void reloadReservation(final Action onSuccess, final TAction<String> onFail) {
        ApiGetActiveDriverReservations reservationActiveDriverService = new ApiGetActiveDriverReservations(AutotelApplication.getContext());
        reservationActiveDriverService.request(UserManager.getInstance().getCurrentUser().getDriverId(), new TAction<ArrayList<Reservation>>() {
            @Override
            public void execute(ArrayList<Reservation> reservations) {

                ApiGetReservationService apiGetReservationService = new ApiGetReservationService(AutotelApplication.getContext());
                apiGetReservationService.request(getId(), new TAction<Reservation>() {
                    @Override
                    public void execute(Reservation reservation) {
                        if (getCar() == null) {
                            ApiGetCar apiGetCar = new ApiGetCar(AutotelApplication.getContext());
                            apiGetCar.request(getCarId(), new TAction<Car>() {
                                @Override
                                public void execute(Car car) {
                                    setCar(car);
                                    if (onSuccess != null)
                                        onSuccess.execute();
                                }
                            }, onFail);
                        } else {
                            onSuccess.execute();
                        }
                    }
                }, onFail);
            }
        }, onFail);
    }

    /**
     * After the stop-over request succeeds, the reservation is reloaded before onSuccess runs, so
     * callers see refreshed data.
     */
    public void stopOver(final Action onSuccess, final TAction<String> onFail) {

        ApiStopOverService stopOverService = new ApiStopOverService(AutotelApplication.getContext());
        stopOverService.request(getId(), new Action() {
            @Override
            public void execute() {
                reloadReservation(onSuccess, onFail);
            }
        }, onFail);
    }


    /**
     * Reads the car field directly rather than getCar(), so a car that is only in CarCache still
     * fails here. The callback parameter shadows the field and holds the freshly reloaded car.
     */
    public void checkIfCanEndSession(LatLng location, final Action onSuccess, final Action onFail) {
        if (car == null) {
            if (onFail != null)
                onFail.execute();
            return;
        }

        car.reloadCar(new TAction<Car>() {
            @Override
            public void execute(Car car) {
                // With distance checking turned off, success is reported without looking at the
                // location.
                if (!UserManager.getInstance().isCalcDistOn()) {
                    if (onSuccess != null)
                        onSuccess.execute();
                    return;
                }

                if (car != null) {
                    float[] distance = new float[1];
                    // location must be non-null on this path. Example: a car 50 m away passes; at
                    // 120 m it fails unless the GPS sensor setting is off, in which case any
                    // distance passes.
                    Location.distanceBetween(car.getLat(), car.getLng(), location.latitude, location.longitude, distance);
                    Log.d("onLocationCAhanged", "dist = " + distance[0]);
                    if (!UserManager.getInstance().isUseWithGpsSensor() || distance[0] <= MINIMUM_CAR_DIST) {
                        if (onSuccess != null)
                            onSuccess.execute();
                    } else {
                        if (onFail != null)
                            onFail.execute();
                    }
                } else {
                    if (onFail != null)
                        onFail.execute();
                }
            }
        }, new TAction<String>() {
            @Override
            public void execute(String s) {
                if (onFail != null)
                    onFail.execute();

            }
        });

    }


    /**
     * Picks key 0 for right-to-left display and 1 otherwise, falls back to the first value in
     * HashMap iteration order (which is unspecified), and returns "" when the map is null or
     * empty. Example: with only key 1 present and RTL on, the key-1 string is returned through the
     * fallback.
     */
    public String getStartAddress() {
        int key = UserManager.getInstance().isRtl() ? 0 : 1;
        if (startAddresses != null && startAddresses.containsKey(key))
            return startAddresses.get(key);
        else if (startAddresses != null && !startAddresses.isEmpty())
            return (String) startAddresses.values().toArray()[0];
        else
            return "";
    }

    /**
     * Same lookup and fallback order as getStartAddress, applied to endAddresses.
     */
    public String getEndAddress() {
        int key = UserManager.getInstance().isRtl() ? 0 : 1;
        if (endAddresses != null && endAddresses.containsKey(key))
            return endAddresses.get(key);
        else if (endAddresses != null && !endAddresses.isEmpty())
            return (String) endAddresses.values().toArray()[0];
        else
            return "";
    }

    public void setStopOverElapsedTime(long stopOverElapsedTime) {
        this.stopOverElapsedTime = stopOverElapsedTime;
    }

    public long getStopOverElapsedTime() {
        return stopOverElapsedTime;
    }

    public void setRemainingTime(long remainingTime) {
        this.remainingTime = remainingTime;
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    public void setStartLatitude(double startLatitude) {
        this.startLatitude = startLatitude;
    }

    public double getStartLatitude() {
        return startLatitude;
    }

    public void setStartLongitude(double startLongitude) {
        this.startLongitude = startLongitude;
    }

    public double getStartLongitude() {
        return startLongitude;
    }

    public void setEndLatitude(double endLatitude) {
        this.endLatitude = endLatitude;
    }

    public double getEndLatitude() {
        return endLatitude;
    }

    public void setEndLongitude(double endLongitude) {
        this.endLongitude = endLongitude;
    }

    public double getEndLongitude() {
        return endLongitude;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public long getDriverId() {
        return driverId;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setStartAddresses(HashMap<Integer, String> startAddresses) {
        this.startAddresses = startAddresses;
    }

    public HashMap<Integer, String> getStartAddresses() {
        return startAddresses;
    }

    public void setEndAddresses(HashMap<Integer, String> endAddresses) {
        this.endAddresses = endAddresses;
    }

    public HashMap<Integer, String> getEndAddresses() {
        return endAddresses;
    }
}
