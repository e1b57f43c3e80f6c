/*
 * Shows a Google map of parking and car markers for the signed-in driver, with a sliding bottom
 * panel that holds reservation details and an animated car-options bar for doors, stop-over,
 * navigation, damage reports and ending the session. Marker data goes from
 * AutoTelManager.loadParkings through sortAndLoadMarkers, which clears the map and redraws every
 * marker with bitmaps from MapMarkerCache, and a handler loop repeats this while the fragment is
 * resumed. What the screen shows follows the driver state in UserManager and the callbacks from
 * the state machine and the reservation timer, which are registered in onResume and removed in
 * onPause. Whenever the bottom panel is expanded, a state change is first stored in
 * onSlideCollapseAction and the panel is collapsed, so the change waits for the collapse. The host
 * must be MainActivity and must implement OnAutoTelMapFragmentListener, and onLoaded must run
 * before the map, the buttons and the handler exist.
 */
package com.prironia.malta_a2b.ui.fragments.menu;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.analytics.GoToMaltaAnalytics;
import com.prironia.malta_a2b.framework.caches.MapMarkerCache;
import com.prironia.malta_a2b.framework.managers.AutoTelManager;
import com.prironia.malta_a2b.framework.managers.LocManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Car;
import com.prironia.malta_a2b.framework.models.Parking;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.models.offline.DriverState;
import com.prironia.malta_a2b.framework.models.offline.MarkerWrapper;
import com.prironia.malta_a2b.framework.serverapi.cars.ApiGetParkingsByLocation;
import com.prironia.malta_a2b.framework.serverapi.cars.ApiSendMessage;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiUserExperienceService;
import com.prironia.malta_a2b.framework.serverapi.users.ApiGetDriver;
import com.prironia.malta_a2b.framework.utils.Log;
import com.prironia.malta_a2b.ui.AutoTelStateMachine;
import com.prironia.malta_a2b.ui.activities.DamageReportDetailsActivity;
import com.prironia.malta_a2b.ui.activities.FindLocationActivity;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.activities.MarkersListActivity;
import com.prironia.malta_a2b.ui.activities.ParkingMapActivity;
import com.prironia.malta_a2b.ui.customviews.ReservationTimer;
import com.prironia.malta_a2b.ui.dialogs.CantFindGPSLocationDialog;
import com.prironia.malta_a2b.ui.dialogs.CantFindYourCarDialog;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.prironia.malta_a2b.ui.dialogs.FinishSessionDialog;
import com.prironia.malta_a2b.ui.dialogs.LockingDoorsDialog;
import com.prironia.malta_a2b.ui.dialogs.NavToParkingDialog;
import com.prironia.malta_a2b.ui.dialogs.NewAppDialog;
import com.prironia.malta_a2b.ui.dialogs.NoMoreTrysDialog;
import com.prironia.malta_a2b.ui.dialogs.OpenDoorDialog;
import com.prironia.malta_a2b.ui.dialogs.ParkWhileStopingDialog;
import com.prironia.malta_a2b.ui.dialogs.RatingDialog;
import com.prironia.malta_a2b.ui.dialogs.ThanksForUsingDialog;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.prironia.malta_a2b.ui.fragments.CarOrderDetailsFragment;
import com.prironia.malta_a2b.ui.fragments.abs.BaseFragment;
import com.prironia.malta_a2b.ui.fragments.abs.MainBaseFragment;
import com.prironia.malta_a2b.ui.fragments.abs.StaticMapFragment;
import com.prironia.malta_a2b.ui.fragments.menu.helpers.AutoTelMapHalper;
import com.prironia.malta_a2b.ui.fragments.menu.helpers.BottomFragmentHalper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.pixplicity.easyprefs.library.Prefs;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives reservation-timer and state-machine callbacks through UserManager, which holds this
 * fragment as a listener only between onResume and onPause.
 */
public class AutoTelMapFragment extends MainBaseFragment implements
        ReservationTimer.ReservationTimerListener,
        AutoTelStateMachine.AutoTelStateMachineListener {

    /**
     * Fallback point, used when a location lookup returns exactly 0,0 and as the default target of
     * the navigation button.
     */
    private static final double MALTA_ADDRESS_LAT = 35.871730;
    private static final double MALTA_ADDRESS_LNG = 14.442150;

    /**
     * Delay in milliseconds (20000 ms = 20 s) between marker refreshes, counted from the moment a
     * loadParkings answer arrives, not from when the request was sent.
     */
    private static final long MARKER_LOOP_TIME = 20000;
    /**
     * Action of the broadcast sent when the door dialog closes on a reservation that has started,
     * and on every timer state change.
     */
    public static final String TIMER_STATE_CHANGED = "timer_state_changed";

    /**
     * Tag of the CarOrderDetailsFragment in the bottom panel. setFragmentTransition only expands
     * the panel when this tag is requested again, and the reservation paths skip reloading while
     * it is current.
     */
    public static final String CAR_ORDER_DETAIL = "car_order_detail";
    /**
     * Argument key. When true, onResume does not rebuild the bottom view from the driver state.
     */
    public static final String IS_OPENED_FROM_CLICKED = "from_clicked";

    public static final String CARS_IN_PARKING = "cars_in_parking";
    /**
     * showReservationView reloads the reservation even over an expanded panel when the current tag
     * equals this value.
     */
    public static final String EMPTY_PARKING = "empty_parking";

    /**
     * Car count of each parking when its marker was last drawn. reloadParkingMarkers compares the
     * new count with it to decide whether a cached marker bitmap is out of date.
     */
    private HashMap<Parking, Integer> parkingMarkers = new HashMap<>();
    private HashMap<Car, MarkerWrapper> carMarkers = new HashMap<>();

    private StaticMapFragment mapFragment;
    private GoogleApiClient mGoogleApiClient;
    private Runnable markerRunnable;
    private Handler mainHandler;
    /**
     * Created lazily by getCurrentMapPositionMarker once the map exists, and moved to LocManager's
     * current map position on every call.
     */
    private MarkerWrapper currentMapPositionMarker;
    private MarkerWrapper currentWrapperMarker;

    private View carOptionsLayout;
    private View openDoorsBtn;
    private View closeDoorsBtn;
    private View reportCrashBtn;
    private View endSessionBtn;
    private View openWazeBtn;
    private View navToParkingBtn;

    private LinearLayout addStopBtn;
    private ImageView addStopBtnIcon;
    private FontableTextView addStopBtnText;
    private Handler handler;
    private String currentTag;

    /**
     * These flags record the state the last animation was started for. The show and hide methods
     * check them together with the real view visibility, so that a repeated request does not
     * animate again.
     */
    private boolean isLocationLayoutVisible = true;
    private boolean isOptionsLayoutVisible = false;
    /**
     * Read from the arguments in onCreateView. When it is set, onResume leaves the bottom view as
     * it is.
     */
    private boolean isOpenFromClick = false;
    private MediaPlayer mp;

    public GoogleMap getMap() {
        return map;
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    /**
     * Stays null until onMapReady assigns it. The marker, camera and state code returns early or
     * skips its work while it is null.
     */
    private GoogleMap map;

    /**
     * Set in onAttach and cleared in onDetach, so each call through it is null-checked.
     */
    private OnAutoTelMapFragmentListener listener;
    /**
     * A deferred step that should run once the sliding panel has collapsed. Each deferring method
     * stores an action that calls itself again, and the getter hands it to the code that reacts to
     * the collapse.
     */
    private Action onSlideCollapseAction;

    /**
     * Kept so that openNewAppDialog does not stack a second dialog. The dismiss listener sets it
     * back to null.
     */
    private NewAppDialog newAppDialog;

    /**
     * Callbacks into the host activity. onAttach refuses any host that does not implement them.
     */
    public interface OnAutoTelMapFragmentListener {
        void isArrived();

        void startTimer();
        void stopTimer();
        void onDriverStateChange(boolean showLayoutOptions);
        void onSlidingBottomViewCollapsed();
        void onCarOptionsLayoutChangeVisibility(boolean isVisible);
    }

    public Action getOnSlideCollapseAction() {
        return onSlideCollapseAction;
    }

    public void setOnSlideCollapseAction(Action onSlideCollapseAction) {
        this.onSlideCollapseAction = onSlideCollapseAction;
    }

    public void setCurrentWrapperMarker(MarkerWrapper currentWrapperMarker) {
        this.currentWrapperMarker = currentWrapperMarker;
    }

    /**
     * Maps each drawn map Marker to its wrapper. sortAndLoadMarkers clears and refills it on every
     * redraw, the markers-list screen gets it, and onActivityResult looks a picked marker up in it
     * by id.
     */
    private HashMap<Marker, MarkerWrapper> markerWrappers = new HashMap<>();

    public HashMap<Marker, MarkerWrapper> getMarkerWrappers() {
        return markerWrappers;
    }

    public void setMarkerWrappers(HashMap<Marker, MarkerWrapper> markerWrappers) {
        this.markerWrappers = markerWrappers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_autotel_map, container, false);
        if (getArguments() != null)
            isOpenFromClick = getArguments().getBoolean(IS_OPENED_FROM_CLICKED);
        return view;
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        loadUser();
        ((TextView) getActivity().findViewById(R.id.title_text)).setText(getView().getContext().getResources().getString(R.string.search_autoTelMap));
        ((TextView) getActivity().findViewById(R.id.subtitle_text)).setText(UserManager.getInstance().getCurrentUser() != null ? UserManager.getInstance().getCurrentUser().getMemberFullName() : "");
        ((TextView) getActivity().findViewById(R.id.subtitle_text)).setVisibility(UserManager.getInstance().getCurrentUser() != null ? View.VISIBLE : View.GONE);
        ((TextView) getActivity().findViewById(R.id.edit_text)).setVisibility(View.GONE);
        initButtons();
        initMap();
        // init helpers
        BottomFragmentHalper.init(this);
        handler = new Handler();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof MainActivity)) {
            throw new RuntimeException("MainActivity as parent required");
        }
        if (context instanceof OnAutoTelMapFragmentListener) {
            listener = (OnAutoTelMapFragmentListener) context;
        } else {
            throw new RuntimeException("Parent of AutoTelMapFragment must implement OnAutoTelMapFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private MainActivity getParent(){
        return  ((MainActivity)getActivity());
    }

    private void loadUser() {
        // Requests the driver record only when there is a user with a non-zero driver id. Both
        // callbacks are null, so the answer is not handled here.
        if (UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getDriverId()!=0) {
            new ApiGetDriver(getView().getContext()).request(UserManager.getInstance().getCurrentUser().getDriverId(), null, null);
        }
    }

    private void initButtons() {

        carOptionsLayout = getView().findViewById(R.id.car_options_layout);
        getView().findViewById(R.id.markers_list_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The markers list is not opened before the map is ready, because markerWrappers
                // is filled only by map drawing.
                if (map == null)
                    return;
                MarkersListActivity.start(AutoTelMapFragment.this, AutoTelMapFragment.this.markerWrappers);
            }
        });

        getView().findViewById(R.id.focus_on_my_location_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusOnMyLocation(true);
            }
        });
        initOptionsLayoutButtons();
    }

    private void initOptionsLayoutButtons() {
        addStopBtn = (LinearLayout) getView().findViewById(R.id.add_stop_btn);
        addStopBtnIcon = (ImageView) getView().findViewById(R.id.add_stop_btn_icon);
        addStopBtnText = (FontableTextView) getView().findViewById(R.id.add_stop_btn_text);
        openDoorsBtn = getView().findViewById(R.id.open_doors_btn);
        closeDoorsBtn = getView().findViewById(R.id.close_doors_btn);
        openWazeBtn = getView().findViewById(R.id.open_waze_btn);
        navToParkingBtn = getView().findViewById(R.id.nav_to_parking_btn);
        endSessionBtn = getView().findViewById(R.id.end_session_btn);
        reportCrashBtn = getView().findViewById(R.id.report_crash_btn);
    }


    /**
     * Centres the camera at zoom 15 on the device position. The fused last location is used if
     * there is one; otherwise LocManager is asked asynchronously, and a 0,0 answer is replaced by
     * the fallback point. In both paths the current position is stored in LocManager and the
     * position marker is hidden. Nothing happens without fine or coarse location permission or
     * before the map exists. The button tint and the "my_loc" tag are set right away, even while
     * the asynchronous lookup is still pending.
     */
    private void focusOnMyLocation(boolean animate) {
        if (map == null)
            return;
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // no location permission, nothing to focus on
        } else {
            // Reads the last fix known to the fused provider without asking for a new one. The
            // result can be null, for example before the client has connected, which sends control
            // to the LocManager path below.
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {

                getCurrentMapPositionMarker().getMarker().setVisible(false);
                LocManager.getInstance().setCurrentMapPosition(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), null);
                if (animate) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 15f));
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 15f));
                }
                loadCurrentMapPosition();
            } else {
                LocManager.getInstance().getCurrentLatLng(getView().getContext(), new Handler(), new TAction<LatLng>() {
                    @Override
                    public void execute(LatLng value) {
                        // An answer of exactly 0,0 is taken as no fix. For example (0.0, 0.0)
                        // becomes (35.871730, 14.442150).
                        if (value.latitude == 0 && value.longitude == 0)
                            value = new LatLng(MALTA_ADDRESS_LAT, MALTA_ADDRESS_LNG);

                        LocManager.getInstance().setCurrentMapPosition(value, null);
                        getCurrentMapPositionMarker().getMarker().setVisible(false);
                        if (animate) {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(value.latitude, value.longitude), 15f));
                        } else {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(value.latitude, value.longitude), 15f));
                        }
                        loadCurrentMapPosition();
                    }
                });
            }
            // The "my_loc" tag marks the camera as centred on the user. The camera listener in
            // initMap removes the tag and the lighter tint once a gesture or an API animation
            // moves the camera.
            DrawableCompat.setTint(((FrameLayout) getView().findViewById(R.id.my_location_circle_btn)).getBackground(), getView().getContext().getResources().getColor(R.color.white_80));
            getView().findViewById(R.id.focus_on_my_location_btn).setTag("my_loc");
        }
    }


    /**
     * The loop is stopped first, so at most one chain of posts exists. The same Runnable is reused
     * so that removeCallbacks can find it. Each run posts the next one only after loadParkings
     * answers, and only while the fragment is resumed.
     */
    private void startMapMarkerRefresher() {
        stopMapMarkerRefresher();
        if (markerRunnable == null)
            markerRunnable = new Runnable() {
                @Override
                public void run() {
                    // The answer comes back through the TAction. The two boolean flags are passed
                    // on to AutoTelManager as they are.
                    AutoTelManager.getInstance().loadParkings(new TAction<ArrayList<Object>>() {
                        @Override
                        public void execute(ArrayList<Object> cars) {
                            sortAndLoadMarkers(cars);
                            Log.d("mapTreads", "request markers");
                            // An answer that comes after onPause ends the loop; onResume starts it
                            // again. One that finds a run already pending replaces it.
                            if (isResumed()) {
                                mainHandler.removeCallbacks(markerRunnable);
                                mainHandler.postDelayed(markerRunnable, MARKER_LOOP_TIME);
                            }
                        }
                    }, true, true);
                }
            };
        // Created on first use. Both the first post and the delayed re-posts go through this
        // single handler, so removeCallbacks in stopMapMarkerRefresher reaches all of them.
        if (mainHandler == null)
            mainHandler = new Handler();
        // The first run is posted without delay, so markers are requested as soon as the fragment
        // resumes.
        mainHandler.post(markerRunnable);
    }

    /**
     * Only removes a run that is still waiting. A request already in flight still answers, and its
     * callback stops the loop because isResumed is then false.
     */
    private void stopMapMarkerRefresher() {
        if (mainHandler != null && markerRunnable != null)
            mainHandler.removeCallbacks(markerRunnable);
    }

    /**
     * Works in two phases. On the first call (map null) it connects a GoogleApiClient for the
     * location API, adds a StaticMapFragment to the map container and asks for the map. When the
     * map is ready, onMapReady stores it and calls initMap again, and that second call takes the
     * else branch to set up AutoTelMapHalper and the marker click listener.
     */
    private void initMap() {
        if (map == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                        }
                    })
                    .build();

            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }

            FragmentTransaction ft;
            // Child fragment managers exist from API 17 (JELLY_BEAN_MR1). Below that level, the
            // activity's fragment manager holds the map fragment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                ft = getChildFragmentManager().beginTransaction();
            else
                ft = getFragmentManager().beginTransaction();

            mapFragment = new StaticMapFragment();

            ft.add(R.id.map, mapFragment);
            ft.commit();

            // The commit above is only scheduled. Posting to the container runs getMapAsync in a
            // later main-thread pass, after the map fragment has been added.
            getView().findViewById(R.id.map).post(new Runnable() {
                @Override
                public void run() {
                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {

                            googleMap.setContentDescription(null);

                            map = googleMap;
                            map.getUiSettings().setCompassEnabled(false);
                            map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                                @Override
                                public void onCameraMoveStarted(int reason) {
                                    // Reacts only when the camera starts moving by gesture or by
                                    // API animation while the button carries the "my_loc" tag. The
                                    // button background then goes back to white and the tag is
                                    // cleared.
                                    if ((reason == REASON_GESTURE || reason == REASON_API_ANIMATION) && getView().findViewById(R.id.focus_on_my_location_btn).getTag() != null && getView().findViewById(R.id.focus_on_my_location_btn).getTag().equals("my_loc")) {
                                        DrawableCompat.setTint(((FrameLayout) getView().findViewById(R.id.my_location_circle_btn)).getBackground(), getView().getContext().getResources().getColor(R.color.white));
                                        getView().findViewById(R.id.focus_on_my_location_btn).setTag(null);
                                    }


                                }
                            });
                            // The first positioning moves the camera without animation. The second
                            // initMap call installs the click handling, and one loadParkings
                            // request draws the markers at once, apart from the refresher loop.
                            AutoTelMapFragment.this.focusOnMyLocation(false);
                            initMap();
                            AutoTelManager.getInstance().loadParkings(new TAction<ArrayList<Object>>() {
                                @Override
                                public void execute(ArrayList<Object> cars) {
                                    sortAndLoadMarkers(cars);
                                }
                            }, true, true);
                        }
                    });
                }
            });

        } else {
            // Runs only after map is set. The click listener returns true, which consumes the
            // click, so the Maps SDK does not add its default camera move or info window.
            AutoTelMapHalper.init(this);
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    AutoTelMapHalper.markerClickAction(AutoTelMapFragment.this, marker);
                    return true;
                }
            });


        }
    }

    private void getMyLocation() {
        LocManager.getInstance().getCurrentLatLng(getView().getContext(), new Handler(), new TAction<LatLng>() {
            @Override
            public void execute(LatLng value) {
                LocManager.getInstance().setCurrentMapPosition(value, null);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(value.latitude, value.longitude), 15f));
                loadCurrentMapPosition();
            }
        });
    }


    /**
     * The marker is created on the first call that finds the map ready. From then on each call
     * moves it to LocManager's current map position, or to 0,0 while that position is null. The
     * map must be ready the first time this is called, since creation is skipped while map is
     * null.
     */
    public MarkerWrapper getCurrentMapPositionMarker() {
        if (currentMapPositionMarker == null && map != null) {
            currentMapPositionMarker = new MarkerWrapper(MarkerWrapper.LOCATION_ADDRESS);
            BitmapDescriptor bitmap;
            try {
                bitmap = BitmapDescriptorFactory.fromBitmap(currentMapPositionMarker.generateMarker());
            } catch (RuntimeException e) {
                // If the generated bitmap cannot be built, the parking pin drawable is used
                // instead.
                bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_parking);
            }
            currentMapPositionMarker.setMarker(map.addMarker(new MarkerOptions()
                    .position(new LatLng(LocManager.getInstance().getCurrentMapPosition() == null ? 0 : LocManager.getInstance().getCurrentMapPosition().latitude, LocManager.getInstance().getCurrentMapPosition() == null ? 0 : LocManager.getInstance().getCurrentMapPosition().longitude))
                    .icon(bitmap)));
        }
        currentMapPositionMarker.getMarker().setPosition(new LatLng(LocManager.getInstance().getCurrentMapPosition() == null ? 0 : LocManager.getInstance().getCurrentMapPosition().latitude, LocManager.getInstance().getCurrentMapPosition() == null ? 0 : LocManager.getInstance().getCurrentMapPosition().longitude));

        return currentMapPositionMarker;
    }

    /**
     * Puts a fragment into the bottom sliding panel under the given tag and makes it current. A
     * repeated request for CAR_ORDER_DETAIL does not replace the fragment; it only expands the
     * panel if the panel is not expanded yet. Any other request records the tag, enables touch on
     * the panel and replaces the fragment.
     */
    public void setFragmentTransition(final Fragment f, String tag) {
        SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout);
        if (slidingLayout == null)
            return;
        // Compares references, not string contents. Callers that pass the CAR_ORDER_DETAIL
        // constant reach the expand-only branch when that tag is already current.
        if (currentTag == tag && currentTag == CAR_ORDER_DETAIL){
            if (slidingLayout != null && slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED)
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        }
        else{
            Log.d("test", "setFrag = "+tag);
            this.currentTag = tag;

            slidingLayout.setTouchEnabled(true);
            final FragmentTransaction ft;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                ft = getChildFragmentManager().beginTransaction();
            else
                ft = getFragmentManager().beginTransaction();

            // Tagging the fragment lets getCurrentDrawerFragment find it through currentTag. The
            // commit is posted to the container and allows state loss, so it still goes through if
            // the activity saves its state in the meantime.
            ft.replace(R.id.bottom_fragment, f, tag);
            getView().findViewById(R.id.bottom_fragment).post(new Runnable() {
                @Override
                public void run() {
                    ft.commitAllowingStateLoss();
                }
            });
        }

    }

    public void showOrHideLocationButton(final boolean show) {
        // A show request is ignored while the user has a known driver state other than
        // DRIVER_STATE_UNKNOWN, so the top search bar appears only in the no-state screen. Hide
        // requests always go on.
        if (show && UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getDriverState() != null && UserManager.getInstance().getCurrentUser().getDriverState().getDriverStateId() != DriverState.DRIVER_STATE_UNKNOWN)
            return;
        if ( getView() == null || getView().findViewById(R.id.top_search_bar_layout) == null )
            return;

        // Animates in when the flag says hidden or the view is not visible, so a flag that
        // disagrees with the view is corrected. Each branch updates the flag before its animation
        // starts.
        if (show && (!isLocationLayoutVisible || getView().findViewById(R.id.top_search_bar_layout).getVisibility() != View.VISIBLE)) {
            isLocationLayoutVisible = show;
            TranslateAnimation anim = (TranslateAnimation) AnimationUtils.loadAnimation(getView().getContext(),
                    R.anim.slide_in_top);
            anim.setFillAfter(true);
            anim.setFillBefore(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    getView().findViewById(R.id.top_search_bar_layout).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (getView() == null || getView().findViewById(R.id.top_search_bar_layout) == null)
                        return;
                    // The search button becomes clickable only after the slide-in has finished.
                    // The slide-out turns clickability off as soon as it starts.
                    getView().findViewById(R.id.search_location_button).setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            if (getView() != null && getView().findViewById(R.id.top_search_bar_layout) != null)
                getView().findViewById(R.id.top_search_bar_layout).startAnimation(anim);
        } else if (!show && (isLocationLayoutVisible || getView().findViewById(R.id.top_search_bar_layout).getVisibility() == View.VISIBLE)) {
            isLocationLayoutVisible = show;
            TranslateAnimation anim = (TranslateAnimation) AnimationUtils.loadAnimation(getView().getContext(),
                    R.anim.slide_out_top);
            anim.setFillAfter(true);
            anim.setFillBefore(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    getView().findViewById(R.id.search_location_button).setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getView().findViewById(R.id.top_search_bar_layout).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            if (getView() != null && getView().findViewById(R.id.top_search_bar_layout) != null)
                getView().findViewById(R.id.top_search_bar_layout).startAnimation(anim);
        }
    }

    /**
     * Animates the car-options bar in or out. Showing it while a bottom-panel fragment is open
     * stores a deferred call with the same argument, collapses the panel and returns; the stored
     * action then runs this method again. Hiding is never deferred. Showing also rebinds every
     * option button through initOptionsLayout and switches the header to the driving title with a
     * dial button.
     */
    public void showOrHideOptionsLayout(final boolean show) {
        if (show && getCurrentDrawerFragment() != null) {
            onSlideCollapseAction = new Action() {
                @Override
                public void execute() {
                    showOrHideOptionsLayout(show);
                }
            };
            ((SlidingUpPanelLayout)getView().findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;
        }
        // Rebinds all option buttons and hides the search bar each time the bar goes from hidden
        // to shown.
        if ( show && !isOptionsLayoutVisible )
            initOptionsLayout();

        if (show && !isOptionsLayoutVisible && getView().findViewById(R.id.car_options_layout).getVisibility() != View.VISIBLE) {
            isOptionsLayoutVisible = show;
            TranslateAnimation anim = (TranslateAnimation) AnimationUtils.loadAnimation(getView().getContext(),
                    R.anim.slide_in_bottom);
            anim.setFillBefore(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The bar is made visible when the animation starts, so the slide-in can be
                    // seen. The listener is told about the change at the same moment.
                    setOptionsLayoutVisible(carOptionsLayout, true);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // After the slide-in, the header shows the driving title, hides the subtitle
                    // and turns the left button into a dialer for call_us_phone_number. The
                    // getActivity check skips this if the fragment has left its activity by then.
                    if ( getActivity() != null) {
                        ((TextView) getActivity().findViewById(R.id.title_text)).setText(getResources().getString(R.string.driving_navTitle));
                        ((TextView) getActivity().findViewById(R.id.subtitle_text)).setVisibility(View.GONE);
                        ((ImageView) getActivity().findViewById(R.id.left_image_button)).setVisibility(View.VISIBLE);
                        ((ImageView) getActivity().findViewById(R.id.left_image_button)).setImageResource(R.drawable.phone);
                        ((ImageView) getActivity().findViewById(R.id.left_image_button)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getActivity().getString(R.string.call_us_phone_number)));
                                startActivity(intent);
                            }
                        });
                        ((FrameLayout) getActivity().findViewById(R.id.left_notification_button_layout)).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            carOptionsLayout.startAnimation(anim);
        } else if (!show && isOptionsLayoutVisible && carOptionsLayout.getVisibility() == View.VISIBLE) {
            isOptionsLayoutVisible = show;
            TranslateAnimation anim = (TranslateAnimation) AnimationUtils.loadAnimation(getView().getContext(),
                    R.anim.slide_out_bottom);
            anim.setFillBefore(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The bar is set to GONE only when the slide-out ends, so it stays on screen
                    // while it slides away.
                    setOptionsLayoutVisible(carOptionsLayout, false);
                    if ( getActivity() != null) {
                        ((ImageView) getActivity().findViewById(R.id.left_image_button)).setVisibility(View.GONE);
                        ((FrameLayout) getActivity().findViewById(R.id.left_notification_button_layout)).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // The left button is hidden and its dial listener removed at once, before the
            // slide-out finishes.
            if (getActivity() != null) {
                ((ImageView) getActivity().findViewById(R.id.left_image_button)).setVisibility(View.GONE);
                ((ImageView) getActivity().findViewById(R.id.left_image_button)).setOnClickListener(null);
            }
            carOptionsLayout.startAnimation(anim);
        }
    }

    /**
     * All visibility changes of the options bar go through here, so the host is told about each
     * one.
     */
    private void setOptionsLayoutVisible(View view, boolean isVisible) {
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if(listener != null) {
            listener.onCarOptionsLayoutChangeVisibility(isVisible);
        }
    }

    /**
     * Binds the car-option buttons. It hides the search bar and styles the stop-over button from
     * the current driver state first, so the bar looks right when it appears.
     */
    private void initOptionsLayout() {
        showOrHideLocationButton(false);
        switchStopOverButtonUi(getCurrentDriverStateId() == DriverState.DRIVER_STATE_STOP_OVER);

        closeDoorsBtn.setAlpha(1);

        View.OnClickListener closeDoorsOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ErrorDialog(getView().getContext(), view.getContext().getResources().getString(R.string.login_signupBtn_popupTitle), view.getContext().getResources().getString(R.string.login_signupBtn_popupMsg)).show();
            }
        };

        closeDoorsBtn.setClickable(true);
        // Opening the doors first needs a fresh position. The progress bar is shown while it is
        // looked up and hidden in both outcomes. With an active reservation, checkIfCanEndSession
        // judges the position: success leads to openDoors and failure to the can't-find-car
        // dialog. Without a reservation a gateway error is shown, and a failed location lookup
        // shows the GPS dialog. Each result is posted to the button so that it runs on the UI
        // thread.
        openDoorsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent progressBarIntent = new Intent("pb_controller");
                progressBarIntent.putExtra("visibility", View.VISIBLE);
                getView().getContext().sendBroadcast(progressBarIntent);
                LocManager.getInstance().getCurrentLatLng(getView().getContext(), new Handler(), new TAction<LatLng>() {
                    @Override
                    public void execute(final LatLng position) {
                        Intent progressBarIntent = new Intent("pb_controller");
                        progressBarIntent.putExtra("visibility", View.GONE);
                        getView().getContext().sendBroadcast(progressBarIntent);
                        if (UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() != null) {
                            UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().checkIfCanEndSession(position, new Action() {
                                @Override
                                public void execute() {
                                    openDoorsBtn.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            openDoors();
                                        }
                                    });
                                }
                            }, new Action() {
                                @Override
                                public void execute() {
                                    openDoorsBtn.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            CantFindYourCarDialog dialog = new CantFindYourCarDialog(getView().getContext(), false);
                                            dialog.show();
                                        }
                                    });
                                }
                            });
                        } else {
                            openDoorsBtn.post(new Runnable() {
                                @Override
                                public void run() {
                                    ErrorDialog dialog = new ErrorDialog(getActivity(), getResources().getString(R.string.error_gatewayNotFound));
                                    dialog.show();
                                }
                            });
                        }
                    }
                }, new Action() {
                    @Override
                    public void execute() {
                        Intent progressBarIntent = new Intent("pb_controller");
                        progressBarIntent.putExtra("visibility", View.GONE);
                        getView().getContext().sendBroadcast(progressBarIntent);
                        CantFindGPSLocationDialog dialog = new CantFindGPSLocationDialog(getView().getContext());
                        dialog.show();
                    }
                }, false);


            }
        });
        closeDoorsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDoors();
            }
        });
        // Pauses the state machine while the finish dialog is open and disables the button against
        // double taps. Dismissing the dialog re-enables the button and restarts the machine.
        endSessionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserManager.getInstance().stopStateMachine();
                endSessionBtn.setClickable(false);
                // The reservation is read once, here. The action chain given to the dialog keeps
                // working on this object even if UserManager later changes its active reservation.
                final Reservation reservation = UserManager.getInstance().getCurrentUser().getCurrentActiveReservation();
                FinishSessionDialog dialog = new FinishSessionDialog(getView().getContext(), getOnEndSessionLocationCheckAction(reservation));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        endSessionBtn.setClickable(true);
                        UserManager.getInstance().startStateMachine();
                    }
                });
                dialog.show();
            }
        });

        openWazeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Locale.ENGLISH keeps a dot as the decimal separator, and %f gives six
                    // decimals, so the default URI is "geo:35.871730,14.442150". In a comma locale
                    // the text would become "35,871730", which breaks the geo URI.
                    String uri = String.format(Locale.ENGLISH, "geo:%f,%f", MALTA_ADDRESS_LAT, MALTA_ADDRESS_LNG);

                    // The last known position replaces the default only when it exists and its
                    // latitude is non-zero.
                    if (LocManager.getInstance().getLastLatLng() != null && LocManager.getInstance().getLastLatLng().latitude != 0) {
                        uri = String.format(Locale.ENGLISH, "geo:%f,%f", LocManager.getInstance().getLastLatLng().latitude, LocManager.getInstance().getLastLatLng().longitude);
                    }


                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    // Restricting the intent to the Google Maps package means a missing app raises
                    // ActivityNotFoundException. The catch then opens the Play Store page of that
                    // app.
                    intent.setPackage("com.google.android.apps.maps");
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException storeEx) {
                        // Neither Google Maps nor Google Play is installed: nothing opens.
                    }
                }

            }
        });

        reportCrashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DamageReportDetailsActivity.class);
                startActivity(intent);

            }
        });

        navToParkingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNavigateToParkingDialog();
            }
        });

        addStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent progressBarIntent = new Intent("pb_controller");
                progressBarIntent.putExtra("visibility", View.VISIBLE);
                getView().getContext().sendBroadcast(progressBarIntent);
                // Asks the active reservation for a stop-over while the progress bar is shown.
                // Success logs analytics, shows the parking-while-stopped dialog and switches the
                // button to its stop-over look. Failure only hides the progress bar and shows an
                // error, so the button keeps its old look.
                UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().stopOver(new Action() {
                    @Override
                public void execute() {
                    addStopBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            sendStepOverAnalytics();
                            Intent progressBarIntent = new Intent("pb_controller");
                            progressBarIntent.putExtra("visibility", View.GONE);
                            getView().getContext().sendBroadcast(progressBarIntent);
                            ParkWhileStopingDialog dialog = new ParkWhileStopingDialog(getView().getContext());
                            dialog.show();
                            switchStopOverButtonUi(true);
                        }
                    });
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(final String s) {
                        addStopBtn.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent progressBarIntent = new Intent("pb_controller");
                                progressBarIntent.putExtra("visibility", View.GONE);
                                getView().getContext().sendBroadcast(progressBarIntent);
                                ErrorDialog dialog = new ErrorDialog(getView().getContext(), getResources().getString(R.string.errorPopup_title), getResources().getString(R.string.errorPopup_unableToStopOver), getResources().getString(R.string.errorPopup_unableToStopOver_back_btn));
                                dialog.show();
                        }
                    });
                    }
                });

            }
        });
    }

    /**
     * The dialog offers two routes to parking near a place. The first callback uses the device
     * position through getCurrentLocation; the second receives a chosen point and searches around
     * it 100 ms later, marking the search as coming from an address.
     */
    private void showNavigateToParkingDialog() {
        NavToParkingDialog navToParkingDialog = new NavToParkingDialog(getView().getContext(), new Action() {
            @Override
            public void execute() {
                showProgressBar();
                getCurrentLocation();
            }
        }, new TAction<LatLng>() {
            @Override
            public void execute(final LatLng latLng) {
                addStopBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showProgressBar();
                        findParkingAroundLocation(latLng.latitude, latLng.longitude, true);
                    }
                }, 100);
            }
        });
        navToParkingDialog.show();
    }

    private void getCurrentLocation() {
        // Looks the position up with the flag set to true. Success starts a parking search around
        // it, not marked as an address search, and failure hides the progress bar and shows a
        // short toast.
        LocManager.getInstance().getCurrentLatLng(getView().getContext(), new Handler(), new TAction<LatLng>() {
            @Override
            public void execute(final LatLng latLng) {
                addStopBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        findParkingAroundLocation(latLng.latitude, latLng.longitude, false);
                    }
                });
            }
        }, new Action() {
            @Override
            public void execute() {
                addStopBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                        showDontFindCurrentLocationDialog();
                    }
                });
            }
        }, true);
    }

    /**
     * Asks the server for parkings around the point. The result list is stored in UserManager as
     * the empty parkings before ParkingMapActivity opens, so it is in place when that screen
     * starts. On error the message from the server is shown in an ErrorDialog.
     */
    private void findParkingAroundLocation(final double latitude, final double longitude, final boolean fromAddressSearch) {
        ApiGetParkingsByLocation api = new ApiGetParkingsByLocation(getView().getContext());
        api.request(latitude, longitude, new TAction<ArrayList<Parking>>() {
            @Override
            public void execute(final ArrayList<Parking> parkings) {
                addStopBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                        UserManager.getInstance().setEmptyParkings(parkings);
                        openParkingMapActivity(latitude, longitude, fromAddressSearch);
                    }
                });
            }
        }, new TAction<String>() {
            @Override
            public void execute(final String error) {
                addStopBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                        showDontFindParkingAroundLocationDialog(error);
                    }
                });
            }
        });
    }

    private void showDontFindCurrentLocationDialog() {
        Toast.makeText(getActivity(), "current location not found", Toast.LENGTH_SHORT).show();
    }

    private void showDontFindParkingAroundLocationDialog(String error) {
        new ErrorDialog(getView().getContext(), error).show();
    }

    private void openParkingMapActivity(double latitude, double longitude, boolean fromAddressSearch) {
        // Hands the search centre and the address-search flag to ParkingMapActivity through these
        // three extras.
        Intent intent = new Intent(getActivity(), ParkingMapActivity.class);
        intent.putExtra("find_parking_lat", latitude);
        intent.putExtra("find_parking_lng", longitude);
        intent.putExtra("find_parking_from_address", fromAddressSearch);
        startActivity(intent);
    }

    private void showProgressBar() {
        Intent progressBarIntent = new Intent("pb_controller");
        progressBarIntent.putExtra("visibility", View.VISIBLE);
        getView().getContext().sendBroadcast(progressBarIntent);
    }

    private void hideProgressBar() {
        Intent progressBarIntent = new Intent("pb_controller");
        progressBarIntent.putExtra("visibility", View.GONE);
        getView().getContext().sendBroadcast(progressBarIntent);
    }

    private void sendStepOverAnalytics() {
        // Latitude and longitude are sent as empty strings when LocManager has no last position.
        LatLng currentLocation = LocManager.getInstance().getLastLatLng();
        GoToMaltaAnalytics.stepOverAnalytics(getActivity(),
                String.valueOf(UserManager.getInstance().getCurrentUser().getId()),
                currentLocation != null ? String.valueOf(currentLocation.latitude) : "",
                currentLocation != null ? String.valueOf(currentLocation.longitude) : "",
                String.valueOf(UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().getId())
        );
    }

    private void sendEndReservationAnalytics(long userId, long reservationId) {
        LatLng currentLocation = LocManager.getInstance().getLastLatLng();
        GoToMaltaAnalytics.endReservationAnalytics(getActivity(),
                String.valueOf(userId),
                currentLocation != null ? String.valueOf(currentLocation.latitude) : "",
                currentLocation != null ? String.valueOf(currentLocation.longitude) : "",
                String.valueOf(reservationId)
        );
    }

    /**
     * Builds the action FinishSessionDialog runs after its check. The flow continues in this
     * order: ThanksForUsingDialog, then getOnEndSessionAction (which ends the session on the
     * server), then RatingDialog, then onRatingAction, and finally onAfterUponRating.
     */
    private Action getOnEndSessionLocationCheckAction(final Reservation reservation) {
        return new Action() {
            @Override
            public void execute() {
                ThanksForUsingDialog ratingCheckAlert = new ThanksForUsingDialog(getView().getContext(), new Action() {
                    @Override
                    public void execute() {
                        getOnEndSessionAction(reservation).execute();
                    }
                });
                ratingCheckAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Dismissing the thanks dialog restarts the state machine that the
                        // end-session click paused.
                        UserManager.getInstance().startStateMachine();
                    }
                });
                ratingCheckAlert.show();
                endSessionBtn.setClickable(true);
            }
        };
    }

    private Action getOnEndSessionAction(final Reservation reservation) {
        return new Action() {
            // The button is looked up once, when the action is built. It is only used to post the
            // server results back to the UI thread.
            final View endSessionBtn = getView().findViewById(R.id.end_session_btn);

            @Override
            public void execute() {
                // With no reservation the action does nothing at all: no analytics, no progress
                // bar and no request.
                if ( reservation == null )
                    return;
                sendEndReservationAnalytics(UserManager.getInstance().getCurrentUser().getId(), reservation.getId());
                Intent progressBarIntent = new Intent("pb_controller");
                progressBarIntent.putExtra("visibility", View.VISIBLE);
                getView().getContext().sendBroadcast(progressBarIntent);
                reservation.endSession(new Action() {
                    @Override
                    public void execute() {
                        endSessionBtn.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent progressBarIntent = new Intent("pb_controller");
                                progressBarIntent.putExtra("visibility", View.GONE);
                                getView().getContext().sendBroadcast(progressBarIntent);
                                RatingDialog ratingDialog = new RatingDialog(getView().getContext(), reservation, new TAction<Integer>() {
                                    @Override
                                    public void execute(Integer value) {
                                        onRatingAction(reservation, value);
                                    }
                                });
                                ratingDialog.show();
                            }
                        });
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(final String s) {
                        endSessionBtn.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent progressBarIntent = new Intent("pb_controller");
                                progressBarIntent.putExtra("visibility", View.GONE);
                                getView().getContext().sendBroadcast(progressBarIntent);
                                // A failed end-of-session restarts the state machine, so state
                                // updates come in again while the trip is still open.
                                UserManager.getInstance().startStateMachine();
                                ErrorDialog dialog = new ErrorDialog(getActivity(), getResources().getString(R.string.errorPopup_unableToEndTrip_title), getResources().getString(R.string.errorPopup_unableToEndTrip_msg));
                                dialog.show();
                            }
                        });

                    }
                });
            }
        };
    }

    /**
     * Sends the rating for the reservation. Success and failure both run onAfterUponRating, so the
     * screen is reset either way; failure also shows a gateway error.
     */
    private void onRatingAction(Reservation reservation, int rating) {
        Intent progressBarIntent = new Intent("pb_controller");
        progressBarIntent.putExtra("visibility", View.VISIBLE);
        getView().getContext().sendBroadcast(progressBarIntent);
        final View endSessionBtn = getView().findViewById(R.id.end_session_btn);
        ApiUserExperienceService api = new ApiUserExperienceService(AutotelApplication.getContext());
        api.request(reservation.getId(), rating, new Action() {
            @Override
            public void execute() {
                endSessionBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        onAfterUponRating();
                    }
                });
            }
        }, new TAction<String>() {
            @Override
            public void execute(String s) {
                endSessionBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        onAfterUponRating();
                        ErrorDialog dialog = new ErrorDialog(getActivity(), getActivity().getResources().getString(R.string.error_gatewayNotFound));
                        dialog.show();
                    }
                });

            }
        });
    }

    /**
     * Returns the screen to browsing after a finished trip. It hides the progress bar, restarts
     * the state machine and the marker loop, reloads the user's reservations, and tells
     * MainActivity not to show the options layout any more.
     */
    private void onAfterUponRating() {
        Intent progressBarIntent = new Intent("pb_controller");
        progressBarIntent.putExtra("visibility", View.GONE);
        getView().getContext().sendBroadcast(progressBarIntent);
        UserManager.getInstance().startStateMachine();
        startMapMarkerRefresher();
        UserManager.getInstance().getCurrentUser().reloadReservations(null, null);
        getParent().setShowLayoutOptionsOnMap(false);
    }

    private void openDoors() {
        // Reads the remaining tries from Prefs, which gives 3 when the key was never written. At 0
        // the no-more-tries dialog is shown and the door dialog does not open.
        if (Prefs.getInt("NUMBER_OF_TRYS", 3) == 0) {
            NoMoreTrysDialog dialog = new NoMoreTrysDialog(getView().getContext());
            dialog.show();
            return;
        }
        final OpenDoorDialog dialog = new OpenDoorDialog(getView().getContext(), UserManager.getInstance().getCurrentUser().getCurrentActiveReservation(), true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                // When the dialog closes on a reservation whose start-used date is set,
                // TIMER_STATE_CHANGED is broadcast so that timer listeners can refresh.
                if (UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() != null && UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().getStartUsedDate() != null) {
                    Intent timerIntent = new Intent(TIMER_STATE_CHANGED);
                    AutotelApplication.getContext().sendBroadcast(timerIntent);
                }

            }
        });
        dialog.show();
    }

    private void closeDoors() {
        // Without an active reservation there is nothing to lock, and no locking dialog.
        if (UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() == null)
            return;
        // The locking dialog stays up while the lock request runs. On success it closes 2000 ms
        // after the answer, right after the alarm sound starts. On failure it closes at once and
        // an error dialog follows.
        final LockingDoorsDialog dialog = new LockingDoorsDialog(getView().getContext());
        dialog.show();
        ApiSendMessage api = new ApiSendMessage(getView().getContext());
        api.requestLockDoors(UserManager.getInstance().getCurrentUser().getCurrentActiveReservation().getId(), new Action() {
            @Override
            public void execute() {
                closeDoorsBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        // This handler is created inside a runnable posted to a view, so it uses
                        // the main looper. The 2000 ms delay therefore also runs on the UI thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playSound();
                                dialog.dismiss();
                            }
                        }, 2000);

                    }
                });
            }
        }, new TAction<String>() {
            @Override
            public void execute(String result) {
                closeDoorsBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        new ErrorDialog(getView().getContext(), getResources().getString(R.string.closeDoorBtn_error_msg)).show();
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        stopMapMarkerRefresher();
        UserManager.getInstance().stateMachineRemoveListener(this);
        UserManager.getInstance().reservationTimerRemoveListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();
        openNewAppDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        startMapMarkerRefresher();

        if (UserManager.getInstance().getCurrentUser() == null || UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() == null) {
            if (listener != null)
                listener.stopTimer();
        }

        Intent intent = new Intent("pb_controller");
        intent.putExtra("visibility", View.GONE);
        getView().getContext().sendBroadcast(intent);

        UserManager.getInstance().stateMachineAddListener(this);

        UserManager.getInstance().reservationTimerAddListener(this);

        if ( !isOpenFromClick )
            loadBottomViewState();


    }



    /**
     * Splits the mixed list: each Parking goes to one list and every other item is cast to Car, so
     * the list may hold only these two types. For example [P1, C1, P2] gives parkings [P1, P2] and
     * cars [C1]. The redraw is posted to the map view, so it runs on the UI thread and is skipped
     * if the map is still null then.
     */
    public void sortAndLoadMarkers(List<Object> items) {
        final List<Parking> parkings = new ArrayList<>();
        final List<Car> cars = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Parking)
                parkings.add((Parking) item);
            else
                cars.add((Car) item);
        }
        if (getView().findViewById(R.id.map) != null)
            getView().findViewById(R.id.map).post(new Runnable() {
                @Override
                public void run() {
                    if (map != null) {
                        // Removes every marker on the map and empties markerWrappers, so the
                        // reload below rebuilds both from the new lists only.
                        map.clear();
                        markerWrappers.clear();
                        reloadParkingMarkers(parkings);
                        reloadCarMarkers(cars);
                    }
                }
            });
    }

    /**
     * Takes a copy of the counts from the last draw before clearing the map of counts, so that
     * afterwards parkingMarkers holds only the parkings in this answer, each with its current
     * count.
     */
    private void reloadParkingMarkers(List<Parking> parkings) {
        android.util.Log.d("wowMarkers", "reloadParkingMarkers");


        HashMap<Parking, Integer> previousCarCounts = new HashMap<>();
        previousCarCounts.putAll(parkingMarkers);
        parkingMarkers.clear();
        for (Parking parking : parkings) {
            int size = getCarSizeInParkingByKey(parking.getId(), previousCarCounts);
            loadParkingMarker(parking, size);
        }
    }

    /**
     * Scans the map linearly for a parking with the given id and returns the car count stored for
     * it. Returns -1 when no entry matches, as happens for a parking that was not in the last
     * draw.
     */
    public int getCarSizeInParkingByKey(Long parkingId, Map<Parking, Integer> map) {
        for (Parking p : map.keySet()) {
            if (p.getId() == parkingId) {
                android.util.Log.d("wowMarkers", "old marker id: " + parkingId);
                return map.get(p);
            }
        }
        return -1;
    }

    private void reloadCarMarkers(List<Car> cars) {
        android.util.Log.d("wowMarkers", "reloadCarMarkers");
        for (Car car : cars)
            loadCarMarker(car);
    }

    /**
     * Reuses the cached bitmap for this parking id unless there is none or the car count has
     * changed. For example, a cached marker drawn with 3 cars is rebuilt when the parking now has
     * 2. A count of -1, meaning the parking was not drawn last time, keeps any cached bitmap.
     */
    private void loadParkingMarker(Parking item, int carCount) {
        MarkerWrapper wrapper = new MarkerWrapper(MarkerWrapper.PARKING, item);
        BitmapDescriptor bitmap = null;

        bitmap = MapMarkerCache.getInstance().retrieveParkingBitmapFromCache(item.getId());
        if (bitmap == null) {
            android.util.Log.d("wowMarkers", "parking marker is not from cache");
            bitmap = initMarkerAndCache(wrapper, item);
        } else {
            android.util.Log.d("wowMarkers", "parking marker from cache");
            if (carCount != -1 && item.getCars().size() != carCount) {
                android.util.Log.d("wowMarkers2", "updating marker");
                bitmap = initMarkerAndCache(wrapper, item);
            }
        }
        wrapper.setMarker(map.addMarker(new MarkerOptions()
                .position(new LatLng(wrapper.getParking().getLat(), wrapper.getParking().getLng()))
                .icon(bitmap)));
        android.util.Log.d("markersText", "create Parking icon: " + item.getId());
        markerWrappers.put(wrapper.getMarker(), wrapper);
        // Stores the current car count, which the next reload compares with.
        parkingMarkers.put(item, wrapper.getParking().getCars().size());
    }

    /**
     * Both branches store the result under the parking id, including the fallback pin. A parking
     * whose marker could not be generated therefore keeps the fallback pin until its car count
     * changes.
     */
    private BitmapDescriptor initMarkerAndCache(MarkerWrapper wrapper, Parking parking) {
        BitmapDescriptor bitmap;
        android.util.Log.d("markersText", "new parking marker");
        try {
            bitmap = BitmapDescriptorFactory.fromBitmap(wrapper.generateMarker());
            MapMarkerCache.getInstance().saveParkingBitmapToCache(parking.getId(), bitmap);
        } catch (RuntimeException e) {
            bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_parking);
            MapMarkerCache.getInstance().saveParkingBitmapToCache(parking.getId(), bitmap);
        }
        return bitmap;
    }

    /**
     * Car bitmaps are cached by car id and are never rebuilt here once cached. A car is drawn with
     * its cached bitmap on every reload.
     */
    private void loadCarMarker(Car item) {
        MarkerWrapper wrapper = new MarkerWrapper(MarkerWrapper.BLUE_WHITE_PARKING, item);
        BitmapDescriptor bitmap = MapMarkerCache.getInstance().retrieveCarBitmapFromCache(item.getId());
        if (bitmap == null) {
            android.util.Log.d("markersText", "new car marker");
            try {
                bitmap = (BitmapDescriptorFactory.fromBitmap(wrapper.generateMarker()));
                MapMarkerCache.getInstance().saveCarBitmapToCache(item.getId(), bitmap);
            } catch (RuntimeException e) {
                bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_parking);
                MapMarkerCache.getInstance().saveCarBitmapToCache(item.getId(), bitmap);
            }
        } else {
            android.util.Log.d("markersText", "car marker from cache");
        }
        wrapper.setMarker(map.addMarker(new MarkerOptions()
                .position(new LatLng(wrapper.getCar().getLat(), wrapper.getCar().getLng()))
                .icon(bitmap)));
        android.util.Log.d("markersText", "create car icon: " + item.getId());
        markerWrappers.put(wrapper.getMarker(), wrapper);
        carMarkers.put(item, wrapper);
    }


    /**
     * Shows the driving layout. If the bottom panel is expanded, it stores a call to itself and
     * collapses the panel. Otherwise it shows the options bar and styles the stop-over button from
     * the driver state read before that call.
     */
    private void loadInDriveState() {
        SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout);
        if (slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            onSlideCollapseAction = new Action() {
                @Override
                public void execute() {
                    loadInDriveState();
                }
            };
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            int driverStateId = getCurrentDriverStateId();
            showOrHideOptionsLayout(true);
            switchStopOverButtonUi(driverStateId == DriverState.DRIVER_STATE_STOP_OVER);

        }
    }

    /**
     * Shows the reservation details. When the panel has to collapse first, the deferred action
     * also sets the driving title and starts the timer through the listener. The direct path hides
     * the options bar, loads the details and sets the same title, but does not start the timer.
     */
    private void loadReservationState() {
        SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout);
        if (slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            onSlideCollapseAction = new Action() {
                @Override
                public void execute() {
                    loadActiveReservation();
                    ((TextView) getActivity().findViewById(R.id.title_text)).setText(getResources().getString(R.string.driving_navTitle));
                    ((TextView) getActivity().findViewById(R.id.subtitle_text)).setVisibility(View.GONE);
                    if (listener != null)
                        listener.startTimer();
                }
            };
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            showOrHideOptionsLayout(false);
            loadActiveReservation();

            if ( getActivity() != null) {
                ((TextView) getActivity().findViewById(R.id.title_text)).setText(getResources().getString(R.string.driving_navTitle));
                ((TextView) getActivity().findViewById(R.id.subtitle_text)).setVisibility(View.GONE);
            }

        }
    }

    /**
     * Returns without change when there is no active reservation. If the panel is expanded, it
     * stores a retry, collapses the panel and returns. Otherwise it hides the search bar and puts
     * a CarOrderDetailsFragment for the reservation into the panel under CAR_ORDER_DETAIL.
     */
    private void loadActiveReservation() {
        if (UserManager.getInstance().getCurrentUser() == null || UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() == null)
            return;
        final Reservation reservation = UserManager.getInstance().getCurrentUser().getCurrentActiveReservation();
        SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout);
        if (slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            onSlideCollapseAction = new Action() {
                @Override
                public void execute() {
                    loadActiveReservation();
                }
            };
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;
        }

        showOrHideLocationButton(false);


        setFragmentTransition(
                new CarOrderDetailsFragment()
                        .setReservation(reservation)
                        .setOnLoadedAction(new TAction<Integer>() {
                            @Override
                            public void execute(Integer value) {
                                // The details fragment reports a value when it has loaded. That
                                // value becomes the map's bottom padding, and then the panel is
                                // brought to the front and expanded.
                                map.setPadding(0, 0, 0, value);
                                SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout);
                                getView().findViewById(R.id.bottom_fragment).bringToFront();
                                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                            }
                        })
                        .setOnArrivedAction(new Action() {
                            @Override
                            public void execute() {
                                if (listener != null)
                                    listener.isArrived();
                            }
                        })
                        .setOnCarCancelAction(new Action() {
                            @Override
                            public void execute() {
                                ((TextView) getActivity().findViewById(R.id.title_text)).setText(getResources().getString(R.string.search_autoTelMap));
                                ((TextView) getActivity().findViewById(R.id.subtitle_text)).setText(UserManager.getInstance().getCurrentUser() != null ? UserManager.getInstance().getCurrentUser().getMemberFullName() : "");
                                ((TextView) getActivity().findViewById(R.id.subtitle_text)).setVisibility(UserManager.getInstance().getCurrentUser() != null ? View.VISIBLE : View.GONE);
                                // After a cancel, the no-state view loads only when a host
                                // listener is attached. The header is reset and the marker loop
                                // restarted in any case.
                                if (listener != null) {
                                    listener.stopTimer();
                                    loadNoState();
                                }
                                startMapMarkerRefresher();
                            }
                        }),
                CAR_ORDER_DETAIL
                );
    }

    /**
     * Shows the browsing view. If the panel is expanded, it stores a retry and collapses the
     * panel. Otherwise it hides the options bar, shows the search bar and puts the search title
     * and the user's name in the header.
     */
    private void loadNoState() {
        SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout);

        if (slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            onSlideCollapseAction = new Action() {
                @Override
                public void execute() {
                    loadNoState();
                }
            };
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;

        }

        showOrHideOptionsLayout(false);
        showOrHideLocationButton(true);

        if ( getActivity() != null) {
            ((TextView) getActivity().findViewById(R.id.title_text)).setText(getResources().getString(R.string.search_autoTelMap));
            ((TextView) getActivity().findViewById(R.id.subtitle_text)).setText(UserManager.getInstance().getCurrentUser() != null ? UserManager.getInstance().getCurrentUser().getMemberFullName() : "");
            ((TextView) getActivity().findViewById(R.id.subtitle_text)).setVisibility(UserManager.getInstance().getCurrentUser() != null ? View.VISIBLE : View.GONE);
        }
    }

    private void loadCurrentMapPosition() {
    }


    private void playSound() {
        // A new MediaPlayer is created for each lock, and it releases itself when playback
        // completes.
        mp = MediaPlayer.create(AutotelApplication.getContext(), R.raw.car_alarm);
        mp.start();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Releases the player that completed; the field is cleared only if it is still
                // that one.
                mediaPlayer.release();
                if (mp == mediaPlayer) {
                    mp = null;
                }
            }
        });
    }


    /**
     * Loads the reservation view only when the map is ready, there is an active reservation and
     * the panel exists. The panel must also be not expanded, or currently hold the EMPTY_PARKING
     * fragment.
     */
    public void showReservationView() {
        SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout);
        if (map != null && UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getCurrentActiveReservation() != null && slidingLayout != null && (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED || currentTag.equals(EMPTY_PARKING)))
            loadReservationState();
    }

    public void showInDriveStateView() {
        loadInDriveState();
    }

    private void openNewAppDialog() {
        // Creates and shows a dialog unless the one still held is showing. Its back action is
        // forwarded to MainActivity.pressBackAction.
        if (newAppDialog == null || !newAppDialog.isShowing()) {
            newAppDialog = new NewAppDialog(getActivity());
            newAppDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    newAppDialog = null;
                }
            });

            newAppDialog.setListener(new NewAppDialog.OnNewAppDialogListener() {
                @Override
                public void onBackPressed() {
                    if (getActivity() instanceof MainActivity)
                        ((MainActivity) getActivity()).pressBackAction();
                }
            });
            newAppDialog.show();
        }
    }

    /**
     * Hides the options bar at once. If the panel is expanded, it also collapses the panel and
     * shows the search bar after the collapse.
     */
    public void hideAll() {
        SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout);
        if (slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            onSlideCollapseAction = new Action() {
                @Override
                public void execute() {
                    showOrHideLocationButton(true);
                }
            };
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        }
        showOrHideOptionsLayout(false);
    }

    public void showCurrentReservation() {
        int driverStateId = getCurrentDriverStateId();
        // Only the reservation and extension states lead to the reservation view. Any other state,
        // and the -1 used for no state, changes nothing.
        if (driverStateId == DriverState.DRIVER_STATE_RESERVATION || driverStateId == DriverState.DRIVER_STATE_EXTENSION)
            loadReservationState();
    }

    /**
     * Returns the fragment held in the bottom panel only while the panel is not collapsed and a
     * tag has been set. The fragment found under currentTag is cast to BaseFragment.
     */
    public BaseFragment getCurrentDrawerFragment() {
        if (currentTag == null)
            return null;
        SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout);
        if (slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED)
            return null;
        FragmentManager fm;
        BaseFragment currentFragment = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            fm = getChildFragmentManager();
        else
            fm = getFragmentManager();

        Fragment fragment = fm.findFragmentByTag(currentTag);
        if (fragment != null)
            currentFragment = (BaseFragment) fragment;

        return currentFragment;
    }

    @Override
    public boolean onBackPressed() {
        SlidingUpPanelLayout fragmentLayout = (SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout);
        if (carOptionsLayout.getVisibility() == View.VISIBLE) {
            showOrHideOptionsLayout(false);
            return true;
        }
        if (fragmentLayout != null && fragmentLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            showOrHideLocationButton(true);
            fragmentLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a marker is picked in the markers list, the returned id is matched against the
        // marker ids in markerWrappers, and the first match is handled as if that marker had been
        // tapped.
        if (requestCode == MarkersListActivity.SELECT_MARKER && resultCode == Activity.RESULT_OK) {
            // a marker was picked from the markers list
            String markerId = data.getStringExtra("marker_id");
            if (markerId != null) {
                Iterator<Marker> iterator = markerWrappers.keySet().iterator();
                while (iterator.hasNext()) {
                    Marker marker = iterator.next();
                    if (marker.getId().equals(markerId)) {
                        AutoTelMapHalper.markerClickAction(this, marker);
                        return;
                    }
                }
            }
        } else if (requestCode == FindLocationActivity.SELECT_LOCATION && resultCode == Activity.RESULT_OK && map != null) {
            // After a location has been picked, the camera moves to LocManager's current map
            // position, the position marker is shown, the button is tinted dark blue and the
            // "my_loc" tag is cleared.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(LocManager.getInstance().getCurrentMapPosition(), 15f));
            getCurrentMapPositionMarker().getMarker().setVisible(true);
            DrawableCompat.setTint(((ImageView) getView().findViewById(R.id.focus_on_my_location_btn)).getDrawable(), getView().getContext().getResources().getColor(R.color.darkish_blue));
            getView().findViewById(R.id.focus_on_my_location_btn).setTag(null);
        }
    }

    public boolean isShowingCurrentState() {
        // Tells whether the screen matches the driver state. With no user, or with the state
        // DRIVER_STATE_UNKNOWN, it returns false. In the reservation or extension state it is true
        // when the panel shows a CarOrderDetailsFragment, and in the driving or stop-over states
        // when the options bar is flagged visible. A user with a null driver state passes the
        // first check but fails both inner checks, so the result is false.
        if (UserManager.getInstance().getCurrentUser() != null && (UserManager.getInstance().getCurrentUser().getDriverState() == null || UserManager.getInstance().getCurrentUser().getDriverState().getDriverStateId() != DriverState.DRIVER_STATE_UNKNOWN)) {
            return ((UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getDriverState() != null && (UserManager.getInstance().getCurrentUser().getDriverState().getDriverStateId() == DriverState.DRIVER_STATE_EXTENSION || UserManager.getInstance().getCurrentUser().getDriverState().getDriverStateId() == DriverState.DRIVER_STATE_RESERVATION) && (getCurrentDrawerFragment() != null && getCurrentDrawerFragment() instanceof CarOrderDetailsFragment)) || (UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getDriverState() != null && (UserManager.getInstance().getCurrentUser().getDriverState().getDriverStateId() == DriverState.DRIVER_STATE_DRIVING_OUTSIDE_POLYGON ||UserManager.getInstance().getCurrentUser().getDriverState().getDriverStateId() == DriverState.DRIVER_STATE_DRIVING_INSIDE_POLYGON || UserManager.getInstance().getCurrentUser().getDriverState().getDriverStateId() == DriverState.DRIVER_STATE_STOP_OVER) && isOptionsLayoutVisible));
        }
        return false;

    }


    public void notifyListenerOnDriverStateChange(boolean showLayoutOptions){
        if(listener != null){
            listener.onDriverStateChange(showLayoutOptions);
        }
    }

    public void notifyListenerOnSlidingBottomViewCollapsed(){
        if(listener != null){
            listener.onSlidingBottomViewCollapsed();
        }
    }

    /**
     * Returns -1 when there is no user or no driver state.
     */
    private int getCurrentDriverStateId(){
        return (UserManager.getInstance().getCurrentUser() != null && UserManager.getInstance().getCurrentUser().getDriverState() != null) ?
        UserManager.getInstance().getCurrentUser().getDriverState().getDriverStateId() : -1;
    }

    /**
     * Matches the screen to the driver state. Unknown gives the no-state view. Reservation or
     * extension gives the driving layout if MainActivity asks for the options layout, and the
     * reservation details otherwise. The driving and stop-over states give the driving layout. The
     * reservation and driving cases do nothing when their view is already shown, and states
     * outside these cases leave the screen as it is.
     */
    private void loadBottomViewState(){
        switch (getCurrentDriverStateId()){
            case DriverState.DRIVER_STATE_UNKNOWN:
                loadNoState();
                break;
            case DriverState.DRIVER_STATE_RESERVATION:
            case DriverState.DRIVER_STATE_EXTENSION:
                if (getParent().isShowLayoutOptionsOnMap()) {
                    if (!isOptionsLayoutVisible && getView().findViewById(R.id.car_options_layout).getVisibility() != View.VISIBLE) {
                        loadInDriveState();
                    }
                } else {
                    if ( currentTag == null || !currentTag.equals(CAR_ORDER_DETAIL) )
                        loadReservationState();
                }
                break;

            case DriverState.DRIVER_STATE_DRIVING_OUTSIDE_POLYGON:
            case DriverState.DRIVER_STATE_DRIVING_INSIDE_POLYGON:
            case DriverState.DRIVER_STATE_STOP_OVER:
                if (!isOptionsLayoutVisible && getView().findViewById(R.id.car_options_layout).getVisibility() != View.VISIBLE) {
                    loadInDriveState();
                }
                break;
        }
    }

    /**
     * The stop-over button appears dark blue with white icon and text while in stop-over, and
     * white with the plain icon and lipstick-pink text otherwise.
     */
    private void switchStopOverButtonUi(boolean inStopOver){
        addStopBtn.setBackgroundResource(inStopOver ? R.drawable.round_rect_dark_blue : R.drawable.map_button_white_rect);
        addStopBtnIcon.setImageResource(inStopOver ? R.drawable.icon_stopover_white : R.drawable.stop_over);
        addStopBtnText.setTextColor(getView().getContext().getResources().getColor(inStopOver ? R.color.white : R.color.lipstick_pink));
    }

    @Override
    public void onAutoTelStateMachineStateUnknown() {
        android.util.Log.d("AutoTelStateMachine", "AutoTelMapFragment -- onAutoTelStateMachineStateUnknown");
        // State-machine callbacks post their work to handler and check first whether the fragment
        // is detached. The unknown state also turns off the parent's options-layout flag before
        // the no-state view loads.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if ( isDetached() )
                    return;
                if (getParent() != null) {
                    getParent().setShowLayoutOptionsOnMap(false);
                }
                loadNoState();
            }
        });
    }

    @Override
    public void onAutoTelStateMachineStateReservation() {
        android.util.Log.d("AutoTelStateMachine", "AutoTelMapFragment -- onAutoTelStateMachineStateReservation");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Waits for the map as well, since the reservation view sets map padding. Whether
                // the driving layout or the reservation details are shown depends on the parent's
                // options-layout flag.
                if ( isDetached() || map == null )
                    return;
                if (getParent() != null && getParent().isShowLayoutOptionsOnMap()) {
                    loadInDriveState();
                }
                else {
                    if ( currentTag == null || !currentTag.equals(CAR_ORDER_DETAIL) )
                        loadReservationState();
                }
            }
        });
    }

    @Override
    public void onAutoTelStateMachineStateDriving() {
        android.util.Log.d("AutoTelStateMachine", "AutoTelMapFragment -- onAutoTelStateMachineStateDriving");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if ( isDetached() )
                    return;
                if (getParent() != null) {
                    // The driving state turns the parent's options-layout flag on, so that later
                    // reservation callbacks also show the driving layout.
                    getParent().setShowLayoutOptionsOnMap(true);
                }
                loadInDriveState();
            }
        });
    }

    @Override
    public void onTimerTimeOut() {
        // Unlike the state-machine callbacks, this is not posted to handler; it runs on whatever
        // thread the timer calls it from.
        if ( isDetached() || map == null )
            return;
        loadNoState();
    }

    @Override
    public void onTimerUpdateClock(String time) {

    }

    @Override
    public void onTimerStateChanged(int state, int remainingMin, int arriveTime) {
        if ( isDetached() )
            return;
        // Passes the timer change on to the whole app as a TIMER_STATE_CHANGED broadcast, then
        // rebuilds the bottom view once the map exists.
        if ( getParent() != null ) {
            Intent timerIntent = new Intent(TIMER_STATE_CHANGED);
            getParent().sendBroadcast(timerIntent);
        }
        android.util.Log.d("ReservationTimer", "AutoTelMapFragment -- onTimerStateChanged");
        if ( map != null )
            loadBottomViewState();
    }
}
