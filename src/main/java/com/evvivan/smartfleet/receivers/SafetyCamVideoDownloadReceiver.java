package com.evvivan.smartfleet.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Receiver to get the notification when the video is downloaded, so that the listeners can be notified of the completed download.
 */
public class SafetyCamVideoDownloadReceiver extends BroadcastReceiver {

  // There could be multiple download listeners in the app.
  final private ArrayList listeners = new ArrayList();
  /**
   * Cleared by unregister(), so getInstance() then builds a new receiver.
   */
  private static SafetyCamVideoDownloadReceiver instance;
  private boolean registered;

  private SafetyCamVideoDownloadReceiver() {

  }

  public static synchronized SafetyCamVideoDownloadReceiver getInstance() {
    if (instance == null) {
      instance = new SafetyCamVideoDownloadReceiver();
    }

    return instance;
  }

  /**
   * To register the listener to observe the download completion.
   *
   * @param listener
   *     The download observer.
   */
  public void addListener(DownloadListener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }

  /**
   * Listeners live on the instance, so after this they must be added again to the new one.
   */
  public void unregister() {
    if (!registered) {
      return;
    }

    BaseApplication.getAppContext().unregisterReceiver(this);
    instance = null;
    registered = false;
  }

  /**
   * to Unregister the download listener if added before.
   *
   * @param listener
   *     The listener to be removed.
   */
  public void removeListener(DownloadListener listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  public void register() {
    if (registered) {
      return;
    }

    // Exported, because the download-complete broadcast is sent from outside this app.
    BaseApplication.getAppContext().registerReceiver(this, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            Context.RECEIVER_EXPORTED);
    registered = true;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
      FileLogger.debug("VideoDownloadReceiver", "ACTION_DOWNLOAD_COMPLETE");
      // The id is -1 when the extra is missing.
      final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
      // Every listener gets every completed download, so each must match the id against its own
      // downloads.
      Iterator it = listeners.iterator();
      while (it.hasNext()) {
        DownloadListener connectivityListener = (DownloadListener) it.next();
        connectivityListener.onDownloadComplete(downloadId);
      }
    }
  }

  public static interface DownloadListener {
    public void onDownloadComplete(long downloadId);
  }
}
