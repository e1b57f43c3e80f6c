/*
 * Requests a stop-over only after checking the driver's current state. It first fetches the driver
 * state and stores it on the current user. If the stored state is one of the excluded ones, onFail
 * gets an empty string and no post is made. Otherwise it posts the reservation id, then fetches
 * and stores the state again before onSuccess, so a failed post or either state fetch ends in
 * onFail.
 */
package com.prironia.malta_a2b.framework.serverapi.reservations;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.offline.DriverState;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;
import com.prironia.malta_a2b.framework.serverapi.users.ApiGetDriverState;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiStopOverService extends AbstractServerApiConnector {

	private Context _context;

	public ApiStopOverService(Context context)
	{
        super(context);
		_context = context;
	}

	public synchronized void request(final long reservationId,
									 final Action onSuccess,
									 final TAction<String> onFail)
	{
        execute(new Runnable()
		{
			public void run()
            {
				// This first fetch uses the application context, unlike the later fetch, which
				// uses _context.
				new ApiGetDriverState(AutotelApplication.getContext()).request(
						new TAction<DriverState>() {
							@Override
							public void execute(DriverState driverState) {

								// The check below reads back the state stored here, so it always
								// tests the freshly fetched value.
								UserManager.getInstance().getCurrentUser().setDriverState(driverState);

								// A stop-over is not requested while the driver is in state 0, 1, 2 or 5
								if (UserManager.getInstance().getCurrentUser().getDriverState().getDriverStateId() == DriverState.DRIVER_STATE_UNKNOWN ||
										UserManager.getInstance().getCurrentUser().getDriverState().getDriverStateId() == DriverState.DRIVER_STATE_RESERVATION ||
										UserManager.getInstance().getCurrentUser().getDriverState().getDriverStateId() == DriverState.DRIVER_STATE_EXTENSION ||
										UserManager.getInstance().getCurrentUser().getDriverState().getDriverStateId() == DriverState.DRIVER_STATE_STOP_OVER) {
									// This refusal passes an empty string, whereas a failed post
									// below passes its error text or the general error message.
									if (onFail != null)
										onFail.execute("");
								} else {
									ParamBuilder params = new ParamBuilder();
									params.addLong("ReservationId", reservationId);

									// The post runs inside the state callback, so it happens only
									// after the state check has passed.
									RemoteResponseString response = performHTTPPost("StopOver", params);

									if (response.isSuccess()) {
										// A second fetch after success makes the stored state show
										// the stop-over before onSuccess runs.
										new ApiGetDriverState(_context).request(
												new TAction<DriverState>() {
													@Override
													public void execute(DriverState driverState) {

														UserManager.getInstance().getCurrentUser().setDriverState(driverState);

														if (onSuccess != null)
															onSuccess.execute();
													}
												}, onFail);
									} else {
										// Uses the server error text, or the general error string
										// when it is null or empty.
										if (onFail != null)
											onFail.execute(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : AutotelApplication.getContext().getString(R.string.general_error_msg));
									}
								}
							}
						}, onFail);
            }
        });
	}
}
