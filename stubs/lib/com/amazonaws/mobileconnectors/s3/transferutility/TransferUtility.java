/* Stand-in for the AWS Android SDK S3 module (com.amazonaws:aws-android-sdk-s3, not served by the registry): objects kept in memory per client; only the members the app calls. */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/** Uploads run on a background thread; listeners hear of progress and state on the main thread. */
public class TransferUtility {
    private static final AtomicInteger IDS = new AtomicInteger(1);
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Transfer records live only in these static in-memory maps, so they are lost when the process
     * ends; the SDK keeps its transfer records in a SQLite database that outlasts a restart.
     */
    private static final Map<Integer, TransferObserver> RECORDS = new ConcurrentHashMap<>();
    private static final Map<Integer, Future<?>> RUNNING = new ConcurrentHashMap<>();
    private final AmazonS3Client s3;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    TransferUtility(AmazonS3Client s3, Context context) { this.s3 = s3; this.context = context; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private AmazonS3Client s3;
        private Context context;
        public Builder context(Context context) { this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context; return this; }
        public Builder s3Client(AmazonS3Client s3) { this.s3 = s3; return this; }
        public TransferUtility build() {
            if (s3 == null) throw new IllegalArgumentException("AmazonS3 client is required please set using .s3Client(yourClient)");
            if (context == null) throw new IllegalArgumentException("Context is required please set using .context(applicationContext)");
            return new TransferUtility(s3, context);
        }
    }

    public TransferObserver upload(String bucket, String key, File file) { return upload(bucket, key, file, new ObjectMetadata(), null, null); }

    public TransferObserver upload(String bucket, String key, File file, ObjectMetadata metadata, Object cannedAcl, TransferListener listener) {
        if (file == null || file.isDirectory() || !file.exists()) throw new IllegalArgumentException("Invalid file: " + file);
        final int id = IDS.getAndIncrement();
        final TransferObserver observer = new TransferObserver(id, bucket, key, file.getAbsolutePath(), file.length());
        observer.setTransferListener(listener);
        RECORDS.put(id, observer);
        RUNNING.put(id, EXECUTOR.submit(() -> {
            main.post(() -> observer.update(TransferState.IN_PROGRESS, 0));
            try {
                // The whole file is read into memory and stored with a single putObject call; the
                // SDK streams the file and splits large uploads into multipart parts.
                byte[] bytes = Files.readAllBytes(file.toPath());
                if (Thread.currentThread().isInterrupted()) return;
                s3.putObject(bucket, key, bytes, metadata);
                main.post(() -> observer.update(TransferState.COMPLETED, bytes.length));
            } catch (Exception e) {
                main.post(() -> observer.fail(e));
            } finally {
                RUNNING.remove(id);
            }
        }));
        return observer;
    }

    public TransferObserver getTransferById(int id) { return RECORDS.get(id); }

    public boolean cancel(int id) {
        TransferObserver o = RECORDS.get(id);
        if (o == null) return false;
        Future<?> f = RUNNING.remove(id);
        if (f != null) f.cancel(true);
        main.post(() -> o.update(TransferState.CANCELED, o.getBytesTransferred()));
        return true;
    }

    public boolean deleteTransferRecord(int id) {
        cancel(id);
        return RECORDS.remove(id) != null;
    }
}
