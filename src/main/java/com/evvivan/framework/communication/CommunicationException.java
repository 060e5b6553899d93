package com.evvivan.framework.communication;

import com.google.gson.JsonElement;

import java.util.HashMap;

/**
 Error of a request: the HTTP status or framework code (for example -101 no network, 401
 unauthorized), the message and the server's own error code, with the details of the reply.
 */
public class CommunicationException extends Exception {

    public final int errorCode;

    public final int statusCode;

    public final String errorMessage;

    public final String internalCode;

    // The same values under the names that some callers read.

    public final int httpStatus;

    public final int httpErrorCode;

    public final int responseCode;

    public final String message;

    public final String errorKey;

    /**
     The details of the reply as text, by key.
     */
    public final HashMap<String, String> errorFields = new HashMap<>();

    private final HashMap<String, JsonElement> details = new HashMap<>();

    public CommunicationException(int code, String message) {
        this(code, message, null);
    }

    public CommunicationException(int code, String message, String internalCode) {
        super(message);
        this.errorCode = code;
        this.statusCode = code;
        this.errorMessage = message;
        this.internalCode = internalCode;
        this.httpStatus = code;
        this.httpErrorCode = code;
        this.responseCode = code;
        this.message = message;
        this.errorKey = internalCode;
    }

    public void addDetail(String key, JsonElement value) {
        details.put(key, value);
        if (value != null && value.isJsonPrimitive()) {
            errorFields.put(key, value.getAsString());
        } else if (value != null && value.isJsonObject() && value.getAsJsonObject().has("description")) {
            errorFields.put(key, value.getAsJsonObject().get("description").getAsString());
        } else {
            errorFields.put(key, String.valueOf(value));
        }
    }

    /**
     Returns the detail of the reply stored under the key, or null.
     */
    public JsonElement getResponseValue(String key) {
        return details.get(key);
    }

    @Override
    public String toString() {
        return "CommunicationException{code=" + errorCode + ", message='" + errorMessage + "', internalCode='" + internalCode + "'}";
    }
}
