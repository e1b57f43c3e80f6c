/*
 * Static helpers give AutoTelMapFragment its map behaviour and drive the sliding bottom panel from
 * marker taps. init sets the map's UI options and makes a tap on the map collapse an expanded
 * panel. markerClickAction turns a tapped marker into a bottom fragment. It looks up the marker's
 * MarkerWrapper in the fragment, then, by wrapper type, shows CarsInParkingFragment or
 * EmptyParkingFragment, or only zooms the camera. It relies on the collapse listener installed by
 * BottomFragmentHalper to run the fragment's pending collapse action. That is how a tap on a
 * marker while the panel is open first closes the panel and then retries.
 */
package com.prironia.malta_a2b.ui.fragments.menu.helpers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.offline.MarkerWrapper;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.fragments.CarsInParkingFragment;
import com.prironia.malta_a2b.ui.fragments.EmptyParkingFragment;
import com.prironia.malta_a2b.ui.fragments.menu.AutoTelMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

public class AutoTelMapHalper {

    /**
     * getMap() is dereferenced straight away, so the fragment's map must already be available when
     * this is called.
     */
    public static void init(final AutoTelMapFragment fragment){
        fragment.getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The panel is looked up on every tap and may be null. A tap acts only when the
                // panel is fully EXPANDED, and then it also restores the fragment's location
                // button.
                SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) fragment.getView().findViewById(R.id.sliding_layout);
                if (slidingUpPanelLayout != null && slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    fragment.showOrHideLocationButton(true);
                }
            }
        });

        // The built-in zoom and my-location buttons are turned off; the fragment shows its own
        // location button through showOrHideLocationButton.
        fragment.getMap().getUiSettings().setZoomControlsEnabled(false);
        fragment.getMap().getUiSettings().setMyLocationButtonEnabled(false);
        // setMyLocationEnabled needs a location permission, so the my-location layer is enabled
        // only if fine or coarse access is granted. With neither, init returns here, with the
        // click listener and UI settings already applied.
        if (ActivityCompat.checkSelfPermission(AutotelApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(AutotelApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }


        fragment.getMap().setMyLocationEnabled(true);
    }

    /**
     * The work is posted to the bottom_fragment view's queue, so it runs later on the UI thread,
     * after work already queued there, rather than inside the marker click callback.
     */
    public static void markerClickAction(final AutoTelMapFragment fragment, final Marker marker){

        fragment.getView().findViewById(R.id.bottom_fragment).post(new Runnable() {
            @Override
            public void run() {
                final MarkerWrapper markerWrapper = fragment.getMarkerWrappers().get(marker);

                // Markers without a wrapper in the fragment's map are ignored.
                if(markerWrapper == null) return;

                final SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) fragment.getView().findViewById(R.id.sliding_layout);
                // If the panel is already open, the click is deferred: a collapse action
                // re-invokes markerClickAction for the same marker, and the panel is collapsed.
                // BottomFragmentHalper's listener runs and clears that action on COLLAPSED, so the
                // retry sees a collapsed panel and goes on. Because the retry posts again, its
                // setCurrentWrapperMarker runs after the listener resets the marker to null.
                if(slidingUpPanelLayout!= null && slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
                    fragment.setOnSlideCollapseAction(new Action() {
                        @Override
                        public void execute() {
                            markerClickAction(fragment,marker);
                        }
                    });
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    return;
                }

                // Recorded before the type switch, so it is set for every type, including
                // LOCATION_ADDRESS.
                fragment.setCurrentWrapperMarker(markerWrapper);
                switch (markerWrapper.getType()){
                    case MarkerWrapper.BLUE_WHITE_PARKING:
                        // A single-car marker gives the fragment just that car. The
                        // "cars_in_parking" tag is shared with the multi-car parking case below.
                        fragment.setFragmentTransition(new CarsInParkingFragment().setCar(markerWrapper.getCar())
                                        .setOnLoadedAction(new TAction<Integer>() {
                                            @Override
                                            public void execute(final Integer t) {
                                                // The Integer t passed to the loaded action becomes
                                                // the map's bottom padding in pixels, so the camera
                                                // centres the marker in the area above the panel.
                                                // For example, t = 500 moves the visible centre up
                                                // by 250 pixels. Padding is set before expanding and
                                                // again after starting the 600 ms zoom-15 animation.
                                                fragment.getMap().setPadding(0, 0, 0, t);
                                                SlidingUpPanelLayout slide = (SlidingUpPanelLayout) fragment.getView().findViewById(R.id.sliding_layout);
                                                // Expanding triggers BottomFragmentHalper's EXPANDED
                                                // branch, which turns off map scrolling and brings
                                                // the bottom fragment to the front.
                                                slide.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                                                fragment.showOrHideLocationButton(false);
                                                fragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15),600, new GoogleMap.CancelableCallback() {
                                                    @Override
                                                    public void onFinish() {

                                                    }

                                                    @Override
                                                    public void onCancel() {

                                                    }
                                                });
                                                fragment.getMap().setPadding(0, 0, 0, t);
                                            }
                                        })
                                        .setOnOrderAction(new Action() {
                                            @Override
                                            public void execute() {
                                                // After an order, the menu is refreshed only when
                                                // the host is MainActivity. A "pb_controller"
                                                // broadcast carries visibility GONE to any receiver
                                                // for that action, and the map fragment's onResume
                                                // is then called directly.
                                                if(fragment.getActivity() != null && fragment.getActivity() instanceof MainActivity){
                                                    ((MainActivity)fragment.getActivity()).updateMenu();
                                                }

                                                Intent intent = new Intent("pb_controller");
                                                intent.putExtra("visibility", View.GONE);
                                                fragment.getView().getContext().sendBroadcast(intent);
                                                fragment.onResume();
                                            }
                                        })
                                        .setOnExistAction(new Action() {
                                            @Override
                                            public void execute() {
                                                // Uses the panel captured when the marker was
                                                // handled. If it is still expanded, the driver-state
                                                // notification waits until the collapse finishes;
                                                // otherwise it is sent at once. In both paths it is
                                                // sent with true.
                                                if(slidingUpPanelLayout!= null && slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
                                                    fragment.setOnSlideCollapseAction(new Action() {
                                                        @Override
                                                        public void execute() {
                                                            fragment.notifyListenerOnDriverStateChange(true);
                                                        }
                                                    });
                                                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                                    return;
                                                }
                                                fragment.notifyListenerOnDriverStateChange(true);
                                            }
                                        })
                            , "cars_in_parking");
                        break;
                    // A null parking or one with no cars opens EmptyParkingFragment. The null
                    // check comes first, so getCars() is never called on null. Otherwise the cars
                    // are copied into a new ArrayList for CarsInParkingFragment.
                    case MarkerWrapper.PARKING:
                        if(markerWrapper.getParking() == null || markerWrapper.getParking().getCars().isEmpty())
                            fragment.setFragmentTransition(new EmptyParkingFragment().setParking(markerWrapper.getParking())
                                            .setOnLoadedAction(new TAction<Integer>() {
                                                @Override
                                                public void execute(final Integer t) {
                                                    fragment.getMap().setPadding(0, 0, 0, t);
                                                    SlidingUpPanelLayout slide = (SlidingUpPanelLayout) fragment.getView().findViewById(R.id.sliding_layout);
                                                    slide.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                                                    fragment.showOrHideLocationButton(false);
                                                    // Unlike the single-car case, this animation and the
                                                    // multi-car one below use the default duration.
                                                    fragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(),15),new GoogleMap.CancelableCallback() {
                                                        @Override
                                                        public void onFinish() {

                                                        }

                                                        @Override
                                                        public void onCancel() {

                                                        }
                                                    });
                                                    fragment.getMap().setPadding(0, 0, 0, t);
                                                }
                                            })
                                , "empty_parking");
                        else
                            fragment.setFragmentTransition(new CarsInParkingFragment().setCars(new ArrayList<>(markerWrapper.getParking().getCars()))
                                            .setOnLoadedAction(new TAction<Integer>() {
                                                @Override
                                                public void execute(final Integer t) {
                                                    fragment.getMap().setPadding(0, 0, 0, t);
                                                    SlidingUpPanelLayout slide = (SlidingUpPanelLayout) fragment.getView().findViewById(R.id.sliding_layout);
                                                    slide.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                                                    fragment.showOrHideLocationButton(false);
                                                    fragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15),new GoogleMap.CancelableCallback() {
                                                        @Override
                                                        public void onFinish() {

                                                        }

                                                        @Override
                                                        public void onCancel() {

                                                        }
                                                    });
                                                    fragment.getMap().setPadding(0, 0, 0, t);

                                                }
                                            })
                                            .setOnOrderAction(new Action() {
                                                // Order handling is the same as in the single-car
                                                // case: refresh the menu, send the broadcast, then
                                                // call onResume.
                                                @Override
                                                public void execute() {
                                                    if(fragment.getActivity() != null && fragment.getActivity() instanceof MainActivity){
                                                        ((MainActivity)fragment.getActivity()).updateMenu();
                                                    }

                                                    Intent intent = new Intent("pb_controller");
                                                    intent.putExtra("visibility", View.GONE);
                                                    fragment.getView().getContext().sendBroadcast(intent);
                                                    fragment.onResume();

                                                }
                                            })
                                            .setOnExistAction(new Action() {
                                                @Override
                                                public void execute() {
                                                    if(slidingUpPanelLayout!= null && slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
                                                        fragment.setOnSlideCollapseAction(new Action() {
                                                            @Override
                                                            public void execute() {
                                                                fragment.notifyListenerOnDriverStateChange(true);
                                                            }
                                                        });
                                                        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                                        return;
                                                    }
                                                    fragment.notifyListenerOnDriverStateChange(true);
                                                }
                                            })
                                    , "cars_in_parking");
                        break;
                    // Address markers open no bottom fragment. The camera only animates to zoom 15
                    // on the wrapper's own marker, and the panel state is left unchanged.
                    case MarkerWrapper.LOCATION_ADDRESS:
                        fragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(markerWrapper.getMarker().getPosition(), 15));
                        break;
                }
            }
        });
    }

}
