/*
 * Fetches one trackee record from the fleet web service by id and turns the JSON reply into a
 * VehicleRecord. The request path is the v3 service type name plus the id, and no payload is sent.
 * parseResponse must run before getVehicle returns anything but null. It fills text fields through
 * AppUtils.getJsonString and fills numeric fields only when their keys hold a value.
 */
package com.evvivan.smartfleet.communication.commTasks.trackee;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonObject;

public class GetTrackeeCommTask extends CommunicationTask
{
	private final String vehicleId;
	/**
	 * Stays null until parseResponse runs. getVehicle hands it out typed as Trackee.
	 */
	private VehicleRecord vehicle;

	public GetTrackeeCommTask(String vehicleId, CommunicationHandler commHandler)
	{
		super(null, commHandler);
		this.vehicleId = vehicleId;

	}

	@Override
	public ServiceType getResponseType()
	{
		return ServiceType.v3;
	}

	@Override
	public String getBaseUrl()
	{
		return CommunicationService.getInstance().getFleetWsUrl();
	}

	@Override
	public int getHttpMethod()
	{
		return 1;
	}

	@Override
	public String getPath()
	{
		// With id "abc" the path is "v3/trackees/id/abc". The id is appended exactly as given,
		// with no encoding.
		return getResponseType().name() + "/trackees/id/" + vehicleId;
	}

	@Override
	public String getPayload()
	{
		return null;
	}

	@Override
	public void parseResponse(JsonObject response)
	{
		// Each call builds a new record, which replaces any earlier result.
		vehicle = new VehicleRecord();
		vehicle.setTrackeeId(AppUtils.getJsonString(response, "vehicleId"));
		vehicle.setDeviceId(AppUtils.getJsonString(response, "deviceId"));
		vehicle.driverId = AppUtils.getJsonString(response, "userId");
		vehicle.serialNumber = AppUtils.getJsonString(response, "serialNum");
		vehicle.setGroupId(AppUtils.getJsonString(response, "groupId"));
		vehicle.setGroupName(AppUtils.getJsonString(response, "groupName"));
		vehicle.setMake(AppUtils.getJsonString(response, "make"));
		vehicle.setModel(AppUtils.getJsonString(response, "model"));
		vehicle.setYear(AppUtils.getJsonString(response, "year"));
		vehicle.setTrackeeName(AppUtils.getJsonString(response, "name"));
		vehicle.vin = AppUtils.getJsonString(response, "vin");
		vehicle.setLicensePlateNo(AppUtils.getJsonString(response, "licensePlateNo"));
		vehicle.setAssetNo(AppUtils.getJsonString(response, "assetno"));
		// This check and the three below read a number only when the key exists and is not JSON
		// null. An absent or null value leaves the record's default in place instead of reaching
		// getAsDouble or getAsInt.
		if (response.has("currentOdometerReading") && !response.get("currentOdometerReading").isJsonNull())
		{
			vehicle.odometerDeviceCurrent = response.get("currentOdometerReading").getAsDouble();
		}
		if (response.has("costPerMile") && !response.get("costPerMile").isJsonNull())
		{
			vehicle.costPerMile = response.get("costPerMile").getAsDouble();
		}
		if ((response.has("fuelTypeId")) && (!response.get("fuelTypeId").isJsonNull()))
		{
			vehicle.fuelTypeId = response.get("fuelTypeId").getAsInt();
		}
		if ((response.has("vehicleTypeId")) && (!response.get("vehicleTypeId").isJsonNull()))
		{
			vehicle.vehicleTypeId = response.get("vehicleTypeId").getAsInt();
		}
	}

	public Trackee getVehicle()
	{
		return vehicle;
	}

}
