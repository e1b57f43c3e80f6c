/*
 * Requests a password reset for an email address on the shared background executor and reports the
 * outcome through the callbacks.
 */
package com.prironia.malta_a2b.framework.serverapi.users;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiForgotPasswordService extends AbstractServerApiConnector {

    private Context context;

    public ApiForgotPasswordService(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Asks the server to send a new password to the email. The answer's body is not read.
     */
    public synchronized void request(final String email, final Action onSuccess, final TAction<String> onFail) {
        // The callbacks run on the executor's thread, not the caller's.
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = new ParamBuilder();
                // A null email leaves the key out, so the body sent is {}.
                params.addText("Email", email);
                RemoteResponseString result = performHTTPPost("ForgotPassword", params);

                // Any 2xx status counts as success, e.g. 204 with no body.
                if (result.isSuccess()) {
                    if (onSuccess != null) {
                        onSuccess.execute();
                    }
                } else {
                    if (onFail != null) {
                        String errorMessage = result.getErrorMessage();
                        // This is null when the server was not reached and empty when it failed
                        // with an empty body; either case falls back to the general error text.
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
