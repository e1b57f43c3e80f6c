/*
 * Deletes one damage record by id and reports the outcome through callbacks. Unlike the other
 * damage-report calls, the Runnable passed to execute builds no ParamBuilder. The body given to
 * performHTTPPost is the id itself as a decimal string, so 42 is sent as "42".
 */
package com.prironia.malta_a2b.framework.serverapi.damage_report;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiDeleteDamageRecord extends AbstractServerApiConnector {
    private Context context;

    public ApiDeleteDamageRecord(Context context) {
        super(context);
        this.context = context;
    }

    public synchronized void request(final long damageId, final Action onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString response = performHTTPPost("DeleteDamageReportList", damageId + "");
                if(response.isSuccess()) {
                    if(onSuccess != null) onSuccess.execute();
                } else if(onFail != null) {
                    String errorMessage = response.getErrorMessage();
                    // A null or empty server message falls back to the general error string before
                    // onFail is called.
                    if(errorMessage == null || errorMessage.isEmpty()) errorMessage = AutotelApplication.getContext().getString(R.string.general_error_msg);
                    onFail.execute( errorMessage );
                }
            }
        });
    }
}
