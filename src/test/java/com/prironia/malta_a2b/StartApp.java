package com.prironia.malta_a2b;

import android.app.Activity;
import android.app.Dialog;

import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.activities.NewJoinersActivity;
import com.prironia.malta_a2b.ui.activities.OnBoardingActivity;
import com.prironia.malta_a2b.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the server stand-in, then SplashActivity on Robolectric against it.
 * For each screen the launch flow reaches it prints the visible texts and writes a PNG under
 * target/screens; on the onboarding pages it taps next and on the new joiners' page finish, as a first-time
 * user would; it ends when
 * the app rests on its map with the markers of the stand-in's parkings and cars.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        app.launch(SplashActivity.class);
        Activity shown = null;
        Dialog shownDialog = null;
        int screen = 0;
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            final Activity before = shown;
            final Dialog beforeDialog = shownDialog;
            app.runUntil(() -> app.current != before || AppDriver.dialog() != beforeDialog, 3000);
            app.run(1500);
            shown = app.current;
            shownDialog = AppDriver.dialog();
            screen++;
            String name = String.format("%02d-%s", screen, shown.getClass().getSimpleName());
            System.out.println("=== " + name + " ===\n" + app.screenText());
            System.out.println("(" + app.screenshot(name) + ")");
            if (shown instanceof OnBoardingActivity) {
                app.tap(R.id.on_boarding_act_next_btn);
            } else if (shown instanceof NewJoinersActivity) {
                app.tap(R.id.new_joiners_act_finish);
            } else if (shown instanceof MainActivity && shownDialog == null) {
                break;
            } else if (shownDialog != null && shown instanceof MainActivity) {
                shownDialog.dismiss();
            }
        }
    }
}
