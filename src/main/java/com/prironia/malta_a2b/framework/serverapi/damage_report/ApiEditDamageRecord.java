/*
 * Updates an existing damage record and returns the server's refreshed list of records. Through a
 * Runnable passed to execute, request sends the record's id, side, zone, type, description and
 * picture URLs to "UpdateDamageReportList". A successful response is parsed with
 * DamageRecordParser and the list goes to onSuccess. Otherwise onFail gets the server message or
 * the general error string.
 */
package com.prironia.malta_a2b.framework.serverapi.damage_report;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.damage_report.DamageRecord;
import com.prironia.malta_a2b.framework.parsers.DamageRecordParser;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;

public class ApiEditDamageRecord extends AbstractServerApiConnector {

    private Context context;

    public ApiEditDamageRecord(Context context) {
        super(context);
        this.context = context;
    }

    public synchronized void request(final DamageRecord damageRecord, final TAction<ArrayList<DamageRecord>> onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = new ParamBuilder();
                // The record is identified only by its own id; unlike creation, no car id,
                // reservation id or ReportOrigin is sent.
                params.addLong("Id", damageRecord.getId());
                // Side, zone and type are all read without null checks, so each must be set before
                // calling request. A null one throws NullPointerException inside the Runnable, and
                // neither callback runs.
                params.addLong("CarSide", damageRecord.getCarSide().getId());
                params.addLong("CarSideZone", damageRecord.getCarSideZone().getId());
                params.addLong("DamageType", damageRecord.getDamageType().getId());
                params.addText("Description", damageRecord.getDamageDescription());
                String imgLinksJSon = "";
                if(damageRecord.getPicsUrls() != null && !damageRecord.getPicsUrls().isEmpty()) {
                    for (String imageUrl : damageRecord.getPicsUrls()) {
                        // Same hand-built JSON array as in creation: one URL u gives ["u"], two
                        // are joined by a comma, and a null or empty list gives [].
                        imgLinksJSon += ( imgLinksJSon.isEmpty() ? "" : "," ) +  "\"" + imageUrl + "\"";
                    }
                    imgLinksJSon = "["+imgLinksJSon+"]";
                } else {
                    imgLinksJSon = "[]";
                }
                params.addText("ImagesUrl", imgLinksJSon );
                RemoteResponseString response = performHTTPPost("UpdateDamageReportList", params);
                if (response.isSuccess()) {
                    if (onSuccess != null) {
                        DamageRecordParser parser = new DamageRecordParser();
                        // The cast to ArrayList succeeds only if the parser's list is an ArrayList
                        // at run time.
                        onSuccess.execute((ArrayList<DamageRecord>) parser.parseToList(response.getMessage()));
                    }
                } else if (onFail != null) {
                    String errorMessage = response.getErrorMessage();
                    if(errorMessage == null || errorMessage.isEmpty()) errorMessage = AutotelApplication.getContext().getString(R.string.general_error_msg);
                    onFail.execute(errorMessage);
                }
            }


        });
    }
}
