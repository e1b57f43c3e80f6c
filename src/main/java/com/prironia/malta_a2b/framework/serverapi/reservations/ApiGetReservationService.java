/*
 * Fetches one reservation by id: it posts the id, parses the text with
 * ReservationParser.parseToSingle, and passes the result to onSuccess, or calls onFail if the post
 * fails. The create chain uses it to load the reservation named by the driver state.
 */
package com.prironia.malta_a2b.framework.serverapi.reservations;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.Reservation;
import com.prironia.malta_a2b.framework.parsers.ReservationParser;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;
import com.prironia.malta_a2b.framework.utils.Log;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiGetReservationService extends AbstractServerApiConnector {

	private Context _context;

	public ApiGetReservationService(Context context)
	{
        super(context);
		_context = context;
	}

	public synchronized void request(final long reservationId,
									 final TAction<Reservation> onSuccess,
									 final TAction<String> onFail)
	{
        execute(new Runnable()
		{
			public void run()
            {
                ParamBuilder params = new ParamBuilder();

				Log.d("serverChecker", "ApiGetReservationService");

				// The id is sent as a decimal string, so 7 becomes "7".
				RemoteResponseString response = performHTTPPost("GetReservation", reservationId+"");

				if (response.isSuccess())
                {
                    ReservationParser parser = new ReservationParser();
                    // The parsed reservation goes to the caller as is. In the create chain it is
                    // appended to the current user's list.
                    Reservation reservation = parser.parseToSingle(response.getMessage());

					if (onSuccess != null)
						onSuccess.execute(reservation);
				}
				else
				{
					// A failed post reports the server error text, or the general error string
					// when that text is null or empty.
					if (onFail != null)
						onFail.execute(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : AutotelApplication.getContext().getString(R.string.general_error_msg));
				}
            }
        });
	}
}
