package app.attachment;

import android.content.Context;
import android.net.Uri;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.utils.FileUtils;
import com.evvivan.smartfleet.utility.AppUtils;

import java.io.File;
import java.util.Hashtable;

/**
 * Utility functions to handle document file from {@link Uri}.
 */
public class DocumentSender {

    private static final String TAG = "DocSenderUtils";

    /**
     * Checks the document behind the uri and hands it to the callback, or reports an error
     * when it cannot be read or exceeds the size limit.
     * @param context the context.
     * @param uri the input document uri.
     * @param mimeType the mime type of the document.
     * @param maxLimit the max limit in MB for the document upload.
     * @param callback the callback.
     */
    public static void sendDocumentFromUri(Context context, Uri uri, String mimeType, int maxLimit,
                         Sender.SenderCallback callback) {
        File file;
        // The content is copied into the cache first, so the readability and size checks run on a
        // local file. A null result means the uri could not be copied and is reported as error 2
        // with no file.
        Hashtable hashtable = FileUtils.copyUriToCache(context, uri);
        if (hashtable == null) {
            if (callback != null) {
                callback.onError(2, uri, null);
            }
            return;
        }

        String imagePath = (String) hashtable.get("path");

        if (AppUtils.isBlankString(imagePath)) {
            if (callback != null) {
                callback.onError(2, uri, null);
            }
            FileLogger.debug(TAG, "sendDocMessage empty path");
            return;
        } else {
            file = new File(imagePath);

            // A missing, unreadable or zero-length file is reported as error 2 with the file
            // attached. Error 1 is kept for files over the size limit.
            if (file.exists() && file.canRead() && file.length() > 0) {
                // maxLimit is in MB, and the long literal makes the product long. For example, 25
                // gives 26,214,400 bytes, and a file of exactly that size still passes.
                if (file.length() > maxLimit * 1024 * 1024L) {
                    if (callback != null) {
                        callback.onError(1, uri, file);
                    }
                    FileLogger.debug(TAG, "Document file size of " + file.length() + " bytes " +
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
                FileLogger.debug(TAG, "sendDocMessage file not readable");
                return;
            }
        }

    }
}
