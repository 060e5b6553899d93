/* Stand-in for the AWS Android SDK S3 module (com.amazonaws:aws-android-sdk-s3, not served by the registry): objects kept in memory per client; only the members the app calls. */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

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
    /**
     * An in-memory upload can end before a caller on another thread sets its listener (the app's picture upload
     * runs in the background): the listener then hears, on the main thread, the state it missed.
     */
    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
        TransferState now = state;
        if (listener != null && now != TransferState.WAITING) new Handler(Looper.getMainLooper()).post(() -> listener.onStateChanged(id, now));
    }
    public void cleanTransferListener() { listener = null; }

    void update(TransferState s, long transferred) {
        if (transferred != bytesTransferred) { bytesTransferred = transferred; TransferListener l = listener; if (l != null) l.onProgressChanged(id, transferred, bytesTotal); }
        if (s != state) { state = s; TransferListener l = listener; if (l != null) l.onStateChanged(id, s); }
    }

    void fail(Exception e) {
        TransferListener l = listener;
        if (l != null) l.onError(id, e);
        update(TransferState.FAILED, bytesTransferred);
    }
}
