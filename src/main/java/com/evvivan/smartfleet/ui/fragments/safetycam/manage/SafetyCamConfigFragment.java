/*
 * Fragment screen that connects to one Wi-Fi safety camera picked from a scan result, shows its
 * serial number, firmware and config name, and offers SD card formatting, clock sync and firmware
 * or config updates. Connection callbacks drive the status icons and error dialogs, while device
 * replies arrive in onResponseReceived and are dispatched by request type. deviceInfo is set only
 * by a successful GET_INFO reply and is cleared on disconnect; initViews and the update prompt
 * both check it. An update check asks the fleet web service over Volley for the newest version,
 * downloads the file by FTP on a worker thread, then pushes it to the camera. The camera
 * connection is opened in onCreateView and closed in onDestroy.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.manage;

import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.communication.CommunicationListener;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.camera.safetyCam.ConnectionListener;
import com.evvivan.smartfleet.camera.safetyCam.FileTransfer;
import com.evvivan.smartfleet.camera.safetyCam.SafetyCamConnectionManager;
import com.evvivan.smartfleet.camera.safetyCam.SafetyCamException;
import com.evvivan.smartfleet.camera.safetyCam.SafetyCamResponseListener;
import com.evvivan.smartfleet.camera.safetyCam.data.BaseResponse;
import com.evvivan.smartfleet.camera.safetyCam.data.DeviceInfoResponse;
import com.evvivan.smartfleet.camera.safetyCam.data.FirmwareUpdateInfo;
import com.evvivan.smartfleet.camera.safetyCam.data.StringResponse;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.AuthJsonRequest;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FileTransferUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The same instance serves as click listener for every button, as connection and response listener
 * on SafetyCamConnectionManager, and as communication listener on CommunicationService.
 */
public class SafetyCamConfigFragment extends FleetBaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, ConnectionListener, SafetyCamResponseListener, CommunicationListener {
	private View mainView;

	/**
	 * The main view and this settings panel share the screen; showConfigPanel, the reject button
	 * and onReturnedToForeground swap their visibility.
	 */
	private View configPanel;

	private SwitchCompat speakerPowerSwitch;

	private SwitchCompat speakerErrorSwitch;

	private SwitchCompat sdOverwriteSwitch;

	private SwitchCompat recordAudioSwitch;

	private Spinner fpsSpinner;

	/**
	 * Spinner labels; setSelection in showConfigPanel picks defaults by position, not by text, so
	 * reordering these arrays changes which values are preselected.
	 */
	private final String[] fpsOptions = new String[]{"10 FPS", "20 FPS", "30 FPS"};

	private Spinner roadResolutionSpinner;

	/**
	 * Shared by both the road-facing and the driver resolution spinners.
	 */
	private final String[] resolutionOptions = new String[]{"240p", "360p", "720p", "1080p"};

	private SwitchCompat recordDriverSwitch;

	private Spinner driverResolutionSpinner;

	private SwitchCompat loopSwitch;

	private Spinner loopLengthSpinner;

	private final String[] loopOptions = new String[]{"60 sec", "120 sec", "300 sec", "600 sec"};

	private ImageView dotsLeftImage;

	private ImageView dotsRightImage;

	private ImageView statusIcon;

	private TextView statusText;

	private EmptyDataLayout emptyLayout;

	/**
	 * Made visible only after a successful GET_INFO reply; initViews uses this visibility as part
	 * of its connected check.
	 */
	private View connectedContainer;

	private TextView serialNumView;

	private TextView firmwareView;

	private TextView configInfoView;

	/**
	 * Network chosen on the scan screen, read from the fragment arguments in onCreate and passed
	 * to connect in onCreateView.
	 */
	private ScanResult scanResult;

	/**
	 * Latest successful GET_INFO reply; null while connecting and after a disconnect, which
	 * initViews and showUpdatePrompt treat as not connected.
	 */
	private DeviceInfoResponse deviceInfo;

	/**
	 * First entry of the server's version list, cached after a successful check and reused by
	 * later update checks.
	 */
	private FirmwareUpdateInfo newFirmware;

	/**
	 * Set when the user confirms a full SD card format and cleared when the FORMAT reply is
	 * handled or the user declines; onResponseReceived uses it to choose which messages to show.
	 */
	private boolean formatSdPending;

	/**
	 * Counterpart of formatSdPending for the events-only format; when neither flag is set, a
	 * successful FORMAT reply is ignored.
	 */
	private boolean formatEventsPending;

	/**
	 * Reuses newFirmware once it has been fetched, so no network call is made for later checks.
	 * Otherwise it needs a network, shows progress and asks the fleet web service for the
	 * customer's dashcam versions. The firmware and config flags pass through unchanged to
	 * showUpdatePrompt.
	 */
	private void checkForUpdate(final boolean firmware, final boolean config) {
		if (newFirmware != null) {
			showUpdatePrompt(firmware, config);
			return;
		}

		if (!NetworkUtils.isNetworkAvailable()) {
			AppNavigator.getInstance().showErrorWithTitle(R.string.no_network_msg, AppNavigator.errorTitle);
			return;
		}

		AppNavigator.getInstance().showProgress(R.string.safety_cam_checking_update_msg);
		final String url = CommunicationService.getInstance().getFleetWsUrl() + "dashcam/version?customerId=" + UserManager.getCustomerId(null);

		final Request<?> updateRequest = new AuthJsonRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				FileLogger.debug("SafetyCamConfigFragment", "Update Response Received : " + response);
				try {
					// Every exit path in this listener hides the progress opened above before
					// showing its message.
					if (AppUtils.isBlankString(response)) {
						AppNavigator.getInstance().hideProgress();
						AppNavigator.getInstance().showToastError(R.string.unexpected_error_msg);
						return;
					}
					// The reply must be an object whose "version" member is a JSON array; a
					// missing, null or non-array member ends here. A body that is malformed or not
					// a JSON object throws instead and reaches the catch below.
					final JsonObject resJson = JsonParser.parseString(response).getAsJsonObject();
					if (resJson == null || !resJson.has("version") || resJson.get("version").isJsonNull() ||
							!resJson.get("version").isJsonArray()) {
						FileLogger.info("SafetyCamConfigFragment", "Update JSON is not proper.");
						AppNavigator.getInstance().hideProgress();
						AppNavigator.getInstance().showToastError(R.string.unexpected_error_msg);
						return;
					}
					// The TypeToken keeps the generic element type, so Gson builds
					// FirmwareUpdateInfo objects rather than plain maps.
					final Type type = new TypeToken<ArrayList<FirmwareUpdateInfo>>() {
					}.getType();
					final Gson gson = new Gson();
					final ArrayList<FirmwareUpdateInfo> updateInfoList = gson.fromJson(resJson.get("version").getAsJsonArray(), type);

					// An empty list shows the same message that showUpdatePrompt uses when the
					// versions already match.
					if (updateInfoList == null || updateInfoList.isEmpty()) {
						AppNavigator.getInstance().hideProgress();
						AppNavigator.getInstance().showInfoDialog(R.string.info, R.string.safety_cam_update_updated_msg);
					}
					else {
						AppNavigator.getInstance().hideProgress();

						// Only the first entry is used. It is cached so that later checks skip the
						// request.
						newFirmware = updateInfoList.get(0);
						showUpdatePrompt(firmware, config);
					}
				}
				catch (final Exception e) {
					FileLogger.error("SafetyCamConfigFragment", "Error while checking for SafetyCam Update.", e);
					AppNavigator.getInstance().hideProgress();
					AppNavigator.getInstance().showToastError(R.string.unexpected_error_msg);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				FileLogger.error("SafetyCam", "Error in response.", error);
				AppNavigator.getInstance().hideProgress();
				AppNavigator.getInstance().showToastError(R.string.unexpected_error_msg);
				AnalyticsUtils.getInstance().logRequestError(url, error);
			}
		});

		// 30 second timeout, one retry and a backoff multiplier of 1.0. Under Volley's backoff,
		// the retried attempt gets 30000 + 30000 × 1.0 = 60000 ms.
		updateRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000, 1, 1.0f));
		AppUtils.getRequestQueue().add(updateRequest);
	}

	/**
	 * Runs the download and the push to the camera on a new thread, keeping network and file work
	 * off the UI thread. updateFirmware chooses sendFirmwareUpdate over sendConfigUpdate. Every
	 * path ends by hiding the progress, either directly or through showDownloadError.
	 */
	private void downloadUpdate(final String updatePath, final boolean updateFirmware) {
		AppNavigator.getInstance().showProgressMessage("Downloading the update file. Please wait.");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The last path segment becomes the file name and the rest the directory list.
					// "/fw/v2/cam.bin" splits to ["", "fw", "v2", "cam.bin"], giving fileName
					// "cam.bin" and paths ["", "fw", "v2"]. A path with no slash gives an empty
					// paths array.
					final String[] parts = updatePath.split("/");
					final String fileName = parts[parts.length - 1];
					final String[] paths = Arrays.copyOf(parts, parts.length - 1);
					final File destFile = createUpdateFile(fileName);

					if (destFile == null) {
						FileLogger.info("SafetyCamConfigFragment", "Error in downloading update file. Output file is null.");
						showDownloadError();
						return;
					}

					// The download writes into destFile. A false return stops here before anything
					// is sent to the camera.
					if (!FileTransferUtils.downloadFtpFile("files.example", "FTP_USER", "FTP_PASSWORD", paths, fileName, destFile)) {
						FileLogger.info("SafetyCamConfigFragment", "Error in downloading update file.");
						showDownloadError();
						return;
					}

					// In this case the downloaded file is left on disk and no message is shown.
					if (SafetyCamConnectionManager.getInstance().getConnectedWifi() == null) {
						// device is not connected. So, return.
						AppNavigator.getInstance().hideProgress();
						return;
					}

					// Camera errors have their own catch so their message reaches the user. Any
					// other exception falls through to the outer catch and is reported as a
					// download error.
					try {
						if (updateFirmware) {
							SafetyCamConnectionManager.getInstance().sendFirmwareUpdate(destFile);
						}
						else {
							SafetyCamConnectionManager.getInstance().sendConfigUpdate(destFile);
						}
						AppNavigator.getInstance().hideProgress();
						AppNavigator.getInstance().showInfoDialog(R.string.info, R.string.safety_cam_updated_msg);
					}
					catch (final SafetyCamException e) {
						FileLogger.error("SafetyCamConfigFragment", "Error sending update command.", e);
						AppNavigator.getInstance().hideProgress();
						AppNavigator.getInstance().showErrorText(e.getMessage());
					}
				}
				catch (final Exception e) {
					FileLogger.error("SafetyCamConfigFragment", "Error in downloading file.", e);
					showDownloadError();
				}
			}
		}).start();
	}

	/** Hides the progress and tells the user that the update could not be downloaded. */
	private static void showDownloadError() {
		AppNavigator.getInstance().hideProgress();
		// Toasts need the UI thread.
		AppNavigator.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseApplication.getAppContext(), "Error in downloading update. Please try again.", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Returns an empty file with the given name, ready for the download, or null on any failure.
	 * An old file with the same name is deleted first. If that delete fails, createNewFile returns
	 * false because the file still exists, so the method returns null rather than reuse it.
	 */
	private File createUpdateFile(final String name) {
		try {
			final File outPath = new File(BaseApplication.getAppContext().getExternalFilesDir(null), "SafetyCam");
			if (!outPath.exists() && !outPath.mkdirs()) {
				FileLogger.info("SafetyCamConfigFragment", "Error in creating output directory.");
				return null;
			}

			final File outputFile = new File(outPath, name);
			if (outputFile.exists()) {
				if (!outputFile.delete()) {
					FileLogger.info("SafetyCamConfigFragment", "Error deleting old output file.");
				}
			}

			if (!outputFile.createNewFile()) {
				FileLogger.info("SafetyCamConfigFragment", "Error in creating output file.");
				return null;
			}

			return outputFile;
		}
		catch (final IOException e) {
			FileLogger.error("SafetyCamConfigFragment", "Error creating update files.", e);
		}
		return null;
	}

	/**
	 * Needs newFirmware to be set by the caller. Firmware takes precedence when both flags are
	 * true. The firmware check is an exact string comparison, so any difference from the server's
	 * fwVersion, older or newer, offers the update.
	 */
	private void showUpdatePrompt(final boolean firmware, final boolean config) {
		// Compare the latest available version with the device and offer an update if they differ.
		if (deviceInfo == null) {
			// device not connected. so, return.
			AppNavigator.getInstance().showInfoDialog(R.string.info, R.string.safety_cam_disconnected_msg);
			return;
		}

		if (firmware) {
			if (!deviceInfo.getFirmwareVersion().equals(newFirmware.getFwVersion())) {
				AppNavigator.getInstance().showConfirmDialog(R.string.info, R.string.safety_cam_update_fw_msg,
						R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
								AppNavigator.getInstance().showProgress(R.string.safety_cam_updating_msg);
								downloadUpdate(newFirmware.getFwDownloadPath(), true);
							}
						}, R.string.no, null);
			}
			else {
				AppNavigator.getInstance().showInfoDialog(R.string.safety_cam_update_fw_title,
						R.string.safety_cam_update_updated_msg);
			}
		}
		else if (config) {
			final String configName = deviceInfo.getConfigName();
			// Only the device config name up to its first dot is compared: "abc.cfg" matches a
			// server cfgName of "abc". A null or empty name on the device counts as different.
			if (StringUtils.isEmpty(configName) || !configName.split("\\.")[0].equals(newFirmware.getCfgName())) {
				AppNavigator.getInstance().showConfirmDialog(R.string.info, R.string.safety_cam_update_config_msg,
						R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
								AppNavigator.getInstance().showProgress(R.string.safety_cam_updating_msg);
								downloadUpdate(newFirmware.getCfgDownloadPath(), false);
							}
						}, R.string.no, null);
			}
			else {
				AppNavigator.getInstance().showInfoDialog(R.string.safety_cam_update_config_title,
						R.string.safety_cam_update_updated_msg);
			}
		}
	}

	/**
	 * Finds the panel's controls and sets the spinner adapters only on the first call, using
	 * speakerPowerSwitch as the marker that this was done. Each call then resets the spinners to
	 * fixed defaults and swaps the main view for the panel. The switches are left as they are.
	 */
	private void showConfigPanel() {
		if (speakerPowerSwitch == null) {
			speakerPowerSwitch = configPanel.findViewById(R.id.safety_cam_config_switch_speaker_power_on);
			speakerErrorSwitch = configPanel.findViewById(R.id.safety_cam_config_switch_speaker_error);
			sdOverwriteSwitch = configPanel.findViewById(R.id.safety_cam_config_switch_sd_overwrite);
			recordAudioSwitch = configPanel.findViewById(R.id.safety_cam_config_switch_record_audio);
			fpsSpinner = configPanel.findViewById(R.id.safety_cam_config_spinner_fps);
			roadResolutionSpinner = configPanel.findViewById(R.id.safety_cam_config_road_facing_resolution);
			recordDriverSwitch = configPanel.findViewById(R.id.safety_cam_config_switch_record_driver_video);
			driverResolutionSpinner = configPanel.findViewById(R.id.safety_cam_config_spinner_driver_resolution);
			loopSwitch = configPanel.findViewById(R.id.safety_cam_config_switch_record_loop);
			loopLengthSpinner = configPanel.findViewById(R.id.safety_cam_config_spinner_loop_length);

			fpsSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.settings_spinner_text,
					fpsOptions));
			roadResolutionSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.settings_spinner_text,
					resolutionOptions));
			driverResolutionSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
					R.layout.settings_spinner_text, resolutionOptions));
			loopLengthSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.settings_spinner_text,
					loopOptions));
		}

		// These are positions in the option arrays: 2 selects "30 FPS", 3 selects "1080p" for both
		// cameras, and 0 selects "60 sec".
		fpsSpinner.setSelection(0x02);
		roadResolutionSpinner.setSelection(0x03);
		driverResolutionSpinner.setSelection(0x03);
		loopLengthSpinner.setSelection(0x00);

		mainView.setVisibility(View.GONE);
		configPanel.setVisibility(View.VISIBLE);
	}

	private void sendNewConfig() {
	}

	/**
	 * Returns early until deviceInfo is set and the connected container is visible, so calls from
	 * onResume before the camera replies change nothing. After that, the FORMAT_SDCARD setting
	 * controls both format buttons and UPDATE_FIRMWARE controls both update buttons; each setting
	 * defaults to false, which hides its buttons.
	 */
	@Override
	public void initViews() {
		if ((deviceInfo == null) || (connectedContainer.getVisibility() != View.VISIBLE)) {
			// device is not connected.
			return;
		}

		// Check format.
		if (AppSettings.getInstance().getBoolean("FORMAT_SDCARD", false)) {
			mainView.findViewById(R.id.safety_cam_btn_format_sd_card).setVisibility(View.VISIBLE);
			mainView.findViewById(R.id.safety_cam_btn_format_sd_card_events).setVisibility(View.VISIBLE);
		}
		else {
			mainView.findViewById(R.id.safety_cam_btn_format_sd_card).setVisibility(View.GONE);
			mainView.findViewById(R.id.safety_cam_btn_format_sd_card_events).setVisibility(View.GONE);
		}

		// check update
		if (AppSettings.getInstance().getBoolean("UPDATE_FIRMWARE", false)) {
			mainView.findViewById(R.id.safety_cam_btn_update_fw).setVisibility(View.VISIBLE);
			mainView.findViewById(R.id.safety_cam_btn_update_config).setVisibility(View.VISIBLE);
		}
		else {
			mainView.findViewById(R.id.safety_cam_btn_update_fw).setVisibility(View.GONE);
			mainView.findViewById(R.id.safety_cam_btn_update_config).setVisibility(View.GONE);
		}
	}

	/**
	 * The scan callbacks on this screen only log.
	 */
	@Override
	public void onScanFailed() {
		FileLogger.info("SafetyCamConfigFragment", "onScanError");
	}

	/**
	 * Registers for device replies before sending requestInfo, so the GET_INFO reply can reach
	 * onResponseReceived. The status view changes are posted with runOnUiThread so they run on the
	 * UI thread whatever thread calls this.
	 */
	@Override
	public void onConnected(final android.net.wifi.WifiInfo wifiInfo) {
		try {
			FileLogger.info("SafetyCamConfigFragment", "onDeviceConnected");
			SafetyCamConnectionManager.getInstance().addResponseListener(this);

			SafetyCamConnectionManager.getInstance().requestInfo();
			AppNavigator.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusText.setText(R.string.safety_cam_status_connected);
					statusIcon.setBackgroundResource(R.drawable.ic_connected_bg);
					statusIcon.setImageResource(R.drawable.ic_wifi_connected);
					dotsLeftImage.setImageResource(R.drawable.pd_ic_dot_green);
					dotsRightImage.setImageResource(R.drawable.pd_ic_dot_blue);
				}
			});
		}
		catch (final Exception e) {
			FileLogger.error("SafetyCamConfigFragment", "Error while connected.", e);
			AppNavigator.getInstance().showErrorText(e.getMessage());
		}
	}

	@Override
	public String getLogTag() {
		return "SafetyCamConfigFragment";
	}

	@Override
	public String getFeatureName() {
		return "SafetyCam";
	}

	@Override
	public void onClass(final Class responseClass) {
		if (SyncCommTask.class.isAssignableFrom(responseClass)) {
			initViews();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

	}

	@Override
	public void onScanResults(final List<ScanResult> scanResultList) {
		FileLogger.info("SafetyCamConfigFragment", "onScanResults Record Size : " + scanResultList.size());
	}

	/**
	 * Errors are only logged; reqType and response are not used.
	 */
	@Override
	public void onError(final String reqType, final JsonObject response, final Exception excp) {
		FileLogger.error("SafetyCamConfigFragment", "Error received", excp);
	}

	/**
	 * Clears progress and any open dialogs, then shows an error dialog whose OK button leaves this
	 * screen and opens a new SafetyCamScanFragment. resetEmptyState runs before setMessage because
	 * onCreateView left the empty layout in its loading state.
	 */
	@Override
	public void onConnectionError(final String message) {
		FileLogger.info("SafetyCamConfigFragment", "onConnectionError");
		AppNavigator.getInstance().hideProgress();
		AppNavigator.getInstance().clearDialogs();
		AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.safety_cam_connect_err_msg, R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int i) {
						dialogInterface.dismiss();
						AppNavigator.getInstance().goBack();
						AppNavigator.getInstance().navigateTo(new SafetyCamScanFragment());
					}
				});
		AppNavigator.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connectedContainer.setVisibility(View.GONE);
				emptyLayout.resetEmptyState();
				emptyLayout.setVisibility(View.VISIBLE);
				emptyLayout.setMessage(R.string.safety_cam_connect_err_msg);
				statusText.setText(R.string.safety_cam_status_disconnected);
				statusIcon.setBackgroundResource(R.drawable.ic_disconnect_bg);
				statusIcon.setImageResource(R.drawable.ic_wifi_disconnect);
				dotsLeftImage.setImageResource(R.drawable.pd_ic_dot_gray);
				dotsRightImage.setImageResource(R.drawable.pd_ic_dot_gray);
			}
		});
	}

	@Override
	public void onScanStarted() {
		FileLogger.info("SafetyCamConfigFragment", "onScanStarted");
	}

	/**
	 * File transfer errors are only logged; progress and dialogs are not touched.
	 */
	@Override
	public void onFileError(final FileTransfer transfer, final Exception e) {
		FileLogger.error("SafetyCamConfigFragment", "File Download Error received", e);
	}

	/**
	 * Clearing deviceInfo makes later update prompts report a disconnect and makes initViews
	 * return early. The response listener added in onConnected is removed here.
	 */
	@Override
	public void onDisconnected(final WifiInfo connectedWifi) {
		FileLogger.info("SafetyCamConfigFragment", "onDeviceDisconnected");
		deviceInfo = null;
		SafetyCamConnectionManager.getInstance().removeResponseListener(this);
		AppNavigator.getInstance().hideProgress();
		AppNavigator.getInstance().clearDialogs();
		AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.safety_cam_disconnected_msg, R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
						AppNavigator.getInstance().goBack();
						AppNavigator.getInstance().navigateTo(new SafetyCamScanFragment());
					}
				});
		AppNavigator.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connectedContainer.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
				emptyLayout.setMessage(R.string.safety_cam_disconnected_msg);
				statusText.setText(R.string.safety_cam_status_disconnected);
				statusIcon.setBackgroundResource(R.drawable.ic_disconnect_bg);
				statusIcon.setImageResource(R.drawable.ic_wifi_disconnect);
				dotsLeftImage.setImageResource(R.drawable.pd_ic_dot_gray);
				dotsRightImage.setImageResource(R.drawable.pd_ic_dot_gray);
			}
		});
	}

	/**
	 * Dispatches on the clicked view's id. Every button wired in onCreateView shares this
	 * listener.
	 */
	@Override
	public void onClick(final View view) {
		if (view.getId() == R.id.safety_cam_btn_update_fw) {
			checkForUpdate(true, false);
		}
		else if (view.getId() == R.id.safety_cam_btn_update_config) {
			checkForUpdate(false, true);
		}
		else if (view.getId() == R.id.safety_cam_btn_change_settings) {
			showConfigPanel();
		}
		else if (view.getId() == R.id.safety_cam_btn_format_sd_card_events) {
			AppNavigator.getInstance().showConfirmDialog(R.string.safety_cam_format_sd_events_title,
					R.string.safety_cam_format_sd_events_msg, R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							try {
								dialog.dismiss();
								AppNavigator.getInstance().showProgress(R.string.safety_cam_format_sd_event_progress);
								// The pending flag is set before format is called, so a reply that
								// arrives quickly already sees it.
								formatEventsPending = true;

								// format(false) requests the events-only format and format(true)
								// below requests the full card. The outcome is reported later in
								// the FORMAT case of onResponseReceived.
								SafetyCamConnectionManager.getInstance().format(false);
							}
							catch (final Exception e) {
								AppNavigator.getInstance().hideProgress();
								FileLogger.info("SafetyCamConfigFragment", "Error formatting SD Card.");
								AppNavigator.getInstance().showErrorMessage(BaseApplication.getAppContext().getString(
										R.string.safety_cam_format_sd_events_title), e.getMessage());
							}
						}
					}, R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							// Declining clears the flag so a later FORMAT reply is not attributed
							// to this dialog.
							formatEventsPending = false;
						}
					});
		}
		else if (view.getId() == R.id.safety_cam_btn_format_sd_card) {
			AppNavigator.getInstance().showConfirmDialog(R.string.safety_cam_format_sd_title,
					R.string.safety_cam_format_sd_msg, R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							try {
								dialog.dismiss();
								AppNavigator.getInstance().showProgress(R.string.safety_cam_format_sd_progress);
								formatSdPending = true;

								SafetyCamConnectionManager.getInstance().format(true);
							}
							catch (final Exception e) {
								AppNavigator.getInstance().hideProgress();
								FileLogger.info("SafetyCamConfigFragment", "Error formatting SD Card.");
								AppNavigator.getInstance()
										.showErrorMessage(BaseApplication.getAppContext().getString(
												R.string.safety_cam_format_sd_title), e.getMessage());
							}
						}
					}, R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							formatSdPending = false;
						}
					});
		}
		else if (view.getId() == R.id.safety_cam_btn_reorient) {

		}
		else if (view.getId() == R.id.safety_cam_btn_send_new_config) {
			sendNewConfig();
		}
		else if (view.getId() == R.id.safety_cam_btn_reject_new_config) {
			// Closes the settings panel without sending anything, the same swap that
			// onReturnedToForeground performs.
			configPanel.setVisibility(View.GONE);
			mainView.setVisibility(View.VISIBLE);
		}
		else if (view.getId() == R.id.safety_cam_btn_set_time) {
			// The progress opened here is closed by the SET_TIME reply in onResponseReceived.
			AppNavigator.getInstance().showProgress(R.string.safety_cam_update_time_progress);
			SafetyCamConnectionManager.getInstance().syncTime();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must be non-null here. The connection listener added below is removed in
		// onDestroy.
		scanResult = getArguments().getParcelable("SCAN_RESULT");
		SafetyCamConnectionManager.getInstance().addListener(this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_manage_safetycam, container, false);
		mainView = rootView.findViewById(R.id.safety_cam_main_view);
		configPanel = rootView.findViewById(R.id.safety_cam_config_view);

		dotsLeftImage = rootView.findViewById(R.id.rc_dots_left);
		dotsRightImage = rootView.findViewById(R.id.rc_dots_right);
		statusIcon = rootView.findViewById(R.id.rc_status);
		statusText = rootView.findViewById(R.id.rc_status_text);
		emptyLayout = rootView.findViewById(R.id.safety_cam_empty_layout);
		emptyLayout.setup(R.drawable.nodata_ic_err, "");

		connectedContainer = rootView.findViewById(R.id.safety_cam_connected_container);
		serialNumView = rootView.findViewById(R.id.safety_cam_serial_num);
		firmwareView = rootView.findViewById(R.id.safety_cam_firmware);
		configInfoView = rootView.findViewById(R.id.safety_cam_config);
		// Reset on every view creation, so initViews stays inactive until a new GET_INFO reply
		// arrives.
		deviceInfo = null;
		statusText.setText(R.string.safety_cam_status_connecting);
		connectedContainer.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		emptyLayout.showLoading(R.string.safety_cam_connecting_msg);

		// Connecting starts only after the status and empty views are found, because onConnected
		// and the error callbacks update them.
		SafetyCamConnectionManager.getInstance().connect(scanResult);

		// Listener initialization
		rootView.findViewById(R.id.safety_cam_btn_set_time).setOnClickListener(this);
		rootView.findViewById(R.id.safety_cam_btn_update_fw).setOnClickListener(this);
		rootView.findViewById(R.id.safety_cam_btn_update_config).setOnClickListener(this);
		rootView.findViewById(R.id.safety_cam_btn_change_settings).setOnClickListener(this);
		rootView.findViewById(R.id.safety_cam_btn_format_sd_card_events).setOnClickListener(this);
		rootView.findViewById(R.id.safety_cam_btn_format_sd_card).setOnClickListener(this);
		rootView.findViewById(R.id.safety_cam_btn_reorient).setOnClickListener(this);
		rootView.findViewById(R.id.safety_cam_btn_reject_new_config).setOnClickListener(this);
		rootView.findViewById(R.id.safety_cam_btn_send_new_config).setOnClickListener(this);

		return rootView;
	}

	/**
	 * Pairs with onCreate and onCreateView: it drops the connection listener and closes the camera
	 * connection.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		SafetyCamConnectionManager.getInstance().removeListener(this);
		SafetyCamConnectionManager.getInstance().disconnect();
	}

	@Override
	public void onDestroyView() {
		// Closes the progress and dialogs shown by this screen when its views are torn down.
		super.onDestroyView();
		AppNavigator.getInstance().hideProgress();
		AppNavigator.getInstance().clearDialogs();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The communication listener is registered between onResume and onPause, so onClass is
		// expected only while the screen is resumed.
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// initViews runs on each resume, so button visibility follows any setting changes made
		// while the screen was paused.
		initViews();
		CommunicationService.getInstance().addListener(this);
	}

	@Override
	public boolean isFullScreen() {
		// The screen is full screen exactly while the settings panel is visible.
		return configPanel.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onResponseReceived(final BaseResponse response) {
		FileLogger.info("SafetyCamConfigFragment", "Response received.");
		if (response == null) {
			FileLogger.info("SafetyCamConfigFragment", "Got invalid response for the command. Try connecting again " +
					"and send command.");
			SafetyCamConnectionManager.getInstance().disconnectNetwork(SafetyCamConnectionManager.getInstance()
					.getConnectedWifi());
			Toast.makeText(BaseApplication.getAppContext(), "Please connect again.", Toast.LENGTH_LONG).show();
			return;
		}

		switch (response.getReqType()) {
			case "GET_INFO":
				// The fragment may already be detached when the reply arrives. Returning here
				// leaves deviceInfo unchanged.
				if (getActivity() == null) {
					return;
				}

				if (response.getStatus() != 200) {
					// Error received.
					SafetyCamConnectionManager.getInstance().disconnectNetwork(SafetyCamConnectionManager.getInstance()
							.getConnectedWifi());
					Toast.makeText(BaseApplication.getAppContext(), "Error while connecting with " +
							"SafetyCam. Please try again.", Toast.LENGTH_LONG).show();
					return;
				}

				// deviceInfo is set before the UI runnable is posted, so initViews inside the
				// runnable sees a connected device once the container is made visible.
				deviceInfo = (DeviceInfoResponse) response;
				AppNavigator.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						emptyLayout.resetEmptyState();
						emptyLayout.setVisibility(View.GONE);
						connectedContainer.setVisibility(View.VISIBLE);
						serialNumView.setText(((DeviceInfoResponse) response).getSerialNumber());
						firmwareView.setText("Firmware : " + ((DeviceInfoResponse) response).getFirmwareVersion());
						configInfoView.setText("Config : " + ((DeviceInfoResponse) response).getConfigName());
						initViews();
						FileLogger.info("SafetyCamConfigFragment", "Got GET_INFO response.");
					}
				});
				break;
			case "FORMAT":
				// Check if it succeeds.
				if (response.getStatus() != 200) {
					AppNavigator.getInstance().hideProgress();
					if (formatSdPending) {
						AppNavigator.getInstance().showInfoDialog(R.string.safety_cam_format_sd_title,
								R.string.safety_cam_format_sd_error);
						formatSdPending = false;
					}
					else {
						// Format events. show error message.
						AppNavigator.getInstance().showInfoDialog(R.string.safety_cam_format_sd_events_title,
								R.string.safety_cam_format_sd_event_error);
						formatEventsPending = false;
					}
					return;
				}

				// If a format is pending, check whether it was successful.
				if (formatSdPending || formatEventsPending) {
					// Integer.decode accepts decimal or 0x-prefixed hex text, so "0x02" gives 2
					// and counts as success. Missing, unparsable or non-string data becomes 0x03,
					// which is outside the accepted values 0x00 and 0x02, so it is reported as a
					// failure.
					int formatResult;
					try {
						formatResult = Integer.decode(((StringResponse) response).getData());
					}
					catch (final Exception e) {
						// any error. consider that format failed.
						formatResult = 0x03;
					}

					AppNavigator.getInstance().hideProgress();
					// check if format is a success.
					if ((formatResult == 0x00) || (formatResult == 0x02)) {
						// The full-card format takes precedence when both flags are set. Only the
						// matching flag is cleared.
						if (formatSdPending) {
							AppNavigator.getInstance().showInfoDialog(R.string.safety_cam_format_sd_title,
									R.string.safety_cam_format_sd_success);
							formatSdPending = false;
						}
						else {
							AppNavigator.getInstance().showInfoDialog(R.string.safety_cam_format_sd_events_title,
									R.string.safety_cam_format_sd_event_success);
							formatEventsPending = false;
						}
					}
					else {
						if (formatSdPending) {
							AppNavigator.getInstance().showInfoDialog(R.string.safety_cam_format_sd_title,
									R.string.safety_cam_format_sd_error);
							formatSdPending = false;
						}
						else {
							// Format events. show error message.
							AppNavigator.getInstance().showInfoDialog(R.string.safety_cam_format_sd_events_title,
									R.string.safety_cam_format_sd_event_error);
							formatEventsPending = false;
						}
					}
					return;
				}
				// Reaching this point means FORMAT succeeded with no pending flag, so nothing is
				// shown.
				break;
			case "SET_TIME":
				// Hides the progress opened by the set-time button. The status-dependent toast is
				// posted to the UI thread.
				AppNavigator.getInstance().hideProgress();
				AppNavigator.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (response.getStatus() == 200) {
							Toast.makeText(BaseApplication.getAppContext(), R.string.safety_cam_update_time_success,
									Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(BaseApplication.getAppContext(), R.string.safety_cam_update_time_error,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				break;
		}
	}

	@Override
	protected String getScreenTitle() {
		return null;
	}

	@Override
	public void onReturnedToForeground() {
		// With the settings panel open, this only closes the panel; otherwise it leaves the screen
		// through goBack.
		if (configPanel.getVisibility() == View.VISIBLE) {
			configPanel.setVisibility(View.GONE);
			mainView.setVisibility(View.VISIBLE);
		}
		else {
			AppNavigator.getInstance().goBack();
		}
	}
}
