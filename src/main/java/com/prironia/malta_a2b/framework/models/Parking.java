/*
 * Models a parking location with coordinates, per-language addresses, a declared capacity and the
 * set of cars in it, and ties it to ParkingCache through the BaseModel hooks. Capacity and
 * free-space figures are derived from the declared capacity and the car count, while the stored
 * distance and availableCapacity are separate values set from outside. The distance helpers
 * measure from a given point, or from LocManager's current map position, and format results the
 * same way Car does.
 */
package com.prironia.malta_a2b.framework.models;

import android.location.Location;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.caches.ParkingCache;
import com.prironia.malta_a2b.framework.managers.LocManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.google.android.gms.maps.model.LatLng;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class Parking extends BaseModel {

    private double lat;
    private double lng;
    /**
     * Keeps cars in the order they were added. Duplicates are judged by Car.equals, so by id.
     */
    private LinkedHashSet<Car> cars = new LinkedHashSet<>();
    private int capacity;
    private double distance;
    /**
     * Stored as given and not used by getCapacity, getFreeSpaceCount, isFree or
     * numberOfFreeSpaces.
     */
    private int availableCapacity;
    private HashMap<Integer, String> addresses;

    /**
     * Picks key 0 when the app is right-to-left and 1 otherwise. If that key is missing it falls
     * back to the first value in HashMap order, and with no addresses it returns an empty string.
     */
    public String getAddress() {
        int lang = 0;
        if (!UserManager.getInstance().isRtl()) {
            lang = 1;
        }
        if (addresses != null && addresses.containsKey(lang)) {
            return addresses.get(lang);
        } else if (addresses != null && !addresses.isEmpty()) {
            return (String) addresses.values().toArray()[0];
        } else {
            return "";
        }
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public LinkedHashSet<Car> getCars() {
        return cars;
    }

    public void setCars(LinkedHashSet<Car> cars) {
        this.cars = cars;
    }

    /**
     * Never less than the number of cars held, so an over-full parking reports its car count.
     * Example: capacity 3 with 5 cars gives 5.
     */
    public int getCapacity() {
        return Math.max(capacity, cars.size());
    }

    /**
     * Example: capacity 5 with 2 cars gives 3. Since getCapacity is at least the car count, the
     * difference is already zero or more before the clamp.
     */
    public int getFreeSpaceCount() {
        int freeSpaceCount = getCapacity() - cars.size();

        return freeSpaceCount < 0 ? 0 : freeSpaceCount;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getAvailableCapacity() {
        return availableCapacity;
    }

    public void setAvailableCapacity(int availableCapacity) {
        this.availableCapacity = availableCapacity;
    }

    public String getDistString() {
        if (LocManager.getInstance().getCurrentMapPosition() == null) {
            return "";
        }
        return getDistString(LocManager.getInstance().getCurrentMapPosition());
    }

    /**
     * Shows whole meters below 1000 m and kilometres with at most two decimals from 1000 m up.
     * Example: 1534 m gives "1.53".
     */
    public String getDistString(LatLng latLng) {
        if (latLng == null) {
            return "";
        }

        float[] d = new float[1];
        Location.distanceBetween(latLng.latitude,
                latLng.longitude,
                lat,
                lng,
                d);

        if (d[0] < 1000) {
            return AutotelApplication.getContext().getResources().getString(R.string.distances_metersFromOrigin, "" + (int) d[0]);
        } else {
            DecimalFormat numberFormat = new DecimalFormat("##.##");
            return AutotelApplication.getContext().getResources().getString(R.string.distances_kmFromOrigin, numberFormat.format(d[0] / 1000));
        }
    }

    public float getDist() {
        if (LocManager.getInstance().getCurrentMapPosition() == null) {
            return 0;
        }
        return getDist(LocManager.getInstance().getCurrentMapPosition());
    }

    public float getDist(LatLng latLng) {
        if (latLng == null) {
            return 0;
        }

        float[] distance = new float[1];
        Location.distanceBetween(latLng.latitude,
                latLng.longitude,
                this.lat,
                this.lng,
                distance);

        return distance[0];
    }

    /**
     * True only when capacity exceeds the car count. Because getCapacity is at least the car
     * count, a full or over-full parking gives false.
     */
    public boolean isFree() {
        int carCount = getCars() != null ? getCars().size() : 0;
        return getCapacity() > carCount;
    }

    /**
     * Has no clamp, unlike getFreeSpaceCount, but the result still can't go negative because
     * getCapacity covers the car count.
     */
    public int numberOfFreeSpaces() {
        int carCount = getCars() != null ? getCars().size() : 0;
        return getCapacity() - carCount;
    }

    @Override
    public BaseCache getInstanceOfCache() {
        return ParkingCache.getInstance();
    }

    @Override
    protected Class getType() {
        return Parking.class;
    }

    public void setAddresses(HashMap<Integer, String> addresses) {
        this.addresses = addresses;
    }
}
