/*
 * Creates a saved place on the server for the logged-in driver and keeps the current user's
 * saved-location list in step with the answer. The request runs on the shared background executor.
 * On success the parsed location is merged into the user before onSuccess fires; on failure onFail
 * gets the server's message or the general error text.
 */
package com.prironia.malta_a2b.framework.serverapi.users;

import android.content.Context;

import com.prironia.malta_a2b.AutotelApplication;
import com.prironia.malta_a2b.R;
import com.prironia.malta_a2b.framework.managers.UserManager;
import com.prironia.malta_a2b.framework.models.LatLngAddress;
import com.prironia.malta_a2b.framework.models.SavedLocation;
import com.prironia.malta_a2b.framework.models.User;
import com.prironia.malta_a2b.framework.parsers.SavedLocationParser;
import com.prironia.malta_a2b.framework.serverapi.abs.AbstractServerApiConnector;
import com.prironia.malta_a2b.framework.serverapi.abs.RemoteResponseString;
import com.prironia.malta_a2b.framework.serverapi.abs.params.ParamBuilder;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;

public class ApiCreateFavorite extends AbstractServerApiConnector {

    private Context context;

    public ApiCreateFavorite(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Saves the address for the token's driver under type ("home", "work" or "place"). The saved
     * location answered is added to the current user's list before onSuccess, so a search run from
     * onSuccess finds it.
     */
    public synchronized void request(final LatLngAddress address, final String type, final Action onSuccess, final TAction<String> onFail) {
        // Both callbacks run on this background thread, not the caller's, so UI work in them has
        // to be moved to the main thread.
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder params = new ParamBuilder();
                params.addText("Name", type);
                params.addText("Address", address.getAddress());
                // A null place id drops the PlaceId key from the JSON, so an address without a
                // place still posts with Name, Address and coordinates.
                params.addText("PlaceId", address.getAddressId());
                params.addDouble("Latitude", address.getLat());
                params.addDouble("Longitude", address.getLng());
                RemoteResponseString result = performHTTPPost("CreateFavorite", params);

                if (result.isSuccess()) {
                    SavedLocation savedLocation = new SavedLocationParser().parseToSingle(result.getMessage());
                    User user = UserManager.getInstance().getCurrentUser();
                    if (user != null && savedLocation != null) {
                        // When the user has no list yet, one is made here before the first add.
                        if (user.getSavedLocationList() == null) {
                            user.setSavedLocationList(new ArrayList<SavedLocation>());
                        }
                        // contains goes through equals, so an answer matching an entry already
                        // listed adds no second copy.
                        if (!user.getSavedLocationList().contains(savedLocation)) {
                            user.getSavedLocationList().add(savedLocation);
                        }
                    }
                    if (onSuccess != null) {
                        onSuccess.execute();
                    }
                } else {
                    if (onFail != null) {
                        String errorMessage = result.getErrorMessage();
                        // A null message means no answer came (status 0, e.g. a timeout); an empty
                        // one comes from a failure with an empty body. Both show the general error
                        // text.
                        if (errorMessage == null || errorMessage.isEmpty()) {
                            errorMessage = AutotelApplication.getContext().getString(R.string.general_error_msg);
                        }
                        onFail.execute(errorMessage);
                    }
                }
            }
        });
    }
}
