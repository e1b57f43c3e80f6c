package com.prironia.malta_a2b;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.prironia.malta_a2b.framework.managers.AddReportManager;
import com.prironia.malta_a2b.framework.managers.AutoTelManager;
import com.prironia.malta_a2b.framework.managers.LocManager;
import com.prironia.malta_a2b.framework.managers.SettingsManager;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.ui.fragments.OnBoarding1Fragment;
import com.prironia.malta_a2b.ui.fragments.OnBoarding2Fragment;
import com.prironia.malta_a2b.ui.fragments.OnBoarding3Fragment;
import com.prironia.malta_a2b.ui.fragments.OnBoarding4Fragment;
import com.prironia.malta_a2b.ui.activities.LoginActivity;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.activities.OnBoardingActivity;
import com.prironia.malta_a2b.ui.activities.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app on Robolectric as a user would: starts the server stand-in, sets the device's
 * location, follows the activities the app starts, lets its calls complete, reads the screens.
 */
public class AppDriver {
    public static StandInServer server;
    /** The activity on top, and the intents the app sent outside itself. */
    public Activity current;
    public final List<Intent> outside = new ArrayList<>();
    /** When set, the activities keep a back stack as on a device (see launch and back), and each step moves on the views' slides (drawers, sliding panels) as a drawing frame would. */
    public boolean backStack;
    private ActivityController<? extends Activity> controller;
    private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    /** For each activity started for a result: the one that asked, and its request code. */
    private final Map<Activity, Object[]> requests = new HashMap<>();

    public AppDriver() {
        // each test starts from the seed, on a new process of the app
        if (server != null) {
            server.stop();
        }
        server = StandInServer.start();
        freshProcess();
        System.setProperty("a2b.server", server.baseUrl());
        setLocation(35.8989, 14.5146);
    }

    /** On a device a launch in a new process starts with the app's singletons empty. */
    public static void freshProcess() {
        try {
            for (Class<?> manager : new Class<?>[]{UserManager.class, SettingsManager.class, LocManager.class,
                    AddReportManager.class, AutoTelManager.class}) {
                Field instance = manager.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        OnBoarding1Fragment.instance = null;
        OnBoarding2Fragment.instance = null;
        OnBoarding3Fragment.instance = null;
        OnBoarding4Fragment.instance = null;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the location permission and sets the device's GPS fix, as its user and GPS would. */
    public static void setLocation(double lat, double lng) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    public <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(app(), cls));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (backStack && controller != null) {
                // the one on top is stopped under the new one, or closed when finishing or when the task is cleared
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    while (!below.isEmpty()) below.pop().destroy(); // already stopped
                }
                if (current.isFinishing() || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    result(current);
                    controller.pause().stop().destroy();
                } else {
                    below.push(controller.pause().stop());
                }
            }
            Activity by = current;
            int code = -1;
            ShadowActivity.IntentForResult asked;
            while (by != null && (asked = shadowOf(by).getNextStartedActivityForResult()) != null) {
                if (asked.intent.filterEquals(intent)) code = asked.requestCode;
            }
            controller = Robolectric.buildActivity(cls, intent).setup();
            current = controller.get();
            if (code >= 0) requests.put(current, new Object[]{by, code, requester(intent)});
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return (T) current;
    }

    /**
     * Runs the app until the condition holds (or the time runs out): the main looper advances in
     * steps of 100 ms while the calls to the stand-in complete on their threads, and each activity
     * the app starts is launched in turn.
     */
    public boolean runUntil(BooleanSupplier condition, long realMillis) {
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                ComponentName component = next.getComponent();
                if (component != null && component.getPackageName().equals(app().getPackageName())) {
                    launch(next);
                } else {
                    outside.add(next);
                }
            }
            if (backStack && current.isFinishing() && !below.isEmpty()) {
                back();
            }
            if (backStack) {
                frame(current.getWindow().getDecorView());
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Nothing draws on Robolectric: what a drawing frame does to scrolling views (computeScroll) is done here. */
    private static void frame(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                frame(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Back stack: the finished activity on top is closed, the one under it gets its result (if it asked for one) and resumes. */
    private void back() {
        Activity done = current;
        controller.pause();
        ActivityController<? extends Activity> under = below.pop();
        result(done);
        under.restart().resume();
        controller.stop().destroy();
        controller = under;
        current = under.get();
    }

    /** As on a device, a finished activity's result goes to the one that asked for it. */
    private void result(Activity done) {
        Object[] asked = requests.remove(done);
        if (done.isFinishing() && asked != null && !((Activity) asked[0]).isDestroyed()) {
            shadowOf((Activity) asked[0]).internalCallDispatchActivityResult((String) asked[2], (Integer) asked[1],
                    shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
    }

    /** Who asked for the activity's result: null for an activity, the fragment's id for a fragment. */
    private static String requester(Intent intent) {
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Method find = ShadowInstrumentation.class.getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
            find.setAccessible(true);
            Object asked = find.invoke(instrumentation, intent);
            Field target = asked.getClass().getDeclaredField("target");
            target.setAccessible(true);
            String who = (String) target.get(asked);
            return who == null || who.startsWith("@android:view:") ? null : who;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public boolean runUntilOn(Class<? extends Activity> cls, long realMillis) {
        return runUntil(() -> cls.isInstance(current) && !current.isFinishing(), realMillis);
    }

    public void run(long realMillis) {
        runUntil(() -> false, realMillis);
    }

    /** Opens the side menu with its top-bar button and taps one of its entries, which acts once the menu has closed. */
    public void menu(int entryId) {
        DrawerLayout drawer = current.findViewById(R.id.drawer_layout);
        View menu = current.findViewById(R.id.menu_layout);
        current.findViewById(R.id.right_image_button).performClick();
        // Nothing draws on Robolectric, so the drawer's slide is moved on as its drawing would.
        runUntil(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(menu); }, 5000);
        tap(entryId);
        runUntil(() -> { drawer.computeScroll(); return !drawer.isDrawerVisible(menu); }, 5000);
        run(1000);
    }

    /** A fresh start, then logged in as a user does it: onboarding skipped, the side menu's login, back on the map. */
    public void loginAs(String loginId, String password) {
        launch(SplashActivity.class);
        runUntilOn(OnBoardingActivity.class, 20000);
        tap(R.id.on_boarding_act_skip_btn);
        runUntilOn(MainActivity.class, 20000);
        menu(R.id.login_btn);
        runUntilOn(LoginActivity.class, 10000);
        ((TextView) current.findViewById(R.id.email_edit_text)).setText(loginId);
        ((TextView) current.findViewById(R.id.password_edit_text)).setText(password);
        current.findViewById(R.id.login_btn).performClick();
        runUntil(() -> current instanceof MainActivity && UserManager.getInstance().getCurrentUser() != null, 30000);
        run(1000);
    }

    public <V extends View> V view(int id) {
        Dialog dialog = dialog();
        if (dialog != null && dialog.findViewById(id) != null) {
            return dialog.findViewById(id);
        }
        return current.findViewById(id);
    }

    public void tap(int id) {
        View v = view(id);
        v.performClick();
        run(300);
    }

    /** The dialog on top, if one is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts a user sees: the activity's visible texts, then those of a dialog over it. */
    /** The map's markers on the screen: the views that stand for a Marker. */
    public List<View> markers() {
        List<View> out = new ArrayList<>();
        markers(current.getWindow().getDecorView(), out);
        return out;
    }

    private static void markers(View view, List<View> out) {
        if (view.getTag() instanceof Marker) {
            out.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            markers(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The marker at a position, or null. */
    public View markerAt(double lat, double lng) {
        for (View view : markers()) {
            LatLng position = ((Marker) view.getTag()).getPosition();
            if (Math.abs(position.latitude - lat) < 1e-4 && Math.abs(position.longitude - lng) < 1e-4) {
                return view;
            }
        }
        return null;
    }

    /**
     * Taps the marker at a position until the condition holds: a tap that meets a reload of the
     * markers opens nothing, and the user taps again.
     */
    public boolean tapMarker(double lat, double lng, BooleanSupplier opened) {
        for (int i = 0; i < 3; i++) {
            View marker = markerAt(lat, lng);
            if (marker != null) {
                marker.performClick();
            }
            if (runUntil(opened, 5000)) {
                return true;
            }
        }
        return false;
    }

    public String screenText() {
        StringBuilder out = new StringBuilder();
        texts(current.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Writes a PNG of the screen (and of a dialog over it) under target/screens. */
    public File screenshot(String name) throws Exception {
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }
}
