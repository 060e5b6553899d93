/*
 * Runs a fixed chain before letting the user pick an image: camera permission first, then
 * read-storage permission only on SDK levels below 29, then a network check, and only then the
 * image picker. Each grant callback re-enters requestPermissions, so one tap advances through the
 * chain as far as the grants allow, while a denial simply stops it. Two flags remember whether a
 * request was already made. This lets a later call that gets no rationale from the system send the
 * user to app settings instead of launching the request again.
 */
package com.evvivan.smartfleet.ui.fragments.admin.common;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.R;

import androidx.activity.result.contract.ActivityResultContracts;

import java.lang.ref.WeakReference;

import photo.ImageCapture;

/**
 * Helper class to request camera / storage permission and then pick an image
 */
public class PermissionRequester
{
	/**
	 * Set just before the first plain launch of each request. Together with a false
	 * shouldShowRequestPermissionRationale, they mark a permission as blocked rather than never
	 * asked.
	 */
	private boolean storageRationaleShown;
	private boolean cameraRationaleShown;

	private final WeakReference<Fragment> fragmentRef;
	private final ActivityResultLauncher storagePermissionLauncher;
	private final ActivityResultLauncher cameraPermissionLauncher;
	private final ImageCapture.CaptureListener resultCallback;
	/**
	 * Shared by both blocked dialogs, so the camera and storage paths open settings the same way.
	 */
	private final DialogInterface.OnClickListener openSettingsListener = (di, i) -> openAppSettings(di, i);

	public PermissionRequester(Fragment fragment, ImageCapture.CaptureListener captureListener)
	{
		this.fragmentRef = new WeakReference<>(fragment);
		this.resultCallback = captureListener;

		// Both launchers are registered here in the constructor because the Activity Result API
		// requires registration before the fragment starts. So this object must be built early in
		// the fragment's lifecycle, not on click.
		cameraPermissionLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
				new ActivityResultCallback<Boolean>()
				{
					@Override
					public void onActivityResult(Boolean isGranted)
					{
						// if the user granted the camera permission, re-check the remaining permissions
						if (isGranted)
						{
							// Re-entering here moves on to the storage check or the picker; a
							// refusal leaves the chain stopped with no message.
							requestPermissions();
						}
					}
				});

		storagePermissionLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
				new ActivityResultCallback<Boolean>()
				{
					@Override
					public void onActivityResult(Boolean isGranted)
					{
						// if the user granted the Storage permission, re-check the remaining permissions
						if (isGranted)
						{
							requestPermissions();
						}
					}
				});
	}

	private static void openAppSettings(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		// The new task flag is needed because the activity is started from the application
		// context, not from an activity.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package",
				BaseApplication.getInstance().getServerUrl(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BaseApplication.getAppContext().startActivity(intent);
	}

	/**
	 * Check permissions and then start image picking
	 */
	public void requestPermissions()
	{
		// Check Permissions now
		if (!PermissionUtils.hasPermission(Manifest.permission.CAMERA))
		{
			// The flag is set and the system no longer offers a rationale, which means an earlier
			// request was refused with no further prompts allowed. The only way forward is the
			// settings screen.
			if (cameraRationaleShown &&
					!fragmentRef.get().shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
			{
				AppNavigator.getInstance().showConfirmationDialog(
						R.string.permission_screen_denied_title,
						R.string.permission_camera_blocked,
						R.string.ok,
						openSettingsListener,
						R.string.cancel,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						},
						false);
			}
			else
			{
				// The system reports that the user refused before, so the explanation is shown
				// first. The request is launched only when OK is pressed.
				if (fragmentRef.get().shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
				{
					AppNavigator.getInstance().showAlertDialog(
							R.string.permission_screen_denied_title,
							R.string.permission_camera_explain,
							R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
								}
							},
							false);
				}
				else
				{
					// This is the first request, with no rationale pending. Setting the flag here
					// makes the next refusal path reach the blocked dialog above.
					cameraRationaleShown = true;
					cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
				}
			}
		}
		else if ((Build.VERSION.SDK_INT < 29) && (!PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)))
		{
			if (storageRationaleShown && !fragmentRef.get().shouldShowRequestPermissionRationale(
					Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				AppNavigator.getInstance().showConfirmationDialog(
						R.string.permission_screen_denied_title,
						R.string.permission_storage_blocked,
						R.string.ok,
						openSettingsListener,
						R.string.cancel,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						},
						false);
			}
			else
			{
				if (fragmentRef.get().shouldShowRequestPermissionRationale(
						Manifest.permission.READ_EXTERNAL_STORAGE))
				{
					AppNavigator.getInstance().showAlertDialog(
							R.string.permission_screen_denied_title,
							R.string.permission_storage_explain,
							R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									storagePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
								}
							},
							false);

				}
				else
				{

					storageRationaleShown = true;
					storagePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
			}
		}
		else
		{
			// The picker is not opened while offline; an error dialog is shown instead.
			if (!NetworkUtils.isNetworkAvailable())
			{
				AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.no_network_msg);
			}
			else
			{
				// The listener is set before pickImage so the result from the picker reaches the
				// callback given to the constructor.
				ImageCapture.getInstance().setListener(resultCallback);
				ImageCapture.getInstance().pickImage(AppNavigator.getInstance().getCurrentActivity(), true, true, false);
			}
		}
	}
}
