package com.prironia.malta_a2b.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.prironia.malta_a2b.AppDriver;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.LocManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiDeleteReservationService;
import com.prironia.malta_a2b.framework.serverapi.users.ApiCreateFavorite;
import com.prironia.malta_a2b.ui.activities.AddFavoriteLocationActivity;
import com.prironia.malta_a2b.ui.activities.CarParkListActivity;
import com.prironia.malta_a2b.ui.activities.DamageReportDetailsActivity;
import com.prironia.malta_a2b.ui.activities.FavoriteLocationsActivity;
import com.prironia.malta_a2b.ui.activities.FindLocationActivity;
import com.prironia.malta_a2b.ui.activities.FindParkingLocationActivity;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.activities.ParkingMapActivity;
import com.prironia.malta_a2b.ui.fragments.menu.AutoTelMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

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
    private static final String HOME = "12 Triq il-Merkanti, Valletta / Home", FAVOURITES = "Favourite places";
    private AppDriver app;
    private MainActivity main;

    @Before
    public void freshProcess() {
        app = new AppDriver();
    }

    /** Job 13: typing lists the saved addresses first, then the Places answers; a row moves the map. */
    @Test
    public void searchAnAddressMovesTheMap() {
        loginAs("356991234567", "valletta1");
        openSearch();
        assertEquals(Arrays.asList(HOME), rows());

        type("Valletta");
        List<String> valletta = Arrays.asList(HOME, FAVOURITES, "Republic Street, Valletta, Malta");
        assertEquals(valletta, rows());
        type("zz");  // two characters search nothing: the list stays
        assertEquals(valletta, rows());
        type("Gozo xyz");
        assertEquals(0, rows().size());
        assertTrue(app.screenText().contains("No place was found"));

        type("Sliema");
        tapRow("Tower Road, Sliema, Malta");
        assertTrue(app.runUntil(() -> app.current.isFinishing(), 10000));
        backTo(main);
        assertCamera(35.9139, 14.5037);
        assertEquals(View.VISIBLE, mapFragment().getCurrentMapPositionMarker().getMarker().getView().getVisibility());

        // Opened again: the field holds the map's address, and emptied it lists the recent one.
        openSearch();
        assertEquals("Tower Road, Sliema, Malta", ((EditText) app.view(R.id.search_location_button)).getText().toString());
        app.tap(R.id.search_location_button_icon);
        assertEquals(Arrays.asList(HOME, FAVOURITES, "Tower Road, Sliema, Malta"), rows());
    }

    /** Job 33: the favourite places row of the search list opens them, a list longer than the screen; one moves the map. */
    @Test
    public void pickAFavouriteMovesTheMap() {
        loginAs("356991234567", "valletta1");
        for (int i = 1; i <= 12; i++) {
            saveFavourite(i + " Triq il-Kbira, Birkirkara", 35.88 + i / 1000.0, 14.46);
        }
        openSearch();
        Activity find = app.current;
        type("Valletta");
        tapRow(FAVOURITES);
        assertTrue(app.runUntilOn(FavoriteLocationsActivity.class, 10000));
        assertEquals(Arrays.asList("Add a favourite place", HOME), rows().subList(0, 2));
        ListView list = app.view(R.id.list_view);
        for (int i = 0; i < 20; i++) list.scrollListBy(100);  // scrolled to the end, rows' views reused
        app.run(500);
        assertEquals("12 Triq il-Kbira, Birkirkara / Favourite", rows().get(rows().size() - 1));
        for (int i = 0; i < 20; i++) list.scrollListBy(-100);
        app.run(500);
        tapRow(HOME);
        assertTrue(app.runUntil(() -> app.current.isFinishing(), 10000));
        backTo(find);
        assertTrue(find.isFinishing());
        backTo(main);
        assertCamera(35.8978, 14.5125);
    }

    /** Job 32: a searched address saved as work through the favourites, then found with its type. */
    @Test
    public void saveAnAddressAsWork() {
        loginAs("356997654321", "sliema22");
        openSearch();
        Activity find = app.current;
        type("Sliema");
        tapRow(FAVOURITES);
        assertTrue(app.runUntilOn(FavoriteLocationsActivity.class, 10000));
        Activity favourites = app.current;
        tapRow("Add a favourite place");
        assertTrue(app.runUntilOn(AddFavoriteLocationActivity.class, 10000));
        type("Mellieha");
        shadowOf(app.current).setCurrentFocus(null);  // the field has lost its focus
        tapRow("Mellieha Bay, Mellieha, Malta");
        app.run(1000);
        app.tap(R.id.work_btn);
        assertTrue(app.runUntil(() -> AppDriver.dialog() != null, 10000));
        assertTrue(app.screenText().contains("Favourites\nThe place was saved"));
        AppDriver.dialog().dismiss();

        app.current.onBackPressed();
        app.current = favourites;
        app.current.onBackPressed();
        backTo(find);
        type("Mellieha");
        assertEquals(Arrays.asList("Mellieha Bay, Mellieha, Malta / Work"), rows());
    }

    /**
     * Jobs 14 and 15, from the driving options a driver gets on arriving at the car ordered (the
     * reservation is cancelled at the end).
     */
    @Test
    public void findAParkingAndOpenGoogleMaps() throws Exception {
        AppDriver.setLocation(35.9188, 14.4893);
        loginAs("356997654321", "sliema22");
        saveFavourite("Tower Road, Sliema", 35.9112, 14.5040);
        assertTrue(app.tapMarker(35.9188, 14.4893, () -> app.view(R.id.order_car) != null && app.view(R.id.order_car).isShown()));
        app.tap(R.id.order_car);
        app.tap(R.id.ok_btn);
        assertTrue(app.runUntil(() -> app.screenText().contains("I have arrived"), 10000));
        try {
            app.tap(R.id.arrived_btn);
            assertTrue(app.runUntilOn(DamageReportDetailsActivity.class, 10000));
            app.tap(R.id.ok_btn);
            backTo(main);
            if (AppDriver.dialog() != null) AppDriver.dialog().dismiss();  // thanks for the report
            app.tap(R.id.timer);
            assertTrue(app.screenText().contains("Find parking"));

            // Job 15: the store page without Google Maps, the position in it with the app.
            shadowOf(AppDriver.app()).checkActivities(true);
            Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
            ResolveInfo playStore = new ResolveInfo();
            playStore.activityInfo = new ActivityInfo();
            playStore.activityInfo.packageName = "com.android.vending";
            playStore.activityInfo.name = "Store";
            shadowOf(AppDriver.app().getPackageManager()).addResolveInfoForIntent(store, playStore);
            app.tap(R.id.open_waze_btn);
            shadowOf(AppDriver.app()).checkActivities(false);
            app.tap(R.id.open_waze_btn);
            assertEquals("market://details?id=com.google.android.apps.maps", app.outside.get(0).getDataString());
            assertEquals("geo:35.918800,14.489300", app.outside.get(1).getDataString());
            assertEquals("com.google.android.apps.maps", app.outside.get(1).getPackage());
            AppDriver.setLocation(35.9190, 14.4900);  // a new fix after the device moved
            app.tap(R.id.open_waze_btn);
            assertEquals("geo:35.919000,14.490000", app.outside.get(2).getDataString());

            // Job 14 by the current location: the parkings near it, the closest in the card.
            app.tap(R.id.nav_to_parking_btn);
            app.tap(R.id.nav_to_parking_to_current_location);
            assertTrue(app.runUntilOn(ParkingMapActivity.class, 10000));
            app.run(1000);
            assertTrue(app.screenText(), app.screenText().startsWith("Parkings\nParkings list\nSpinola Bay, St Julian's\n"));
            assertEquals(5, app.markers().size());  // 4 parkings and the place
            app.tap(R.id.item_car_park_nav_btn);
            assertEquals("geo:35.9188,14.4893?q=Spinola Bay, St Julian's", app.outside.get(3).getDataString());
            for (View marker : app.markers()) {  // the other parkings, tapped one right after another
                marker.performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            app.run(500);
            app.current.onBackPressed();
            app.current = main;

            // Job 14 by a searched address.
            app.tap(R.id.nav_to_parking_btn);
            app.tap(R.id.nav_to_parking_to_selected_location);
            assertTrue(app.runUntilOn(FindParkingLocationActivity.class, 10000));
            type("Mdina");
            tapRow("Villegaignon Street, Mdina, Malta");
            assertTrue(app.runUntilOn(ParkingMapActivity.class, 10000));
            app.run(1000);
            assertTrue(app.screenText().startsWith("Parkings\nParkings near the address\nParkings list\nMain Gate, Mdina\n"));
            app.current.onBackPressed();
            app.current = main;

            // Job 14 by a favourite place picked in the search, then the parkings as a list.
            app.tap(R.id.nav_to_parking_btn);
            app.tap(R.id.nav_to_parking_to_selected_location);
            assertTrue(app.runUntilOn(FindParkingLocationActivity.class, 10000));
            Activity find = app.current;
            type("Mdina");
            tapRow(FAVOURITES);
            assertTrue(app.runUntilOn(FavoriteLocationsActivity.class, 10000));
            tapRow("Tower Road, Sliema");
            backTo(find);
            assertTrue(app.runUntilOn(ParkingMapActivity.class, 10000));
            app.run(1000);
            assertTrue(app.screenText().startsWith("Parkings\nParkings near the address\nParkings list\nThe Strand, Sliema\n"));
            Activity parkings = app.current;
            app.tap(R.id.parkings_list_btn);
            assertTrue(app.runUntilOn(CarParkListActivity.class, 10000));
            List<String> nearest = rows();
            assertTrue(nearest.toString(), nearest.get(0).contains("The Strand, Sliema / 37 m away") && nearest.get(3).contains("Main Gate, Mdina"));
            // A row, the card's and the map's navigation with neither Google Maps nor the store
            // installed: the tap does nothing.
            shadowOf(AppDriver.app()).checkActivities(true);
            shadowOf(AppDriver.app().getPackageManager()).removeResolveInfosForIntent(store, "com.android.vending");
            tapRow("Service parking / 1p / The Strand");
            app.current.onBackPressed();
            parkings.findViewById(R.id.item_car_park_nav_btn).performClick();
            app.current = main;
            app.tap(R.id.open_waze_btn);
            shadowOf(AppDriver.app()).checkActivities(false);
            assertEquals(4, app.outside.size());

            // Opened for a result, not from the dialog: the picked address is the result and the map's position.
            FindParkingLocationActivity.start(main);
            assertTrue(app.runUntilOn(FindParkingLocationActivity.class, 10000));
            type("Mdina");
            tapRow("Villegaignon Street, Mdina, Malta");
            assertTrue(app.runUntil(() -> app.current.isFinishing(), 10000));
            assertEquals(Activity.RESULT_OK, shadowOf(app.current).getResultCode());
            assertEquals("Villegaignon Street, Mdina, Malta", LocManager.getInstance().getCurrentMapAddress());
            app.current = main;

            // No location fix: the phone lost it, and the app holds none from before.
            LocationManager lm = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
            clear(LocManager.class, LocManager.getInstance(), "lastLatLng");
            app.tap(R.id.nav_to_parking_btn);
            app.tap(R.id.nav_to_parking_to_current_location);
            app.run(1000);
            assertEquals("current location not found", ShadowToast.getTextOfLatestToast());
            assertEquals(main, app.current);
        } finally {
            Reservation reservation = UserManager.getInstance().getCurrentUser().getCurrentActiveReservation();
            if (reservation != null) new ApiDeleteReservationService(main).request(reservation.getId(), null, null);
            app.run(2000);
        }
    }

    /** Saves a favourite place through the app's own request, as its search screens do. */
    private void saveFavourite(String address, double lat, double lng) {
        LatLngAddress place = new LatLngAddress();
        place.setAddress(address);
        place.setLat(lat);
        place.setLng(lng);
        int saved = UserManager.getInstance().getCurrentUser().getSavedLocationList().size();
        new ApiCreateFavorite(main).request(place, "place", null, null);
        assertTrue(app.runUntil(() -> UserManager.getInstance().getCurrentUser().getSavedLocationList().size() == saved + 1, 10000));
    }

    private static void clear(Class<?> c, Object o, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, null);
    }

    private void openSearch() {
        app.current = main;
        app.tap(R.id.search_location_button);
        assertTrue(app.runUntilOn(FindLocationActivity.class, 10000));
    }

    private void assertCamera(double lat, double lng) {
        LatLng target = mapFragment().getMap().getCameraPosition().target;
        assertEquals(lat, target.latitude, 1e-6);
        assertEquals(lng, target.longitude, 1e-6);
    }

    private void loginAs(String id, String password) {
        app.loginAs(id, password);
        assertTrue(app.current instanceof MainActivity);
        main = (MainActivity) app.current;
        if (AppDriver.dialog() != null) AppDriver.dialog().dismiss();  // the notice of the new app
    }

    private AutoTelMapFragment mapFragment() {
        return (AutoTelMapFragment) main.getFragmentManager().findFragmentByTag("MAP");
    }

    /** Types into the screen's search field (its TextWatcher runs) and lets the search answer. */
    private void type(String text) {
        EditText field = app.view(R.id.search_location_button);
        field.requestFocus();
        shadowOf(app.current).setCurrentFocus(field);  // Robolectric's activity keeps its focus apart
        field.setText(text);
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
