/*
 * Lets the user crop the picture named by the IMG_URL argument, with rotate and flip options, then
 * saves the crop as a JPEG and hands the file path to ImageCapture. onCreate reads the arguments,
 * and onCreateView sets up a square crop view, oval or rounded rectangle, and loads the image. It
 * returns null when there is no URL or loading throws. onResume checks rootView after a short
 * delay and leaves the screen with an error toast if no view was built.
 */
package com.evvivan.smartfleet.ui.fragments.settings;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.AppNavigator;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FileTransferUtils;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import photo.ImageCapture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fragment for cropping of the profile pic.
 */
public class CropFragment extends FleetBaseFragment implements View.OnClickListener {

    private CropImageView cropView = null;

    /**
     * For camera captures this holds a Uri string, which saveCroppedBitmap parses again to
     * overwrite the captured file.
     */
    private String imageUrl = null;
    private boolean isCameraCapture;
    private boolean isRectangleShape;

    /**
     * Kept as a field so the delayed check in onResume can tell whether onCreateView built a view;
     * null means it did not.
     */
    View rootView;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            imageUrl = bundle.getString("IMG_URL");
            isCameraCapture = bundle.getBoolean("IS_CAMERA_CAPTURE");
            if (bundle.containsKey("IS_CROP_SHAPE_RECTANGLE")) {
                // Read as a Serializable and unboxed; when the key is absent the flag stays false,
                // which gives an oval crop.
                isRectangleShape = (Boolean) bundle.getSerializable("IS_CROP_SHAPE_RECTANGLE");
            }
        }
    }

    @Override
    public void initViews() {

    }

    @Override
    public boolean isBackStackEnabled() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "CropFragment";
    }

    @Override
    public String getSectionName() {
        return "CropFragment";
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.crop_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Navigation is disabled before the blank-URL check, so this happens even when no view is
        // returned.
        AppNavigator.getInstance().setNavigationEnabled(false);
        if (AppUtils.isBlankString(imageUrl)) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_crop, container, false);

        // set the crop view
        cropView = rootView.findViewById(R.id.profile_crop_image_view);

        // set up the buttons
        rootView.findViewById(R.id.crop_btn_cancel).setOnClickListener(this);

        // OK is clicked
        rootView.findViewById(R.id.crop_btn_ok).setOnClickListener(this);

        // edit options
        rootView.findViewById(R.id.crop_option_rotate).setOnClickListener(this);
        rootView.findViewById(R.id.crop_option_flip_horizontal).setOnClickListener(this);
        rootView.findViewById(R.id.crop_option_flip_vertical).setOnClickListener(this);

        // With a fixed ratio of 10 to 10 the crop window is square, for example 300 by 300 pixels.
        cropView.setFixedAspectRatio(true);
        if (isRectangleShape) {
            CropImageOptions cropImageOptions = new CropImageOptions();
            // 30 dp is converted to pixels with the system display metrics; for example, 90 px at
            // a density of 3.0.
            cropImageOptions.cropCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                    Resources.getSystem().getDisplayMetrics());
            cropImageOptions.cornerShape = CropImageView.CropCornerShape.RECTANGLE;
            cropView.setCropShape(CropImageView.CropShape.RECTANGLE);
            cropView.setImageCropOptions(cropImageOptions);
        } else {
            cropView.setCropShape(CropImageView.CropShape.OVAL);
        }
        cropView.setAspectRatio(10, 10);

        // load the bitmap pic
        try {
            ProfilePicUtils.loadCropImage(cropView, imageUrl);
            return rootView;
        } catch (Exception e) {
            // Clearing rootView marks the failure for the delayed check in onResume.
            rootView = null;
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The 100 ms delay runs the check after the current resume work; if rootView is null, the
        // fragment backs out and shows the load-error toast.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rootView == null && getActivity() != null) {
                    getActivity().onBackPressed();
                    AppNavigator.getInstance().showToast(R.string.crop_image_load_error);
                }
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.crop_btn_cancel) {// Cancel is clicked
            AppNavigator.getInstance().goBack();
        } else if (v.getId() == R.id.crop_btn_ok) { // OK is clicked
            // goBack runs before the path is passed on or the error toast is shown, so the crop
            // screen is left in both cases.
            Bitmap croppedImage = cropView.getCroppedImage();
            String savedImagePath = saveCroppedBitmap(croppedImage);
            AppNavigator.getInstance().goBack();

            if (savedImagePath != null) {
                // Notify the image to the dependent Fragment
                ImageCapture.getInstance().handleSelectedImage(savedImagePath);
            } else {
                // Show error regarding unable to fetch the bitmap
                AppNavigator.getInstance().showToast(R.string.crop_image_load_error);
            }

        } else if (v.getId() == R.id.crop_option_rotate) {

            cropView.rotateImage(90);
        } else if (v.getId() == R.id.crop_option_flip_horizontal) {

            cropView.flipImageHorizontally();
        } else if (v.getId() == R.id.crop_option_flip_vertical) {

            cropView.flipImageVertically();
        }
    }

    /**
     * Saves the cropped bitmap as a JPEG file and returns its path, or null on failure
     */
    private String saveCroppedBitmap(Bitmap croppedBitmap) {

        FileOutputStream out = null;
        File imageFile = null;

        // Camera captures overwrite the file behind the original Uri's path. Other images get a
        // new timestamped file in the app's external pictures directory, but only when external
        // storage is mounted; otherwise null is returned.
        if (isCameraCapture) {
            Uri uri = Uri.parse(imageUrl);
            if (uri != null) {
                imageFile = new File(uri.getPath());
            }
        } else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File picturesDir = AppNavigator.getInstance().getContext().
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            imageFile = new File(picturesDir, "AZ_" + System.currentTimeMillis() + ".jpg");
        }
        if (imageFile == null) {
            return null;
        }
        try {
            out = new FileOutputStream(imageFile);
            // Quality 100 is the highest JPEG setting; any exception while writing is swallowed
            // and yields null, and the stream goes to flushAndClose in every case.
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return imageFile.getPath();
        } catch (Exception e) { // ignore the exception
        } finally {
            FileTransferUtils.flushAndClose(out);
        }
        return null;
    }
}
