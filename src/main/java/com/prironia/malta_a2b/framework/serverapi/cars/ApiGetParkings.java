/*
 * Retrieves all parking locations from the server's GetAllParkings endpoint. request hands a
 * Runnable to the inherited execute. On success a ParkingParser turns the body into Parking
 * objects for onSuccess. On failure onFail receives the server's error text, or a general message
 * when that text is null or empty.
 */
package com.prironia.malta_a2b.framework.serverapi.cars;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.Parking;
import com.prironia.malta_a2b.framework.parsers.ParkingParser;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.List;

public class ApiGetParkings extends AbstractServerApiConnector {

    private Context context;

    public ApiGetParkings(Context context) {
        super(context);
        this.context = context;
    }

    public synchronized void request(final TAction<ArrayList<Parking>> onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString result = performHTTPPost("GetAllParkings");

                if (result.isSuccess()) {
                    // The parser is built with true here, whereas ApiGetParkingsByLocation builds
                    // it with false; that flag is the only difference in parser setup between the
                    // two.
                    ParkingParser parkingParser = new ParkingParser(true);

                    List<Parking> parkings = parkingParser.parseToList(result.getMessage());

                    if (onSuccess != null) {
                        onSuccess.execute((ArrayList<Parking>) parkings);
                    }
                } else {
                    if (onFail != null) {
                        String errorMessage = "";
                        // An empty or missing server message becomes R.string.general_error_msg,
                        // so onFail gets that text instead of a blank one.
                        if (result.getErrorMessage() == null || result.getErrorMessage().isEmpty()) {
                            errorMessage = AutotelApplication.getContext().getString(R.string.general_error_msg);
                        } else {
                            errorMessage = result.getErrorMessage();
                        }
                        onFail.execute(errorMessage);
                    }
                }
            }
        });
    }
}
