/* Stand-in for the AWS Android SDK S3 module (com.amazonaws:aws-android-sdk-s3, not served by the registry): objects kept in memory per client; only the members the app calls. */
package com.amazonaws.services.s3.model;

import java.util.HashMap;
import java.util.Map;

public class ObjectMetadata {
    private final Map<String, String> userMetadata = new HashMap<>();
    private String contentType;
    private long contentLength;

    public void setContentType(String contentType) { this.contentType = contentType; }
    public String getContentType() { return contentType; }
    public void setContentLength(long contentLength) { this.contentLength = contentLength; }
    public long getContentLength() { return contentLength; }
    public void addUserMetadata(String key, String value) { userMetadata.put(key, value); }
    public Map<String, String> getUserMetadata() { return userMetadata; }
}
