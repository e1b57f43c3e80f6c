/*
 * Fetches the driver's current state from the server in the background and wraps the raw answer in
 * a DriverState for the caller.
 */
package com.prironia.malta_a2b.framework.serverapi.users;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.offline.DriverState;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiGetDriverState extends AbstractServerApiConnector {

    private Context context;

    public ApiGetDriverState(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Sends no arguments: the server answers for the driver of the in-app token. The state is only
     * handed to onSuccess; the callers store it.
     */
    public synchronized void request(final TAction<DriverState> onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                // With no entity the POST has no body. The driver is known only from the
                // InAppToken header, which is left off when no token is held.
                RemoteResponseString result = performHTTPPost("GetDriverState");

                if (result.isSuccess()) {
                    if (onSuccess != null) {
                        // The raw body text is handed to DriverState unread here, including an
                        // empty body from a 2xx answer with none.
                        onSuccess.execute(new DriverState(result.getMessage()));
                    }
                } else {
                    if (onFail != null) {
                        String errorMessage = result.getErrorMessage();
                        // Falls back to the general error text when no answer came (status 0) or
                        // the failure body was empty.
                        if (errorMessage == null || errorMessage.isEmpty()) {
                            errorMessage = AutotelApplication.getContext().getString(R.string.general_error_msg);
                        }
                        onFail.execute(errorMessage);
                    }
                }
            }
        });
    }
}
