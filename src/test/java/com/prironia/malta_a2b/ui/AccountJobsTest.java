/*
 * Runs account screens through AppDriver as the seeded driver: it taps views, fills fields and
 * waits with runUntil for server answers, then checks screen text, toasts, switches and outgoing
 * intents. Several tests save a change, relaunch through the splash screen, which must log in
 * again with a new token, and check the change still shows. The list helpers read rows either by
 * building every adapter view or by scanning the rows attached on screen, collecting only the text
 * of visible views. Date filters are set through DatePickerDialog helpers counted back from today,
 * to match seeded trips placed a fixed number of days back.
 */
package com.prironia.malta_a2b.ui;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prironia.malta_a2b.AppDriver;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.caches.ReservationCache;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.activities.NotificationsActivity;
import com.prironia.malta_a2b.ui.activities.SessionSummaryActivity;
import com.prironia.malta_a2b.ui.activities.SplashActivity;
import com.prironia.malta_a2b.ui.dialogs.ChangePasswordDialog;
import com.monkeytechy.framework.caches.BaseCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 34 to 44 as driver 71 (Maria): profile, password, settings, language, trips, contact, invitation, notifications. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Profile values the seeded driver shows before any edit; EMAIL and PHONE are also typed into
     * the contact form.
     */
    private static final String ADDRESS = "12 Triq il-Merkanti, Valletta", EMAIL = "maria.borg@mail.example", PHONE = "+35699123456";

    /**
     * Logs in through the UI and requires the result to be MainActivity.
     */
    private static AppDriver maria() {
        AppDriver app = new AppDriver();
        app.loginAs("356991234567", "valletta1");
        assertTrue(app.current instanceof MainActivity);
        return app;
    }

    /** The next launch: the splash logs in with the stored credentials (a fresh token) and opens the map. */
    private static void relaunch(AppDriver app) {
        // Taken before the relaunch, so a fresh login can be told apart from a reused session.
        String token = UserManager.getInstance().getCurrentUser().getToken();
        app.launch(SplashActivity.class);
        // Waits for a MainActivity that is not already finishing, since a screen on its way out
        // would give a false pass.
        assertTrue(app.runUntil(() -> app.current instanceof MainActivity && !app.current.isFinishing(), 30000));
        assertNotEquals(token, UserManager.getInstance().getCurrentUser().getToken());
        app.run(1000);
    }

    /**
     * Sets the text directly; no key events or focus changes happen.
     */
    private static void type(AppDriver app, int id, String text) {
        ((TextView) app.view(id)).setText(text);
    }

    private static String text(AppDriver app, int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /**
     * Enters edit mode, replaces the three fields and saves, then requires the success toast.
     */
    private static void saveProfile(AppDriver app, String address, String email, String phone) {
        app.tap(R.id.edit_text);
        type(app, R.id.address_edit_text, address);
        type(app, R.id.email_edit_text, email);
        type(app, R.id.phone_edit_text, phone);
        // Reset so that the toast checked below can only come from this save.
        ShadowToast.reset();
        app.tap(R.id.save_text);
        assertTrue(app.runUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals("The changes were saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileShowsTheDriverAndSavesNewDetailsThatStay() throws Exception {
        AppDriver app = maria();
        app.menu(R.id.my_profile_btn);
        app.tap(R.id.personal_details_btn);
        assertTrue(app.runUntil(() -> app.screenText().contains("Address: " + ADDRESS), 10000));
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Maria Borg") && screen.contains("Email: " + EMAIL) && screen.contains("Phone: " + PHONE));

        saveProfile(app, "3 Triq San Pawl, Sliema", "maria@new.example", "+35679000001");
        screen = app.screenText();
        assertTrue(screen, screen.contains("Address: 3 Triq San Pawl, Sliema") && screen.contains("Phone: +35679000001"));
        assertTrue(screen, screen.contains("Email: maria@new.example"));
        // After a save the edit button shows again, so the screen is back in view mode.
        assertEquals(View.VISIBLE, app.view(R.id.edit_text).getVisibility());

        // The new address, email and phone must survive a fresh login.
        relaunch(app);
        app.menu(R.id.my_profile_btn);
        app.tap(R.id.personal_details_btn);
        screen = app.screenText();
        assertTrue(screen, screen.contains("Address: 3 Triq San Pawl, Sliema") && screen.contains("Email: maria@new.example"));

        app.tap(R.id.edit_text); // a picked birth date is kept by the save
        app.tap(R.id.birth_edit_text);
        DatePickerDialog picker = (DatePickerDialog) AppDriver.dialog();
        // Calendar.MARCH is month index 2, shown as 03 in the day.month.year text below.
        picker.updateDate(1990, Calendar.MARCH, 5);
        ok(app, picker);
        ShadowToast.reset();
        app.tap(R.id.save_text);
        assertTrue(app.runUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        assertTrue(app.screenText(), app.screenText().contains("Date of birth: 05.03.1990"));

        app.tap(R.id.edit_text); // saved, then left before the answer comes: the progress bar still goes
        // The click and the move to settings both happen while the test holds the backend object's
        // monitor; the wait for test_pb to be GONE starts only after it is released.
        synchronized (AppDriver.server.backend()) {
            app.view(R.id.save_text).performClick();
            app.menu(R.id.settings_btn);
        }
        assertTrue(app.runUntil(() -> app.view(R.id.test_pb).getVisibility() == View.GONE, 10000));
    }

    @Test
    public void passwordChangeIsCheckedSentAndTheNextLaunchStillLogsIn() throws Exception {
        AppDriver app = maria();
        app.menu(R.id.my_profile_btn);
        app.tap(R.id.edit_text);
        app.tap(R.id.profile_details_btn);
        app.tap(R.id.edit_password_btn);
        assertTrue(AppDriver.dialog() instanceof ChangePasswordDialog);
        // Four characters are below the five-character minimum.
        type(app, R.id.new_password_edit_text, "abcd");
        type(app, R.id.repeat_password_edit_text, "abcd");
        app.tap(R.id.yes_btn);
        assertEquals("The password must have at least 5 characters", text(app, R.id.password_error_text_view));
        // Long enough, but different from the repeat field.
        type(app, R.id.new_password_edit_text, "gozo2024");
        type(app, R.id.repeat_password_edit_text, "gozo2025");
        app.tap(R.id.yes_btn);
        assertEquals("The passwords do not match", text(app, R.id.password_error_text_view));
        type(app, R.id.repeat_password_edit_text, "gozo2024");
        app.tap(R.id.yes_btn);
        // With valid matching input the dialog closes; run gives the request time to finish before
        // the relaunch.
        assertTrue(AppDriver.dialog() == null);
        app.run(2000);

        relaunch(app); // logs in with the new password
        assertTrue(app.screenText().contains("Maria"));
    }

    /**
     * Reads a SwitchCompat's checked state.
     */
    private static boolean checked(AppDriver app, int id) {
        return ((SwitchCompat) app.view(id)).isChecked();
    }

    @Test
    public void mailSwitchesAreSentAndShownAgainOnTheNextLaunch() {
        AppDriver app = maria();
        app.menu(R.id.settings_btn);
        app.run(1000);
        // All three mail switches start on for the seeded driver.
        assertTrue(checked(app, R.id.newsToEmailSwitch) && checked(app, R.id.recieptEmailSwitch) && checked(app, R.id.montlyRecieptEmailSwitch));
        // Tapping the row layouts, not the switches, toggles them: news and monthly receipt go
        // off, while the receipt switch is left on.
        app.tap(R.id.news_to_mail_layout);
        app.tap(R.id.montly_receipt_to_mail_layout);
        assertFalse(checked(app, R.id.newsToEmailSwitch));
        app.run(2000);

        // After a relaunch the switches must show the two changes and the untouched receipt
        // switch.
        relaunch(app);
        app.menu(R.id.settings_btn);
        app.run(1000);
        assertFalse(checked(app, R.id.newsToEmailSwitch));
        assertTrue(checked(app, R.id.recieptEmailSwitch));
        assertFalse(checked(app, R.id.montlyRecieptEmailSwitch));
    }

    @Test
    public void lossDamageWaiverIsAddedOnlyAfterTheConfirmation() {
        AppDriver app = maria();
        app.menu(R.id.settings_btn);
        assertEquals(View.VISIBLE, app.view(R.id.add_self_insurance).getVisibility());
        // The first tap only asks; no_btn leaves the button offered.
        app.tap(R.id.add_self_insurance);
        assertTrue(app.screenText().contains("Are you sure?"));
        app.tap(R.id.no_btn);
        assertEquals(View.VISIBLE, app.view(R.id.add_self_insurance).getVisibility());

        app.tap(R.id.add_self_insurance);
        // Only yes_btn hides the button and shows the waiver as included, which a relaunch keeps.
        app.tap(R.id.yes_btn);
        assertEquals(View.GONE, app.view(R.id.add_self_insurance).getVisibility());
        assertTrue(app.screenText().contains("Damage waiver: included"));
        app.run(2000);
        relaunch(app);
        app.menu(R.id.settings_btn);
        app.run(1000);
        assertTrue(app.screenText().contains("Damage waiver: included"));
    }

    /**
     * Opens the language selector from settings, picks the given language and confirms; the
     * restart shows as a MainActivity instance other than the one held before.
     */
    private static void pickLanguage(AppDriver app, int button) {
        app.menu(R.id.settings_btn);
        app.tap(R.id.lang_selector_layout);
        app.tap(button);
        // The prompt is compared with the string resource in the current language, so the helper
        // works in either direction.
        assertTrue(app.screenText(), app.screenText().contains(app.current.getString(R.string.changeLangPopup_msg)));
        MainActivity before = (MainActivity) app.current;
        app.tap(R.id.yes_btn);
        assertTrue(app.runUntil(() -> app.current != before && app.current instanceof MainActivity, 10000));
        app.run(1000);
    }

    @Test
    public void languageChangeRestartsTheAppInHebrewWithTheMenuOnTheRightAndBack() {
        AppDriver app = maria();
        pickLanguage(app, R.id.heb_btn);
        DrawerLayout drawer = app.view(R.id.drawer_layout);
        View side = app.view(R.id.menu_layout);
        app.view(R.id.right_image_button).performClick();
        // computeScroll moves the drawer's slide animation on at each poll, so isDrawerOpen can
        // become true.
        assertTrue(app.runUntil(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(side); }, 5000));
        assertEquals(drawer.getWidth(), side.getRight()); // the menu slides in from the right
        assertTrue(app.screenText(), app.screenText().contains("צור קשר")); // values-iw's "Contact us"
        drawer.closeDrawers();
        // Closed the same way before moving on to settings.
        app.runUntil(() -> { drawer.computeScroll(); return !drawer.isDrawerVisible(side); }, 5000);
        app.menu(R.id.settings_btn);
        // Settings now shows the label in Hebrew text.
        assertTrue(app.screenText().contains("עברית"));

        pickLanguage(app, R.id.eng_btn);
        // Back in English, strings resolve to the default text and the drawer's gravity is LEFT
        // again.
        assertEquals("Contact us", app.current.getString(R.string.sideMenu_contactUs));
        assertEquals(Gravity.LEFT, ((DrawerLayout.LayoutParams) app.view(R.id.menu_layout).getLayoutParams()).gravity);
    }

    /** The rows of the list as they show when scrolled to, one a line. */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        // A missing adapter gives an empty result.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A fresh row is built for each position with no recycled view, so rows off screen are
            // included too.
            View row = list.getAdapter().getView(i, null, list);
            texts(row, out);
            // Each row ends with a bar and a newline.
            out.append("|\n");
        }
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        // Views that are not VISIBLE are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Each non-empty text is followed by one space, which the spacing in the trip-history
        // pattern relies on.
        if (v instanceof TextView && ((TextView) v).length() > 0) out.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Clicks the first row on screen whose text contains the given text; unlike rows, only
     * attached child views are scanned.
     */
    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder out = new StringBuilder();
            texts(list.getChildAt(i), out);
            if (out.toString().contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // The error lists every adapter row to show what was there.
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /**
     * Same time of day as now, moved back by whole days.
     */
    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    /**
     * Opens the picker behind the given field and sets it to that many days back without
     * confirming; the caller confirms with ok.
     */
    private static DatePickerDialog pickDate(AppDriver app, int id, int days) {
        app.tap(id);
        DatePickerDialog picker = (DatePickerDialog) AppDriver.dialog();
        Calendar c = daysAgo(days);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return picker;
    }

    /**
     * Presses the positive button, then runs the app for 500 so the choice is applied.
     */
    private static void ok(AppDriver app, DatePickerDialog picker) {
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(500);
    }

    /**
     * Opens the trips screen and waits until its list has at least one row on screen.
     */
    private static ListView openTrips(AppDriver app) {
        app.menu(R.id.my_drives_btn);
        ListView list = app.view(R.id.my_drivers_frag_list_view);
        assertTrue(app.runUntil(() -> list.getChildCount() > 0, 10000));
        return list;
    }

    @Test
    public void tripHistoryShowsTheEndedTripsWithDateAndDriverFilters() {
        AppDriver app = maria();
        ListView list = openTrips(app);
        String rows = rows(list);
        // The seeded trip 503 starts 18 days back.
        String trip = new SimpleDateFormat("dd.MM.yyyy").format(daysAgo(18).getTime());
        // With (?s) the dot spans row breaks; \S+ is the start time, and the end date is matched
        // loosely.
        assertTrue(rows, rows.matches("(?s).*Order 503 12.2 € Spinola Bay, St Julian's " + trip + " \\S+ Main Gate, Mdina \\d\\d\\.\\d\\d\\.\\d{4} .*"));  // it may end past midnight
        assertTrue(rows, rows.contains("Order 501 6.0 € The Strand, Sliema"));
        assertTrue(rows, !rows.contains("Order 502")); // the cancellation is counted, not listed
        // The unfiltered counters show at least three ended trips and one cancellation.
        assertTrue(Integer.parseInt(text(app, R.id.drives_counter)) >= 3);
        assertTrue(Integer.parseInt(text(app, R.id.cancel_counter)) >= 1);

        app.tap(R.id.my_drivers_frag_filter);
        // From 25 days back to 10 days back: 503 at 18 days falls inside, while 501 and 504 fall
        // outside.
        ok(app, pickDate(app, R.id.my_drivers_frag_from_date, 25));
        DatePickerDialog to = pickDate(app, R.id.my_drivers_frag_to_date, 10);
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
        // the to-date picker offers no day before the from date
        assertEquals(day.format(daysAgo(25).getTime()), day.format(to.getDatePicker().getMinDate()));
        ok(app, to);
        rows = rows(list);
        assertTrue(rows, rows.contains("Order 503") && !rows.contains("Order 501") && !rows.contains("Order 504"));
        // Both counters follow the date filter: one trip and one cancellation.
        assertEquals("1", text(app, R.id.drives_counter));
        assertEquals("1", text(app, R.id.cancel_counter));
        // The reset button appears once dates are set.
        assertEquals(View.VISIBLE, app.view(R.id.my_my_driver_filter_dates_reset_btn).getVisibility());

        app.tap(R.id.my_drivers_frag_drivers); // the member's drivers: Maria (logged in) first, then Joseph
        ListView drivers = app.view(R.id.pick_driver_dialog_list);
        assertEquals(2, drivers.getAdapter().getCount());
        // Position 1 is the second driver, who has no trips in the range.
        drivers.getAdapter().getView(1, null, drivers).performClick();
        app.run(500);
        assertEquals("0", text(app, R.id.drives_counter));
        assertEquals("1", text(app, R.id.cancel_counter)); // cancellations are not narrowed by driver
        app.tap(R.id.my_drivers_frag_drivers);
        drivers = app.view(R.id.pick_driver_dialog_list);
        // Position 0 restores the logged-in driver and so the one trip.
        drivers.getAdapter().getView(0, null, drivers).performClick();
        app.run(500);
        assertEquals("1", text(app, R.id.drives_counter));

        // Resetting the dates brings the counters back to the full history.
        app.tap(R.id.my_my_driver_filter_dates_reset_btn);
        assertTrue(Integer.parseInt(text(app, R.id.drives_counter)) >= 3);
        app.tap(R.id.my_drivers_frag_to_date); // the whole of the to day counts: 504 ends on it, 19 minutes after its start
        // The to day is taken as five days back plus 19 minutes, which lands on the next day when
        // that crosses midnight.
        Calendar end = daysAgo(5);
        end.add(Calendar.MINUTE, 19);
        ((DatePickerDialog) AppDriver.dialog()).updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        ok(app, (DatePickerDialog) AppDriver.dialog());
        assertTrue(rows(list), rows(list).contains("Order 504"));
    }

    @Test
    public void tripRowOpensItsSummaryWithMapPayerCostsAndTimes() throws Exception {
        AppDriver app = maria();
        ListView list = openTrips(app);
        // The row must be laid out on screen, since tapRow scans only attached rows.
        tapRow(list, "Order 503");
        assertTrue(app.runUntilOn(SessionSummaryActivity.class, 10000));
        app.run(2000);
        String screen = app.screenText();
        assertTrue(screen, screen.contains("503") && screen.contains("Charged to: Maria Borg"));
        // 9.0 for driving, 2.0 for the extension and 1.2 for the stop-over make the 12.2 total.
        assertEquals("9.0", text(app, R.id.driving_within_polygon_total_cost_text_view));
        assertEquals("2.0", text(app, R.id.extension_total_cost_text_view));
        assertEquals("1.2", text(app, R.id.stop_over_total_cost_text_view));
        assertEquals("12.2", text(app, R.id.billing_total_amount_text_view));
        assertEquals("36:00", text(app, R.id.driving_within_polygon_total_time_text_view));
        assertEquals("12:00", text(app, R.id.stop_over_total_time_text_view));
        List<String> pins = new ArrayList<>();
        // Map markers carry the address as their content description; both trip ends must have
        // one.
        for (View pin : app.markers()) pins.add(String.valueOf(pin.getContentDescription()));
        assertTrue(pins.toString(), pins.contains("Spinola Bay, St Julian's") && pins.contains("Main Gate, Mdina"));

        // restored in a new process, whose cache is empty: the trip comes from the server
        Field cached = BaseCache.class.getDeclaredField("objects");
        // Reflection on BaseCache's private objects map empties ReservationCache, so the summary
        // must fetch trip 503 from the server; renaming that field breaks this step.
        cached.setAccessible(true);
        ((Map<?, ?>) cached.get(ReservationCache.getInstance())).clear();
        // The id is passed as a long extra, 503L.
        app.launch(new Intent(AppDriver.app(), SessionSummaryActivity.class).putExtra(SessionSummaryActivity.RESERVATION_ID, 503L));
        assertTrue(app.runUntil(() -> "12.2".equals(text(app, R.id.billing_total_amount_text_view)), 10000));
        // Both markers come back after the server fetch.
        assertEquals(2, app.markers().size());

        ShadowToast.reset();
        app.launch(new Intent(AppDriver.app(), SessionSummaryActivity.class)); // no trip id
        // Without an id the screen shows a toast and finishes itself.
        assertEquals("The trip summary could not be loaded", ShadowToast.getTextOfLatestToast());
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void contactUsRefusesEmptyFieldsThenSendsAndDialsSupport() throws Exception {
        AppDriver app = maria();
        app.menu(R.id.contact_screen_btn);
        // Sending the empty form shows a prompt, which no_btn dismisses.
        app.tap(R.id.send_btn);
        assertTrue(app.screenText().contains("Please fill in all the fields"));
        app.tap(R.id.no_btn);
        type(app, R.id.full_name_edit_text, "Maria Borg");
        type(app, R.id.email_edit_text, EMAIL);
        type(app, R.id.phone_edit_text, PHONE);
        type(app, R.id.body_edit_text, "The car smelled of pastizzi.");
        app.tap(R.id.send_btn);
        assertTrue(app.runUntil(() -> app.screenText().contains("Message sent"), 10000));
        // The backend keeps every message it received; the last one is this form.
        List<JSONObject> received = AppDriver.server.backend().contactMessages;
        JSONObject last = received.get(received.size() - 1);
        assertEquals("The car smelled of pastizzi.", last.getString("Message"));
        assertEquals("Maria Borg", last.getString("FullName"));
        // Dismissing the notice leaves the contact screen, after which app.view finds no send_btn.
        app.tap(R.id.no_btn);
        assertTrue(app.runUntil(() -> app.view(R.id.send_btn) == null, 5000)); // back on the map

        app.menu(R.id.contact_screen_btn);
        app.tap(R.id.phone_text_view);
        // outside records the intents sent out of the app; the last one comes from the phone tap.
        Intent dial = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:21234567", dial.getDataString());
    }

    @Test
    public void invitationShowsTheReferralCodeAndSharesIt() {
        AppDriver app = maria();
        app.menu(R.id.invitation_btn);
        // Waits for the referral code to load into the body text.
        assertTrue(app.runUntil(() -> text(app, R.id.invitationsBodyTxt).equals("BORG7FRIEND"), 10000));
        app.tap(R.id.invitationsShareBtn);
        // Sharing goes through a chooser wrapping an ACTION_SEND whose text holds the code and a
        // link.
        Intent chooser = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Join with my code BORG7FRIEND and get a free ride!\nhttps://www.carshare.example", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationButtonListsTheDriversNotificationsNewestFirst() {
        AppDriver app = maria();
        app.tap(R.id.left_notification_button_layout);
        // The button opens NotificationsActivity.
        assertTrue(app.runUntilOn(NotificationsActivity.class, 5000));
        String rows = rows((ListView) app.view(R.id.list_view));
        // indexOf gives -1 for missing text, so the check below requires both texts, with the
        // receipt before the welcome.
        int receipt = rows.indexOf("Your receipt for order 504 is ready."), welcome = rows.indexOf("Welcome! Your account is active.");
        assertTrue(rows, receipt >= 0 && welcome > receipt);
    }
}
