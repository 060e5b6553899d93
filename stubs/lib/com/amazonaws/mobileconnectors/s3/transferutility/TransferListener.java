/* Stand-in for the AWS Android SDK S3 module (com.amazonaws:aws-android-sdk-s3, not served by the registry): objects kept in memory per client; only the members the app calls. */
package com.amazonaws.mobileconnectors.s3.transferutility;

public interface TransferListener {
    void onStateChanged(int id, TransferState state);
    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);
    void onError(int id, Exception ex);
}
