/*
 * Shows a closing thank-you screen. Tapping its lock-doors view closes the dialog and then runs
 * the onFinishAction callback. The callback is attached through a dismiss listener installed in
 * the click handler, so it runs only after the dialog has closed and only for closes started by
 * that tap.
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
import com.monkeytechy.framework.interfaces.Action;

public class ThanksForUsingDialog extends TransparentDialog {

    //------------------------------------------------------------------------------------------------------------------
    // C'Tor | Interface Implementations;
    //------------------------------------------------------------------------------------------------------------------
    public ThanksForUsingDialog(Context context, Action onFinishAction) {
        // Only this constructor sets onFinishAction. The other two leave it null, and the null
        // check on dismissal then skips the call.
        super(context);
        this.context = context;
        this.onFinishAction = onFinishAction;
    }

    public ThanksForUsingDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    protected ThanksForUsingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Attributes;
    //------------------------------------------------------------------------------------------------------------------
    public static final long ANIM_DUR = 500;

    /**
     * Copy of the constructor's context, kept in a public field apart from the one getContext()
     * returns.
     */
    public Context context;
    private Action onFinishAction;

    //------------------------------------------------------------------------------------------------------------------
    // UI Methods;
    //------------------------------------------------------------------------------------------------------------------
    protected void endingAnimation() {
        RotateAnimation anim = (RotateAnimation)AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15);
        // Rotates the lock-doors view with an overshoot, and fill-after keeps the view at its
        // final angle once the animation ends.
        anim.setInterpolator(new OvershootInterpolator());
        anim.setFillAfter(true);

        findViewById(R.id.dialog_thanks_lock_doors).startAnimation(anim);
    }

    @Override
    protected void loadUI() {
        findViewById(R.id.dialog_thanks_lock_doors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Installed only on this tap and before dismiss(). Closing the dialog any other
                // way installs no listener from here and does not run the callback.
                setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (onFinishAction != null)
                            onFinishAction.execute();
                    }
                });

                dismiss();
            }
        });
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
        return R.layout.dialog_thanks_for_using;
    }
}
