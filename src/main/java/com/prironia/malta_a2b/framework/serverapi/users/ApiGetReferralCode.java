/*
 * Fetches a member's referral code on the background executor and passes only the code text to
 * onSuccess.
 */
package com.prironia.malta_a2b.framework.serverapi.users;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.monkeytechy.framework.interfaces.TAction;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiGetReferralCode extends AbstractServerApiConnector {

    private Context context;

    public ApiGetReferralCode(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The member id is the body, so 7 is sent as "7". The answer is {"referralCode": "..."}.
     */
    public synchronized void request(final long memberId, final TAction<String> onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString result = performHTTPPost("GetReferralCode", memberId + "");

                // This is read before the branch so that a failed call reaches onFail with the
                // server's text; on a successful call it is null.
                String errorMessage = result.getErrorMessage();
                if (result.isSuccess()) {
                    try {
                        // A JSON answer without referralCode still succeeds with "", so onSuccess
                        // can get an empty code.
                        String code = new JSONObject(result.getMessage()).optString("referralCode", "");
                        if (onSuccess != null) {
                            onSuccess.execute(code);
                        }
                        // Returning here keeps a parsed answer from also reaching onFail below.
                        return;
                    } catch (JSONException e) {
                        // A 2xx body that is not a JSON object, such as plain OK, falls through to
                        // onFail with the general error text.
                        errorMessage = null;
                    }
                }
                if (onFail != null) {
                    if (errorMessage == null || errorMessage.isEmpty()) {
                        errorMessage = AutotelApplication.getContext().getString(R.string.general_error_msg);
                    }
                    onFail.execute(errorMessage);
                }
            }
        });
    }
}
