package com.prironia.malta_a2b.framework.managers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's system parameters (GetSystemParameters), e.g. {"minAndroidVersion":"1.0"}.
 */
public class SettingsManager {

    private static SettingsManager instance;
    private String minAndroidVersion;

    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    /**
     * Returns false when the body is not a JSON object. A missing or null version leaves it null.
     */
    public boolean init(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);
            minAndroidVersion = json.has("minAndroidVersion") && !json.isNull("minAndroidVersion") ? json.getString("minAndroidVersion") : null;
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    public String getMinAndroidVersion() {
        return minAndroidVersion;
    }
}
