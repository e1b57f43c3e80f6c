/*
 * Asks the server to delete one uploaded damage image, identified by its path text, and reports
 * the outcome through callbacks. The Runnable handed to execute sends a single "url" parameter to
 * "DeleteDamageImage". Success calls onSuccess with no value; failure calls onFail with the
 * server's message, or with the general error string when that message is null or empty.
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

public class ApiDeleteImage extends AbstractServerApiConnector {
    private Context context;

    public ApiDeleteImage(Context context) {
        super(context);
        this.context = context;
    }


    public synchronized void request(final String imagePath, final Action onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = new ParamBuilder();
                params.addText("url", imagePath);
                RemoteResponseString response = performHTTPPost("DeleteDamageImage", params);
                if(response.isSuccess()) {
                    if(onSuccess != null) onSuccess.execute();
                } else if(onFail != null) {
                    String errorMessage = response.getErrorMessage();
                    if(errorMessage == null || errorMessage.isEmpty()) errorMessage = AutotelApplication.getContext().getString(R.string.general_error_msg);
                    onFail.execute( errorMessage );
                }
            }


        });
    }



}
