/*
 * Runs the app's launch paths through an AppDriver, starting at SplashActivity. A version that is
 * too old stops on an update dialog that cannot be dismissed, and an unreachable server ends in an
 * error that closes the splash. A first run passes through the onboarding once, and the map then
 * loads its markers. The version test puts the server's minimum version back in a finally block.
 */
package com.prironia.malta_a2b.ui;

import android.content.Intent;
import android.view.View;

import com.prironia.malta_a2b.AppDriver;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.activities.NewJoinersActivity;
import com.prironia.malta_a2b.ui.activities.OnBoardingActivity;
import com.prironia.malta_a2b.ui.activities.SplashActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1, 2 and 9: the launch and its version gate, the onboarding, the map's markers. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    @Test
    public void launchStopsOnTheUpdateDialogWhenTheVersionIsTooOld() {
        AppDriver app = new AppDriver();
        // The minimum is raised before the launch; the test expects it to be above the app's
        // version, so the gate stops the launch.
        AppDriver.server.backend().setMinAndroidVersion("1.2.0");
        try {
            app.launch(SplashActivity.class);
            assertTrue(app.runUntil(() -> AppDriver.dialog() != null, 20000));
            assertTrue(app.screenText().contains(app.current.getString(R.string.error_versionControlMsg)));
            // cancel is what a back press or a touch outside would do; the dialog must survive it.
            AppDriver.dialog().cancel();
            assertTrue("not dismissable", AppDriver.dialog() != null);
            app.tap(R.id.no_btn);
            // The store intent is the last one the app sent out, read from the end of app.outside.
            Intent store = app.outside.get(app.outside.size() - 1);
            assertEquals("market://details?id=com.prironia.malta_a2b", store.getDataString());
            // The splash stays current, so nothing past it opens while the version is too old.
            assertTrue(app.current instanceof SplashActivity);
        } finally {
            // Put back even when an assertion fails, because the server setting outlives this
            // test.
            AppDriver.server.backend().setMinAndroidVersion("1.0.0");
        }
    }

    @Test
    public void launchWithoutTheDirectoryShowsTheGatewayErrorAndCloses() {
        AppDriver app = new AppDriver();
        // The server address points at port 1 on the loopback address, where no server listens, so
        // reaching it fails.
        System.setProperty("a2b.server", "http://127.0.0.1:1");
        app.launch(SplashActivity.class);
        assertTrue(app.runUntil(() -> AppDriver.dialog() != null, 20000));
        assertTrue(app.screenText().contains(app.current.getString(R.string.error_gatewayNotFound)));
        app.tap(R.id.no_btn);
        // no_btn on this dialog finishes the splash.
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void firstLaunchShowsTheOnboardingOnceThenTheMap() {
        AppDriver app = new AppDriver();
        app.launch(SplashActivity.class);
        assertTrue(app.runUntilOn(OnBoardingActivity.class, 20000));
        // Four taps on next walk through the onboarding pages to the new-joiners screen.
        for (int page = 0; page < 4; page++) {
            app.tap(R.id.on_boarding_act_next_btn);
        }
        assertTrue(app.runUntilOn(NewJoinersActivity.class, 10000));
        app.tap(R.id.new_joiners_act_finish);
        assertTrue(app.runUntilOn(MainActivity.class, 10000));

        // A second launch with the same driver goes straight to the map, so what the first run
        // saved must last.
        app.launch(SplashActivity.class);
        assertTrue(app.runUntilOn(MainActivity.class, 20000));
        assertFalse(app.current instanceof OnBoardingActivity);
    }

    @Test
    public void mapShowsTheParkingsAndTheStreetCars() {
        AppDriver app = new AppDriver();
        app.launch(SplashActivity.class);
        assertTrue(app.runUntilOn(OnBoardingActivity.class, 20000));
        app.tap(R.id.on_boarding_act_skip_btn);
        assertTrue(app.runUntilOn(MainActivity.class, 10000));
        final List<LatLng> markers = new ArrayList<>();
        // Markers arrive after the map loads, so they are read again on each poll until at least
        // six are shown.
        assertTrue(app.runUntil(() -> markers(app, markers) >= 6, 20000));
        // the four parkings, then the cars in the street (Msida and Gozo), as the stand-in holds them
        assertTrue(has(markers, 35.8963, 14.5096));
        assertTrue(has(markers, 35.8858, 14.4031));
        assertTrue(has(markers, 35.8991, 14.4906));
        assertTrue(has(markers, 36.0444, 14.2397));
    }

    /**
     * Refills out with the positions of shown marker views, taken from the Marker in each view's
     * tag, and returns how many there are; hidden markers are left out.
     */
    private static int markers(AppDriver app, List<LatLng> out) {
        out.clear();
        for (View marker : app.markers()) {
            if (marker.isShown()) {
                out.add(((Marker) marker.getTag()).getPosition());
            }
        }
        return out.size();
    }

    /**
     * True when some position lies within 1e-6 degrees of both lat and lng.
     */
    private static boolean has(List<LatLng> markers, double lat, double lng) {
        for (LatLng position : markers) {
            if (Math.abs(position.latitude - lat) < 1e-6 && Math.abs(position.longitude - lng) < 1e-6) {
                return true;
            }
        }
        return false;
    }
}
