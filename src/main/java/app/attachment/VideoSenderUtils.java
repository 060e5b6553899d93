/*
 * Validates a video file and reports it to a SenderCallback, either directly or after copying a
 * content URI into the cache. Checks run in order: readability, then the size limit in megabytes,
 * then the metadata read. Only the duration reaches the JSON passed to onReady.
 */
package app.attachment;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import app.AppNavigator;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.utils.FileUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.VideoMetadataRetriever;

import java.io.File;
import java.util.Hashtable;

/**
 * Checks a video file and reports it through the callback: onError with code 2 when unreadable, 1
 * when too large, otherwise onReady with JSON info.
 */
public class VideoSenderUtils {

	/**
	 * The callback may be null, in which case the checks run and only log.
	 */
	public static void sendVideoFile(Context c, Uri videoUri, File videoFile, String mimeType, int maxSizeMb,
			Sender.SenderCallback callback) {
		if (videoFile == null || !videoFile.exists() || !videoFile.canRead() || videoFile.length() <= 0) {
			if (callback != null) {
				callback.onError(2, videoUri, videoFile);
			}

			FileLogger.debug("VideoSenderUtils", "sendVideoFile file not readable");
			return;
		}
		// The limit is in bytes: a maxSizeMb of 25 gives 26,214,400, so a file of 26,214,401 bytes
		// is reported with code 1.
		if (videoFile.length() > maxSizeMb * 1024 * 1024L) {
			if (callback != null) {
				callback.onError(1, videoUri, videoFile);
			}

			FileLogger.debug("VideoSenderUtils", "Video file size of " + videoFile.length() +
					" bytes exceeds the current max limit of " + maxSizeMb + " MB");
			return;
		}

		int rotation = 0;
		int width = 0, height = 0;
		long videoLength = 0;
		// try-with-resources closes the retriever, even when the exception below is thrown.
		try (VideoMetadataRetriever retriever = new VideoMetadataRetriever()) {
			retriever.setDataSource(videoFile.getPath());

			// With no decodable frame an error message is shown and an IllegalArgumentException
			// propagates, so neither onError nor onReady is called.
			if (retriever.getFrameAtTime() == null) {
				AppNavigator.getInstance().showMessage(c.getString(R.string.error),
						c.getString(R.string.video_attachment_error));
				throw new IllegalArgumentException("Cannot read video file");
			} else {
				String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
				String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				String lengthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

				// Missing metadata becomes 0; a non-numeric value throws NumberFormatException.
				width = (widthStr != null) ? Integer.parseInt(widthStr) : 0;
				height = (heightStr != null) ? Integer.parseInt(heightStr) : 0;
				videoLength = (lengthStr != null) ? Long.parseLong(lengthStr) : 0;

				String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

				if (!TextUtils.isEmpty(rotationStr)) {
					// Maps 0, 90, 180 and 270 degrees to 0, 2, 1 and 3; any other value leaves
					// rotation at 0.
					switch (rotationStr.trim()) {
						case "0":
							rotation = 0;
							break;
						case "90":
							rotation = 2;
							break;
						case "180":
							rotation = 1;
							break;
						case "270":
							rotation = 3;
							break;
					}
				}
			}
		}

		if (callback != null) {
			callback.onReady(videoUri, videoFile, mimeType, buildVideoInfo(rotation, width, height, videoLength));
		}
	}

	/**
	 * Builds video info in JSON format; only the duration is included.
	 */
	private static String buildVideoInfo(int rotation, int width, int height, long videoLength) {
		// A duration of 12345 gives {"duration":12345}.
		String videoInfo = "" +
				"{\"duration\":" + videoLength + "}";

		FileLogger.debug("VideoSenderUtils", "Creating video info: " + videoInfo);
		return videoInfo;
	}

	public static void sendVideoFromUri(Context c, Uri videoUri, String mimeType, int maxSizeMb,
			Sender.SenderCallback callback) {
		Hashtable hs = FileUtils.copyUriToCache(c, videoUri);
		// A failed copy is reported with code 2 and a null file.
		if (hs == null) {
			if (callback != null) {
				callback.onError(2, videoUri, null);
			}

			return;
		}

		// The copied file's location is read from the "path" entry.
		String filePath = (String) hs.get("path");
		if (AppUtils.isBlankString(filePath)) {
			if (callback != null) {
				callback.onError(2, videoUri, null);
			}

			FileLogger.debug("VideoSenderUtils", "sendVideoFile empty path");
			return;
		}

		sendVideoFile(c, videoUri, new File(filePath), mimeType, maxSizeMb, callback);
	}
}
