/*
 * Lets the user choose where to navigate for parking: near the current location, or at a location
 * picked in FindParkingLocationActivity. The current-location choice runs its action straight away
 * and closes the dialog. The selected-location choice starts the picker and waits for its
 * callback, which fills the field with the address, passes the coordinates on and closes the
 * dialog.
 */
package com.prironia.malta_a2b.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;

import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.ui.activities.FindParkingLocationActivity;
import com.prironia.malta_a2b.ui.dialogs.abs.TransparentDialog;
import com.google.android.gms.maps.model.LatLng;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class NavToParkingDialog extends TransparentDialog {

	public static final long ANIM_DUR = 500;
	public Context context;
	private Action onNavToCurrentLocationParkingAction;
	/**
	 * Receives the picked point as a LatLng built from the picker's lat and lng.
	 */
	private TAction<LatLng> onNavToSelectedLocationParkingAction;

	public NavToParkingDialog(Context context) {
		super(context);
		this.context = context;
	}

	public NavToParkingDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public NavToParkingDialog(Context context
		, Action onNavToCurrentLocationParkingAction, TAction<LatLng> onNavToSelectedLocationParkingAction) {
		super(context);
		this.context = context;
		this.onNavToCurrentLocationParkingAction = onNavToCurrentLocationParkingAction;
		this.onNavToSelectedLocationParkingAction = onNavToSelectedLocationParkingAction;
	}

	protected NavToParkingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	protected void endingAnimation() {
		// Rotates the ok button with overshoot and keeps it at the final angle; the cast needs
		// rotate_15 to be a rotate resource.
		RotateAnimation rotate = ((RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.rotate_15));
		rotate.setInterpolator(new OvershootInterpolator());
		rotate.setFillAfter(true);

		findViewById(R.id.ok_btn).startAnimation(rotate);
	}

	@Override
	protected void loadUI() {

		findViewById(R.id.nav_to_parking_to_current_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Unlike the other dialogs, the action runs before dismiss(), while the dialog is
				// still showing.
				if (onNavToCurrentLocationParkingAction != null)
					onNavToCurrentLocationParkingAction.execute();

				dismiss();
			}
		});

		findViewById(R.id.nav_to_parking_to_selected_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFindParkingLocationActivity();
			}
		});
	}

	private void openFindParkingLocationActivity() {
		// The dialog stays open while the picker is up and closes only inside this callback. The
		// callback casts the selected-location view to EditText to show the chosen address, so
		// that view must be an EditText.
		FindParkingLocationActivity.startFromDialog(context, new TAction<LatLngAddress>() {
			@Override
			public void execute(LatLngAddress latLngAddress) {
				((EditText) findViewById(R.id.nav_to_parking_to_selected_location))
					.setText(latLngAddress.getAddress());

				// The coordinates are copied into a new LatLng; a null action skips this step, but
				// the dialog still closes.
				if (onNavToSelectedLocationParkingAction != null)
					onNavToSelectedLocationParkingAction.execute(new LatLng(latLngAddress.getLat()
						, latLngAddress.getLng()));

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
		return R.layout.dialog_nav_to_parking;
	}
}
