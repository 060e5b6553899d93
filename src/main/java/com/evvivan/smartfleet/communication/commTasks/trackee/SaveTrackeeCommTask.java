/*
 * Sends a request with an empty body for one vehicle, addressed by its trackee id, to the fleet
 * web service. When a reply arrives, the same VehicleRecord is written to the local database
 * through DatabaseManager.
 */
package com.evvivan.smartfleet.communication.commTasks.trackee;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.google.gson.JsonObject;

import database.DatabaseManager;

public class SaveTrackeeCommTask extends CommunicationTask
{
	private final VehicleRecord vehicle;

	public SaveTrackeeCommTask(VehicleRecord vehicle, CommunicationHandler commHandler)
	{
		super(null, commHandler);
		this.vehicle = vehicle;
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
		return 4;
	}

	@Override
	public String getPath()
	{
		return getResponseType().name() + "/trackees/" + vehicle.getTrackeeId();
	}

	@Override
	public String getPayload()
	{
		return "";
	}

	@Override
	public void parseResponse(JsonObject response)
	{
		// The reply's content is not read. Reaching this point triggers the local update, using
		// the record object held since construction.
		DatabaseManager.getInstance().updateVehicle(vehicle);
	}
}
