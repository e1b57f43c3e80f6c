/*
 * Sends a user's experience rating for a reservation to the server and reports the outcome through
 * the callbacks. It changes no local reservation or user state.
 */
package com.prironia.malta_a2b.framework.serverapi.reservations;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiUserExperienceService extends AbstractServerApiConnector {

	/**
	 * request does not check userExperience against these constants; any int passed in is sent as
	 * given.
	 */
	public static final int kUserExperienceExcellent = 3;
	public static final int kUserExperienceAlright = 2;
	public static final int kUserExperienceNotGood = 1;
	private Context _context;
	
	public ApiUserExperienceService(Context context)
	{
        super(context);
		_context = context;
	}

	public synchronized void request(final long reservationId, final int userExperience,
									 final Action onSuccess,
									 final TAction<String> onFail)
	{
        execute(new Runnable()
		{
			public void run()
			{
				ParamBuilder params = new ParamBuilder();
				params.addLong("ReservationId", reservationId);
				// The rating is sent as an int param next to the reservation id.
				params.addInt("UserExperience", userExperience);

				RemoteResponseString response = performHTTPPost("UpdateUserExperience", params);

				// Success carries no data, so onSuccess only signals that the server accepted the
				// rating.
				if (response.isSuccess())
				{
					if (onSuccess != null)
						onSuccess.execute();
				}
				else
				{
					// Uses the server error text, or the general error string when that text is
					// null or empty.
					if (onFail != null)
						onFail.execute(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : AutotelApplication.getContext().getString(R.string.general_error_msg));
				}
			}
        });
	}
}
