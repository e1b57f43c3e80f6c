package com.prironia.malta_a2b.framework.serverapi.users;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.framework.parsers.OnFailMessageParser;
import com.prironia.malta_a2b.framework.parsers.UserParser;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.OnFailMessage;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;
import com.prironia.malta_a2b.framework.utils.SHA1Convert;
import com.monkeytechy.framework.interfaces.TAction;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Logs in and hands over the member's drivers. The password always goes as its SHA-1 hex, the
 * form the stored credentials keep.
 */
public class ApiLoginService extends AbstractServerApiConnector {

    private Context context;

    public ApiLoginService(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Logs in with what the user typed. The caller stores the users and the credentials.
     */
    public synchronized void request(final String id, final String password, final TAction<ArrayList<User>> onSuccess, final TAction<OnFailMessage> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                String passwordHash;
                try {
                    passwordHash = SHA1Convert.SHA1(password);
                } catch (Exception e) {
                    if (onFail != null) {
                        onFail.execute(failMessage(0, null));
                    }
                    return;
                }
                login(id, passwordHash, false, onSuccess, onFail);
            }
        });
    }

    /**
     * Logs in with the stored credentials and stores the returned users in UserManager, so the
     * current user can be read at once. No active user counts as a failure.
     */
    public synchronized void request(final TAction<ArrayList<User>> onSuccess, final TAction<OnFailMessage> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                login(Prefs.getString("USER_NAME", ""), Prefs.getString("PASSWORD", ""), true, onSuccess, onFail);
            }
        });
    }

    private void login(String id, String passwordHash, boolean storeUsers, TAction<ArrayList<User>> onSuccess, TAction<OnFailMessage> onFail) {
        ParamBuilder params = new ParamBuilder();
        params.addText("UserName", id);
        params.addText("Password", passwordHash);
        RemoteResponseString result = performHTTPPost("Login", params);

        if (result.isSuccess()) {
            ArrayList<User> users = (ArrayList<User>) new UserParser().parseToList(result.getMessage());
            if (storeUsers) {
                UserManager.getInstance().setUsers(users);
                if (UserManager.getInstance().getCurrentUser() == null) {
                    if (onFail != null) {
                        onFail.execute(failMessage(result.getStatus(), null));
                    }
                    return;
                }
            }
            if (onSuccess != null) {
                onSuccess.execute(users);
            }
        } else if (onFail != null) {
            OnFailMessage message = null;
            try {
                message = new OnFailMessageParser().parseToSingle(new JSONObject(result.getMessage()));
            } catch (Exception e) {
                // not the {"ErrorID","Message"} form
            }
            if (message == null || message.getMessage() == null || message.getMessage().isEmpty()) {
                message = failMessage(result.getStatus(), result.getErrorMessage());
            }
            onFail.execute(message);
        }
    }

    /**
     * A failure with the HTTP status as its id and the server text, else the general error text.
     */
    private static OnFailMessage failMessage(int status, String text) {
        OnFailMessage message = new OnFailMessage();
        message.setErrorId(status);
        message.setMessage(text == null || text.isEmpty() ? AutotelApplication.getContext().getString(R.string.general_error_msg) : text);
        return message;
    }
}
