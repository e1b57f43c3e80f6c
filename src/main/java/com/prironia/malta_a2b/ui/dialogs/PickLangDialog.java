/*
 * Lets the user choose English or Hebrew, then opens a ChangeLangConfirmDialog for the chosen
 * language code that targets MainActivity. Each language button first installs a dismiss listener
 * and then dismisses, so the confirmation dialog is created and shown only after this one has
 * closed. A touch that lands outside the dialog window's bounds also closes it, and that path
 * opens no confirmation.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.activities.MainActivity;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;

public class PickLangDialog extends TransparentDialog {


    //------------------------------------------------------------------------------------------------------------------
    // C'Tor | Interface Implementations;
    //------------------------------------------------------------------------------------------------------------------
    public PickLangDialog(Context context) {
        super(context);
    }

    public PickLangDialog(Context context, int theme) {
        super(context, theme);
    }

    protected PickLangDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Attributes;
    //------------------------------------------------------------------------------------------------------------------
    public static final long ANIM_DUR = 500;

    //------------------------------------------------------------------------------------------------------------------
    // UI Methods;
    //------------------------------------------------------------------------------------------------------------------
    protected void endingAnimation() {
        RotateAnimation anim = (RotateAnimation)AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15);
        RotateAnimation anim1 = (RotateAnimation)AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15);
        // The overshoot interpolator swings past the end angle before settling. setFillAfter keeps
        // the rotated pose after the animation ends, because a view animation does not change the
        // view's real properties.
        anim.setInterpolator(new OvershootInterpolator());
        anim1.setInterpolator(new OvershootInterpolator());
        anim.setFillAfter(true);
        anim1.setFillAfter(true);

        findViewById(R.id.yes_btn).startAnimation(anim);
        findViewById(R.id.no_btn).startAnimation(anim);
    }

    @Override
    protected void loadUI() {
        findViewById(R.id.eng_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss() so that this same dismissal opens the confirmation, which
                // is built from this dialog's getContext() after it has closed.
                setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ChangeLangConfirmDialog dlg = new ChangeLangConfirmDialog(getContext(), "en", MainActivity.class);
                        dlg.show();
                    }
                });

                dismiss();
            }
        });
        findViewById(R.id.heb_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // "iw" is the code Java's Locale uses for Hebrew, matching heb_btn.
                        ChangeLangConfirmDialog dlg = new ChangeLangConfirmDialog(getContext(), "iw", MainActivity.class);
                        dlg.show();
                    }
                });

                dismiss();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Rect dialogBounds = new Rect();
        // The event's x and y are tested against the decor view's hit rectangle. A point outside
        // it, such as a tap on the dimmed area around the dialog, dismisses the dialog.
        getWindow().getDecorView().getHitRect(dialogBounds);

        // Dismiss when touched outside the dialog bounds
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            dismiss();
        }

        // The event still goes to super, so views inside the dialog keep getting the touches that
        // fall within its bounds.
        return super.dispatchTouchEvent(ev);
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
        // The layout must contain eng_btn and heb_btn, which loadUI looks up. yes_btn and no_btn
        // are needed only when endingAnimation runs.
        return R.layout.dialog_pick_lang;
    }
}
