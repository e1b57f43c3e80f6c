/*
 * Checks a driver's PIN against the server's PinCode endpoint and reports the outcome through
 * callbacks. The work is handed to the inherited execute, and the result of performHTTPPost
 * decides which callback runs.
 */
package com.prironia.malta_a2b.framework.serverapi.cars;

import android.content.Context;

import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiCheckPinCode extends AbstractServerApiConnector {

    private Context context;

    public ApiCheckPinCode(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The driver id and PIN are sent as the text body "id/PIN". For example, driver 42 with PIN 1234
     * gives "42/1234". Either callback may be null.
     */
    public synchronized void request(final long driverId, final String pincode, final Action onSuccess, final TAction<Integer> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString result = performHTTPPost("PinCode", driverId + "/" + pincode);

                if (result.isSuccess()) {
                    if (onSuccess != null) {
                        onSuccess.execute();
                    }
                } else {
                    if (onFail != null) {
                        // Failure passes the response's numeric status rather than a message,
                        // unlike the other connectors here, so callers must turn codes into text
                        // themselves.
                        onFail.execute(result.getStatus());
                    }
                }
            }
        });
    }
}
