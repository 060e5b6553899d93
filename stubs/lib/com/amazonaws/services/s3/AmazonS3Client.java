/* Stand-in for the AWS Android SDK S3 module (com.amazonaws:aws-android-sdk-s3, not served by the registry): objects kept in memory per client; only the members the app calls.
   Signed links go to the region's S3 host; over plain HTTP when the S3_ENDPOINT setting (system property) names an object store
   that takes this JVM's requests to that host. */
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AmazonS3Client {
    private final AWSCredentialsProvider credentialsProvider;
    private final Region region;
    private final Map<String, byte[]> objects = new HashMap<>();
    private String endpoint;

    public AmazonS3Client(AWSCredentialsProvider credentialsProvider, Region region) {
        this.credentialsProvider = credentialsProvider;
        this.region = region;
    }

    /** Base URL of the object store, e.g. a local stand-in server; by default the region's S3 host. */
    public void setEndpoint(String endpoint) { this.endpoint = endpoint; }

    public Region getRegion() { return region; }

    public synchronized void putObject(String bucketName, String key, byte[] content, ObjectMetadata metadata) {
        objects.put(bucketName + "/" + key, content.clone());
    }

    public synchronized byte[] getObjectBytes(String bucketName, String key) {
        byte[] b = objects.get(bucketName + "/" + key);
        return b == null ? null : b.clone();
    }

    public synchronized boolean doesObjectExist(String bucketName, String objectName) {
        return objects.containsKey(bucketName + "/" + objectName);
    }

    public synchronized void deleteObject(String bucketName, String key) {
        objects.remove(bucketName + "/" + key);
    }

    public URL generatePresignedUrl(GeneratePresignedUrlRequest request) {
        String base = endpoint != null ? endpoint + "/" + request.getBucketName()
                : (System.getProperty("S3_ENDPOINT") != null ? "http://" : "https://") + request.getBucketName() + ".s3." + (region == null ? "us-east-1" : region.getName()) + ".amazonaws.com";
        long expires = request.getExpiration() == null ? 900 : Math.max(0, (request.getExpiration().getTime() - System.currentTimeMillis()) / 1000);
        try {
            return new URL(base + "/" + request.getKey() + "?X-Amz-Expires=" + expires + "&X-Amz-Method=" + request.getMethod());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
