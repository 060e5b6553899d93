/*
 * Pairs or unpairs a vehicle, named either by vehicle id or by VIN, through the same endpoint the
 * device pairing task uses, then mirrors the result in the local vehicle table and the current
 * user. Unlike device pairing it keeps no pending-request counter, so any successful response can
 * set VEHICLE_PAIRING_STATUS. Each constructor fills only one identifier field, and getPayload
 * sends whichever is set.
 */
package com.evvivan.smartfleet.communication.commTasks.pair;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.addon.AddOnCommunicator;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.fragments.pair.PairingDashboard;
import com.evvivan.smartfleet.utility.TrackeeType;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonObject;

import app.AppNavigator;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.framework.communication.CommunicationService;
import database.DatabaseManager;

public class VehiclePairCommTask extends CommunicationTask
{
	/**
	 * Set only by the first constructor; vinNumber is set only by the second.
	 */
	private String vehicleId;
	private final boolean isUnpair;
	private final long eventTime;
	private String vinNumber;

	public VehiclePairCommTask(String vehicleId, boolean isUnpair, CommunicationHandler commHandler)
	{
		super("", commHandler);
		this.vehicleId = vehicleId;
		this.isUnpair = isUnpair;
		this.eventTime = System.currentTimeMillis();
	}

	/**
	 * Putting the boolean first is what separates this overload from the vehicle-id one, since
	 * both take one String and one boolean.
	 */
	public VehiclePairCommTask(boolean isUnpair, String vinNumber, CommunicationHandler commHandler)
    {
        super("", commHandler);
        this.vinNumber = vinNumber;
        this.isUnpair = isUnpair;
        this.eventTime = System.currentTimeMillis();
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
		return getResponseType().name() + "/fleet/pairvehicle.json";
	}

	@Override
	public String getPayload()
	{
	    StringBuilder payload = new StringBuilder();
        // vehicleId wins when both are set; for example vehicleId 42, pairing, time 1700 gives
        // vehicleId=42&eventTime=1700, while a VIN-only task starts with vinNumber=.
        if (!AppUtils.isBlankString(vehicleId))
        {
            payload.append("vehicleId").append("=").append(vehicleId);
        }
        else if (!AppUtils.isBlankString(vinNumber))
        {
            payload.append("vinNumber").append("=").append(vinNumber);
        }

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
	public void parseResponse(JsonObject feed)
	{
		UserRecord user = UserManager.getCurrentUser();
		// The vehicleId from the response drives the database work, not the constructor's, because
		// a VIN-based task has no vehicle id of its own.
		String vehicleId = feed.get("vehicleId").getAsString();

		if(isUnpair)
		{
			DatabaseManager.getInstance().deleteWhere(VehicleRecord.class, "TRACKEE_ID='"+vehicleId.replace("'", "''")+"'");

			if(user != null)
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
			VehicleRecord vehicleRecord  =  new VehicleRecord();
			vehicleRecord.setName(AppUtils.getJsonString(feed,"vehicleName"));
			// Unlike the device task, vehicleType is read unconditionally, so the pair response
			// must contain it as a number.
			vehicleRecord.vehicleTypeId =  feed.get("vehicleType").getAsInt();
			vehicleRecord.setLicensePlateNo(AppUtils.getJsonString(feed,"licensePlateNum"));
			vehicleRecord.setTrackeeId(vehicleId);
			vehicleRecord.setMake(AppUtils.getJsonString(feed,"make"));
			vehicleRecord.setModel(AppUtils.getJsonString(feed,"model"));
			vehicleRecord.setYear(AppUtils.getJsonString(feed,"year"));
			vehicleRecord.vin =  AppUtils.getJsonString(feed,"vin");
			vehicleRecord.serialNumber =  AppUtils.getJsonString(feed,"serialNumber");
			vehicleRecord.setTrackeeType(TrackeeType.VEHICLE.getTypeConstant());

			DatabaseManager.getInstance().save(vehicleRecord);

			if(user != null)
			{
				user.setPairedVehicleId(vehicleId);
				user.isPaired = true;
				user.setVehicleName(vehicleRecord.getName());
			}
		}

		if(user != null)
		{
			UserManager.saveCurrentUser(user);
		}

		// With no counter to consult, the status is set after every response unless
		// shouldSelectVehicle is true: 1 after pairing, 0 after unpairing.
		if (!AppUtils.shouldSelectVehicle())
        {
            AppPreferences.getInstance().putInt("VEHICLE_PAIRING_STATUS", isUnpair ? 0 : 1);
        }

		AppNavigator.getInstance().navigateTo(PairingDashboard.class);
		AddOnCommunicator.sendSyncData();
	}
}
