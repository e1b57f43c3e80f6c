// Stand-in for Google Maps' OnMapReadyCallback: called once the stand-in map exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
