/*
 * Slides a bottom menu with edit and delete buttons into view and closes when the user touches
 * outside the window. loadUI is empty, so no click handling is attached to the buttons in this
 * class.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.ui.dialogs.abs.BottomPoppingDialog;

/**
 * Bottom popping dialog with the edit and delete options of a favorite
 */
public class FavoriteOptionsDialog extends BottomPoppingDialog {
	public static final long ANIM_DUR = 500;

	public FavoriteOptionsDialog(Context context) {
		super(context);
	}

	public FavoriteOptionsDialog(Context context, int theme) {
		super(context, theme);
	}

	protected FavoriteOptionsDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void startingAnimation() {
		// The resource's duration is overridden with ANIM_DUR, 500 ms. Fill-before keeps the menu
		// at its start offset until the slide runs, and fill-after keeps it at its resting place
		// afterwards.
		final TranslateAnimation slideInBottom = (TranslateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
		slideInBottom.setDuration(ANIM_DUR);
		slideInBottom.setFillBefore(true);
		slideInBottom.setFillAfter(true);
		// Hidden until onAnimationStart, so the menu doesn't appear at its final position for a
		// frame before the slide begins.
		findViewById(R.id.bottom_manu).setVisibility(View.INVISIBLE);
		slideInBottom.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				findViewById(R.id.bottom_manu).setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		findViewById(R.id.bottom_manu).startAnimation(slideInBottom);
	}

	@Override
	protected void endingAnimation() {
		// Unlike the other dialogs, no overshoot interpolator is set, so the rotation uses
		// whatever the rotate_15 resource defines; fill-after keeps the rotated angle.
		RotateAnimation rotate = ((RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15));
		RotateAnimation rotateOul = ((RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15));
		rotate.setFillAfter(true);
		rotateOul.setFillAfter(true);

		findViewById(R.id.edit_btn).startAnimation(rotate);
		findViewById(R.id.delete_btn).startAnimation(rotate);
	}

	@Override
	protected void loadUI() {

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final Rect dialogBounds = new Rect();
		// Same outside-touch rule as the other dialogs: a point outside the decor view's hit
		// rectangle dismisses, and the event still goes to the base dispatch.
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
		return R.layout.dialog_favorite_options;
	}
}
