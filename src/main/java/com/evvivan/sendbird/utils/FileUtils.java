package com.evvivan.sendbird.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.FileTransferUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;

/**
 * Static helpers for copying and naming content behind a uri; the private constructor keeps the
 * class from being instantiated.
 */
public class FileUtils
{
    private FileUtils()
    {

    }

    /**
     * Gets the extension of the file behind a uri, like "png" or "jpg".
     *
     * @param context Context
     * @param uri     Uri
     *
     * @return Extension without the dot; "" if there is no extension.
     */
    public static String getFileExtension(Context context, Uri uri)
    {
        String extension = null;

        //Check uri format to avoid null
        if (uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT))
        {
            //If scheme is a content
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // For content uris the resolver's mime type decides the extension. Other schemes, or a
            // type MimeTypeMap does not know, fall through to the uri string's own extension.
            String mimeType = context.getContentResolver().getType(uri);
            if (mimeType != null)
            {
                extension = mimeTypeMap.getExtensionFromMimeType(mimeType);
            }
        }

        if (extension == null)
        {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }

        return extension;
    }

    /**
     * Function to copy the content of a uri to a file in the cache directory
     *
     * @return table with the path, size, mime type and name of the copied file; null if the copy failed
     */
    public static Hashtable copyUriToCache(Context context, Uri uri)
    {
        // Stays null when the resolver returns no cursor, so that case reports failure the same
        // way an exception does.
        Hashtable result = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try (Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null))
        {
            //Query the mime type of the uri.
            String mimeType = context.getContentResolver().getType(uri);
            String fileName;
            int size;
            if (returnCursor != null)
            {
                int colNameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int colSizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

                result = new Hashtable();

                //get file details and write in cache
                if (!returnCursor.moveToFirst())
                {
                    // A cursor with no rows gives an empty table, not null, and nothing is copied.
                    return result;
                }
                // A missing column gives index -1. The read then throws, and the method returns
                // null.
                fileName = returnCursor.getString(colNameIndex);
                size = (int) returnCursor.getLong(colSizeIndex);

                if (fileName != null)
                {
                    // Only the last path segment of the display name is kept, so the copy always
                    // lands directly in the cache directory. For example, "a/b/c.jpg" becomes
                    // "c.jpg".
                    fileName = new File(fileName).getName();
                }

                if (TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName))
                {
                    // Fallback name Temp_<uri hash>.<extension>. An empty extension leaves a
                    // trailing dot.
                    fileName = "Temp_" + uri.hashCode() + "." + getFileExtension(context, uri);
                }

                // An existing cache file with the same name is overwritten.
                final File file = new File(context.getCacheDir(), fileName);

                // Create file descriptor from a uri.
                parcelFileDescriptor =
                        context.getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor fileDescriptor = null;
                if (parcelFileDescriptor != null)
                {
                    fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                }
                // With no descriptor this receives null and throws, which ends in the null result.
                inputStream = new FileInputStream(fileDescriptor);
                outputStream = new FileOutputStream(file);
                int read;
                int maxBufferSize = 1024;
                byte[] buffers = new byte[maxBufferSize];
                while ((read = inputStream.read(buffers)) != -1)
                {
                    outputStream.write(buffers, 0, read);
                }

                result.put("path", file.getAbsolutePath());
                result.put("size", size);
                result.put("mime", mimeType);
                result.put("name", fileName);
            }
        }
        catch (Exception e)
        {
            FileLogger.error("SBFileUtils", "File not found.", e);
            result = null;
        }
        finally
        {
            // Runs on both success and failure, after the cursor is already closed. A file left
            // partly written by a failed copy stays in the cache.
            FileTransferUtils.flushAndClose(outputStream);
            FileTransferUtils.closeQuietly(inputStream);
            FileTransferUtils.closeQuietly(parcelFileDescriptor);
        }
        return result;
    }
}
