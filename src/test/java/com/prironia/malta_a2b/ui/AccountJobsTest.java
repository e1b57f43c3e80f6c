package com.prironia.malta_a2b.ui;

import android.widget.TextView;

import com.prironia.malta_a2b.AppDriver;
import com.prironia.malta_a2b.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 34 to 44: profile, password, settings, language, trip history and summary, contact, invitation, notifications. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private AppDriver maria() {
        AppDriver app = new AppDriver();
        app.loginAs("356991234567", "valletta1");
        return app;
    }

    @Test
    public void profileShowsTheDriverAndSavesNewDetails() throws Exception {
        AppDriver app = maria();
        System.out.println("MAIN:\n" + app.screenText());
        app.menu(R.id.my_profile_btn);
        app.run(2000);
        app.tap(R.id.personal_details_btn);
        System.out.println("PROFILE:\n" + app.screenText());
        app.screenshot("job34-profile");
    }
}
