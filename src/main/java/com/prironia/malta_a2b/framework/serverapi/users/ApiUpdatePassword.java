/*
 * Changes the signed-in driver's password on the server and keeps the locally stored login in
 * step. The request runs inside the inherited execute: the password is hashed and posted as
 * "Password" to "UpdatePassword". The result then goes to onSuccess or onFail in the same way as
 * the other user calls, with a general error text when the server gives none.
 */
package com.prironia.malta_a2b.framework.serverapi.users;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;
import com.prironia.malta_a2b.framework.utils.SHA1Convert;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.pixplicity.easyprefs.library.Prefs;

public class ApiUpdatePassword extends AbstractServerApiConnector {

    private Context context;

    public ApiUpdatePassword(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Sends the new password as its SHA-1 hex for the token's driver. On success the stored
     * credentials take the new password, so the next automatic login still works.
     */
    public synchronized void request(final String newPassword, final Action onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString result;
                try {
                    ParamBuilder params = new ParamBuilder();
                    // SHA1 declares checked exceptions, which is one reason this block is wrapped
                    // in try.
                    params.addText("Password", SHA1Convert.SHA1(newPassword));
                    result = performHTTPPost("UpdatePassword", params);
                } catch (Exception e) {
                    // Any exception from hashing or posting becomes a failed result here, so it
                    // reaches onFail instead of escaping the runnable.
                    result = new RemoteResponseString(false, 0, "", null);
                }

                if (result.isSuccess()) {
                    // Stores the plain password, not the hash, under the saved USER_NAME (empty if
                    // none). This happens before onSuccess, so the callback already sees the new
                    // credential.
                    UserManager.getInstance().setUserCredential(Prefs.getString("USER_NAME", ""), newPassword);
                    if (onSuccess != null) {
                        onSuccess.execute();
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
