/*
 * Records a voice message with MediaRecorder into an m4a cache file and hands the result to
 * VoiceSenderUtils. The caller runs requestPermission, then prepareRecorder, then startRecording.
 * Calling start() stops the recording and sends it, and discardRecording() cancels it and deletes
 * the file. The recorder and the recording flag are shared by all these methods. filePath survives
 * recreation through saveState and restoreState.
 */
package app.attachment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.sendbird.utils.ChatUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppSettings;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

public class VoiceSender extends Sender {

	private final WeakReference fragmentRef;
	private MediaRecorder recorder;
	/**
	 * Absolute path of the current cache file, set by prepareRecorder or restoreState; it is never
	 * cleared after sending.
	 */
	private final AtomicReference filePath = new AtomicReference<>(null);
	/**
	 * True only between a successful recorder.start() and a stop, discard, release or recorder
	 * error.
	 */
	private boolean recording = false;

	public VoiceSender(String title, Integer icon, Fragment fragment, SenderCallback callback) {
		super(title, icon, callback);
		this.fragmentRef = new WeakReference(fragment);
	}

	@Override
	public void dismiss() {
	}

	@Override
	public boolean isEnabled() {
		// Also hidden on devices without a microphone.
		return super.isEnabled() && getContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 401 matches the code used by requestPermission. A granted result does nothing further
		// here; recording is not started.
		if (requestCode == 401) {
			FileLogger.debug("SBVoiceSender", "Recorder permission granted");
			// An empty result array counts as a denial.
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				if (((Fragment) fragmentRef.get())
						.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
					// permission denied, explain why it is needed
					AppNavigator.getInstance().showAlert(R.string.app_name, R.string.permission_recorder_explain,
							R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, true);
				} else {
					// permission denied with "Never Ask Again" prompt
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null);
							i.setData(uri);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							BaseApplication.getAppContext().startActivity(i);
						}
					};

					AppNavigator.getInstance()
							.showConfirm(R.string.permission_screen_denied_title,
									R.string.permission_recorder_blocked, R.string.ok, listener, R.string.cancel,
									null, true);
				}
			}
		}
	}

	@Override
	public void restoreState(Parcelable state) {
		if (state == null) {
			return;
		}

		// Reads the path under the same "audioFilePath" key that saveState writes.
		String filePath = ((Bundle) state).getString("audioFilePath");
		this.filePath.set(filePath);
	}

	@Override
	public Parcelable saveState() {
		String filePath = (String) this.filePath.get();
		if (filePath == null) {
			// Nothing is saved until prepareRecorder has chosen a file.
			return null;
		}

		Bundle bundle = new Bundle();
		bundle.putString("audioFilePath", filePath);
		return bundle;
	}

	@Override
	public boolean start() {
		// start() means stop and send, so it must follow startRecording; otherwise the recording
		// is discarded and an exception is thrown.
		if (!recording) {
			discardRecording();
			throw new IllegalStateException("No recorder to stop");
		}

		if (recorder == null) {
			recording = false;
			return false;
		}

		try {
			// stop() throws a RuntimeException when no valid audio was captured, for example when
			// stopped right after starting; the partial file is then deleted.
			recorder.stop();
		} catch (RuntimeException stopException) {
			discardRecording();
			return false;
		}

		// Size limit in megabytes, 25 when the setting is absent.
		int maxSizeMb = AppSettings.getInstance().getInt("attachment.size.msg", 25);
		// The same path is passed both as a URI and as a File.
		VoiceSenderUtils.sendAudioFile(Uri.parse((String) this.filePath.get()), this.getContext(),
				new File((String) this.filePath.get()),
				MimeTypeMap.getSingleton().getMimeTypeFromExtension("m4a"), maxSizeMb, this.callback);

		// Releases the recorder but keeps the file, unlike discardRecording.
		releaseRecorder();
		return true;
	}

	/**
	 * Discards an ongoing recording.
	 */
	public void discardRecording() {
		// Acts only while a recorder exists, so after releaseRecorder the sent file is not
		// deleted.
		if (recorder != null) {
			recorder.reset();
			recorder.release();
			recorder = null;
			recording = false;

			if (filePath.get() != null) {
				File file = new File((String) this.filePath.get());
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Release the resources held by MediaRecorder.
	 */
	public void releaseRecorder() {
		if (recorder != null) {
			recorder.reset();
			recorder.release();
			recorder = null;
		}
		// The flag is cleared even when there was no recorder.
		recording = false;
	}

	/**
	 * Ask for permission to record audio.
	 * If permission has already been granted then return true.
	 */
	public boolean requestPermission() {
		if (PermissionUtils.hasPermission(Manifest.permission.RECORD_AUDIO)) {
			return true;
		} else {
			((Fragment) fragmentRef.get()).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
					401);
			// false means a permission request is pending; the answer arrives in
			// onRequestPermissionsResult.
			return false;
		}
	}

	/**
	 * Prepare recorder for starting recording.
	 */
	public boolean prepareRecorder() {
		try {
			recorder = new MediaRecorder();

			recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mediaRecorder, int what, int extra) {
					// A recorder error resets the recorder but keeps the object, so recorder stays
					// non-null.
					recorder.reset();
					recording = false;
				}
			});

			// MediaRecorder needs this order: source, then output format, then encoder, then
			// output file, then prepare.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

			File cacheFile = ChatUtils.createCacheFile("m4a");
			// Without a cache file the new recorder is released and no path is recorded.
			if (cacheFile == null) {
				releaseRecorder();
				return false;
			}

			// Set before prepare so that discardRecording can delete the file if preparation
			// fails.
			filePath.set(cacheFile.getAbsolutePath());

			recorder.setOutputFile((cacheFile.getAbsolutePath()));

			recorder.prepare();

			return true;
		} catch (IOException e) {
			FileLogger.debug("SBVoiceSender", "Recorder prepare failed: " + e.getMessage());
			discardRecording();
			return false;
		}
	}

	/**
	 * Start the recorder
	 */
	public void startRecording() {
		// Starting twice discards the recording and throws.
		if (recording) {
			discardRecording();
			throw new IllegalStateException("Recorder already started");
		}

		if (recorder == null) {
			// Returns quietly when prepareRecorder was not called or failed.
			return;
		}

		try {
			recorder.start();
			recording = true;
		} catch (IllegalStateException stateException) {
			// A failed start discards the recorder and its file, leaving recording false.
			discardRecording();
		}
	}

}
