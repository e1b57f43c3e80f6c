package com.prironia.malta_a2b.framework.serverapi.abs;

/**
 * Result of one server call: the HTTP status, the raw body and, on a failure, the server's message.
 */
public class RemoteResponseString {

    private final boolean success;
    private final int status;
    private final String message;
    private final String errorMessage;

    public RemoteResponseString(boolean success, int status, String message, String errorMessage) {
        this.success = success;
        this.status = status;
        this.message = message;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The response body, never null ("" when there was none).
     */
    public String getMessage() {
        return message;
    }

    /**
     * The "Message" of a failure body, else the raw body; null when no answer came.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The HTTP status, or 0 when the server could not be reached.
     */
    public int getStatus() {
        return status;
    }
}
