/*
 * Sends a reservation's later end date to the server and, on success, moves the local end date by
 * the same offset. The request also sends fixed values: AgentFee false and ChangeReservationFee 0.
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

public class ApiUpdateReservationService extends AbstractServerApiConnector {

	private Context _context;

	public ApiUpdateReservationService(Context context)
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

				params.addLong("Id", reservation.getId());
				// The new end date is derived from the current local end date, so an end at t ms
				// is sent as t + 920000.
				params.addDate("EndDate", new Date(reservation.getEndDate().getTime() + 920000));
				params.addBoolean("AgentFee", false);
				params.addLong("ChangeReservationFee", 0);

				RemoteResponseString response = performHTTPPost("UpdateReservation", params);

				if (response.isSuccess())
				{
					// The value is recomputed from the unchanged end date, so it equals the value
					// sent. It is set only after success, so a failed call leaves the reservation
					// as it was.
					reservation.setEndDate(new Date(reservation.getEndDate().getTime() + 920000));

					if (onSuccess != null)
						onSuccess.execute();
				}
				else
				{
					// A failed update reports the server error text, or the general error string
					// when that text is null or empty.
					if (onFail != null)
						onFail.execute(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : AutotelApplication.getContext().getString(R.string.general_error_msg));
				}
			}
        });
    }
}
