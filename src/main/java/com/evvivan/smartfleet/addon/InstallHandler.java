package com.evvivan.smartfleet.addon;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Environment;

import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;

import java.io.File;

/**
 * The add-on installer download: where its APK is kept and the DownloadManager status of the
 * download recorded under ADDON_DOWNLOAD_ID (STATUS_SUCCESSFUL 8, STATUS_FAILED 16, or pending /
 * running / paused). With no download recorded, or one the DownloadManager no longer knows, the
 * status is STATUS_FAILED: there is nothing to wait for, so the install is offered again.
 */
public final class InstallHandler {
    private static final InstallHandler INSTANCE = new InstallHandler();

    private InstallHandler() {
    }

    public static InstallHandler getInstance() {
        return INSTANCE;
    }

    public File getDownloadedApk() {
        return new File(BaseApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "addon.apk");
    }

    public File getDownloadedFile() {
        return getDownloadedApk();
    }

    public int getInstallStatus() {
        long downloadId = AppPreferences.getInstance().getLong("ADDON_DOWNLOAD_ID", -1);
        DownloadManager manager = (DownloadManager) BaseApplication.getAppContext().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        if (downloadId == -1 || manager == null) {
            return DownloadManager.STATUS_FAILED;
        }
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        }
        return DownloadManager.STATUS_FAILED;
    }
}
