package com.prironia.malta_a2b.ui;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;
import com.prironia.malta_a2b.AppDriver;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.dialogs.YouHave15MinDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ReservationJobsTest {
    static final double CAR_LAT = 35.9188, CAR_LNG = 14.4893; // car 105 in Spinola Bay

    private AppDriver app;

    private void tapMarkerAt(double lat, double lng) {
        View marker = find(app.current.getWindow().getDecorView(), lat, lng);
        marker.performClick();
        app.run(1500);
    }

    private static View find(View v, double lat, double lng) {
        if (v.getTag() instanceof Marker && Math.abs(((Marker) v.getTag()).getPosition().latitude - lat) < 1e-4
                && Math.abs(((Marker) v.getTag()).getPosition().longitude - lng) < 1e-4) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), lat, lng);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void reserveCar() throws Exception {
        app = new AppDriver();
        app.backStack = true;
        app.launch(com.prironia.malta_a2b.ui.activities.SplashActivity.class);
        app.runUntilOn(com.prironia.malta_a2b.ui.activities.OnBoardingActivity.class, 20000);
        System.out.println("=== 1 " + app.current);
        app.tap(R.id.on_boarding_act_skip_btn);
        app.runUntilOn(MainActivity.class, 20000);
        System.out.println("=== 2 " + app.current + app.screenText());
        app.menu(R.id.login_btn);
        app.run(3000);
        System.out.println("=== 3 " + app.current + app.screenText());
        app.loginAs("356997654321", "sliema22");
        System.out.println("=== after login\n" + app.screenText() + " dialog " + AppDriver.dialog());
        if (AppDriver.dialog() != null) AppDriver.dialog().dismiss();
        app.run(1000);
        tapMarkerAt(CAR_LAT, CAR_LNG);
        System.out.println("=== marker\n" + app.screenText());
        app.tap(R.id.order_car);
        System.out.println("=== order\n" + app.screenText() + AppDriver.dialog());
        app.tap(R.id.ok_btn);
        app.run(5000);
        System.out.println("=== after ok\n" + app.screenText() + AppDriver.dialog());
        app.run(20000);
        System.out.println("=== later\n" + app.screenText() + AppDriver.dialog());
    }
}
