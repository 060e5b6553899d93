/*
 * Every launch goes through the host fragment's startActivityForResult, so that fragment must
 * forward its onActivityResult here. The camera path writes to a cache file whose location is
 * remembered in cameraFile, so the result must reach the same helper instance. The gallery and
 * file paths instead receive a content Uri and copy it. Only one options dialog is kept at a time,
 * and dismissOptionsDialog may be called at any point, even when no dialog is showing.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.AppNavigator;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user attach a file to a service entry: a photo taken with the camera, an image from the
 * gallery or any document. The options dialog hands the choice to the Callback (which checks the
 * permissions first); the picked file is copied into the app's cache and handed back by path.
 */
public class AttachmentPickerHelper {

    private static final String TAG = "AttachmentPickerHelper";

    /**
     * These codes match each result to the source that was launched. The host must pass the
     * request code through unchanged.
     */
    static final int REQUEST_CAMERA = 3101;
    static final int REQUEST_GALLERY = 3102;
    static final int REQUEST_FILE = 3103;

    public interface Callback {
        void openCamera();

        void pickGalleryImage();

        void pickFile();

        void addAttachment(String path);
    }

    private final Fragment fragment;
    private final Callback callback;
    private AlertDialog optionsDialog;
    /**
     * The only state carried from startCamera to onActivityResult. It is not saved, so a recreated
     * helper loses it.
     */
    private File cameraFile;

    public AttachmentPickerHelper(Fragment fragment, Callback callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    public void showAttachmentOptions() {
        // Any dialog still open is dismissed first, so repeated calls never stack two dialogs.
        dismissOptionsDialog();
        Context context = fragment.requireContext();
        CharSequence[] options = {context.getString(R.string.camera_sender_pic_option),
                context.getString(R.string.gallery_sender_pic_option),
                context.getString(R.string.gallery_sender_document_option)};
        optionsDialog = new AlertDialog.Builder(context).setItems(options, (dialog, which) -> {
            // Positions follow the options array: 0 is the camera, 1 is the gallery, and any other
            // position is a document.
            if (which == 0) {
                callback.openCamera();
            } else if (which == 1) {
                callback.pickGalleryImage();
            } else {
                callback.pickFile();
            }
        }).create();
        optionsDialog.show();
    }

    public void dismissOptionsDialog() {
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
        // Cleared even when the dialog was already hidden, so the next call starts fresh.
        optionsDialog = null;
    }

    public void startCamera() {
        Context context = fragment.requireContext();
        // The millisecond timestamp gives each capture its own file name, such as
        // se_photo_<millis>.jpg.
        cameraFile = new File(context.getCacheDir(), "se_photo_" + System.currentTimeMillis() + ".jpg");
        // The camera app writes through a FileProvider content Uri rather than the raw path. The
        // authority must match the provider declared for the app.
        Uri uri = FileProvider.getUriForFile(context, "com.evvivan.smartfleet.file_provider", cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Grants the camera app write access to that Uri so it can save the photo there.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(intent, REQUEST_CAMERA);
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        start(intent, REQUEST_GALLERY);
    }

    public void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // CATEGORY_OPENABLE asks only for content that can be opened as a stream, which
        // copyToCache needs.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        start(intent, REQUEST_FILE);
    }

    private void start(Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            FileLogger.error(TAG, "No activity for " + intent.getAction(), e);
            AppNavigator.getInstance().showMessage(R.string.error, R.string.unexpected_error_msg);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped without reaching the callback.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            // The exists check skips a capture in which the camera wrote no file.
            if (cameraFile != null && cameraFile.exists()) {
                callback.addAttachment(cameraFile.getAbsolutePath());
            }
        } else if ((requestCode == REQUEST_GALLERY || requestCode == REQUEST_FILE) && data != null && data.getData() != null) {
            // A path to a copy in the app's cache is handed on instead of the Uri itself.
            File copy = copyToCache(data.getData());
            if (copy != null) {
                callback.addAttachment(copy.getAbsolutePath());
            }
        }
    }

    /**
     * Copies the picked content into the cache under its display name.
     */
    private File copyToCache(Uri uri) {
        // Uses getContext rather than requireContext, so a result that arrives while the fragment
        // is detached copies nothing instead of throwing.
        Context context = fragment.getContext();
        if (context == null) {
            return null;
        }
        String name = null;
        // The display name comes from the provider's first row. A query failure is logged and only
        // loses the name; the copy still goes ahead.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            FileLogger.error(TAG, "Cannot read the name of " + uri, e);
        }
        if (name == null) {
            // Fallback name: the file part of the Uri's last path segment, or attachment when the
            // Uri has no path.
            name = uri.getLastPathSegment() == null ? "attachment" : new File(uri.getLastPathSegment()).getName();
        }
        // A new timestamped folder for each copy lets two picks with the same display name exist
        // side by side.
        File dir = new File(context.getCacheDir(), "se_attachments_" + System.currentTimeMillis());
        dir.mkdirs();
        // getName strips any directory part from the provider's name, so the copy always lands
        // inside dir.
        File file = new File(dir, new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8192-byte chunks until read stops returning bytes. For example, a
            // 20000-byte file takes three reads: 8192, 8192 and 3616.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return file;
        } catch (IOException | SecurityException e) {
            FileLogger.error(TAG, "Cannot copy " + uri, e);
            AppNavigator.getInstance().showMessage(R.string.error, R.string.edit_driver_attachments_file_read_error);
            return null;
        }
    }
}
