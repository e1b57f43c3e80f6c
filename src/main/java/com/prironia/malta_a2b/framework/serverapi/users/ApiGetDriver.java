package com.prironia.malta_a2b.framework.serverapi.users;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.framework.parsers.UserParser;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiGetDriver extends AbstractServerApiConnector {

    private Context context;

    public ApiGetDriver(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The driver id is the body, so 42 is sent as "42". The user is parsed through the user cache,
     * so the current user with the same id is updated in place. Both callbacks may be null.
     */
    public synchronized void request(final long driverId, final TAction<User> onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString result = performHTTPPost("GetDriver", driverId + "");

                if (result.isSuccess()) {
                    User user = new UserParser().parseToSingle(result.getMessage());

                    if (onSuccess != null) {
                        onSuccess.execute(user);
                    }
                } else {
                    if (onFail != null) {
                        String errorMessage = result.getErrorMessage();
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
