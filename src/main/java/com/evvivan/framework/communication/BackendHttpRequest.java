package com.evvivan.framework.communication;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Http/s request to the backend whose response is handled as raw data instead of JSON.
 */
public abstract class BackendHttpRequest extends CommunicationTask
{

    /**
     * Creates Http request with the url and the handler.
     *
     * @param url     The url of the backend.
     * @param handler The handler to handle the response.
     */
    public BackendHttpRequest(String url, CommunicationHandler handler)
    {
        super(url, handler);
    }

    /**
     * Override this method to add headers to the request if required.
     *
     * @param headers The map of header/headerValue.
     */
    public void addHeaders(Map<String, String> headers)
    {
    }

    /**
     * Every request of this type is session aware unless a subclass overrides this.
     */
    @Override
    public boolean isSessionAware()
    {
        return true;
    }

    // Limited to urls on the service's own host.
    @Override
    public boolean shouldUsePinning(String url)
    {
        // Pinning needs all three conditions: the parent's decision, a non-empty url, and the host
        // text in the url. The empty check comes before contains, so a null url returns false
        // instead of throwing.
        return super.shouldUsePinning(url) && !com.evvivan.framework.util.StringUtils2.isNullOrEmpty(url) && url.contains("fleetapp.example");
    }

    public abstract void configureConnection(HttpURLConnection connection);

    /**
     * Receives the response headers instead of the shared session. Override to read them.
     */
    public void onSessionHeaders(Map<String, List<String>> headers)
    {
    }

    /**
     * Called with the response code and the response data.
     *
     * @param responseCode    The response code of the request.
     * @param responseBuffer  The response data of the request written into a byte array buffer stream as bytes.
     * @param responseMessage The response message of the request
     */
    public abstract void onResponse(int responseCode, ByteArrayOutputStream responseBuffer, String responseMessage);

    /**
     * Left empty because responses of this type arrive as raw bytes through onResponse, not as
     * JSON.
     */
    @Override
    public void parseResponse(JsonObject responseJson)
    {

    }
}
