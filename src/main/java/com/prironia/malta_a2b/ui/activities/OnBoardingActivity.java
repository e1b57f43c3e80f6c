/*
 * Walks the user through four tutorial fragments. Each is shown by showPage, which keeps the page
 * index, the container's fragment and the next button's label in step. The activity's next button
 * and the fragments' own listener calls reach the same on…Press methods, so both lead to the same
 * page change. Skipping and finishing share leave, which sets the tutorial flag and restarts the
 * task on the next screen.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.ui.fragments.OnBoarding1Fragment;
import com.prironia.malta_a2b.ui.fragments.OnBoarding2Fragment;
import com.prironia.malta_a2b.ui.fragments.OnBoarding3Fragment;
import com.prironia.malta_a2b.ui.fragments.OnBoarding4Fragment;

/**
 * The tutorial: the four onboarding pages one after the other, moved on by the next button.
 * Finishing or skipping marks the tutorial as seen; finishing opens NewJoinersActivity, skipping
 * MainActivity, as the only screen.
 */
public class OnBoardingActivity extends Activity implements OnBoarding1Fragment.Onboarding1Listener,
        OnBoarding2Fragment.Onboarding2Listener, OnBoarding3Fragment.Onboarding3Listener,
        OnBoarding4Fragment.Onboarding4Listener {

    /**
     * Index of the shown page, 0 to 3. It is not saved, so a recreated activity starts again at
     * page 0.
     */
    private int page;
    private TextView nextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        nextBtn = (TextView) findViewById(R.id.on_boarding_act_next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (page) {
                    case 0:
                        on1NextPress();
                        break;
                    case 1:
                        on2NextPress();
                        break;
                    case 2:
                        on3NextPress();
                        break;
                    // Page 3, the last, and anything past it end the tutorial.
                    default:
                        onFinishPress();
                }
            }
        });
        findViewById(R.id.on_boarding_act_skip_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave(MainActivity.class);
            }
        });

        showPage(0, OnBoarding1Fragment.getInstance());
    }

    private void showPage(int page, Fragment fragment) {
        this.page = page;
        // Replaces the fragment without a back stack entry, so back does not step to the previous
        // page but leaves the activity.
        getFragmentManager().beginTransaction().replace(R.id.on_boarding_act_container, fragment).commit();
        // Only the last page labels the button as finish.
        nextBtn.setText(page == 3 ? R.string.onBoarding_finish : R.string.onBoarding_next);
    }

    @Override
    public void on1NextPress() {
        showPage(1, OnBoarding2Fragment.getInstance());
    }

    @Override
    public void on2NextPress() {
        showPage(2, OnBoarding3Fragment.getInstance());
    }

    @Override
    public void on3NextPress() {
        showPage(3, OnBoarding4Fragment.getInstance());
    }

    @Override
    public void onFinishPress() {
        leave(NewJoinersActivity.class);
    }

    private void leave(Class<? extends Activity> next) {
        UserManager.getInstance().setIsAfterTutorial(true);
        Intent intent = new Intent(this, next);
        // Clearing the task means back from the next screen cannot return to the tutorial or the
        // screens below it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public static void start(Context c) {
        c.startActivity(new Intent(c, OnBoardingActivity.class));
    }
}
