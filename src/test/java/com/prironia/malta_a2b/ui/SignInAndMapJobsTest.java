/*
 * Robolectric tests that drive the app through AppDriver, from a launch of SplashActivity to
 * sign-in, onboarding, the map's parking panels, the side menu, and the system prompts for
 * permission, network and GPS. Each test gets a fresh AppDriver from newProcess. toMap and
 * openLogin bring the app to a known screen. The checks poll with runUntil or runUntilOn before
 * reading views, dialogs, toasts, the intents recorded in app.outside, or UserManager. A few tests
 * reach private state by reflection: the connector's static baseUrl, and the map fragment's
 * handler and runnable.
 */
package com.prironia.malta_a2b.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pixplicity.easyprefs.library.Prefs;
import com.prironia.malta_a2b.AppDriver;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.models.offline.MarkerWrapper;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.ui.activities.ForgotPasswordActivity;
import com.prironia.malta_a2b.ui.activities.LoginActivity;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.activities.MarkersListActivity;
import com.prironia.malta_a2b.ui.activities.NewJoinersActivity;
import com.prironia.malta_a2b.ui.activities.OnBoardingActivity;
import com.prironia.malta_a2b.ui.activities.SplashActivity;
import com.prironia.malta_a2b.ui.dialogs.ErrorDialog;
import com.prironia.malta_a2b.ui.dialogs.NoGpsDialog;
import com.prironia.malta_a2b.ui.dialogs.RegistrationNotCompleteDialog;
import com.prironia.malta_a2b.ui.fragments.EmptyParkingFragment;
import com.prironia.malta_a2b.ui.fragments.menu.AutoTelMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3-8, 10-12, 45-48: sign-in, onboarding, the map and its panels, the side menu, system prompts. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndMapJobsTest {
    /**
     * Login id and password of the driver the tests expect to be accepted and greeted as "Hi
     * Maria!". The driver-switch test also expects this driver's id to be 71.
     */
    private static final String MARIA = "356991234567", MARIA_PW = "valletta1";
    /**
     * Replaced for every test by newProcess. The log-in test replaces it once more to start the
     * app anew and expects the earlier log-in to carry over.
     */
    private AppDriver app;

    @Before
    public void newProcess() {
        app = new AppDriver();
    }

    /** A first start: the onboarding skipped, the new-app dialog closed, on the map with its markers. */
    private void toMap() {
        app.launch(SplashActivity.class);
        assertTrue(app.runUntilOn(OnBoardingActivity.class, 30000));
        app.tap(R.id.on_boarding_act_skip_btn);
        assertTrue(app.runUntilOn(MainActivity.class, 30000));
        // Waits for both the new-app dialog and the marker at these coordinates, which the panel
        // test reads as "City Gate, Valletta". Every caller then starts with the markers loaded
        // and the dialog closed.
        assertTrue(app.runUntil(() -> AppDriver.dialog() != null && app.markerAt(35.8963, 14.5096) != null, 30000));
        AppDriver.dialog().dismiss();
    }

    /**
     * Polls the whole screen text until it contains the given text. On timeout the failure message
     * carries the current activity and the text seen, which shows where the app got stuck.
     */
    private void see(String text) {
        assertTrue(app.current + app.screenText(), app.runUntil(() -> app.screenText().contains(text), 10000));
    }

    /**
     * Overwrites both fields before every tap, so each attempt is judged only on the pair given.
     * The login id goes into the field with the email id.
     */
    private void type(String id, String password) {
        ((TextView) app.view(R.id.email_edit_text)).setText(id);
        ((TextView) app.view(R.id.password_edit_text)).setText(password);
        app.tap(R.id.login_btn);
    }

    /**
     * Reaches LoginActivity through the side menu's login button. The log-in test shows that
     * button is gone once a driver is logged in, so this works only for a guest.
     */
    private void openLogin() {
        app.menu(R.id.login_btn);
        assertTrue(app.runUntilOn(LoginActivity.class, 10000));
    }

    /**
     * findViewById gives null on a screen without this view, so callers inside waits check that
     * the activity is MainActivity first.
     */
    private String greeting() {
        return ((TextView) app.current.findViewById(R.id.current_user_name)).getText().toString();
    }

    private int visibility(int id) {
        return app.current.findViewById(id).getVisibility();
    }

    /**
     * Checks only the newest intent in app.outside, so call it straight after the tap under test.
     * With nothing recorded, get(-1) throws.
     */
    private void assertBrowser(String url) {
        Intent last = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, last.getAction());
        assertEquals(url, last.getDataString());
    }

    /**
     * Both sign-up buttons, on the onboarding page and on the login screen, are expected to open a
     * browser view intent, each with its own address.
     */
    @Test
    public void signUpOpensTheBrowserFromOnboardingAndLogin() {
        app.launch(SplashActivity.class);
        assertTrue(app.runUntilOn(OnBoardingActivity.class, 30000));
        app.run(500);
        app.tap(R.id.on_boarding_1_frag_signup);
        app.run(300);
        assertBrowser("https://join.carshare.example");
        app.tap(R.id.on_boarding_act_skip_btn);
        assertTrue(app.runUntilOn(MainActivity.class, 30000));
        openLogin();
        app.tap(R.id.signup_btn);
        app.run(300);
        assertBrowser("https://signup.example");
    }

    /**
     * Walks the login form from field checks, to a server refusal, to a good log-in. It then
     * starts a new AppDriver to check that the driver is logged in without the form.
     */
    @Test
    public void logInChecksTheFieldsShowsTheServerErrorAndLogsInByItselfNextTime() throws Exception {
        toMap();
        assertEquals("Welcome", greeting());
        openLogin();
        // An eight-digit id with a valid password: only the id error is expected.
        type("12345678", MARIA_PW);
        assertEquals(View.VISIBLE, visibility(R.id.email_edit_text_error));
        assertEquals(View.INVISIBLE, visibility(R.id.password_edit_text_error));
        // A valid id with a four-character password: only the password error is expected.
        type(MARIA, "1234");
        assertEquals(View.INVISIBLE, visibility(R.id.email_edit_text_error));
        assertEquals(View.VISIBLE, visibility(R.id.password_edit_text_error));
        // The progress bar stays hidden and no dialog opens, so neither bad form is expected to
        // have been sent.
        assertEquals(View.GONE, visibility(R.id.pb));
        assertTrue(app.current instanceof LoginActivity && AppDriver.dialog() == null);

        // Passes the form checks but not the server's. The refusal text must show in a dialog, and
        // dismissing it leaves the form ready for the next attempt.
        type(MARIA, "wrongpass");
        assertTrue(app.runUntil(() -> AppDriver.dialog() != null, 15000));
        assertTrue(app.screenText().contains("Wrong login id or password"));
        AppDriver.dialog().dismiss();

        type(MARIA, MARIA_PW);
        // The instanceof test comes first so greeting() is read only on MainActivity. While
        // LoginActivity is still current, the && stops there.
        assertTrue(app.runUntil(() -> app.current instanceof MainActivity && greeting().equals("Hi Maria!"), 30000));
        assertEquals(View.GONE, visibility(R.id.login_btn));
        assertEquals(View.VISIBLE, visibility(R.id.my_profile_btn));
        assertEquals(View.VISIBLE, visibility(R.id.my_drives_btn));

        // This time no onboarding is expected: the new start must go straight to MainActivity with
        // Maria logged in.
        newProcess();
        app.launch(SplashActivity.class);
        assertTrue(app.runUntil(() -> app.current instanceof MainActivity && greeting().equals("Hi Maria!"), 30000));
    }

    /**
     * Two drivers whose registration is unfinished. The first is expected to get
     * RegistrationNotCompleteDialog, the second to have its registration page opened, and neither
     * becomes the current user.
     */
    @Test
    public void unfinishedRegistrationGetsTheDialogOrTheRegistrationLink() {
        toMap();
        openLogin();
        type("356990000081", "gozo1234");
        assertTrue(app.runUntil(() -> ShadowDialog.getLatestDialog() instanceof RegistrationNotCompleteDialog && AppDriver.dialog() != null, 15000));
        assertTrue(app.screenText().contains("Your registration is not complete yet"));
        app.tap(R.id.ok_btn);
        type("356990000082", "mdina123");
        assertTrue(app.runUntil(() -> !app.outside.isEmpty(), 15000));
        // The backend builds this link from its base address, "/register/" and the driver id, so
        // the test reads the base from AppDriver.server rather than fixing it.
        assertBrowser(AppDriver.server.baseUrl() + "/register/82");
        assertTrue(app.current instanceof LoginActivity);
        assertEquals(null, UserManager.getInstance().getCurrentUser());
    }

    /**
     * An empty address is stopped on the device. An unknown address gets an error dialog and keeps
     * the screen open. A known address gets a dialog whose OK closes the screen.
     */
    @Test
    public void forgotPasswordChecksTheMailAndAnswersBothWays() {
        toMap();
        openLogin();
        app.tap(R.id.forgot_my_password_btn);
        assertTrue(app.runUntilOn(ForgotPasswordActivity.class, 10000));
        app.tap(R.id.forgot_pass_act_finish);
        assertEquals(View.VISIBLE, visibility(R.id.forgot_pass_act_email_error));
        assertEquals(View.GONE, visibility(R.id.pb));

        ((TextView) app.view(R.id.forgot_pass_act_email)).setText("nobody@mail.example");
        // The backend's ForgotPassword answers 404 when no driver's e-mail matches, compared
        // without case. The app must show that as an error and stay open.
        app.tap(R.id.forgot_pass_act_finish);
        assertTrue(app.runUntil(() -> AppDriver.dialog() != null, 15000));
        assertTrue(app.screenText().contains("The password could not be reset"));
        AppDriver.dialog().dismiss();
        assertFalse(app.current.isFinishing());

        ((TextView) app.view(R.id.forgot_pass_act_email)).setText("maria.borg@mail.example");
        app.tap(R.id.forgot_pass_act_finish);
        assertTrue(app.runUntil(() -> AppDriver.dialog() != null, 15000));
        app.tap(R.id.ok_btn);
        // Only the known address finishes the activity, once OK is tapped.
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void onboardingFinishOpensNewJoinersWhoseButtonsOpenTheMap() {
        app.launch(SplashActivity.class);
        assertTrue(app.runUntilOn(OnBoardingActivity.class, 30000));
        // Four taps on next take the onboarding past its last page to NewJoinersActivity.
        for (int i = 0; i < 4; i++) app.tap(R.id.on_boarding_act_next_btn);
        assertTrue(app.runUntilOn(NewJoinersActivity.class, 10000));
        app.tap(R.id.new_joiners_act_finish);
        assertEquals("Welcome!", ShadowToast.getTextOfLatestToast());
        assertTrue(app.runUntilOn(MainActivity.class, 10000));

        // the tutorial again from the side menu; the new joiners' skip
        assertTrue(app.runUntil(() -> AppDriver.dialog() != null, 10000));
        // The dialog that opens on reaching the map, as in toMap, is closed before the side menu
        // is used.
        AppDriver.dialog().dismiss();
        app.menu(R.id.tutorial_screen_btn);
        assertTrue(app.runUntilOn(OnBoardingActivity.class, 10000));
        for (int i = 0; i < 4; i++) app.tap(R.id.on_boarding_act_next_btn);
        assertTrue(app.runUntilOn(NewJoinersActivity.class, 10000));
        // NewJoinersActivity is expected to carry a view with the onboarding skip id too, and it
        // leads to the map as the finish button did.
        app.tap(R.id.on_boarding_act_skip_btn);
        assertTrue(app.runUntilOn(MainActivity.class, 10000));
    }

    /**
     * Logs in and switches driver through the side menu's list and back. It then tries a switch
     * with the server unreachable, and finally logs out from the last row of the list.
     */
    @Test
    public void switchDriversThenLogOutFromTheDriverList() throws Exception {
        app.loginAs(MARIA, MARIA_PW);
        assertEquals("Hi Maria!", greeting());
        // Opens the side menu. run(1000) lets it open before the views inside it are tapped.
        app.current.findViewById(R.id.right_image_button).performClick();
        app.run(1000);
        // Tapping the current user swaps the menu options for the list of the member's drivers.
        app.tap(R.id.current_user_layout);
        ListView drivers = app.current.findViewById(R.id.drivers_list_view);
        assertEquals(View.VISIBLE, drivers.getVisibility());
        assertEquals(View.GONE, visibility(R.id.menu_options_layout));
        // Row 1 is expected to be Joseph, driver 72, who has no reservations. The backend's Login
        // answers with the driver logging in first, then the member's other drivers in seed order.
        drivers.getChildAt(1).performClick();
        assertTrue(app.runUntil(() -> greeting().equals("Hi Joseph!"), 15000));
        assertEquals(72, UserManager.getInstance().getCurrentUser().getDriverId());
        assertTrue(UserManager.getInstance().getCurrentUser().getReservations().isEmpty());
        assertEquals(View.GONE, drivers.getVisibility());

        // back to Maria, whose past reservations come with her
        app.current.findViewById(R.id.right_image_button).performClick();
        app.run(1000);
        app.tap(R.id.current_user_layout);
        drivers.getChildAt(0).performClick();
        assertTrue(app.runUntil(() -> greeting().equals("Hi Maria!"), 15000));
        assertFalse(UserManager.getInstance().getCurrentUser().getReservations().isEmpty());
        // Every reservation shown must be Maria's own, driver 71, with none of Joseph's carried
        // over.
        for (Reservation r : UserManager.getInstance().getCurrentUser().getReservations()) assertEquals(71, r.getDriverId());

        // with no connection the switch to Joseph fails: Maria stays the driver
        Field base = AbstractServerApiConnector.class.getDeclaredField("baseUrl");
        // baseUrl is static, so the new value holds for every request the connector makes. The
        // connection to port 1 on the loopback address is expected to fail.
        base.setAccessible(true);
        Object url = base.get(null);
        base.set(null, "http://127.0.0.1:1");
        app.current.findViewById(R.id.right_image_button).performClick();
        app.run(1000);
        app.tap(R.id.current_user_layout);
        drivers.getChildAt(1).performClick();
        assertTrue(app.runUntil(() -> AppDriver.dialog() instanceof ErrorDialog, 15000));
        AppDriver.dialog().dismiss();
        // The address is put back before the checks that follow, so only the switch attempt met
        // the failure.
        base.set(null, url);
        assertEquals(71, UserManager.getInstance().getCurrentUser().getDriverId());

        app.current.findViewById(R.id.right_image_button).performClick();
        app.run(1000);
        app.tap(R.id.current_user_layout);
        // getChildAt reaches only rows laid out as children, so the last row, expected to be
        // log-out, is built through the adapter and clicked there.
        ListAdapter rows = drivers.getAdapter();
        rows.getView(rows.getCount() - 1, null, drivers).performClick();
        // Logging out is expected to leave a running MainActivity that greets a guest with
        // "Welcome".
        assertTrue(app.runUntil(() -> app.current instanceof MainActivity && !app.current.isFinishing()
                && greeting().equals("Welcome"), 30000));
        assertEquals(View.VISIBLE, visibility(R.id.login_btn));
        // The saved password preference must be empty, so the next start does not log in by
        // itself.
        assertEquals("", Prefs.getString("PASSWORD", ""));
    }

    @Test
    public void parkingPanelPagesThroughItsCarsEmptyParkingAndStreetCar() {
        toMap();
        // "ABC 10" matches either car of this parking, since which of ABC 101 and ABC 102 shows
        // first is not fixed.
        assertTrue(app.tapMarker(35.8963, 14.5096, () -> app.screenText().contains("ABC 10")));
        String first = app.screenText();
        assertTrue(first, first.contains("City Gate, Valletta") && first.contains("Parking details"));
        assertTrue(first, first.contains("ABC 101") || first.contains("ABC 102"));
        assertTrue(first, first.contains("%"));
        View forward = app.current.findViewById(R.id.car_forw_btn), back = app.current.findViewById(R.id.car_back_btn);
        // Only one arrow is expected to show for the first car, depending on which end of the list
        // it sits. Clicking it must show the other car.
        View arrow = forward.getVisibility() == View.VISIBLE ? forward : back;
        arrow.performClick();
        app.run(1000);
        String second = app.screenText();
        assertTrue(second, first.contains("ABC 101") ? second.contains("ABC 102") : second.contains("ABC 101"));

        assertTrue(app.tapMarker(35.8858, 14.4031, () -> app.screenText().contains("Main Gate, Mdina")));
        boolean empty = false;
        // The |= keeps empty true once any child fragment of the map screen is an
        // EmptyParkingFragment.
        for (android.app.Fragment f : mapScreen().getChildFragmentManager().getFragments()) empty |= f instanceof EmptyParkingFragment;
        assertTrue(empty);

        // The street car named in the test: its panel must name Msida Marina and show ABC 106.
        assertTrue(app.tapMarker(35.8991, 14.4906, () -> app.screenText().contains("Msida Marina")));
        see("ABC 106");
    }

    @Test
    public void myLocationButtonCentresTheCameraThereAndTheListOpensTheNearestParking() throws Exception {
        // Set before the launch. The test later expects the markers list to return to the very
        // same MainActivity instance it left.
        app.backStack = true;
        toMap();
        // The device location is moved before the tap, so the camera must end up on these
        // coordinates to within 1e-6 degrees.
        AppDriver.setLocation(35.9109, 14.5042);
        app.tap(R.id.focus_on_my_location_btn);
        app.run(500);
        LatLng target = camera();
        assertEquals(35.9109, target.latitude, 1e-6);
        assertEquals(14.5042, target.longitude, 1e-6);

        // Kept to check, by identity, that choosing a row returns to this MainActivity and not a
        // new one.
        Activity main = app.current;
        app.tap(R.id.markers_list_btn);
        assertTrue(app.runUntilOn(MarkersListActivity.class, 10000));
        ListView rows = app.current.findViewById(R.id.list_view);
        assertTrue(app.runUntil(() -> rows.getChildCount() > 0, 10000));
        // Sliema first, then St Julian's, then Valletta; Mdina has no car
        StringBuilder order = new StringBuilder();
        // Reads each adapter item as a MarkerWrapper and appends its parking address with a
        // trailing ';', which is why the expected string also ends in ';'.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) order.append(((MarkerWrapper) rows.getAdapter().getItem(i)).getParking().getAddress()).append(';');
        assertEquals("The Strand, Sliema;Spinola Bay, St Julian's;City Gate, Valletta;", order.toString());
        // Row 1, St Julian's, must bring the map back with that parking's panel and its car ABC
        // 105.
        rows.getChildAt(1).performClick();
        assertTrue(app.runUntil(() -> app.current == main, 10000));
        see("ABC 105");
        assertTrue(app.screenText().contains("Spinola Bay, St Julian's"));

        // the markers' reload under way when the map is left does not go on while it is away
        long now = SystemClock.uptimeMillis();
        // The backend's request methods are synchronized, so holding this monitor stalls any
        // request that reaches them. The clock runs past now + 21000 so that a markers reload is
        // caught waiting, and the list is opened while it still waits.
        synchronized (AppDriver.server.backend()) {
            // The result is not asserted. The wait only lets the clock move, ending on the
            // condition or on the 30000 limit.
            app.runUntil(() -> SystemClock.uptimeMillis() > now + 21000, 30000);
            app.tap(R.id.markers_list_btn);
        }
        assertTrue(app.runUntilOn(MarkersListActivity.class, 10000));
        // Once the monitor is released, the stalled request can finish. After that, the map
        // fragment must have no markerRunnable queued on mainHandler.
        app.run(2000);
        AutoTelMapFragment map = (AutoTelMapFragment) main.getFragmentManager().findFragmentByTag("MAP");
        assertFalse(((Handler) field(map, "mainHandler")).hasCallbacks((Runnable) field(map, "markerRunnable")));
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException here.
     */
    private static Object field(Object of, String name) throws ReflectiveOperationException {
        Field field = of.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    /**
     * Gives null when no fragment has the tag "MAP", and a ClassCastException if that tag holds
     * another type.
     */
    private AutoTelMapFragment mapScreen() {
        return (AutoTelMapFragment) app.current.getFragmentManager().findFragmentByTag("MAP");
    }

    private LatLng camera() {
        return mapScreen().getMap().getCameraPosition().target;
    }

    /**
     * OK in the new-app dialog must open its web address and close the dialog.
     */
    @Test
    public void newAppDialogOpensItsLink() {
        app.launch(SplashActivity.class);
        assertTrue(app.runUntilOn(OnBoardingActivity.class, 30000));
        app.tap(R.id.on_boarding_act_skip_btn);
        assertTrue(app.runUntil(() -> app.current instanceof MainActivity && AppDriver.dialog() != null, 30000));
        assertTrue(app.screenText().contains("A new app is here!"));
        app.tap(R.id.ok_btn);
        assertBrowser("https://www.carshare.example/app");
        assertEquals(null, AppDriver.dialog());
    }

    @Test
    public void locationPermissionDeniedAsksAgainGrantedLoadsTheMap() {
        String[] both = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Denies both permissions in Robolectric's shadow application, so the app's permission
        // checks fail from the start.
        shadowOf(AppDriver.app()).denyPermissions(both);
        app.launch(SplashActivity.class);
        assertTrue(app.runUntilOn(OnBoardingActivity.class, 30000));
        app.tap(R.id.on_boarding_act_skip_btn);
        assertTrue(app.runUntilOn(MainActivity.class, 30000));
        MainActivity main = (MainActivity) app.current;
        Object asked = shadowOf(main).getLastRequestedPermission();
        // Robolectric records permission requests instead of prompting. The results are therefore
        // fed to onRequestPermissionsResult by hand, with the recorded request code.
        int request = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(request, both, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        app.run(300);
        assertTrue(app.screenText().contains("Turn on location services to find cars near you"));
        // With both permissions denied, the location prompt must show and the map view must not
        // exist.
        assertEquals(null, main.findViewById(R.id.map));
        app.tap(R.id.no_btn);
        // Tapping no must ask again: the last request is a new object, compared by identity.
        assertTrue(shadowOf(main).getLastRequestedPermission() != asked);

        // Granting in the shadow first keeps the app's own permission checks in line with the
        // result passed next.
        shadowOf(AppDriver.app()).grantPermissions(both);
        main.onRequestPermissionsResult(request, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(app.runUntil(() -> app.markerAt(35.8963, 14.5096) != null, 30000));
    }

    @Test
    public void networkLossGpsOffAndOnAndTheHiddenGpsSwitch() {
        toMap();
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        AppDriver.app().sendBroadcast(lost);
        app.run(300);
        assertTrue(app.screenText().contains("No internet connection"));
        AppDriver.dialog().dismiss();

        LocationManager lm = (LocationManager) AppDriver.app().getSystemService(Activity.LOCATION_SERVICE);
        // GPS off, then the providers-changed broadcast. NoGpsDialog must be the newest dialog,
        // and a dialog must be showing.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppDriver.app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        app.run(300);
        assertTrue(ShadowDialog.getLatestDialog() instanceof NoGpsDialog && AppDriver.dialog() != null);
        AppDriver.dialog().dismiss();
        // Turning GPS on again is expected to give the found-location toast.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppDriver.app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        app.run(300);
        assertEquals("Your location was found", ShadowToast.getTextOfLatestToast());

        app.current.findViewById(R.id.right_image_button).performClick();
        app.run(1000);
        // The hidden switch appears on the tenth tap on the version name, not the ninth.
        for (int i = 0; i < 9; i++) app.current.findViewById(R.id.ver_name).performClick();
        assertEquals(View.GONE, visibility(R.id.location_back_door));
        app.current.findViewById(R.id.ver_name).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.location_back_door));
        app.current.findViewById(R.id.location_back_door_switch).performClick();
        // Clicking the switch must leave UserManager not using the GPS sensor.
        assertFalse(UserManager.getInstance().isUseWithGpsSensor());
    }

    @Test
    public void hebrewSideMenuButtonOpensTheMenuOnTheRightEdge() {
        // Set before toMap so the app starts with "iw" as its language. The menu must then sit on
        // the right edge.
        Prefs.putString("app_lang", "iw");
        toMap();
        View menu = app.current.findViewById(R.id.menu_layout);
        assertEquals(Gravity.RIGHT, ((DrawerLayout.LayoutParams) menu.getLayoutParams()).gravity);
        // opened on the left edge, this threw "No drawer view found with gravity LEFT"
        app.current.findViewById(R.id.right_image_button).performClick();
        app.run(500);
        // The activity must still be running after the menu button is clicked.
        assertFalse(app.current.isFinishing());
    }
}
