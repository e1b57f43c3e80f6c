/*
 * Models a car with a position, plate, nickname, fuel level, per-language addresses and a free
 * flag, and ties it to CarCache through the BaseModel hooks. The distance helpers measure from a
 * given point, or from LocManager's current map position, to the car's coordinates with
 * Location.distanceBetween. Nearest-parking searches go to AutoTelManager and reloads go to
 * ApiGetCar. Hashing and equality use the id alone.
 */
package com.prironia.malta_a2b.framework.models;

import android.location.Location;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.caches.CarCache;
import com.prironia.malta_a2b.framework.managers.AutoTelManager;
import com.prironia.malta_a2b.framework.managers.LocManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.serverapi.cars.ApiGetCar;
import com.google.android.gms.maps.model.LatLng;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.interfaces.TAction;
import com.monkeytechy.framework.models.BaseModel;

import java.text.DecimalFormat;
import java.util.HashMap;

@SuppressWarnings("FieldCanBeLocal")
public class Car extends BaseModel {

    private String parkingAddress;
    private double lat;
    private double lng;
    private String licencePlate;
    private String nickname;
    private Parking ownerParking;
    /**
     * Stays -1 until setLastFuelPercentage is called.
     */
    private double lastFuelPercentage = -1;
    private double tempDistance = 9999;
    private boolean isFree = false;
    // Address per language key (0 = RTL, 1 = otherwise)
    private HashMap<Integer, String> addresses;
    // Estimated distance to the car
    private double estimatedDistance;


    @Override
    public Long getId() {
        return super.getId();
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

    public void setParkingAddress(String parkingAddress) {
        this.parkingAddress = parkingAddress;
    }

    public String getLicencePlate() {
        return licencePlate;
    }

    public void setLicencePlate(String licencePlate) {
        this.licencePlate = licencePlate;
    }

    public Parking getOwnerParking() {
        return ownerParking;
    }

    public void setOwnerParking(Parking ownerParking) {
        this.ownerParking = ownerParking;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Searches around the car's stored coordinates, not around the user's position.
     */
    public Parking findClosestParking() {

        return AutoTelManager.getInstance().getClosestParking(new LatLng(lat, lng));
    }

    /**
     * The same search limited to the given radius in meters, with the third argument passed as
     * false.
     */
    public Parking findClosestParking(float maxDistanceToStartFromMeters) {

        return AutoTelManager.getInstance().getClosestParking(new LatLng(lat,
                lng), maxDistanceToStartFromMeters, false);
    }


    @Override
    public BaseCache getInstanceOfCache() {
        return CarCache.getInstance();
    }

    @Override
    protected Class getType() {
        return Car.class;
    }

    public double getTempDistance() {
        return tempDistance;
    }

    public void setTempDistance(double tempDistance) {
        this.tempDistance = tempDistance;
    }


    /**
     * Returns an empty string when no map position is known, so callers can show the result
     * without a null check.
     */
    public String getDistString() {
        if (LocManager.getInstance().getCurrentMapPosition() == null) {
            return "";
        }
        return getDistString(LocManager.getInstance().getCurrentMapPosition());
    }

    /**
     * Below 1000 m the distance shows as whole meters, truncated by the int cast. From 1000 m up
     * it shows as kilometres with at most two decimals, in the default locale's number format.
     * Example: 742.9 m gives "742" and 1534 m gives "1.53".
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

    /**
     * Returns meters as a float. A null point and a point on the car both give 0, so callers can't
     * tell the two apart from the result.
     */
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

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    /**
     * Because hash and equality depend only on the id, two Car objects with the same id count as
     * one in sets such as Parking's LinkedHashSet.
     */
    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object o) {

        if (this == null && o == null) {
            return true;
        }

        if (o == null || !(o instanceof Car)) {
            return false;
        }

        return ((Car) o).getId().equals(getId());
    }

    public void setLastFuelPercentage(double lastFuelPercentage) {
        this.lastFuelPercentage = lastFuelPercentage;
    }

    public double getLastFuelPercentage() {
        return lastFuelPercentage;
    }

    /**
     * Uses the key that matches isRtl. If that key is missing, it takes the first value in HashMap
     * iteration order, and with no addresses at all it returns an empty string.
     */
    public String getAddress() {
        int lang = 0;
        if (!UserManager.getInstance().isRtl()) {
            lang = 1;
        }

        if (addresses != null && addresses.containsKey(lang)) {
            return addresses.get(lang);
        } else if(addresses != null && !addresses.isEmpty()) {
            return (String) addresses.values().toArray()[0];
        } else {
            return "";
        }
    }

    /**
     * Fetches this car again by id. The result reaches the caller only through the success or
     * failure callback; this object is not updated here.
     */
    public void reloadCar(TAction<Car> success, TAction<String> failure) {
        ApiGetCar apiGetCar = new ApiGetCar(AutotelApplication.getContext());
        apiGetCar.request(getId(), success, failure);
    }

    public void setAddresses(HashMap<Integer, String> addresses) {
        this.addresses = addresses;
    }

    public double getEstimatedDistance() {
        return estimatedDistance;
    }

    public void setEstimatedDistance(double estimatedDistance) {
        this.estimatedDistance = estimatedDistance;
    }
}
