/*
 * Sends one of two field groups of a User to the server's "UpdateDriver" call and reports the
 * outcome through callbacks. Each public request builds its own ParamBuilder and hands it to send.
 * send posts the parameters inside the inherited execute and then picks a callback: onSuccess when
 * the response succeeds, otherwise onFail with the server's message.
 */
package com.prironia.malta_a2b.framework.serverapi.users;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

/**
 * Saves the token's driver: the profile form sends address, email and phone; the settings form
 * sends the mail choices and the damage waiver.
 */
public class ApiUpdateDriverService extends AbstractServerApiConnector {

    private Context context;

    public ApiUpdateDriverService(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Sends only the three profile fields, as text; the mail and waiver flags are not part of this
     * body.
     */
    public synchronized void request(final User user, final Action onSuccess, final TAction<String> onFail) {
        ParamBuilder params = new ParamBuilder();
        params.addText("Address", user.getAddress());
        params.addText("Email", user.getEmail());
        params.addText("PhoneNumber", user.getPhoneNumber());
        send(params, onSuccess, onFail);
    }

    /**
     * Sends only the four flags, as booleans; address, email and phone are left out of this body.
     */
    public synchronized void requestFromSettings(final User user, final Action onSuccess, final TAction<String> onFail) {
        ParamBuilder params = new ParamBuilder();
        params.addBoolean("MailNotificationAdvertisement", user.isMailNotificationAdvertisement());
        params.addBoolean("MailNotificationReceipt", user.isMailNotificationReceipt());
        params.addBoolean("MailNotificationInvoice", user.isMailNotificationInvoice());
        params.addBoolean("LossDamageWaiver", user.isLossDamageWaiver());
        send(params, onSuccess, onFail);
    }

    /**
     * Shared by both requests so they get the same failure handling; either callback may be null
     * and is then skipped without error.
     */
    private void send(final ParamBuilder params, final Action onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString result = performHTTPPost("UpdateDriver", params);

                if (result.isSuccess()) {
                    if (onSuccess != null) {
                        onSuccess.execute();
                    }
                } else {
                    if (onFail != null) {
                        String errorMessage = result.getErrorMessage();
                        // A failure with a null or empty server message still gives the user text:
                        // the app's general error string.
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
