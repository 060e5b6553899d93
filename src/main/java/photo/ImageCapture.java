/*
 * Runs camera capture or gallery picking, then reworks the resulting image file and reports its
 * path through CaptureListener. startCamera or pickImage stores the flags and a new file path,
 * then starts an activity with request code 1001 or 1002; the host later calls handleCaptured or
 * handleSelectedImage. Those either open CropFragment or call scanFile, which registers the file
 * with the media scanner, fixes rotation and can shrink it before posting onImageReady. Path,
 * flags, listener and handler live on the single instance, so a request started before another
 * finishes overwrites them; setListener must come first, or the handle methods return without
 * doing anything.
 */
package photo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.settings.CropFragment;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FileTransferUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Class contains code related to open and work with gallery and camera.
 */
public class ImageCapture
{

    /**
     * Instance variable
     */
    private static ImageCapture instance;
    /**
     * When true, scanFile shrinks the image so its longer side is 600 pixels.
     */
    private boolean            resizeImage;
    /**
     * When true, handleCaptured opens CropFragment instead of scanning the file.
     */
    private boolean            useCrop;
    /**
     * Passed to CropFragment as IS_CROP_SHAPE_RECTANGLE.
     */
    private boolean            rectangleShape;
    private CaptureListener    listener;
    /**
     * Set to the new camera file by buildCaptureIntent or to the chosen file by
     * handleSelectedImage; rotation and resizing overwrite this file in place.
     */
    private String             imagePath;
    /**
     * Created on the thread that calls a handle method, so results posted through it reach the
     * listener on that thread's looper.
     */
    private Handler            handler;

    private ImageCapture() {}
    private Intent buildCaptureIntent()
    {
        // Overwrites imagePath even when the new path is blank; in that case null is returned and
        // startCamera reports missing storage.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imagePath = FileTransferUtils.newPicturePath(AppNavigator.getInstance().getCurrentActivity());
        if (!AppUtils.isBlankString(imagePath)) {
            File file = new File(imagePath);
            // The file is shared through the FileProvider authority built from the package name
            // plus ".file_provider", so the camera app writes the full-size image to this path.
            Uri uri = FileProvider.getUriForFile(BaseApplication.getAppContext(), BaseApplication.getAppContext().getPackageName() + ".file_provider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            return intent;
        }
        return null;
    }

    private Intent buildPickIntent()
    {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Limits the picker to images in the external media store.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    /**
     * This method returns an Instance of this Class .
     */
    public static synchronized ImageCapture getInstance()
    {
        if (instance == null) {
            instance = new ImageCapture();
        }
        return instance;
    }

    /**
     * Decodes the whole file, rotates it by deg with filtering, and overwrites the same file as
     * JPEG at quality 100; out of memory is logged as a warning, other failures as errors.
     */
    private void rotateImage(int deg)
    {

        Bitmap bitmapOrg, rotatedBitmap = null;
        FileOutputStream out = null;
        try {

            bitmapOrg = BitmapFactory.decodeFile(imagePath);

            Matrix rotationMatrix = new Matrix();
            rotationMatrix.postRotate(deg);

            rotatedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), rotationMatrix, true);
            // The original is freed right after the rotated copy exists, before encoding, to lower
            // peak memory.
            bitmapOrg.recycle();
            File imgFile = new File(imagePath);
            out = new FileOutputStream(imgFile, false);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (OutOfMemoryError ex) {
            FileLogger.warn("CameraService", "Not enough memory to save the Image", ex);
        } catch (Exception e) {
            FileLogger.error("CameraService", "Exception Saving Rotated Image", e);
        } finally {
            if (rotatedBitmap != null) {
                rotatedBitmap.recycle();
            }
            // Runs on every path, so the stream is closed even when decoding or writing fails.
            FileTransferUtils.flushAndClose(out);
        }
    }

    private void scanFile()
    {
        MediaScannerConnection.scanFile(BaseApplication.getAppContext(), new String[] { imagePath }, null, new MediaScannerConnection
                .OnScanCompletedListener() {

            @Override public void onScanCompleted(String path, Uri uri)
            {
                // A null uri means the scan failed; the file is then reported as it is, with no
                // rotation or resizing.
                if (uri != null) {
                    int degree = ImageUtils.getImageRotation(imagePath);
                    // Rotation runs before resizing so the size limits are worked out on the
                    // upright image.
                    if (degree > 0) {
                        rotateImage(degree);
                    }
                    if (resizeImage) {
                        createThumbnail();
                    }
                    // All of this runs inside the scan callback; the listener is reached only
                    // through handler.post.
                    handler.post(new Runnable() {

                        @Override public void run()
                        {
                            listener.onImageReady(imagePath);
                        }
                    });

                } else {
                    handler.post(new Runnable() {

                        @Override public void run()
                        {
                            listener.onImageReady(imagePath);
                        }
                    });
                }

            }
        });
    }

    private void createThumbnail()
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        FileOutputStream fos = null;
        Bitmap bitmap = null;
        // Reads only the dimensions, without loading pixels, so the size check costs no bitmap
        // memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        final int REQUIRED_SIZE = 600;
        int width = options.outWidth;
        int height = options.outHeight;
        // Images no larger than 600 on both sides are left untouched. For 4000x3000, resize is
        // 600/4000 = 0.15, giving 600x450; a square image takes the else branch with the same
        // result.
        if (width > REQUIRED_SIZE || height > REQUIRED_SIZE) {
            float resize;
            if (width > height) {
                resize = REQUIRED_SIZE / ((float) width);
            } else {
                resize = REQUIRED_SIZE / ((float) height);
            }
            width = Math.round(resize * width);
            height = Math.round(resize * height);

            try {
                bitmap = BitmapFactory.decodeFile(imagePath);
                // Target size keeps the source aspect ratio, so the center crop this call performs
                // removes at most a rounding pixel.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
                File imgFile = new File(imagePath);
                fos = new FileOutputStream(imgFile, false);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (OutOfMemoryError e) {
                FileLogger.error("CameraService", "setupThumbnail bitmap Out of Memory ", e);
            } catch (Exception e) {
                FileLogger.error("CameraService", "setupThumbnail bitmap exception ", e);
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                FileTransferUtils.flushAndClose(fos);
            }
        }
    }

    /**
     * Public method to start gallery
     */
    public void pickImage(Activity activity, boolean resize, boolean useCrop, boolean rectangleShape)
    {
        // The capture intent is added to the chooser as an extra choice only when a file path was
        // made; otherwise only the gallery is offered.
        try {
            resizeImage = resize;
            this.useCrop = useCrop;
            this.rectangleShape = rectangleShape;
            Intent imageIntent = buildPickIntent();
            Intent cameraIntent = buildCaptureIntent();
            Intent chooserIntent = Intent.createChooser(imageIntent, activity.getString(R.string.profile_pic_chooser_title));
            if (cameraIntent != null) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });
            }
            activity.startActivityForResult(chooserIntent, 1002);
        } catch (ActivityNotFoundException e) {
            FileLogger.error("CameraService", "Image Chooser Activity not found exception", e);
            if (listener != null) {
                listener.onError("Error while starting camera");
            }
        }
    }

    /**
     * Public method to handle captured image
     */
    public void handleCaptured(final boolean error, final String imageUrl)
    {
        // Without a listener nothing happens, not even the error report.
        if (listener == null) {
            return;
        }

        if (error) {
            FileLogger.error("CameraService", "onPictureCaptured error");
            listener.onError(BaseApplication.getAppContext().getString(R.string.camera_image_capture_err));
        } else {
            // Replaces any earlier handler with one on the current thread.
            handler = new Handler();
            if (useCrop) {
                // Posting defers the fragment switch until the current callback returns.
                handler.post(new Runnable() {

                    @Override public void run()
                    {
                        Bundle bundle = new Bundle();
                        if (imageUrl != null) {
                            bundle.putString("IMG_URL", imageUrl);
                            bundle.putBoolean("IS_CAMERA_CAPTURE", false);
                        } else {
                            bundle.putString("IMG_URL", "file://" + imagePath);
                            bundle.putBoolean("IS_CAMERA_CAPTURE", true);
                        }
                        bundle.putBoolean("IS_CROP_SHAPE_RECTANGLE", rectangleShape);
                        CropFragment fragment = new CropFragment();
                        fragment.setArguments(bundle);
                        AppNavigator.getInstance().showFragment(fragment);
                    }
                });

            } else {
                // Without cropping, the file goes straight to scanning, rotation and optional
                // resizing.
                scanFile();
            }
        }
    }

    /**
     * Public method to handle selected image from gallery
     */
    public void handleSelectedImage(String imagePath)
    {
        if (listener == null) {
            return;
        }

        // The chosen file replaces the path made for the camera, so later steps work on it.
        this.imagePath = imagePath;
        handler = new Handler();
        scanFile();
    }

    /**
     * Listener set to catch Callbacks form this class
     */
    public void setListener(CaptureListener listener)
    {
        this.listener = listener;
    }

    /**
     * Setter to define is crop containing rectangular shape or circular shape
     */
    public void setRectangleShape(boolean rectangleShape)
    {
        this.rectangleShape = rectangleShape;
    }

    /**
     * Setter to define whether should have crop step or not.
     */
    public void setUseCrop(boolean useCrop)
    {
        this.useCrop = useCrop;
    }

    /**
     * Public method to start camera
     */
    public void startCamera(boolean resizeImage, boolean useCrop, boolean rectangleShape)
    {
        try {
            this.resizeImage = resizeImage;
            this.useCrop = useCrop;
            this.rectangleShape = rectangleShape;
            Intent intent = buildCaptureIntent();
            // Null means no file path could be made; request code 1001 tells this result apart
            // from the chooser's 1002.
            if (intent != null) {
                AppNavigator.getInstance().getCurrentActivity().startActivityForResult(intent, 1001);

            } else {
                FileLogger.warn("CameraService", "Error while starting camera, No sd card found.");
                listener.onError(BaseApplication.getAppContext().getString(R.string.camera_image_capture_err_no_sd));

            }
        } catch (ActivityNotFoundException e) {
            FileLogger.error("CameraService", " Camera Activity not found exception ", e);
            if (listener != null) {
                listener.onError("Error while starting camera");
            }
        }
    }

    /**
     * Listener to get Call backs form this class
     *
     */
    public interface CaptureListener
    {
        /**
         * Called after processing, or with the unchanged path when scanning fails.
         */
        void onImageReady(String path);
        /**
         * Receives a message text for failures in starting or capturing.
         */
        void onError(String message);
    }

}
