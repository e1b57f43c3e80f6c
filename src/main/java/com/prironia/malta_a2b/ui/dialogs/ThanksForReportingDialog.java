/*
 * Shows a thank-you message that closes itself five seconds after loadUI runs, unless it has
 * already been closed by then. The closing is scheduled on a Handler, and no button or callback is
 * involved.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;

public class ThanksForReportingDialog extends TransparentDialog {


    //------------------------------------------------------------------------------------------------------------------
    // C'Tor | Interface Implementations;
    //------------------------------------------------------------------------------------------------------------------
    public ThanksForReportingDialog(Context context) {
        super(context);
        this.context = context;
    }

    public ThanksForReportingDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    protected ThanksForReportingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Attributes;
    //------------------------------------------------------------------------------------------------------------------
    public static final long ANIM_DUR = 500;

    /**
     * Holds the context passed to each constructor, separate from what getContext() returns.
     */
    public Context context;

    //------------------------------------------------------------------------------------------------------------------
    // UI Methods;
    //------------------------------------------------------------------------------------------------------------------
    protected void endingAnimation() {
        RotateAnimation anim = (RotateAnimation)AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setFillAfter(true);
    }

    /**
     * loadUI only schedules the auto-dismiss. new Handler() with no arguments binds to the Looper
     * of the calling thread, so that thread must have one, and the Runnable later runs on it.
     */
    @Override
    protected void loadUI() {
        // Auto-dismiss after 5 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // isShowing() skips the dismiss when the dialog was already closed within the 5000
                // ms window.
                if (isShowing())
                    dismiss();
            }
        }, 5000);
    }

    @Override
    public void show() {
        super.show();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Override Methods;
    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected int getLayout() {
        return R.layout.dialog_thanks_for_reporting;
    }
}
