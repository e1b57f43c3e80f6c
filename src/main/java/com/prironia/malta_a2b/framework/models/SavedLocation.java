/*
 * Stores a named place with separate address strings for the two display directions and its
 * coordinates, cached through SavedLocationCache. toLatLngAddress converts it into a LatLngAddress
 * for callers, choosing the address by the user's RTL setting and a type code from the name.
 */
package com.prironia.malta_a2b.framework.models;

import com.prironia.malta_a2b.framework.caches.SavedLocationCache;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

public class SavedLocation extends BaseModel {
    /**
     * Starts as "" so toLatLngAddress can switch on it; setName(null) would make that switch throw
     * a NullPointerException.
     */
    private String name = "";
    private String enAddress;
    private String heAddress;
    private double lat;
    private double lng;


    @Override
    protected Class getType() {
        return SavedLocation.class;
    }

    @Override
    public BaseCache getInstanceOfCache() {
        return SavedLocationCache.getInstance();
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnAddress() {
        return enAddress;
    }

    public void setEnAddress(String enAddress) {
        this.enAddress = enAddress;
    }

    public String getHeAddress() {
        return heAddress;
    }

    public void setHeAddress(String heAddress) {
        this.heAddress = heAddress;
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


    /**
     * Example: name "work" with RTL off gives enAddress and type 3. The match is case-sensitive,
     * so "Home" falls to the default type 4, as does "Favorite".
     */
    public LatLngAddress toLatLngAddress() {
        LatLngAddress latLngAddress = new LatLngAddress();
        latLngAddress.setAddress(UserManager.getInstance().isRtl() ? heAddress : enAddress);
        latLngAddress.setLat(this.lat);
        latLngAddress.setLng(this.lng);

        switch (getName()) {
            case "home":
                latLngAddress.setType(2);
                break;
            case "work":
                latLngAddress.setType(3);
                break;
            case "Favorite":
            default:
                latLngAddress.setType(4);
                break;
        }

        return latLngAddress;
    }
}
