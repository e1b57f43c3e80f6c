package com.prironia.malta_a2b.framework.managers;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.framework.models.Car;
import com.prironia.malta_a2b.framework.models.Parking;
import com.prironia.malta_a2b.framework.serverapi.cars.ApiGetFreeCars;
import com.prironia.malta_a2b.framework.serverapi.cars.ApiGetParkings;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The parkings and free cars shown on the map. A car standing within PARKING_RADIUS_METERS of a
 * parking belongs to it; the others are street cars.
 */
public class AutoTelManager {

    private static final float PARKING_RADIUS_METERS = 50;
    private static AutoTelManager instance;
    private ArrayList<Parking> parkings = new ArrayList<>();
    private ArrayList<Car> cars = new ArrayList<>();

    public static synchronized AutoTelManager getInstance() {
        if (instance == null) {
            instance = new AutoTelManager();
        }
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    public void loadParkings(TAction<ArrayList<Object>> onResult) {
        loadParkings(onResult, true, true);
    }

    /**
     * Loads the parkings (GetAllParkings), then the free cars (GetFreeCars), and hands over one
     * list: every parking, then the cars outside any parking. A false flag, or a failed call, keeps
     * the last loaded list of that kind, so onResult always runs, off the caller's thread.
     */
    public void loadParkings(final TAction<ArrayList<Object>> onResult, final boolean reloadParkings, final boolean reloadCars) {
        final Action loadCars = new Action() {
            @Override
            public void execute() {
                if (!reloadCars) {
                    deliver(onResult);
                    return;
                }
                new ApiGetFreeCars(AutotelApplication.getContext()).request(new TAction<ArrayList<Car>>() {
                    @Override
                    public void execute(ArrayList<Car> freeCars) {
                        synchronized (AutoTelManager.this) {
                            cars = freeCars;
                        }
                        deliver(onResult);
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String s) {
                        deliver(onResult);
                    }
                });
            }
        };
        if (!reloadParkings) {
            loadCars.execute();
            return;
        }
        new ApiGetParkings(AutotelApplication.getContext()).request(new TAction<ArrayList<Parking>>() {
            @Override
            public void execute(ArrayList<Parking> loaded) {
                synchronized (AutoTelManager.this) {
                    parkings = loaded;
                }
                loadCars.execute();
            }
        }, new TAction<String>() {
            @Override
            public void execute(String s) {
                loadCars.execute();
            }
        });
    }

    private void deliver(TAction<ArrayList<Object>> onResult) {
        ArrayList<Object> result = new ArrayList<>();
        synchronized (this) {
            for (Parking parking : parkings) {
                parking.setCars(new LinkedHashSet<Car>());
            }
            for (Car car : cars) {
                Parking parking = getClosestParking(new LatLng(car.getLat(), car.getLng()), PARKING_RADIUS_METERS, false);
                car.setOwnerParking(parking);
                if (parking != null) {
                    parking.getCars().add(car);
                }
            }
            result.addAll(parkings);
            for (Car car : cars) {
                if (car.getOwnerParking() == null) {
                    result.add(car);
                }
            }
        }
        if (onResult != null) {
            onResult.execute(result);
        }
    }

    /**
     * The parkings with room for one more car; a new list each time.
     */
    public synchronized List<Parking> getFreeParkings() {
        ArrayList<Parking> free = new ArrayList<>();
        for (Parking parking : parkings) {
            if (parking.isFree()) {
                free.add(parking);
            }
        }
        return free;
    }

    /**
     * The nearest loaded parking; null only when none is loaded.
     */
    public Parking getClosestParking(LatLng latLng) {
        return getClosestParking(latLng, Float.MAX_VALUE, false);
    }

    /**
     * The nearest parking within maxDistanceMeters (only those with room when onlyFree), else null.
     */
    public synchronized Parking getClosestParking(LatLng latLng, float maxDistanceMeters, boolean onlyFree) {
        Parking closest = null;
        float closestDistance = maxDistanceMeters;
        float[] distance = new float[1];
        for (Parking parking : parkings) {
            if (onlyFree && !parking.isFree()) {
                continue;
            }
            Location.distanceBetween(latLng.latitude, latLng.longitude, parking.getLat(), parking.getLng(), distance);
            if (distance[0] <= closestDistance) {
                closest = parking;
                closestDistance = distance[0];
            }
        }
        return closest;
    }
}
