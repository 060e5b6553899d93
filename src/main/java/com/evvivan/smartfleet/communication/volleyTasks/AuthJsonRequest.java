/*
 * Base Volley string request for the fleet web service: it declares a JSON content type, sends
 * Accept and Authorization headers, and sends no body unless a subclass overrides getBody.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.evvivan.smartfleet.utility.Utils;

import java.util.HashMap;
import java.util.Map;

public class AuthJsonRequest extends StringRequest {
    public AuthJsonRequest(int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public byte[] getBody() {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    public Map getHeaders() {
        // A new map is built on every call, so subclasses can add entries to the result of
        // super.getHeaders() without affecting other requests.
        Map headers = new HashMap();
        headers.put("Accept", "application/json");
        headers.put("Authorization", Utils.getAuthorizationHeader());
        return headers;
    }
}
