/* Stand-in for the AWS Android SDK S3 module (com.amazonaws:aws-android-sdk-s3, not served by the registry): objects kept in memory per client; only the members the app calls. */
package com.amazonaws.services.s3.model;

import com.amazonaws.HttpMethod;

import java.util.Date;

public class GeneratePresignedUrlRequest {
    private final String bucketName;
    private final String key;
    private HttpMethod method;
    private Date expiration;

    public GeneratePresignedUrlRequest(String bucketName, String key) { this(bucketName, key, HttpMethod.GET); }
    public GeneratePresignedUrlRequest(String bucketName, String key, HttpMethod method) { this.bucketName = bucketName; this.key = key; this.method = method; }

    public String getBucketName() { return bucketName; }
    public String getKey() { return key; }
    public HttpMethod getMethod() { return method; }
    public void setMethod(HttpMethod method) { this.method = method; }
    public Date getExpiration() { return expiration; }
    public void setExpiration(Date expiration) { this.expiration = expiration; }
}
