/*
 * Fetches the cars that are currently free from the server and marks each cached car as free or
 * taken. Inside the Runnable handed to execute, the GetFreeCars response is parsed into a list.
 * Every car held in CarCache has its free flag set by membership in that list, and only then is
 * the list passed to onSuccess, so callers see an updated cache. Failures give the server's error
 * text or a general message.
 */
package com.prironia.malta_a2b.framework.serverapi.cars;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.caches.CarCache;
import com.prironia.malta_a2b.framework.models.Car;
import com.prironia.malta_a2b.framework.parsers.CarParser;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.List;

public class ApiGetFreeCars extends AbstractServerApiConnector {

    private Context context;

    public ApiGetFreeCars(Context context)
    {
        super(context);
        this.context = context;
    }

    public synchronized void request(final TAction<ArrayList<Car>> onSuccess, final TAction<String> onFail)
    {
        execute(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString result = performHTTPPost("GetFreeCars");
                if (result.isSuccess())
                {
                    CarParser carParser = new CarParser();

                    List<Car> cars = carParser.parseToList(result.getMessage());

                    ArrayList<Car> freeCarsList = (ArrayList<Car>) cars;

                    // If the cache holds no collection yet, the flags are not updated but the list
                    // is still delivered.
                    if (CarCache.getInstance().getAllObjects() != null)
                    {
                        for (Car car : CarCache.getInstance().getAllObjects())
                        {
                            // Membership uses List.contains and so depends on Car.equals. For
                            // example, with cached cars A, B and C and a response listing A and C,
                            // A and C become free and B does not. Response cars absent from the
                            // cache are not added to it.
                            car.setFree(freeCarsList.contains(car));
                        }
                    }

                    if (onSuccess != null)
                    {
                        onSuccess.execute(freeCarsList);
                    }
                }
                else
                {
                    if (onFail != null)
                    {
                        String errorMessage = "";
                        if (result.getErrorMessage() == null || result.getErrorMessage().isEmpty())
                        {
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
