package com.prironia.malta_a2b.ui;

import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.pixplicity.easyprefs.library.Prefs;
import com.prironia.malta_a2b.AppDriver;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.ui.activities.DamageReportDetailsActivity;
import com.prironia.malta_a2b.ui.activities.LoginActivity;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.activities.OnBoardingActivity;
import com.prironia.malta_a2b.ui.activities.SplashActivity;
import com.prironia.malta_a2b.ui.dialogs.CancelOrderDialog;
import com.prironia.malta_a2b.ui.dialogs.CantFindGPSLocationDialog;
import com.prironia.malta_a2b.ui.dialogs.CantFindYourCarDialog;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.prironia.malta_a2b.ui.dialogs.ExtraTimeDialog;
import com.prironia.malta_a2b.ui.dialogs.FinishSessionDialog;
import com.prironia.malta_a2b.ui.dialogs.LockingDoorsDialog;
import com.prironia.malta_a2b.ui.dialogs.NewAppDialog;
import com.prironia.malta_a2b.ui.dialogs.NoMoreTrysDialog;
import com.prironia.malta_a2b.ui.dialogs.OpenDoorDialog;
import com.prironia.malta_a2b.ui.dialogs.ParkWhileStopingDialog;
import com.prironia.malta_a2b.ui.dialogs.RatingDialog;
import com.prironia.malta_a2b.ui.dialogs.ThanksForUsingDialog;
import com.prironia.malta_a2b.ui.dialogs.YouHave15MinDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 16-27 and 49: the reservation lifecycle, run from the app's start by driver 72 (Joseph) on car 105
 * ("Pastizz", alone in the Spinola Bay parking), against the server stand-in. Each test ends what it starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ReservationJobsTest {
    private static final double CAR_LAT = 35.9188, CAR_LNG = 14.4893;
    private AppDriver app;
    private int sounds;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.backStack = true;
        // the car alarm: every sound plays for one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds++);
    }

    /** 16, 17, 18, 19, 20: reserve through the login, watch and extend the countdown, let it run out, reopen, cancel. */
    @Test
    public void reserveWatchExtendAndCancel() {
        orderLoggedOut();
        // 17: the panel with the car and its pickup place; the countdown starts with the state machine
        assertShows(str(R.string.reservation_title), "ABC 105", "Pastizz", "Spinola Bay, St Julian's", str(R.string.parkingType_autoTelParking));
        waitFor(() -> clock().matches("1[34]:\\d\\d"));
        assertEquals(str(R.string.reservation_willBeCancelledIn), timerText());
        assertEquals(1, user().getDriverState().getDriverStateId());
        assertEquals(View.GONE, app.view(R.id.add_time_btn).getVisibility());

        // 18: navigate to the car in any maps app
        app.tap(R.id.nav_to_car_btn);
        Intent nav = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertTrue(nav.getData().toString(), nav.getData().toString().matches("geo:0,0\\?q=.*%4035\\.918800%2C14\\.489300"));

        // 17, 19: near the end the timer warns and the add-time button shows (the app's own countdown is moved on)
        reservation().setRemainingTime(125);
        waitFor(() -> str(R.string.reservation_timeAboutToRunOut).equals(timerText()));
        assertEquals(View.VISIBLE, app.view(R.id.add_time_btn).getVisibility());
        app.tap(R.id.add_time_btn);
        assertTrue(AppDriver.dialog() instanceof ExtraTimeDialog);
        app.tap(R.id.yes_btn);
        waitFor(() -> str(R.string.reservation_extraTimeAddedSuccessfully).equals(timerText()) && clock().endsWith("+"));
        assertTrue(clock(), Integer.parseInt(clock().substring(0, 2)) >= 16);
        // the server has the extension: the state machine moves to state 2
        waitFor(() -> user().getDriverState().getDriverStateId() == 2);

        // 16: a second order (a car in the Sliema parking) while one is active
        tapMarkerAt(35.9109, 14.5042);
        app.tap(R.id.order_car);
        waitFor(() -> AppDriver.dialog() instanceof ErrorDialog);
        assertShows(str(R.string.errorPopup_alreadyHaveActiveReservation));
        app.tap(R.id.no_btn);

        // 17: at 30 s the timer warns again and the reservation is back in the panel; at zero the timer goes,
        // the panel closes and the map is idle
        reservation().setRemainingTime(32);
        waitFor(() -> str(R.string.reservation_timeAboutToRunOut).equals(timerText()) && str(R.string.reservation_title).equals(title())
                && panel().getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
        reservation().setRemainingTime(2);
        waitFor(() -> app.view(R.id.timer).getVisibility() != View.VISIBLE && str(R.string.search_autoTelMap).equals(title())
                && panel().getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED);
        // 17: the side menu's current-session entry reopens the reservation
        app.menu(R.id.current_session_btn);
        waitFor(() -> str(R.string.driving_navTitle).equals(title()) && panel().getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED);
        assertShows("ABC 105", "Spinola Bay, St Julian's");

        // 20: cancel
        app.tap(R.id.cancel_btn);
        assertTrue(AppDriver.dialog() instanceof CancelOrderDialog);
        app.tap(R.id.yes_btn);
        waitFor(() -> str(R.string.search_autoTelMap).equals(title()) && user().getCurrentActiveReservation() == null);
        assertEquals(View.VISIBLE, app.view(R.id.top_search_bar_layout).getVisibility());
        waitFor(() -> user().getDriverState().getDriverStateId() == 0);
    }

    /** 21 to 27: arrive (far, then near), unlock with the PIN, call, lock, stop over, end and rate the trip. */
    @Test
    public void tripFromArrivalToRating() {
        orderLoggedOut();
        // 21: far from the car (the device is in Valletta)
        app.tap(R.id.arrived_btn);
        assertTrue(AppDriver.dialog() instanceof CantFindYourCarDialog);
        app.tap(R.id.ok_btn);
        // 21: near it, the damage report, then the driving options
        AppDriver.setLocation(CAR_LAT + 0.0003, CAR_LNG);
        app.tap(R.id.arrived_btn);
        assertTrue(app.runUntilOn(DamageReportDetailsActivity.class, 20000));
        waitFor(() -> app.current.findViewById(R.id.ok_btn).isShown());
        app.tap(R.id.ok_btn);
        assertTrue(app.runUntilOn(MainActivity.class, 10000));
        assertShows(str(R.string.thanks_reporting));
        waitFor(() -> optionsShown() && str(R.string.driving_navTitle).equals(title()));

        // 24: no stop-over before driving (state 1)
        app.tap(R.id.add_stop_btn);
        assertUnableToStopOver();

        // 22: without a location fix, then a wrong PIN, then the right one
        AppDriver.setLocation(0, 0);
        LocationManager lm = (LocationManager) AppDriver.app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        app.tap(R.id.open_doors_btn);
        assertTrue(AppDriver.dialog() instanceof CantFindGPSLocationDialog);
        assertShows(str(R.string.cantFindGpsPopup_title));
        app.tap(R.id.ok_btn);
        AppDriver.setLocation(CAR_LAT + 0.0003, CAR_LNG);
        app.tap(R.id.open_doors_btn);
        assertTrue(AppDriver.dialog() instanceof OpenDoorDialog);
        typePin("1111");
        waitFor(() -> app.screenText().contains(str(R.string.openDoorsPopup_wrongCodeTryAgain)));
        assertEquals("", ((TextView) app.view(R.id.main_edit_text)).getText().toString());
        typePin("5678");
        waitFor(() -> app.screenText().contains(str(R.string.openDoorsPopup_codeAccepted)));
        // the doors are open: typing on sends no further code
        waitFor(() -> AppDriver.dialog() instanceof OpenDoorDialog && AppDriver.dialog().findViewById(R.id.pb).getVisibility() == View.GONE);
        typePin("56781");
        assertEquals("8", ((TextView) app.view(R.id.digit_4_edit_text)).getText().toString());
        waitFor(() -> sounds == 1 && !(AppDriver.dialog() instanceof OpenDoorDialog));
        // the trip: state 4 (Spinola Bay is in the service area), the timer counts the driving time up
        waitFor(() -> user().getDriverState().getDriverStateId() == 4 && str(R.string.reservation_insidePolygon).equals(timerText()));
        String first = clock();
        waitFor(() -> clock().compareTo(first) > 0);

        // 27: call support from the top bar
        app.tap(R.id.left_image_button);
        Intent dial = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + str(R.string.call_us_phone_number), dial.getData().toString());

        // 23: lock: the dialog, the lock call, the alarm
        app.tap(R.id.close_doors_btn);
        assertTrue(AppDriver.dialog() instanceof LockingDoorsDialog);
        waitFor(() -> sounds == 2 && AppDriver.dialog() == null);

        // 24: stop over: the hint, state 5, its look and its time; a second one is refused
        app.tap(R.id.add_stop_btn);
        waitFor(() -> AppDriver.dialog() instanceof ParkWhileStopingDialog);
        assertEquals(5, user().getDriverState().getDriverStateId());
        assertEquals(AppDriver.app().getColor(R.color.white), ((TextView) app.view(R.id.add_stop_btn_text)).getCurrentTextColor());
        AppDriver.dialog().dismiss();
        waitFor(() -> str(R.string.reservation_stopOver).equals(timerText()));
        app.tap(R.id.add_stop_btn);
        assertUnableToStopOver();

        // 25: end the trip
        app.tap(R.id.end_session_btn);
        assertTrue(AppDriver.dialog() instanceof FinishSessionDialog);
        app.tap(R.id.finish_session_dialog_finish);
        assertTrue(AppDriver.dialog() instanceof ThanksForUsingDialog);
        app.tap(R.id.dialog_thanks_lock_doors);
        waitFor(() -> AppDriver.dialog() instanceof RatingDialog);
        // 26: rate it "great": the map is idle, the trip is in the history with its cost
        app.tap(R.id.rating_dialog_clock_great);
        app.tap(R.id.rating_dialog_send_btn);
        waitFor(() -> !optionsShown() && str(R.string.search_autoTelMap).equals(title()) && user().getCurrentActiveReservation() == null);
        waitFor(() -> user().getDriverState().getDriverStateId() == 0);
        Reservation trip = user().getReservations().get(0);
        assertEquals(Reservation.kReservationStatusEnded, trip.getReservationStatusId());
        app.menu(R.id.my_drives_btn);
        waitFor(() -> app.screenText().contains(trip.getTotalCost() + " " + str(R.string.euro_currency_symbol)));
        assertShows("Spinola Bay, St Julian's");
    }

    /** 22, 49: five wrong PINs block the driver (NoMoreTrysDialog); ten taps on its body reset the tries. */
    @Test
    public void blockedDriverAndTriesReset() {
        StandInServer own = StandInServer.start(); // the block does not lift: a server of its own
        System.setProperty("a2b.server", own.baseUrl());
        try {
            orderLoggedOut();
            AppDriver.setLocation(CAR_LAT, CAR_LNG);
            app.tap(R.id.arrived_btn);
            assertTrue(app.runUntilOn(DamageReportDetailsActivity.class, 20000));
            waitFor(() -> app.current.findViewById(R.id.ok_btn).isShown());
            app.tap(R.id.ok_btn);
            assertTrue(app.runUntilOn(MainActivity.class, 10000));
            waitFor(this::optionsShown);
            app.tap(R.id.open_doors_btn);
            for (int i = 0; i < 4; i++) {
                typePin("0000");
                waitFor(() -> app.screenText().contains(str(R.string.openDoorsPopup_wrongCodeTryAgain)));
            }
            typePin("0000");
            waitFor(() -> AppDriver.dialog() instanceof NoMoreTrysDialog);
            Prefs.putInt("NUMBER_OF_TRYS", 0);
            for (int i = 0; i < 9; i++) {
                AppDriver.dialog().findViewById(R.id.body_text_view).performClick();
            }
            assertTrue(AppDriver.dialog() instanceof NoMoreTrysDialog);
            app.tap(R.id.body_text_view);
            assertNull(AppDriver.dialog());
            assertEquals(3, Prefs.getInt("NUMBER_OF_TRYS", -1));
            // the server still refuses the right PIN
            app.tap(R.id.open_doors_btn);
            typePin("5678");
            waitFor(() -> AppDriver.dialog() instanceof NoMoreTrysDialog);
        } finally {
            own.stop();
        }
    }

    // ---- the user's steps

    /** From a fresh start, logged out: the car's marker, order, log in, and the order goes on to the 15-minute dialog. */
    private void orderLoggedOut() {
        app.launch(SplashActivity.class);
        assertTrue(app.runUntilOn(OnBoardingActivity.class, 20000));
        app.tap(R.id.on_boarding_act_skip_btn);
        assertTrue(app.runUntilOn(MainActivity.class, 20000));
        closeNewAppDialog();
        tapMarkerAt(CAR_LAT, CAR_LNG);
        assertShows("ABC 105");
        app.tap(R.id.order_car);
        assertTrue(app.runUntilOn(LoginActivity.class, 10000));
        ((TextView) app.view(R.id.email_edit_text)).setText("356997654321");
        ((TextView) app.view(R.id.password_edit_text)).setText("sliema22");
        app.tap(R.id.login_btn);
        assertTrue(app.runUntil(() -> app.current instanceof MainActivity && AppDriver.dialog() instanceof YouHave15MinDialog, 30000));
        assertShows(user().getMemberFullName());
        // a user reads the dialog before tapping OK
        app.run(1500);
        app.tap(R.id.ok_btn);
        waitFor(() -> str(R.string.reservation_title).equals(title()));
        closeNewAppDialog();
    }

    private void closeNewAppDialog() {
        app.runUntil(() -> AppDriver.dialog() instanceof NewAppDialog, 3000);
        if (AppDriver.dialog() instanceof NewAppDialog) {
            app.tap(R.id.ok_btn);
        }
    }

    private void tapMarkerAt(double lat, double lng) {
        app.markerAt(lat, lng).performClick();
        app.run(2000);
    }

    private void typePin(String pin) {
        ((TextView) app.view(R.id.main_edit_text)).setText(pin);
        app.run(300);
    }

    private void assertUnableToStopOver() {
        waitFor(() -> AppDriver.dialog() instanceof ErrorDialog);
        assertShows(str(R.string.errorPopup_unableToStopOver));
        app.tap(R.id.no_btn);
    }

    // ---- what the user sees

    private void waitFor(BooleanSupplier condition) {
        boolean met = app.runUntil(condition, 40000);
        assertTrue("not seen on " + app.current + ":\n" + app.screenText(), met);
    }

    private void assertShows(String... texts) {
        String screen = app.screenText();
        for (String text : texts) {
            assertTrue(text + " not in:\n" + screen, screen.contains(text));
        }
    }

    private SlidingUpPanelLayout panel() {
        return app.current.findViewById(R.id.sliding_layout);
    }

    private boolean optionsShown() {
        return app.current.findViewById(R.id.car_options_layout).getVisibility() == View.VISIBLE;
    }

    private String title() {
        return ((TextView) app.current.findViewById(R.id.title_text)).getText().toString();
    }

    private String timerText() {
        return ((TextView) app.current.findViewById(R.id.timer_view_state_text)).getText().toString();
    }

    private String clock() {
        return ((TextView) app.current.findViewById(R.id.timer_view_clock_text)).getText().toString();
    }

    private static String str(int id) {
        return AppDriver.app().getString(id);
    }

    private static User user() {
        return UserManager.getInstance().getCurrentUser();
    }

    private static Reservation reservation() {
        return user().getCurrentActiveReservation();
    }
}
