/*
 * Requests the details of one device by serial number. When the response carries a non-null
 * "result" array, it parses it into ObdDevice objects, stamps each with the local time and inserts
 * them all into the database.
 */
package com.evvivan.smartfleet.communication.commTasks.liveMaps;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.smartfleet.dbobjects.ObdDevice;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

/**
 * This class fetches the obd device details of the given asset from the server
 * and stores into the database.
 */
public class ObdDeviceDetailCommTask extends CommunicationTask {

	private final String serialNum;

	public ObdDeviceDetailCommTask(String deviceSerial, CommunicationHandler communicationHandler) {
		super(null, communicationHandler);
		this.serialNum = deviceSerial;
	}

	@Override
	public ServiceType getResponseType() {
		return ServiceType.v1;
	}
	@Override
	public String getExtraData()
	{
		return "deviceResponseVO";
	}
	@Override
	public String getBaseUrl() {
		return CommunicationService.getInstance().getFleetWsUrl();
	}

	@Override
	public int getHttpMethod() {
		return 1;
	}

	@Override
	public String getPath() {
		return getResponseType().name() + "/device/view.json";
	}

	@Override
	public String getPayload() {
		// For example, serial "A1" gives the body "serialNum=A1".
		return "serialNum=" + serialNum;
	}


	@Override
	public void parseResponse(JsonObject result) {
		Type type = new TypeToken<ArrayList<ObdDevice>>(){}.getType();
		// A missing or JSON-null "result" leaves the database untouched.
		if(result.has("result") && !result.get("result").isJsonNull()) {
			Gson gSon = new Gson();
			List<ObdDevice> obdDeviceDetailList = gSon.fromJson(result.get("result").getAsJsonArray(), type);
			for(ObdDevice obdDevice : obdDeviceDetailList) {
				// The clock is read once per device, so devices in one response can get slightly
				// different times.
				obdDevice.setLastUpdateTime(System.currentTimeMillis());
			}
			DatabaseManager.getInstance().insertAll(obdDeviceDetailList);
		}
	}
}
