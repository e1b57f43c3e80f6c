/*
 * Fetches the damage report of one car together with its lookup lists. The Runnable handed to
 * execute posts the car id as a plain decimal string to "GetDamageReport". It reads the "enums"
 * object and parses its "carSides" and "damageTypes" arrays, then parses the "report" object into
 * a DamageReport for onSuccess. A request failure sends the server message or the general error
 * string to onFail; a JSON failure sends the raw response body.
 */
package com.prironia.malta_a2b.framework.serverapi.damage_report;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.damage_report.DamageReport;
import com.prironia.malta_a2b.framework.parsers.DamageReportParser;
import com.prironia.malta_a2b.framework.parsers.DamageTypeParser;
import com.prironia.malta_a2b.framework.parsers.SideTypeParser;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.monkeytechy.framework.interfaces.TAction;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiGetDamageReport extends AbstractServerApiConnector {

    private Context context;

    public ApiGetDamageReport(Context context) {
        super(context);
        this.context = context;
    }

    public synchronized void request(final long carId, final TAction<DamageReport> onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString response = performHTTPPost("GetDamageReport", carId+"");
                if (response.isSuccess()) {
                    try {
                        JSONObject jObject = new JSONObject(response.getMessage());

                        JSONObject enumsReport = jObject.getJSONObject("enums");
                        SideTypeParser sideTypeParser = new SideTypeParser();
                        // The lists returned by both enum parsers are not kept in this method.
                        // These calls run before the report object is read.
                        sideTypeParser.parseToList(enumsReport.getJSONArray("carSides"));

                        DamageTypeParser damageTypeParser = new DamageTypeParser();
                        damageTypeParser.parseToList(enumsReport.getJSONArray("damageTypes"));

                        jObject = jObject.getJSONObject("report");

                        // The report gets an "id" equal to the car id before parsing. For carId 7
                        // the parser sees "id":7, so the DamageReport carries the car id as its
                        // id, and put replaces any id the server sent.
                        jObject.put("id", carId);
                        DamageReportParser parser = new DamageReportParser();
                        DamageReport damageReport = parser.parseToSingle(jObject);
                        if (onSuccess != null) {
                            onSuccess.execute(damageReport);
                        } else if(onFail != null) {
                            onFail.execute(response.getMessage());
                        }
                    } catch (JSONException e) {
                        // Any malformed body lands here, as does a missing "enums", "carSides",
                        // "damageTypes" or "report".
                        e.printStackTrace();
                        if(onFail != null) {
                            onFail.execute(response.getMessage());
                        }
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
