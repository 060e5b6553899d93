/*
 * Registers vehicle details for an installed device with the fleet web service. The request is
 * made under a path that contains the device's serial number. The body is a JSON object built in
 * getPayload from the constructor's values. Some keys are always present and others are added only
 * when a value is set or not blank. The response body is not parsed.
 */
package com.evvivan.smartfleet.communication.commTasks.utilities;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonObject;

public class ObdInstallationCommTask extends CommunicationTask {

	private final String serialNum;
	private final String vin;
	private final String licensePlateNum;
	private final Double odometer;
	private final int fuelType;
	private final String vehicleName;
	private final String groupId;
	private final Boolean isOdometerChanged;

	/**
	 * isOdometerChanged comes before fuelType in the argument list, which differs from the field
	 * order above. name and gId fill vehicleName and groupId.
	 */
	public ObdInstallationCommTask(String serialNum, String vin, String licensePlateNum, Double odometer,
			Boolean isOdometerChanged,int fuelType, String name,String gId, CommunicationHandler handler) {

		super(null, handler);
		this.serialNum = serialNum;
		this.vin = vin;
		this.licensePlateNum = licensePlateNum;
		this.odometer = odometer;
		this.fuelType = fuelType;
		this.vehicleName = name;
		this.groupId = gId;
		this.isOdometerChanged = isOdometerChanged;

	}

	@Override
	public NetworkUtils.ServiceType getResponseType() {
		return NetworkUtils.ServiceType.v1;
	}

	@Override
	public String getExtraData() {
		return "deviceResponseVO";
	}

	@Override
	public String getBaseUrl() {
		return CommunicationService.getInstance().getFleetWsUrl();
	}

	@Override
	public int getHttpMethod() {
		return 2;
	}

	@Override
	public String getPath() {
		// The serial number is inserted as-is, so serial "SN42" gives "v1/device/SN42.json".
		return getResponseType().name() + "/device/" + serialNum + ".json";
	}

	@Override
	public boolean usesRawBody() {
		return true;
	}

	@Override
	public String getPayload() {
		JsonObject mainJsonObj = new JsonObject();

		// fuelTypeId is always present, as 0 if the caller passes 0.
		mainJsonObj.addProperty("fuelTypeId", fuelType);
		// addProperty stores a null string as JSON null, so licensePlateNo and vin keys are always
		// written, possibly as null.
		mainJsonObj.addProperty("licensePlateNo", licensePlateNum);
		mainJsonObj.addProperty("vin", vin);

		if (odometer != null) {
			// Sent as a string rather than a number. For example, 12345.0 becomes
			// "currentOdometerReading":"12345.0".
			mainJsonObj.addProperty("currentOdometerReading", odometer.toString());
		}
		// odoChoice is added, as false, only when the flag is Boolean.TRUE. A null or false flag
		// leaves the key out.
		if(isOdometerChanged != null && isOdometerChanged){
			mainJsonObj.addProperty("odoChoice",false);
		}
		// name and groupId are included only when AppUtils.isBlankString reports them as not
		// blank.
		if(!AppUtils.isBlankString(vehicleName)){
			mainJsonObj.addProperty("name",vehicleName);
		}
		if(!AppUtils.isBlankString(groupId)){
			mainJsonObj.addProperty("groupId",groupId);
		}
		// The full payload, VIN and plate included, goes to the debug log.
		Logger.debug("ObdInstallationCommTask","Payload is "+mainJsonObj);
		return mainJsonObj.toString();
	}

	@Override
	public void parseResponse(JsonObject json) {

	}



}
