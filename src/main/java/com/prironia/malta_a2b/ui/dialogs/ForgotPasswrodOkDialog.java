/*
 * Confirms a forgot-password request with a message whose only controls close it. The x button,
 * the ok button and a touch outside the window each dismiss it with no callback.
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
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;

public class ForgotPasswrodOkDialog extends TransparentDialog {

	public static final long ANIM_DUR = 500;

	public ForgotPasswrodOkDialog(Context context) {
		super(context);
	}

	public ForgotPasswrodOkDialog(Context context, int theme) {
		super(context, theme);
	}

	protected ForgotPasswrodOkDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	protected void endingAnimation() {
		// Each rotation loads rotate_15 with an overshoot interpolator and fill-after, so any view
		// it runs on ends up tilted at the resource's final angle.
		RotateAnimation rotate = ((RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15));
		RotateAnimation rotateOul = ((RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15));
		rotate.setInterpolator(new OvershootInterpolator());
		rotateOul.setInterpolator(new OvershootInterpolator());
		rotate.setFillAfter(true);
		rotateOul.setFillAfter(true);

		findViewById(R.id.yes_btn).startAnimation(rotate);
		findViewById(R.id.no_btn).startAnimation(rotate);
	}

	@Override
	protected void loadUI() {
		// Both buttons call plain dismiss(); no dismiss listener is set here, so nothing follows
		// the close.
		findViewById(R.id.x_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			dismiss();
			}
		});
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final Rect dialogBounds = new Rect();
		// A touch outside the decor view's hit rectangle dismisses the dialog, and the event is
		// still forwarded to the base dispatch.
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
		return R.layout.dialog_forgot_password_ok;
	}
}
