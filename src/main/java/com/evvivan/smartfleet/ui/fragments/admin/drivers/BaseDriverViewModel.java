/*
 * Tracks a driver's document uploads to S3 and reports them to the UI through one LiveData stream.
 * startUpload passes a file to DriverDocUploadService. It then records the object key as pending,
 * along with its observer, local file and public URL, and posts an event. A shared ResultReceiver
 * moves each key from pending to uploaded or failed as transfer states arrive. clearFailed,
 * removeUpload, retryUpload and cancelAll undo that bookkeeping and ask the service to cancel
 * unfinished transfers or delete stored objects. The time zone helpers resolve a zone id to a
 * name, first from the local database and then from Java's own display names.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.TimeZoneInfo;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.utility.AppUtils;

import database.DatabaseManager;

import java.util.TimeZone;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class BaseDriverViewModel extends ViewModel {
	/**
	 * Every upload change is posted here. The status is a TransferState ordinal forwarded by the
	 * receiver, or 999 from startUpload. The extras always carry "docKey".
	 */
	public MutableLiveData<UploadEvent> uploadStatus = new MutableLiveData<>();
	protected UserInfo driver;
	protected List<String> fileUrls;
	/**
	 * These sets are created lazily, so each may be null until it is first used. The receiver
	 * removes a key from pending when it adds that key to uploaded or failed.
	 */
	private Set<String> failedKeys;
	private Set<String> uploadedKeys;
	private Set<String> pendingKeys;
	/**
	 * Both maps are keyed by S3 object key and filled in startUpload. retryUpload drops the old
	 * entries for a key before it uploads again.
	 */
	private Map<String, TransferObserver> observers;
	private Map<String, File> files;
	/**
	 * One receiver is built on the first upload and reused, so every upload reports through the
	 * same callback. A Handler built without a Looper binds to the calling thread's Looper, so the
	 * callbacks run on that thread.
	 */
	private ResultReceiver receiver;

	public void startUpload(File file, int serialNo) {
		if (receiver == null) {
			receiver = new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					FileLogger.debug("BaseDriverViewModel", "Received upload status " + resultCode + " for resultData " + resultData);
					String docKey = resultData.getString("docKey");
					// A completed key is recorded as uploaded and removed from pending.
					// IN_PROGRESS events carry a "percent" and are passed on unchanged.
					if (resultCode == TransferState.COMPLETED.ordinal()) {
						if (uploadedKeys == null) {
							uploadedKeys = new HashSet<>();
						}
						uploadedKeys.add(docKey);
						if (pendingKeys != null) {
							pendingKeys.remove(docKey);
						}
						uploadStatus.postValue(new UploadEvent(resultCode, resultData));
					} else if (resultCode == TransferState.IN_PROGRESS.ordinal()) {
						uploadStatus.postValue(new UploadEvent(resultCode, resultData));
					} else if (resultCode == TransferState.CANCELED.ordinal() || resultCode == TransferState.FAILED.ordinal()) {
						// A key is counted as failed only if it is still pending. So a cancel that
						// arrives after removeUpload or cancelAll has dropped the key does not
						// reappear in failedKeys. The event is posted either way.
						if (pendingKeys.contains(docKey)) {
							if (failedKeys == null) {
								failedKeys = new HashSet<>();
							}
							failedKeys.add(docKey);
							if (pendingKeys != null) {
								pendingKeys.remove(docKey);
							}
						}
						uploadStatus.postValue(new UploadEvent(resultCode, resultData));
					}
				}
			};
		}
		// Passing the receiver each time re-attaches it to the singleton service, whose listeners
		// read it when they fire. The returned key has the form
		// "<customer>/<millis>_azud--<name>".
		TransferObserver observer = DriverDocUploadService.getInstance().withResultReceiver(receiver).uploadFile(file);
		String docKey = observer.getKey();
		if (fileUrls == null) {
			fileUrls = new ArrayList<>();
		}
		if (pendingKeys == null) {
			pendingKeys = new HashSet<>();
		}
		if (observers == null) {
			observers = new HashMap<>();
		}
		if (files == null) {
			files = new HashMap<>();
		}
		pendingKeys.add(docKey);
		observers.put(docKey, observer);
		files.put(docKey, file);
		String doc = DriverDocUploadService.getInstance().getBaseUrl() + "/" + docKey;
		fileUrls.add(doc);
		Bundle extras = new Bundle();
		extras.putString("docKey", docKey);
		extras.putSerializable("file", file);
		extras.putInt("index", serialNo);
		extras.putInt("id", observer.getId());
		// Announces the new upload with its key, file, serial index and transfer id before any
		// transfer callback arrives.
		uploadStatus.postValue(new UploadEvent(999, extras));
	}


	/**
	 * For each failed key, an unfinished transfer is canceled; otherwise the stored object is
	 * deleted. The key's URL is then removed from fileUrls, while its observers and files entries
	 * are kept.
	 */
	public void clearFailed() {
		if (failedKeys != null) {
			for (String key : failedKeys) {
				TransferObserver observer = observers.get(key);
				if (observer != null && observer.getState() != TransferState.COMPLETED) {
					DriverDocUploadService.getInstance().cancelUpload(observer.getId());
				} else {
					DriverDocUploadService.getInstance().deleteFile(key);
				}
				String doc = DriverDocUploadService.getInstance().getBaseUrl() + "/" + key;
				fileUrls.remove(doc);
			}
			failedKeys.clear();
		}

	}

	/**
	 * Returns false when the key has no observer here. An unfinished transfer is canceled and its
	 * key is dropped from pending and failed. A completed one has its S3 object deleted and leaves
	 * uploadedKeys. The URL is removed by string equality, so it must match the stored string
	 * exactly.
	 */
	public boolean removeUpload(String key, String url) {
		TransferObserver observer = observers == null ? null : observers.get(key);
		if (observer != null && observer.getState() != TransferState.COMPLETED) {
			DriverDocUploadService.getInstance().cancelUpload(observer.getId());
			fileUrls.remove(url);
			if (pendingKeys != null) {
				pendingKeys.remove(key);
			}
			if (failedKeys != null) {
				failedKeys.remove(key);
			}
			return true;
		} else if (observer != null) {
			fileUrls.remove(url);
			DriverDocUploadService.getInstance().deleteFile(key);
			uploadedKeys.remove(key);
			return true;
		}
		return false;
	}

	/**
	 * Looks up the zone's name in the local TimeZoneInfo table by Java zone id. Single quotes are
	 * doubled so an id containing an apostrophe stays inside the quoted value. Returns the first
	 * matching row's name, or null when no row matches.
	 */
	@Nullable
	public String findTimeZoneName(String tzName) {
		List<?> result = DatabaseManager.getInstance().query(TimeZoneInfo.class,
				"JAVA_TZ_ID='" + (tzName == null ? null : tzName.replace("'", "''")) + "'");
		if (result.size() == 0) {
			return null;
		} else {
			TimeZoneInfo timeZoneInfo = (TimeZoneInfo) result.get(0);
			return timeZoneInfo.getName();
		}
	}

	public List<String> getFileUrls() {
		return fileUrls;
	}

	public Set<String> getFailedKeys() {
		return failedKeys;
	}

	public UserInfo getDriver() {
		return driver;
	}

	/**
	 * Returns null for a blank id. Otherwise it returns Java's long display name in US English,
	 * e.g. "America/Los_Angeles" gives "Pacific Standard Time". TimeZone.getTimeZone maps an
	 * unknown id to GMT, giving "Greenwich Mean Time".
	 */
	@Nullable
	public String getTimeZoneDisplayName(String tzName) {
		if (!AppUtils.isBlankString(tzName)) {
			TimeZone tz = TimeZone.getTimeZone(tzName);
			return tz.getDisplayName(Locale.US);
		} else {
			return null;
		}
	}

	public Map<String, TransferObserver> getObservers() {
		return observers;
	}

	public Map<String, File> getFiles() {
		return files;
	}

	/**
	 * Prefers the database name and falls back to the Java display name when that name is null or
	 * blank.
	 */
	public String resolveTimeZoneName(String timeZoneName) {
		String value = findTimeZoneName(timeZoneName);
		if (AppUtils.isBlankString(value)) {
			value = getTimeZoneDisplayName(timeZoneName);
		}
		return value;
	}

	public Set<String> getUploadedKeys() {
		return uploadedKeys;
	}

	public Set<String> getPendingKeys() {
		return pendingKeys;
	}

	public boolean hasFailedUploads() {
		return failedKeys != null && failedKeys.size() > 0;
	}

	public boolean hasPendingUploads() {
		return pendingKeys != null && pendingKeys.size() > 0;
	}

	public void observeUploadStatus(LifecycleOwner owner, Observer<UploadEvent> observer) {
		this.uploadStatus.observe(owner, observer);
	}

	public void clearUploaded() {
		if (uploadedKeys != null) {
			uploadedKeys.clear();
		}
	}

	/**
	 * Drops the failed key's URL, observer and file, then starts a fresh upload. The service
	 * builds each key from the current time, so the retried file gets a new key and URL.
	 * failedKeys and the other collections must already exist from an earlier failed upload.
	 */
	public void retryUpload(File file, int serialNum, String key, String url) {
		failedKeys.remove(key);
		fileUrls.remove(url);
		observers.remove(key);
		files.remove(key);
		startUpload(file, serialNum);
	}

	/**
	 * Rolls back every tracked upload. Pending and failed keys are canceled if unfinished, or else
	 * deleted from S3, and uploaded keys are deleted; all three sets are then cleared. fileUrls,
	 * observers and files are left unchanged.
	 */
	public void cancelAll() {
		if (pendingKeys != null) {
			for (String key : pendingKeys) {
				TransferObserver observer = observers.get(key);
				if (observer != null && observer.getState() != TransferState.COMPLETED) {
					DriverDocUploadService.getInstance().cancelUpload(observer.getId());
				} else {
					DriverDocUploadService.getInstance().deleteFile(key);
				}
			}
			pendingKeys.clear();
		}
		if (failedKeys != null) {
			for (String key : failedKeys) {
				TransferObserver observer = observers.get(key);
				if (observer != null && observer.getState() != TransferState.COMPLETED) {
					DriverDocUploadService.getInstance().cancelUpload(observer.getId());
				} else {
					DriverDocUploadService.getInstance().deleteFile(key);
				}
			}
			failedKeys.clear();
		}

		if (uploadedKeys != null) {
			for (String key : uploadedKeys) {
				DriverDocUploadService.getInstance().deleteFile(key);
			}
			uploadedKeys.clear();
		}
	}

	public void setDriver(UserInfo driver) {
		this.driver = driver;
	}

	public static class UploadEvent {
		public int status;
		public Bundle extras;

		public UploadEvent(int status, Bundle extras) {
			this.status = status;
			this.extras = extras;
		}
	}
}
