/*
 * Looks up a single car by id on the server. request runs a Runnable through the inherited execute
 * and posts the id to GetCar. On success the response body is parsed with CarParser.parseToSingle
 * and the Car is passed to onSuccess; otherwise onFail gets the server's error text or a general
 * message.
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

public class ApiGetCar extends AbstractServerApiConnector {

    private Context context;

    public ApiGetCar(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * carId is sent as the text body in decimal form, so 17 is sent as "17".
     */
    public synchronized void request(final long carId, final TAction<Car> onSuccess, final TAction<String> onFail){
        execute(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString result = performHTTPPost("GetCar", carId +"");

                if(result.isSuccess()){
                    CarParser carParser = new CarParser();

                    // parseToSingle reads the whole message as one car, and whatever it returns is
                    // passed to onSuccess unchanged.
                    Car car = carParser.parseToSingle(result.getMessage());

                    if(onSuccess != null){
                        onSuccess.execute(car);
                    }
                } else {
                    if(onFail != null){
                        String errorMessage = "";
                        // Both null and empty error text fall back to R.string.general_error_msg,
                        // read through AutotelApplication's context rather than the stored one.
                        if(result.getErrorMessage() == null || result.getErrorMessage().isEmpty()){
                            errorMessage = AutotelApplication.getContext().getString(R.string.general_error_msg);
                        }else {
                            errorMessage = result.getErrorMessage();
                        }
                        onFail.execute(errorMessage);
                    }
                }
            }
        });
    }
}
