/*
 * Sends door commands for a reservation to the server. Both requests wrap the reservation id with
 * ParamBuilder under the key reservationId and post it from a Runnable given to the inherited
 * execute. Unlocking reports success directly. Locking first fetches the driver's state through
 * ApiGetDriverState and stores it on the current user before onSuccess runs. A failed door call
 * reaches onFail as the server's error text or a general message.
 */
package com.prironia.malta_a2b.framework.serverapi.cars;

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

public class ApiSendMessage extends AbstractServerApiConnector {

    /**
     * Kept so requestLockDoors can build the ApiGetDriverState follow-up request with the same
     * context.
     */
    private Context context;

    public ApiSendMessage(Context context) {
        super(context);
        this.context = context;
    }

    public synchronized void requestOpenDoors(final long reservationId, final Action onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder paramBuilder = new ParamBuilder();
                paramBuilder.addLong("reservationId", reservationId);

                // Unlike the text bodies posted by ApiCheckPinCode and ApiGetCar, this call posts
                // named parameters built by ParamBuilder.
                RemoteResponseString result = performHTTPPost("UnlockDoors", paramBuilder);

                if (result.isSuccess()) {
                    if (onSuccess != null)
                    {
                        onSuccess.execute();
                    }
                } else {
                    if (onFail != null)
                    {
                        String errorMessage = "";
                        // Null or empty server text is replaced by R.string.general_error_msg, so
                        // onFail gets that text instead of a blank one.
                        if (result.getErrorMessage() == null || result.getErrorMessage().isEmpty())
                        {
                            errorMessage = AutotelApplication.getContext().getString(R.string.general_error_msg);
                        } else {
                            errorMessage = result.getErrorMessage();
                        }
                        onFail.execute(errorMessage);
                    }
                }
            }
        });
    }

    public synchronized void requestLockDoors(final long reservationId, final Action onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder paramBuilder = new ParamBuilder();
                paramBuilder.addLong("reservationId", reservationId);

                RemoteResponseString result = performHTTPPost("LockDoors", paramBuilder);

                if (result.isSuccess()) {
                    // refresh the driver state
                    new ApiGetDriverState(context).request(new TAction<DriverState>() {
                        @Override
                        public void execute(DriverState driverState) {
                            // first update user's DriverState, and then call  onSuccess
                            UserManager.getInstance().getCurrentUser().setDriverState(driverState);
                            if (onSuccess != null) {
                                onSuccess.execute();
                            }
                        }
                    }, onFail);
                } else {
                    if (onFail != null)
                    {
                        String errorMessage = "";
                        // This fallback covers only a failed lock call; a failed state fetch goes
                        // through the onFail passed to ApiGetDriverState above.
                        if (result.getErrorMessage() == null || result.getErrorMessage().isEmpty())
                        {
                            errorMessage = AutotelApplication.getContext().getString(R.string.general_error_msg);
                        } else {
                            errorMessage = result.getErrorMessage();
                        }
                        onFail.execute(errorMessage);
                    }
                }
            }
        });
    }
}
