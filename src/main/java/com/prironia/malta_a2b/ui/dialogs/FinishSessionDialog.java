/*
 * Offers a single finish button that closes the dialog and then runs the caller's finish action.
 * The action is hooked up as a dismiss listener only when the button is tapped, so other ways of
 * dismissing run nothing.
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

/**
 * Dialog for finishing the session.
 * The finish action runs once the dialog has been dismissed by the finish button.
 */
public class FinishSessionDialog extends TransparentDialog {

    public static final long ANIM_DUR = 500;
    /**
     * Keeps the constructor's context; it is public, so other code can read it.
     */
    public Context context;
    private Action onFinishAction;

    public FinishSessionDialog(Context context, Action onFinishAction) {
        super(context);
        this.context = context;
        this.onFinishAction = onFinishAction;
    }

    /**
     * Leaves onFinishAction null, so the finish button only closes the dialog.
     */
    public FinishSessionDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    protected FinishSessionDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }


    protected void endingAnimation() {
        // The cast needs rotate_15 to be a rotate resource; the overshoot swings the finish button
        // past its angle and back, and fill-after keeps it there.
        RotateAnimation rotate = ((RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15));
        rotate.setInterpolator(new OvershootInterpolator());
        rotate.setFillAfter(true);

        findViewById(R.id.finish_session_dialog_finish).startAnimation(rotate);
    }

    @Override
    protected void loadUI() {
        findViewById(R.id.finish_session_dialog_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registering before dismiss() matters, because the listener must be in place when
                // the window closes for the action to run.
                setOnDismissListener(new DialogInterface.OnDismissListener() {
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


    @Override
    protected int getLayout() {
        return R.layout.dialog_finish_session;
    }
}
