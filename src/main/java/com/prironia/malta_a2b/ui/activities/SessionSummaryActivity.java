/*
 * Shows a summary of one reservation: the payer, driving and stop-over times, the cost breakdown,
 * and a map with the trip's start and end points, plus a timer bar for any active reservation.
 * onCreate reads the reservation id from the intent and fills the screen at once from the cache.
 * It then asks the server for a fresh copy and redraws from that on the UI thread. The map is
 * created asynchronously and gets its markers from whichever reservation is held when it, or the
 * fetch, arrives last. The timer bar is driven by UserManager's reservation timer and state
 * machine, whose listeners are attached in onResume and detached in onPause.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.caches.MemberCache;
import com.prironia.malta_a2b.framework.caches.ReservationCache;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Member;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiGetReservationService;
import com.prironia.malta_a2b.ui.AutoTelStateMachine;
import com.prironia.malta_a2b.ui.customviews.ReservationTimer;
import com.prironia.malta_a2b.ui.customviews.TimerView;
import com.prironia.malta_a2b.ui.fontableviews.FontableTextView;
import com.prironia.malta_a2b.ui.fontableviews.abs.CustomFontGenerator;
import com.prironia.malta_a2b.ui.fragments.abs.StaticMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.monkeytechy.commonutils.DpUtils;
import com.monkeytechy.framework.interfaces.TAction;

public class SessionSummaryActivity extends Activity
        implements ReservationTimer.ReservationTimerListener, AutoTelStateMachine.AutoTelStateMachineListener {

    /**
     * Intent extra key written by start() and read in onCreate; a missing or zero value makes the
     * activity show an error and close.
     */
    public static final String RESERVATION_ID = "reservation_id";
    /**
     * Starts as the cached copy, which may be null, and is replaced by the server copy when it
     * arrives; loadUi and loadMapUi both read it.
     */
    private Reservation reservation;
    private StaticMapFragment mapFragment;
    /**
     * Null until onMapReady runs, so code that places markers must check it before using it.
     */
    private GoogleMap map;
    private FontableTextView titleText;
    private FontableTextView subtitleText;
    private ImageView rightImageButton;
    private ImageView leftImageButton;
    private FontableTextView payerNameTextView;
    private FontableTextView drivingWithinPolygonTotalTimeTextView;
    private FontableTextView stopOverTotalTimeTextView;
    private FontableTextView extensionTotalCostTextView;
    private FontableTextView drivingWithinPolygonTotalCostTextView;
    private FontableTextView stopOverTotalCostTextView;
    private FontableTextView billingTotalAmountTextView;
    private TimerView timerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_session_summary);

        // getLongExtra returns the default 0 when the extra is absent, so a missing id and an id
        // of 0 both take the error path.
        long reservationId = getIntent().getLongExtra(RESERVATION_ID, 0);
        if (reservationId == 0) {
            Toast.makeText(SessionSummaryActivity.this, getResources().getString(R.string.sessionSummary_trip_summaryError), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The cached copy fills the screen at once. loadUi reads this field, so it must be set
        // before the first loadUi call. It is null when the reservation is not cached.
        reservation = ReservationCache.getInstance().getObjectById(reservationId);
        // Created on the UI thread during onCreate, so the Runnable posted from the server
        // callback runs on the UI thread, where views may be changed.
        final Handler handler = new Handler();

        loadUi();

        // The fetched reservation is stored in the field, and the refresh below redraws from it.
        new ApiGetReservationService(this).request(reservationId, new TAction<Reservation>() {
            @Override
            public void execute(final Reservation reservation) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The previous value is kept so the map can tell whether it already drew
                        // markers from the cached copy.
                        Reservation cached = SessionSummaryActivity.this.reservation;
                        SessionSummaryActivity.this.reservation = reservation;
                        loadUi();
                        // A map that was ready before any reservation was known has no markers yet.
                        if (cached == null && map != null) {
                            loadMapUi();
                        }
                    }
                });
            }
        }, new TAction<String>() {
            // On failure nothing is redrawn, and the screen keeps whatever the cache provided,
            // which is blank trip data if nothing was cached.
            @Override
            public void execute(String s) {

            }
        });
        initMap();
        loadUi();
    }

    /**
     * FragmentTransaction.commit() does not run at once, so getMapAsync is posted to the map
     * container to run after the fragment has been added.
     */
    private void initMap() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        mapFragment = new StaticMapFragment();
        transaction.add(R.id.map, mapFragment);
        transaction.commit();

        findViewById(R.id.map).post(new Runnable() {
            @Override
            public void run() {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.setContentDescription(null);
                        // The field is set before loadMapUi because loadMapUi reads it; from now
                        // on the fetch callback can also redraw the markers.
                        map = googleMap;
                        loadMapUi();
                    }
                });
            }
        });
    }

    /**
     * Places start and end markers and fits the camera to them. A coordinate of exactly 0 on
     * either axis counts as "not set", so that point is skipped. With no reservation yet, there
     * is nothing to place.
     */
    private void loadMapUi() {
        if (reservation == null) {
            return;
        }
        boolean isStartRegionValid = false;
        boolean isEndRegionValid = false;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (reservation.getStartLatitude()!=0 && reservation.getStartLongitude()!=0) {
            // The marker title falls back to the generic origin label when the start address is
            // null or empty.
            LatLng pos = map.addMarker(new MarkerOptions().position(new LatLng(reservation.getStartLatitude(), reservation.getStartLongitude())).title(reservation.getStartAddress() != null && !reservation.getStartAddress().isEmpty() ? reservation.getStartAddress() : getResources().getString(R.string.reservation_lblOrigin)).icon(BitmapDescriptorFactory.fromResource(R.drawable.car_side_malta_map))).getPosition();
            builder.include(pos);
            isStartRegionValid = true;
        }

        if (reservation.getEndLatitude()!=0 && reservation.getEndLongitude()!=0) {
            LatLng pos = map.addMarker(new MarkerOptions().position(new LatLng(reservation.getEndLatitude(), reservation.getEndLongitude())).title(reservation.getEndAddress()!=null && !reservation.getEndAddress().isEmpty()?reservation.getEndAddress(): getResources().getString(R.string.reservation_lblDestination)).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_parking))).getPosition();
            builder.include(pos);
            isEndRegionValid = true;
        }
        // LatLngBounds.Builder.build() throws when no point was included, so the camera is moved
        // only when at least one marker was placed.
        if (isStartRegionValid || isEndRegionValid) {

            LatLngBounds bounds = builder.build();
            // 50 dp is converted to pixels for the current screen density, so the markers stay
            // clear of the edges on any screen.
            int padding = DpUtils.getPixelsFromDP(this, 50); // offset from edges of the map in pixels
            // The width and height of the container are passed explicitly, so the bounds can be
            // fitted without relying on the map's own layout size.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, findViewById(R.id.map).getWidth(), findViewById(R.id.map).getHeight(), padding);
            map.moveCamera(cu);
        }
    }

    /**
     * Can be called more than once: each call looks up the views again and rewrites the header,
     * the trip fields and the timer click handler from the current reservation field.
     */
    private void loadUi() {
        titleText = (FontableTextView) findViewById(R.id.title_text);
        subtitleText = (FontableTextView) findViewById(R.id.subtitle_text);
        leftImageButton = (ImageView) findViewById(R.id.left_image_button);
        rightImageButton = (ImageView) findViewById(R.id.right_image_button);

        titleText.setText(getResources().getString(R.string.trip_lblTripSummary));
        // The id is passed as the format argument with a leading space, e.g. id 1234 gives "
        // 1234"; the subtitle is empty when there is no reservation or no id.
        subtitleText.setText(reservation!=null&&reservation.getId()!=null? getResources().getString(R.string.trip_reservationNumber, " "+reservation.getId()): "");
        subtitleText.setVisibility(View.VISIBLE);

        // The right-hand header button serves as the back button here.
        rightImageButton.setImageResource(R.drawable.back);
        rightImageButton.setColorFilter(ContextCompat.getColor(this, R.color.black));

        rightImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        payerNameTextView = (FontableTextView) findViewById(R.id.payer_name_text_view);
        drivingWithinPolygonTotalTimeTextView = (FontableTextView) findViewById(R.id.driving_within_polygon_total_time_text_view);
        stopOverTotalTimeTextView = (FontableTextView) findViewById(R.id.stop_over_total_time_text_view);
        extensionTotalCostTextView = (FontableTextView) findViewById(R.id.extension_total_cost_text_view);
        drivingWithinPolygonTotalCostTextView = (FontableTextView) findViewById(R.id.driving_within_polygon_total_cost_text_view);
        stopOverTotalCostTextView = (FontableTextView) findViewById(R.id.stop_over_total_cost_text_view);
        billingTotalAmountTextView = (FontableTextView) findViewById(R.id.billing_total_amount_text_view);

        // With no reservation yet (not cached, not fetched) the trip fields stay empty.
        if (reservation != null) {
            Member member = MemberCache.getInstance().getObjectById(reservation.getMemberId());
            // The payer name comes from the member cache only; if the member is not cached or has
            // no full name, an empty string is put into the label.
            payerNameTextView.setText(getResources().getString(R.string.trip_lblAccounToCharge, member!=null && member.getFullName()!=null?member.getFullName():""));
            // Costs are shown as the plain number converted by string concatenation, without
            // currency or rounding format.
            drivingWithinPolygonTotalCostTextView.setText(reservation.getTotalCostInsidePolygon()+"");
            extensionTotalCostTextView.setText(reservation.getTotalCostExtension()+"");
            stopOverTotalCostTextView.setText(reservation.getTotalCostStopOver()+"");
            billingTotalAmountTextView.setText(reservation.getTotalCost()+"");

            drivingWithinPolygonTotalTimeTextView.setText(getTimeInSec(reservation.getTotalTimeDrivingInsidePolygonInSec()));
            stopOverTotalTimeTextView.setText(getTimeInSec(reservation.getTotalTimeStopOverInSec()));
        }

        timerView = (TimerView)findViewById(R.id.timer);
        timerView.showTimerArrow();
        setTimerViewClickAction();
    }

    /**
     * Turns a count of seconds into "HH:MM:SS", or "MM:SS" when under an hour. For example, 3725
     * gives hours 1, minutes (3725 - 3600) / 60 = 2 and seconds 5, which is "01:02:05"; 125 gives
     * "02:05". Each part is padded to at least two digits, so 100 hours or more prints three
     * digits.
     */
    private String getTimeInSec(int sec) {
        long hours = sec / 3600;
        long minute = (sec - hours * 60 * 60) / 60;
        long second = sec % 60;
        return (hours!=0?String.format("%02d", hours)+":":"") + String.format("%02d", minute) + ":" + String.format("%02d", second);
    }

    /**
     * The caller must pass a non-null reservation; only its id is sent, and the activity looks up
     * the full reservation again itself.
     */
    public static void start(Context context, Reservation reservation) {
        Intent intent = new Intent(context, SessionSummaryActivity.class);
        intent.putExtra(RESERVATION_ID, reservation.getId());
        context.startActivity(intent);
    }

    /**
     * Tapping the timer returns RESULT_OK to the caller and closes this screen.
     */
    private void setTimerViewClickAction() {
        timerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listeners are added here and removed in onPause, so timer and state callbacks reach
        // this activity only while it is in the foreground.
        UserManager.getInstance().reservationTimerAddListener(this);
        UserManager.getInstance().stateMachineAddListener(this);
        UserManager.getInstance().startStateMachine();
        // With an active reservation, the timer starts and shows at once instead of waiting for
        // the state machine's first callback.
        if(UserManager.getInstance().getCurrentUser().hasActiveReservation()) {
            UserManager.getInstance().startReservationTimer();
            timerView.showTimerView();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The timer is stopped before its listener is removed, and the state machine before its
        // listener is removed, mirroring the start order in onResume.
        UserManager.getInstance().stopReservationTimer();
        UserManager.getInstance().reservationTimerRemoveListener(this);
        UserManager.getInstance().stopStateMachine();
        UserManager.getInstance().stateMachineRemoveListener(this);
    }

    @Override
    public void onTimerStateChanged(int timerText, int timerColor, int fontType) {
        // -1 means there is no state text, so the label is cleared instead of looking up a string
        // resource.
        if (timerText == -1) {
            Log.d("ReservationTimer", "SessionSummaryActivity -- onTimerStateChanged -- timerText : "+timerText);
            timerView.setTimerStateText("");
        } else {
            Log.d("ReservationTimer", "SessionSummaryActivity -- onTimerStateChanged -- timerText : "+getString(timerText));
            timerView.setTimerStateText(getString(timerText));
        }
        // timerColor is a color resource id and fontType a font code; both are resolved here
        // before being applied.
        timerView.setTimerViewColor(getResources().getColor(timerColor));
        timerView.setTimerViewTypeface(CustomFontGenerator.getFont(fontType, this));
        timerView.showTimerView();
    }

    @Override
    public void onTimerUpdateClock(String clock) {
        Log.d("ReservationTimer", "SessionSummaryActivity -- onTimerUpdateClock");
        timerView.setTimerClockText(clock);
    }

    @Override
    public void onTimerTimeOut() {
        Log.d("ReservationTimer", "SessionSummaryActivity -- onTimerTimeOut");
        timerView.hideTimerView();
    }

    /**
     * In an unknown state the timer is stopped and hidden. The reservation and driving states
     * below both start the timer and show it.
     */
    @Override
    public void onAutoTelStateMachineStateUnknown() {
        Log.d("AutoTelStateMachine", "SessionSummaryActivity -- onAutoTelStateMachineStateUnknown");
        UserManager.getInstance().stopReservationTimer();
        timerView.hideTimerView();
    }

    @Override
    public void onAutoTelStateMachineStateReservation() {
        Log.d("AutoTelStateMachine", "SessionSummaryActivity -- onAutoTelStateMachineStateReservation");
        UserManager.getInstance().startReservationTimer();
        timerView.showTimerView();
    }

    @Override
    public void onAutoTelStateMachineStateDriving() {
        Log.d("AutoTelStateMachine", "SessionSummaryActivity -- onAutoTelStateMachineStateDriving");
        UserManager.getInstance().startReservationTimer();
        timerView.showTimerView();
    }
}
