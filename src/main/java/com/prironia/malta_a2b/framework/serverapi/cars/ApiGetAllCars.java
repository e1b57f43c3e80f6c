/*
 * Fetches the car list from the server and hands it to the caller as parsed Car objects. request
 * wraps the work in a Runnable passed to the inherited execute. Inside it, a successful
 * performHTTPPost response is parsed with CarParser and given to onSuccess; otherwise it is turned
 * into an error string for onFail.
 */
package com.prironia.malta_a2b.framework.serverapi.cars;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.models.Car;
import com.prironia.malta_a2b.framework.parsers.CarParser;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.List;

public class ApiGetAllCars extends AbstractServerApiConnector {

    private Context context;

    public ApiGetAllCars(Context context) {
        super(context);
        this.context = context;
    }

    public synchronized void request(final TAction<ArrayList<Car>> onSuccess, final TAction<String> onFail) {

        execute(new Runnable() {
            @Override
            public void run() {
                // The request goes to the GetFreeCars endpoint with no body, the same call
                // ApiGetFreeCars makes, but here CarCache is left untouched.
                RemoteResponseString result = performHTTPPost("GetFreeCars");

                if (result.isSuccess()) {
                    CarParser carParser = new CarParser();

                    List<Car> cars = carParser.parseToList(result.getMessage());

                    if (onSuccess != null) {
                        onSuccess.execute((ArrayList<Car>) cars);
                    }
                } else {
                    if (onFail != null) {
                        String errorMessage = "";
                        // A null or empty server message is replaced by the app's general error
                        // string, so onFail gets that text instead of a blank one.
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
