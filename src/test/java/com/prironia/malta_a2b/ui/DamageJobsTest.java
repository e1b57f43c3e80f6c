/*
 * Drives the damage-report screens end to end through an AppDriver. Each test first runs
 * arriveAtCar, which logs in, orders the car from its map marker and reports arrival until the
 * report details screen is up. The tests then view, add, edit or page through damages. Taps go
 * through app.tap or tapText, which climbs from a visible label to whatever handles the click.
 * app.runUntil polls until a condition holds or its time limit passes. The AddReportManager
 * singleton holds the record being built and the saved new records, so assertions read it next to
 * the screen text, while photos are made in memory by image and returned as camera or gallery
 * results.
 */
package com.prironia.malta_a2b.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.prironia.malta_a2b.AppDriver;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.AddReportManager;
import com.prironia.malta_a2b.framework.models.damage_report.DamageRecord;
import com.prironia.malta_a2b.ui.activities.AddDamagePart1Activity;
import com.prironia.malta_a2b.ui.activities.AddDamagePart2Activity;
import com.prironia.malta_a2b.ui.activities.DamageImagesSliderActivity;
import com.prironia.malta_a2b.ui.activities.DamageReportDetailsActivity;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.activities.NewDamagesPreviewActivity;
import com.prironia.malta_a2b.ui.dialogs.ThanksForReportingDialog;
import com.prironia.malta_a2b.ui.dialogs.ZonePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Damage-report jobs (28-31), run as Maria (driver 71) with a reservation of car 103 "Dghajsa" in
 * The Strand, Sliema, whose seeded report has a left-side record with two photos and a rear one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class DamageJobsTest {
    /**
     * The device location set before login, and also the point whose marker is tapped, so the two
     * must stay equal for the car's card to open.
     */
    private static final double CAR_LAT = 35.9109, CAR_LNG = 14.5042;
    /**
     * Created afresh by arriveAtCar, so every test starts from its own driver.
     */
    private AppDriver app;

    /** Logs in, reserves car 103 from its parking marker and reports arrival at the car: the damage report opens. */
    private void arriveAtCar() {
        app = new AppDriver();
        app.backStack = true;
        // Set before the login, so the location is already in place when the first screens read
        // it.
        AppDriver.setLocation(CAR_LAT, CAR_LNG);
        app.loginAs("356991234567", "valletta1");
        // A dialog may or may not follow the login; dismissing it keeps it from taking the taps
        // that follow.
        if (AppDriver.dialog() != null) AppDriver.dialog().dismiss();
        // tapMarker succeeds only once the given condition holds, here that the car's name is on
        // screen, so order_car below acts on this car's card.
        assertTrue(app.tapMarker(CAR_LAT, CAR_LNG, () -> app.screenText().contains("Dghajsa")));
        app.tap(R.id.order_car);
        app.tap(R.id.ok_btn);
        // The arrival button shows only after the order is confirmed with ok_btn; the wait allows
        // up to 20000 ms.
        assertTrue(app.runUntil(() -> app.screenText().contains("I have arrived"), 20000));
        app.tap(R.id.arrived_btn);
        // Both the screen class and the car's title are checked, because the activity can be
        // current before its report text is shown.
        assertTrue(app.runUntil(() -> app.current instanceof DamageReportDetailsActivity
                && app.screenText().contains("Damage report Dghajsa"), 20000));
    }

    @Test
    public void reviewReportAtArrivalApproveAndReopenWhileDriving() {
        arriveAtCar();
        String text = app.screenText();
        // The whole screen text is the failure message, so a failed check prints what was actually
        // shown.
        assertTrue(text, text.contains("2 damages reported") && text.contains("Left side\n1 hits") && text.contains("Rear\n1 hits"));
        assertTrue(text.contains("Scratch - Front door\nLong scratch on the front door"));
        // The left side is shown first, and its record has two photos, hence two items in the
        // strip.
        assertEquals(2, ((RecyclerView) app.view(R.id.image_recycler_view)).getAdapter().getItemCount());
        // Picking Rear must replace the shown record: the bumper text appears and the left
        // record's description disappears.
        tapText("Rear");
        text = app.screenText();
        assertTrue(text, text.contains("Cracked rear bumper") && !text.contains("Long scratch"));

        // ok approves and closes; the map gets RESULT_OK: thanks, and the driving options
        app.tap(R.id.ok_btn);
        // runUntilOn waits until the current screen is of the given class.
        assertTrue(app.runUntilOn(MainActivity.class, 10000));
        // All dialogs shown so far are searched, not only the current one, so the check holds even
        // if the thanks dialog is already behind another view or closed.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ThanksForReportingDialog));
        assertTrue(app.runUntil(() -> app.view(R.id.report_crash_btn).isShown(), 10000));

        // the report again from the driving options; back closes it without approving
        app.tap(R.id.report_crash_btn);
        assertTrue(app.runUntil(() -> app.current instanceof DamageReportDetailsActivity
                && app.screenText().contains("Long scratch on the front door"), 20000));
        // Back is called directly on the activity rather than through a view tap.
        app.current.onBackPressed();
        assertTrue(app.runUntilOn(MainActivity.class, 10000));
    }

    @Test
    public void addDamageInTwoStepsWithCameraAndGalleryPhotos() throws Exception {
        arriveAtCar();
        app.tap(R.id.add_damage_btn);
        assertTrue(app.runUntilOn(AddDamagePart1Activity.class, 10000));
        // Step 1 of 2 shows its counter right under the title.
        assertTrue(app.screenText().startsWith("Add damage\n1/2"));
        // side Front is preselected; a type without a zone is not enough
        tapText("Dent");
        // ok_btn_layout stays hidden until both a damage type and a zone are chosen.
        assertFalse(app.view(R.id.ok_btn_layout).isShown());
        pickZone("Bonnet");
        assertTrue(app.view(R.id.ok_btn_layout).isShown());
        // another side clears type and zone
        tapText("Rear");
        assertFalse(app.view(R.id.ok_btn_layout).isShown());
        // The manager's current record is checked as well as the button, so the clearing is proved
        // in the data and not only in the view.
        assertNull(AddReportManager.getInstance().getCurrentDamageRecord().getDamageType());
        tapText("Scratch");
        pickZone("Boot");
        app.tap(R.id.ok_btn_layout);
        assertTrue(app.runUntilOn(AddDamagePart2Activity.class, 10000));

        ((EditText) app.view(R.id.desc_edit_text)).setText("Scratch on the boot lid");
        // With a description but no photo, ok is not yet clickable.
        assertFalse(app.view(R.id.ok_btn).isClickable());
        // camera: refused permission opens nothing; granted, the camera writes its photo to EXTRA_OUTPUT
        tapImageTile();
        app.tap(R.id.camera_btn);
        // Robolectric records the request instead of showing a system prompt, so the test answers
        // it itself with the recorded request code.
        assertEquals(Manifest.permission.CAMERA, shadowOf(app.current).getLastRequestedPermission().requestedPermissions[0]);
        app.current.onRequestPermissionsResult(shadowOf(app.current).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        app.run(300);
        // After the denial, no capture intent may have been sent out.
        assertTrue(app.outside.stream().noneMatch(i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())));
        app.outside.clear(); // the permission request
        // Granting through the shadow application makes later permission checks pass with no
        // request.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapImageTile();
        app.tap(R.id.camera_btn);
        // With the permission held, the tap sends the capture intent straight away, so it is the
        // first entry in app.outside.
        Intent camera = app.outside.remove(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] photo = image(Color.RED, Bitmap.CompressFormat.JPEG);
        // The content resolver will now serve the JPEG bytes for the Uri the app put in
        // EXTRA_OUTPUT, as if a camera had written the photo there.
        shadowOf(app.current.getContentResolver()).registerInputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new ByteArrayInputStream(photo));
        // The result has no data intent, so the app has to read the photo from its own output Uri.
        shadowOf(app.current).receiveResult(camera, Activity.RESULT_OK, null);
        // pics() counts the current record's photo URLs, which grow once a photo has been handled.
        assertTrue(app.runUntil(() -> pics().size() == 1, 20000));
        // gallery: the picker hands back a file; an unreadable one is refused
        tapImageTile();
        app.tap(R.id.gallery_btn);
        Intent gallery = app.outside.remove(0);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The file does not exist yet, so this first gallery result points at something that
        // cannot be read.
        File picked = new File(AppDriver.app().getFilesDir(), "picked.png");
        shadowOf(app.current).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The refusal is shown as a toast, and the photo count stays at one.
        assertEquals("Error while loading image", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pics().size());
        // and so is a file that is not an image
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("not an image".getBytes());
        }
        shadowOf(app.current).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The progress bar pb hides when the load attempt ends; the count is checked only after
        // that.
        assertTrue(app.runUntil(() -> app.view(R.id.pb).getVisibility() == View.GONE, 20000));
        assertEquals(1, pics().size());
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 16x16 PNG this time, so the third result is accepted.
            out.write(image(Color.BLUE, Bitmap.CompressFormat.PNG));
        }
        shadowOf(app.current).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(app.runUntil(() -> pics().size() == 2, 20000));
        // The strip holds the two photos plus the add-photo tile at its head, hence 3.
        assertEquals(3, ((RecyclerView) app.view(R.id.images_recycler_view)).getAdapter().getItemCount());
        // the stand-in serves each upload back by its URL
        for (String url : pics()) {
            try (InputStream in = new URL(url).openStream()) {
                assertTrue(in.readAllBytes().length > 0);
            }
        }
        // Both buttons become clickable once the record has photos and a description.
        assertTrue(app.view(R.id.ok_btn).isClickable() && app.view(R.id.add_another_btn).isClickable());

        // add another: the record is saved and a new one starts at step 1
        app.tap(R.id.add_another_btn);
        // The wait checks both the screen and the saved list, because the record must also be
        // stored, not just the screen changed.
        assertTrue(app.runUntil(() -> app.current instanceof AddDamagePart1Activity
                && AddReportManager.getInstance().getNewDamagesReports().size() == 1, 20000));
        DamageRecord saved = AddReportManager.getInstance().getNewDamagesReports().get(0);
        assertEquals("Scratch on the boot lid", saved.getDamageDescription());
        assertEquals(2, saved.getPicsUrls().size());
        // The new current record starts empty: no type yet, so ok is hidden again.
        assertNull(AddReportManager.getInstance().getCurrentDamageRecord().getDamageType());
        assertFalse(app.view(R.id.ok_btn_layout).isShown());
    }

    @Test
    public void confirmEditAndDeleteNewDamages() throws Exception {
        arriveAtCar();
        app.tap(R.id.add_damage_btn);
        assertTrue(app.runUntilOn(AddDamagePart1Activity.class, 10000));
        tapText("Crack");
        pickZone("Front bumper");
        app.tap(R.id.ok_btn_layout);
        assertTrue(app.runUntilOn(AddDamagePart2Activity.class, 10000));
        ((EditText) app.view(R.id.desc_edit_text)).setText("Chip in the bumper");
        // Only storage permissions are granted, since this test uses the gallery alone.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapImageTile();
        app.tap(R.id.gallery_btn);
        File picked = new File(AppDriver.app().getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(image(Color.GREEN, Bitmap.CompressFormat.PNG));
        }
        // The gallery intent is taken from app.outside and answered in the same step.
        shadowOf(app.current).receiveResult(app.outside.remove(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(app.runUntil(() -> pics().size() == 1, 20000));
        app.tap(R.id.ok_btn);
        assertTrue(app.runUntil(() -> app.current instanceof NewDamagesPreviewActivity
                && app.screenText().contains("Chip in the bumper"), 20000));
        assertTrue(app.screenText().startsWith("Confirm new damages"));

        // edit: the record comes back in both steps; the new description replaces the old
        app.tap(R.id.edit_all_btn_text);
        // Edit mode, turned on just before, exposes the row's edit button.
        app.tap(R.id.edit_btn);
        assertTrue(app.runUntilOn(AddDamagePart1Activity.class, 10000));
        // Step 1 reopens showing the saved zone.
        assertTrue(app.screenText().contains("Front bumper"));
        app.tap(R.id.ok_btn_layout);
        assertTrue(app.runUntilOn(AddDamagePart2Activity.class, 10000));
        // Step 2 reopens with the saved description.
        assertEquals("Chip in the bumper", ((EditText) app.view(R.id.desc_edit_text)).getText().toString());
        ((EditText) app.view(R.id.desc_edit_text)).setText("Deep chip in the bumper");
        app.tap(R.id.ok_btn);
        assertTrue(app.runUntil(() -> app.current instanceof NewDamagesPreviewActivity
                && app.screenText().contains("Deep chip in the bumper"), 20000));
        // The edit replaced the record instead of adding a second one.
        assertEquals(1, AddReportManager.getInstance().getNewDamagesReports().size());

        // delete: the list empties, its empty text shows and the edit toggle dims
        app.tap(R.id.edit_all_btn_text);
        // delete_btn is the row's delete button, reachable only after edit mode is on.
        app.tap(R.id.delete_btn);
        assertTrue(app.view(R.id.empty_text).isShown());
        // With nothing left to edit, the toggle is drawn at half opacity.
        assertEquals(0.5f, app.view(R.id.edit_all_btn_text).getAlpha(), 0.01);
        // ok stays shown with an empty list, so the report can be approved with no new damages.
        assertTrue(app.view(R.id.ok_btn).isShown());

        // ok approves: every step closes and the map shows the driving options
        app.tap(R.id.ok_btn);
        assertTrue(app.runUntilOn(MainActivity.class, 20000));
        assertTrue(app.runUntil(() -> app.view(R.id.report_crash_btn).isShown(), 10000));

        // back, out of edit mode, leaves the preview
        app.launch(NewDamagesPreviewActivity.class);
        app.current.onBackPressed();
        assertTrue(app.runUntilOn(MainActivity.class, 10000));
    }

    @Test
    public void photoOpensFullScreenAndPages() {
        arriveAtCar();
        RecyclerView strip = app.view(R.id.image_recycler_view);
        // The strip's first child is the first photo of the left-side record; a click on its image
        // opens the slider.
        strip.getChildAt(0).findViewById(R.id.damage_image).performClick();
        assertTrue(app.runUntilOn(DamageImagesSliderActivity.class, 10000));
        ViewPager pager = app.view(R.id.view_pager);
        // pages in reverse order: the first photo is the last page
        assertEquals(2, pager.getAdapter().getCount());
        // With two pages the last has index 1, so the slider opens there on the first photo.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // Lets the page change settle before the position is read again.
        app.run(300);
        assertEquals(0, pager.getCurrentItem());
        app.tap(R.id.x_btn);
        // x_btn closes the slider and returns to the report.
        assertTrue(app.runUntilOn(DamageReportDetailsActivity.class, 10000));
    }

    // ---- helpers

    private static java.util.ArrayList<String> pics() {
        // The record's URL list can be null before any photo is added; an empty list is returned
        // then, so size checks read 0 instead of throwing.
        java.util.ArrayList<String> pics = AddReportManager.getInstance().getCurrentDamageRecord().getPicsUrls();
        return pics == null ? new java.util.ArrayList<>() : pics;
    }

    /** The add-photo tile at the head of the photo strip opens the camera/gallery panel. */
    private void tapImageTile() {
        RecyclerView images = app.view(R.id.images_recycler_view);
        // The tile is the strip's child 0; the click goes to its main_layout view.
        images.getChildAt(0).findViewById(R.id.main_layout).performClick();
        // Half a second lets the panel open before the caller taps camera or gallery.
        app.run(500);
    }

    /**
     * Opens the zone picker, taps the zone and checks that the dialog has closed and the zone is
     * on screen; it fails at once if the picker is not the current dialog.
     */
    private void pickZone(String zone) {
        app.tap(R.id.select_zone_btn);
        assertTrue(AppDriver.dialog() instanceof ZonePickerDialog);
        tapText(zone);
        assertNull(AppDriver.dialog());
        assertTrue(app.screenText().contains(zone));
    }

    /** Taps the shown text as a finger would: its clickable view, or its row in a list. */
    private void tapText(String text) {
        Dialog dialog = AppDriver.dialog();
        // A shown dialog is searched instead of the activity, so taps reach the dialog's views
        // rather than the ones behind it.
        View root = dialog != null ? dialog.getWindow().getDecorView() : app.current.getWindow().getDecorView();
        // The first shown TextView in depth-first order whose text matches exactly is taken; a
        // second label with the same text is never reached.
        View v = find(root, x -> x.isShown() && x instanceof TextView && text.contentEquals(((TextView) x).getText()));
        // Parents are climbed from the label until a view with a click listener or a row of an
        // AdapterView turns up; a text inside a list row reaches the row, which is then clicked as
        // an item at its position.
        for (; v != null; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
            // Rows of an AdapterView get clicks through performItemClick, not through their own
            // listeners, so they are handled here.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                break;
            }
        }
        // A text with no matching label fails here, with the text as the message.
        assertTrue(text, v != null);
        // Half a second lets the click's effects run before the caller checks them.
        app.run(500);
    }

    /**
     * Searches depth-first, checking a parent before its children and the children in index order,
     * and returns the first view the predicate accepts, or null when none does.
     */
    private static View find(View v, java.util.function.Predicate<View> which) {
        if (which.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), which);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Fills a 16x16 bitmap with one color and compresses it at quality 90 into the given format,
     * giving the tests small, valid JPEG or PNG bytes.
     */
    private static byte[] image(int color, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }
}
