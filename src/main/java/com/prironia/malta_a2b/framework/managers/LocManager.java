package com.prironia.malta_a2b.framework.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.prironia.malta_a2b.AutotelApplication;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

/**
 * The device's position (Android's LocationManager) and the position and address the map is set
 * to.
 */
public class LocManager {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};
    private static LocManager instance;
    private LatLng lastLatLng;
    private LatLng currentMapPosition;
    private String currentMapAddress;

    public static synchronized LocManager getInstance() {
        if (instance == null) {
            instance = new LocManager();
        }
        return instance;
    }

    /**
     * As the five-argument form with the last position allowed and no failure action: with no
     * position at all, onResult gets (0,0).
     */
    public void getCurrentLatLng(Context context, Handler handler, TAction<LatLng> onResult) {
        getCurrentLatLng(context, handler, onResult, null, true);
    }

    /**
     * Takes the newest last known location of the GPS, network and fused providers. Without one,
     * the last position found earlier is used when allowLastPosition; otherwise onFail runs (or
     * onResult gets (0,0) when onFail is null). The callback is posted to handler.
     */
    public void getCurrentLatLng(Context context, Handler handler, final TAction<LatLng> onResult, final Action onFail, boolean allowLastPosition) {
        LatLng position = newestKnownLatLng(context);
        if (position == null && allowLastPosition) {
            position = lastLatLng;
        }

        final LatLng result = position;
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                if (result == null && onFail != null) {
                    onFail.execute();
                } else if (onResult != null) {
                    onResult.execute(result != null ? result : new LatLng(0, 0));
                }
            }
        };
        if (handler != null) {
            handler.post(callback);
        } else {
            callback.run();
        }
    }

    /**
     * The device's newest last known position, as getCurrentLatLng reads it; the last one found
     * when there is none, or null.
     */
    public LatLng getLastLatLng() {
        LatLng newest = newestKnownLatLng(AutotelApplication.getContext());
        return newest != null ? newest : lastLatLng;
    }

    /**
     * The newest last known location of the GPS, network and fused providers, kept as the last
     * position found; null when there is none.
     */
    private LatLng newestKnownLatLng(Context context) {
        Location newest = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            for (String provider : PROVIDERS) {
                try {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission, or no such provider on this device
                }
            }
        }
        if (newest == null) {
            return null;
        }
        lastLatLng = new LatLng(newest.getLatitude(), newest.getLongitude());
        return lastLatLng;
    }

    public LatLng getCurrentMapPosition() {
        return currentMapPosition;
    }

    public String getCurrentMapAddress() {
        return currentMapAddress;
    }

    /**
     * The map's position and its address (null when unknown).
     */
    public void setCurrentMapPosition(LatLng position, String address) {
        currentMapPosition = position;
        currentMapAddress = address;
    }
}
