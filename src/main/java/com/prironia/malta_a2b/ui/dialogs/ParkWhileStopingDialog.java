/*
 * Shows the park-while-stopping layout, whose pango view opens the phone dialer on the support
 * number and closes the dialog. A touch outside the window's bounds also closes it. Each
 * constructor keeps the context, which is later used to start the dialer activity.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;

public class ParkWhileStopingDialog extends TransparentDialog {


    public ParkWhileStopingDialog(Context context) {
        super(context);
        this.context = context;
    }

    public ParkWhileStopingDialog(Context context, int themeResId) {
        super(context, themeResId);

        this.context = context;
    }

    protected ParkWhileStopingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    /**
     * Loads rotate_15 twice with overshoot interpolation and fillAfter. The yes and no buttons
     * both start the first instance, so they swing together and hold their final angle.
     */
    protected void endingAnimation() {

        RotateAnimation rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15);
        RotateAnimation rotateAnimation2 = (RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15);
        rotateAnimation.setInterpolator(new OvershootInterpolator());
        rotateAnimation2.setInterpolator(new OvershootInterpolator());
        rotateAnimation.setFillAfter(true);
        rotateAnimation2.setFillAfter(true);
        findViewById(R.id.yes_btn).startAnimation(rotateAnimation);
        findViewById(R.id.no_btn).startAnimation(rotateAnimation);



    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_park_while_stopping;
    }

    @Override
    protected void loadUI() {
        findViewById(R.id.park_while_parking_dialog_pango).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills in the number; the dialog closes right after the dialer
                // is started.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ getContext().getResources().getString(R.string.call_us_phone_number)));
                context.startActivity(intent);
                dismiss();
            }
        });
    }

    /**
     * Runs for every touch event, not only taps. When the event point, in the event's own
     * coordinates, falls outside the decor view's hit rectangle, the dialog dismisses. With bounds
     * 0,0–600,400, a touch at (650, 100) closes it and one at (300, 100) does not. The event is
     * still passed to super either way.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);

        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            dismiss();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void show() {
        super.show();
    }

    public static final long ANIM_DUR = 500;
    /**
     * Context from the constructor, used to start the dialer.
     */
    private final Context context;
}
