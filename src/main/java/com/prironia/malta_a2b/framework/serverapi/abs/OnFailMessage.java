/*
 * Carries the error id and text of a failed call. ApiLoginService fills it from the server's JSON,
 * or, when that gives no text, with the HTTP status as the id, such as 500 with the general error
 * text.
 */
package com.prironia.malta_a2b.framework.serverapi.abs;

import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

/**
 * A failure answer of the server: {"ErrorID": n, "Message": "..."}. Not cached.
 */
public class OnFailMessage extends BaseModel {

    private int errorId;
    private String message;

    public int getErrorId() {
        return errorId;
    }

    public void setErrorId(int errorId) {
        this.errorId = errorId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public BaseCache getInstanceOfCache() {
        return null;
    }

    @Override
    protected Class getType() {
        return OnFailMessage.class;
    }
}
