package com.prironia.malta_a2b.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.maps.model.Marker;
import com.prironia.malta_a2b.AppDriver;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.activities.DamageReportDetailsActivity;
import com.prironia.malta_a2b.ui.activities.LoginActivity;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.activities.OnBoardingActivity;
import com.prironia.malta_a2b.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class DamageJobsTest {
    private static final double SLIEMA_LAT = 35.9109, SLIEMA_LNG = 14.5042;

    @Test
    public void explore() throws Exception {
        AppDriver app = new AppDriver();
        AppDriver.setLocation(SLIEMA_LAT, SLIEMA_LNG);
        app.launch(SplashActivity.class);
        assertTrue(app.runUntilOn(OnBoardingActivity.class, 20000));
        app.tap(R.id.on_boarding_act_skip_btn);
        assertTrue(app.runUntilOn(MainActivity.class, 20000));
        app.run(2000);
        app.tap(R.id.right_image_button);
        app.run(1000);
        app.tap(R.id.login_btn);
        assertTrue(app.runUntilOn(LoginActivity.class, 20000));
        ((EditText) app.view(R.id.email_edit_text)).setText("356991234567");
        ((EditText) app.view(R.id.password_edit_text)).setText("valletta1");
        app.tap(R.id.login_btn);
        assertTrue(app.runUntilOn(MainActivity.class, 30000));
        app.run(3000);
        System.out.println("=== main\n" + app.screenText());
        app.screenshot("job28-main");
        View marker = marker(app.current.getWindow().getDecorView(), SLIEMA_LAT, SLIEMA_LNG);
        System.out.println("marker " + marker);
        marker.performClick();
        app.run(3000);
        System.out.println("=== parking\n" + app.screenText());
        app.screenshot("job28-parking");
        app.tap(R.id.order_car);
        System.out.println("=== order\n" + app.screenText());
        app.tap(R.id.ok_btn);
        app.run(3000);
        System.out.println("=== ordered\n" + app.screenText());
        app.screenshot("job28-ordered");
        app.tap(R.id.arrived_btn);
        app.runUntilOn(DamageReportDetailsActivity.class, 20000);
        app.run(3000);
        System.out.println("=== damage " + app.current + "\n" + app.screenText());
        app.screenshot("job28-report");
    }

    private static View marker(View v, double lat, double lng) {
        if (v.getTag() instanceof Marker && Math.abs(((Marker) v.getTag()).getPosition().latitude - lat) < 1e-4
                && Math.abs(((Marker) v.getTag()).getPosition().longitude - lng) < 1e-4) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View m = marker(((ViewGroup) v).getChildAt(i), lat, lng);
                if (m != null) return m;
            }
        }
        return null;
    }
}
