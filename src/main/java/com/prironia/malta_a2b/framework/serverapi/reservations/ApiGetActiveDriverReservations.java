/*
 * Fetches a driver's reservations by posting the driver id, parses the response text into a list
 * with ReservationParser, and passes that list to onSuccess. A failed post calls onFail instead.
 * The create chain uses it to refresh the current user's reservations.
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

import java.util.ArrayList;

public class ApiGetActiveDriverReservations extends AbstractServerApiConnector {

	private Context _context;

	public ApiGetActiveDriverReservations(Context context)
	{
        super(context);
		_context = context;
	}

	public synchronized void request(final long driverId,
									 final TAction<ArrayList<Reservation>> onSuccess,
									 final TAction<String> onFail)
	{
        execute(new Runnable()
		{
			public void run()
			{
				ParamBuilder params = new ParamBuilder();

				// The same tag is used by ApiGetReservationService, so both calls show up under
				// one log filter.
				Log.d("serverChecker", "ApiGetActiveDriverReservations");

				// The driver id goes as a plain decimal string, for example 15 becomes "15".
				RemoteResponseString response = performHTTPPost("GetDriverReservations", "" + driverId);

				if (response.isSuccess())
				{
					ReservationParser parser = new ReservationParser();
					// The cast throws ClassCastException unless the parser's list is an ArrayList
					// at runtime. The list is passed on unchecked, and the create chain treats a
					// null or empty list as failure.
					ArrayList<Reservation> reservations = (ArrayList<Reservation>) parser.parseToList(response.getMessage());

					if (onSuccess != null)
						onSuccess.execute(reservations);
				}
				else
				{
					// The server error text is used, or the general error string when it is null
					// or empty.
					if (onFail != null)
						onFail.execute(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : AutotelApplication.getContext().getString(R.string.general_error_msg));
				}
            }

            // Walks from the end so that removing index i does not shift entries not yet visited.
            // Each irregular reservation is deleted on the server with null callbacks and removed
            // from the list.
            private void deleteIfNeeded_TestOnly(ArrayList<Reservation> reservations)
            {
                for(int i= reservations.size()-1; i>=0; i--)
                {
                    if(reservations.get(i).getReservationStatusId() == Reservation.kReservationStatusIrregular)
                    {
                        new ApiDeleteReservationService(_context).request(reservations.get(i).getId(), null, null);
                        reservations.remove(i);
                    }
                }
            }
        });
	}
}
