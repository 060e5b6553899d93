/*
 * Lets the user take a photo or record a video in the chat and hands the result to the sender
 * callback. The flow is start() → showSheet() → captureImage()/captureVideo() →
 * onActivityResult(). start() checks permissions and either requests them or opens a two-option
 * bottom sheet. The capture methods create a target file, remember its path in photoPath or
 * videoPath, and launch the camera. When the camera returns, onActivityResult() reads the
 * remembered path and passes it to ImageSender or VideoSenderUtils along with the size limit.
 * saveState()/restoreState() carry both paths across a recreation that happens while the camera
 * app is in front.
 */
package app.attachment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.sendbird.utils.ChatUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppSettings;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.sendbird.android.SendBird;

import app.AppNavigator;
import app.BaseApplication;
import chat.ui.AttachmentAdapter;
import chat.ui.AttachmentItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The sender to capture images and videos in the chat.
 */
public class CameraSender extends Sender {

    /**
     * The file provider authority.
     */
    private final String authority;

    /**
     * To hold path to the video file which will be captured by the camera.
     */
    private final AtomicReference videoPath = new AtomicReference<>(null);

    /**
     * To hold path to the photo file which will be captured by the camera.
     */
    private final AtomicReference photoPath = new AtomicReference<>(null);

    /**
     * The reference of the fragment associated with the camera.
     */
    private final WeakReference fragmentRef;

    /**
     * The bottom sheet currently on screen, or null. showSheet() replaces it and dismiss() clears
     * it, so at most one sheet from this sender is open at a time.
     */
    private BottomSheetDialog sheet;

    /**
     * Creates a new instance of a camera sender.
     * @param nameId the string resource id of the sender name.
     * @param code the code of the camera sender.
     * @param fragment the fragment associated with the camera sender.
     * @param authority the authority passed on for the file proviver.
     * @param callback the callback to handoff media.
     */
    public CameraSender(int nameId, Integer code, Fragment fragment, String authority, SenderCallback callback) {
        // The name is resolved through the fragment, so the fragment has to be attached when this
        // constructor runs; Fragment.getString throws otherwise.
        this(fragment.getString(nameId), code, fragment, authority, callback);
    }

    /**
     * Creates a new instance of a camera sender.
     * @param name the uniq name of the camera sender.
     * @param code the code of the camera sender.
     * @param fragment the fragment associated with the camera sender.
     * @param authority the authority passed on for the file proviver.
     * @param callback the callback to handoff media.
     */
    public CameraSender(String name, Integer code, Fragment fragment, String authority, SenderCallback callback) {
        // The fragment is held weakly, so this sender does not keep a destroyed fragment alive;
        // every later use dereferences fragmentRef.get() directly.
        super(name, code, callback);
        this.fragmentRef = new WeakReference<>(fragment);

        // TextUtils.isEmpty is true for both null and "", so either one is rejected here. The
        // authority is only used by FileProvider on devices older than Android Q.
        if (TextUtils.isEmpty(authority)) {
            throw new IllegalArgumentException("Empty file provider authority");
        }

        this.authority = authority;
    }

    /**
     * Builds a fresh sheet on every call. It closes any earlier sheet first, inflates the shared
     * attachment layout, and fills a grid with the items from getOptions().
     */
    private void showSheet() {

        dismiss();

        // Inflated with a null root because the view is parented by the dialog through
        // setContentView below.
        View view = ((Fragment) fragmentRef.get()).getLayoutInflater().inflate(R.layout.sb_message_attachment_bottom_sheet, null);

        sheet = new BottomSheetDialog(AppNavigator.getInstance().getActivity());

        RecyclerView attachmentRecyclerView = view.findViewById(R.id.message_bottomsheet_recyclerView);

        // Two columns, so the photo and video options from getOptions() sit side by side in one
        // row.
        attachmentRecyclerView.setLayoutManager(new GridLayoutManager(AppNavigator.getInstance().getActivity(), 2));
        AttachmentAdapter attachmentAdapter = new AttachmentAdapter(getOptions(), new AttachmentAdapter.OnAttachmentClickListener() {
            @Override
            public void onAttachmentSelected(AttachmentItem attachmentItem) {

                // The sheet is closed before the camera is launched, so it is not left showing
                // behind the camera activity.
                if (sheet != null) sheet.dismiss();

                // Options are told apart by comparing labels with the same string resources that
                // getOptions() uses, so the two must stay in sync. A label that matches neither
                // string does nothing.
                if (attachmentItem.getLabel().equals(getContext().getString(R.string.camera_sender_pic_option))) {
                    FileLogger.debug("SBCameraSender", "Sending camera image");
                    captureImage();
                } else if (attachmentItem.getLabel().equals(getContext().getString(R.string.camera_sender_video_option))) {
                    FileLogger.debug("SBCameraSender", "Sending camera video");
                    captureVideo();
                }
            }
        });
        attachmentRecyclerView.setAdapter(attachmentAdapter);

        sheet.setContentView(view);
        sheet.show();
    }

    /**
     * The path is stored before the camera starts, because onActivityResult() has no other way to
     * know which file was meant.
     */
    private void captureImage() {
        File photoFile = ChatUtils.createImageFile();
        photoPath.set(photoFile.getAbsolutePath());

        Uri uri;
        // Below Android Q the camera writes to this file through a FileProvider URI. The authority
        // must match a provider declared by the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            uri = FileProvider.getUriForFile(getContext(), authority, photoFile);
        } else {
            // On Android Q and later a new MediaStore image entry is created under a subfolder of
            // Pictures, and the camera writes to that entry instead.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, photoFile.getName());
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Fleetly/Fleetly Images");

            // ContentResolver.insert can return null. That null would then be passed as
            // EXTRA_OUTPUT.
            uri = BaseApplication.getAppContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // EXTRA_OUTPUT tells the camera app where to write the full-size image. Request code 20 is
        // the one onActivityResult() matches for photos.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        ((Fragment) fragmentRef.get()).startActivityForResult(takePictureIntent, 20);

        // Stops the SendBird SDK from treating the switch to the camera app as the app going to
        // background. onActivityResult() turns detection back on.
        SendBird.setAutoBackgroundDetection(false);
    }

    /**
     * Mirrors captureImage() for video. It uses videoPath, the Movies directory and
     * MediaStore.Video on Android Q and later, and request code 21.
     */
    private void captureVideo() {
        File videoFile = ChatUtils.createVideoFile();
        videoPath.set(videoFile.getAbsolutePath());

        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            uri = FileProvider.getUriForFile(getContext(), authority, videoFile);
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
            // The MediaStore entry goes under a subfolder of Movies. This path is used only on
            // Android Q and later.
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Fleetly/Fleetly Videos");

            uri = BaseApplication.getAppContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }

        // The same EXTRA_OUTPUT contract as the photo intent: the camera records into the given
        // URI.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        ((Fragment) fragmentRef.get()).startActivityForResult(takeVideoIntent, 21);

        // Paired with the re-enable at the top of onActivityResult().
        SendBird.setAutoBackgroundDetection(false);
    }

    /**
     * Safe to call repeatedly, because the field is nulled after the first dismissal.
     */
    @Override
    public void dismiss() {
        if (sheet != null) {
            sheet.dismiss();
            sheet = null;
        }
    }

    /**
     * Handles results for request codes 20 (photo) and 21 (video). It returns true for those even
     * when the user cancelled, so the caller stops offering the result to other senders.
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        // Re-enabled before the request code is checked, so detection comes back on even for
        // results that belong to other senders.
        SendBird.setAutoBackgroundDetection(true);

        FileLogger.debug("SBCameraSender", "Received camera response");
        // The limit is in MB, with 25 as the fallback. The helpers compare it as maxLimit * 1024 *
        // 1024 bytes, so 25 allows files up to 26,214,400 bytes.
        int maxLimit = AppSettings.getInstance().getInt("attachment.size.msg", 25);
        switch (requestCode) {
            case 20:
                // A cancelled or failed capture is consumed silently: nothing is sent and no error
                // reaches the callback.
                if (resultCode != Activity.RESULT_OK) {
                    return true;
                }
                // The stored absolute path is parsed into a Uri and reported as image/jpeg
                // regardless of what the camera produced.
                ImageSender.sendImageFromUri(getContext(), Uri.parse((String) photoPath.get()), "image/jpeg", maxLimit, this.callback);
                return true;
            case 21:
                if (resultCode != Activity.RESULT_OK) {
                    return true;
                }
                // The video helper gets both a Uri and a File built from the same stored path,
                // reported as video/mp4.
                VideoSenderUtils.sendVideoFile(getContext(), Uri.parse((String) videoPath.get()),
                        new File((String) videoPath.get()), "video/mp4", maxLimit, this.callback);
                return true;
            default:
                // Unknown codes return false so the caller can pass the result to another sender.
                return false;
        }
    }

    /**
     * Request 201 is the camera permission and 202 the storage permission, both asked for by
     * start(). On a grant, start() runs again so the next missing permission is requested or the
     * sheet opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 201) {
            // An empty grant array means the request was interrupted, and it is treated the same
            // as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // A rationale is shown only while the user can still be asked again. A false value
                // here after a denial means the permission is blocked, so the user is offered the
                // system settings instead.
                if (((Fragment) fragmentRef.get()).shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    AppNavigator.getInstance().showInfoDialog(R.string.app_name, R.string.permission_camera_explain,
                            R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, true);
                } else {
                    // Show go to settings

                    DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int witch) {
                            dialog.dismiss();
                            // The settings intent is started from the application context, which
                            // requires FLAG_ACTIVITY_NEW_TASK because there is no calling
                            // activity.
                            Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
                            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BaseApplication.getAppContext().startActivity(myAppSettings);
                        }
                    };

                    // OK opens the settings through the listener above. Cancel has a null listener
                    // and only closes the dialog.
                    AppNavigator.getInstance().showConfirmDialog(R.string.permission_screen_denied_title, R.string.permission_camera_blocked, R.string.ok, dialogOnClickListener, R.string.cancel, null, true);
                }
            } else {
                // Permission granted.
                start();
            }
        } else if (requestCode == 202) {
            // The same denial handling as for the camera, but the rationale and dialogs are about
            // storage.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (((Fragment)fragmentRef.get()).shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AppNavigator.getInstance().showInfoDialog(R.string.app_name, R.string.permission_storage_explain,
                            R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, true);
                } else {
                    // Show go to settings

                    DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int witch) {
                            dialog.dismiss();
                            // The same settings launch as the camera branch, again needing a new
                            // task because it starts from the application context.
                            Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
                            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BaseApplication.getAppContext().startActivity(myAppSettings);
                        }
                    };

                    // Only the message differs from the camera case: it explains the storage
                    // permission instead.
                    AppNavigator.getInstance().showConfirmDialog(R.string.permission_screen_denied_title, R.string.permission_storage_blocked, R.string.ok, dialogOnClickListener, R.string.cancel, null, true);
                }
            } else {

                // Permission granted.
                start();
            }
        }
    }

    /**
     * A null state leaves both paths unchanged.
     */
    @Override
    public void restoreState(Parcelable parcelable) {
        if (parcelable == null) {
            return;
        }

        // Assumes the Bundle produced by saveState(). Any other Parcelable type fails this cast.
        Bundle bundle = (Bundle) parcelable;

        String photoFilePath = bundle.getString("photoFilePath");
        String videoFilePath = bundle.getString("videoFilePath");

        // A key missing from the bundle yields null, which clears that path.
        this.photoPath.set(photoFilePath);
        this.videoPath.set(videoFilePath);
    }

    /**
     * Returns null when neither capture has started, so nothing is saved. Otherwise only the
     * non-null paths are written, under the keys restoreState() reads.
     */
    @Override
    public Parcelable saveState() {

        String photo = (String) photoPath.get();
        String video = (String) videoPath.get();

        if (photo == null && video == null) {
            return null;
        }

        Bundle bundle = new Bundle();
        if (photo != null) {
            bundle.putString("photoFilePath", photo);
        }

        if (video != null) {
            bundle.putString("videoFilePath", video);
        }

        return bundle;
    }

    /**
     * Checks permissions in a fixed order: camera first, then storage, and storage only up to
     * Android Q. Each missing permission makes it return false after requesting it;
     * onRequestPermissionsResult() calls start() again on a grant.
     */
    @Override
    public boolean start() {
        if (!PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
            // Request for permission.
            ((Fragment)fragmentRef.get()).requestPermissions(new String[]{Manifest.permission.CAMERA}, 201);
            // False tells the caller the sender is waiting for the permission dialog rather than
            // showing UI.
            return false;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Request for permission.
            ((Fragment)fragmentRef.get()).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 202);
            return false;
        }

        // anything else, show bottom sheet.
        showSheet();
        // True only when the sheet was actually shown.
        return true;
    }

    /**
     * Builds the photo and video items in that order. Their labels are the exact strings
     * showSheet() compares against when an item is tapped.
     */
    public List getOptions() {
        List<AttachmentItem> attachmentList = new ArrayList<>();

        AttachmentItem pic = new AttachmentItem(R.drawable.ic_photo_white_24dp,
                getContext().getString(R.string.camera_sender_pic_option),
                ContextCompat.getColor(getContext(), R.color.sb_attachment_options_pic_bg));
        attachmentList.add(pic);

        AttachmentItem video = new AttachmentItem(R.drawable.sb_video_message_icon,
                getContext().getString(R.string.camera_sender_video_option),
                ContextCompat.getColor(getContext(), R.color.sb_attachment_options_video_bg));
        attachmentList.add(video);

        return attachmentList;
    }
}
