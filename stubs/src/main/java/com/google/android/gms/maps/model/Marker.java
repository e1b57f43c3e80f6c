// Stand-in for Google Maps' Marker: a marker on the stand-in map, shown as a plain view (tagged
// with this Marker) inside the map fragment's view.
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {

    private final String id;
    private final View view;
    private LatLng position;

    public Marker(String id, View view, LatLng position) {
        this.id = id;
        this.view = view;
        this.position = position;
        view.setTag(this);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The marker's view in the map fragment's view. */
    public View getView() {
        return view;
    }
}
