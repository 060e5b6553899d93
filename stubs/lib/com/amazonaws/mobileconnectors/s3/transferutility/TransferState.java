/* Stand-in for the AWS Android SDK S3 module (com.amazonaws:aws-android-sdk-s3, not served by the registry): objects kept in memory per client; only the members the app calls. */
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    WAITING, IN_PROGRESS, PAUSED, RESUMED_WAITING, COMPLETED, CANCELED, FAILED, WAITING_FOR_NETWORK,
    PART_COMPLETED, PENDING_CANCEL, PENDING_PAUSE, PENDING_NETWORK_DISCONNECT, UNKNOWN
}
