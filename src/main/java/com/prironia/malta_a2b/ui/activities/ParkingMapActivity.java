/*
 * Shows a map of parkings around a searched position, with one parking's card at the bottom.
 * onCreate reads the position from the intent and the list from UserManager, adds the map
 * fragment, and picks the closest parking for the card. The map arrives later through getMapAsync
 * and then gets the markers. The card and the map can be ready in either order, so both loadMapUi
 * and the card's onNavigateToParkingLoaded callback try the camera step. That step only runs once
 * both a map and a current parking exist.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.framework.models.Parking;
import com.prironia.malta_a2b.ui.fragments.NavigateToParkingFragment;
import com.prironia.malta_a2b.ui.fragments.abs.StaticMapFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the parkings found around a location (stored beforehand with
 * UserManager.setEmptyParkings) on a map. The closest one is shown first in the bottom card; a tap
 * on another parking's marker shows that one, and the card's button navigates to it.
 */
public class ParkingMapActivity extends Activity implements NavigateToParkingFragment.OnNavigationToParkingFragmentListener {

    /**
     * Zoom used both for the first view of the searched spot and for each move to a parking.
     */
    private static final float ZOOM = 15;

    private StaticMapFragment mapFragment;
    private GoogleMap map;
    private LatLng searchedLatLng;
    private ArrayList<Parking> parkings;
    private Parking currentParking;
    /**
     * Only parking markers are kept here; the searched-position marker is not, so a tap on it
     * finds nothing.
     */
    private HashMap<Marker, Parking> parkingMarkers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_map);

        // Missing extras default to 0, 0.
        searchedLatLng = new LatLng(getIntent().getDoubleExtra("find_parking_lat", 0), getIntent().getDoubleExtra("find_parking_lng", 0));
        parkings = UserManager.getInstance().getEmptyParkingsArray();

        loadTopBar(getIntent().getBooleanExtra("find_parking_from_address", false));
        initMap();

        Parking closest = null;
        // Linear search by getDist from the searched point. On a tie the earlier parking stays:
        // distances 300, 120, 120 pick the second.
        for (Parking parking : parkings) {
            if (closest == null || parking.getDist(searchedLatLng) < closest.getDist(searchedLatLng))
                closest = parking;
        }
        // With no parkings, no card is shown and the camera stays on the searched point.
        if (closest != null)
            showParking(closest);
    }

    private void loadTopBar(boolean fromAddressSearch) {
        ((TextView) findViewById(R.id.title_text)).setText(R.string.navToParking_parkingsNavTitle);
        TextView subtitleText = (TextView) findViewById(R.id.subtitle_text);
        subtitleText.setText(R.string.navToParking_navSubtitleWhenSearchingAddress);
        // The subtitle appears only when the search came from an address.
        subtitleText.setVisibility(fromAddressSearch ? View.VISIBLE : View.GONE);
        // The free parkings nearest the searched position, as a list (the intent carries no address).
        findViewById(R.id.parkings_list_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLngAddress searched = new LatLngAddress();
                searched.setLat(searchedLatLng.latitude);
                searched.setLng(searchedLatLng.longitude);
                CarParkListActivity.startWithAddress(ParkingMapActivity.this, searched);
            }
        });
        ImageView rightImageButton = (ImageView) findViewById(R.id.right_image_button);
        rightImageButton.setImageResource(R.drawable.back);
        rightImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initMap() {
        mapFragment = new StaticMapFragment();
        getFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
        // Posted so that getMapAsync runs once the fragment has been added.
        findViewById(R.id.map).post(new Runnable() {
            @Override
            public void run() {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                        loadMapUi();
                    }
                });
            }
        });
    }

    private void loadMapUi() {
        map.addMarker(new MarkerOptions().position(searchedLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_address)));
        for (Parking parking : parkings) {
            Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(parking.getLat(), parking.getLng()))
                    .title(parking.getAddress()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_parking)));
            parkingMarkers.put(marker, parking);
        }
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Parking parking = parkingMarkers.get(marker);
                // A tap on the marker already shown does not reload the card.
                if (parking != null && parking != currentParking)
                    showParking(parking);
                // Returning true consumes the tap, so the map neither centres on the marker nor
                // opens its info window.
                return true;
            }
        });
        // Moves instantly to the searched point first; onNavigateToParkingLoaded then animates to
        // the current parking if one is set.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(searchedLatLng, ZOOM));
        onNavigateToParkingLoaded();
    }

    private void showParking(Parking parking) {
        // Set before the card is committed, so the camera step sees the new parking even if the
        // map is already ready.
        currentParking = parking;
        getFragmentManager().beginTransaction()
                .replace(R.id.bottom_fragment, NavigateToParkingFragment.newInstance(parking.getId()))
                .commit();
    }

    @Override
    public void onNavigateToParkingLoaded() {
        // Keeps the shown parking clear of the bottom card.
        if (map != null && currentParking != null) {
            // The padding is the card's height at this moment, so it is 0 if the card has not been
            // laid out yet.
            map.setPadding(0, 0, 0, findViewById(R.id.bottom_fragment).getHeight());
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentParking.getLat(), currentParking.getLng()), ZOOM));
        }
    }

    @Override
    public void onNavigateBtnClicked(Parking parkingItem) {
        try {
            // Navigation as in CarParkListAdapter: Google Maps, else its store page.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + parkingItem.getLat() + "," + parkingItem.getLng()
                    + "?q=" + parkingItem.getAddress()));
            // Limiting the intent to the Google Maps package makes startActivity throw when that
            // app is absent, which leads to its store page below.
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")));
            } catch (ActivityNotFoundException storeEx) {
                // Neither Google Maps nor Google Play is installed: nothing opens.
            }
        }
    }
}
