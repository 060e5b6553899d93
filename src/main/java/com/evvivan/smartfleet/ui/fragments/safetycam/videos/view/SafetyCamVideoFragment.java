/*
 * Shows one safety-camera event: up to two camera videos played side by side under one seek bar
 * with play, mute and full-screen controls, up to two snapshots, the event details, a comment
 * entry and a dialog that saves media to public storage. onCreate reads the event from the
 * arguments and builds a stored file name per camera. onViewCreated binds the views, fetches
 * signed links in the background when a remote slot lacks one, and then onSelectionChanged lays
 * out the chosen cameras. Remote media is first pulled into a cache under a download id, polled by
 * one thread per slot and placed into its player or image when onDownloadComplete matches that id.
 * The road fields drive the first player slot and the driver fields the second, whatever camera
 * type fills them; only the first slot feeds the seek bar.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.view;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.sendbird.ui.MediaPlayerActivity;
import com.evvivan.sendbird.utils.ChatUtils;
import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.MediaViewInfoCommTask;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.comments.FetchVideoCommentsCommTask;
import com.evvivan.smartfleet.dbobjects.SafetyCamCache;
import com.evvivan.smartfleet.dbobjects.SafetyCamDownloads;
import com.evvivan.smartfleet.receivers.SafetyCamVideoDownloadReceiver;
import com.evvivan.smartfleet.ui.fragments.safetycam.comments.VideoCommentBottomSheet;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.SafetyCamVideoUtils;
import com.evvivan.smartfleet.ui.widget.DraggableLinearLayout;
import com.evvivan.smartfleet.ui.widget.ExpandableGridView;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.EventType;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;
import com.evvivan.smartfleet.utility.CameraViewType;
import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;

import database.DatabaseManager;

public class SafetyCamVideoFragment extends FleetBaseFragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, ClassCallback, SafetyCamVideoDownloadReceiver.DownloadListener,
        SafetyCamMonitorGridAdapter.SelectionListener, VideoCommentBottomSheet.Listener {

    private static final String TAG = "SafetyCamVideoFragment";

    /**
     * Lets the two camera containers be dragged to swap places; onViewCreated keys its cached
     * bitmaps on tag_safetycam_url, the same tag that holds tagProvider on each container.
     */
    private DraggableLinearLayout draggableLayout;

    private TextViewWithCustomFont eventNameView;
    private TextViewWithCustomFont eventDateView;
    private TextViewWithCustomFont userNameView;
    private TextViewWithCustomFont locationView;
    private TextViewWithCustomFont vehicleNameView;

    /**
     * Containers for the two player slots. Once a source is chosen their tag_safetycam_url tag
     * holds tagProvider, which playFullScreen and the drag layout read back.
     */
    private RelativeLayout firstCameraView;
    private RelativeLayout secondCameraView;

    private TextView snapshotsTitle;
    private RelativeLayout firstSnapshotContainer;
    private RelativeLayout secondSnapshotContainer;

    private ImageView firstSnapshotImage;
    private ImageView secondSnapshotImage;

    private TextView firstSnapshotTag;
    private TextView secondSnapshotTag;

    private AppCompatImageView fullScreenButton;

    private ExpandableGridView videoTypeGrid;
    private SafetyCamMonitorGridAdapter adapter;

    private TextViewWithCustomFont downloadButton;

    /**
     * Overlays on the two players. They are shown while the slot waits for its cache download or
     * its first seek, and the tracking threads write download percentages into them.
     */
    private TextView roadProgress;
    private TextView driverProgress;

    private TextView firstSnapshotProgress;
    private TextView secondSnapshotProgress;

    private AppCompatImageView playButton;
    private AppCompatImageView muteButton;
    private SeekBar seekBar;

    private VideoView roadVideoView;
    private VideoView driverVideoView;

    /**
     * Captured in each VideoView's onPrepared and null before that or after a release. Volume and
     * user seeks go through these because VideoView has no volume control of its own.
     */
    private MediaPlayer roadMediaPlayer;
    private MediaPlayer driverMediaPlayer;

    /**
     * Local file the first slot plays. It is null while the file is still downloading to the
     * cache; enableDragging needs both slot paths set.
     */
    private String roadVideoUrl;
    /**
     * True once the current selection has put a video in the first slot; syncPlayback, full screen
     * and the seek listeners branch on it.
     */
    private boolean roadCamShown;

    private String driverVideoUrl;
    private boolean driverCamShown;

    /**
     * The event passed in the arguments under SAFETY_CAM_VIDEO; its media slots are the source of
     * every URL, path and file name used here.
     */
    private SafetyCamVideos safetyCamVideo;
    private View monitorView;
    private View videoDetailsView;
    private View videoPlayerControls;
    /**
     * Height of the player controls, measured once by the layout listener in onViewCreated; it
     * stays 0 until then, which enterFullScreen would then leave out of its sum.
     */
    private int controlsHeight;
    private boolean fullScreen = false;

    /**
     * Download ids, -1 meaning none. The two camera ids are cancelled when their camera is
     * deselected and in onDestroy; any finished id that matches none of the four is taken as a
     * user download to public storage.
     */
    private long firstCamDownloadId = -1L;
    private long secondCamDownloadId = -1L;
    private long firstSnapshotDownloadId = -1L;
    private long secondSnapshotDownloadId = -1L;

    private DownloadManager downloadManager;
    /**
     * Repeating task that copies the first player's position into the seek bar; it reposts itself
     * while progressHandler is non-null.
     */
    private Runnable progressRunnable;

    /**
     * Camera type currently in each slot, kept so onSelectionChanged can tell whether the slot's
     * cache download is still wanted.
     */
    private CameraViewType roadCamType = null;
    private CameraViewType driverCamType = null;
    private AppDialog downloadDialog;
    /**
     * Whether the download button may appear, from a per-vendor setting for vendor ids 14 and 15;
     * any other vendor id or a null one leaves it false.
     */
    private boolean downloadEnabled;

    /**
     * Camera type to stored file name, filled only for slots with a video or snapshot path. Its
     * key set also feeds the camera grid, and its values drive every downloaded check.
     */
    private final HashMap<CameraViewType, String> fileNames = new HashMap<>();
    /**
     * Gate for play, download, full screen, mute and selection changes; each shows a wait toast
     * while it is false. The background executor sets it once signing succeeds.
     */
    private boolean presignedUrlsReady = false;
    private View deletedMessageView;
    /**
     * Mute state chosen by the user or forced by settings; syncPlayback reapplies it after
     * starting playback.
     */
    private boolean muted = false;

    /**
     * One polling thread per cache download; the matching boolean keeps its loop alive and is
     * cleared by the loop itself, an interrupt or onDownloadComplete.
     */
    private Thread firstCamThread;
    private Thread secondCamThread;

    private boolean firstCamDownloading = false;
    private boolean secondCamDownloading = false;
    private Thread firstSnapshotThread;
    private Thread secondSnapshotThread;
    private boolean firstSnapshotDownloading = false;
    private boolean secondSnapshotDownloading = false;

    /**
     * Position picked by a user drag, or -1 when no drag is pending; onStopTrackingTouch consumes
     * it.
     */
    private int seekPosition = -1;
    /**
     * True once the slot's last seekTo has completed. syncPlayback waits for it, and a user seek
     * clears it until the new seek completes.
     */
    private boolean roadSeekDone;
    private boolean driverSeekDone;

    /**
     * Null whenever seek bar updates are stopped; nulling it is what ends the repost loop in
     * progressRunnable.
     */
    private Handler progressHandler;
    /**
     * Set in onSheetShown when a player was running, so onDismiss knows to restart playback after
     * the comment sheet closes.
     */
    private boolean resumeOnDismiss;
    private VideoCommentBottomSheet commentSheet;
    private TextView commentCountView;
    private View commentContainer;
    /**
     * Latest total from the comments task or sheet; null or 0 shows no count.
     */
    private Integer commentCount;
    private FetchVideoCommentsCommTask commentsTask;
    private View commentRedDot;

    /**
     * Requested together on Android versions below 10 before saving media to public storage.
     */
    private final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is created.
     */
    ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
                onPermissionsResult(permissions);
            });

    /**
     * Opens the download dialog only when both storage permissions were granted and at least one
     * file is neither stored nor downloading; a permission missing from the result map counts as
     * denied.
     */
    private void onPermissionsResult(Map<String, Boolean> permissions) {
        Boolean read = permissions.getOrDefault(Manifest.permission.READ_EXTERNAL_STORAGE, Boolean.FALSE);
        Boolean write = permissions.getOrDefault(Manifest.permission.WRITE_EXTERNAL_STORAGE, Boolean.FALSE);
        if (read != null && read && write != null && write && !areAllDownloaded()) {
            showDownloadDialog();
        }
    }

    /**
     * Used as a dialog button listener. It starts the app's settings screen from the application
     * context, which needs FLAG_ACTIVITY_NEW_TASK because that context is not an activity.
     */
    private static void openAppSettings(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", BaseApplication.getInstance().getAppPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getAppContext().startActivity(intent);
    }

    /**
     * True after a pause, so that a later onPrepared seeks back to the saved position instead of
     * to 0; starting playback clears it.
     */
    private boolean roadResumeFromPause;
    private boolean driverResumeFromPause;

    /**
     * Duration in milliseconds from onPrepared, -1 until prepared or after a release.
     */
    private int roadDuration = -1;
    private int driverDuration = -1;

    /**
     * Last known position in milliseconds, -1 when none. The first slot's value is refreshed every
     * 100 ms while playing and is also taken from the full-screen player's result.
     */
    private int roadPosition = -1;
    private int driverPosition = -1;

    /**
     * Whether each slot is playing; syncPlayback, the comment sheet and the swap listener decide
     * between play and pause from these.
     */
    private boolean roadPlaying;
    private boolean driverPlaying;

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Looks up the saved record for this file name, doubling single quotes for the SQL literal
     * (a'b becomes 'a''b'), then asks DownloadManager for that id's status. Pending, running,
     * paused and successful count as true; failed, any other status, an id DownloadManager no
     * longer has, or no record all give false. downloadManager must already be set.
     */
    private boolean isDownloadingOrDownloaded(String fileName) {
        ArrayList<SafetyCamDownloads> safetyCamDownloads = (ArrayList<SafetyCamDownloads>) DatabaseManager.getInstance()
                .query(SafetyCamDownloads.class, "FILE_NAME='" + fileName.replace("'", "''") + "'");
        if (!safetyCamDownloads.isEmpty()) {
            SafetyCamDownloads downloads = safetyCamDownloads.get(0);
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloads.getDownloadId()));
            // moveToFirst is false when DownloadManager holds no row for the id, which falls
            // through to false.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                FileLogger.debug(TAG, "status :" + status);
                switch (status) {
                    case DownloadManager.STATUS_RUNNING:
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_SUCCESSFUL:
                        return true;
                    case DownloadManager.STATUS_FAILED:
                        // The failure reason is only logged; the caller then offers the file for
                        // download again.
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        FileLogger.debug(TAG, "Download not correct, status [" + status + "] reason [" + reason + "]");
                        return false;
                    default:
                        break;
                }
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Completion handler for the first slot: returns the player to 0 with the play icon shown,
     * keeps the prepared player, and stops the seek bar refresh without nulling progressHandler.
     */
    private void resetRoadPlayer() {
        roadPosition = -1;
        roadPlaying = false;
        roadResumeFromPause = false;
        resetSeekBar();
        playButton.setImageResource(R.drawable.sc_play);
        if (roadVideoView != null) {
            roadVideoView.seekTo(0);
        }

        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Clears the listeners before stopPlayback so no late prepare or completion from the old
     * source touches the new state. driverSeekDone goes false so syncPlayback waits for the next
     * prepare and seek.
     */
    private void releaseDriverPlayer() {
        FileLogger.debug(TAG, "releaseDriverMediaPlayer");
        driverPosition = -1;
        driverResumeFromPause = false;
        driverPlaying = false;
        driverSeekDone = false;
        driverDuration = -1;
        if (driverVideoView != null) {
            driverVideoView.setOnCompletionListener(null);
            driverVideoView.setOnPreparedListener(null);
            driverVideoView.stopPlayback();
        }
        driverMediaPlayer = null;
        FileLogger.debug(TAG, "driver mediaplayer is :" + driverVideoView);
    }

    /**
     * Same as the driver release, and it also stops and nulls the seek bar refresh because only
     * this slot drives it.
     */
    private void releaseRoadPlayer() {
        FileLogger.debug(TAG, "releaseRoadMediaPlayer");
        roadPosition = -1;
        roadPlaying = false;
        roadSeekDone = false;
        roadResumeFromPause = false;
        roadDuration = -1;
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler = null;
        }
        if (roadVideoView != null) {
            roadVideoView.setOnCompletionListener(null);
            roadVideoView.setOnPreparedListener(null);
            roadVideoView.stopPlayback();
        }
        roadMediaPlayer = null;
        FileLogger.debug(TAG, "road mediaplayer is :" + roadVideoView);
    }

    /**
     * Starts the first slot and restarts the seek bar refresh, which this slot alone feeds.
     */
    private void startRoadPlayback() {
        roadVideoView.start();
        FileLogger.debug(TAG, "startFirstVideoPlayback :mediaCurrentPosition after start: " +
                roadVideoView.getCurrentPosition());
        roadResumeFromPause = false;
        roadPlaying = true;
        startProgressUpdates();
        playButton.setImageResource(R.drawable.sc_pause);

        roadProgress.setVisibility(View.GONE);
    }

    /**
     * Starts the second slot; it has no seek bar refresh of its own.
     */
    private void startDriverPlayback() {
        driverVideoView.start();
        driverResumeFromPause = false;
        driverPlaying = true;
        playButton.setImageResource(R.drawable.sc_pause);

        driverProgress.setVisibility(View.GONE);
    }

    /**
     * Stops the seek bar refresh, saves the position and sets roadResumeFromPause so the next
     * onPrepared seeks back there instead of to 0.
     */
    private void pauseRoadPlayer() {
        FileLogger.debug(TAG, "pauseRoadViewMediaPlayer");
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler = null;
        }
        if (roadVideoView != null) {
            FileLogger.debug(TAG, "pauseFirstMediaPlayer before pause :" + roadVideoView.getCurrentPosition());
            roadVideoView.pause();
            roadResumeFromPause = true;
            roadPosition = roadVideoView.getCurrentPosition();
            FileLogger.debug(TAG, "pauseFirstMediaPlayer :" + roadPosition);
            FileLogger.debug(TAG, "pauseFirstMediaPlayer seekbar progress :" + seekBar.getProgress());
        }
        roadPlaying = false;
        playButton.setImageResource(R.drawable.sc_play);
    }

    /**
     * Second-slot twin of pauseRoadPlayer, without the seek bar handler since this slot never
     * started one.
     */
    private void pauseDriverPlayer() {
        FileLogger.debug(TAG, "pauseDriverViewPlayer again");
        if (driverVideoView != null) {
            FileLogger.debug(TAG, "pauseSecondMediaPlayer before pause :" + driverVideoView.getCurrentPosition());
            driverVideoView.pause();
            driverResumeFromPause = true;
            driverPosition = driverVideoView.getCurrentPosition();
            FileLogger.debug(TAG, "pauseSecondMediaPlayer :" + driverPosition);
            FileLogger.debug(TAG, "pauseSecondMediaPlayer seekbar progress :" + seekBar.getProgress());
        }
        driverPlaying = false;
        playButton.setImageResource(R.drawable.sc_play);
    }

    private void resetSeekBar() {
        FileLogger.debug(TAG, "resetSeekbarAndButton");
        seekBar.setProgress(0);
        FileLogger.debug(TAG, "seekbar position :" + seekBar.getProgress());
        playButton.setImageResource(R.drawable.sc_play);
    }

    /**
     * Marks a finished user download as successful in its record; the id is matched as a quoted
     * string.
     */
    private void updateDownloadStatus(long downloadId) {
        ArrayList<SafetyCamDownloads> list = (ArrayList<SafetyCamDownloads>)
                DatabaseManager.getInstance().query(SafetyCamDownloads.class, "DOWNLOAD_ID='" + downloadId + "'");
        if (!list.isEmpty()) {
            SafetyCamDownloads downloads = list.get(0);
            FileLogger.debug(TAG, "updateData :" + downloads);
            downloads.setFileStatus(DownloadManager.STATUS_SUCCESSFUL);
            DatabaseManager.getInstance().save(downloads);
        }
    }

    /**
     * A true mute.audio.on.video.players setting forces mute and hides the mute button; otherwise
     * the button is shown and the current mute state is left alone.
     */
    private void applyMuteSetting() {
        if (SettingsCache.getInstance().getBoolean("mute.audio.on.video.players", false)) {
            muteVideos();
            muteButton.setVisibility(View.GONE);
        } else {
            muteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Completion handler for the second slot, mirroring resetRoadPlayer.
     */
    private void resetDriverPlayer() {
        driverPosition = -1;
        driverPlaying = false;
        driverResumeFromPause = false;
        playButton.setImageResource(R.drawable.sc_play);
        resetSeekBar();
        if (driverVideoView != null) {
            driverVideoView.seekTo(0);
        }
    }

    /**
     * Both onPrepared handlers call this, so the slot prepared last sets the maximum; a 12000 ms
     * first video followed by a 9000 ms second leaves the maximum at 9000.
     */
    private void setSeekBarMax(int max) {
        seekBar.setMax(max);
        FileLogger.debug(TAG, "max is :" + seekBar.getMax());
    }

    /**
     * Replaces any previous poller for the first slot with a thread that waits 100 ms, then checks
     * the download's percentage once a second. A progress of -1 or 100 ends the loop; values in
     * between are written to roadProgress on the UI thread.
     */
    private void trackFirstCamDownload(long downloadId) {
        cancelFirstCamProgress();
        firstCamThread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileLogger.debug(TAG, "updateFirstCamDownloadProgress Thread started " + Thread.currentThread().getId());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    FileLogger.debug(TAG, "updateFirstCamDownloadProgress thread start interrupted "
                            + Thread.currentThread().getId());
                    Thread.currentThread().interrupt();
                    return;
                }
                FileLogger.debug(TAG, "updateFirstCamDownloadProgress Thread really started " + Thread.currentThread().getId());
                // Set only after the start delay, so an interrupt during the delay returns before
                // the loop begins.
                firstCamDownloading = true;
                while (firstCamDownloading) {
                    try {
                        // An interrupt here clears the flag, yet the progress check below still
                        // runs once before the loop ends.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        FileLogger.debug(TAG, "updateFirstCamDownloadProgress interrupted " + Thread.currentThread().getId());
                        Thread.currentThread().interrupt();
                        firstCamDownloading = false;
                    }

                    try {
                        int progress = SafetyCamVideoUtils.getDownloadProgress(downloadId);
                        if (progress != -1 && progress != 100) {
                            AppNavigator.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The view may be gone by the time this runs, so updates are
                                    // dropped unless the fragment is resumed.
                                    if (!isResumed()) {
                                        return;
                                    }
                                    roadProgress.setText(String.format(Locale.US, "%d %%", progress));
                                }
                            });
                        } else {
                            firstCamDownloading = false;
                        }
                    } catch (CommunicationException ce) {
                        // Only a 404 status shows the error dialog, whose button goes back; other
                        // communication errors are ignored and polling goes on.
                        if (ce.statusCode == 404) {
                            FileLogger.error(TAG, "Error downloading firstCam file for playback.", ce);
                            AppNavigator.getInstance().showAlertDialog(
                                    R.string.sc_video_error_title,
                                    R.string.sc_video_error_msg,
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            AppNavigator.getInstance().goBack();
                                        }
                                    },
                                    false);
                        }
                    }
                }
                FileLogger.debug(TAG, "updateFirstCamDownloadProgress Thread completed " + Thread.currentThread().getId());
            }
        });
        firstCamThread.start();
    }

    /**
     * Snapshot poller for the first container: makes its percentage visible, waits 100 ms, then
     * checks every 500 ms. When progress reaches -1 or 100 it calls onDownloadComplete itself,
     * which loads the image if the download succeeded, alongside any callback from the download
     * receiver.
     */
    private void trackFirstSnapshotDownload(long downloadId) {
        cancelFirstSnapshotProgress();
        firstSnapshotProgress.setVisibility(View.VISIBLE);
        firstSnapshotThread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileLogger.debug(TAG, "updateFirstSnapshotDownloadProgress Thread started " + Thread.currentThread().getId());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    FileLogger.debug(TAG, "updateFirstSnapshotDownloadProgress thread start interrupted "
                            + Thread.currentThread().getId());
                    Thread.currentThread().interrupt();
                    return;
                }
                FileLogger.debug(TAG, "updateFirstSnapshotDownloadProgress Thread really started " + Thread.currentThread().getId());
                firstSnapshotDownloading = true;
                while (firstSnapshotDownloading) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        FileLogger.debug(TAG, "updateFirstSnapshotDownloadProgress interrupted "
                                + Thread.currentThread().getId());
                        Thread.currentThread().interrupt();
                        firstSnapshotDownloading = false;
                    }

                    try {
                        int progress = SafetyCamVideoUtils.getDownloadProgress(downloadId);
                        if (progress != -1 && progress != 100) {
                            AppNavigator.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isResumed()) {
                                        return;
                                    }
                                    firstSnapshotProgress.setText(String.format(Locale.US, "%d %%", progress));
                                }
                            });
                        } else {
                            firstSnapshotDownloading = false;
                            onDownloadComplete(downloadId);
                        }
                    } catch (CommunicationException ce) {
                        if (ce.statusCode == 404) {
                            FileLogger.error(TAG, "Error downloading firstCam file for playback.", ce);
                            AppNavigator.getInstance().showAlertDialog(
                                    R.string.sc_video_error_title,
                                    R.string.sc_video_error_msg,
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            AppNavigator.getInstance().goBack();
                                        }
                                    },
                                    false);
                        }
                    }
                }
                FileLogger.debug(TAG, "updateFirstCamDownloadProgress Thread completed " + Thread.currentThread().getId());
            }
        });
        firstSnapshotThread.start();
    }

    /**
     * Second-slot video poller, with a 110 ms start delay and a 1100 ms interval; like the first
     * it stops at -1 or 100 and leaves loading the file to onDownloadComplete.
     */
    private void trackSecondCamDownload(long downloadId) {
        cancelSecondCamProgress();
        secondCamThread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileLogger.debug(TAG, "updateSecondCamDownloadProgress Thread started " + Thread.currentThread().getId());
                try {
                    Thread.sleep(110);
                } catch (InterruptedException e) {
                    FileLogger.debug(TAG, "updateSecondCamDownloadProgress thread start interrupted "
                            + Thread.currentThread().getId());
                    Thread.currentThread().interrupt();
                    return;
                }
                FileLogger.debug(TAG, "updateSecondCamDownloadProgress Thread really started " + Thread.currentThread().getId());
                secondCamDownloading = true;
                while (secondCamDownloading) {
                    try {
                        Thread.sleep(1100);
                    } catch (InterruptedException e) {
                        FileLogger.debug(TAG, "updateSecondCamDownloadProgress interrupted " + Thread.currentThread().getId());
                        Thread.currentThread().interrupt();
                        secondCamDownloading = false;
                    }

                    try {
                        int progress = SafetyCamVideoUtils.getDownloadProgress(downloadId);
                        if (progress != -1 && progress != 100) {
                            AppNavigator.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isResumed()) {
                                        return;
                                    }
                                    driverProgress.setText(String.format(Locale.US, "%d %%", progress));
                                }
                            });
                        } else {
                            secondCamDownloading = false;
                        }
                    } catch (CommunicationException ce) {
                        if (ce.statusCode == 404) {
                            FileLogger.error(TAG, "Error downloading SecondCam file for playback.", ce);
                            AppNavigator.getInstance().showAlertDialog(
                                    R.string.sc_video_error_title,
                                    R.string.sc_video_error_msg,
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            AppNavigator.getInstance().goBack();
                                        }
                                    },
                                    false);
                        }
                    }
                }
                FileLogger.debug(TAG, "updateSecondCamDownloadProgress Thread completed " + Thread.currentThread().getId());
            }
        });
        secondCamThread.start();
    }

    /**
     * Snapshot poller for the second container, timed like the first snapshot poller; it writes to
     * secondSnapshotProgress but does not make it visible, and it calls onDownloadComplete when
     * progress reaches -1 or 100.
     */
    private void trackSecondSnapshotDownload(long downloadId) {
        cancelSecondSnapshotProgress();
        secondSnapshotThread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileLogger.debug(TAG, "updateSecondSnapshotDownloadProgress Thread started " + Thread.currentThread().getId());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    FileLogger.debug(TAG, "updateSecondSnapshotDownloadProgress thread start interrupted "
                            + Thread.currentThread().getId());
                    Thread.currentThread().interrupt();
                    return;
                }
                FileLogger.debug(TAG, "updateSecondSnapshotDownloadProgress Thread really started " + Thread.currentThread().getId());
                secondSnapshotDownloading = true;
                while (secondSnapshotDownloading) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        FileLogger.debug(TAG, "updateSecondSnapshotDownloadProgress interrupted "
                                + Thread.currentThread().getId());
                        Thread.currentThread().interrupt();
                        secondSnapshotDownloading = false;
                    }

                    try {
                        int progress = SafetyCamVideoUtils.getDownloadProgress(downloadId);
                        if (progress != -1 && progress != 100) {
                            AppNavigator.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isResumed()) {
                                        return;
                                    }
                                    secondSnapshotProgress.setText(String.format(Locale.US, "%d %%", progress));
                                }
                            });
                        } else {
                            secondSnapshotDownloading = false;
                            onDownloadComplete(downloadId);
                        }
                    } catch (CommunicationException ce) {
                        if (ce.statusCode == 404) {
                            FileLogger.error(TAG, "Error downloading secondSnapshot file for playback.", ce);
                            AppNavigator.getInstance().showAlertDialog(
                                    R.string.sc_video_error_title,
                                    R.string.sc_video_error_msg,
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            AppNavigator.getInstance().goBack();
                                        }
                                    },
                                    false);
                        }
                    }
                }
                FileLogger.debug(TAG, "updateSecondSnapshotDownloadProgress Thread completed " + Thread.currentThread().getId());
            }
        });
        secondSnapshotThread.start();
    }

    /**
     * Creates a Handler on the calling thread's looper and a task that copies the first player's
     * position into the seek bar, then reposts itself every 100 ms; at 4.2 s the bar shows 4200
     * out of the duration. It stops when progressHandler is cleared or the task is removed.
     */
    private void startProgressUpdates() {
        FileLogger.debug(TAG, "showFirstVideoProgress");
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (roadVideoView != null) {
                    roadPosition = roadVideoView.getCurrentPosition();
                }
                seekBar.setProgress(roadPosition);
                if (progressHandler != null) {
                    progressHandler.postDelayed(this, 100);
                }
            }
        };
        // The first tick runs on the UI thread at once; later ticks come from the handler.
        AppNavigator.getInstance().runOnUiThread(progressRunnable);
    }

    /**
     * Logs one view of the event: a requested video's id takes priority over the event video id,
     * and a blank id sends nothing. The server result is only logged, with what 1 for success and
     * 0 for an error.
     */
    private void reportVideoStats() {
        String videoId = safetyCamVideo.getEventVideoIdInString();
        if (safetyCamVideo.hasRequestedVideo()) {
            videoId = safetyCamVideo.getRequestedVideo().getRequestedVideoId();
        }
        if (Utils.isBlankString(videoId)) {
            FileLogger.error(TAG, "videoId is null. Returning.");
            return;
        }
        CommunicationService.getInstance().enqueue(new MediaViewInfoCommTask(videoId, System.currentTimeMillis(),
                new CommunicationHandler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1:
                                FileLogger.error(TAG, "Video stats updated successfully.");
                                break;
                            case 0:
                                FileLogger.error(TAG, "Error updating in video stats.");
                                break;
                        }
                    }
                }));
    }

    /**
     * Builds the stored name from the file-safe event name, the camera type and the event time,
     * with the extension of the video path, or of the snapshot path when there is no video. For
     * name T7, ROAD_FACING, time 1700000000000 and a .mp4 path the result is
     * T7_ROAD_FACING_1700000000000.mp4; a slot with neither path gets no entry.
     */
    private void buildFileNames() {
        for (SafetyCamVideos.MediaSlot mediaSlot : safetyCamVideo.getAllMediaSlots()) {
            String prefix = mediaSlot.getType().name();
            String source = null;
            if (mediaSlot.hasVideoPath()) {
                String extension = FilenameUtils.getExtension(mediaSlot.getVideoPath());
                source = safetyCamVideo.getFileSafeName() + "_" + prefix + "_" + safetyCamVideo.getEventTime() + "." +
                        extension;
            } else if (mediaSlot.hasSnapshotPath()) {
                String extension = FilenameUtils.getExtension(mediaSlot.getSnapshotPath());
                source = safetyCamVideo.getFileSafeName() + "_" + prefix + "_" + safetyCamVideo.getEventTime() + "." +
                        extension;
            }
            if (source != null) {
                this.fileNames.put(mediaSlot.getType(), source);
            }
        }
    }

    /**
     * Toggles playback. With two videos it shows the spinner of any slot whose seek is pending and
     * does nothing until both seeks are done; then it starts both if neither plays, otherwise
     * pauses both. With one video it toggles that slot once its seek is done.
     */
    private void syncPlayback() {
        if (!presignedUrlsReady) {
            Toast.makeText(getActivity(), R.string.sc_video_presigned_url_progress, Toast.LENGTH_LONG).show();
            return;
        }
        if (roadCamShown && driverCamShown) {
            if (!roadSeekDone) {
                roadProgress.setVisibility(View.VISIBLE);
            } else {
                roadProgress.setVisibility(View.GONE);
            }
            if (!driverSeekDone) {
                driverProgress.setVisibility(View.VISIBLE);
            } else {
                driverProgress.setVisibility(View.GONE);
            }
            if (!roadSeekDone || !driverSeekDone) {
                return;
            }
            if (!roadPlaying && !driverPlaying) {
                startRoadPlayback();
                startDriverPlayback();
                // Mute is reapplied after starting so a player prepared since the last mute toggle
                // also stays silent.
                if (muted) {
                    muteVideos();
                }
            } else {
                pauseRoadPlayer();
                pauseDriverPlayer();
            }
        } else if (driverCamShown) {
            if (!driverSeekDone) {
                driverProgress.setVisibility(View.VISIBLE);
            } else {
                driverProgress.setVisibility(View.GONE);
                if (driverPlaying) {
                    pauseDriverPlayer();
                } else {
                    startDriverPlayback();
                    if (muted) {
                        muteVideos();
                    }
                }
            }
        } else if (roadCamShown) {
            if (!roadSeekDone) {
                roadProgress.setVisibility(View.VISIBLE);
            } else {
                roadProgress.setVisibility(View.GONE);
                if (roadPlaying) {
                    pauseRoadPlayer();
                } else {
                    startRoadPlayback();
                    if (muted) {
                        muteVideos();
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread: builds an S3 client from cached Cognito credentials and signs the
     * video, thumbnail and snapshot path of every slot. presignedUrlsReady is set only if all
     * signing finishes without an exception. The result is then handled on the main thread.
     */
    private void fetchPresignedUrls() {
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        BaseApplication.getAppContext(),
                        "YOUR_COGNITO_IDENTITY_POOL_ID",
                        Regions.US_WEST_2);
                AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_WEST_2));
                try {
                    for (SafetyCamVideos.MediaSlot mediaSlot : safetyCamVideo.getAllMediaSlots()) {
                        mediaSlot.setVideoUrl(presignUrl(s3Client, mediaSlot.getVideoPath()));
                        mediaSlot.setThumbnailPath(presignUrl(s3Client, mediaSlot.getThumbnailLink()));
                        mediaSlot.setSnapshotUrl(presignUrl(s3Client, mediaSlot.getSnapshotPath()));
                    }
                    // Written from the executor thread; the main-thread task posted below reads it
                    // afterwards.
                    presignedUrlsReady = true;
                } catch (Exception e) {
                    FileLogger.error("SafetyCamVideos", "Error while getting pre-signed url.", e);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached while signing ran; nothing is
                        // touched then.
                        if (getActivity() == null) {
                            return;
                        }
                        // Remote media without a pre-signed url cannot be shown
                        for (SafetyCamVideos.MediaSlot mediaSlot : safetyCamVideo.getAllMediaSlots()) {
                            // A video or snapshot that is neither local nor signed leads to the
                            // error dialog and going back, and the rest of the setup is skipped.
                            if ((mediaSlot.hasVideoPath() && !mediaSlot.isVideoLocal() &&
                                    Utils.isBlankString(mediaSlot.getVideoUrl())) ||
                                    (mediaSlot.hasSnapshotPath() && !mediaSlot.isSnapshotLocal() &&
                                            Utils.isBlankString(mediaSlot.getSnapshotUrl()))) {
                                FileLogger.error(TAG, "Error in presigned url.");
                                AppNavigator.getInstance().showAlertDialog(
                                        R.string.sc_video_error_title,
                                        R.string.sc_video_error_msg,
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                AppNavigator.getInstance().goBack();
                                            }
                                        },
                                        false);
                                return;
                            }

                        }
                        // With every remote item signed, the grid is unlocked and the current
                        // selection is laid out; the download button follows downloadEnabled.
                        videoTypeGrid.setEnabled(true);
                        onSelectionChanged(adapter.getSelected());
                        if (downloadEnabled) {
                            downloadButton.setVisibility(View.VISIBLE);
                            updateDownloadState();
                        } else {
                            downloadButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    private String presignUrl(AmazonS3Client s3Client, String path) {
        if (Utils.isBlankString(path)) {
            return null;
        }
        String bucket = path.substring(path.indexOf("://") + 3, path.indexOf(".s3"));
        String s3KeyName = path.substring(path.lastIndexOf(".com/") + 5);
        GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(bucket, s3KeyName);
        urlRequest.setMethod(HttpMethod.GET);
        // Signed GET links stay valid for two hours from now.
        urlRequest.setExpiration(DateTime.now().plusHours(2).toDate());
        URL presignedUrl = s3Client.generatePresignedUrl(urlRequest);
        return presignedUrl != null ? presignedUrl.toString() : null;
    }

    /**
     * True when every stored file name is either in storage or has a live or finished download; an
     * empty map gives true.
     */
    private boolean areAllDownloaded() {
        for (String fileName : this.fileNames.values()) {
            // Neither stored nor downloading
            if (!SafetyCamVideoUtils.isStoredFile(fileName) && !isDownloadingOrDownloaded(fileName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Interrupts only a live poller; the thread's own catch then clears its flag and ends the
     * loop.
     */
    private void cancelFirstCamProgress() {
        if (firstCamThread != null && firstCamThread.isAlive()) {
            FileLogger.debug(TAG, "cancelFirstCamDownloadProgress");
            firstCamThread.interrupt();
        }
    }

    private void cancelSecondCamProgress() {
        if (secondCamThread != null && secondCamThread.isAlive()) {
            FileLogger.debug(TAG, "cancelSecondCamDownloadProgress");
            secondCamThread.interrupt();
        }
    }

    private void cancelFirstSnapshotProgress() {
        if (firstSnapshotThread != null && firstSnapshotThread.isAlive()) {
            FileLogger.debug(TAG, "cancelFirstSnapshotDownloadProgress");
            firstSnapshotThread.interrupt();
        }
    }

    private void cancelSecondSnapshotProgress() {
        if (secondSnapshotThread != null && secondSnapshotThread.isAlive()) {
            FileLogger.debug(TAG, "cancelSecondSnapshotDownloadProgress");
            secondSnapshotThread.interrupt();
        }
    }

    /**
     * Top edge of the window's visible frame, the space taken above it such as a status bar; -1
     * when detached.
     */
    private int getVisibleTop() {
        if (getActivity() == null) {
            return -1;
        }
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    /**
     * Restores both players to full screen width and the fixed sc_video_height, with a 5 dp gap
     * above the second, and shows the grid and details again.
     */
    private void exitFullScreen() {
        if (getActivity() == null) {
            return;
        }
        monitorView.setVisibility(View.VISIBLE);
        videoDetailsView.setVisibility(View.VISIBLE);
        fullScreenButton.setImageResource(R.drawable.sc_full_screen);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = (int) getResources().getDimension(R.dimen.sc_video_height);
        final int width = metrics.widthPixels;
        LinearLayout.LayoutParams layoutParamsOne = new LinearLayout.LayoutParams(width, height);
        LinearLayout.LayoutParams layoutParamsTwo = new LinearLayout.LayoutParams(width, height);
        layoutParamsTwo.setMargins(0, UiUtils.dpToPixels(BaseApplication.getAppContext(), 5), 0, 0);
        firstCameraView.setLayoutParams(layoutParamsOne);
        secondCameraView.setLayoutParams(layoutParamsTwo);
        fullScreen = false;
    }

    /**
     * Hides the grid and details and splits the remaining height between the two players. With a
     * 2000 px screen, 150 px controls, a 120 px navigation bar and a 60 px top, 1670 px remain, so
     * each player gets 835 px minus the 5 dp gap.
     */
    private void enterFullScreen() {
        if (getActivity() == null) {
            return;
        }
        fullScreen = true;
        monitorView.setVisibility(View.GONE);
        videoDetailsView.setVisibility(View.GONE);
        fullScreenButton.setImageResource(R.drawable.sc_minimize);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int height = metrics.heightPixels - controlsHeight -
                getResources().getDimensionPixelSize(R.dimen.nav_bar_height) - getVisibleTop();
        int videoViewHeight = (height / 2) - UiUtils.dpToPixels(getActivity(), 5);
        final int width = metrics.widthPixels;
        LinearLayout.LayoutParams layoutParamsOne = new LinearLayout.LayoutParams(width, videoViewHeight);
        LinearLayout.LayoutParams layoutParamsTwo = new LinearLayout.LayoutParams(width, videoViewHeight);
        layoutParamsTwo.setMargins(0, UiUtils.dpToPixels(getActivity(), 5), 0, 0);
        firstCameraView.setLayoutParams(layoutParamsOne);
        secondCameraView.setLayoutParams(layoutParamsTwo);
    }

    /**
     * Chooses the first slot's source in this order: an existing local file given as the URL, the
     * stored download named fileName, a non-network path as given, the cached copy of a network
     * URL, and otherwise a new cache download that is tracked until onDownloadComplete sets the
     * path. It then installs the player listeners that drive seeking and the seek bar.
     */
    private void setUpFirstCamera(String videoUrl, CameraViewType currentType, String fileName) {
        FileLogger.debug(TAG, "setUpFirstCameraVideo camType " + currentType);
        roadProgress.setVisibility(View.VISIBLE);
        roadCamShown = true;
        File downloadPath = null;
        if (!URLUtil.isNetworkUrl(videoUrl)) {
            downloadPath = new File(videoUrl);
        }
        // A stored download replaces a local path that does not exist, and is tried for a network
        // URL too.
        if ((downloadPath == null || !downloadPath.exists()) && !Utils.isBlankString(fileName)) {
            downloadPath = SafetyCamVideoUtils.getStorageFile(fileName);
        }
        if (downloadPath != null && downloadPath.exists() && downloadPath.canRead()) {
            FileLogger.debug(TAG, "setUpFirstCameraVideo from downloadedPath " +
                    downloadPath.getPath());
            roadVideoView.setVideoPath(downloadPath.getPath());
            roadVideoUrl = downloadPath.getPath();
            firstCameraView.setTag(R.id.tag_safetycam_url, tagProvider);
            enableDragging();
        } else if (!URLUtil.isNetworkUrl(videoUrl)) {
            FileLogger.debug(TAG, "setUpFirstCameraVideo with localPath " + videoUrl);
            roadVideoView.setVideoPath(videoUrl);
            roadVideoUrl = videoUrl;
            SafetyCamVideoUtils.updateLastAccessTime(videoUrl);
            firstCameraView.setTag(R.id.tag_safetycam_url, tagProvider);
            enableDragging();
        } else {
            String cachedPath = SafetyCamVideoUtils.getCachedFilePathFromUrl(videoUrl);
            if (Utils.isBlankString(cachedPath)) {
                // The slot has no playable path until the download finishes, so roadVideoUrl stays
                // null and dragging stays off.
                firstCamDownloadId = SafetyCamVideoUtils.downloadVideoToCache(videoUrl);
                roadVideoUrl = null;
                FileLogger.debug(TAG, "setUpFirstCameraVideo firstCamDownloadId " +
                        firstCamDownloadId);
                trackFirstCamDownload(firstCamDownloadId);
                firstCameraView.setTag(R.id.tag_safetycam_url, tagProvider);
            } else {
                FileLogger.debug(TAG, "setUpFirstCameraVideo cachedPath " + cachedPath);
                roadVideoView.setVideoPath(cachedPath);
                roadVideoUrl = cachedPath;
                SafetyCamVideoUtils.updateLastAccessTime(videoUrl);
                firstCameraView.setTag(R.id.tag_safetycam_url, tagProvider);
                enableDragging();
            }
        }
        roadCamType = currentType;
        // On prepare the slot keeps the MediaPlayer, sets the seek bar maximum from the duration,
        // applies the mute setting and issues its first seek, to the saved position after a pause
        // or to 0. The completion of that seek sets roadSeekDone, which syncPlayback waits for.
        roadVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                FileLogger.debug(TAG, "onPrepared roadFacing");

                roadMediaPlayer = mp;
                roadDuration = roadVideoView.getDuration();
                FileLogger.debug(TAG, "duration : roadFacing " + roadDuration);

                roadProgress.setVisibility(View.GONE);
                setSeekBarMax(roadDuration);
                applyMuteSetting();

                // Also fires after user seeks. The seek bar and the play button tint are released
                // only when the other shown slot has also finished seeking.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        roadSeekDone = true;
                        if (driverCamShown) {
                            seekBar.setEnabled(driverSeekDone);
                            if (driverSeekDone) {
                                playButton.setImageTintList(null);
                            }
                        } else {
                            seekBar.setEnabled(true);
                            playButton.setImageTintList(null);
                        }
                    }
                });
                // Seeking to the closest frame needs Android 8.0 or later; older versions only
                // have the single-argument seekTo.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (roadResumeFromPause) {
                        mp.seekTo(roadPosition, MediaPlayer.SEEK_CLOSEST);
                        seekBar.setProgress(roadPosition);
                    } else {
                        mp.seekTo(0, MediaPlayer.SEEK_CLOSEST);
                    }
                } else {
                    if (roadResumeFromPause) {
                        mp.seekTo(roadPosition);
                        seekBar.setProgress(roadPosition);
                    } else {
                        mp.seekTo(0);
                    }
                }
            }
        });
        roadVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                FileLogger.debug(TAG, "onInfo firstCamVideoView what :" + what);
                FileLogger.debug(TAG, "onInfo firstCamVideoView extra :" + extra);
                FileLogger.debug(TAG, "onInfo firstCamVideoView buffer percent " +
                        roadVideoView.getBufferPercentage());
                // The spinner is hidden once the first video frame renders.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    roadProgress.setVisibility(View.GONE);
                }
                return true;
            }
        });
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and the completion listener is not called.
        roadVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                FileLogger.debug(TAG, "video_road_camera onError");
                FileLogger.debug(TAG, "what :" + what);
                FileLogger.debug(TAG, "extra :" + extra);
                return true;
            }
        });
        roadVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                resetRoadPlayer();
            }
        });
    }

    /**
     * Second-slot twin of setUpFirstCamera with the same source order. Its onPrepared also sets
     * this player's volume to 0 after applying the mute setting, so the second slot starts silent;
     * only unmuteVideos can give it sound.
     */
    private void setUpSecondCamera(String videoUrl, CameraViewType currentType, String fileName) {
        FileLogger.debug(TAG, "setUpSecondCameraVideo camType " + currentType);
        driverCamShown = true;
        driverProgress.setVisibility(View.VISIBLE);
        File downloadPath = null;
        if (!URLUtil.isNetworkUrl(videoUrl)) {
            downloadPath = new File(videoUrl);
        }

        if ((downloadPath == null || !downloadPath.exists()) && !Utils.isBlankString(fileName)) {
            downloadPath = SafetyCamVideoUtils.getStorageFile(fileName);
        }

        if (downloadPath != null && downloadPath.exists() && downloadPath.canRead()) {
            FileLogger.debug(TAG, "setUpSecondCameraVideo from downloadedPath " +
                    downloadPath.getPath());
            driverVideoView.setVideoPath(downloadPath.getPath());
            driverVideoUrl = downloadPath.getPath();
            secondCameraView.setTag(R.id.tag_safetycam_url, tagProvider);
            enableDragging();
        } else if (!URLUtil.isNetworkUrl(videoUrl)) {
            FileLogger.debug(TAG, "setUpSecondCameraVideo with localPath " + videoUrl);
            driverVideoView.setVideoPath(videoUrl);
            SafetyCamVideoUtils.updateLastAccessTime(videoUrl);
            driverVideoUrl = videoUrl;
            secondCameraView.setTag(R.id.tag_safetycam_url, tagProvider);
            enableDragging();
        } else {
            String cachedPath = SafetyCamVideoUtils.getCachedFilePathFromUrl(videoUrl);
            if (Utils.isBlankString(cachedPath)) {
                secondCamDownloadId = SafetyCamVideoUtils.downloadVideoToCache(videoUrl);
                FileLogger.debug(TAG, "setUpSecondCameraVideo secondCamDownloadId " +
                        secondCamDownloadId);
                driverVideoUrl = null;
                trackSecondCamDownload(secondCamDownloadId);
                secondCameraView.setTag(R.id.tag_safetycam_url, tagProvider);
            } else {
                FileLogger.debug(TAG, "setUpSecondCameraVideo cachedPath " + cachedPath);
                driverVideoView.setVideoPath(cachedPath);
                driverVideoUrl = cachedPath;
                SafetyCamVideoUtils.updateLastAccessTime(videoUrl);
                secondCameraView.setTag(R.id.tag_safetycam_url, tagProvider);
                enableDragging();
            }
        }
        driverCamType = currentType;
        // Unlike the first slot it does not move the seek bar to the resume position, since the
        // bar follows the first slot.
        driverVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                FileLogger.debug(TAG, "onPrepared driver " + driverVideoView.getBufferPercentage());

                driverMediaPlayer = mp;
                driverDuration = driverVideoView.getDuration();
                FileLogger.debug(TAG, "duration : driver " + driverDuration);

                driverProgress.setVisibility(View.GONE);
                setSeekBarMax(driverDuration);
                applyMuteSetting();
                mp.setVolume(0, 0);

                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        driverSeekDone = true;
                        if (roadCamShown) {
                            seekBar.setEnabled(roadSeekDone);
                            if (roadSeekDone) {
                                playButton.setImageTintList(null);
                            }
                        } else {
                            seekBar.setEnabled(true);
                            playButton.setImageTintList(null);
                        }
                    }
                });
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (driverResumeFromPause) {
                        mp.seekTo(driverPosition, MediaPlayer.SEEK_CLOSEST);
                    } else {
                        mp.seekTo(0, MediaPlayer.SEEK_CLOSEST);
                    }
                } else {
                    if (driverResumeFromPause) {
                        mp.seekTo(driverPosition);
                    } else {
                        mp.seekTo(0);
                    }
                }
            }
        });
        driverVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                FileLogger.debug(TAG, "video_driver_camera onError");
                FileLogger.debug(TAG, "what :" + what);
                FileLogger.debug(TAG, "extra :" + extra);
                return true;
            }
        });
        driverVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                FileLogger.debug(TAG, "onCompletion driver ");
                resetDriverPlayer();
            }
        });
        driverVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                FileLogger.debug(TAG, "onInfo secondCamVideoView what :" + what);
                FileLogger.debug(TAG, "onInfo secondCamVideoView extra :" + extra);
                FileLogger.debug(TAG, "onInfo secondCamVideoView buffer percent " +
                        driverVideoView.getBufferPercentage());
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    driverProgress.setVisibility(View.GONE);
                }
                return true;
            }
        });
    }

    /**
     * Opens the comment sheet for this event. Requested-video events are keyed by the event video
     * id and flagged as requested; other events use the location store id.
     */
    private void showCommentSheet() {
        commentSheet = VideoCommentBottomSheet.getInstance();
        Bundle bundle = new Bundle();
        if (safetyCamVideo.getEventType().equals(EventType.SC_REQUESTED_VIDEO.getValue())) {
            bundle.putString("VIDEO_LOCATION_STORE_ID", safetyCamVideo.getEventVideoIdInString());
            bundle.putBoolean("IS_REQUESTED_VIDEO", true);
        } else {
            bundle.putString("VIDEO_LOCATION_STORE_ID", safetyCamVideo.getLocationStoreId());
            bundle.putBoolean("IS_REQUESTED_VIDEO", false);
        }
        commentSheet.setArguments(bundle);
        commentSheet.setListener(this);
        commentSheet.show(getParentFragmentManager(), commentSheet.getTag());
    }

    /**
     * Fills the detail texts, showing -- for blanks. The date label compares calendar days: an
     * event at 23:50 yesterday seen at 00:10 is one day apart and shows yesterday, the same day
     * shows today, and two or more days show a formatted date; abs treats future dates the same
     * way.
     */
    private void bindVideoDetails() {
        if (getContext() == null) {
            return;
        }
        if (Utils.isBlankString(safetyCamVideo.getEventTitle())) {
            eventNameView.setText("--");
        } else {
            // The title may hold HTML markup; the event's icon is drawn to the left only when a
            // title exists.
            eventNameView.setText(Html.fromHtml(safetyCamVideo.getEventTitle()));
            eventNameView.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(BaseApplication.getAppContext(),
                            safetyCamVideo.getIconResId()),
                    null,
                    null,
                    null);
        }
        if (safetyCamVideo.getEventTime() == null) {
            eventDateView.setText("--");
        } else {
            int noOfDays = Math.abs(Days.daysBetween(new DateTime(safetyCamVideo.getEventTime()).toLocalDate(),
                    new DateTime(System.currentTimeMillis()).toLocalDate()).getDays());
            if (noOfDays == 0) {
                eventDateView.setText(Utils.formatTimeLocal(safetyCamVideo.getEventTime()) + ", "
                        + BaseApplication.getAppContext().getText(R.string.today));
            } else if (noOfDays == 1) {
                eventDateView.setText(Utils.formatTimeLocal(safetyCamVideo.getEventTime()) + ", " +
                        BaseApplication.getAppContext().getText(R.string.yesterday));
            } else {
                eventDateView.setText(Utils.formatTimeLocal(safetyCamVideo.getEventTime()) + ", " +
                        Utils.formatTimestamp(safetyCamVideo.getEventTime(), false, ""));
            }
        }
        if (Utils.isBlankString(safetyCamVideo.getFullName())) {
            userNameView.setText("--");
        } else {
            userNameView.setText(safetyCamVideo.getFullName());

        }
        if (Utils.isBlankString(safetyCamVideo.getVehicleName())) {
            vehicleNameView.setText("--");
        } else {
            vehicleNameView.setText(safetyCamVideo.getVehicleName());
        }
        if (Utils.isBlankString(safetyCamVideo.getAddress())) {
            locationView.setText("--");
        } else {
            locationView.setText(safetyCamVideo.getAddress());
        }
    }

    /**
     * The button shows downloaded only when every stored file name is already in storage; an empty
     * map also counts as downloaded.
     */
    private void updateDownloadState() {
        boolean downloadCompleted = true;
        for (String fileName : this.fileNames.values()) {
            if (SafetyCamVideoUtils.isStoredFile(fileName)) {
                // Already done
            } else {
                downloadCompleted = false;
            }
        }
        if (downloadCompleted) {
            // Download is completed
            updateDownloadButton(true);
        } else {
            // If any file is not yet stored, the download records for every file in the set are
            // deleted. isDownloadingOrDownloaded then no longer sees those downloads.
            for (String fileName : fileNames.values()) {
                ArrayList<SafetyCamDownloads> list =
                        (ArrayList<SafetyCamDownloads>) DatabaseManager.getInstance()
                                .query(SafetyCamDownloads.class, "FILE_NAME='" +
                                        fileName.replace("'", "''") + "'");
                DatabaseManager.getInstance().delete(list);
            }
            updateDownloadButton(false);
        }
    }

    /**
     * Posts to the UI thread so callers off the main thread, such as the download callback path,
     * can use it.
     */
    private void updateDownloadButton(final boolean downloaded) {
        AppNavigator.getInstance().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded) {
                            downloadButton.setText(R.string.safetycam_video_downloaded);
                            downloadButton.setBackgroundColor(
                                    ContextCompat.getColor(BaseApplication.getAppContext(), R.color.sc_color_downloaded));
                            downloadButton.setCompoundDrawablesWithIntrinsicBounds(
                                    ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.sc_download_complete),
                                    null, null, null);
                        } else {
                            downloadButton.setText(R.string.safetycam_video_download);
                            downloadButton.setBackgroundResource(R.drawable.btn_bg);
                            downloadButton.setCompoundDrawablesWithIntrinsicBounds(
                                    ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.sc_video_download),
                                    null, null, null);
                        }
                    }
                });
    }

    /**
     * Shows the comment entry when the event has a store or video id, EVENT_VIDEOS is on and the
     * vendor's own pair of settings is on (vendor 14 or 15 only); otherwise it hides the entry and
     * closes any open sheet. The count is fetched, as the first page of 10, only when the entry
     * turns from hidden to visible, so repeated sync calls do not refetch.
     */
    private void updateCommentsVisibility() {
        int oldValue = commentContainer.getVisibility();
        if ((!Utils.isBlankString(safetyCamVideo.getLocationStoreId()) ||
                !Utils.isBlankString(safetyCamVideo.getEventVideoIdInString())) &&
                SettingsCache.getInstance().getBoolean("EVENT_VIDEOS", false) &&
                safetyCamVideo.getVendorIdNumber() != null &&
                ((safetyCamVideo.getVendorIdNumber() == 14 &&
                        SettingsCache.getInstance().getBoolean("SAFETYCAM", false) &&
                        SettingsCache.getInstance().getBoolean("SAFETYCAM_VIDEO_COMMENTS", false)) ||
                        (safetyCamVideo.getVendorIdNumber() == 15 &&
                                SettingsCache.getInstance().getBoolean("SURFSIGHT", false) &&
                                SettingsCache.getInstance().getBoolean("SURFSIGHT_VIDEO_COMMENTS", false)))) {
            commentContainer.setVisibility(View.VISIBLE);
        } else {
            commentContainer.setVisibility(View.GONE);
            try {
                if (commentSheet != null) {
                    commentSheet.dismiss();
                    commentSheet.setListener(null);
                    commentSheet = null;
                }
            } catch (Exception ignored) {
            }
        }
        if (oldValue != commentContainer.getVisibility() && commentContainer.getVisibility() == View.VISIBLE) {
            String storeId = safetyCamVideo.getEventType().equals(EventType.SC_REQUESTED_VIDEO.getValue()) ?
                    safetyCamVideo.getEventVideoIdInString() : safetyCamVideo.getLocationStoreId();
            // Only the task's total is used; the reply message itself is not read.
            commentsTask = new FetchVideoCommentsCommTask(storeId, 0, 10, new CommunicationHandler() {
                @Override
                public void handleMessage(Message msg) {
                    onTotalCountChanged(commentsTask.getTotalCommentCount());
                }
            });
            CommunicationService.getInstance().enqueue(commentsTask);
        }
    }

    /**
     * Maps a container id to its slot's playable path and saved position, for the drag layout and
     * playFullScreen. Any other id gives null and 0.
     */
    DraggableLinearLayout.TagProvider tagProvider = new DraggableLinearLayout.TagProvider() {
        @Override
        public String getUrl(int viewId) {
            if (viewId == firstCameraView.getId()) {
                return roadVideoUrl;
            } else if (viewId == secondCameraView.getId()) {
                return driverVideoUrl;
            }
            return null;
        }

        @Override
        public int getPosition(int viewId) {
            if (viewId == firstCameraView.getId()) {
                return roadPosition;
            } else if (viewId == secondCameraView.getId()) {
                return driverPosition;
            }
            return 0;
        }
    };

    /**
     * When the full-screen player returns OK, its currentPos extra, or 0 if the result has no
     * data, is written to roadPosition.
     */
    ActivityResultLauncher<Intent> mediaPlayerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        int pos = 0;
                        if (result.getData() != null) {
                            pos = result.getData().getIntExtra("currentPos", 0);
                        }
                        roadPosition = pos;
                    }
                }
            });

    /**
     * Dragging is turned on only when both slots have a playable path, so a slot still downloading
     * cannot be swapped.
     */
    private void enableDragging() {
        if (!Utils.isBlankString(roadVideoUrl) && !Utils.isBlankString(driverVideoUrl)) {
            draggableLayout.setViewDraggable(firstCameraView, firstCameraView);
            draggableLayout.setViewDraggable(secondCameraView, secondCameraView);
        }
    }

    /**
     * Called before every relayout so the old views stop being draggable.
     */
    private void disableDragging() {
        draggableLayout.removeDraggableView(firstCameraView, firstCameraView);
        draggableLayout.removeDraggableView(secondCameraView, secondCameraView);
    }

    @Override
    public void initViews() {

    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.home_item_title_safetycam);
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public String getScreenName() {
        return "SafetyCam";
    }

    /**
     * Reacts to a finished sync task by recomputing the vendor download setting, showing the
     * download button only when some slot has remote media, and refreshing the mute and comment
     * settings. It does nothing once the fragment is detached.
     */
    @Override
    public void onClass(Class c) {
        if (isDetached()) {
            return;
        }

        if (SyncCommTask.class.isAssignableFrom(c)) {
            downloadEnabled = false;
            if (safetyCamVideo.getVendorIdNumber() != null) {
                if (safetyCamVideo.getVendorIdNumber().intValue() == 14) {
                    downloadEnabled = SettingsCache.getInstance().getBoolean("SAFETYCAM_DOWNLOAD_VIDEO", false);
                }  else if (safetyCamVideo.getVendorIdNumber().intValue() == 15) {
                    downloadEnabled = SettingsCache.getInstance().getBoolean("SURFSIGHT_DOWNLOAD_VIDEO", false);
                }
            }
            if (downloadEnabled) {
                downloadButton.setVisibility(View.GONE);
                for (SafetyCamVideos.MediaSlot mediaSlot : safetyCamVideo.getAllMediaSlots()) {
                    if ((mediaSlot.hasVideoPath() && !mediaSlot.isVideoLocal()) ||
                            (mediaSlot.hasSnapshotPath() && !mediaSlot.isSnapshotLocal())) {
                        downloadButton.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            } else {
                downloadButton.setVisibility(View.GONE);
            }
            applyMuteSetting();
            updateCommentsVisibility();
        }
    }

    /**
     * While either slot plays, syncPlayback here pauses playback, and resumeOnDismiss remembers to
     * start it again when the sheet closes.
     */
    @Override
    public void onSheetShown() {
        if (roadPlaying || driverPlaying) {
            resumeOnDismiss = true;
            syncPlayback();
        } else {
            resumeOnDismiss = false;
        }
    }

    /**
     * Restarts only if the sheet paused playback and a paused slot is still waiting to resume.
     */
    @Override
    public void onDismiss() {
        if (resumeOnDismiss && (roadResumeFromPause || driverResumeFromPause)) {
            syncPlayback();
        }
    }

    /**
     * Dispatches a finished download by id. A slot's cache download ends its poller, and on
     * success its cached file becomes the player source or the snapshot image; a missing cache
     * path logs an analytics event and shows an error dialog that goes back. Any other id is a
     * user download whose record and button are updated.
     */
    @Override
    public void onDownloadComplete(long downloadServiceId) {
        FileLogger.debug(TAG, "onDownloadCompleted downloadServiceId: " + downloadServiceId);
        int downloadStatus = ChatUtils.getDownloadStatus(downloadServiceId);
        FileLogger.debug(TAG, "onDownloadCompleted downloadStatus: " + downloadStatus);
        if (downloadServiceId == firstCamDownloadId) {
            firstCamDownloading = false;
            // Failed or cancelled downloads only stop the poller; the slot keeps its spinner and
            // no source.
            if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
                return;
            }
            ArrayList<SafetyCamCache> list =
                    (ArrayList<SafetyCamCache>) DatabaseManager.getInstance().query(SafetyCamCache.class, "DOWNLOAD_ID=" + downloadServiceId);
            if (list.isEmpty()) {
                return;
            }
            SafetyCamCache cache = list.get(0);
            String path = SafetyCamVideoUtils.getCachedFilePath(cache.getFileName());
            if (Utils.isBlankString(path)) {
                AnalyticsUtils.getInstance().logEvent("SAFETY_CAM_CACHE_PATH_ERROR", cache.getFileName(), null);
                AppNavigator.getInstance().showDialog(
                        R.string.error,
                        R.string.sc_video_error_msg,
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AppNavigator.getInstance().goBack();
                            }
                        });
                return;
            }
            // This callback can run on a polling thread, so the view work is posted to the UI
            // thread.
            AppNavigator.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    roadVideoView.setVideoPath(path);
                    roadVideoUrl = path;
                    firstCameraView.setTag(R.id.tag_safetycam_url, tagProvider);
                    enableDragging();
                }
            });
        } else if (downloadServiceId == secondCamDownloadId) {
            secondCamDownloading = false;
            if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
                return;
            }
            ArrayList<SafetyCamCache> list =
                    (ArrayList<SafetyCamCache>) DatabaseManager.getInstance().query(SafetyCamCache.class, "DOWNLOAD_ID=" + downloadServiceId);
            if (list.isEmpty()) {
                return;
            }
            SafetyCamCache cache = list.get(0);
            String path = SafetyCamVideoUtils.getCachedFilePath(cache.getFileName());
            if (Utils.isBlankString(path)) {
                AnalyticsUtils.getInstance().logEvent("SAFETY_CAM_CACHE_PATH_ERROR", cache.getFileName(), null);
                AppNavigator.getInstance().showDialog(
                        R.string.error,
                        R.string.sc_video_error_msg,
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AppNavigator.getInstance().goBack();
                            }
                        });
                return;
            }
            AppNavigator.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    driverVideoView.setVideoPath(path);
                    driverVideoUrl = path;
                    secondCameraView.setTag(R.id.tag_safetycam_url, tagProvider);
                    enableDragging();
                }
            });
        } else if (downloadServiceId == firstSnapshotDownloadId) {
            firstSnapshotDownloading = false;
            if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
                return;
            }
            ArrayList<SafetyCamCache> list =
                    (ArrayList<SafetyCamCache>) DatabaseManager.getInstance().query(SafetyCamCache.class, "DOWNLOAD_ID=" + downloadServiceId);
            if (list.isEmpty()) {
                return;
            }
            SafetyCamCache cache = list.get(0);
            String path = SafetyCamVideoUtils.getCachedFilePath(cache.getFileName());
            if (Utils.isBlankString(path)) {
                AnalyticsUtils.getInstance().logEvent("SAFETY_CAM_CACHE_PATH_ERROR", cache.getFileName(), null);
                AppNavigator.getInstance().showDialog(
                        R.string.error,
                        R.string.sc_video_error_msg,
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AppNavigator.getInstance().goBack();
                            }
                        });
                return;
            }
            AppNavigator.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    firstSnapshotProgress.setVisibility(View.GONE);
                    Glide.with(BaseApplication.getAppContext()).load(new File(path)).into(firstSnapshotImage);
                }
            });
        } else if (downloadServiceId == secondSnapshotDownloadId) {
            secondSnapshotDownloading = false;
            if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
                return;
            }
            ArrayList<SafetyCamCache> list =
                    (ArrayList<SafetyCamCache>) DatabaseManager.getInstance().query(SafetyCamCache.class, "DOWNLOAD_ID=" + downloadServiceId);
            if (list.isEmpty()) {
                return;
            }
            SafetyCamCache cache = list.get(0);
            String path = SafetyCamVideoUtils.getCachedFilePath(cache.getFileName());
            if (Utils.isBlankString(path)) {
                AnalyticsUtils.getInstance().logEvent("SAFETY_CAM_CACHE_PATH_ERROR", cache.getFileName(), null);
                AppNavigator.getInstance().showDialog(
                        R.string.error,
                        R.string.sc_video_error_msg,
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AppNavigator.getInstance().goBack();
                            }
                        });
                return;
            }
            AppNavigator.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    secondSnapshotProgress.setVisibility(View.GONE);
                    Glide.with(BaseApplication.getAppContext()).load(new File(path)).into(secondSnapshotImage);
                }
            });
        } else {
            // Ids not owned by a slot come from downloadVideo; only a successful one updates its
            // record, and the button only while the fragment is resumed.
            switch (downloadStatus) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    updateDownloadStatus(downloadServiceId);
                    if (isResumed() && !isDetached()) {
                        updateDownloadButton(areAllDownloaded());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the save dialog with one checkbox row per camera type; every row starts hidden and a
     * row is shown only for a camera in fileNames whose file is neither downloading nor stored.
     * Nothing opens when the fragment is detached or the dialog is already showing.
     */
    private void showDownloadDialog() {
        if (getActivity() == null) {
            return;
        }
        if (downloadDialog != null && downloadDialog.isShowing()) {
            return;
        }
        AppDialog.Builder builder = new AppDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.safetycam_download_dialog, null);
        final View roadVideoOption = layout.findViewById(R.id.sc_download_road_video);
        final View driverVideoOption = layout.findViewById(R.id.sc_download_driver_video);
        final View rearVideoOption = layout.findViewById(R.id.sc_download_rear_video);
        final View auxVideoOption = layout.findViewById(R.id.sc_download_aux_video);
        final View sideVideoOption = layout.findViewById(R.id.sc_download_side_video);
        final CheckBox roadCheckbox = (CheckBox) layout.findViewById(R.id.sc_road_checkbox);
        final CheckBox driverCheckbox = (CheckBox) layout.findViewById(R.id.sc_driver_checkbox);
        final CheckBox rearCheckbox = (CheckBox) layout.findViewById(R.id.sc_rear_checkbox);
        final CheckBox auxCheckbox = (CheckBox) layout.findViewById(R.id.sc_aux_checkbox);
        final CheckBox sideCheckbox = (CheckBox) layout.findViewById(R.id.sc_side_checkbox);
        roadVideoOption.setVisibility(View.GONE);
        driverVideoOption.setVisibility(View.GONE);
        rearVideoOption.setVisibility(View.GONE);
        auxVideoOption.setVisibility(View.GONE);
        sideVideoOption.setVisibility(View.GONE);
        // Only offer the cameras in fileNames that are neither downloading nor stored
        for (CameraViewType cameraViewType : this.fileNames.keySet()) {
            String fileName = this.fileNames.get(cameraViewType);
            boolean isDownloaded = isDownloadingOrDownloaded(fileName) || SafetyCamVideoUtils.isStoredFile(fileName);
            switch (cameraViewType) {
                case AUX_CAMERA:
                    auxVideoOption.setVisibility(isDownloaded ? View.GONE : View.VISIBLE);
                    break;
                case DRIVER_FACING:
                    driverVideoOption.setVisibility(isDownloaded ? View.GONE : View.VISIBLE);
                    break;
                case ROAD_FACING:
                    roadVideoOption.setVisibility(isDownloaded ? View.GONE : View.VISIBLE);
                    break;
                case REAR_CAMERA:
                    rearVideoOption.setVisibility(isDownloaded ? View.GONE : View.VISIBLE);
                    break;
                case SIDE_CAMERA:
                    sideVideoOption.setVisibility(isDownloaded ? View.GONE : View.VISIBLE);
                    break;
            }
        }

        builder.setView(layout);
        builder.setTitle(getString(R.string.safetycam_video_download));
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);

        // Each visible, checked row downloads its slot's signed video link, or the snapshot link
        // when the slot has no video, under the slot's stored file name with a title built from
        // the screen title, event title and camera label.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (roadVideoOption.getVisibility() == View.VISIBLE) {
                    if (roadCheckbox.isChecked()) {
                        String nameString = getString(R.string.home_item_title_safetycam) + "_"
                                + safetyCamVideo.getEventTitle() + "_" +
                                getString(R.string.safetycam_video_road);
                        SafetyCamVideos.MediaSlot mediaSlot = safetyCamVideo.getMediaSlot(CameraViewType.ROAD_FACING);
                        String urlString;
                        if (mediaSlot.hasVideoPath()) {
                            urlString = mediaSlot.getVideoUrl();
                        } else {
                            urlString = mediaSlot.getSnapshotUrl();
                        }

                        downloadVideo(urlString, SafetyCamVideoFragment.this.fileNames.get(CameraViewType.ROAD_FACING), nameString);
                    }
                }
                if (driverVideoOption.getVisibility() == View.VISIBLE) {
                    if (driverCheckbox.isChecked()) {
                        String nameString = getString(R.string.home_item_title_safetycam) + "_" + safetyCamVideo.getEventTitle() +
                                "_" + getString(R.string.safetycam_video_driver);
                        SafetyCamVideos.MediaSlot mediaSlot = safetyCamVideo.getMediaSlot(CameraViewType.DRIVER_FACING);
                        String urlString;
                        if (mediaSlot.hasVideoPath()) {
                            urlString = mediaSlot.getVideoUrl();
                        } else {
                            urlString = mediaSlot.getSnapshotUrl();
                        }
                        downloadVideo(urlString, SafetyCamVideoFragment.this.fileNames.get(CameraViewType.DRIVER_FACING), nameString);
                    }
                }
                if (rearVideoOption.getVisibility() == View.VISIBLE) {
                    if (rearCheckbox.isChecked()) {
                        String nameString = getString(R.string.home_item_title_safetycam) + "_" + safetyCamVideo.getEventTitle() +
                                "_" + getString(R.string.safetycam_rear);
                        SafetyCamVideos.MediaSlot mediaSlot = safetyCamVideo.getMediaSlot(CameraViewType.REAR_CAMERA);
                        String urlString;
                        if (mediaSlot.hasVideoPath()) {
                            urlString = mediaSlot.getVideoUrl();
                        } else {
                            urlString = mediaSlot.getSnapshotUrl();
                        }
                        downloadVideo(urlString, SafetyCamVideoFragment.this.fileNames.get(CameraViewType.REAR_CAMERA), nameString);
                    }
                }
                if (auxVideoOption.getVisibility() == View.VISIBLE) {
                    if (auxCheckbox.isChecked()) {
                        String nameString = getString(R.string.home_item_title_safetycam) + "_" + safetyCamVideo.getEventTitle() +
                                "_" + getString(R.string.safetycam_aux);
                        SafetyCamVideos.MediaSlot mediaSlot = safetyCamVideo.getMediaSlot(CameraViewType.AUX_CAMERA);
                        String urlString;
                        if (mediaSlot.hasVideoPath()) {
                            urlString = mediaSlot.getVideoUrl();
                        } else {
                            urlString = mediaSlot.getSnapshotUrl();
                        }
                        downloadVideo(urlString, SafetyCamVideoFragment.this.fileNames.get(CameraViewType.AUX_CAMERA), nameString);
                    }
                }
                if (sideVideoOption.getVisibility() == View.VISIBLE) {
                    if (sideCheckbox.isChecked()) {
                        String nameString = getString(R.string.home_item_title_safetycam) + "_" + safetyCamVideo.getEventTitle() +
                                "_" + getString(R.string.safetycam_side);
                        SafetyCamVideos.MediaSlot mediaSlot = safetyCamVideo.getMediaSlot(CameraViewType.SIDE_CAMERA);
                        String urlString;
                        if (mediaSlot.hasVideoPath()) {
                            urlString = mediaSlot.getVideoUrl();
                        } else {
                            urlString = mediaSlot.getSnapshotUrl();
                        }
                        downloadVideo(urlString, SafetyCamVideoFragment.this.fileNames.get(CameraViewType.SIDE_CAMERA), nameString);
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        downloadDialog = builder.show();
    }

    /**
     * Saves one file to public storage. A copy already finished in the playback cache is copied
     * over and the button updated; otherwise a DownloadManager request is queued and recorded as
     * pending, so isDownloadingOrDownloaded and onDownloadComplete can find it. Names ending in
     * jpg go to Pictures, others to Movies. With no network an error is shown and the dialog
     * closed.
     */
    private void downloadVideo(String urlString, String downloadFileName, String downloadNotificationTitle) {
        if (SafetyCamVideoUtils.getDownloadStatusFromUrl(urlString) == DownloadManager.STATUS_SUCCESSFUL) {
            String cachedFilePath = SafetyCamVideoUtils.getCachedFilePathFromUrl(urlString);
            FileLogger.debug(TAG, "downloadVideo cachedFilePath " + cachedFilePath);
            FileLogger.debug(TAG, "downloadVideo copied to fileName " +
                    downloadFileName);
            // If the cached path is blank or the copy fails, the method falls through to a fresh
            // download.
            if (!Utils.isBlankString(cachedFilePath)) {
                boolean isCopied = SafetyCamVideoUtils.copyFileFromCacheToStorage(cachedFilePath, downloadFileName);
                FileLogger.debug(TAG, "downloadVideo isCopied " + isCopied);
                if (isCopied) {
                    updateDownloadButton(areAllDownloaded());
                    return;
                }
            }
        }
        if (NetworkUtils.isNetworkAvailable()) {
            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(urlString)).setTitle(downloadNotificationTitle)
                            .setDescription("")
                            .setVisibleInDownloadsUi(true)
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (downloadFileName.endsWith("jpg")) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "/Evvivan/Evvivan_Snapshots/Safety_Cam/" +
                        downloadFileName.trim());
            } else {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, "/Evvivan/Evvivan_Videos/Safety_Cam/" +
                        downloadFileName.trim());
            }
            long downloadId = downloadManager.enqueue(request);
            SafetyCamDownloads downloads = new SafetyCamDownloads(safetyCamVideo.getEventTime(),
                    downloadFileName, DownloadManager.STATUS_PENDING, downloadId);
            DatabaseManager.getInstance().save(downloads);
            Toast.makeText(BaseApplication.getAppContext(),
                    getString(R.string.safetycam_video_downloading), Toast.LENGTH_SHORT).show();
        } else {
            AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.TYPE_ERROR);
            if (downloadDialog != null) {
                downloadDialog.dismiss();
            }
        }
    }

    /**
     * Routes clicks by view id. Download, full screen and mute wait for signed links; play calls
     * syncPlayback, whose own check covers it.
     */
    @Override
    public void onClick(View v) {
        if (getActivity() == null) {
            return;
        }
        if (v.getId() == R.id.sc_video_play_btn) {
            syncPlayback();
        } else if (v.getId() == R.id.safety_cam_download_video) {
            if (!presignedUrlsReady) {
                Toast.makeText(getActivity(), R.string.sc_video_presigned_url_progress, Toast.LENGTH_LONG).show();
                return;
            }
            // Below Android 10 writing to public storage needs both permissions. A missing
            // permission for which no rationale may be shown is treated as blocked and leads to
            // the dialog that opens the app settings; otherwise the system request is launched and
            // onPermissionsResult continues.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) &&
                    !PermissionUtils.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                List<String> permissions = new ArrayList<>();
                for (String permission : storagePermissions) {
                    if (ContextCompat.checkSelfPermission(BaseApplication.getAppContext(),
                            permission) != PackageManager.PERMISSION_GRANTED) {
                        // We don't have the permissions
                        permissions.add(permission);
                        if (!shouldShowRequestPermissionRationale(permission)) {
                            // Permission is blocked, show the permission blocked dialog
                            DialogInterface.OnClickListener clickListener = SafetyCamVideoFragment::openAppSettings;
                            AppNavigator.getInstance().showAlertDialog(
                                    R.string.permission_screen_denied_title,
                                    R.string.permission_storage_blocked,
                                    R.string.ok,
                                    clickListener, false);
                            return;
                        }
                    }
                }
                if (!permissions.isEmpty()) {
                    permissionLauncher.launch(storagePermissions);
                }
            } else {
                // On Android 10 and later, or with permission granted, the dialog opens only when
                // something remains to save and external storage is mounted.
                if (!areAllDownloaded()) {
                    // Check if external storage is mounted
                    String externalStorageState = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                        showDownloadDialog();
                    } else {
                        Toast.makeText(BaseApplication.getAppContext(), "", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (v.getId() == R.id.sc_full_scn_btn) {
            if (!presignedUrlsReady) {
                Toast.makeText(getActivity(), R.string.sc_video_presigned_url_progress, Toast.LENGTH_LONG).show();
                return;
            }
            // With two videos the players are resized in place; with one, playFullScreen hands
            // that video to the separate player screen.
            if (roadCamShown && driverCamShown) {
                if (!fullScreen) {
                    enterFullScreen();
                    fullScreen = true;
                } else {
                    exitFullScreen();
                    fullScreen = false;
                }
            } else {
                playFullScreen();
            }
        } else if (v.getId() == R.id.sc_video_mute_btn) {
            if (!presignedUrlsReady) {
                Toast.makeText(getActivity(), R.string.sc_video_presigned_url_progress, Toast.LENGTH_LONG).show();
                return;
            }
            if (muted) {
                unmuteVideos();
            } else {
                muteVideos();
            }
        } else if (v.getId() == R.id.comment_container) {
            showCommentSheet();
        }
    }

    /**
     * Pauses the shown slot to capture its position, preferring the second slot when it holds a
     * video, and launches the player screen with its path, position and whether anything was
     * playing. Nothing launches while the slot has no tag or no playable path.
     */
    private void playFullScreen() {
        int currentPos = 0;
        String url = null;
        boolean isPlaying = roadPlaying || driverPlaying;
        if (driverCamShown) {
            pauseDriverPlayer();
            currentPos = driverPosition;
            if (secondCameraView.getTag(R.id.tag_safetycam_url) == null) {
                return;
            }
            DraggableLinearLayout.TagProvider provider =
                    (DraggableLinearLayout.TagProvider) secondCameraView.getTag(R.id.tag_safetycam_url);
            if (provider.getUrl(secondCameraView.getId()) == null) {
                return;
            }
            url = provider.getUrl(secondCameraView.getId());
        } else {
            pauseRoadPlayer();
            currentPos = roadPosition;
            if (firstCameraView.getTag(R.id.tag_safetycam_url) == null) {
                return;
            }
            DraggableLinearLayout.TagProvider provider =
                    (DraggableLinearLayout.TagProvider) firstCameraView.getTag(R.id.tag_safetycam_url);
            if (provider.getUrl(firstCameraView.getId()) == null) {
                return;
            }
            url = provider.getUrl(firstCameraView.getId());
        }
        FileLogger.debug(TAG, "playFullScreen isPlaying " + isPlaying);
        FileLogger.debug(TAG, "playFullScreen currentPos " + currentPos);
        Intent i = new Intent(AppNavigator.getInstance().getCurrentActivity(), MediaPlayerActivity.class);
        i.putExtra("url", url);
        i.putExtra("currentPos", currentPos);
        i.putExtra("isPlayingAtLaunch", isPlaying);
        mediaPlayerLauncher.launch(i);
    }

    /**
     * The file names must exist before onViewCreated, which builds the camera grid from their
     * keys; the view is reported once per fragment creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        safetyCamVideo = (SafetyCamVideos) getArguments().getSerializable("SAFETY_CAM_VIDEO");
        buildFileNames();
        reportVideoStats();

        FileLogger.debug(TAG, "selected video is :" + safetyCamVideo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.safety_cam_video_page, container, false);
    }

    /**
     * Releases both players, closes dialogs, removes both listeners and cancels the two video
     * cache downloads still pending; snapshot downloads are left running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseDriverPlayer();

        releaseRoadPlayer();

        AppNavigator.getInstance().hideProgressDialog();
        AppNavigator.getInstance().dismissAlertDialog();
        CommunicationService.getInstance().removeListener(this);
        SafetyCamVideoDownloadReceiver.getInstance().removeListener(this);
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }

        if (firstCamDownloadId > 0) {
            SafetyCamVideoUtils.cancelCacheDownload(firstCamDownloadId);
            firstCamDownloadId = -1;
        }
        if (secondCamDownloadId > 0) {
            SafetyCamVideoUtils.cancelCacheDownload(secondCamDownloadId);
            secondCamDownloadId = -1;
        }
        if (commentSheet != null) {
            commentSheet.releaseInstance();
            commentSheet = null;
        }
    }

    /**
     * Interrupts all four pollers so none outlives the views it writes to.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelFirstCamProgress();
        cancelSecondCamProgress();
        cancelFirstSnapshotProgress();
        cancelSecondSnapshotProgress();
        if (commentSheet != null) {
            try {
                commentSheet.dismiss();
                commentSheet.setListener(null);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        FileLogger.debug(TAG, "onLowMemory");
        // Trims old cache files when the system is low on memory.
        SafetyCamVideoUtils.deleteOldCacheFiles();
    }

    /**
     * Pausing before super saves both positions and the resume flags for the next prepare.
     */
    @Override
    public void onPause() {
        pauseDriverPlayer();
        pauseRoadPlayer();
        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are recorded; the progress refresh also moves the bar but must not
        // trigger seeks.
        if (fromUser) {
            seekPosition = seekBar.getProgress();
        }
    }

    /**
     * The download button appears only when downloads are enabled and signed links exist; then the
     * stored-file state is rechecked.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!downloadEnabled || !presignedUrlsReady) {
            downloadButton.setVisibility(View.GONE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
            updateDownloadState();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        FileLogger.debug(TAG, "onStartTrackingTouch");
    }

    /**
     * On release the dragged position goes to every prepared player whose last seek is done, so
     * dropping at 12000 seeks both to 12 s. Their seek flags drop until onSeekComplete, holding
     * play back meanwhile.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        FileLogger.debug(TAG, "onStopTrackingTouch");
        if (seekPosition >= 0) {
            if (roadMediaPlayer != null && roadSeekDone) {
                roadSeekDone = false;
                roadMediaPlayer.seekTo(seekPosition);
            }
            if (driverMediaPlayer != null && driverSeekDone) {
                driverSeekDone = false;
                driverMediaPlayer.seekTo(seekPosition);
            }
            seekPosition = -1;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binds the views and listeners, decides whether links must be signed, lays out the
        // selection and fills the details and comment entry.
        draggableLayout = view.findViewById(R.id.draggable_layout);
        draggableLayout.setCustomBitmapKey(R.id.tag_safetycam_url);

        eventNameView = view.findViewById(R.id.sc_event_name);

        eventDateView = view.findViewById(R.id.sc_event_date);

        userNameView = view.findViewById(R.id.sc_user_name);
        // The user name row is shown only to web admins and admins.
        if (UserManager.getCurrentUser().userType == UserType.WEB_ADMIN.getId()
                || UserManager.getCurrentUser().userType == UserType.ADMIN.getId()) {
            userNameView.setVisibility(View.VISIBLE);
        }
        locationView = view.findViewById(R.id.sc_event_location);

        vehicleNameView = view.findViewById(R.id.sc_vehicle_name);

        firstCameraView = view.findViewById(R.id.first_camera_view);

        secondCameraView = view.findViewById(R.id.second_camera_view);

        snapshotsTitle = view.findViewById(R.id.snapshots_title_view);
        firstSnapshotContainer = view.findViewById(R.id.first_snapshot_view_container);
        firstSnapshotImage = view.findViewById(R.id.first_snapshot_view);
        firstSnapshotTag = view.findViewById(R.id.first_snapshot_tag);
        secondSnapshotContainer = view.findViewById(R.id.second_snapshot_view_container);
        secondSnapshotImage = view.findViewById(R.id.second_snapshot_view);
        secondSnapshotTag = view.findViewById(R.id.second_snapshot_tag);

        fullScreenButton = view.findViewById(R.id.sc_full_scn_btn);
        fullScreenButton.setOnClickListener(this);

        videoTypeGrid = view.findViewById(R.id.sc_video_type_grid_view);
        videoTypeGrid.setExpanded(true);
        // The grid stays disabled until signed links exist; the adapter lists the camera types
        // that have media.
        videoTypeGrid.setEnabled(false);
        adapter = new SafetyCamMonitorGridAdapter(new ArrayList<>(this.fileNames.keySet()), this);
        videoTypeGrid.setAdapter(adapter);

        FlexboxLayout aiBadgesParent = view.findViewById(R.id.sc_video_badge_layout);
        // AI badges need a non-empty badge list and the AI setting; badges without an icon are
        // skipped.
        if(safetyCamVideo.getBadges() != null && !safetyCamVideo.getBadges().isEmpty()
                    && SettingsCache.getInstance().getBoolean("AI", false)){
            view.findViewById(R.id.sc_video_badge_container).setVisibility(View.VISIBLE);
            for (SafetyCamVideos.EventBadge badge : safetyCamVideo.getBadges()) {
                if(!Utils.isBlankString(badge.eventIcon)){
                    View v = LayoutInflater.from(getContext()).inflate(R.layout.safetycam_ai_badge_layout, null);
                    ImageUtils.loadImageSimple(aiBadgesParent.getContext(), badge.eventIcon, (ImageView) v.findViewById(R.id.sc_badge_ic), null);
                    ((TextView) v.findViewById(R.id.sc_badge_name)).setText(badge.eventName);
                    aiBadgesParent.addView(v);
                }
            }
        }else{
            view.findViewById(R.id.sc_video_badge_container).setVisibility(View.GONE);
        }

        downloadButton = view.findViewById(R.id.safety_cam_download_video);
        downloadButton.setOnClickListener(this);

        roadProgress = view.findViewById(R.id.first_camera_progress);
        driverProgress = view.findViewById(R.id.second_camera_progress);

        firstSnapshotProgress = view.findViewById(R.id.first_snapshot_progress);
        secondSnapshotProgress = view.findViewById(R.id.second_snapshot_progress);

        playButton = view.findViewById(R.id.sc_video_play_btn);
        playButton.setOnClickListener(this);

        muteButton = view.findViewById(R.id.sc_video_mute_btn);
        muteButton.setOnClickListener(this);

        seekBar = view.findViewById(R.id.sc_video_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setEnabled(false);

        driverVideoView = view.findViewById(R.id.second_camera_video_view);
        roadVideoView = view.findViewById(R.id.first_camera_video_view);

        monitorView = view.findViewById(R.id.monitor_view);
        videoDetailsView = view.findViewById(R.id.video_details);

        videoPlayerControls = view.findViewById(R.id.video_player_controls);
        ViewTreeObserver observer = videoPlayerControls.getViewTreeObserver();
        // Measures the controls once after the first layout seen while resumed; the listener
        // removes itself then.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isResumed() && getActivity() != null) {
                    videoPlayerControls.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    controlsHeight = videoPlayerControls.getMeasuredHeight();
                }
            }
        });

        deletedMessageView = view.findViewById(R.id.sc_video_deleted_msg);

        // Registered here and removed in onDestroy.
        CommunicationService.getInstance().addListener(this);
        SafetyCamVideoDownloadReceiver.getInstance().addListener(this);

        // Must be set before any isDownloadingOrDownloaded call, which happens on download clicks and in the download
        // dialog.
        downloadManager = (DownloadManager) BaseApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        downloadEnabled = false;
        if (safetyCamVideo.getVendorIdNumber() != null) {
            if (safetyCamVideo.getVendorIdNumber().intValue() == 14) {
                downloadEnabled = SettingsCache.getInstance().getBoolean("SAFETYCAM_DOWNLOAD_VIDEO", false);
            } else if (safetyCamVideo.getVendorIdNumber().intValue() == 15) {
                downloadEnabled = SettingsCache.getInstance().getBoolean("SURFSIGHT_DOWNLOAD_VIDEO", false);
            }
        }
        // Links count as ready unless some remote video or snapshot lacks its link, or a thumbnail
        // link lacks its signed path. Media counts as downloaded only if every slot's video and
        // snapshot are local.
        presignedUrlsReady = true;
        boolean isDownloaded = true;
        // First check the current mediaslot objects to see if they have the presigned urls
        for (SafetyCamVideos.MediaSlot mediaSlot : safetyCamVideo.getAllMediaSlots()) {
            if ((mediaSlot.isVideoNetwork() && Utils.isBlankString(mediaSlot.getVideoUrl())) ||
                    (mediaSlot.isSnapshotNetwork() && Utils.isBlankString(mediaSlot.getSnapshotUrl())) ||
                    (!Utils.isBlankString(mediaSlot.getThumbnailLink()) && Utils.isBlankString(mediaSlot.getThumbnailPath()))) {
                presignedUrlsReady = false;
            }
            if (mediaSlot.isVideoLocal() && mediaSlot.isSnapshotLocal()) {
                // Stored in local file system
            } else {
                isDownloaded = false;
            }
        }
        // Fully local media needs no links and no download button; missing links are fetched
        // first, and only fetchPresignedUrls then lays out the selection.
        if (isDownloaded) {
            downloadEnabled = false;
            presignedUrlsReady = true;
            videoTypeGrid.setEnabled(true);
            onSelectionChanged(adapter.getSelected());
        } else if (!presignedUrlsReady) {
            fetchPresignedUrls();
        } else {
            videoTypeGrid.setEnabled(true);
            onSelectionChanged(adapter.getSelected());
        }

        commentContainer = view.findViewById(R.id.comment_container);
        commentContainer.setOnClickListener(this);
        commentCountView = (TextView) view.findViewById(R.id.video_comment_count);
        commentRedDot = view.findViewById(R.id.video_comment_red_dot);
        updateCommentsVisibility();

        bindVideoDetails();

        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.TYPE_ERROR);
        }

        // Swapping while playing calls syncPlayback, which pauses both slots.
        draggableLayout.setOnViewSwapListener(new DraggableLinearLayout.OnViewSwapListener() {
            @Override
            public void onViewSwapped(View firstView, int firstPosition, View secondView, int secondPosition) {
                FileLogger.debug(TAG, "onSwap firstView " + firstView);
                FileLogger.debug(TAG, "onSwap secondView " + secondView);
                if (roadPlaying || driverPlaying) {
                    syncPlayback();
                }
            }
        });
    }


    @Override
    public void onReturnedToForeground() {
        // Full-screen sizing is dropped on return to the foreground.
        if (fullScreen) {
            exitFullScreen();
        }
    }

    /**
     * Lays out a selection of one or two cameras; none or more than two shows a message and
     * changes nothing. Both players are released and hidden, then each selected camera with media
     * fills, in order, the first free video slot or snapshot container, and a camera whose media
     * is missing shows the deleted message instead.
     */
    @Override
    public void onSelectionChanged(ArrayList<CameraViewType> selected) {
        if (!presignedUrlsReady) {
            Toast.makeText(getActivity(), R.string.sc_video_presigned_url_progress, Toast.LENGTH_LONG).show();
            return;
        }
        if (selected == null || selected.isEmpty()) {
            AppNavigator.getInstance().showMessage(R.string.safetycam_no_cam_selected, AppNavigator.TYPE_INFO, 3000L);
            return;
        }
        if (selected.size() > 2) {
            AppNavigator.getInstance().showMessage(R.string.safetycam_more_cam_selected, AppNavigator.TYPE_INFO, 3000L);
            return;
        }

        disableDragging();
        roadCamShown = false;
        driverCamShown = false;
        this.firstCameraView.setVisibility(View.GONE);
        this.secondCameraView.setVisibility(View.GONE);
        this.firstSnapshotContainer.setVisibility(View.GONE);
        this.secondSnapshotContainer.setVisibility(View.GONE);
        this.snapshotsTitle.setVisibility(View.GONE);
        releaseRoadPlayer();
        releaseDriverPlayer();
        resetSeekBar();
        roadVideoUrl = null;
        driverVideoUrl = null;
        // A pending cache download for a camera that is no longer selected is cancelled.
        if (firstCamDownloadId > 0) {
            // Remove the first cam download if it is no longer selected
            if (roadCamType != null && !selected.contains(roadCamType)) {
                SafetyCamVideoUtils.cancelCacheDownload(firstCamDownloadId);
                firstCamDownloadId = -1;
                roadCamType = null;
                // This branch also clears the second slot's id and type, so only the first
                // download is cancelled here.
                secondCamDownloadId = -1;
                driverCamType = null;
            }
        }
        if (secondCamDownloadId > 0) {
            // Remove the second cam download if it is no longer selected
            if (driverCamType != null && !selected.contains(driverCamType)) {
                SafetyCamVideoUtils.cancelCacheDownload(secondCamDownloadId);
                secondCamDownloadId = -1;
                driverCamType = null;
                firstCamDownloadId = -1;
                roadCamType = null;
            }
        }
        boolean missing = false;
        boolean firstSnapshot = false;
        for (CameraViewType type : selected) {
            SafetyCamVideos.MediaSlot mediaSlot = safetyCamVideo.getMediaSlot(type);
            // A camera with neither video nor snapshot path adds nothing and does not count as
            // missing.
            if (!mediaSlot.hasVideoPath() && !mediaSlot.hasSnapshotPath()) {
                // Nothing to show for this camera
                continue;
            }
            if (mediaSlot.isVideoMissing() || mediaSlot.isSnapshotMissing()) {
                missing = true;
                continue;
            }
            if (mediaSlot.hasVideoPath()) {
                // setUpFirstCamera sets roadCamShown, so the next video in the loop goes to the
                // second slot.
                if (!roadCamShown) {
                    showFirstCamera(mediaSlot.getVideoSource(), type, fileNames.get(type));
                } else {
                    showSecondCamera(mediaSlot.getVideoSource(), type, fileNames.get(type));
                }
            } else if (mediaSlot.hasSnapshotPath()) {
                snapshotsTitle.setVisibility(View.VISIBLE);
                if (!firstSnapshot) {
                    showSnapshot(firstSnapshotContainer, firstSnapshotImage, firstSnapshotTag, type,
                            mediaSlot.getSnapshotSource());
                    firstSnapshot = true;
                } else {
                    showSnapshot(secondSnapshotContainer, secondSnapshotImage, secondSnapshotTag,
                            type, mediaSlot.getSnapshotSource());
                }
            }
        }
        // The player controls show only when at least one video slot is filled.
        if (roadCamShown || driverCamShown) {
            videoPlayerControls.setVisibility(View.VISIBLE);
        } else {
            videoPlayerControls.setVisibility(View.GONE);
        }
        if (missing) {
            deletedMessageView.setVisibility(View.VISIBLE);
        } else {
            deletedMessageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTotalCountChanged(Integer count) {
        // May be called off the main thread by the comment task, so the text is set on the UI
        // thread; null or zero shows no count.
        commentCount = count;
        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (commentCount != null && commentCount > 0) {
                    commentCountView.setText(String.valueOf(commentCount));
                } else {
                    commentCountView.setText(null);
                }
            }
        });
    }

    @Override
    public void onSelectionLimitExceeded() {
        // Grid callbacks for selecting too many or too few cameras, shown for 2 seconds.
        AppNavigator.getInstance().showMessage(R.string.safetycam_more_cam_selected, AppNavigator.TYPE_INFO, 2000L);
    }

    @Override
    public void onMinimumReached() {
        AppNavigator.getInstance().showMessage(R.string.safetycam_no_cam_selected, AppNavigator.TYPE_INFO, 2000L);
    }

    /**
     * Silences both prepared players; players not yet prepared are skipped, yet muted is still set
     * so syncPlayback mutes them after starting.
     */
    private void muteVideos() {
        try {
            muteButton.setImageResource(R.drawable.sc_mute);
            if (roadMediaPlayer != null) {
                roadMediaPlayer.setVolume(0, 0);
            }
            if (driverMediaPlayer != null) {
                driverMediaPlayer.setVolume(0, 0);
            }
            muted = true;
        } catch (Exception e) {
            FileLogger.error(TAG, "Error in muting video", e);
        }
    }

    /**
     * Sound comes from one slot only: the first if it has a player, with the second kept silent,
     * otherwise the second. With only the second slot prepared, that one gets full volume.
     */
    private void unmuteVideos() {
        try {
            muteButton.setImageResource(R.drawable.sc_unmute);
            if (roadMediaPlayer != null) {
                roadMediaPlayer.setVolume(1, 1);
                if (driverMediaPlayer != null) {
                    driverMediaPlayer.setVolume(0, 0);
                }
            } else if (driverMediaPlayer != null) {
                driverMediaPlayer.setVolume(1, 1);
            }
            muted = false;
        } catch (Exception e) {
            FileLogger.error(TAG, "Error in un-muting video", e);
        }
    }

    /**
     * Shows the first slot's container and video view before choosing its source.
     */
    private void showFirstCamera(String videoUrl, CameraViewType currentType, String fileName) {
        firstCameraView.setVisibility(View.VISIBLE);
        roadVideoView.setVisibility(View.VISIBLE);
        setUpFirstCamera(videoUrl, currentType, fileName);
    }

    private void showSecondCamera(String videoUrl, CameraViewType currentType, String fileName) {
        secondCameraView.setVisibility(View.VISIBLE);
        driverVideoView.setVisibility(View.VISIBLE);
        setUpSecondCamera(videoUrl, currentType, fileName);
    }

    /**
     * Shows a snapshot container with a black placeholder and the camera label, then loads the
     * cached image or starts a cache download. Which id and poller get the download is chosen by
     * which container was passed in.
     */
    private void showSnapshot(RelativeLayout container, ImageView snapshotView, TextView tagTextView,
                              CameraViewType currentType, String snapshotUrl) {
        container.setVisibility(View.VISIBLE);
        snapshotView.setImageDrawable(new ColorDrawable(Color.BLACK));
        tagTextView.setText(currentType.getName());
        String cachedFilePath = SafetyCamVideoUtils.getCachedFilePathFromUrl(snapshotUrl);
        long downloadId;
        if (Utils.isBlankString(cachedFilePath)) {
            downloadId = SafetyCamVideoUtils.downloadVideoToCache(snapshotUrl);
            if (container == firstSnapshotContainer) {
                firstSnapshotDownloadId = downloadId;
                trackFirstSnapshotDownload(downloadId);
            } else {
                secondSnapshotDownloadId = downloadId;
                trackSecondSnapshotDownload(downloadId);
            }
        } else if (container == firstSnapshotContainer) {
            FileLogger.debug(TAG, "setUpFirstSnapshotVideo cachedPath " + cachedFilePath);
            firstSnapshotProgress.setVisibility(View.GONE);
            Glide.with(BaseApplication.getAppContext()).load(new File(cachedFilePath)).into(snapshotView);
            SafetyCamVideoUtils.updateLastAccessTime(snapshotUrl);
        } else {
            FileLogger.debug(TAG, "setUpSecondSnapshotVideo cachedPath " + cachedFilePath);
            secondSnapshotProgress.setVisibility(View.GONE);
            Glide.with(BaseApplication.getAppContext()).load(new File(cachedFilePath)).into(snapshotView);
            SafetyCamVideoUtils.updateLastAccessTime(snapshotUrl);
        }
    }
}
