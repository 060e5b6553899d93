package com.evvivan.framework.communication;

import android.graphics.Bitmap;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import app.AppNavigator;
import security.PinnedTrustManager;

/**
 * Base class for requests against the server. Majority of our requests
 * against the server have a common response parsing code. This base class
 * relieves the sub classes of implementing these common routines.
 */
public abstract class CommunicationTask
{

    private static final String TAG = "CommunicationTask";

    protected String userName;

    /**
     * transient keeps the handler out of serialized forms of a task.
     */
    protected transient CommunicationHandler handler;

    /**
     * Gets the base URL to be use for all HTTP request.
     *
     * @return Return the base URL to be used for all HTTP requests
     */
    public String getBaseUrl() {
        return getServerUrl();
    }

    public String getServerUrl() {
        return null;
    }

    /**
     * Return the path to the server resource.
     *
     * @return Return the server resource path.
     */
    public abstract String getPath();

    /**
     * Return the HTTP method to be used when hitting the URL.
     *
     * @return Return the HTTP method to be used when hitting the URL.
     */
    public int getHttpMethod() {
        return getRequestMethod();
    }

    public int getRequestMethod() {
        return 1;
    }

    /**
     * Return the response type of expected response.
     *
     * @return Return the response type of expected response.
     */
    public NetworkUtils.ServiceType getResponseType() {
        return getServiceType();
    }

    public NetworkUtils.ServiceType getServiceType() {
        return null;
    }

    /**
     * Return the payload intended to be posted to the server.
     *
     * @return Return the payload intended to be posted to the server.
     */
    public String getPayload() {
        return getRequestBody();
    }

    public String getRequestBody() {
        return getRequestData();
    }

    public String getRequestData() {
        return null;
    }

    /**
     * Parse the JSON Response received from the server.
     *
     * @param response
     * 		JSON Response received from the server
     * @throws CommunicationException
     */
    public void parseResponse(JsonObject response) throws CommunicationException {
        onSuccess(response);
    }

    public void onSuccess(JsonObject response) throws CommunicationException {
    }

    /**
     * Extra information to be passed on to the response.
     *
     * @return Return the extra data to be sent with response.
     */
    public String getExtraData()
    {
        return null;
    }

    /**
     * Construct an instance of <code>CommunicationTask</code> with the given
     * username.
     *
     * @param userName
     * 		String that indicate the user id
     */
    public CommunicationTask(String userName)
    {
        this.userName = userName;
    }

    /**
     * Constructs an instance of <code>CommunicationTask</code> with the given
     * username and handler.
     *
     * @param userName
     * 		String indicating the user name or identifier
     * @param handler
     * 		Handler to be used to deliver the response back to the caller
     */
    public CommunicationTask(String userName, CommunicationHandler handler)
    {
        this.userName = userName;
        this.handler = handler;
    }

    /**
     * Execute the task in the context of the caller.
     */
    public void execute() throws CommunicationException {

        // finishTask runs only when process returns normally. If process throws, state is not
        // saved and config.finish is not called.
        beforeProcess();
        process();
        finishTask();
    }

    protected void beforeProcess() {

    }

    protected void process() throws CommunicationException {

        FileLogger.debug(TAG, "Starting processing CommTask. isPersistable : " + (this instanceof SendDataRequest));

        String targetUrl = getBaseUrl() + getPath();
        String payload = getPayload();
        FileLogger.debug(TAG, "process, URL : " + targetUrl);
        FileLogger.debug(TAG, "process, Method : " + getHttpMethod());
        FileLogger.debug(TAG, "process, Payload is  : " + payload);

        URL urlInstance = null;
        HttpURLConnection urlConnection = null;
        DataOutputStream requestStream = null;
        InputStream inFile = null;
        ByteArrayOutputStream responseBytes = null;

        try {

            // HTTP method codes: 1 GET, 2 POST, 3 PUT, 4 DELETE, 5 PATCH
            if (!StringUtils2.isEmpty(payload) && (getHttpMethod() == 1 || getHttpMethod() == 4
                || (getHttpMethod() == 3 && !usesRawBody()) || (getHttpMethod() == 5 && !usesRawBody()))) {
                targetUrl = targetUrl + "?" + payload;
            }
            FileLogger.debug(TAG, "process, Final URL : " + targetUrl);
            // Pinning depends only on the global switch and a non-empty certificate list, not on
            // the URL. If it is on, an http URL makes createPinnedConnection throw
            // IllegalArgumentException, which none of the catch clauses below convert.
            if (shouldUsePinning(targetUrl)) {
                urlConnection = createPinnedConnection(CommunicationService.config.getEnvironments(),
                    new URL(targetUrl));
            } else {
                urlInstance = new URL(targetUrl);
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlInstance.openConnection());
            }

            urlConnection.setRequestProperty("Accept", "application/json");

            if (!usesRawBody()) {

                if (!isFormData()) {
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                } else {
                    // The multipart delimiter is "--" plus this boundary, which is why the part
                    // separators below carry two more dashes than this header value. The closing
                    // delimiter adds a trailing "--". All three strings must change together.
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundaryK4r0160fYOQ9jDYi");
                }
            } else {
                urlConnection.setRequestProperty("Content-Type", "application/json");
            }

            // A session-aware request manages its own session headers. Every other request goes
            // through the shared config. The response side below makes the same choice, and so
            // does finishTask when it calls finish.
            if (this instanceof BackendHttpRequest && isSessionAware()) {
                ((BackendHttpRequest) this).configureConnection(urlConnection);
            } else {
                CommunicationService.config.prepareConnection(urlConnection, this);
            }

            // The same value bounds both connecting and each read, 30000 ms (30 s) by default.
            urlConnection.setConnectTimeout(getTimeoutMillis());
            urlConnection.setReadTimeout(getTimeoutMillis());
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            //Handling the different HTTP request types
            if (getHttpMethod() == 1) {
                urlConnection.setRequestMethod("GET");
            } else if (getHttpMethod() == 2) {

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
            } else if (getHttpMethod() == 3) {

                urlConnection.setRequestMethod("PUT");
                urlConnection.setDoOutput(true);
            } else if (getHttpMethod() == 4) {
                urlConnection.setRequestMethod("DELETE");
            } else if (getHttpMethod() == 5) {

                urlConnection.setRequestMethod("PATCH");
                urlConnection.setDoOutput(true);
            }

            if (getHttpMethod() == 1) {
                FileLogger.debug(TAG, logResponseBody(urlConnection, null));
            }

            // Write the request body for POST, PUT and raw-body PATCH requests
            if (getHttpMethod() == 2 || getHttpMethod() == 3 || (getHttpMethod() == 5 && usesRawBody())) {

                if (isFormData()) { //Uploading images and files

                    HashMap<String, String> formParams = getFormParams();
                    HashMap<String, List<String>> fileParams = getFileParams();
                    HashMap<String, Bitmap> imageParams = getImageParams();

                    // Chunked mode lets files and images of unknown size be streamed without
                    // computing a total length first.
                    urlConnection.setChunkedStreamingMode(1024);
                    requestStream = new DataOutputStream(urlConnection.getOutputStream());

                    byte[] buffer = null;

                    // Uploading normal form params
                    if (formParams != null && !formParams.isEmpty()) {

                        Set<String> keys = formParams.keySet();
                        Iterator<String> keyItr = keys.iterator();
                        String key = null;
                        String value = null;

                        while (keyItr.hasNext()) {

                            key = keyItr.next();
                            value = formParams.get(key);

                            // Null values are skipped. Keys are written into the header unescaped.
                            if (value == null) {
                                continue;
                            }

                            //We have a string value in the key-value pair. We'll post it without doing a file upload
                            requestStream.writeBytes("------WebKitFormBoundaryK4r0160fYOQ9jDYi\r\n");
                            requestStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                            requestStream.writeBytes("\r\n");
                            requestStream.writeBytes(value);
                            requestStream.writeBytes("\r\n");
                            requestStream.flush();
                        }
                    }

                    // Uploading file contents
                    if (fileParams != null && !fileParams.isEmpty()) {

                        Set<String> keys = fileParams.keySet();
                        Iterator<String> keyItr = keys.iterator();
                        String key = null;
                        List<String> value = null;

                        while (keyItr.hasNext()) {

                            key = keyItr.next();
                            value = fileParams.get(key);

                            if (value == null || value.isEmpty()) {
                                continue;
                            }

                            Iterator<String> fileItr = value.iterator();
                            File uploadFile = null;
                            while (fileItr.hasNext()) { //Allows us to upload multiple files in the same form parameter

                                String file = fileItr.next();
                                uploadFile = new File(file);

                                // A missing file aborts the whole request with code -111, even if
                                // earlier parts were already streamed.
                                if (!uploadFile.exists()) {
                                    throw new CommunicationException(-111, "File not found. FilePath : " + file);
                                }

                                requestStream.writeBytes("------WebKitFormBoundaryK4r0160fYOQ9jDYi\r\n");
                                requestStream.writeBytes(
                                    "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + uploadFile.getName() + "\"\r\n");
                                requestStream.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(uploadFile.getName()) + "\r\n");
                                requestStream.writeBytes("Content-Transfer-Encoding: binary\r\n");
                                requestStream.writeBytes("\r\n");
                                requestStream.flush();

                                buffer = new byte[1024];
                                int length = -1;

                                inFile = new FileInputStream(uploadFile);

                                try {

                                    while ((length = inFile.read(buffer)) != -1) {
                                        requestStream.write(buffer, 0, length);
                                    }

                                    requestStream.writeBytes("\r\n");
                                    requestStream.flush();
                                } finally {
                                    NetworkUtils.close(inFile);
                                }
                            }
                        }

                    }

                    // Uploading images
                    if (imageParams != null && !imageParams.isEmpty()) {

                        Set<String> keys = imageParams.keySet();
                        Iterator<String> keyItr = keys.iterator();
                        String key = null;
                        Bitmap value = null;

                        while (keyItr.hasNext()) {

                            key = keyItr.next();
                            value = imageParams.get(key);

                            if (value == null) {
                                continue;
                            }

                            requestStream.writeBytes("------WebKitFormBoundaryK4r0160fYOQ9jDYi\r\n");
                            // Images are sent as "<key>.png", always PNG at quality 100.
                            requestStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + ".png\"\r\n");
                            requestStream.writeBytes("Content-Type: image/png\r\n");
                            requestStream.writeBytes("Content-Transfer-Encoding: binary\r\n");
                            requestStream.writeBytes("\r\n");
                            requestStream.flush();

                            // The PNG buffer reuses responseBytes. It is closed after each image
                            // and replaced before the response is read.
                            responseBytes = new ByteArrayOutputStream();
                            value.compress(Bitmap.CompressFormat.PNG, 100, responseBytes);

                            responseBytes.flush();
                            requestStream.write(responseBytes.toByteArray());

                            requestStream.writeBytes("\r\n");
                            requestStream.flush();
                            NetworkUtils.close(responseBytes);
                        }
                    }

                    // The closing delimiter ends the body with no trailing CRLF.
                    requestStream.writeBytes("------WebKitFormBoundaryK4r0160fYOQ9jDYi--");
                } else {

                    // This branch needs a non-null payload.
                    byte[] payloadByte = payload.getBytes(StandardCharsets.UTF_8);
                    FileLogger.debug(TAG, logResponseBody(urlConnection, payloadByte));

                    // The length is the UTF-8 byte count, not the character count. A payload of
                    // "é" is 1 character but 2 bytes. Fixed-length mode requires exactly this many
                    // bytes to be written.
                    urlConnection.setFixedLengthStreamingMode(payloadByte.length);
                    requestStream = new DataOutputStream(urlConnection.getOutputStream());
                    requestStream.write(payloadByte);
                }

                requestStream.flush();
                NetworkUtils.close(requestStream);
            }

            // getResponseCode sends the request if it has not gone yet. Every request property,
            // including the session headers set above, must be set before this point or before
            // getOutputStream, since both connect.
            int httpResponseCode = urlConnection.getResponseCode();
            FileLogger.debug(TAG, "process, HTTP Response code received : " + httpResponseCode);

            // A 401 aborts before any response header is stored, so a rejected request never
            // updates the session.
            if (httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new CommunicationException(401, null);
            } else {

                if (this instanceof BackendHttpRequest && isSessionAware()) {
                    ((BackendHttpRequest) this).onSessionHeaders(urlConnection.getHeaderFields());
                } else {
                    CommunicationService.config.applyHeaders(urlConnection.getHeaderFields());
                }
            }

            byte[] readData = new byte[1024];
            // getInputStream throws for error status codes, so the body of a 4xx or 5xx response
            // is read from the error stream instead.
            try {
                inFile = urlConnection.getInputStream();
            } catch (Exception e) {
                inFile = urlConnection.getErrorStream();
            }

            String encoding = "UTF-8";
            String contentType = urlConnection.getContentType();
            FileLogger.debug(TAG, "process, content type is  : " + contentType);

            // The charset runs from the last "charset=" to the end of the header.
            // "application/json; charset=utf-8" gives "utf-8". A name the platform does not know
            // falls back to the default charset below.
            if (!StringUtils2.isEmpty(contentType) && contentType.contains("charset=")) {
                encoding = contentType.substring(contentType.lastIndexOf("charset=") + 8);
            }

            if (StringUtils2.isEmpty(encoding)) {
                encoding = "UTF-8";
            }

            int len = -1;
            responseBytes = new ByteArrayOutputStream();

            while (inFile != null && (len = inFile.read(readData)) != -1) {
                responseBytes.write(readData, 0, len);
            }

            String response = null;

            try {
                response = responseBytes.toString(encoding);
            } catch (UnsupportedEncodingException uee) {
                FileLogger.warn(TAG, "process, Error parsing data with charset : " + encoding, uee);
                response = responseBytes.toString();
            }

            // The length is counted in characters. Only the log is cut, at 200000 characters; the
            // full bytes are still handed on.
            int responseSize = response.length();
            FileLogger.debug(TAG, "process, data length : " + responseSize);

            if (responseSize <= 200000) {
                FileLogger.debug(TAG, "process, data received : " + response);
            } else {
                FileLogger.debug(TAG, "process, data received (truncated) : " + response.substring(0, 200000));
            }

            // All status codes other than 401 are passed on here along with the raw bytes and the
            // charset. This method does no other status check.
            CommunicationService.config.handleResponse(this, httpResponseCode, responseBytes, encoding);
        } catch (MalformedURLException e) {

            FileLogger.error(TAG, "CommTask Exception", e);
            throw new CommunicationException(128, "URL is not proper.");
        } catch (UnknownHostException e) {

            FileLogger.error(TAG, "CommTask Exception", e);
            throw new CommunicationException(123, "");
        } catch (SocketTimeoutException e) {

            FileLogger.error(TAG, "CommTask Exception", e);
            throw new CommunicationException(122, "");
        } catch (InterruptedIOException e) {

            FileLogger.error(TAG, "CommTask Exception", e);
            throw new CommunicationException(124, "");
        } catch (IOException e) {

            FileLogger.error(TAG, "CommTask Exception", e);
            throw new CommunicationException(126, "");
        } catch (JsonParseException e) {

            FileLogger.error(TAG, "CommTask Exception", e);
            throw new CommunicationException(127, "");
        } finally {

            // The connection is disconnected on every path, including when an exception is thrown.
            NetworkUtils.close(inFile);
            NetworkUtils.close(requestStream);
            NetworkUtils.close(responseBytes);
            NetworkUtils.close(inFile);

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private HttpsURLConnection createPinnedConnection(String[] pinnedCertificates, URL url)
        throws IOException {

        if (!"https".equals(url.getProtocol())) {
            throw new IllegalArgumentException(
                "Attempt to construct pinned non-https connection!");
        }

        HttpsURLConnection uc = null;
        try {
            final TrustManager[] trustManagers = {
                new PinnedTrustManager(pinnedCertificates, "service-host.example", 0L)};
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, null);
            uc = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            uc.setSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // TLS contexts are treated as always available. If one is not, the AssertionError
            // escapes process without being converted to a CommunicationException.
            throw new AssertionError(e);
        }
        return uc;
    }

    /**
     * API to set the parameters while making a form data request.
     *
     * @return <code>HashMap</code> form parameters. Null if nothing is set.
     */
    public HashMap<String, String> getFormParams() {
        return null;
    }

    /**
     * API to set the images while making a form data request.
     *
     * @return <code>HashMap</code> image parameters. Null if nothing is set.
     */
    public HashMap<String, Bitmap> getImageParams() {
        return null;
    }

    /**
     * API to set the files to be uploaded.
     *
     * @return Returns the file paths per form parameter name. Null if nothing is set.
     */
    public HashMap<String, List<String>> getFileParams() {
        return null;
    }

    /**
     * Returns the value to be used while setting socket timeout on this connection. Subclasses can override this as
     * appropriate.
     *
     * @return Returns the timeout value in milliseconds.
     */
    protected int getTimeoutMillis() {
        return getTimeout();
    }

    protected int getTimeout() {
        return 30000;
    }

    protected void finishTask() {

        // The navigator state is saved after each successful task, but only while a user is set
        // and the state is SAVE_STATE.
        if (AppNavigator.getInstance().getUser() != null && AppNavigator.getInstance().getState() == AppNavigator.SAVE_STATE) {
            AppNavigator.getInstance().save();
        }

        if (!(isSessionAware() && this instanceof BackendHttpRequest)) {
            CommunicationService.config.onSyncStopped();
        }
    }

    /**
     * On an encoding failure this returns an empty string rather than a username parameter.
     */
    protected String getEncodedUserName() {
        try {
            return "username=" + URLEncoder.encode(userName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            FileLogger.error(TAG, "Unsupported Encoding", e);
        }

        return "";
    }

    public boolean shouldUsePinning(String url) {
        if (StringUtils2.isPinningEnabled()) {
            String[] pinnedCertificates = CommunicationService.config.getEnvironments();
            return pinnedCertificates != null && pinnedCertificates.length > 0;
        }
        return false;
    }

    public boolean isFormData() {
        return isMultipart();
    }

    public boolean isMultipart() {
        return false;
    }

    /**
     * Sub-classes should return true if they expect the payload to be parsed directly as the body of a HTTP request.
     *
     * @return Returns true if the payload should not be encoded.
     */
    public boolean usesRawBody() {
        return isJsonBody();
    }

    public boolean isJsonBody() {
        return false;
    }

    /**
     * A task that returns true is not queued again while one of its class is pending.
     */
    public boolean isSingleInstance() {
        return false;
    }

    public boolean isSessionAware() {
        return false;
    }

    public void onError(Exception e) {
        FileLogger.error(TAG, "Exception ", e);
        CommunicationService.config.onTaskError(this, e);
    }

    public static String logResponseBody(HttpURLConnection connection, byte[] body) {
        return "";
    }
}
