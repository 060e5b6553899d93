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
    }

    public void addDetail(String key, JsonElement value) {
        details.put(key, value);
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
