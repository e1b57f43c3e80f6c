/*
 * Shows the no-location-services layout, where tapping the no button dismisses the dialog and
 * endingAnimation can tilt the OK button.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;

public class NoGpsDialog extends TransparentDialog {


    public NoGpsDialog(Context context) {
        super(context);
    }

    public NoGpsDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected NoGpsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Loads the rotate_15 animation and swaps in an overshoot interpolator, so the button swings
     * past its end angle before settling. fillAfter keeps the final pose instead of snapping back.
     */
    protected void endingAnimation() {

        RotateAnimation rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15);
        rotateAnimation.setInterpolator(new OvershootInterpolator());
        rotateAnimation.setFillAfter(true);
        findViewById(R.id.ok_btn).startAnimation(rotateAnimation);
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_no_location_services;
    }

    @Override
    protected void loadUI() {
        // Only the no button is wired here, and it closes the dialog.
        findViewById(R.id.no_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

    public static final long ANIM_DUR = 500;}
