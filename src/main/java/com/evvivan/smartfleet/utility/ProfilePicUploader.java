/*
 * Uploads a profile picture file to an S3 bucket and deletes old pictures from it, using one
 * client built from Cognito cached credentials. Uploads go through the AWS transfer utility and
 * report either a URL or an error to a callback. Deletes run on a lazily created background
 * thread.
 */
package com.evvivan.smartfleet.utility;

import app.AppNavigator;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfilePicUploader {

    /**
     * Shared by uploads and deletes. It is bound to the US West 2 region, matching the credentials
     * provider.
     */
    private final AmazonS3Client s3Client;

    /**
     * Created by the first delete that has a non-blank key and reused afterwards. With one thread,
     * deletes run one at a time in the order they were submitted.
     */
    private ExecutorService executor;

    public ProfilePicUploader() {
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(app.BaseApplication.getAppContext(), "us-west-2:YOUR_IDENTITY_POOL_ID", Regions.US_WEST_2);
        s3Client = new AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_WEST_2));
    }

    /**
     * Blank keys are ignored. The delete runs off the calling thread and this method returns at
     * once; any exception is only logged.
     */
    public void deleteOldProfilePic(final String key, final DeleteCallback callback) {
        if (!Utils.isBlankString(key)) {
            if (executor == null) {
                executor = Executors.newFixedThreadPool(1);
            }
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        s3Client.deleteObject("sample-avatar-bucket", key);
                    } catch (Exception e) {
                        FileLogger.error("ProfilePicUploadTask", "Error in deleting old profile pic.",
                                e);
                    }
                }
            });

        }
    }

    public void uploadProfilePic(String userId, String fileName, final UploadCallback2 callback) {
        // The key prefix separates the production environment from all others.
        String tag = Utils.isProdEnvironment() ? "hubble/" : "newton/";

        // Appending the current time in milliseconds gives each upload its own key. For example,
        // user 42 at time 123456 gets the prefix followed by "42_123456".
        final String s3Key = tag + userId + "_" + System.currentTimeMillis();
        // Built before the upload starts and passed to onSuccess. It is derived from the key
        // alone, not read back from storage.
        final String url = "https://sample-avatar-bucket.storage.example/" + s3Key;

        TransferObserver observer = TransferUtility.builder().context(app.BaseApplication.getAppContext())
                .s3Client(s3Client).build().upload("sample-avatar-bucket", s3Key, new File(fileName));
        // Gets the network loss handler that the transfer utility uses to pause and resume
        // transfers when connectivity changes.
        TransferNetworkLossHandler.getInstance(app.BaseApplication.getAppContext());
        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED, CANCELED and FAILED are acted on; intermediate states are
                // ignored. On success only the callback runs, and progress is not hidden here.
                if (state == TransferState.COMPLETED) {
                    if (callback != null) {
                        callback.onSuccess(url);
                    }
                } else if (state == TransferState.CANCELED || state == TransferState.FAILED) {
                    AppNavigator.getInstance().hideProgress();
                    AppNavigator.getInstance().showErrorToast(R.string.unexpected_error_msg);

                    if (callback != null) {
                        callback.onFailure(new Exception("Transfer State : " + state.name()));
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            // Errors hide the progress indicator and show a toast before notifying the callback,
            // which may be null.
            @Override
            public void onError(int id, Exception ex) {
                AppNavigator.getInstance().hideProgress();
                AppNavigator.getInstance().showErrorToast(R.string.unexpected_error_msg);

                if (callback != null) {
                    callback.onFailure(ex);
                }
            }
        });
    }

    public interface DeleteCallback {
    }


    public interface UploadCallback2 {
        void onSuccess(String picUrl);

        void onFailure(Exception ex);
    }
}
