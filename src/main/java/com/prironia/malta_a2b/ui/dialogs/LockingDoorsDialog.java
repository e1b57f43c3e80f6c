/*
 * Shows the dialog_locking_doors layout while the doors lock, with no controls, no click handling
 * and no ending animation.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;

/**
 * Non-cancelable dialog shown while the doors are being locked
 */
public class LockingDoorsDialog extends TransparentDialog {
    public static final long ANIM_DUR = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate so it applies to the built dialog. It blocks cancellation
        // such as the back key, but direct dismiss() calls, including the outside-touch one below,
        // still close the dialog.
        super.setCancelable(false);
    }

    public LockingDoorsDialog(Context context) {
        super(context);
    }

    public LockingDoorsDialog(Context context, int theme) {
        super(context, theme);
    }

    protected LockingDoorsDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected void endingAnimation() {

    }

    @Override
    protected void loadUI() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final Rect dialogBounds = new Rect();
        // Outside the decor view's hit rectangle the dialog dismisses, and the event then goes to
        // the base dispatch.
        getWindow().getDecorView().getHitRect(dialogBounds);

        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            // You have clicked the grey area.
            dismiss();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void show() {
        super.show();

    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_locking_doors;
    }
}
