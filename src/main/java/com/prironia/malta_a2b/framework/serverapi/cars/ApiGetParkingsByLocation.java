package com.prironia.malta_a2b.framework.serverapi.cars;

import android.content.Context;

import com.prironia.malta_a2b.framework.models.Parking;
import com.prironia.malta_a2b.framework.parsers.ParkingParser;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.List;

public class ApiGetParkingsByLocation extends AbstractServerApiConnector {

    private Context context;

    public ApiGetParkingsByLocation(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Execute ApiServerConnector for getting data
     *
     * @param latitude
     * @param longitude
     * @param onSuccess TAction executed in case of success
     * @param onFail    TAction executed in case of fail
     */
    public synchronized void request(final double latitude, final double longitude, final TAction<ArrayList<Parking>> onSuccess, final TAction<String> onFail) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Coordinates are sent as the text body using Double's string form, so 35.9 and 14.5
                // give "35.9/14.5". Very small magnitudes render in exponent form, such as 1.0E-4.
                RemoteResponseString result = performHTTPPost("NavigateToParking", latitude + "/" + longitude);

                if (result.isSuccess()) {
                    ParkingParser parkingParser = new ParkingParser(false);

                    List<Parking> parkings = parkingParser.parseToList(result.getMessage());

                    if (onSuccess != null) {
                        onSuccess.execute((ArrayList<Parking>) parkings);
                    }
                } else {
                    if (onFail != null) {
                        // The server's error text is passed on as is, with no general-message
                        // fallback, unlike the other calls here.
                        onFail.execute(result.getErrorMessage());
                    }
                }
            }
        });
    }
}
