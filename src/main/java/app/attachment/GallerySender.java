/*
 * Lets the user pick an image, video, audio file or document from the device and hands it to the
 * sender callback. start() checks the storage permission and opens a four-option bottom sheet.
 * Each option launches the system document picker with its own MIME filter and request code (10 to
 * 13). onActivityResult() reads the picked URI's MIME type and routes it to the matching helper:
 * ImageSender, VideoSenderUtils, VoiceSenderUtils or DocumentSender. Picks made from the document
 * option are re-routed by their real MIME type.
 */
package app.attachment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.sendbird.android.SendBird;

import app.AppNavigator;
import app.BaseApplication;
import chat.ui.AttachmentAdapter;
import chat.ui.AttachmentItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The sender that sends files from the gallery.
 */
public class GallerySender extends Sender {

    /**
     * The fragment is held weakly so this sender does not keep it alive. It is used to launch the
     * pickers and to request permissions.
     */
    private final WeakReference fragmentRef;

    /**
     * The sheet currently shown, or null. Only one is kept at a time because showSheet() calls
     * dismiss() first.
     */
    private BottomSheetDialog sheet;

    /**
     * Creates a new instance of a gallery sender.
     * @param nameId the string resource id of the sender name.
     * @param code the code of the gallery sender.
     * @param fragment the fragment associated with the gallery sender.
     * @param callback the callback to handoff media.
     */
    public GallerySender(int nameId, Integer code, Fragment fragment, SenderCallback callback) {
        // The name comes from the fragment, so the fragment must be attached when this runs.
        this(fragment.getString(nameId), code, fragment, callback);
    }

    /**
     * Creates a new instance of a gallery sender.
     * @param name the uniq nameof the gallery sender.
     * @param code the code of the gallery sender.
     * @param fragment the fragment associated with the gallery sender.
     * @param callback the callback to handoff media.
     */
    public GallerySender(String name, Integer code, Fragment fragment, SenderCallback callback) {
        // Unlike the camera sender, no file provider authority is needed, because the picked
        // content is read through its content URI.
        super(name, code, callback);
        this.fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Shows the four picker options in a two-column grid. Tapping one closes the sheet and
     * launches the matching picker.
     */
    private void showSheet() {

        dismiss();

        // Inflated with the current activity's inflater and a null root, because the dialog
        // parents the view.
        View view = AppNavigator.getInstance().getActivity().getLayoutInflater().inflate(R.layout.sb_message_attachment_bottom_sheet, null);
        sheet = new BottomSheetDialog(AppNavigator.getInstance().getActivity());

        RecyclerView attachmentRecyclerView = view.findViewById(R.id.message_bottomsheet_recyclerView);

        attachmentRecyclerView.setLayoutManager(new GridLayoutManager(AppNavigator.getInstance().getActivity(), 2));
        AttachmentAdapter attachmentAdapter = new AttachmentAdapter(getOptions(), new AttachmentAdapter.OnAttachmentClickListener() {
            @Override
            public void onAttachmentSelected(AttachmentItem attachmentItem) {

                if (sheet != null) sheet.dismiss();

                // The picker launches sit inside this try so that a missing document picker app
                // shows an error dialog instead of crashing.
                try {

                    // Options are matched by their label text against the same resources
                    // getOptions() uses. A label that matches none of them does nothing.
                    if (attachmentItem.getLabel().equals(getContext().getString(R.string.gallery_sender_pic_option))) {
                        FileLogger.debug("SBGallerySender", "Sending gallery image");
                        startImagePicker();
                    } else if (attachmentItem.getLabel().equals(getContext().getString(R.string.gallery_sender_video_option))) {
                        FileLogger.debug("SBGallerySender", "Sending gallery video");
                        startVideoPicker();
                    } else if (attachmentItem.getLabel().equals(getContext().getString(R.string.gallery_sender_audio_option))) {
                        FileLogger.debug("SBGallerySender", "Sending gallery audio");
                        startAudioPicker();
                    } else if (attachmentItem.getLabel().equals(getContext().getString(R.string.gallery_sender_document_option))) {
                        FileLogger.debug("SBGallerySender", "Sending gallery document");
                        startDocumentPicker();
                    }

                } catch (ActivityNotFoundException e) {
                    FileLogger.debug("SBGallerySender", "No activity found in the phone to open the attachment");
                    // Only ActivityNotFoundException is handled here. Any other exception from
                    // launching a picker propagates.
                    AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.attachment_activity_not_found);
                }
            }
        });
        attachmentRecyclerView.setAdapter(attachmentAdapter);

        sheet.setContentView(view);
        sheet.show();
    }

    /**
     * All four pickers share one pattern: ACTION_OPEN_DOCUMENT, local files only, and the openable
     * category so the result can be opened as a stream. They differ only in MIME filter and
     * request code; audio uses 12.
     */
    private void startAudioPicker() {

        Intent galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // setType gives the primary filter, and EXTRA_MIME_TYPES repeats it as the full list of
        // accepted types.
        galleryIntent.setType("audio/*");
        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*"});
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

        ((Fragment) fragmentRef.get()).startActivityForResult(galleryIntent, 12);

        // Keeps the SendBird connection from being treated as backgrounded while the picker is
        // open. onActivityResult() re-enables it.
        SendBird.setAutoBackgroundDetection(false);
    }

    private void startDocumentPicker() {

        Intent galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        galleryIntent.setType("application/*");
        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/*", "text/*"});
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

        ((Fragment) fragmentRef.get()).startActivityForResult(galleryIntent, 13);

        SendBird.setAutoBackgroundDetection(false);

    }

    /**
     * The image picker, with request code 10.
     */
    private void startImagePicker() {
        Intent galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        galleryIntent.setType("image/*");
        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

        ((Fragment) fragmentRef.get()).startActivityForResult(galleryIntent, 10);

        SendBird.setAutoBackgroundDetection(false);
    }

    /**
     * The video picker, with request code 11.
     */
    private void startVideoPicker() {

        Intent galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        galleryIntent.setType("video/*");
        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*"});
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

        ((Fragment) fragmentRef.get()).startActivityForResult(galleryIntent, 11);

        SendBird.setAutoBackgroundDetection(false);
    }

    /**
     * Safe to call more than once, because the field is cleared after the first dismissal.
     */
    @Override
    public void dismiss() {
        if (sheet != null) {
            sheet.dismiss();
            sheet = null;
        }
    }

    /**
     * Consumes every result with a request code from 10 to 13, returning true even when something
     * fails. Other codes return false so another sender can take them.
     */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        // Re-enabled before the request code check, so it is restored even for results this sender
        // does not handle.
        SendBird.setAutoBackgroundDetection(true);

        if (requestCode >= 10 && requestCode <= 13) {
            FileLogger.debug("SBGallerySender", "Received gallery response");

            try {

                FileLogger.debug("SBGallerySender", "GallerySender is attempting to send a message");

                // A pick without a URI is reported as an unknown MIME type. The result code is not
                // checked before this point.
                if (data.getData() == null) {
                    AppNavigator.getInstance().showMessageDialog(activity.getString(R.string.error), activity.getString(R.string.attachment_unknown_mimetype));
                    return true;
                }

                // The MIME type comes from the content provider behind the URI, not from the
                // picker's filter.
                String mimetype = getContext().getContentResolver().getType(data.getData());
                // A null or blank type cannot be routed, so the user sees the same unknown-type
                // error.
                if (AppUtils.isBlankString(mimetype)) {
                    AppNavigator.getInstance().showMessageDialog(activity.getString(R.string.error), activity.getString(R.string.attachment_unknown_mimetype));
                    return true;
                }

                // Routing starts from the request code, so a pick from the image picker goes to
                // the image helper whatever its exact subtype.
                int type = requestCode;

                // Only document picks are re-examined. For example, a file of type video/mp4
                // chosen through the document option becomes type 11 and goes to the video helper.
                // An application/pdf file stays 13 and goes to DocumentSender.
                if (requestCode == 13) {
                    if (mimetype.startsWith("image")) {
                        type = 10;
                    } else if (mimetype.startsWith("video")) {
                        type = 11;
                    } else if (mimetype.startsWith("audio")) {
                        type = 12;
                    }
                }

                // The same size limit in MB as the camera sender, with 25 as the fallback, shared
                // by all four helpers.
                int mlimit = AppSettings.getInstance().getInt("attachment.size.msg", 25);

                switch (type) {
                    case 10: // images
                        ImageSender.sendImageFromUri(getContext(), data.getData(), mimetype, mlimit, this.callback);
                        break;
                    case 11: // videos
                        VideoSenderUtils.sendVideoFromUri(getContext(), data.getData(), mimetype, mlimit, this.callback);
                        break;
                    case 12: // audio
                        VoiceSenderUtils.sendAudioFromUri(getContext(), data.getData(), mimetype, mlimit, this.callback);
                        break;
                    case 13:  // documents
                        DocumentSender.sendDocumentFromUri(getContext(), data.getData(), mimetype, mlimit, this.callback);
                        break;
                    // Shows the unknown-type error for any type value outside the four cases
                    // above.
                    default:
                        AppNavigator.getInstance().showMessageDialog(activity.getString(R.string.error), activity.getString(R.string.attachment_unknown_mimetype));
                        break;
                }
            } catch (Exception e) {
                // Any exception from the lookups or the helpers is only logged. The method still
                // returns true below.
                FileLogger.error("SBGallerySender", e.getMessage(), e);
            }

            return true;
        }

        return false;
    }

    /**
     * Handles only request 101, the storage permission requested by start(). Unlike the camera
     * sender, a grant opens the sheet directly instead of calling start() again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            // An empty grant array, from an interrupted request, counts as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // A rationale means the user can still be asked, so only an explanation is shown.
                // Otherwise the permission is blocked, and the user is offered the app's system
                // settings.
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
                        public void onClick(DialogInterface dialog, int with) {
                            dialog.dismiss();
                            // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is
                            // required.
                            Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
                            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BaseApplication.getAppContext().startActivity(myAppSettings);
                        }
                    };

                    // OK runs the settings listener above. Cancel has a null listener and only
                    // closes the dialog.
                    AppNavigator.getInstance().showConfirmDialog(R.string.permission_screen_denied_title, R.string.permission_storage_blocked, R.string.ok, dialogOnClickListener, R.string.cancel, null, true);
                }
            } else {

                // Permission granted.
                showSheet();
            }
        }

    }

    /**
     * Storage permission is checked only up to Android Q. On later versions the sheet opens
     * straight away, since the document picker grants access to each chosen URI.
     */
    @Override
    public boolean start() {

        FileLogger.debug("SBGallerySender", "Sending gallery image");

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // request for permission.
            ((Fragment)fragmentRef.get()).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
            // False means the sender is waiting on the permission dialog.
            // onRequestPermissionsResult() continues from there.
            return false;
        }

        // Reached when no permission is missing, so true always follows.
        showSheet();

        return true;
    }

    /**
     * Builds four items in the order image, video, audio, document. Their labels are the strings
     * showSheet() matches to pick which picker to launch.
     */
    public List getOptions() {
        List<AttachmentItem> attachmentList = new ArrayList<>();

        AttachmentItem pic = new AttachmentItem(R.drawable.ic_photo_white_24dp,
                getContext().getString(R.string.gallery_sender_pic_option),
                ContextCompat.getColor(getContext(), R.color.sb_attachment_options_pic_bg));
        attachmentList.add(pic);

        AttachmentItem video = new AttachmentItem(R.drawable.sb_video_message_icon,
                getContext().getString(R.string.gallery_sender_video_option),
                ContextCompat.getColor(getContext(), R.color.sb_attachment_options_video_bg));
        attachmentList.add(video);

        AttachmentItem audio = new AttachmentItem(android.R.drawable.stat_sys_headset,
                getContext().getString(R.string.gallery_sender_audio_option),
                ContextCompat.getColor(getContext(), R.color.sb_attachment_options_audio_bg));
        attachmentList.add(audio);

        AttachmentItem doc = new AttachmentItem(R.drawable.sb_document_icon_all,
                getContext().getString(R.string.gallery_sender_document_option),
                ContextCompat.getColor(getContext(), R.color.sb_attachment_options_doc_bg));
        attachmentList.add(doc);

        return attachmentList;
    }
}
