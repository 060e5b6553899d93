/* Stand-in for the AWS Android SDK S3 module (com.amazonaws:aws-android-sdk-s3, not served by the registry): objects kept in memory per client; only the members the app calls. */
package com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferObserver {
    private final int id;
    private final String bucket, key, filePath;
    private volatile TransferState state = TransferState.WAITING;
    private volatile long bytesTransferred, bytesTotal;
    private volatile TransferListener listener;

    TransferObserver(int id, String bucket, String key, String filePath, long bytesTotal) {
        this.id = id; this.bucket = bucket; this.key = key; this.filePath = filePath; this.bytesTotal = bytesTotal;
    }

    public int getId() { return id; }
    public String getBucket() { return bucket; }
    public String getKey() { return key; }
    public String getAbsoluteFilePath() { return filePath; }
    public TransferState getState() { return state; }
    public long getBytesTransferred() { return bytesTransferred; }
    public long getBytesTotal() { return bytesTotal; }
    public void setTransferListener(TransferListener listener) { this.listener = listener; }
    public void cleanTransferListener() { listener = null; }

    void update(TransferState s, long transferred) {
        TransferListener l = listener;
        if (transferred != bytesTransferred) { bytesTransferred = transferred; if (l != null) l.onProgressChanged(id, transferred, bytesTotal); }
        if (s != state) { state = s; if (l != null) l.onStateChanged(id, s); }
    }

    void fail(Exception e) {
        TransferListener l = listener;
        if (l != null) l.onError(id, e);
        update(TransferState.FAILED, bytesTransferred);
    }
}
