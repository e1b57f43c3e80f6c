/*
 * Creates a reservation on the server, then refreshes the current user's cached data in a fixed
 * chain: the driver's active reservations, then the driver state, then the single reservation that
 * the new state points to. Each step starts only from the success callback of the step before it,
 * so onSuccess runs once the user holds the fresh list, the fresh state and the added reservation.
 * A failure at any step goes to onFail with a message, and the steps after it are skipped.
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

import java.util.ArrayList;
import java.util.Date;

public class ApiCreateReservationService extends AbstractServerApiConnector {

	private Context _context;

	public ApiCreateReservationService(Context context)
	{
        super(context);
		_context = context;
	}

	/**
	 * synchronized locks only this instance, and each step in the chain builds its own new
	 * connector, so the lock does not order those steps against other requests.
	 */
	public synchronized void request(final long driverId, final Date startDate, final Date endDate, final long carId,
									 final Action onSuccess,
									 final TAction<String> onFail)
	{
        execute(new Runnable()
		{
			public void run()
			{
					ParamBuilder params = new ParamBuilder();
					params.addLong("DriverId", driverId);
					params.addDate("StartDate", startDate);
					params.addDate("EndDate", endDate);
					params.addLong("CarId", carId);

					// The four values travel as named params of one post, and its response decides
					// whether the refresh chain starts at all.
					RemoteResponseString response = performHTTPPost("CreateReservation", params);

					if (response.isSuccess())
					{
						new ApiGetActiveDriverReservations(_context).request(
								driverId,
								new TAction<ArrayList<Reservation>>() {
									@Override
									public void execute(ArrayList<Reservation> reservations) {
										// A null or empty list counts as failure even though the
										// create post succeeded.
										if(reservations != null && !reservations.isEmpty())
										{
											// The user's whole reservation list is replaced here,
											// before the state fetch, so the later addReservation
											// appends to this fresh list.
											UserManager.getInstance().getCurrentUser().setReservations(reservations);

											// The same onFail is handed to each nested call, so a
											// failure in the state fetch or the single-reservation
											// fetch reaches the caller unchanged.
											new ApiGetDriverState(_context).request(
													new TAction<DriverState>() {
														@Override
														public void execute(DriverState driverState) {

															UserManager.getInstance().getCurrentUser().setDriverState(driverState);

															// The id comes from the state stored on the line
															// above, not from the create response.
															new ApiGetReservationService(_context).request(
																	UserManager.getInstance().getCurrentUser().getDriverState().getReservationId(),
																	new TAction<Reservation>() {
																		@Override
																		public void execute(Reservation reservation) {

																			UserManager.getInstance().getCurrentUser().addReservation(reservation);

																			if (onSuccess != null) {
																				onSuccess.execute();
																			}
																		}
																	}, onFail);
														}
													}, onFail);
										}
										else{
											if (onFail != null) {
												// The message is taken from the create response,
												// because the list step gave no text; it becomes
												// "error" when that message is empty.
												onFail.execute(response.getMessage().isEmpty() ? "error" : response.getMessage());
											}
                                        }
									}
								}, new TAction<String>() {
									// A failed list fetch reports its own message, with "error" in
									// place of an empty one.
									@Override
									public void execute(String s)
									{
										if (onFail != null) {
											onFail.execute(s.isEmpty()? "error" : s);
										}
									}
								});
					}
					else
					{
						// Falls back to the app's general error string when the server gave no
						// error text, whether null or empty.
						if (onFail != null)
							onFail.execute(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : AutotelApplication.getContext().getString(R.string.general_error_msg));
					}
			}
		});
    }
}
