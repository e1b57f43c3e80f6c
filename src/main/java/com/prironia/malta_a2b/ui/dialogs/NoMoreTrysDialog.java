/*
 * Shows the no-more-tries layout with a dial button that opens the phone dialer on the support
 * number without closing the dialog. Tapping the body text ten times stores 3 under NUMBER_OF_TRYS
 * in the Prefs store and dismisses the dialog.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;
import com.pixplicity.easyprefs.library.Prefs;

public class NoMoreTrysDialog extends TransparentDialog {


    public NoMoreTrysDialog(Context context) {
        super(context);
    }

    public NoMoreTrysDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected NoMoreTrysDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Tilts the OK button with rotate_15, using overshoot interpolation and keeping the end pose
     * through fillAfter.
     */
    protected void endingAnimation() {

        RotateAnimation rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15);
        rotateAnimation.setInterpolator(new OvershootInterpolator());
        rotateAnimation.setFillAfter(true);
        findViewById(R.id.ok_btn).startAnimation(rotateAnimation);
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_no_more_tries;
    }

    @Override
    protected void loadUI() {

        findViewById(R.id.body_text_view).setOnClickListener(new View.OnClickListener() {
            // A countdown kept per listener, starting at 10. Each tap lowers it (9, 8, …) and the
            // tenth tap reaches 0 and acts. Later taps push it negative, so it fires only once per
            // listener.
            int counter = 10;
            @Override
            public void onClick(View v) {
                counter--;
                if (counter == 0) {
                    Prefs.putInt("NUMBER_OF_TRYS", 3);
                    dismiss();
                }
            }
        });

        findViewById(R.id.dial_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills in the number in the dialer; the user still places the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getContext().getString(R.string.call_us_phone_number)));
                getContext().startActivity(intent);
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

    public static final long ANIM_DUR = 500;}
