package com.prironia.malta_a2b.framework.serverapi.abs.params;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Named values of one call, sent as one JSON object. Dates go as local "yyyy-MM-dd'T'HH:mm:ss";
 * a null text or date leaves its key out.
 */
public class ParamBuilder {

    private final JSONObject values = new JSONObject();

    public void addText(String key, String value) {
        put(key, value);
    }

    public void addLong(String key, long value) {
        put(key, value);
    }

    public void addInt(String key, int value) {
        put(key, value);
    }

    public void addDouble(String key, double value) {
        put(key, value);
    }

    public void addBoolean(String key, boolean value) {
        put(key, value);
    }

    public void addDate(String key, Date value) {
        put(key, value == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(value));
    }

    public String toJsonString() {
        return values.toString();
    }

    private void put(String key, Object value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            // only a NaN or infinite double gets here; the key is left out
            e.printStackTrace();
        }
    }
}
