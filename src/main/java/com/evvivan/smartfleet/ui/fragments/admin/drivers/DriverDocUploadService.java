/*
 * Wraps the AWS S3 SDK for driver documents: it uploads through TransferUtility, deletes objects,
 * cancels transfers and builds time-limited download links. A single lazily created instance holds
 * the S3 client, authenticated through a Cognito identity pool, and the transfer utility. Each
 * upload's listener turns transfer states into ResultReceiver sends carrying the file, transfer id
 * and object key, and reports network waits as failures. Cancels and deletes run in order on one
 * background thread. Link requests run on another and answer through a Handler message.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers;

import org.joda.time.DateTime;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;

import app.BaseApplication;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AppUtils;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DriverDocUploadService {
	/**
	 * The bucket and region feed getBaseUrl, deletes and presigned links, so URLs built from
	 * getBaseUrl point into this bucket.
	 */
	private final String bucketName = "sample-user-documents";
	private final String region = Regions.US_WEST_2.getName();
	private final AmazonS3Client s3Client;
	private final TransferUtility transferUtility;
	private static DriverDocUploadService instance;
	/**
	 * Every upload's listener shares this field and reads it when each callback fires. So the last
	 * receiver passed to withResultReceiver gets the events of all active uploads.
	 */
	private ResultReceiver receiver;
	/**
	 * These single-thread pools are created when first needed. fileExecutor runs cancels and
	 * deletes in submission order; urlExecutor runs link lookups.
	 */
	private ExecutorService fileExecutor;
	private ExecutorService urlExecutor;

	/**
	 * Builds keys as "<customer>/<millis>_azud--<name>". The time keeps repeated uploads of the
	 * same file distinct. The name loses every character outside letters, digits and !_.*'()-, so
	 * "My Licence #2.pdf" becomes "MyLicence2.pdf".
	 */
	private String buildObjectKey(String fileName) {
		// Note: filename will be used to extract name to show to user.
		String key = UserManager.getLoginCustomerId("") + "/" + System.currentTimeMillis() + "_azud--";
		return key + fileName.replaceAll("[^a-zA-Z0-9!_.*'()-]+", "");
	}

	// S3 Object keys may be prefixed with subfolders.
	static String extractOriginalName(String key) {
		// Returns the text after the last "_azud--" by skipping its seven characters. With no
		// marker, lastIndexOf gives -1, so the result is the key minus its first six characters.
		return key.substring(key.lastIndexOf("_azud--") + 7);
	}

	/**
	 * The instance is created on the first call and then reused, so all callers share its receiver
	 * and executors.
	 */
	public static DriverDocUploadService getInstance() {
		if (instance == null) {
			instance = new DriverDocUploadService();
		}
		return instance;
	}

	/**
	 * Credentials come from the Cognito identity pool in us-west-2, and the transfer utility
	 * reuses this same client.
	 */
	private DriverDocUploadService() {
		String COGNITO_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";
		CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(BaseApplication.getAppContext(), COGNITO_POOL_ID,
				Regions.US_WEST_2);
		s3Client = new AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_WEST_2));
		transferUtility = TransferUtility.builder()
				.context(BaseApplication.getAppContext())
				.s3Client(s3Client)
				.build();
	}

	/**
	 * Returns at once. The queued task cancels the transfer, then removes its transfer record, and
	 * logs both results.
	 */
	public void cancelUpload(int id) {
		FileLogger.debug("DriverDocUploadService", "cancelUpload id " + id);
		if (fileExecutor == null) {
			fileExecutor = Executors.newFixedThreadPool(1);
		}
		fileExecutor.submit((new Runnable() {
			@Override
			public void run() {
				FileLogger.debug("DriverDocUploadService", "cancelUpload isCancelled " + transferUtility.cancel(id));
				FileLogger.debug("DriverDocUploadService", "cancelUpload isTransferRecDeleted " + transferUtility.deleteTransferRecord(id));
			}
		}));
	}

	/**
	 * Deletes asynchronously on fileExecutor. No result or error reaches the caller.
	 */
	public void deleteFile(String objectKey) {
		FileLogger.debug("DriverDocUploadService", "deleteFile key " + objectKey);
		if (fileExecutor == null) {
			fileExecutor = Executors.newFixedThreadPool(1);
		}
		fileExecutor.submit((new Runnable() {
			@Override
			public void run() {
				s3Client.deleteObject(bucketName, objectKey);
			}
		}));
	}

	public String getBaseUrl() {
		return "https://" + bucketName + ".s3." + region + ".amazonaws.com";
	}

	// Used to fetch files from AWS using a pre-signed URL.
	public String buildKeyPath(String url) {
		return UserManager.getLoginCustomerId("") + "/" + url.substring(url.lastIndexOf("/") + 1);
	}

	/***
	 * Fetches a pre-signed url for the file at the given url.
	 * The process is run on a background thread, and an update is sent to the supplied handler once url is generated.
	 *
	 * @param url the location of file that needs to be accessed
	 * @param messageHandler the handler that will receive the updated on urls generated.
	 */
	public void fetchPreSignedUrl(String url, final Handler messageHandler) {
		// Every reply uses what=1 and carries KEY_ORIGINAL_URL, so the handler can match each
		// answer to its request.
		final Message message = new Message();
		message.what = 1;
		final Bundle bundle = new Bundle();
		bundle.putString("KEY_ORIGINAL_URL", url);

		final String key = buildKeyPath(url);
		// A blank key is answered at once, on the calling thread, with FILE_EXITS set to false.
		if (AppUtils.isBlankString(key)) {
			bundle.putBoolean("FILE_EXITS", false);
			message.setData(bundle);
			messageHandler.sendMessage(message);
			return;
		}

		if (urlExecutor == null) {
			urlExecutor = Executors.newFixedThreadPool(1);
		}

		urlExecutor.submit(new Runnable() {
			@Override
			public void run() {
				String keyFinal = key;
				boolean hasFile = false;
				try {
					// A percent-encoded segment such as "a%20b.pdf" may not match as stored. The
					// decoded key "a b.pdf" is tried next and, if found, used for the link. If the
					// check throws, hasFile stays false.
					hasFile = s3Client.doesObjectExist(bucketName, key);
					if (!hasFile) { // try decoding the file name chars
						hasFile = s3Client.doesObjectExist(bucketName, Uri.decode(key));
						if (hasFile) { // using decoded key was correct, so update the key to be used.
							keyFinal = Uri.decode(key);
						}
					}
				} catch (Exception e) {
					FileLogger.error("DriverDocUploadService", "Error while checking file existence.", e);
				}
				bundle.putBoolean("FILE_EXITS", hasFile);

				if (hasFile) {
					java.net.URL preSignedUrl = null;
					try {
						GeneratePresignedUrlRequest presignedUrlRequest = new GeneratePresignedUrlRequest(bucketName, keyFinal);
						presignedUrlRequest.setMethod(HttpMethod.GET);
						// The link allows GET for two hours from now. If generating it throws,
						// FILE_EXITS is true but PRE_SIGNED_URL is absent.
						Date expiration = DateTime.now().plusHours(2).toDate();
						presignedUrlRequest.setExpiration(expiration);
						preSignedUrl = s3Client.generatePresignedUrl(presignedUrlRequest);

						bundle.putString("PRE_SIGNED_URL", preSignedUrl == null ? null : preSignedUrl.toString());
					} catch (Exception e) {
						FileLogger.error("DriverDocUploadService", "Error while getting pre-signed url.", e);
					}
				}
				message.setData(bundle);
				messageHandler.sendMessage(message);
			}
		});
	}


	/**
	 * Returns the singleton so the call can chain into uploadFile.
	 */
	public DriverDocUploadService withResultReceiver(ResultReceiver resultReceiver) {
		this.receiver = resultReceiver;
		return instance;
	}

	/**
	 * Starts the upload at once and returns its observer, whose key is docKey and whose id matches
	 * the "id" the listener reports.
	 */
	public TransferObserver uploadFile(final File file) {
		final String docKey = buildObjectKey(file.getName());
		// Sets up the library's network-loss handler with the app context before the transfer
		// begins.
		TransferNetworkLossHandler.getInstance(BaseApplication.getAppContext());
		TransferListener listener = new TransferListener() {
			@Override
			public void onStateChanged(final int id, TransferState state) {
				// COMPLETED, CANCELED and FAILED each send their own ordinal with the file, id and
				// docKey. IN_PROGRESS is only logged here, because progress is sent from
				// onProgressChanged.
				if (state == TransferState.COMPLETED) {
					FileLogger.debug("DriverDocUploadService", "uploadMedia onStateChanged COMPLETED " + file.getName());
					if (receiver != null) {
						Bundle data = new Bundle();
						data.putSerializable("file", file);
						data.putInt("id", id);
						data.putString("docKey", docKey);
						receiver.send(state.ordinal(), data);
					}
				} else if (state == TransferState.IN_PROGRESS) {
					FileLogger.debug("DriverDocUploadService", "File upload state IN_PROGRESS");
				} else if (state == TransferState.CANCELED) {
					FileLogger.error("DriverDocUploadService", "File upload state CANCELED " + file.getName());
					if (receiver != null) {
						Bundle data = new Bundle();
						data.putSerializable("file", file);
						data.putInt("id", id);
						data.putString("docKey", docKey);
						receiver.send(state.ordinal(), data);
					}
				} else if (state == TransferState.FAILED) {
					FileLogger.error("DriverDocUploadService", "File upload state FAILED for " + file.getName());
					if (receiver != null) {
						Bundle data = new Bundle();
						data.putSerializable("file", file);
						data.putInt("id", id);
						data.putString("docKey", docKey);
						receiver.send(state.ordinal(), data);
					}

				} else if (state == TransferState.WAITING_FOR_NETWORK) {
					FileLogger.error("DriverDocUploadService", "File upload state WAITING FOR NETWORK ");
					if (receiver != null) {
						cancelUpload(id);
						Bundle data = new Bundle();
						data.putSerializable("file", file);
						data.putInt("id", id);
						data.putString("docKey", docKey);
						receiver.send(TransferState.FAILED.ordinal(), data);
					}

				} else {
					FileLogger.error("DriverDocUploadService", "File upload state unknown " + state);
				}
			}

			@Override
			public void onProgressChanged(final int id, long bytesCurrent, long bytesTotal) {
				// Multiplies before dividing, in long arithmetic: 512 of 2048 bytes gives 25. A
				// zero or negative total gives 0.
				int percent = bytesTotal > 0 ? (int) (bytesCurrent * 100 / bytesTotal) : 0;
				Bundle data = new Bundle();
				data.putInt("id", id);
				data.putString("docKey", docKey);
				data.putInt("percent", percent);
				if (receiver != null) {
					receiver.send(TransferState.IN_PROGRESS.ordinal(), data);
				}
			}

			@Override
			public void onError(int id, Exception ex) {
				// Errors are only logged here. The receiver hears only of state changes and
				// progress.
				FileLogger.error("DriverDocUploadService", "onError uploading file", ex);
			}
		};

		// Uploads with empty metadata and no canned access control list, with the listener above
		// attached.
		return transferUtility.upload(bucketName, docKey, file, new ObjectMetadata(), null, listener);
	}
}
