/*
 * Presents a bottom sheet offering camera or gallery, checks the matching runtime permission
 * through androidx permission launchers, then hands off to the ImageCapture singleton, which
 * reports the picked image path through a lazily built CaptureListener to the
 * ImageSelectionListener. The camera and storage flags record that a direct request was already
 * made, so a later denial with no rationale is shown as a blocked permission with a shortcut to
 * the app settings. Gallery picks come back through handleActivityResult under the galleryType
 * request code. Separately, static helpers turn an S3 object URL into a two-hour presigned GET URL
 * on a background thread and adapt an ImageView's scale type to Glide load outcomes.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import org.joda.time.DateTime;
import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.AppNavigator;
import app.BaseApplication;
import androidx.activity.result.contract.ActivityResultContracts;
import photo.ImageCapture;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lets the user attach an equipment image from the camera or the gallery, asking for the needed permissions.
 */

public class EquipmentImagePicker implements View.OnClickListener {
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the picker; it is used only for the delayed blocked-permission check.
     */
    private Handler handler = new Handler();
	/**
	 * Set when the camera permission is requested directly with no rationale available. With it
	 * set, a missing permission and no rationale are read as permanently denied rather than never
	 * asked, since shouldShowRequestPermissionRationale returns false in both cases.
	 * openAppSettings clears it.
	 */
	private boolean cameraRequested;
	/**
	 * Same role as cameraRequested, for the storage read permission.
	 */
	private boolean storageRequested;
	private BottomSheetDialog bottomSheet = null;
	/**
	 * Weak so the picker does not keep the fragment alive. Every use other than the delayed
	 * runnable dereferences it without a null check, so those calls must happen while the fragment
	 * still exists.
	 */
	private final WeakReference fragmentRef;
	private final ImageSelectionListener imageListener;
	private ImageCapture.CaptureListener callback;
	private ActivityResultLauncher cameraLauncher;
	private ActivityResultLauncher storageLauncher;

    private static final String TAG = "EquipmentImageUtils";
    private DialogInterface.OnClickListener settingsListener = (dialog, which) -> openAppSettings(dialog,which);

	public EquipmentImagePicker(Fragment fragment, ImageSelectionListener listener) {
		this.fragmentRef = new WeakReference<>(fragment);
		this.imageListener = listener;

		// Both launchers are registered in the constructor because androidx only allows
		// registerForActivityResult before the fragment is started, so the picker must be built
		// early in the fragment's lifecycle.
		cameraLauncher = ((Fragment) fragmentRef.get()).registerForActivityResult(new ActivityResultContracts.RequestPermission(),
				new ActivityResultCallback<Boolean>() {
					@Override
					public void onActivityResult(Boolean result) {
						handleResult(result);
					}

					public void handleResult(final Boolean allow) {
                        // A denial with no rationale still calls launchCamera. Its permission
                        // check then finds cameraRequested set and no rationale, so the user sees
                        // the blocked dialog instead of nothing.
                        if (allow || !((Fragment) fragmentRef.get()).shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
							launchCamera();
                        }
					}

				});
		storageLauncher = ((Fragment) fragmentRef.get())
				.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
					@Override
					public void onActivityResult(Boolean result) {
						handleResult(result);
					}

                    public void handleResult(final Boolean allow) {
						// Unlike the camera path, a denied storage request ends here with no
						// dialog.
						if (allow) {
							launchGallery();
						}
					}

				});
	}

	private static final int cameraType = 1;
	private static final int galleryType = 2;

	/**
	 * Built once and reused for both sources, so each launch re-registers the same listener on the
	 * shared ImageCapture instance.
	 */
	private ImageCapture.CaptureListener getCallback() {
		if (callback == null) {
			callback = new ImageCapture.CaptureListener() {

				@Override
				public void onImageReady(String imagePath) {
					if (imageListener != null) {
						imageListener.onImageSelected(imagePath);
					}
				}

				@Override
				public void onError(String str) {
					// Capture errors are shown only as a toast and never reach imageListener.
					AppNavigator.getInstance().showToast(str);
				}
			};
		}
		return callback;
	}

	/**
	 * Runs the S3 signing off the calling thread and delivers the result to handler as
	 * Message.obj, which is null when the URL is blank, cannot be split or signing fails. A fresh
	 * single-thread executor is made per call; shutdown only refuses new tasks, so the submitted
	 * one still completes.
	 */
	public static void fetchPreSignedUrl(final String url, final Handler handler) {

		ExecutorService executor = Executors.newSingleThreadExecutor();

		executor.execute(new Runnable() {
			@Override public void run() {

				String preSignedUrlForGet = null;

				// Credentials come from a Cognito identity pool, and the S3 client is built per
				// call in the same region as the pool.
				CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
						BaseApplication.getAppContext(), "us-west-2:00000000-0000-0000-0000-000000000000", Regions.US_WEST_2);
				AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_WEST_2));
				try {
					preSignedUrlForGet = generatePreSignedUrl(s3Client, url);
				} catch (Exception e) {
					FileLogger.error(TAG, "Error while getting pre-signed url.", e);
				}
				// Logs only whether a URL came back, not the URL itself.
				FileLogger.debug(TAG, "preSignedUrlForGet " + (preSignedUrlForGet != null ? "received" : "null"));

				Message message = new Message();
				message.obj = preSignedUrlForGet;
				handler.sendMessage(message);
			}
		});
		executor.shutdown();
	}

	/**
	 * Returning false from both callbacks leaves Glide's default handling in place, so the target
	 * still receives the image or the error drawable. The listener only adjusts the scale type
	 * and, on failure, picks a toast by network availability.
	 */
	public static RequestListener createImageLoadListener(final ImageView imageView) {
		return new RequestListener<Drawable>() {

			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				return false;
			}

			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                if (!NetworkUtils.isNetworkAvailable()) {
                    AppNavigator.getInstance().showToast(R.string.et_equipment_image_view_failed_no_network, AppNavigator.toastDuration);
                } else {
                    AppNavigator.getInstance().showToast(R.string.et_equipment_image_view_failed, AppNavigator.toastDuration);
				}
				return false;
			}
		};
	}

	private static String generatePreSignedUrl(AmazonS3Client s3Client, String imageUrl) {
		if (AppUtils.isBlankString(imageUrl)) {
			return null;
		}

        String bucketName = imageUrl.substring(imageUrl.indexOf("://") + 3, imageUrl.indexOf(".s3"));
		String keyName = imageUrl.substring(imageUrl.lastIndexOf(".com/") + 5);

		GeneratePresignedUrlRequest generatePresignedUrlRequestForGet = new GeneratePresignedUrlRequest(bucketName, keyName);
		generatePresignedUrlRequestForGet.setMethod(HttpMethod.GET);
		// The signed URL stops working two hours after it is generated.
		generatePresignedUrlRequestForGet.setExpiration(DateTime.now().plusHours(2).toDate());
		URL s3Url = s3Client.generatePresignedUrl(generatePresignedUrlRequestForGet);
		return s3Url != null ? s3Url.toString() : null;
	}

    /**
     * Clears both request flags before opening the system app-details screen, so after returning
     * the next check starts over as if no direct request had been made. FLAG_ACTIVITY_NEW_TASK is
     * needed because the activity is started from the application context rather than an activity.
     */
    private void openAppSettings(DialogInterface dialog,  int which) {
        dialog.dismiss();

        cameraRequested = false;
        storageRequested = false;

        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package",
                        BaseApplication.getInstance().getServerUrl(), null));
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getAppContext().startActivity(intent);
    }

	/**
	 * Returns true only when the camera permission is already granted; otherwise it starts one of
	 * three flows and returns false so the caller stops. If a request was already made and no
	 * rationale is available, it shows the blocked dialog with a settings button. If a rationale
	 * is available, it shows an explanation dialog whose OK button requests again. Otherwise it
	 * makes a first direct request and marks cameraRequested. The result arrives later in
	 * cameraLauncher's callback, which calls launchCamera again.
	 */
	public boolean checkCameraPermission() {
		if (!PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
            // thow dialog to display blokced message for permission
			if (cameraRequested && !((Fragment) fragmentRef.get()).shouldShowRequestPermissionRationale(
					Manifest.permission.CAMERA)) {

                AppNavigator.getInstance().showTwoButtonDialog(
                        R.string.permission_screen_denied_title,
                        R.string.permission_camera_blocked, R.string.ok,
                        settingsListener, R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, false);

            } else {
				if (((Fragment) fragmentRef.get()).shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
					AppNavigator.getInstance().showOneButtonDialog(R.string.permission_screen_denied_title,
							R.string.permission_camera_explain, R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							cameraLauncher.launch(Manifest.permission.CAMERA);
						}
					}, false);
				} else {

                    cameraRequested = true;
					cameraLauncher.launch(Manifest.permission.CAMERA);

                    // Shortly after the request, show the blocked dialog if the fragment is still resumed.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Fragment fragment = ((Fragment) fragmentRef.get());

                            FileLogger.debug(TAG, "handler runnable");

                            if (fragment != null &&
                                (fragment != null
                                && fragment.getActivity() != null
                                && fragment.isResumed())) {
                                FileLogger.debug(TAG, "handler runnable isResumed");
                                AppNavigator.getInstance().showTwoButtonDialog(
                                        R.string.permission_screen_denied_title,
                                        R.string.permission_camera_blocked, R.string.ok,
                                        settingsListener, R.string.cancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }, false);

                            }
                        }
                    }, 100);
                }
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Mirrors checkCameraPermission for READ_EXTERNAL_STORAGE, but only below Android 10 (Q); on Q
	 * and later it returns true without any request. There is no delayed blocked check here, so a
	 * first request refused without a prompt only shows the blocked dialog on the next attempt.
	 */
	public boolean checkStoragePermission() {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionUtils
				.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // thow dialog to display blokced message for permission
			if (storageRequested && !((Fragment) fragmentRef.get()).shouldShowRequestPermissionRationale(
					Manifest.permission.READ_EXTERNAL_STORAGE)) {
                AppNavigator.getInstance().showTwoButtonDialog(R.string.permission_screen_denied_title,
                        R.string.permission_storage_blocked, R.string.ok,
                        settingsListener, R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, false);
			} else {
				if (((Fragment) fragmentRef.get())
						.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					AppNavigator.getInstance().showOneButtonDialog(R.string.permission_screen_denied_title,
							R.string.permission_storage_explain, R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
							storageLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
						}
					}, false);
				} else {

                    storageRequested = true;
					storageLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Nulls the field after dismissing, so a second call does nothing.
	 */
	public void dismissBottomSheet() {

		if (bottomSheet != null) {
			bottomSheet.dismiss();
			bottomSheet = null;
		}
	}

	/**
	 * The sheet is dismissed before launching, and an ActivityNotFoundException from a missing
	 * camera or picker app becomes an error dialog. When permission is missing, the launch methods
	 * return early and the permission flow takes over.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.eq_image_camera_option) {

			if(bottomSheet != null) {
				bottomSheet.dismiss();
			}

			try {

				launchCamera();

			} catch (ActivityNotFoundException e) {
				FileLogger.debug(TAG, "No activity found in the phone to open the camera");
				AppNavigator.getInstance().showMessageDialog(R.string.error, R.string.unexpected_error_msg);
			}
		} else if (v.getId() == R.id.eq_image_gallery_option) {
			if(bottomSheet != null) {
				bottomSheet.dismiss();
			}
			try {

				launchGallery();
			} catch (ActivityNotFoundException e) {
				FileLogger.debug(TAG, "No activity found in the phone to open the gallery");
				AppNavigator.getInstance().showMessageDialog(R.string.error, R.string.unexpected_error_msg);
			}
		}
	}

	/**
	 * Always returns true, so the result is reported as consumed. Any non-OK result, including a
	 * cancel, is only logged. A null intent makes data.getData() throw, and the catch turns that
	 * into the same toast as a null URI. Only galleryType is processed; OK results with other
	 * request codes are ignored.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		if( resultCode != Activity.RESULT_OK) {
			FileLogger.error(TAG, "Result: " + requestCode + ", data: " + data);

			return true;
		}

		try {
			if(data.getData() == null) {
				FileLogger.error(TAG, "URI is null.");
				AppNavigator.getInstance().showToast("Error while selecting file.");
			} else if (requestCode == galleryType) {
				// Crop settings are applied to the shared ImageCapture before it receives the
				// content URI, so they take effect for this pick.
				ImageCapture.getInstance().setUseCrop(true);
				ImageCapture.getInstance().setRectangleShape(true);

				Uri dataURI = data.getData();
				ImageCapture.getInstance().handleCaptured(false, dataURI.toString());
			}
		} catch (Exception e) {
			FileLogger.error(TAG, e.getMessage(), e);
			AppNavigator.getInstance().showToast("Error while selecting file.");
		}
		return true;
	}

	/**
	 * Closes any sheet already showing so that only one exists, then inflates the options layout
	 * for the current activity and routes both options to onClick.
	 */
	public void showBottomSheet() {

		dismissBottomSheet();

		View view = AppNavigator.getInstance().getActivity()
				.getLayoutInflater()
				.inflate(R.layout.eq_image_attachment_bottom_sheet, null);

		view.findViewById(R.id.eq_image_camera_option).setOnClickListener(this);
		view.findViewById(R.id.eq_image_gallery_option).setOnClickListener(this);

		bottomSheet = new BottomSheetDialog(AppNavigator.getInstance().getActivity());
		bottomSheet.setContentView(view);
		bottomSheet.show();
	}

	/**
	 * The capture listener is set only after the permission check passes, just before
	 * ImageCapture's camera flow starts.
	 */
	public void launchCamera() {
		// check if the user has given the permission to access the camera
		if (!checkCameraPermission()) {
			return ;
		}

		ImageCapture.getInstance().setListener(getCallback());
		ImageCapture.getInstance().startCamera(true, true, true);
	}

	/**
	 * ACTION_GET_CONTENT with CATEGORY_OPENABLE and EXTRA_LOCAL_ONLY limits the picker to
	 * on-device images that can be opened as a stream. The result returns to the fragment under
	 * galleryType for handleActivityResult.
	 */
	public void launchGallery() {
		// Make sure we are getting some storage permission ...
		if (!checkStoragePermission()) {
			return;
		}

		ImageCapture.getInstance().setListener(getCallback());

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		i.setType("image/*");
		i.addCategory(Intent.CATEGORY_OPENABLE);
		((Fragment) fragmentRef.get()).startActivityForResult(i, galleryType);
	}

	/**
	 * Receives the image path or URI string that ImageCapture reports once an image is ready.
	 */
	public interface ImageSelectionListener {
		void onImageSelected(String uri);
	}
}
