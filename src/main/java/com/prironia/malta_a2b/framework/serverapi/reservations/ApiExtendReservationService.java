/*
 * Asks the server to extend a reservation. On success it adds the extension to the passed
 * Reservation object in place, so callers holding it see the new remaining time and end date.
 * Nothing is read back from the server to confirm these values.
 */
package com.prironia.malta_a2b.framework.serverapi.reservations;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.Date;

public class ApiExtendReservationService extends AbstractServerApiConnector {

	private Context _context;

	public ApiExtendReservationService(Context context)
	{
        super(context);
		_context = context;
	}

	public synchronized void addTime(final Reservation reservation,
									 final Action onSuccess,
									 final TAction<String> onFail)
	{
        execute(new Runnable()
		{
			public void run()
			{
				ParamBuilder params = new ParamBuilder();
				params.addLong("ReservationId", reservation.getId());

				// Only the id is sent and the request carries no length, so the local amounts
				// added below are fixed values set by this code.
				RemoteResponseString response = performHTTPPost("ExtendReservation", params);

				if (response.isSuccess())
				{

					// Local fields change only after success, so a failed call leaves the
					// reservation as it was; for example, a remaining time of 600 becomes 1500.
					reservation.setRemainingTime(reservation.getRemainingTime() + 900);
					// The end date moves by 900000 ms, the same 15 min as the remaining time.
					reservation.setEndDate(new Date(reservation.getEndDate().getTime() + 900000));

					if (onSuccess != null)
						onSuccess.execute();
				}
				else
				{
					// On failure, the server error text is used, or the general error string when
					// that text is null or empty.
					if (onFail != null)
						onFail.execute(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : AutotelApplication.getContext().getString(R.string.general_error_msg));
				}
			}
        });
    }
}
