/*
 * Deletes a reservation by id, then refreshes the current user's driver state before onSuccess, so
 * callers see the state as it is after the deletion. A failed post, or a failed state fetch, ends
 * in onFail.
 */
package com.prironia.malta_a2b.framework.serverapi.reservations;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.offline.DriverState;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.users.ApiGetDriverState;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiDeleteReservationService extends AbstractServerApiConnector {

	private Context _context;
	
	public ApiDeleteReservationService(Context context)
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
				// The id goes as a plain decimal string rather than through ParamBuilder, so id 42
				// is passed as "42".
				RemoteResponseString response = performHTTPPost("DeleteReservation", "" + reservationId);

				if (response.isSuccess())
				{
					// onFail is passed straight to the state fetch, so a failure there reaches the
					// caller with that fetch's own message.
					new ApiGetDriverState(_context).request(new TAction<DriverState>() {
						@Override
						public void execute(DriverState driverState) {

							UserManager.getInstance().getCurrentUser().setDriverState(driverState);

							// Both callbacks may be null, and each is checked before use.
							if(onSuccess != null)
								onSuccess.execute();
						}
					}, onFail);
				}
				else
				{
					// Uses the server error text if present, else the general error string.
					if(onFail != null)
						onFail.execute(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : AutotelApplication.getContext().getString(R.string.general_error_msg));
				}
            }
        });
	}
}
