/*
 * Sends a pair or unpair request for a device serial number to the fleet web service and applies
 * the result locally. A shared preference counter, VEHICLE_PAIRING_PENDING_REQUESTS, rises by one
 * when a task is constructed. It falls by one, never below zero, when parseResponse succeeds or
 * onError sees a 400. Several tasks can therefore be in flight, and only the last one to finish
 * changes VEHICLE_PAIRING_STATUS or drops the Bluetooth link. On success the vehicle row and the
 * current user are updated. After either a success or a 400 error the app navigates to
 * PairingDashboard.
 */
package com.evvivan.smartfleet.communication.commTasks.pair;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.SendDataRequest;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.addon.AddOnCommunicator;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.receivers.BluetoothReceiver;
import com.evvivan.smartfleet.ui.fragments.pair.PairingDashboard;
import com.evvivan.smartfleet.utility.TrackeeType;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonObject;

import app.AppNavigator;
import app.AppStateListener;
import app.BaseApplication;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.framework.communication.CommunicationService;
import database.DatabaseManager;

/**
 * Communication task for pairing/unpairing operation.
 */
public class DevicePairCommTask extends SendDataRequest
{
	private final String deviceSerialNum;

	private final boolean isUnpair;
	/**
	 * Captured once at construction, so the server receives the time the pair or unpair was
	 * requested rather than the time the request was actually sent.
	 */
	private final long eventTime;

	public DevicePairCommTask(String deviceSerialNum, boolean isUnpair, CommunicationHandler commHandler)
	{
		super("", commHandler);
		this.deviceSerialNum = deviceSerialNum;
		this.isUnpair = isUnpair;
		this.eventTime = System.currentTimeMillis();

		// The count rises here rather than on send. For the counter to return to zero, every
		// constructed task must reach parseResponse or a 400 in onError; any other failure leaves
		// it raised.
		int pendingRequests = AppPreferences.getInstance().getInt("VEHICLE_PAIRING_PENDING_REQUESTS", 0);
		AppPreferences.getInstance().putInt("VEHICLE_PAIRING_PENDING_REQUESTS", pendingRequests + 1);
	}

	@Override
	public ServiceType getResponseType()
	{
		return ServiceType.v1;
	}

	@Override
	public String getExtraData()
	{
		return "vehiclePairInfoFeed";
	}

	@Override
	public String getBaseUrl()
	{
		return CommunicationService.getInstance().getFleetWsUrl();
	}

	@Override
	public int getHttpMethod()
	{
		return 2;
	}

	@Override
	public String getPath()
	{
		// Resolves to "v1/fleet/pairvehicle.json" because getResponseType returns v1.
		return getResponseType().name() + "/fleet/pairvehicle.json";
	}

	@Override
	public String getPayload()
	{
		// Form-style body: for serial ABC123 unpaired at time 1700 it reads
		// deviceSerialNum=ABC123&isUnPair=1&eventTime=1700, and a pair request leaves out the
		// isUnPair pair.
		StringBuilder payload = new StringBuilder();

		payload.append("deviceSerialNum").append("=").append(deviceSerialNum);

		if (isUnpair)
		{
			payload.append("&").append("isUnPair").append("=1");
		}

		if (eventTime > 0)
		{
			payload.append("&").append("eventTime").append("=").append(eventTime);
		}

		return payload.toString();
	}

	@Override
	public void onError(Exception ex)
	{
		super.onError(ex);
		// Only a CommunicationException with code 400 gets the cleanup below; any other failure
		// goes only to the superclass and keeps this task counted as pending.
		if (ex instanceof CommunicationException)
		{
			int errorCode = ((CommunicationException) ex).errorCode;
			if (errorCode == 400)
			{
				markRedundant();

				// Clamped at zero so extra decrements cannot drive the counter negative.
				int pendingRequests = AppPreferences.getInstance().getInt("VEHICLE_PAIRING_PENDING_REQUESTS", 0) - 1;
				AppPreferences.getInstance().putInt("VEHICLE_PAIRING_PENDING_REQUESTS", Math.max(pendingRequests, 0));

				boolean shouldSelectVehicle = AppUtils.shouldSelectVehicle();
				if (shouldSelectVehicle)
				{
					// Update pairing status in app preference
					int updatedPendingRequests = AppPreferences.getInstance().getInt("VEHICLE_PAIRING_PENDING_REQUESTS", 0);
					// The status is reset only when shouldSelectVehicle is true and no other
					// pairing request is still outstanding.
					if (updatedPendingRequests == 0)
					{
						AppPreferences.getInstance().putInt("VEHICLE_PAIRING_STATUS", 0);
					}
				}

				if (BluetoothManager.getInstance(BaseApplication.getAppContext()).isConnected())
				{
					BTDevice connectedDevice = BluetoothManager.getInstance(BaseApplication.getAppContext()).getConnectedDevice();
					if (connectedDevice != null)
					{
						// Close the connection
						String deviceName = connectedDevice.getDisplayName();
						// The link is dropped only when the connected device's display name equals
						// this task's serial and no other pairing request is pending, so a
						// concurrent request keeps the connection open.
						if (deviceSerialNum.equals(deviceName))
						{
							if (AppPreferences.getInstance().getInt("VEHICLE_PAIRING_PENDING_REQUESTS", 0) == 0)
							{
								BluetoothManager.getInstance(BaseApplication.getAppContext()).disconnect(connectedDevice);
							}
						}
					}
				}

				// An error is shown to the user only when no handler was supplied to receive it
				// and this was the last pending request; unpair failures show nothing.
				if (handler == null &&
						AppPreferences.getInstance().getInt("VEHICLE_PAIRING_PENDING_REQUESTS", 0) == 0)
				{
					String errorMessage = AppUtils.getErrorMessage(ex);
					if (AppUtils.isBlankString(errorMessage))
					{
						errorMessage = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
					}

					if (!this.isUnpair)
					{
						// A dialog needs a started app and an available navigator; otherwise a
						// driver notification with a fixed string is shown instead of the server's
						// message.
						if (AppStateListener.isStarted() && AppNavigator.getInstance().isAvailable())
						{
							AppNavigator.getInstance().showErrorDialog(BaseApplication.getAppContext().getString(R.string.vehicle_pair_pairing_error_title),
									errorMessage);
						}
						else
						{
							BluetoothReceiver.showDriverNotification(BaseApplication.getAppContext().getString(R.string.drive_id_notify_error));
						}
					}
				}

				AppNavigator.getInstance().navigateTo(PairingDashboard.class);
			}
		}
	}

	@Override
	public void parseResponse(JsonObject feed)
	{
		UserRecord user = UserManager.getCurrentUser();
		// The feed must carry vehicleId: Gson's get returns null for a missing key, and
		// getAsString would then throw before any local state changes.
		String vehicleId = feed.get("vehicleId").getAsString();

		if (isUnpair)
		{
			// Single quotes are doubled before being spliced into the WHERE clause, so an id O'B
			// becomes TRACKEE_ID='O''B'.
			DatabaseManager.getInstance().deleteWhere(VehicleRecord.class, "TRACKEE_ID='" + vehicleId.replace("'", "''") + "'");

			if (user != null)
			{
				user.isPaired = false;
				user.setPairedVehicleId(null);
				user.setVehicleName(null);
			}
		}
		else
		{
			/**
			 * Save the vehicle details in the DB.
			 */
			VehicleRecord vehicleRecord = new VehicleRecord();
			vehicleRecord.setName(AppUtils.getJsonString(feed, "vehicleName"));
			// vehicleType is parsed only when present and non-blank; otherwise vehicleTypeId keeps
			// its default.
			if (!AppUtils.isBlankString(AppUtils.getJsonString(feed, "vehicleType")))
			{
				vehicleRecord.vehicleTypeId = feed.get("vehicleType").getAsInt();
			}
			vehicleRecord.setLicensePlateNo(AppUtils.getJsonString(feed, "licensePlateNum"));
			vehicleRecord.setTrackeeId(vehicleId);
			vehicleRecord.setMake(AppUtils.getJsonString(feed, "make"));
			vehicleRecord.setModel(AppUtils.getJsonString(feed, "model"));
			vehicleRecord.setYear(AppUtils.getJsonString(feed, "year"));
			vehicleRecord.vin = AppUtils.getJsonString(feed, "vin");
			vehicleRecord.serialNumber = AppUtils.getJsonString(feed, "serialNumber");
			vehicleRecord.setTrackeeType(TrackeeType.VEHICLE.getTypeConstant());

			DatabaseManager.getInstance().save(vehicleRecord);

			if (user != null)
			{
				user.setPairedVehicleId(vehicleId);
				user.isPaired = true;
				user.setVehicleName(vehicleRecord.getName());
			}
		}

		if (user != null)
		{
			UserManager.saveCurrentUser(user);
		}

		// Update pairing status in app preference
		int pendingRequests = AppPreferences.getInstance().getInt("VEHICLE_PAIRING_PENDING_REQUESTS", 0) - 1;
		AppPreferences.getInstance().putInt("VEHICLE_PAIRING_PENDING_REQUESTS", Math.max(pendingRequests, 0));
		if (!AppUtils.shouldSelectVehicle() && pendingRequests <= 0)
		{
			AppPreferences.getInstance().putInt("VEHICLE_PAIRING_STATUS", isUnpair ? 0 : 1);
		}

		AppNavigator.getInstance().navigateTo(PairingDashboard.class);
		AddOnCommunicator.sendSyncData();
	}

	@Override
	public String getTag()
	{
		return "COMM_TAG_BT_PAIR";
	}
}
