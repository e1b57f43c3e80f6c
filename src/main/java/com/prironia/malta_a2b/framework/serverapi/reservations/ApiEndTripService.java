/*
 * Ends the trip of a reservation by posting its id, then fetches the driver state and stores it on
 * the current user before onSuccess runs. Only the reservation's id is read, and the object itself
 * is not changed here. A failure of either the post or the state fetch ends in onFail.
 */
package com.prironia.malta_a2b.framework.serverapi.reservations;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.models.offline.DriverState;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;
import com.prironia.malta_a2b.framework.serverapi.users.ApiGetDriverState;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiEndTripService extends AbstractServerApiConnector {

    private Context _context;

	public ApiEndTripService(Context context)
	{
        super(context);
		_context = context;
	}

	/**
	 * reservation must be non-null, since getId is called on it inside the runnable.
	 */
	public synchronized void request(final Reservation reservation,
									 final Action onSuccess,
									 final TAction<String> onFail)
	{
        execute(new Runnable()
		{
			public void run()
			{

					ParamBuilder params = new ParamBuilder();
					params.addLong("ReservationId", reservation.getId());

					RemoteResponseString response = performHTTPPost("EndTrip", params);

					if (response.isSuccess()) {
						// The state is fetched only after a successful post, so the stored state
						// shows the ended trip before the caller goes on.
						new ApiGetDriverState(_context).request(
								new TAction<DriverState>() {
									@Override
									public void execute(DriverState driverState) {

										UserManager.getInstance().getCurrentUser().setDriverState(driverState);

										if (onSuccess != null)
											onSuccess.execute();
									}
								}, onFail);
					}
					else
					{
						// A null or empty server error text is replaced by the general error
						// string.
						if(onFail != null)
							onFail.execute(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : AutotelApplication.getContext().getString(R.string.general_error_msg));
					}

            }
        });
	}
}
