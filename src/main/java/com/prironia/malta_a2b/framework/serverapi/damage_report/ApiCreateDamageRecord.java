/*
 * Creates a damage record for a car and reservation and returns the server's resulting list of
 * records. Inside a Runnable given to the inherited execute, request packs the record's side,
 * zone, type, description and picture URLs into a ParamBuilder and posts it to
 * "CreateDamageReportList". On success it parses the response body with DamageRecordParser before
 * calling onSuccess. On failure onFail gets the server's message or the general error string.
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

public class ApiCreateDamageRecord extends AbstractServerApiConnector {
    private Context context;

    public ApiCreateDamageRecord(Context context) {
        super(context);
        this.context = context;
    }

    public synchronized void request(final long carId, final long reservationId, final DamageRecord damageRecord, final TAction<ArrayList<DamageRecord>> onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = new ParamBuilder();
                params.addLong("CarId", carId);
                params.addLong("ReservationId", reservationId);
                params.addInt("ReportOrigin", 15);
                // Side and zone are optional and are left out of the request when null. The damage
                // type below is read without a check, so a record without one throws
                // NullPointerException inside the Runnable and neither callback runs.
                if (damageRecord.getCarSide() != null) {
                    params.addLong("CarSide", damageRecord.getCarSide().getId());
                }
                if (damageRecord.getCarSideZone() != null) {
                    params.addLong("CarSideZone", damageRecord.getCarSideZone().getId());
                }
                params.addLong("DamageType", damageRecord.getDamageType().getId());
                params.addText("Description", damageRecord.getDamageDescription());
                String imgLinksJSon = "";
                if(damageRecord.getPicsUrls() != null && !damageRecord.getPicsUrls().isEmpty()) {
                    for (String imageUrl : damageRecord.getPicsUrls()) {
                        // Builds the JSON array text by hand, with a comma before every item
                        // except the first: URLs a and b give "a","b", which becomes ["a","b"]
                        // after wrapping. A null or empty list yields [].
                        imgLinksJSon += ( imgLinksJSon.isEmpty() ? "" : "," ) +  "\"" + imageUrl + "\"";
                    }
                    imgLinksJSon = "["+imgLinksJSon+"]";
                } else {
                    imgLinksJSon = "[]";
                }
                params.addText("ImagesUrl", imgLinksJSon );
                RemoteResponseString response = performHTTPPost("CreateDamageReportList", params);
                if (response.isSuccess()) {
                    if (onSuccess != null) {
                        DamageRecordParser parser = new DamageRecordParser();
                        // The cast requires parseToList to return an ArrayList at run time; any
                        // other List type throws ClassCastException.
                        onSuccess.execute((ArrayList<DamageRecord>) parser.parseToList(response.getMessage()));
                    }
                } else if (onFail != null) {
                    String errorMessage = response.getErrorMessage();
                    if(errorMessage == null || errorMessage.isEmpty()) errorMessage = AutotelApplication.getContext().getString(R.string.general_error_msg);
                    onFail.execute( errorMessage );
                }
            }


        });
    }


}
