/*
 * Turns an error JSON object into a new OnFailMessage. The id comes from "ErrorID" and the text
 * from "Message", both capitalised keys.
 */
package com.prironia.malta_a2b.framework.parsers;

import com.prironia.malta_a2b.framework.serverapi.abs.OnFailMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class OnFailMessageParser extends AutoTelGeneralParser<OnFailMessage> {

    public OnFailMessage parseToSingle(JSONObject jsonObject) throws JSONException {
        // The object is built directly instead of through the cache, so each call returns a fresh
        // object. Fields that are not in the payload keep OnFailMessage's defaults.
        OnFailMessage onFailMessage = new OnFailMessage();
        
        if (hasAndNotNull(jsonObject, "ErrorID")) {
        	onFailMessage.setErrorId(safeParseInt(jsonObject, "ErrorID"));	
        }

        if (hasAndNotNull(jsonObject, "Message")) {
        	onFailMessage.setMessage(safeParseString(jsonObject, "Message"));
        }

        return onFailMessage;
    }

    @Override
    protected Class getType() {
        return OnFailMessage.class;
    }
}
