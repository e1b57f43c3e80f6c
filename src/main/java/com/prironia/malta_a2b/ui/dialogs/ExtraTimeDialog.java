/*
 * Asks the user to confirm extra time. The yes button runs the supplied action after the dialog
 * closes, while the no button and any touch outside the window just close it.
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
import com.monkeytechy.framework.interfaces.Action;

public class ExtraTimeDialog extends TransparentDialog {

	public static final long ANIM_DUR = 500;
	/**
	 * Null when one of the constructors without an action was used, in which case yes simply
	 * dismisses.
	 */
	private Action okAction;

	public ExtraTimeDialog(Context context) {
		super(context);
	}

	public ExtraTimeDialog(Context context, Action okAction) {
		super(context);
		this.okAction = okAction;
	}

	public ExtraTimeDialog(Context context, int theme) {
		super(context, theme);
	}

	protected ExtraTimeDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	protected void endingAnimation() {
		// Two separately loaded instances, so the yes and no buttons each run their own copy of
		// the overshoot rotation and keep the final angle.
		RotateAnimation rotate = ((RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15));
		RotateAnimation rotateOul = ((RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15));
		rotate.setInterpolator(new OvershootInterpolator());
		rotateOul.setInterpolator(new OvershootInterpolator());
		rotate.setFillAfter(true);
		rotateOul.setFillAfter(true);

		findViewById(R.id.yes_btn).startAnimation(rotate);
		findViewById(R.id.no_btn).startAnimation(rotateOul);
	}

	@Override
	protected void loadUI() {

		findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set at click time, so the action is tied to this button; dismissing through no
				// or an outside touch runs no action.
				setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

						if(okAction != null)
							okAction.execute();
					}
				});
				dismiss();
			}
		});
		findViewById(R.id.no_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final Rect dialogBounds = new Rect();
		// Touch coordinates are truncated to int and tested against the decor view's hit
		// rectangle. Outside it the dialog dismisses, and the event is passed on to the base
		// handling either way.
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
		return R.layout.dialog_extra_time;
	}
}
