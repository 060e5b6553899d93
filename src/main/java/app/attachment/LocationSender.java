/*
 * Gets one GPS fix and hands it to LocationSendCallback as a JSON string with the latitude and
 * longitude. start() checks the fine-location permission and whether location is turned on. When
 * both pass, it shows a progress indicator and registers this object with GpsRequestHelper. The
 * fix then arrives in onLocation, which hides the progress, unregisters and builds the payload.
 * When permission is missing, the fragment asks for it under request code 301, and
 * onRequestPermissionsResult calls start() again once it is granted.
 */
package app.attachment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsListener;
import app.gps.GpsRequestHelper;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSender extends Sender implements GpsListener {

	private final WeakReference selfRef;
	/**
	 * Held weakly, so this sender does not keep the fragment from being collected. The permission
	 * paths call get() on it and cast the result.
	 */
	private final WeakReference fragmentRef;
	private final LocationSendCallback sendCallback;

	/**
	 * Resolves the name resource through the fragment, so the fragment must be attached at
	 * construction time.
	 */
	public LocationSender(int name, Integer icon, Fragment fragment, LocationSendCallback callback) {
		this(fragment.getString(name), icon, fragment, callback);
	}

	public LocationSender(String name, Integer icon, Fragment fragment, LocationSendCallback callback) {
		// Passes no SenderCallback to the base class; results go only through sendCallback.
		super(name, icon, null);

		this.selfRef = new WeakReference<>(this);
		this.fragmentRef = new WeakReference<>(fragment);
		this.sendCallback = callback;
	}

	public interface LocationSendCallback {

		/**
		 * Receives the display text, the JSON metadata and a fixed "loc" tag.
		 */
		void send(String message, String contextMetadata, String url);
	}

	@Override
	public void dismiss() {
	}

	/**
	 * Location listener.
	 */
	@Override
	public void onLocation(Location loc) {
		// Hides the progress and unregisters before sending, so one start() produces at most one
		// send from this listener.
		AppNavigator.getInstance().dismissProgress();
		GpsRequestHelper.getInstance().removeListener(this);

		FileLogger.debug("SBLocationSender", "Got fresh location");

		if (selfRef.get() == null) {
			return;
		}

		try {
			JSONObject obj = new JSONObject();
			// For a fix at 12.5, -3.25 the metadata becomes {"lat":12.5,"lon":-3.25}; a NaN or
			// infinite coordinate makes put throw JSONException, which is logged and nothing is
			// sent.
			obj.put("lat", loc.getLatitude());
			obj.put("lon", loc.getLongitude());

			if (sendCallback != null) {
				sendCallback.send("Location", obj.toString(), "loc");
			}
		} catch (JSONException e) {
			FileLogger.error("SBLocationSender", e.getMessage(), e);
		}
	}

	@Override
	public void onError(String errorMsg) {
		// Only hides the progress indicator; nothing is sent on a GPS error.
		AppNavigator.getInstance().dismissProgress();
	}

	/**
	 * Receives the response to permission request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 301 matches the code start() passes to requestPermissions; other codes are ignored.
		if (requestCode == 301) {
			// An empty result array counts as a denial.
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				// permission not granted.
				if (((Fragment) fragmentRef.get())
						.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
					// permission denied, explain why it is needed
					AppNavigator.getInstance().showAlert(R.string.app_name, R.string.permission_gps_explain,
							R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, true);
				} else {
					// permission denied with "Never Ask Again" prompt
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null);
							i.setData(uri);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							BaseApplication.getAppContext().startActivity(i);
						}
					};

					AppNavigator.getInstance()
							.showConfirm(R.string.permission_screen_denied_title, R.string.permission_gps_blocked,
									R.string.ok, listener, R.string.cancel, null, true);
				}
			} else {
				// With the permission now granted, start() gets past its permission check and
				// requests a fix.
				start();
			}
		}
	}

	/**
	 * Send current location.
	 */
	@Override
	public boolean start() {
		FileLogger.debug("SBLocationSender", "Sending location");

		if (PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			if (AppUtils.isLocationEnabled()) {
				// The progress shown here is hidden by onLocation or onError.
				AppNavigator.getInstance().showProgress(R.string.fetching_location_msg);
				GpsRequestHelper.getInstance().requestLocation(this);
				// true means only that a fix was requested; the location itself arrives later in
				// onLocation.
				return true;
			} else {
				// Location services are off, so no request is made and false is returned.
				AppUtils.showGpsDialog(AppNavigator.getInstance().getActivity(), null);
				return false;
			}
		} else {
			((Fragment) fragmentRef.get()).requestPermissions(
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 301);
		}
		// Reached after the permission request; the answer comes back through
		// onRequestPermissionsResult.
		return false;
	}
}
