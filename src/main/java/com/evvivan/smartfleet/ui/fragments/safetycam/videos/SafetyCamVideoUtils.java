/*
 * Manages a local cache of safety-camera media that the Android DownloadManager downloads into the
 * app's external files directory, recording each download in a SafetyCamCache database row keyed
 * by file name and download id. downloadVideoToCache either reuses an active download or enqueues
 * a new one, saves its row, and raises a running count kept in AppPreferences under
 * SAFETY_CAM_DOWNLOAD_CACHE_COUNT; past 20 it starts deleteOldCacheFiles on a background thread.
 * Lookups map a URL to a file name, the name to its row, and the row's download id to a status
 * compared with DownloadManager constants. A file counts as cached only when that status is
 * successful and the file is readable and non-empty. cancelCacheDownload, deleteOldCacheFiles and
 * downloadVideoToCache all adjust the shared count, while copyFileFromCacheToStorage publishes a
 * cached file to the public Pictures or Movies folders.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos;

import org.joda.time.DateTime;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.Logger;
import com.evvivan.sendbird.utils.ChatUtils;
import com.evvivan.smartfleet.dbobjects.SafetyCamCache;
import com.evvivan.smartfleet.utility.FileTransferUtils;
import com.evvivan.smartfleet.utility.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import database.DataQueryListener;
import database.DatabaseManager;

public class SafetyCamVideoUtils {

    /**
     * Matches the destination that downloadVideoToCache gives the DownloadManager (external files
     * dir plus "SafetyCamCache/"), so getCachedFilePath looks for finished downloads in the same
     * place.
     */
    public static final String cacheDir = BaseApplication.getAppContext().getExternalFilesDir
            (null) + "/SafetyCamCache";

    /**
     * Lets only one deleteOldCacheFiles thread trim at a time; it is tested and set under the
     * class lock, and cleared when the run ends.
     */
    private static volatile boolean isDeleteCacheInProgress = false;

    /**
     * Cancels a download only if it has not got far. Paused or pending downloads are always
     * removed, and running ones only below 50 percent; each cancel deletes the row and lowers the
     * count by one. Returns true when canceled or when there is nothing to cancel, and false for a
     * running download at 50 percent or more or for any other status such as successful or failed.
     */
    public static boolean cancelCacheDownload(long downloadId) {
        // Id 0 is what downloadVideoToCache returns for local URLs and already cached files, so
        // there is no download to cancel.
        if (downloadId == 0) {
            return true;
        }
        Logger.debug("SafetyCamVideoUtils", "cancelCacheDownloadIfMinor downloadId " +
                downloadId);
        DownloadManager downloadManager = (DownloadManager) BaseApplication.getAppContext()
                .getSystemService(Context
                        .DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // no download with given id found in DownloadManager's db
        if (cursor == null || cursor.getCount() <= 0) {
            Logger.debug("SafetyCamVideoUtils", "cancelCacheDownloadIfMinor cursor count null");
            if (cursor != null) {
                cursor.close();
            }
            return true;
        }

        cursor.moveToFirst();
        // no columns in cursor
        if (cursor.getColumnCount() <= 0) {
            Logger.debug("SafetyCamVideoUtils", "cancelCacheDownloadIfMinor cursor column count " +
                    "null");
            return true;
        }

        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        Logger.debug("SafetyCamVideoUtils", "cancelCacheDownloadIfMinor downloadStatus " +
                status);
        boolean canceled = false;
        // Read once before the switch and written back only in the branches that cancel.
        int cacheCount = AppPreferences.getInstance().getInt("SAFETY_CAM_DOWNLOAD_CACHE_COUNT", 0);
        switch (status) {
            case DownloadManager.STATUS_PAUSED:
            case DownloadManager.STATUS_PENDING:
                DatabaseManager.getInstance().deleteWhere(SafetyCamCache.class,
                        "DOWNLOAD_ID=" + downloadId);
                downloadManager.remove(downloadId);
                cacheCount--;
                AppPreferences.getInstance().putInt("SAFETY_CAM_DOWNLOAD_CACHE_COUNT",
                        cacheCount);
                canceled = true;
                break;
            case DownloadManager.STATUS_RUNNING:
                long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager
                        .COLUMN_TOTAL_SIZE_BYTES));
                // Multiplies by 100 before dividing so the long division does not truncate to 0.
                // For example, 52,428,800 of 104,857,600 bytes gives 50, which is kept because it
                // is not below 50. An unknown total (0 or less) gives 0, so such a download is
                // canceled.
                int progress = totalBytes > 0 ? (int) ((cursor.getLong(cursor.getColumnIndex(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100) / totalBytes) : 0;

                Logger.debug("SafetyCamVideoUtils",
                        "cancelCacheDownloadIfMinor downloadProgress " + progress);
                if (progress < 50) {
                    downloadManager.remove(downloadId);
                    DatabaseManager.getInstance().deleteWhere(SafetyCamCache.class,
                            "DOWNLOAD_ID=" + downloadId);
                    cacheCount--;
                    AppPreferences.getInstance().putInt("SAFETY_CAM_DOWNLOAD_CACHE_COUNT",
                            cacheCount);
                    canceled = true;
                } else {
                    canceled = false;
                }
                break;
        }

        cursor.close();
        return canceled;
    }

    /**
     * Below Android Q the file is copied straight to the public path from getStorageFile. From Q
     * on, a MediaStore entry is inserted with IS_PENDING 1, the bytes are copied through file
     * descriptors, and IS_PENDING is then set to 0. Returns false if the copy fails, and from Q on
     * it also deletes the inserted entry.
     */
    public static boolean copyFileFromCacheToStorage(String cacheFilePath, String fileName) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                FileTransferUtils.copyFile(new File(cacheFilePath), getStorageFile(fileName));
                return true;
            }

            File sourceFile = new File(cacheFilePath);
            Context context = BaseApplication.getAppContext();
            ContentResolver resolver = context.getContentResolver();
            Uri collection = null;
            // Create a new Media File Metadata Entry
            ContentValues contentValues = new ContentValues();
            // The suffix test is case-sensitive, so a name ending in "JPG" goes to the video
            // collection.
            if (fileName.endsWith("jpg")) {
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.Images.Media.MIME_TYPE,
                        resolver.getType(Uri.fromFile(sourceFile)));

                contentValues.put(MediaStore.Images.Media.SIZE, sourceFile.length());
                // IS_PENDING 1 keeps the item hidden from other apps until the copy finishes and
                // the update below resets it.
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES
                                + "/Vantor/Vantor_Snapshots/Safety_Cam");
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else {
                contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.Video.Media.MIME_TYPE,
                        resolver.getType(Uri.fromFile(sourceFile)));

                contentValues.put(MediaStore.Video.Media.SIZE, sourceFile.length());
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 1);
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_MOVIES
                                + "/Vantor/Vantor_Videos/Safety_Cam");

                collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }

            // Writes go through this content URI because from Q on, public media folders are
            // reached via the MediaStore rather than file paths.
            Uri uriSavedMedia = resolver.insert(collection, contentValues);
            try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(sourceFile, ParcelFileDescriptor
                    .MODE_READ_ONLY);
                 ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uriSavedMedia, "w")) {
                // Copy data from inputSteam to outputStream
                FileUtils.copy(pfd.getFileDescriptor(), descriptor.getFileDescriptor());
                // Cleared so that the update below changes only the IS_PENDING flag and not the
                // metadata already stored.
                contentValues.clear();

                // show file on file system
                if (fileName.endsWith("jpg")) {
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                } else {
                    contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
                }
                resolver.update(uriSavedMedia, contentValues, null, null);
            } catch (Exception e) {
                Logger.error("SafetyCamVideoUtils", "Exception downloading video on user action" +
                        ".", e);
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uriSavedMedia, null, null);
                return false;
            }
            return true;
        } catch (IOException exception) {
            Logger.debug("SafetyCamVideoUtils", "copyFileFromCacheToStorage exception " +
                    exception);
            return false;
        }
    }

    /**
     * Deletes every cached file and row without touching the count preference. The count check
     * avoids an async query when the table is empty; query errors and empty results are ignored.
     */
    public static void clearCacheFiles() {
        int count = DatabaseManager.getInstance().count(SafetyCamCache.class, null);
        if (count == 0) {
            return;
        }

        DatabaseManager.getInstance().fetchAsync(SafetyCamCache.class, null,
                null, new DataQueryListener() {
                    @Override
                    public void onQueryError(Exception error) {
                    }

                    @Override
                    public void onQueryEmpty() {
                    }

                    @Override
                    public void onQueryResult(ArrayList results) {
                        // The raw list is cast on the assumption that the query for SafetyCamCache
                        // yields only such rows.
                        for (SafetyCamCache cacheFile : (ArrayList<SafetyCamCache>) results) {
                            deleteCacheFile(cacheFile);
                        }
                    }
                });
    }

    /**
     * Delete the cache file and the corresponding entry from the DB.
     *
     * @param cacheFile the cache entry to remove
     */
    private static void deleteCacheFile(SafetyCamCache cacheFile) {
        // getCachedFilePath returns a path only for a successful download with a readable,
        // non-empty file. Files of unfinished or failed downloads are therefore left on disk,
        // while the row below is removed either way.
        String path = getCachedFilePath(cacheFile.getFileName());

        if (!AppUtils.isBlankString(path)) {
            boolean deleted = new File(path).delete();
            if (!deleted) {
                Logger.debug("SafetyCamVideoUtils", "Cache file couldn't be deleted.");
            }
        }

        DatabaseManager.getInstance().delete(cacheFile);
    }

    /**
     * Runs on a new thread. It deletes rows whose TIME is before the cutoff in dateBeforeAWeek,
     * then trims the remaining entries until at most 20 are left, and finally subtracts the number
     * deleted from the preference.
     */
    public static void deleteOldCacheFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("SafetyCamVideoUtils", "deleteOldCacheFiles isDeleteCacheInProgress " + isDeleteCacheInProgress);
                // The check and the set share the lock, so a second thread starting at the same
                // time sees the flag and exits.
                synchronized (SafetyCamVideoUtils.class) {
                    if (isDeleteCacheInProgress) {
                        return;
                    }
                    isDeleteCacheInProgress = true;
                }
                // The total is taken once before the loop; extraCount below subtracts what this
                // run has deleted so far.
                int count = DatabaseManager.getInstance().count(SafetyCamCache.class, null);
                Logger.debug("SafetyCamVideoUtils", "deleteOldCacheFiles count " + count);
                // Rows are visited in TIME order, so the size trim removes the first rows in that
                // order until 20 remain.
                ArrayList<SafetyCamCache> cacheFiles = (ArrayList<SafetyCamCache>)
                        DatabaseManager.getInstance()
                                .fetchSorted(SafetyCamCache.class, null,
                                        "TIME");
                long dateBeforeAWeek = DateTime.now().minusDays(7).getMillis();
                int deletedCount = 0;
                for (SafetyCamCache cacheFile : cacheFiles) {
                    // entries last accessed before the cutoff are deleted
                    if (cacheFile.getTime() < dateBeforeAWeek) {
                        Logger.debug("SafetyCamVideoUtils",
                                "deleteOldCacheFiles last access time older " + cacheFile.getFileName());
                        deleteCacheFile(cacheFile);
                    } else {
                        // deleting only extra files
                        int extraCount = count - deletedCount;
                        if (extraCount > 20) {
                            Logger.debug("SafetyCamVideoUtils", "deleteOldCacheFiles extra count " + extraCount);
                            deleteCacheFile(cacheFile);
                        } else {
                            // Skips the increment below so kept rows do not reduce extraCount.
                            continue;
                        }
                    }
                    deletedCount++;
                }
                Logger.debug("SafetyCamVideoUtils", "deleteOldCacheFiles count " + deletedCount);
                // Lowers the running count by the number of rows deleted here.
                synchronized (SafetyCamVideoUtils.class) {
                    // The read and write share the class lock with downloadVideoToCache so that
                    // neither change is lost.
                    AppPreferences.getInstance().putInt("SAFETY_CAM_DOWNLOAD_CACHE_COUNT",
                            AppPreferences.getInstance().getInt("SAFETY_CAM_DOWNLOAD_CACHE_COUNT", 0)
                                    - deletedCount);
                }
                // Cleared outside the lock; being volatile, the reset is seen by the next caller's
                // check.
                isDeleteCacheInProgress = false;
            }
        }).start();
    }

    /**
     * Returns 0 when there is nothing to download: a non-network URL, or a single row whose
     * download succeeded and whose file is usable. Returns the existing id while that download is
     * pending, running or paused. Otherwise it enqueues a hidden download, replaces any old rows
     * with one stamped with the current time, and returns the new id.
     */
    public static long downloadVideoToCache(String videoUrl) {
        if (!URLUtil.isNetworkUrl(videoUrl)) {
            Logger.debug("SafetyCamVideoUtils", "downloadVideoToCache URL is of local file. No need to download. " + videoUrl);
            return 0;
        }

        // The derived name serves as both the database key and the path under SafetyCamCache/, so
        // lookups and storage agree.
        String fileName = getFileNameFromUrl(videoUrl);
        // check whether the file is already present in downloads manager
        // if present dont download again
        ArrayList<SafetyCamCache> downloadsList =
                DatabaseManager.getInstance().fetch(SafetyCamCache.class,
                        "FILE_NAME=" + DatabaseUtils.sqlEscapeString(fileName));
        // Only a single matching row is reused. Zero or several rows, a failed status, or a
        // successful status without a usable file all fall through to a fresh download with a new
        // row that replaces the old ones.
        if (downloadsList.size() == 1) {
            int downloadStatus =
                    ChatUtils.getDownloadStatus(downloadsList.get(0).getDownloadId());
            Logger.debug("SafetyCamVideoUtils", "downloadVideoToCache fileName " + fileName);
            Logger.debug("SafetyCamVideoUtils", "downloadVideoToCache downloadStatus " +
                    downloadStatus);
            switch (downloadStatus) {
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_PAUSED:
                    long downloadId = downloadsList.get(0).getDownloadId();
                    Logger.debug("SafetyCamVideoUtils", "downloadVideoToCache returning " +
                            "existing downloadId " + downloadId);
                    return downloadId;
                case DownloadManager.STATUS_SUCCESSFUL:
                    String cacheFilePath = getCachedFilePath(fileName);
                    Logger.debug("SafetyCamVideoUtils", "downloadVideoToCache " +
                            "STATUS_SUCCESSFUL cachedPath " + cacheFilePath);
                    if (!AppUtils.isBlankString(cacheFilePath)) {
                        return 0;
                    }
                    break;
            }
        }

        // A name containing slashes (see getFileNameFromUrl) becomes subfolders beneath
        // SafetyCamCache.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl))
                .setVisibleInDownloadsUi(false)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                .setDestinationInExternalFilesDir(BaseApplication.getAppContext(), null,
                        "SafetyCamCache/" + fileName);

        DownloadManager dm = (DownloadManager) BaseApplication.getAppContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = dm.enqueue(request);
        SafetyCamCache cacheFile = new SafetyCamCache();
        cacheFile.setDownloadId(downloadId);
        cacheFile.setTime(System.currentTimeMillis());
        cacheFile.setFileName(fileName);
        // Old rows are removed only after the new download is enqueued, so a row always exists for
        // the latest id.
        for (SafetyCamCache oldFile : downloadsList) {
            DatabaseManager.getInstance().delete(oldFile);
        }
        DatabaseManager.getInstance().save(cacheFile);
        int count;
        synchronized (SafetyCamVideoUtils.class) {
            // Subtracts the rows replaced and then adds one for the new row. Example: count 20
            // with one stale failed row gives 20 - 1 + 1 = 20, so no trim. Count 20 with no row
            // gives 21, which triggers deleteOldCacheFiles.
            count = AppPreferences.getInstance().getInt("SAFETY_CAM_DOWNLOAD_CACHE_COUNT", 0)
                    - downloadsList.size();
            count++;
            AppPreferences.getInstance().putInt("SAFETY_CAM_DOWNLOAD_CACHE_COUNT", count);
        }
        Logger.debug("SafetyCamVideoUtils", "downloadVideoToCache cacheCount " + count);
        // Same limit of 20 that deleteOldCacheFiles trims down to.
        if (count > 20) {
            deleteOldCacheFiles();
        }
        return downloadId;
    }

    /**
     * Returns -1 when no row or several rows match the name; otherwise returns the status
     * ChatUtils reports for the row's download id.
     */
    public static int getDownloadStatus(String fileName) {
        ArrayList<SafetyCamCache> downloadsList =
                DatabaseManager.getInstance().fetch(SafetyCamCache.class,
                        "FILE_NAME=" + DatabaseUtils.sqlEscapeString(fileName));
        if (downloadsList.size() == 1) {
            return ChatUtils.getDownloadStatus(downloadsList.get(0).getDownloadId());
        }
        return -1;
    }

    public static int getDownloadStatusFromUrl(String url) {
        return getDownloadStatus(getFileNameFromUrl(url));
    }

    /**
     * Returns the path under cacheDir only when the status is successful and the file exists, is
     * readable and is non-empty; otherwise null.
     */
    public static String getCachedFilePath(String fileName) {
        int status = getDownloadStatus(fileName);
        Logger.debug("SafetyCamVideoUtils", "getCachedFilePath downloadStatus " + status);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            File file = new File(cacheDir, fileName);
            Logger.debug("SafetyCamVideoUtils", "getCachedFilePath fileName " + fileName);
            Logger.debug("SafetyCamVideoUtils", "getCachedFilePath info " + file.exists() +
                    ", " + file.canRead() + ", " + file.length());
            if (file.exists() && file.canRead() && file.length() > 0) {
                return file.getPath();
            }
        }
        return null;
    }

    /**
     * Despite its name, the argument is a URL. A non-network string is reduced to its last path
     * segment.
     */
    public static String getCachedFilePathFromUrl(String fileName) {
        return getCachedFilePath(getFileNameFromUrl(fileName));
    }

    /**
     * Returns 100 for id 0 and 0 while pending. Running or paused downloads return a percentage,
     * and successful ones 100. Returns -1 when the download is missing, has no columns, failed for
     * a reason other than 404, or has an unrecognized status. Throws CommunicationException when
     * the failure reason is 404, closing the cursor first.
     */
    public static int getDownloadProgress(long downloadId) throws CommunicationException {
        if (downloadId == 0) {
            return 100;
        }
        DownloadManager downloadManager = (DownloadManager) BaseApplication.getAppContext()
                .getSystemService(Context
                        .DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        long progress = 0;
        if (cursor == null || cursor.getCount() <= 0) {
            Logger.debug("SafetyCamVideoUtils", "getDownloadProgress cursor count null");
            if (cursor != null) {
                cursor.close();
            }
            return -1;
        }

        cursor.moveToFirst();
        if (cursor.getColumnCount() <= 0) {
            Logger.debug("SafetyCamVideoUtils", "getDownloadProgress cursor column count " +
                    "null");
            return -1;
        }

        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        switch (status) {
            case DownloadManager.STATUS_PENDING:
                break;
            case DownloadManager.STATUS_RUNNING:
            case DownloadManager.STATUS_PAUSED:
                long downloaded =
                        cursor.getInt(
                                cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long totalDownload =
                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // Guards against a total not yet known. Example: 3,000,000 of 12,000,000 bytes
                // gives 300,000,000 / 12,000,000 = 25.
                if (totalDownload > 0) {
                    progress = (downloaded * 100) / totalDownload;
                }
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                progress = 100;
                break;
            case DownloadManager.STATUS_FAILED:
                int errorcode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                if (errorcode == 404) {
                    cursor.close();
                    throw new CommunicationException(errorcode,
                            "File not on the url.");
                }
                progress = -1;
                break;
            default:
                progress = -1;
                break;
        }
        cursor.close();
        return (int) progress;
    }

    private static String getFileNameFromUrl(String url) {
        if (URLUtil.isNetworkUrl(url)) {
            if (url.contains("?")) {
                // The ".com" index comes from the full URL but is applied to the part before "?",
                // which works while ".com" precedes the query.
                return url.substring(0, url.indexOf("?")).substring(url
                        //remove request parameters
                        .indexOf(".com") + 5);///get the fileName from url
            } else {
                return url.substring(url.indexOf(".com") + 5);///get the fileName from url
            }
        } else {// already file name with extension
            Logger.debug("SafetyCamVideoUtils", "getFileNameFromUrl url " + url);
            return url.substring(url.lastIndexOf('/') + 1);
        }
    }

    /**
     * Names ending in "jpg" map to the public Pictures subfolder; all others, including blank
     * names, map to the Movies subfolder. These are the same folders that
     * copyFileFromCacheToStorage uses from Q on through RELATIVE_PATH.
     */
    public static File getStorageFile(String fileName) {
        File file;
        if (AppUtils.isBlankString(fileName) || !fileName.endsWith("jpg")) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_MOVIES) + "/Vantor/Vantor_Videos/Safety_Cam", fileName);
        } else {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment
                    .DIRECTORY_PICTURES) + "/Vantor/Vantor_Snapshots/Safety_Cam", fileName);
        }
        return file;
    }

    /**
     * Checks only that the file exists at the path built by getStorageFile.
     */
    public static boolean isStoredFile(String fileName) {
        File storageFile = getStorageFile(fileName);
        return storageFile.exists();
    }

    /**
     * Accepts a URL or a plain name. Refreshing TIME keeps the entry clear of deleteOldCacheFiles'
     * one-week cutoff and moves it later in its TIME ordering. Does nothing unless exactly one row
     * matches.
     */
    public static void updateLastAccessTime(String fileName) {
        fileName = getFileNameFromUrl(fileName);
        ArrayList<SafetyCamCache> downloadsList =
                DatabaseManager.getInstance().fetch(SafetyCamCache.class,
                        "FILE_NAME=" + DatabaseUtils.sqlEscapeString(fileName));
        if (downloadsList.size() == 1) {
            SafetyCamCache cacheFile = downloadsList.get(0);
            cacheFile.setTime(System.currentTimeMillis());
            DatabaseManager.getInstance().save(cacheFile);
        }
    }
}
