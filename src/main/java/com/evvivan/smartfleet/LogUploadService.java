/*
 * Runs log uploads as background work through JobIntentService, driven by a short text command,
 * and can report progress and the outcome back to the caller. startUpload builds the work intent
 * and can attach a Messenger. That Messenger's main-thread Handler shows progress, then a message
 * or an email offer once progress reaches 100. onHandleWork stores the Messenger in
 * replyMessenger, which processCommand and sendResult then read, so it must be set before
 * processCommand runs. processCommand logs diagnostics, turns the command into upload flags and an
 * optional file name, calls FileTransferUtils.uploadLogs, replies, and finally posts an app-status
 * snapshot through sendAppStatus, which can also be called on its own.
 */
package com.evvivan.smartfleet;

import org.joda.time.DateTime;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.AppNavigator;
import app.BaseApplication;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.mopho.MophoFacade;
import com.evvivan.smartfleet.addon.AddOnPermissionUtils;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FileTransferUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LogUploadService extends JobIntentService
{
	/**
	 * Set for each work item in onHandleWork; when it is null, the progress and result messages
	 * are skipped.
	 */
	private Messenger replyMessenger;

	/**
	 * Builds a JSON snapshot of user, device, permission and feature-flag state and POSTs it with
	 * Volley. It returns early without a network, and the outer catch logs any failure while
	 * building or queueing instead of throwing; the listeners only log the outcome.
	 */
	public static void sendAppStatus()
	{
		if (!NetworkUtils.isNetworkAvailable()) {
			FileLogger.logNotice("LogUploadService", "Couldn't send the app status as network is not available.");
			return;
		}

		try {
			JSONObject jsonRequestObject = new JSONObject();

			// If there is no current user, this throws and the outer catch logs it, so no snapshot
			// is sent.
			jsonRequestObject.put("userName", UserManager.getCurrentUser().userName);
			jsonRequestObject.put("userId", UserManager.getCurrentUser().userId);
			jsonRequestObject.put("customerId", UserManager.getCurrentUser().customerId);
			jsonRequestObject.put("isProd", AppUtils.isProd());
			jsonRequestObject.put("phone", "");
			jsonRequestObject.put("phoneModel", AppUtils.getPhoneModel());
			jsonRequestObject.put("appVersion", "6.4.1 b487");
			jsonRequestObject.put("osVersion", Build.VERSION.RELEASE);
			jsonRequestObject.put("isLoggedIn", UserManager.isLoggedIn());
			jsonRequestObject.put("pendingSendRequestCount",
					CommunicationService.getInstance().getPendingRequestCount());
			// Whole days, truncated: for example, 36 hours since install gives 1.
			long daysSinceInstalled = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - AppUtils.getInstallTime(
					BaseApplication.getAppContext()));
			jsonRequestObject.put("daysSinceInstall", daysSinceInstalled);
			jsonRequestObject.put("batteryOptimizationDisabled", PermissionUtils.isBatteryOptimizationDisabled());

			HashMap<String, List<String>> permissions = PermissionUtils.getPermissionStatus();
			List<String> allowedPermissions = permissions.get("allowedPermissions");

			if (allowedPermissions != null) {
				for (String allowedPermission : allowedPermissions) {
					// With accumulate, a single granted permission is stored as a plain string,
					// and a second one turns the key into a JSONArray; a null or empty list leaves
					// the key out.
					jsonRequestObject.accumulate("grantedPermissions", allowedPermission);
				}
			}

			List<String> deniedPermissions = permissions.get("deniedPermissions");

			if (deniedPermissions != null) {
				for (String deniedPermission : deniedPermissions) {
					jsonRequestObject.accumulate("deniedPermissions", deniedPermission);
				}
			}

			// The serial number and MophoFacade state are reported only when the MOBILE_TRACKING
			// setting is on.
			if (AppSettings.getInstance().getBoolean("MOBILE_TRACKING", false)) {
				jsonRequestObject.put("mophoSerialNum",
						AppPreferences.getInstance().getString("MOPHO_SERIAL_NUM", null));
				jsonRequestObject.put("mophoInitialised", MophoFacade.isInitialized());
			}

			jsonRequestObject.put("torraVikEnabled", AppSettings.getInstance().getBoolean("AFM_DRIVE_SAFE_DERIVED", false));
			jsonRequestObject.put("distractedDrivingEnabled",
					AppSettings.getInstance().getBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false));
			jsonRequestObject.put("phoneMonitorLockingEnabled",
					AppSettings.getInstance().getBoolean("PHONE_MONITOR_LOCKING_DERIVED", false));

			// The add-on install check and its permissions are reported only when at least one of
			// the three derived feature flags is on.
			if (AppSettings.getInstance().getBoolean("AFM_DRIVE_SAFE_DERIVED", false) || AppSettings.getInstance().getBoolean(
					"DISTRACTED_DRIVING_PRO_DERIVED", false) || AppSettings.getInstance().getBoolean(
					"PHONE_MONITOR_LOCKING_DERIVED", false)) {
				boolean addOnAppInstalled =
						AppUtils.isPackageInstalled("com.evvivan.smartfleet.addon")
								|| AppUtils.isPackageInstalled("com.evvivan.smartfleet.addon.mdm");
				jsonRequestObject.put("addOnInstalled", addOnAppInstalled);

				if (addOnAppInstalled) {
					// This inner catch lets the snapshot still be sent, just without the add-on
					// permission keys, if collecting them fails.
					try {
						HashMap<String, List<String>> activePermissions =
								AddOnPermissionUtils.collectAddOnPermissions(true);

						// Unlike the device permissions above, each add-on list is put whole under
						// a single key.
						if (activePermissions.get("addOnAllowedPermissions") != null) {
							jsonRequestObject.put("addOnGrantedPermissions",
									activePermissions.get("addOnAllowedPermissions"));
						}

						if (activePermissions.get("addOnDeniedPermissions") != null) {
							jsonRequestObject.put("addOnDeniedPermissions",
									activePermissions.get("addOnDeniedPermissions"));
						}
					} catch (Exception e) {
						FileLogger.logError("LogUploadService", "Error in adding addon permissions", e);
					}
				}
			}

			// The target is the fleet web service base URL with a fixed path appended, and the
			// body is the JSON built above.
			JsonObjectRequest appCommand = new JsonObjectRequest(Request.Method.POST,
					CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/debug/snapshot", jsonRequestObject,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response)
						{
							FileLogger.logInfo("LogUploadService", "AppStatus sent successfully.");
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error)
				{
					FileLogger.logWarning("LogUploadService", "Error while sending app status.", error);
				}
			}) {
				// These headers go out with the request, including the authorization value from
				// AppUtils.
				@Override
				public Map getHeaders()
				{
					Map headers = new HashMap();
					headers.put("Content-Type", "application/json");
					headers.put("Accept", "application/json");
					headers.put("Authorization", AppUtils.getAuthorizationHeader());
					return headers;
				}
			};

			// Queueing sends the request asynchronously, so this method returns before any
			// response or error is logged.
			AppUtils.getRequestQueue().add(appCommand);
		} catch (Exception e) {
			FileLogger.logError("LogUploadService", "Error while sending the app status.", e);
		}
	}

	/**
	 * Use this method to enqueue the work.
	 *
	 * @param context the context to access the application.
	 * @param command the commands for the service
	 * @param reply   if reply to be sent true , else false.
	 */
	public static void startUpload(final Context context, final String command, boolean reply)
	{
		// onHandleWork ignores intents without this action, and processCommand reads the command
		// extra.
		Intent commandIntent = new Intent(context, LogUploadService.class);
		commandIntent.setAction("com.evvivan.smartfleet.ACTION_LOG_UPLOAD");
		commandIntent.putExtra("com.evvivan.smartfleet.EXTRA_LOG_UPLOAD_COMMAND", command);

		if (reply) {
			// The Handler is bound to the main looper, so the dialog and progress UI calls in
			// handleMessage run on the main thread while the service works in the background.
			Handler replyHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg)
				{
					final Bundle bundle = msg.getData();

					int progress = bundle.getInt("progress");

					// Any value below 100 (processCommand sends 5) shows the progress indicator,
					// and 100 marks the final reply from sendResult.
					if (progress < 100) {
						AppNavigator.getInstance().showProgress(R.string.dev_option_send_data_progress);
					} else {
						AppNavigator.getInstance().hideProgress();

						// On failure with a file path, the user is offered an email with the log
						// attached; every other case, success or a failure without a file, just
						// shows the result text.
						if (!bundle.getBoolean("isSuccess") && !AppUtils.isEmpty(bundle.getString("filePath"))) {
							final String filePath = bundle.getString("filePath");

							// getUriForFile throws if no provider is registered with this
							// authority or the file lies outside its configured paths.
							final Uri fileUri = FileProvider.getUriForFile(BaseApplication.getAppContext(),
									"com.evvivan.smartfleet.file_provider", new File(filePath));

							AppNavigator.getInstance().showDialog(context.getString(R.string.error),
									context.getString(R.string.dev_option_send_data_dialog_msg_fail_email),
									context.getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int id)
										{
											dialog.dismiss();

											// The body gets name and email only when a current
											// user exists, while the username and customer id
											// lines are always added using UserManager's fallback
											// argument.
											StringBuilder sb = new StringBuilder();
											UserRecord userRecord = UserManager.getCurrentUser();

											if (userRecord != null) {
												sb.append("Name : ").append(userRecord.getName())
														.append("\n");
												sb.append("Email : ").append(userRecord.email)
														.append("\n");
											}

											sb.append("UserName : ").append(UserManager.getUserName("")).append("\n");
											sb.append("CustomerId : ").append(UserManager.getCustomerId(""))
													.append("\n");

											AppUtils.sendEmail(new String[]{"appsupport@acme.example"},
													new String[]{"developer@acme.example"},
													"Acme FleetMobile - Bug Report", sb.toString(), fileUri);
										}
									}, context.getString(R.string.no), null, false);

						} else {
							AppNavigator.getInstance().showMessage(bundle.getString("result"));
						}
					}
				}
			};

			// The Messenger wraps the handler so the background service can post Messages to it.
			commandIntent.putExtra("messenger", new Messenger(replyHandler));
		}

		// JobIntentService expects the same job id for all work enqueued to one service class.
		JobIntentService.enqueueWork(context, LogUploadService.class, 1001, commandIntent);
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		String action = intent.getAction();

		// Any other action is logged and the work item ends.
		if ("com.evvivan.smartfleet.ACTION_LOG_UPLOAD".equals(action)) {
			// Resetting first keeps a previous work item's messenger from being reused when this
			// intent carries none.
			replyMessenger = null;
			Bundle extras = intent.getExtras();

			if (extras != null) {
				// Without a "messenger" extra, this yields null and no replies are sent.
				replyMessenger = (Messenger) extras.get("messenger");
			}

			processCommand(intent.getStringExtra("com.evvivan.smartfleet.EXTRA_LOG_UPLOAD_COMMAND"));
		} else {
			FileLogger.logInfo("LogUploadService", "Received Invalid intent action. Returning.");
		}
	}

	private void processCommand(String command)
	{
		FileLogger.logInfo("LogUploadService", "LogUpload Processing command : " + command);

		// The early progress value 5 lets the caller show the progress indicator before the slow
		// upload starts.
		if (replyMessenger != null) {
			Message msg = Message.obtain();

			Bundle response = new Bundle();
			response.putInt("progress", 5);
			msg.setData(response);

			try {
				replyMessenger.send(msg);
			} catch (RemoteException e) {
				FileLogger.logWarning("LogUploadService", "LogUpload Error in Processing command.", e);
			}
		}

		// These diagnostics only go to the log, and any exception among them is swallowed so the
		// upload still goes ahead.
		try {
			FileLogger.logDebug("LogUploadService",
					"SSE_CHECK LoggedIn? : " + UserManager.isLoggedIn() + ", Eula Accepted? "
							+ UserManager.isEulaAccepted());
			FileLogger.logDebug("LogUploadService",
					"SSE_CHECK UserType? : " + UserManager.getUserType());
			FileLogger.logDebug("LogUploadService", "SSE_CHECK SSE Package is enabled? : " + AppSettings
					.getInstance().getBoolean("MOBILE_TRACKING", false));
			FileLogger.logDebug("LogUploadService", "SSE_CHECK License : " + AppPreferences.getInstance().getString(
					"MOPHO_SERIAL_NUM", null));
			FileLogger.logInfo("LogUploadService", "SSE_CHECK isSSEInitialized? : " + MophoFacade.isInitialized());
			FileLogger.logInfo("LogUploadService",
					"SSE_CHECK hasFineLocationPermission? : " + PermissionUtils.hasPermission(
							Manifest.permission.ACCESS_FINE_LOCATION));
			FileLogger.logInfo("LogUploadService",
					"SSE_CHECK hasCoarseLocationPermission? : " + PermissionUtils.hasPermission(
							Manifest.permission.ACCESS_COARSE_LOCATION));

			// The background location permission exists only from Android Q, so earlier versions
			// log true.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				FileLogger.logInfo("LogUploadService",
						"SSE_CHECK hasBackgroundLocationPermission? : " + PermissionUtils.hasPermission(
								Manifest.permission.ACCESS_BACKGROUND_LOCATION));
			} else {
				FileLogger.logInfo("LogUploadService",
						"SSE_CHECK hasBackgroundLocationPermission? : true");
			}
		} catch (Exception e) {
		}
		//command should be AZ (S|M) [(L|D)] [Date] [[Hour]]
		boolean includeSSELogs = true;
		// By default, all logs are included and debug lines are stripped. A null or empty command,
		// or one with fewer than two tokens, uploads with these defaults and no file name.
		boolean includeMobileLogs = true;
		boolean includeLatestLogs = true;
		boolean stripDebugLogs = true;
		String fileName = null;
		Bundle outputBundle = new Bundle();

		try {
			if (!AppUtils.isEmpty(command)) {
				// Tokens must be separated by exactly one space. For example, "AZ  M" yields AZ,
				// an empty token and M, so no type is applied and M falls through the
				// third-position switch.
				String[] inputParams = command.trim().split(" ");

				if (inputParams.length >= 2) {
					//check if correct format is used.
					if (!"AZ".equalsIgnoreCase(inputParams[0])) {
						// This returns before the upload and the app status. A caller with a
						// messenger receives a final failure reply with progress 100.
						outputBundle.putString("result", getString(R.string.dev_option_send_data_dialog_msg_fail));
						outputBundle.putBoolean("isSuccess", false);
						sendResult(outputBundle);
						return;
					}

					//check for type parameter
					switch (inputParams[1]) {
					case "S":
						includeMobileLogs = false;
						break;
					case "M":
						includeSSELogs = false;
						break;
					default:
						break;
					}

					if (inputParams.length > 2) {
						// "L" excludes the latest logs and "D" keeps debug lines; any other value
						// leaves the defaults.
						switch (inputParams[2]) {
						case "L":
							includeLatestLogs = false;
							stripDebugLogs = true;
							break;
						case "D":
							stripDebugLogs = false;
							includeLatestLogs = true;
							break;
						default:
							break;
						}
					}

					// The fourth token goes through DateTime.parse, and a parse failure reaches
					// the outer catch as a failure reply. Without an hour, the name is the prefix
					// plus the date and has no ".log" extension.
					if (inputParams.length >= 4) {
						StringBuilder sb = new StringBuilder("Evvivan_Log_");
						//parse date
						DateTime requiredDate = DateTime.parse(inputParams[3]);

						if (inputParams.length >= 5) {
							//parse hour
							requiredDate = requiredDate.withHourOfDay(Integer.parseInt(inputParams[4]));
							sb.append(requiredDate.toString("yyyy-MM-dd_HH", Locale.US));
							sb.append(".log");
						} else {
							sb.append(requiredDate.toString("yyyy-MM-dd", Locale.US));
						}

						fileName = sb.toString();
					}
				}
			}

			// The SUCCESS, MESSAGE and FILE_PATH entries of the returned Bundle are copied under
			// the keys the reply handler reads.
			Bundle tempResult = FileTransferUtils.uploadLogs(this, includeSSELogs, includeMobileLogs,
					includeLatestLogs, stripDebugLogs, fileName, true);

			outputBundle.putBoolean("isSuccess", tempResult.getBoolean("SUCCESS"));
			outputBundle.putString("result", tempResult.getString("MESSAGE"));
			outputBundle.putString("filePath", tempResult.getString("FILE_PATH"));
			FileLogger.logInfo("LogUploadService", "validateAndUpload : OutputMessage : " + tempResult.getString(
					"MESSAGE"));
			FileLogger.logInfo("LogUploadService", "validateAndUpload : OutputSuccess : " + tempResult.getBoolean(
					"SUCCESS"));
			FileLogger.logInfo("LogUploadService", "validateAndUpload : OutputFilePath : " + tempResult.getString(
					"FILE_PATH"));
		} catch (Exception e) {
			// No filePath is set here, so the caller's handler shows the fixed failure text rather
			// than offering the email.
			FileLogger.logError("LogUploadService", "LogUpload Error in processing.", e);
			outputBundle.putString("result", getString(R.string.dev_option_send_data_dialog_msg_fail));
			outputBundle.putBoolean("isSuccess", false);
		}

		// Both the successful path and the caught-failure path reply first, then send the app
		// status.
		sendResult(outputBundle);

		sendAppStatus();
	}

	/**
	 * Adds progress 100 to the given bundle to mark the final reply; without a messenger it does
	 * nothing.
	 */
	private void sendResult(Bundle outputBundle) {
		//check if sending message is needed.
		if (replyMessenger != null) {
			Message msg = Message.obtain();

			outputBundle.putInt("progress", 100);
			msg.setData(outputBundle);

			try {
				replyMessenger.send(msg);
			} catch (RemoteException e) {
				FileLogger.logWarning("LogUploadService", "LogUpload Error Sending message.", e);
			}
		}
	}
}
