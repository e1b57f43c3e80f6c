/*
 * Drives the app's Api request classes end to end against a StandInServer that each test starts
 * fresh, its base URL passed through the a2b.server system property. Each call hands its success
 * and failure callbacks to a Result, and run blocks until one of them fires, idling the
 * Robolectric main looper meanwhile so callbacks posted there are delivered. Setup resets the
 * process and fetches the base info before any test body runs; login stores the returned users in
 * UserManager and makes the first one current. The tests then walk whole flows, checking driver
 * state ids, costs, counts and the data the server stored after each step.
 */
package com.prironia.malta_a2b.framework.serverapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.os.Looper;

import com.prironia.malta_a2b.AppDriver;
import com.prironia.malta_a2b.framework.caches.DamageTypeCache;
import com.prironia.malta_a2b.framework.caches.SideTypeCache;
import com.prironia.malta_a2b.framework.caches.ZoneTypeCache;
import com.prironia.malta_a2b.framework.managers.AutoTelManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Car;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.framework.models.Parking;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.framework.models.damage_report.DamageRecord;
import com.prironia.malta_a2b.framework.models.damage_report.DamageReport;
import com.prironia.malta_a2b.framework.models.offline.DriverState;
import com.prironia.malta_a2b.framework.serverapi.abs.OnFailMessage;
import com.prironia.malta_a2b.framework.serverapi.cars.ApiCheckPinCode;
import com.prironia.malta_a2b.framework.serverapi.cars.ApiSendMessage;
import com.prironia.malta_a2b.framework.serverapi.damage_report.ApiCreateDamageRecord;
import com.prironia.malta_a2b.framework.serverapi.damage_report.ApiDeleteDamageRecord;
import com.prironia.malta_a2b.framework.serverapi.damage_report.ApiEditDamageRecord;
import com.prironia.malta_a2b.framework.serverapi.damage_report.ApiGetDamageReport;
import com.prironia.malta_a2b.framework.serverapi.damage_report.ApiUploadImage;
import com.prironia.malta_a2b.framework.serverapi.general.ApiGetApiBaseInfo;
import com.prironia.malta_a2b.framework.serverapi.general.ApiGetSystemParams;
import com.prironia.malta_a2b.framework.serverapi.general.ApicontactService;
import com.prironia.malta_a2b.framework.serverapi.outer.GeocodingService;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiCreateReservationService;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiDeleteReservationService;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiEndTripService;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiExtendReservationService;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiGetActiveDriverReservations;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiGetReservationService;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiStopOverService;
import com.prironia.malta_a2b.framework.serverapi.reservations.ApiUserExperienceService;
import com.prironia.malta_a2b.framework.serverapi.users.ApiCreateFavorite;
import com.prironia.malta_a2b.framework.serverapi.users.ApiForgotPasswordService;
import com.prironia.malta_a2b.framework.serverapi.users.ApiGetDriver;
import com.prironia.malta_a2b.framework.serverapi.users.ApiGetDriverState;
import com.prironia.malta_a2b.framework.serverapi.users.ApiLoginService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's Api classes against the back-end stand-in (seed: standin/seed.json). */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    /**
     * Seeded credentials of the member whose first driver is DRIVER; PIN is that driver's car PIN,
     * tried against a wrong "0000" in the trip test.
     */
    private static final String LOGIN_ID = "356991234567", PASSWORD = "valletta1", PIN = "1234";
    /**
     * CAR is one of the two cars in the first parking that loadParkings lists, and it also carries
     * the seeded damage report.
     */
    private static final long DRIVER = 71, CAR = 101, SECOND_CAR = 102;

    /**
     * Started in setUp and stopped in tearDown, so each test talks to its own server instance.
     */
    private StandInServer server;
    private Context ctx;

    /** One call's outcome; the callbacks may come on any thread. */
    private static class Result<T> {
        /**
         * Counted down once per outcome; the countDown and await pair also makes value, failure
         * and ok, written before it, visible to the waiting thread.
         */
        final CountDownLatch done = new CountDownLatch(1);
        T value;
        /**
         * Kept as Object because failures arrive in different shapes: login fails with an
         * OnFailMessage, the PIN check with a bare status number.
         */
        Object failure;
        /**
         * Stays false on failure, which is what ok() and the assertFalse(...ok) checks read.
         */
        boolean ok;

        void ok(T v) {
            value = v;
            ok = true;
            done.countDown();
        }

        void fail(Object f) {
            failure = f;
            done.countDown();
        }
    }

    /**
     * Starts the call, then waits on the latch in 10 ms steps up to 2000 times, about 20 seconds,
     * idling the main looper between steps.
     */
    private static <T> Result<T> run(Consumer<Result<T>> call) throws InterruptedException {
        Result<T> r = new Result<>();
        call.accept(r);
        for (int i = 0; i < 2000 && !r.done.await(10, TimeUnit.MILLISECONDS); i++) {
            // Robolectric runs the test on the main thread, so callbacks posted to the main looper
            // run only when the test idles it here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reached with a count of 1 only when the loop gave up, so a call that never answered
        // fails here instead of returning a null value.
        assertEquals("no answer", 0, r.done.getCount());
        return r;
    }

    /**
     * Like run, but also requires the success callback; the failure object goes into the message
     * so a server refusal shows what came back.
     */
    private static <T> T ok(Consumer<Result<T>> call) throws InterruptedException {
        Result<T> r = run(call);
        assertTrue("failed: " + r.failure, r.ok);
        return r.value;
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // Points the a2b.server property at this test's server; tearDown clears it again.
        System.setProperty("a2b.server", server.baseUrl());
        ctx = RuntimeEnvironment.getApplication();
        AppDriver.freshProcess();
        // The base info must load successfully before any test body runs; if it fails, setUp fails
        // and the test is not run.
        ok((Result<Void> r) -> new ApiGetApiBaseInfo(ctx).request(() -> r.ok(null), r::fail));
    }

    @After
    public void tearDown() {
        // Undoes setUp in reverse order.
        System.clearProperty("a2b.server");
        server.stop();
    }

    /**
     * Logs in and makes the first returned user current in UserManager; the flow tests expect that
     * user to be DRIVER.
     */
    private User login() throws InterruptedException {
        ArrayList<User> users = ok(r -> new ApiLoginService(ctx).request(LOGIN_ID, PASSWORD, r::ok, r::fail));
        UserManager.getInstance().setUsers(users);
        UserManager.getInstance().setCurrentUser(users.get(0));
        return users.get(0);
    }

    private DriverState state() throws InterruptedException {
        return ok(r -> new ApiGetDriverState(ctx).request(r::ok, r::fail));
    }

    /**
     * Fetches one reservation by id from the server, so checks see the server's flags and costs.
     */
    private Reservation reservation(long id) throws InterruptedException {
        return ok(r -> new ApiGetReservationService(ctx).request(id, r::ok, r::fail));
    }

    /**
     * Books carId for a 900000 ms window, that is 15 minutes from now; the create callback carries
     * no id, so the new reservation's id is read back from the driver state.
     */
    private long reserve(long carId) throws InterruptedException {
        Date start = new Date();
        ok((Result<Void> r) -> new ApiCreateReservationService(ctx).request(DRIVER, start, new Date(start.getTime() + 900000), carId, () -> r.ok(null), r::fail));
        return state().getReservationId();
    }

    @Test
    public void loginAnswersTheMembersDriversAndRefusesAWrongPassword() throws Exception {
        // run, not ok, because this call is expected to fail.
        Result<ArrayList<User>> wrong = run(r -> new ApiLoginService(ctx).request(LOGIN_ID, "wrong-password", r::ok, r::fail));
        assertFalse(wrong.ok);
        // The refusal arrives as an OnFailMessage whose error id is 401.
        assertEquals(401, ((OnFailMessage) wrong.failure).getErrorId());

        User user = login();
        assertEquals(DRIVER, user.getDriverId());
        // The member has two drivers, and all of them are stored, not only the current one.
        assertEquals(2, UserManager.getInstance().getUsers().size());
        assertFalse(user.getToken().isEmpty());
        // State 0 has no reservation, as also seen below after ending a trip and after cancelling.
        assertEquals(0, state().getDriverStateId());
    }

    @Test
    public void orderDriveStopOverEndRateThenCancelASecondReservation() throws Exception {
        login();
        // States seen through the flow: 1 after booking, 2 after extending, 4 after the PIN and
        // door opening, 5 in a stop-over, 0 again after ending.
        long id = reserve(CAR);
        DriverState reserved = state();
        assertEquals(1, reserved.getDriverStateId());
        assertEquals(CAR, reserved.getCarId());
        Reservation res = reservation(id);
        assertEquals(CAR, res.getCarId());
        assertTrue(res.isActive());

        long end = res.getEndDate().getTime();
        // addTime updates res itself: its end date moves by the same 900000 ms that reserve
        // booked.
        ok((Result<Void> r) -> new ApiExtendReservationService(ctx).addTime(res, () -> r.ok(null), r::fail));
        assertEquals(end + 900000, res.getEndDate().getTime());
        assertEquals(2, state().getDriverStateId());

        Result<Void> wrongPin = run(r -> new ApiCheckPinCode(ctx).request(DRIVER, "0000", () -> r.ok(null), r::fail));
        // Unlike login, a wrong PIN fails with the plain number 401, which Integer equality
        // matches.
        assertEquals(401, wrongPin.failure);
        ok((Result<Void> r) -> new ApiCheckPinCode(ctx).request(DRIVER, PIN, () -> r.ok(null), r::fail));
        ok((Result<Void> r) -> new ApiSendMessage(ctx).requestOpenDoors(id, () -> r.ok(null), r::fail));
        assertEquals(4, state().getDriverStateId()); // driving inside the service area

        ok((Result<Void> r) -> new ApiStopOverService(ctx).request(id, () -> r.ok(null), r::fail));
        assertEquals(5, state().getDriverStateId());

        // Ending uses the extended res; the server's record then shows the trip as used, with the
        // 2.0 extension charge counted in a total of at least that.
        ok((Result<Void> r) -> new ApiEndTripService(ctx).request(res, () -> r.ok(null), r::fail));
        assertEquals(0, state().getDriverStateId());
        Reservation ended = reservation(id);
        assertTrue(ended.wasUsed());
        assertEquals(2.0, ended.getTotalCostExtension(), 0.001);
        assertTrue(ended.getTotalCost() >= 2.0);
        // A rating of 3 is accepted for the trip just ended.
        ok((Result<Void> r) -> new ApiUserExperienceService(ctx).request(id, 3, () -> r.ok(null), r::fail));

        long second = reserve(SECOND_CAR);
        // Cancelling brings the driver straight back to state 0 and marks the reservation
        // canceled.
        ok((Result<Void> r) -> new ApiDeleteReservationService(ctx).request(second, () -> r.ok(null), r::fail));
        assertEquals(0, state().getDriverStateId());
        assertTrue(reservation(second).wasCanceled());
        assertEquals(2 + 4, ok((Result<ArrayList<Reservation>> r) -> new ApiGetActiveDriverReservations(ctx).request(DRIVER, r::ok, r::fail)).size()); // these two and the seed's four
        // Rating a canceled reservation is refused.
        assertFalse(run((Result<Void> r) -> new ApiUserExperienceService(ctx).request(second, 3, () -> r.ok(null), r::fail)).ok);
    }

    @Test
    public void damageReportRecordsAndImages() throws Exception {
        login();
        long id = reserve(CAR);
        // The seeded report for CAR starts at two hits; adding and then deleting one record below
        // must bring it back to two.
        DamageReport report = ok(r -> new ApiGetDamageReport(ctx).request(CAR, r::ok, r::fail));
        assertEquals(2, report.getNumberOfHits());

        File file = new File(ctx.getCacheDir(), "damage.png");
        // A 40x30 all-red PNG written to the cache dir gives the upload a real file to send.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String url = ok(r -> new ApiUploadImage(ctx).request(file.getPath(), r::ok, r::fail));
        // The expected bytes are what urlToBase64 produces for the same path, decoded, so the
        // check is that the returned URL serves back exactly the image sent.
        byte[] sent = Base64.decode(new ApiUploadImage(ctx).urlToBase64(file.getPath()), Base64.DEFAULT);
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(sent, in.readAllBytes());
        }

        DamageRecord record = new DamageRecord();
        // Side, zone and damage type are taken from the app's caches by id, so ids 2, 21 and 3
        // must exist in them.
        record.setCarSide(SideTypeCache.getInstance().getObjectById(2L));
        record.setCarSideZone(ZoneTypeCache.getInstance().getObjectById(21L));
        record.setDamageType(DamageTypeCache.getInstance().getObjectById(3L));
        record.setDamageDescriptionEng("Crack in the door");
        record.setDamageDescriptionHeb("Crack in the door");
        ArrayList<String> pics = new ArrayList<>();
        pics.add(url);
        record.setPicsUrls(pics);
        // Create answers with a list of records; the first is the one just added, and it must keep
        // the uploaded URL.
        DamageRecord added = ok((Result<ArrayList<DamageRecord>> r) -> new ApiCreateDamageRecord(ctx).request(CAR, id, record, r::ok, r::fail)).get(0);
        assertEquals(url, added.getPicsUrls().get(0));

        // Only the damage type id changes before the edit; the answer's DamageType object must
        // then carry id 1.
        added.setDamageTypeId(1);
        DamageRecord edited = ok((Result<ArrayList<DamageRecord>> r) -> new ApiEditDamageRecord(ctx).request(added, r::ok, r::fail)).get(0);
        assertEquals(Long.valueOf(1), edited.getDamageType().getId());
        report = ok(r -> new ApiGetDamageReport(ctx).request(CAR, r::ok, r::fail));
        assertEquals(3, report.getNumberOfHits());

        // Deleting by the server-assigned id brings the count back down.
        ok((Result<Void> r) -> new ApiDeleteDamageRecord(ctx).request(added.getId(), () -> r.ok(null), r::fail));
        report = ok(r -> new ApiGetDamageReport(ctx).request(CAR, r::ok, r::fail));
        assertEquals(2, report.getNumberOfHits());
    }

    @Test
    public void versionGateReadsTheInstalledVersion() throws Exception {
        // The installed versionName equals the minimum exactly, so the gate passes on equality.
        server.backend().setMinAndroidVersion("1.2.0");
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = "1.2.0";
        assertTrue(ok((Result<Boolean> r) -> new ApiGetSystemParams(ctx).request(r::ok, r::fail)));
    }

    @Test
    public void favouriteContactAndForgotPassword() throws Exception {
        User user = login();
        LatLngAddress address = new LatLngAddress();
        address.setAddress("Tower Road, Sliema, Malta");
        address.setLat(35.9139);
        address.setLng(14.5037);
        // Saving a favourite updates the logged-in User object itself, taking its list from one
        // place to two without a new fetch; the server's copy lists it second.
        ok((Result<Void> r) -> new ApiCreateFavorite(ctx).request(address, "work", () -> r.ok(null), r::fail));
        assertEquals(2, user.getSavedLocationList().size());
        User fromServer = ok(r -> new ApiGetDriver(ctx).request(DRIVER, r::ok, r::fail));
        assertEquals("work", fromServer.getSavedLocationList().get(1).getName());

        // A full contact form reaches the server and is stored under the Message key.
        ok((Result<Void> r) -> new ApicontactService(ctx).request("Maria Borg", "maria.borg@mail.example", "99123456", "Hello", () -> r.ok(null), r::fail));
        assertEquals("Hello", server.backend().contactMessages.get(0).optString("Message"));
        // Empty email, phone and message make the request fail.
        assertFalse(run((Result<Void> r) -> new ApicontactService(ctx).request("Maria", "", "", "", () -> r.ok(null), r::fail)).ok);

        // An unknown email fails and leaves no password reset recorded on the server.
        assertFalse(run((Result<Void> r) -> new ApiForgotPasswordService(ctx).request("nobody@mail.example", () -> r.ok(null), r::fail)).ok);
        assertTrue(server.backend().passwordResets.isEmpty());
    }

    @Test
    public void placesSearchAndDetails() throws Exception {
        // Free-text search returns one match, whose address id then feeds the details lookup; its
        // coordinates must match to within 1e-6.
        ArrayList<LatLngAddress> found = ok(r -> new GeocodingService(ctx).getFullLocationAndCoordsListFromAddress("tower sliema", r::ok, r::fail));
        assertEquals(1, found.size());
        assertEquals("Tower Road, Sliema, Malta", found.get(0).getAddress());
        LatLngAddress place = ok(r -> new GeocodingService(ctx).getLocationAndCoordsListFromAddressId(found.get(0).getAddressId(), r::ok, r::fail));
        assertEquals(35.9139, place.getLat(), 1e-6);
        assertEquals(14.5037, place.getLng(), 1e-6);
        // An unknown address id is reported as a failure, not as an empty result.
        assertFalse(run((Result<LatLngAddress> r) -> new GeocodingService(ctx).getLocationAndCoordsListFromAddressId("unknown", r::ok, r::fail)).ok);
    }

    @Test
    public void loadParkingsMixesParkingsAndStreetCarsAndFollowsReservations() throws Exception {
        // The four parkings, then the two cars on the street; two cars stand in Valletta's parking.
        ArrayList<Object> all = ok(r -> AutoTelManager.getInstance().loadParkings(r::ok));
        // Runs before any login, so listing parkings needs no session.
        assertEquals(6, all.size());
        assertTrue(all.get(3) instanceof Parking && all.get(4) instanceof Car && all.get(5) instanceof Car);
        assertEquals(2, ((Parking) all.get(0)).getCars().size());

        login();
        // Once CAR is reserved, the first parking lists only its other car.
        reserve(CAR);
        all = ok(r -> AutoTelManager.getInstance().loadParkings(r::ok));
        assertEquals(1, ((Parking) all.get(0)).getCars().size());
    }
}
