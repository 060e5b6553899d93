/*
 * Handles Firebase push messages and token changes for the app. A message whose data carries a
 * "sendbird" entry goes to SendbirdManager; any other message goes to handleNotification, which
 * reads the numeric "messageType", resolves a localized title and body, and switches on the type.
 * Each case does its side effect: logout, sync requests, pairing state changes, alert fetches or
 * database updates. It then either returns, having handled the message silently or inside the
 * running UI, or breaks out to post a system notification whose tap opens BaseActivity. Token
 * callbacks and refreshPushToken store the new token and report it to the backend, or clear the
 * stored registration keys when no usable session exists.
 */
package com.evvivan.smartfleet.fcm;

import org.joda.time.DateTime;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.AppNavigator;
import app.AppStateListener;
import app.BaseApplication;

import app.telematics2.ConnectionState;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.sendbird.utils.SendbirdManager;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.LogUploadService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.addon.AddOnCommunicator;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.DriverTrainingCommTask;
import com.evvivan.smartfleet.communication.commTasks.alerts.AlertNotificationFetchCommTask;
import com.evvivan.smartfleet.communication.commTasks.pair.CurrentPairingCommTask;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.communication.volleyTasks.DeviceInfoRegTask;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.RewardRecord;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.pairingReminder.PairingReminderAlarmManager;
import com.evvivan.smartfleet.receivers.BluetoothReceiver;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.pair.PairingDashboard;
import com.evvivan.smartfleet.ui.fragments.pair.VehicleSelectionFragment;
import com.evvivan.smartfleet.ui.fragments.reward.driver.RewardRedeemFragment;
import com.evvivan.smartfleet.ui.fragments.reward.driver.RewardsFragment;
import com.evvivan.smartfleet.ui.fragments.score.driver.CompareFragment;
import com.evvivan.smartfleet.ui.fragments.score.driver.ScoreFragment;
import com.evvivan.smartfleet.ui.fragments.settings.ProfileFragment;
import com.evvivan.smartfleet.ui.fragments.trip.TripsFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.fif.FIFMainFragment;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;
import com.evvivan.smartfleet.utility.handlers.PairingHandler;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sendbird.android.SendBird;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import database.DatabaseManager;

/**
* FCM listener service implementation class
*/

public class FCMListenerServiceImpl extends FirebaseMessagingService
{
	/**
	 * Values of the "messageType" data field. Each one selects a case in handleNotification's
	 * switch, and the same number is later passed to StringUtils2.showNotification as the
	 * notification id.
	 */
	private static final int REWARDS_NOTIFICATION = 0;
	private static final int CAN_BUS_SYNC = 1;
	private static final int FORCE_LOGOUT_TYPE = 2;
	private static final int DEVICE_INFO_UPDATE_TYPE = 3;
	private static final int UNPAIR_VEHICLE_TYPE = 4;
	private static final int BT_PAIRING = 5;
	private static final int LOW_FUEL_NOTIFICATION = 6;
	private static final int CHECK_ENGINE_LIGHT_NOTIFICATION = 7;
	private static final int VEHICLE_PAIRING_TYPE = 8;
	private static final int TOKEN_EXPIRY = 9;
	private static final int UNPAIR_DEVICE_TYPE = 10;
	private static final int FENCE_EVENT_TYPE = 11;
	private static final int SHOW_TRIP_TAG_NOTIFICATION = 12;
	private static final int SHARED_LOCATION_USER_STATUS = 13;
	private static final int NOTIFICATION_TYPE_ALERT_TRIGGER = 14;
	private static final int NOTIFICATION_TYPE_ALERT_ACK_TRIGGER = 15;
	private static final int NOTIFICATION_TYPE_PANIC_ACK = 16;
	private static final int NOTIFICATION_TYPE_DRIVER_TRAINING = 17;
	private static final int NOTIFICATION_TYPE_RESET_TRACKEE = 18;
	private static final int NOTIFICATION_TYPE_VEHICLE_DELETE_UPDATE = 19;
	private static final int DOWNLOAD_LOGS_TYPE = 99;
	private static final int PROFILE_RESYNC_TYPE = 101;

	/**
	 * ACTION extras written over the message type, so that BaseActivity can tell which sync or
	 * prompt it was opened from. NOTIFICATION_TRIP_TAG is also the request code and the
	 * notification id for the trip-tag prompt.
	 */
	private static final int NOTIFICATION_SCORE_SYNC = 1003;
	private static final int NOTIFICATION_PROFILE_SYNC = 1004;
	private static final int NOTIFICATION_DRIVER_TRAINING = 17;
	private static final int NOTIFICATION_TRIP_TAG = 1013;

	/**
	 * Value of Utils.getPairingType() for which a connected device is disconnected on pairing
	 * changes.
	 */
	private static final int PAIR_TYPE_BT = 1;

	@Override
	public void onMessageReceived(RemoteMessage m)
	{
		// Called for each FCM message delivered to this service. It logs the sender and the
		// payload, then routes the message by its data keys.
		System.out.println("Push Message received");
		FileLogger.debug("FCMListenerServiceImpl", "From: " + m.getFrom());

		if(!m.getData().isEmpty())
		{
			FileLogger.debug("FCMListenerServiceImpl", "Message data payload: " + m.getData());

		}
		if(m.getNotification() != null)
			FileLogger.debug("FCMListenerServiceImpl", "Message Notification Body: " + m.getNotification().getBody() );

		// A "sendbird" key marks a chat push. Its JSON is handed to SendbirdManager together with
		// the "message" text, and the return keeps it out of the messageType switch. A malformed
		// JSON value is only logged.
		String sbData = m.getData().get("sendbird");
		if(sbData != null)
		{

			try
			{
				String message = m.getData().get("message");
				JSONObject notificationData = new JSONObject(sbData);
				SendbirdManager.getInstance().handleNotificationMessage(message, notificationData);
			}
			catch(JSONException e)
			{
				FileLogger.error("FCMListenerServiceImpl", "Error handling sendbird notification.", e);
			}
			return;
		}


		// The application context, not the service, is used to build the intents and notifications
		// for every other message.
		handleNotification(BaseApplication.getAppContext(), m.getData());
	}

	/**
	 * Turns a JSON array string such as ["50","Home"] into {"50","Home"}, which is used as
	 * String.format arguments. Returns null for blank input or for JSON that is not an array.
	 */
	private String[] parseLocArgs(String locArgs)
	{
		if(Utils.isBlankString(locArgs))
		{
			FileLogger.debug("FCMListenerServiceImpl", "getLocArgs : val is empty or null.");
			return null;
		}

		// Malformed JSON makes parseString throw a runtime JsonSyntaxException, which this method
		// does not catch.
		JsonElement element = JsonParser.parseString(locArgs);
		if(element == null || element.isJsonNull() || !element.isJsonArray())
		{
			FileLogger.debug("FCMListenerServiceImpl", "getLocArgs : element is not proper.");
			return null;
		}

		JsonArray jsonArray = element.getAsJsonArray();
		if(jsonArray == null)
		{
			FileLogger.debug("FCMListenerServiceImpl", "getLocArgs : jsonArray is null.");
			return null;
		}

		// The array is sized to the element count. If an element cannot be read as a string, for
		// example a nested object, the loop stops there, the later slots stay null, and the partly
		// filled array is still returned.
		String[] locArray = new String[jsonArray.size()];
		try
		{
			for(int i = 0; i < jsonArray.size(); i++)
			{
				locArray[i] = jsonArray.get(i).getAsString();
			}
		}
		catch(Exception e)
		{
			FileLogger.error("FCMListenerServiceImpl", "Exception while getting loc args.", e);
		}

		return locArray;
	}

	private void handleNotification(Context notificationContext, Map data)
	{
		// Cases that return have either handled the message or chosen to ignore it. Cases that
		// break fall through to the bottom, where the prepared builder is posted as a system
		// notification.
		FileLogger.debug("FCMListenerServiceImpl", "Bundle is :" + data.toString());
		String typeStr = (String)data.get("messageType");
		System.out.println("Evvivan, Notification received. Type : " + typeStr);
		// Blank or non-digit types are dropped. "12" passes, but "-1" and "12a" fail isDigitsOnly.
		// A digit string too large for an int, such as "99999999999", passes this check and then
		// makes parseInt throw NumberFormatException.
		if(Utils.isBlankString(typeStr) || !TextUtils.isDigitsOnly(typeStr))
		{
			return;
		}

		int type = Integer.parseInt(typeStr);
		// The title-loc-key and loc-key values name string resources in this package. The matching
		// *-loc-args entries hold JSON arrays of format arguments.
		String notificationTitleKey = (String)data.get("title-loc-key");
		String notificationMessageKey = (String)data.get("loc-key");
		String user = (String)data.get("user");

		String notificationTitle = "";
		if(!Utils.isBlankString(notificationTitleKey))
		{
			// getIdentifier returns 0 when no string resource has that name. The > 0 check then
			// leaves the title empty, and it falls back to the app name below.
			int titleResourceID = BaseApplication.getAppContext().getResources().getIdentifier(
				notificationTitleKey, "string",
				BaseApplication.getAppContext().getPackageName());
			String[] args = parseLocArgs((String)data.get("title-loc-args"));

			if(titleResourceID > 0)
			{
				// For a resource text like "%1$s points" with title-loc-args ["50"], the title
				// becomes "50 points".
				notificationTitle = String.format(BaseApplication.getAppContext().getResources().getString(titleResourceID), args);
			}
		}


		String notificationMessage = "";
		if(!Utils.isBlankString(notificationMessageKey))
		{
			int msgResourceID = BaseApplication.getAppContext().getResources().getIdentifier(
				notificationMessageKey, "string",
				BaseApplication.getAppContext().getPackageName());
			String[] msgArg = parseLocArgs((String)data.get("loc-args"));

			if(msgResourceID > 0)
			{
				notificationMessage = String.format(BaseApplication.getAppContext().getResources().getString(msgResourceID), msgArg);
			}
		}

		// Only the title gets a fallback. An unresolved message stays an empty string.
		if(Utils.isBlankString(notificationTitle))
		{
			notificationTitle = notificationContext.getString(R.string.app_name);
		}

		// Default tap target: BaseActivity with ACTION set to the message type and the resolved
		// texts as extras. Several cases overwrite ACTION before the notification is built.
		Intent mIntent = new Intent(notificationContext, BaseActivity.class);
		mIntent.setAction(Intent.ACTION_MAIN);
		mIntent.putExtra("ACTION", type);
		mIntent.putExtra("NOTIFICATION_TITLE", notificationTitle);
		mIntent.putExtra("NOTIFICATION_MESSAGE", notificationMessage);

		// The builder is prepared up front so that cases can replace its content intent. It is
		// only posted if the switch breaks.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(notificationContext, "AFM_DEFAULT_CHANNEL")
			.setSmallIcon(R.drawable.ic_notification)
			.setAutoCancel(true).setColor(Color.parseColor("#4A5767")).setPriority(2)
			.setContentText(notificationMessage)
			.setContentTitle(notificationTitle);

		// set when the notification already carries its own content intent
		boolean contentIntentSet = false;

		switch(type)
		{
			// The log upload runs only for the addressed user and a non-empty "cmd", and it never
			// posts a notification.
			case DOWNLOAD_LOGS_TYPE:
				if(!isCurrentUser(user))
				{
					FileLogger.warn("FCMListenerServiceImpl", "Got Log Upload command. User is not valid. Ignoring.");
					return;
				}

				String cmd = (String)data.get("cmd");
				if(Utils.isBlankString(cmd))
				{
					FileLogger.warn("FCMListenerServiceImpl", "Got Log Upload command. Command is empty. Ignoring.");
					return;
				}

				FileLogger.debug("FCMListenerServiceImpl", "Got Log Upload command. Executing for command : " + cmd);

				LogUploadService.startUpload(notificationContext, cmd, false);

				return;
			case PROFILE_RESYNC_TYPE:
				// Removing LAST_PROFILE_SYNC_TIME before the sync request also means the rewards
				// case compares against 0 until the time is stored again.
				AppPreferences.getInstance().remove("LAST_PROFILE_SYNC_TIME");
				CommunicationService.getInstance().requestImmediateSync();
				return;
			case CAN_BUS_SYNC:
				// SCORE drops the stored score for the current user and refreshes the score screen
				// if it is open; otherwise it breaks with ACTION 1003. PROFILE, TAG and unknown
				// sub-commands all return without a notification.
				String syncCmd = (String)data.get("SYNC");
				if(Utils.isBlankString(syncCmd))
				{
					return;
				}

				if(syncCmd.equalsIgnoreCase("SCORE"))
				{
					mIntent.putExtra("ACTION", NOTIFICATION_SCORE_SYNC);
					Utils.removePref(ApiEndpoint.SCORE, UserManager.getUserName(null));
					try
					{
						if(Utils.isAppReady())
						{
							// If popping to an existing ScoreFragment succeeds, the user already
							// sees fresh data, so no notification is posted. When the app is not
							// ready, the pop fails or it throws, control reaches the break below.
							if(AppNavigator.getUiProtocol().popToFragmentClass(ScoreFragment.class))
							{
								return;
							}
						}
					}
					catch(RuntimeException ex)
					{
						FileLogger.error("FCMListenerServiceImpl", "Score Sync refresh fragment failed, Runtime Exception: ", ex);
					}
				}
				else if(syncCmd.equalsIgnoreCase("PROFILE"))
				{
					mIntent.putExtra("ACTION", NOTIFICATION_PROFILE_SYNC);
					try
					{
						// The sync runs only for a fully onboarded session with a running
						// CommunicationService. Otherwise the push is dropped, and nothing here
						// retries it.
						if(UserManager.hasValidSession() && UserManager.hasEulaAccepted() && UserManager.isUserConfirmed() && UserManager.isFirstSetupDone() && CommunicationService.getInstance().isRunning())
						{
							CommunicationService.getInstance().requestImmediateSync();
						}
					}
					catch(RuntimeException ex)
					{
						FileLogger.error("FCMListenerServiceImpl", "Profile Sync failed, Runtime Exception: ", ex);
					}
					return;
				}
				else if(syncCmd.equalsIgnoreCase("TAG"))
				{
					// Local tag state is reset whenever tags are enabled, even offline. The fetch
					// happens only with a valid session and an available network.
					if(SettingsCache.getInstance().getBoolean("TAGS_TAGS", false))
					{
						TagManager.getInstance().resetAllForSync();
						if(UserManager.hasValidSession())
						{
							if(NetworkUtils.isNetworkAvailable())
								TagManager.getInstance().fetchTags(null);
						}
					}
					return;
				}
				else
				{
					return;
				}

				break;
			case REWARDS_NOTIFICATION:
			{
				if(!isCurrentUser(user))
				{
					return;
				}

				// A missing "sentAt" becomes "0". A non-numeric value makes Long.parseLong throw
				// NumberFormatException.
				String sentDateVal = (String)data.get("sentAt");
				if(sentDateVal == null || sentDateVal.isEmpty())
				{
					sentDateVal = "0";
				}
				long sentDate = Long.parseLong(sentDateVal);

				// A reward already stored with the same SENT_DATE is not counted. With
				// LAST_PROFILE_SYNC_TIME at 1000 and no stored record, sentAt 1500 raises
				// REWARDS_COUNT_LATEST by one, while sentAt 900 leaves it unchanged.
				List<RewardRecord> existingRecord = DatabaseManager.getInstance().query(RewardRecord.class, "SENT_DATE=" + sentDate);
				if(existingRecord.isEmpty())
				{
					if(sentDate > AppPreferences.getInstance().getLong("LAST_PROFILE_SYNC_TIME", 0))
					{
						AppPreferences.getInstance().setInt("REWARDS_COUNT_LATEST", AppPreferences.getInstance()
							.getInt("REWARDS_COUNT_LATEST", 0) + 1);
					}
				}

				try
				{
					// In the running app, an open Rewards screen is simply popped to. Otherwise,
					// unless the user is on RewardRedeemFragment, the app goes home and shows a
					// dialog whose positive button opens Rewards. Any path that does not return
					// posts the system notification.
					if(Utils.isAppReady() && UserManager.hasValidSession() && UserManager.hasEulaAccepted() && UserManager.isUserConfirmed())
					{
						if(SettingsCache.getInstance().getBoolean("REWARDS_REWARDS", false))
						{
							if(AppNavigator.getUiProtocol().popToFragmentClass(RewardsFragment.class))
								return;
							else
							{
								BaseFragment currentFragment = AppNavigator.getUiProtocol().getCurrentFragment();
								if(currentFragment != null && !(currentFragment instanceof RewardRedeemFragment))
								{
									AppNavigator.getUiProtocol().popToFragmentClass(HomeFragment.class);
									AppNavigator.getUiProtocol()
										.showDialog(notificationTitle, notificationMessage,
											notificationContext.getString(R.string.rewards_notification_redeem_now),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog,
													int which)
												{
													dialog.dismiss();
													// An existing RewardsFragment on the stack is reused
													// rather than another one being added.
													if(AppNavigator.getUiProtocol()
														.isFragmentShown(RewardsFragment.class.getName()))
													{
														AppNavigator.getUiProtocol()
															.popToFragmentByName(RewardsFragment.class.getName());
													}
													else
													{
														AppNavigator.getUiProtocol().addFragment(new RewardsFragment(), true);
													}
												}
											}, notificationContext.getString(R.string.cancel), null);
									return;
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					FileLogger.error("FCMListenerServiceImpl", "handleNotification rewards ui refresh error: ", e);
				}
			}

			break;
			case DEVICE_INFO_UPDATE_TYPE:
				// The advertised version is stored, and the notification is posted with CLEAR_TOP
				// on the launch intent.
				AppPreferences.getInstance().setString("RECENT_VERSION", (String)data.get("VERSION_UPDATE"));
				mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;

			case VEHICLE_PAIRING_TYPE:
			case UNPAIR_VEHICLE_TYPE:
				// Pairing and unpairing are ignored unless they are addressed to the current user
				// and name a vehicle.
				String trackeeId = (String)data.get("vehicleId");
				if(!isCurrentUser(user) || Utils.isBlankString(trackeeId))
				{
					return;
				}

				AppPreferences.getInstance().setBoolean("APP_HOME_NOT_PAIR_SHOWN", false);

				UserRecord recordIter = UserManager.getCurrentUser();
				if(recordIter == null)
				{
					return;
				}

				// Pairing with the vehicle already paired is a no-op. Otherwise the stored serial
				// is cleared. In vehicle-selection mode, an active Bluetooth link is dropped and
				// the method returns without updating the user record.
				if(type == VEHICLE_PAIRING_TYPE)
				{
					if(recordIter.isPaired && trackeeId.equals(recordIter.getPairedVehicleId()))
					{
						return;
					}
					AppPreferences.getInstance().remove("MOPHO_SERIAL_NUM");
					Utils.logMophoState(false);
					if(Utils.shouldSelectVehicle())
					{
						ConnectionState connectionState = BluetoothManager.getInstance(notificationContext).getState2();
						// CONNECTED, AUTHENTICATED and SHOW_TIME count as live links, and only a
						// device of the Bluetooth pairing type is disconnected.
						if(connectionState == ConnectionState.CONNECTED
							|| connectionState == ConnectionState.AUTHENTICATED
							|| connectionState == ConnectionState.SHOW_TIME)
						{
							BTDevice device = BluetoothManager.getInstance(notificationContext).getConnectedDevice();
							if(device != null && Utils.getPairingType() == PAIR_TYPE_BT)
							{
								BluetoothManager.getInstance(notificationContext).disconnect(device);
							}
						}
						return;
					}
				}
				else
				{
					// An unpair only acts when the pushed vehicle is the one currently paired.
					// Outside selection mode it resets VEHICLE_PAIRING_STATUS to 0 and passes the
					// stored vehicle's serial number to PairingHandler.handlePair.
					if(recordIter.isPaired && trackeeId.equals(recordIter.getPairedVehicleId()))
					{
						AppPreferences.getInstance().remove("MOPHO_SERIAL_NUM");
						Utils.logMophoState(false);
						if(Utils.shouldSelectVehicle())
						{
							ConnectionState connectionState = BluetoothManager.getInstance(notificationContext).getState2();
							if(connectionState == ConnectionState.CONNECTED
								|| connectionState == ConnectionState.AUTHENTICATED
								|| connectionState == ConnectionState.SHOW_TIME)
							{
								BTDevice device = BluetoothManager.getInstance(notificationContext).getConnectedDevice();
								if(device != null && Utils.getPairingType() == PAIR_TYPE_BT)
								{
									BluetoothManager.getInstance(notificationContext).disconnect(device);
								}
							}
						}
						else
						{
							AppPreferences.getInstance().setInt("VEHICLE_PAIRING_STATUS", 0);
							List<VehicleRecord> vehicles = DatabaseManager.getInstance()
								.query(VehicleRecord.class, "TRACKEE_ID='" + trackeeId.replace("'", "''") + "'");
							if(vehicles != null && !vehicles.isEmpty())
							{
								VehicleRecord vehicle = vehicles.get(0);
								if(!Utils.isBlankString(vehicle.serialNumber))
								{
									PairingHandler.handlePair(recordIter.userId, vehicle.serialNumber);
								}
							}
						}
					}
					else
					{
						return;
					}

					// The vehicle row is deleted only after its serial number was read above,
					// since that lookup needs the row. The row is deleted in selection mode too.
					DatabaseManager.getInstance().delete(VehicleRecord.class, "TRACKEE_ID='" + trackeeId.replace("'", "''") + "'");
				}

				// Update current user details in db to reflect vehicle pairing status
				recordIter.isPaired = type == VEHICLE_PAIRING_TYPE;
				// The pairing id is set when pairing; unpairing clears both the id and the vehicle
				// name. The record is saved before the UI and sync steps that follow.
				if(type == VEHICLE_PAIRING_TYPE)
				{
					recordIter.setPairedVehicleId(trackeeId);
				}
				else
				{
					recordIter.setPairedVehicleId(null);
					recordIter.setVehicleName(null);
				}
				UserManager.saveCurrentUser(recordIter);

				AddOnCommunicator.sendSyncData();

				try
				{
					// Pairing pops to Home and then to PairingDashboard, and queues a
					// CurrentPairingCommTask when there is a valid session. Unpairing shows a
					// dialog over an open VehicleSelectionFragment, or a message on
					// PairingDashboard when the app is started, and both of those return.
					if(type == VEHICLE_PAIRING_TYPE)
					{
						AppNavigator.getUiProtocol().popToFragmentClass(HomeFragment.class);
						AppNavigator.getUiProtocol().popToFragmentClass(PairingDashboard.class);
						if(UserManager.hasValidSession())
						{
							CommunicationService.getInstance().enqueue(new CurrentPairingCommTask());
						}
					}
					else
					{
						if(AppNavigator.getUiProtocol().popToFragmentClass(VehicleSelectionFragment.class))
						{
							AppNavigator.getUiProtocol().showMessageDialog(notificationTitle, notificationMessage, "OK", null);
							return;
						}

						if(AppStateListener.isStarted())
						{
							AppNavigator.getUiProtocol().popToFragmentClass(PairingDashboard.class);
							AppNavigator.getUiProtocol().showMessage(notificationMessage);
							return;
						}
					}
				}
				catch(Exception e)
				{
					FileLogger.error("FCMListenerServiceImpl", type == VEHICLE_PAIRING_TYPE
						? "handleNotification vehicle pair ui refresh error  "
						: "handleNotification vehicle unpair ui refresh error: ", e);
				}

				// Because of the unpair returns above, the reminders are re-registered only when
				// an unpair reaches here. Pairing stops all reminders, but only if the manager was
				// already initialized.
				if(type == VEHICLE_PAIRING_TYPE)
				{
					if(PairingReminderAlarmManager.isInitialized())
					{
						PairingReminderAlarmManager.getInstance().stopAll();
					}
				}
				else if(UserManager.isFirstSetupDone() && UserManager.getUserRole() == UserType.DRIVER && Utils.isVehiclePairingEnabled())
				{
					PairingReminderAlarmManager.getInstance().registerTransitions();
				}

				break;

			case BT_PAIRING:
			{
				// Only drivers react. With a confirmed session, accepted EULA, finished onboarding
				// and finished Bluetooth setup, a vehicle scan starts silently. Each unmet
				// condition is logged and then falls to a system notification.
				if(UserManager.getUserRole() != UserType.DRIVER)
				{
					return;
				}
				try
				{
					if(UserManager.hasValidSession() && UserManager.isUserConfirmed())
					{
						if(!UserManager.hasEulaAccepted())
						{
							FileLogger.debug("FCMListenerServiceImpl", "handleNotification BT Pairing, Eula is not accepted.");
						}
						else if(!UserManager.isFirstSetupDone())
						{
							FileLogger.debug("FCMListenerServiceImpl", "handleNotification BT Pairing, OnBoarding is not complete yet.");
						}
						else if(!BluetoothManager.getInstance(notificationContext).isSetupDone())
						{
							FileLogger.debug("FCMListenerServiceImpl", "handleNotification BT Pairing, BT setup is not done.");
						}
						else
						{
							BluetoothReceiver.getInstance().findAndConnectWithVehicle(notificationContext, true);
							FileLogger.debug("FCMListenerServiceImpl", "handleNotification BT Pairing, all conditions matched find vehicle.");
							return;
						}
					}
					else
					{
						FileLogger.debug("FCMListenerServiceImpl", "handleNotification BT Pairing, User is not logged in.");
					}
				}
				catch(Exception e)
				{
					FileLogger.error("FCMListenerServiceImpl", "handleNotification BT Pairing error: ", e);
				}

			}
			break;

			case LOW_FUEL_NOTIFICATION:
			{
				if(!isCurrentUser(user))
				{
					return;
				}

				String latStr = (String)data.get("lat");
				String lngStr = (String)data.get("lng");
				// With coordinates, tapping the notification opens navigation to that point
				// instead of BaseActivity, and contentIntentSet stops the default intent from
				// replacing it. A non-numeric lat or lng makes parseDouble throw.
				if(!Utils.isBlankString(latStr) && !Utils.isBlankString(lngStr))
				{
					int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
					// From Android 12 (S) a PendingIntent must declare whether it is mutable, so
					// FLAG_MUTABLE is added there.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					{
						intentFlags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
					}

					// if lat lan present show navigation intent.
					ActivityOptions options = ActivityOptions.makeBasic();
					// From Android 14 the creator has to opt in to background activity starts for
					// the PendingIntent.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
					{
						options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
					}

					mBuilder.setContentIntent(PendingIntent.getActivity(notificationContext, 0,
						Utils.buildNavigationIntent(Double.parseDouble(latStr), Double.parseDouble(lngStr)),
						intentFlags, options.toBundle()));

					contentIntentSet = true;
					break;
				}

				try
				{
					// Without coordinates, a ready app with the find-it-forward setting enabled
					// resets any open FIF search and offers a dialog that searches with the gas
					// key. Otherwise the notification is posted.
					if(Utils.isAppReady() && UserManager.hasValidSession() && UserManager.hasEulaAccepted() && UserManager.isUserConfirmed())
					{
						if(SettingsCache.getInstance().getBoolean("UTILITIES_FIND_IT_FORWARD", false))
						{
							if(AppNavigator.getUiProtocol().getCurrentFragment() instanceof FIFMainFragment)
							{
								((FIFMainFragment)AppNavigator.getUiProtocol().getCurrentFragment()).resetSearch();
							}

							AppNavigator.getUiProtocol()
								.showDialog(notificationTitle, notificationMessage,
									notificationContext.getString(R.string.search),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											showFifSearch(notificationContext.getString(R.string.fif_key_fs_gas));

										}
									}, notificationContext.getString(R.string.dismiss), null);
							return;
						}
					}
				}
				catch(Exception e)
				{
					FileLogger.error("FCMListenerServiceImpl", "handleNotification low fuel notification error: ", e);
				}
			}
			break;
			case CHECK_ENGINE_LIGHT_NOTIFICATION:
			{
				if(!isCurrentUser(user))
				{
					return;
				}

				try
				{
					// Same flow as low fuel without coordinates, but the search uses the
					// automobile key.
					if(Utils.isAppReady() && UserManager.hasValidSession() && UserManager.hasEulaAccepted() && UserManager.isUserConfirmed())
					{
						if(SettingsCache.getInstance().getBoolean("UTILITIES_FIND_IT_FORWARD", false))
						{
							if(AppNavigator.getUiProtocol().getCurrentFragment() instanceof FIFMainFragment)
							{
								((FIFMainFragment)AppNavigator.getUiProtocol().getCurrentFragment()).resetSearch();
							}

							AppNavigator.getUiProtocol()
								.showDialog(notificationTitle, notificationMessage,
									notificationContext.getString(R.string.search),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											showFifSearch(notificationContext.getString(R.string.fif_key_fs_automobile));
										}
									}, notificationContext.getString(R.string.dismiss), null);
							return;
						}
					}
				}
				catch(Exception e)
				{
					FileLogger.error("FCMListenerServiceImpl", "handleNotification check engine light notification error: ", e);
				}
			}
			break;
			case FORCE_LOGOUT_TYPE:
			case TOKEN_EXPIRY:
			{
				// The logout happens only when the pushed token matches the current user token or
				// user id, ignoring case. Either way no notification is posted.
				if(!isCurrentUser(user))
				{
					return;
				}

				String token = (String)data.get("token");
				if(Utils.isBlankString(token))
				{
					return;
				}

				String userToken = UserManager.getUserToken(null);
				UserRecord userRecord = UserManager.getCurrentUser();
				if(token.equalsIgnoreCase(userToken) || (userRecord != null && token.equalsIgnoreCase(userRecord.userId)))
				{
					mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					UserManager.logout(notificationTitle, notificationMessage, false, false, type);
				}

				return;
			}
			case UNPAIR_DEVICE_TYPE:
			{
				// A remote device unpair logs out any logged-in user without a token check. It
				// passes true where force logout passes false as the fourth argument.
				if(!isCurrentUser(user))
				{
					return;
				}

				if(Utils.isBlankString(UserManager.getUserName(null)))
				{
					return;
				}

				UserManager.logout(notificationTitle, notificationMessage, false, true, type);

				return;
			}
			case FENCE_EVENT_TYPE:
				try
				{
					// The alert is shown in the app when it is started. If it is not started, or
					// the alert throws, control breaks to the system notification.
					if(AppStateListener.isStarted())
					{
						AppNavigator.getUiProtocol().showAlert(notificationTitle, notificationMessage);
						return;
					}
				}
				catch(Exception e)
				{
					// falls back to the system notification
				}
				break;
			case SHOW_TRIP_TAG_NOTIFICATION:
			{
				String loc = (String)data.get("loc");
				String time = (String)data.get("time");
				// The trip end location and time are stored before the prompt. This case always
				// returns, since showTripTagPrompt posts its own notification.
				AppPreferences.getInstance().setString("APP_LAST_TRIP_END_LOC", loc);
				AppPreferences.getInstance().setString("APP_LAST_TRIP_END_TIME", time);
				showTripTagPrompt(notificationContext);
				return;
			}
			case SHARED_LOCATION_USER_STATUS:
				String userId = (String)data.get("userId");
				String profilePicUrl = (String)data.get("profilepicUrl");
				// The current user's own picture is updated and the profile screen refreshed. The
				// Score rows for the id are updated whether or not it is the current user.
				if(!Utils.isBlankString(userId) && UserManager.getCurrentUser(true) != null && userId.equals(UserManager.getCurrentUser().userId))
				{
					UserManager.setProfilePicUrl(profilePicUrl);
					AppNavigator.getUiProtocol().popToFragmentClass(ProfileFragment.class);
				}

				try
				{
					ContentValues cv = new ContentValues();
					cv.put("PROFILE_PIC_URL", profilePicUrl);
					// Score and Compare screens are refreshed only when at least one Score row
					// changed.
					long row = DatabaseManager.getInstance().update(Score.class, cv, "USER_ID=?", new String[]{userId});
					if(row > 0)
					{
						AppNavigator.getUiProtocol().popToFragmentClass(ScoreFragment.class);
						AppNavigator.getUiProtocol().popToFragmentClass(CompareFragment.class);
					}
				}
				catch(Exception e)
				{
					FileLogger.error("FCMListenerServiceImpl", "Error while updating score profile pic.", e);
				}
				return;
			case NOTIFICATION_TYPE_ALERT_TRIGGER:
				// check user
				if(!isCurrentUser(user))
				{
					FileLogger.warn("FCMListenerServiceImpl", "Alert Notification. User mismatch. Ignoring.");
					return;
				}

				if(!UserManager.hasValidSession() ||
					!UserManager.hasEulaAccepted() ||
					!UserManager.isUserConfirmed())
				{
					FileLogger.warn("FCMListenerServiceImpl", "Alert Notification. User not logged in. Ignoring.");
					return;
				}

				if(!SettingsCache.getInstance().getBoolean("WEB_NOTIFICATIONS", false))
				{
					FileLogger.warn("FCMListenerServiceImpl", "Alert Notification. Alert package is not enabled. Ignoring.");
					return;
				}

				CommunicationService.getInstance().enqueue(new AlertNotificationFetchCommTask((String)data.get("locationStoreId"), (String)data.get("alertId")));
				return;
			case NOTIFICATION_TYPE_ALERT_ACK_TRIGGER:
				// Acknowledgements skip the user check and fetch the alerts from the last seven
				// days up to now.
				if(!UserManager.hasValidSession() ||
					!UserManager.hasEulaAccepted() ||
					!UserManager.isUserConfirmed())
				{
					FileLogger.warn("FCMListenerServiceImpl", "Alert Ack Notification. User not logged in. Ignoring.");
					return;
				}

				if(!SettingsCache.getInstance().getBoolean("WEB_NOTIFICATIONS", false))
				{
					FileLogger.warn("FCMListenerServiceImpl", "Alert Ack Notification. Alert package is not enabled. Ignoring.");
					return;
				}

				CommunicationService.getInstance().enqueue(new AlertNotificationFetchCommTask(
					DateTime.now().minusDays(7).getMillis(), System.currentTimeMillis(), null));
				return;
			case NOTIFICATION_TYPE_PANIC_ACK:
				// check user
				if(!isCurrentUser(user))
				{
					return;
				}

				String locationId = (String)data.get("locationStoreId");
				String alertId = (String)data.get("alertId");
				String panicAckStatus = (String)data.get("status");

				// The active panic is cleared only when both stored ids match and the status is
				// ACK or NACK. Any other status keeps the panic active.
				if(locationId.equals(AppPreferences.getInstance().getString("ACTIVE_PANIC_LOCATION_ID", null))
					&& alertId.equals(AppPreferences.getInstance().getString("ACTIVE_PANIC_ALERT_ID", null)))
				{
					if("ACK".equals(panicAckStatus) || "NACK".equals(panicAckStatus))
					{
						FileLogger.debug("FCMListenerServiceImpl", "Got the " + panicAckStatus + " for panic. Marking it as completed.");
						AppPreferences.getInstance().remove("ACTIVE_PANIC_LOCATION_ID");
						AppPreferences.getInstance().remove("ACTIVE_PANIC_ALERT_ID");
						AppPreferences.getInstance().remove("PANIC_CREATE_TIME");
					}
				}

				// The notification with id 16 is cancelled, so the alert shown next, in the app or
				// as a new notification under the same type, replaces the old one.
				StringUtils2.cancelNotification(notificationContext, NOTIFICATION_TYPE_PANIC_ACK);

				if(Utils.isAppReady())
				{
					AppNavigator.getUiProtocol().showAlert(notificationTitle, notificationMessage);
					return;
				}
				break;
			case NOTIFICATION_TYPE_DRIVER_TRAINING:
				if(UserManager.getUserRole() != UserType.DRIVER)
					return;

				if(!SettingsCache.getInstance().getBoolean("DRIVER_COACHING", false))
				{
					FileLogger.warn("FCMListenerServiceImpl", "Notification. DD package is not enabled. Ignoring.");
					return;
				}

				if(UserManager.hasValidSession())
				{
					CommunicationService.getInstance().enqueue(new DriverTrainingCommTask(null));
				}

				// Any "type" other than "safety", including a missing one, selects the lesson
				// texts.
				if("safety".equalsIgnoreCase((String)data.get("type")))
				{
					notificationTitle = BaseApplication.getAppContext().getString(R.string.dt_safety_tip_assigned);
					notificationMessage = BaseApplication.getAppContext().getString(R.string.dt_safety_tip_assigned_msg);
				}
				else
				{
					notificationTitle = BaseApplication.getAppContext().getString(R.string.dt_lesson_assigned);
					notificationMessage = BaseApplication.getAppContext().getString(R.string.dt_standard_assigned_msg);
				}

				if(Utils.isAppReady() && UserManager.hasValidSession() && UserManager.hasEulaAccepted() && UserManager.isUserConfirmed() && UserManager.isFirstSetupDone())
				{
					FileLogger.warn("FCMListenerServiceImpl", "App is active showing DD alert.");
					Utils.showTrainingBanner(notificationTitle, notificationMessage);
					return;
				}
				else
				{
					// The builder and the intent were filled with loc-key text before the switch,
					// so both are rewritten. The notification then shows the same texts the banner
					// would.
					mBuilder.setContentText(notificationMessage).setContentTitle(notificationTitle);
					mIntent.putExtra("NOTIFICATION_TITLE", notificationTitle);
					mIntent.putExtra("NOTIFICATION_MESSAGE", notificationMessage);
					mIntent.putExtra("ACTION", NOTIFICATION_DRIVER_TRAINING);
				}

				break;
			case NOTIFICATION_TYPE_RESET_TRACKEE:
				// Trackee data is reset for a full sync silently, without a notification.
				TrackeeManager.getInstance().resetTrackeeForFullSync();
				return;
			case NOTIFICATION_TYPE_VEHICLE_DELETE_UPDATE:
				FileLogger.warn("FCMListenerServiceImpl", "Admin Vehicle deleted or updated.");

				// A named vehicle's local VehicleRecord and Asset rows are deleted before the
				// trackee sync reset.
				if(!Utils.isBlankString((String)data.get("vehicleId")))
				{
					DatabaseManager.getInstance().delete(VehicleRecord.class, "TRACKEE_ID='" + ((String)data.get("vehicleId")).replace("'", "''") + "'");
					DatabaseManager.getInstance().delete(Asset.class, "TRACKEE_ID='" + ((String)data.get("vehicleId")).replace("'", "''") + "'");
				}

				TrackeeManager.getInstance().resetTrackeeForSync();
				return;
				default:
					// Unknown types are logged and dropped without a notification.
					FileLogger.info("FCMListenerServiceImpl", "Unidentified Notification Type : " + type);
					return;
		}

		// Only cases that break reach this point. The request code is the ACTION extra, so
		// different actions get separate PendingIntents. With FLAG_UPDATE_CURRENT, two fence
		// events sharing code 11 leave the later title and message in the extras.
		if(!contentIntentSet)
		{
			int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				pendingIntentFlags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
			}

			ActivityOptions options = ActivityOptions.makeBasic();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			{
				options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
			}

			PendingIntent pendingIntent = PendingIntent.getActivity(notificationContext,
				mIntent.getIntExtra("ACTION", 0),
				mIntent, pendingIntentFlags, options.toBundle());

			mBuilder.setContentIntent(pendingIntent);
		}

		// The expanded view shows the whole message under the same title.
		NotificationCompat.BigTextStyle textView = new NotificationCompat.BigTextStyle();
		textView.setBigContentTitle(notificationTitle);
		textView.bigText(notificationMessage);

		mBuilder.setStyle(textView);
		mBuilder.setLights(0xff00ff00, 500, 3000);
		mBuilder.setVibrate(new long[]{0, 100});

		Notification notificationObj = mBuilder.build();

		// The default sound is added to the built Notification's defaults. The message type is
		// passed as the notification id.
		notificationObj.defaults |= Notification.DEFAULT_SOUND;
		StringUtils2.showNotification(notificationContext, type, notificationObj);
	}

	/**
	 * Checks whether the notification belongs to the current user.
	 */
	private boolean isCurrentUser(String user)
	{
		// A null or blank user never matches. Unlike the token check, the comparison with the
		// logged-in name is case-sensitive.
		return !Utils.isBlankString(user) && user.equals(UserManager.getUserName(null));
	}

	@Override
	public void onDeletedMessages()
	{

	}

	@Override
	public void onNewToken(String token)
	{
		try
		{
			// The token is reported only with a valid session, accepted EULA and running service.
			// In any other case, including a runtime exception while checking, the stored
			// registration keys are cleared.
			if(UserManager.hasValidSession() && UserManager.hasEulaAccepted() && CommunicationService.getInstance().isRunning())
			{
				sendPushTokenToServer(token);
			}
			else
			{
				clearPushRegistration();
			}
		}
		catch(RuntimeException ex)
		{
			clearPushRegistration();
		}
	}

	/**
	 * Opens trip fragment.
	 */
	private static void openTripsFragment(DialogInterface dialog, int which)
	{
		// The dialog is cancelled first. An open TripsFragment re-initializes its views, one on
		// the stack is popped to, and otherwise a new one is added. Nothing happens when there is
		// no current fragment.
		dialog.cancel();
		BaseFragment currentFragment = AppNavigator.getUiProtocol().getCurrentFragment();
		if(currentFragment != null)
		{
			if(currentFragment instanceof TripsFragment)
			{
				currentFragment.initViews();
			}
			else if(AppNavigator.getUiProtocol().isFragmentShown(TripsFragment.class.getName()))
			{
				AppNavigator.getUiProtocol().popToFragmentByName(TripsFragment.class.getName());
			}
			else
			{
				AppNavigator.getUiProtocol().addFragment(new TripsFragment(), true);
			}
		}
	}

	/**
	 * Clear push token.
	 */
	private static void clearPushRegistration()
	{
		// Removes the stored registration id, app version and status keys.
		AppPreferences.getInstance().remove("GCM_REGISTRATION_ID");
		AppPreferences.getInstance().remove("APP_VERSION");
		AppPreferences.getInstance().remove("pushNotificationIdStatus");
	}

	/**
	 * Send push token to server.
	 */
	private static void sendPushTokenToServer(final String instanceId)
	{
		FileLogger.info("FCMListenerServiceImpl", "sending pushNotificationId to server");
		// The token is stored before the checks, so it is kept even when the chat update is
		// skipped. The chat token is updated only with a session, a non-blank token, mobile
		// messaging enabled and SendbirdManager.isLastAccessThisMonth.
		AppPreferences.getInstance().setString("FCM_PUSH_TOKEN", instanceId);
		if(UserManager.hasValidSession() && !Utils.isBlankString(instanceId) && SettingsCache.getInstance().getBoolean("MESSAGING_MOBILE", false) && SendbirdManager.isLastAccessThisMonth())
		{
			FileLogger.debug("FCMListenerServiceImpl", "sending registration to backend sendbird connection state" + SendBird.getConnectionState());
			SendbirdManager.getInstance().updatePushToken();
		}

		String loginName = UserManager.getUserName(null);
		// Device version is the SDK level as text, for example "34". Device info is sent even when
		// the token is blank.
		String deviceVersion = "" + Build.VERSION.SDK_INT;
		String appVersion = "6.4.1 b487";
		String manufacturer = "";
		String deviceName = Utils.getDeviceName();
		String pushToken = instanceId;
		String networkOperator = Utils.getNetworkOperator();

		new DeviceInfoRegTask().sendDeviceInfo(loginName, deviceVersion,
			appVersion, manufacturer,
			deviceName, pushToken, networkOperator);
	}

	/**
	 * Refresh push token.
	 */
	public static void refreshPushToken()
	{
		// The stored registration is cleared first, and the token is then requested
		// asynchronously. On failure an empty token is sent, so device info is still reported.
		// Both listeners are added without an executor, so they run on the main thread.
		clearPushRegistration();

		Task<String> task = FirebaseMessaging.getInstance().getToken();
		task.addOnSuccessListener(new OnSuccessListener<String>()
		{
			@Override
			public void onSuccess(String s)
			{
				sendPushTokenToServer(s);
			}
		});

		task.addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(Exception e)
			{
				FileLogger.error("FCMListenerServiceImpl", "Error in generating push notification id.", e);
				sendPushTokenToServer("");
			}
		});
	}

	/**
	 * Shows FIF search.
	 */
	private void showFifSearch(String query)
	{
		// An open FIF screen gets the query with true. Otherwise the app pops to an existing FIF
		// screen or adds a new one, which then gets the query with false.
		BaseFragment currentFragment = AppNavigator.getUiProtocol().getCurrentFragment();
		FIFMainFragment fifMainFragment;
		if(currentFragment instanceof FIFMainFragment)
		{
			fifMainFragment = (FIFMainFragment)currentFragment;
			fifMainFragment.setSearchQuery(query, true);
		}
		else
		{
			if(AppNavigator.getUiProtocol().popToFragmentByName(FIFMainFragment.class.getName()))
				fifMainFragment = (FIFMainFragment)AppNavigator.getUiProtocol().getCurrentFragment();
			else
			{
				fifMainFragment = new FIFMainFragment();
				AppNavigator.getUiProtocol().addFragment(fifMainFragment, true);
			}

			// After a pop, getCurrentFragment can yield null, so the query is set only when a
			// fragment was found.
			if(fifMainFragment != null)
			{
				fifMainFragment.setSearchQuery(query, false);
			}
		}
	}

	/**
	 * Show trip tag notification or prompt.
	 */
	private void showTripTagPrompt(Context context)
	{
		// The prompt needs the reminder setting and both the trips and trip-tag settings.
		// Otherwise nothing is shown at all.
		if(!SettingsCache.getInstance().getBoolean("trip.tag.reminder.enable", false))
		{
			return;
		}

		if(!(SettingsCache.getInstance().getBoolean("TRIPS", false)
			&& SettingsCache.getInstance().getBoolean("TAGS_TRIP", false)))
		{
			return;
		}

		// The in-app dialog needs a fully onboarded session and an app that is started and not
		// paused. Otherwise a system notification is posted, and its PendingIntent uses
		// NOTIFICATION_TRIP_TAG as the request code, so FLAG_UPDATE_CURRENT refreshes the extras
		// of an earlier prompt.
		if(UserManager.hasValidSession() && UserManager.hasEulaAccepted()
			&& UserManager.isUserConfirmed() && UserManager.isFirstSetupDone()
			&& AppStateListener.isStarted() && !AppStateListener.isPaused())
		{
			AppNavigator.getUiProtocol()
				.showConfirmDialog(R.string.trip_tag_prompt_title, R.string.trip_tag_prompt_message,
					R.string.trip_tag_prompt_btn, (dialog, which) ->
					{
						openTripsFragment(dialog, which);
					}, R.string.cancel, null);
		}
		else
		{
			Intent mIntent = new Intent(context, BaseActivity.class);
			mIntent.setAction(Intent.ACTION_MAIN);
			mIntent.putExtra("ACTION", NOTIFICATION_TRIP_TAG);
			mIntent.putExtra("NOTIFICATION_TITLE", BaseApplication.getAppContext().getString(R.string.trip_tag_prompt_title));
			mIntent.putExtra("NOTIFICATION_MESSAGE", BaseApplication.getAppContext().getString(R.string.trip_tag_prompt_message));

			int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				pendingIntentFlags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
			}

			ActivityOptions options = ActivityOptions.makeBasic();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			{
				options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
			}

			PendingIntent pendingIntent = PendingIntent.getActivity(BaseApplication.getAppContext(), NOTIFICATION_TRIP_TAG, mIntent, pendingIntentFlags, options.toBundle());

			Utils.showNotification(BaseApplication.getAppContext(), NOTIFICATION_TRIP_TAG, R.string.trip_tag_notification_title, R.string.trip_tag_notification_message, pendingIntent, true);
		}
	}
}
