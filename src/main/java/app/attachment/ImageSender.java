package app.attachment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.utils.FileUtils;
import com.evvivan.smartfleet.utility.AppUtils;

import java.io.File;
import java.util.Hashtable;

/**
 * Utility functions to handle image file from {@link Uri}.
 *
 */
public class ImageSender {

    private static final String TAG = "ImageSenderUtils";


    /**
     * Extract absolute file path from uri of image file
     *
     * @param context: context
     * @param uri:     uri of image file
     * @return absolute path of file
     */
    private static String getPathFromUri(Context context, Uri uri) {
        String result;
        // Asks the content resolver for the DATA column to get a filesystem path without copying
        // the content.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        try {
            // With no cursor, the uri's own path is used. A uri parsed from a plain file path
            // yields that path unchanged.
            if (cursor == null) {
                result = uri.getPath();
            } else {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                // Only the first row is used.
                if (idx >= 0 && cursor.moveToFirst()) {
                    result = cursor.getString(idx);
                } else {
                    result = null;
                }
            }
        } finally {
            // Closed in finally so the cursor is released even when reading it throws.
            // That exception still reaches the caller.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Checks the image backed by a Uri and hands it to the callback, or reports an error
     * when it cannot be read or exceeds the size limit.
     * @param context the context of the app.
     * @param uri the uri.
     * @param mimeType the mime type of the image.
     * @param maxLimit the max size limit in MB of the image.
     * @param callback the callback.
     */
    public static void sendImageFromUri(Context context, Uri uri, String mimeType, int maxLimit, Sender.SenderCallback callback) {
        File file = null;
        String imagePath = getPathFromUri(context, uri);

        // The content is copied into the cache only when the direct path lookup gives no path.
        if (TextUtils.isEmpty(imagePath))
        {
            Hashtable hashtable = FileUtils.copyUriToCache(context, uri);
            if (hashtable == null) {
                if (callback != null) {
                    callback.onError(2, uri, null);
                }
                return;
            }

            imagePath = (String)hashtable.get("path");
            if (AppUtils.isBlankString(imagePath)) {
                if (callback != null) {
                    callback.onError(2, uri, null);
                }
                return;
            }
        }

        if (AppUtils.isBlankString(imagePath)) {
            if (callback != null) {
                callback.onError(2, uri, null);
            }
            FileLogger.debug(TAG, "sendImageFile empty path");
            return;
        } else {
            file = new File(imagePath);

            if (file.exists() && file.canRead() && file.length() > 0) {
                // maxLimit is in MB. For example, 25 gives 26,214,400 bytes. A larger file is
                // reported as error 1; anything up to the limit goes to onReady.
                if (file.length() > maxLimit * 1024 * 1024L) {
                    if (callback != null) {
                        callback.onError(1, uri, file);
                    }
                    FileLogger.debug(TAG, "Image file size of " + file.length() + " bytes " +
                            "exceeds the current max limit of " + maxLimit + " MB");
                } else {
                    if (callback != null) {
                        callback.onReady(uri, file, mimeType, null);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onError(2, uri, file);
                }
                FileLogger.debug(TAG, "sendImageFile file not readable");
                return;
            }
        }
    }

}
