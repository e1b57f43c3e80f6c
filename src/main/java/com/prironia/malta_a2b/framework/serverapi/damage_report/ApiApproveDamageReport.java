/*
 * Sends a damage-report approval for one reservation and reports the outcome through callbacks.
 * request hands a Runnable to the inherited execute. The Runnable builds three parameters, posts
 * them to "DamageReportApproval" and then calls onSuccess or onFail, or neither when the matching
 * callback is null.
 */
package com.prironia.malta_a2b.framework.serverapi.damage_report;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ApiApproveDamageReport extends AbstractServerApiConnector {
    private Context context;

    public ApiApproveDamageReport(Context context) {
        super(context);
        this.context = context;
    }

    public synchronized void request(final long reservationId, final Action onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = new ParamBuilder();
                params.addLong("ReservationId", reservationId );
                // ReportOrigin is always sent as the fixed value 15 and Approved always as true,
                // so this call can only approve, never reject.
                params.addInt("ReportOrigin", 15);
                params.addBoolean("Approved", true);
                RemoteResponseString response = performHTTPPost("DamageReportApproval", params);
                if(response.isSuccess()) {
                    if(onSuccess != null) {
                        onSuccess.execute();
                    }
                } else if(onFail != null) {
                    String errorMessage = response.getErrorMessage();
                    // A null or empty server message is replaced by the general error string, so
                    // onFail never receives null or empty text.
                    if(errorMessage == null || errorMessage.isEmpty()) errorMessage = AutotelApplication.getContext().getString(R.string.general_error_msg);
                    onFail.execute( errorMessage );
                }
            }


        });
    }



}
