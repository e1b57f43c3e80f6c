package com.prironia.malta_a2b.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.prironia.malta_a2b.AppDriver;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.AutoTelManager;
import com.prironia.malta_a2b.framework.managers.LocManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.ui.activities.AddFavoriteLocationActivity;
import com.prironia.malta_a2b.ui.activities.FavoriteLocationsActivity;
import com.prironia.malta_a2b.ui.activities.FindLocationActivity;
import com.prironia.malta_a2b.ui.activities.LoginActivity;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.activities.OnBoardingActivity;
import com.prironia.malta_a2b.ui.activities.SplashActivity;
import com.prironia.malta_a2b.ui.fragments.menu.AutoTelMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 13, 14, 15, 32 and 33: address search, favourite places, a parking to end the trip at and
 * the position in Google Maps, run from the app's start against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LocationJobsTest {
    private AppDriver app;
    private MainActivity main;

    @Before
    public void freshProcess() throws Exception {
        // A new app process starts without the managers' singletons of the previous test.
        for (Class<?> c : new Class<?>[]{UserManager.class, LocManager.class, AutoTelManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = new AppDriver();
    }

    /** Job 13: typing lists the saved addresses first, then the Places answers; a row moves the map. */
    @Test
    public void searchAnAddressMovesTheMap() throws Exception {
        loginAs("356991234567", "valletta1");
        app.tap(R.id.search_location_button);
        assertTrue(app.runUntilOn(FindLocationActivity.class, 10000));
        System.out.println("=== empty\n" + app.screenText() + rows());

        type("Valletta");
        System.out.println("=== Valletta\n" + rows());
        type("zz");
        System.out.println("=== zz\n" + rows());
        type("Gozo xyz");
        System.out.println("=== none\n" + app.screenText() + rows());
        type("Sliema");
        System.out.println("=== Sliema\n" + rows());
        tapRow("Tower Road, Sliema, Malta");
        app.runUntil(() -> app.current.isFinishing(), 10000);
        backTo(main);
        AutoTelMapFragment map = mapFragment();
        System.out.println("camera " + map.getMap().getCameraPosition().target + " marker " + map.getCurrentMapPositionMarker().getMarker().getView().getVisibility());
        System.out.println("recent " + UserManager.getInstance().getLastAddresses().size());
    }

    /** Jobs 33 and 32: the favourites row of the search list, then the add-favourite row. */
    @Test
    public void favouritePlaces() throws Exception {
        loginAs("356991234567", "valletta1");
        app.tap(R.id.search_location_button);
        assertTrue(app.runUntilOn(FindLocationActivity.class, 10000));
        Activity find = app.current;
        type("Valletta");
        System.out.println("=== Valletta\n" + rows());
        tapRow(app.current.getString(R.string.favorites_navigationTitleFavorites));
        assertTrue(app.runUntilOn(FavoriteLocationsActivity.class, 10000));
        System.out.println("=== favs\n" + app.screenText() + rows());
        Activity favs = app.current;
        tapRow(app.current.getString(R.string.favorite_add));
        assertTrue(app.runUntilOn(AddFavoriteLocationActivity.class, 10000));
        type("Mellieha");
        System.out.println("=== add\n" + rows());
        tapRow("Mellieha Bay, Mellieha, Malta");
        app.run(1000);
        app.tap(R.id.work_btn);
        app.runUntil(() -> AppDriver.dialog() != null, 10000);
        System.out.println("=== saved\n" + app.screenText());
    }

    private void loginAs(String id, String password) {
        app.launch(SplashActivity.class);
        assertTrue(app.runUntilOn(OnBoardingActivity.class, 20000));
        app.tap(R.id.on_boarding_act_skip_btn);
        assertTrue(app.runUntilOn(MainActivity.class, 20000));
        app.run(1000);
        app.tap(R.id.right_image_button);
        app.run(1000);
        app.tap(R.id.login_btn);
        assertTrue(app.runUntilOn(LoginActivity.class, 20000));
        ((EditText) app.view(R.id.email_edit_text)).setText(id);
        ((EditText) app.view(R.id.password_edit_text)).setText(password);
        app.tap(R.id.login_btn);
        assertTrue(app.runUntilOn(MainActivity.class, 30000));
        app.run(2000);
        main = (MainActivity) app.current;
    }

    private AutoTelMapFragment mapFragment() {
        return (AutoTelMapFragment) main.getFragmentManager().findFragmentByTag("MAP");
    }

    /** Types into the screen's search field (its TextWatcher runs) and lets the search answer. */
    private void type(String text) {
        ((EditText) app.view(R.id.search_location_button)).setText(text);
        app.run(1500);
    }

    /** The texts of each row of the screen's list, a row's texts joined by " / ". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = app.view(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            rows.add(String.join(" / ", texts));
        }
        return rows;
    }

    private void tapRow(String startsWith) {
        ListView list = app.view(R.id.list_view);
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(startsWith)) {
                list.getChildAt(i).performClick();
                app.run(500);
                return;
            }
        }
        throw new AssertionError("No row " + startsWith + " in " + rows);
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** As Android does when the top screen finishes: its result goes to the screen under it. */
    private void backTo(Activity caller) {
        Activity done = app.current;
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        app.current = caller;
        app.run(500);
    }
}
