/*
 * Validates an audio file and reports it to a SenderCallback, either directly or after copying a
 * content URI into the cache. Unreadable or empty input is reported with code 2. A file over the
 * limit is reported with code 1. Otherwise onReady receives JSON holding the duration read from
 * the file's metadata.
 */
package app.attachment;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.utils.FileUtils;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.VideoMetadataRetriever;

import java.io.File;
import java.util.Hashtable;

public class VoiceSenderUtils {

	public static void sendAudioFromUri(Context c, Uri audioUri, String mimeType, int maxSizeMb,
			Sender.SenderCallback callback) {
		// A failed copy is reported with code 2 and a null file.
		Hashtable hs = FileUtils.copyUriToCache(c, audioUri);
		if (hs == null) {
			if (callback != null) {
				callback.onError(2, audioUri, null);
			}

			return;
		}

		String filePath = (String) hs.get("path");
		if (AppUtils.isBlankString(filePath)) {
			if (callback != null) {
				callback.onError(2, audioUri, null);
			}
			FileLogger.debug("VoiceSenderUtils", "sendAudioMessage empty path");
			return;
		}

		sendAudioFile(audioUri, c, new File(filePath), mimeType, maxSizeMb, callback);
	}

	public static void sendAudioFile(Uri audioUri, Context c, File file, String mimeType, int maxSizeMb,
			Sender.SenderCallback callback) {
		if (file == null || !file.exists() || !file.canRead() || file.length() <= 0) {
			if (callback != null) {
				callback.onError(2, audioUri, file);
			}

			FileLogger.debug("VoiceSenderUtils", "sendAudioMessage file not readable");
			return;
		}
		// The limit is in bytes: 25 MB allows up to 26,214,400 bytes.
		if (file.length() > maxSizeMb * 1024 * 1024L) {
			if (callback != null) {
				callback.onError(1, audioUri, file);
			}

			FileLogger.debug("VoiceSenderUtils", "Audio file size of " + file.length() +
					" bytes exceeds the current max limit of " + maxSizeMb + " MB");
			return;
		}

		long audioLength = 0;
		// Unlike the video path, there is no frame check; a missing duration becomes 0, and a
		// non-numeric one throws NumberFormatException.
		try (VideoMetadataRetriever retriever = new VideoMetadataRetriever()) {
			retriever.setDataSource(file.getPath());

			String lengthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			audioLength = (lengthStr != null) ? Long.parseLong(lengthStr) : 0;
		}

		if (callback != null) {
			callback.onReady(audioUri, file, mimeType, buildAudioInfo(audioLength));
		}
	}

	private static String buildAudioInfo(long length) {
		// A duration of 4200 gives {"duration":4200}.
		return "" +
				"{\"duration\":" + length + "}";
	}
}
