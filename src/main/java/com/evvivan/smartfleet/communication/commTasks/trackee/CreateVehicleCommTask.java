/*
 * Builds the request that creates a vehicle trackee on the fleet web service from one
 * VehicleRecord. The framework reads the getters here for the base URL, path, method and body, and
 * the handler given to the constructor is passed to the base class. getPayload flattens the
 * record's core fields into one JSON object. Unless the constructor flag says otherwise, it also
 * adds the dated and extra details held in trackeeDetails.
 */
package com.evvivan.smartfleet.communication.commTasks.trackee;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.Locale;

public class CreateVehicleCommTask extends CommunicationTask {
    /**
     * Kept by reference, not copied; getPayload reads it only when called, so edits made to the
     * record after construction show up in the body.
     */
    private final VehicleRecord vehicle;
    /**
     * When true, getPayload skips the whole trackeeDetails block: no date keys, others,
     * tollDevice, wex, lastMileageChange or firstAidKit are sent.
     */
    private final boolean ignoreAdditionVehicleInfo;

    public CreateVehicleCommTask(VehicleRecord vehicle, boolean ignoreAdditionVehicleInfo, CommunicationHandler callback) {
        super(null, callback);
        this.vehicle = vehicle;
        this.ignoreAdditionVehicleInfo = ignoreAdditionVehicleInfo;
    }

    @Override
    public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v3;
    }

    @Override
    public String getBaseUrl() {
        // Looked up from the CommunicationService singleton on every call rather than stored, so a
        // changed fleet URL applies to tasks already built.
        return CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override
    public int getHttpMethod() {
        return 2;
    }

    @Override
    public String getPath() {
        // The path starts with the response type's enum name, so with v3 it reads
        // v3/trackees/create?fromMobile=true&pairingTypeId=8.
        return getResponseType().name() + "/trackees/create?fromMobile=true&pairingTypeId=8";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        // Gson's addProperty stores a null value as JSON null, so every unconditional key below is
        // sent even when the record leaves that field unset.
        JsonObject json = new JsonObject();

        json.addProperty("name", vehicle.getTrackeeName());
        json.addProperty("groupId", vehicle.getGroupId());
        json.addProperty("deviceId", vehicle.getDeviceId());
        json.addProperty("make", vehicle.getMake());
        json.addProperty("model", vehicle.getModel());
        json.addProperty("year", vehicle.getYear());
        json.addProperty("licensePlateNo", vehicle.getLicensePlateNo());
        json.addProperty("vin", vehicle.vin);

        json.addProperty("vehicleTypeId", vehicle.vehicleTypeId);
        json.addProperty("fuelTypeId", vehicle.fuelTypeId);
        json.addProperty("userName", vehicle.driverName);
        json.addProperty("userId", vehicle.driverId);

        json.addProperty("costPerMile", vehicle.costPerMile);
        json.addProperty("initialEngineRuntime", vehicle.getInitialEngineRuntime());
        json.addProperty("engineRunTime", vehicle.getEngineRunTime());
        json.addProperty("fuelTankCapacity", vehicle.fuelTankCapacity);

        // Several wire keys differ from the record fields that feed them: driverName is sent as
        // userName, displayLabel as trackeeTagsAssociated, secondaryLabel as trackeeTagsNames, and
        // below odometerVehicleSupported as odometerReading.
        json.addProperty("trackeeTagsAssociated", vehicle.displayLabel);
        json.addProperty("trackeeTagsNames", vehicle.secondaryLabel);

        json.addProperty("odometerReading", vehicle.odometerVehicleSupported);
        json.addProperty("currentOdometerReading", vehicle.odometerDeviceCurrent);
        json.addProperty("odoChoice",
                vehicle.odometerChoice);

        // The details block needs both a non-null trackeeDetails and the flag off; otherwise the
        // body carries only the core fields above.
        if (vehicle.trackeeDetails != null
                && !ignoreAdditionVehicleInfo) {
            // Each date is a boxed epoch-millisecond value. A null date leaves its key out
            // entirely. A set one is formatted in UTC as year-month-day, so 0 becomes 1970-01-01
            // whatever the device's time zone.
            if (vehicle.trackeeDetails.emissionDate != null) {
                json.addProperty("emissionDateInDateFormat",
                        new DateTime(
                                vehicle.trackeeDetails.emissionDate.longValue(),
                                DateTimeZone.UTC).
                                toString("YYYY-MM-dd", Locale.US));
            }

            if (vehicle.trackeeDetails.serviceDueDate != null) {
                json.addProperty("serviceDueDateInDateFormat",
                        new DateTime(
                                vehicle.trackeeDetails.serviceDueDate.longValue(),
                                DateTimeZone.UTC).
                                toString("YYYY-MM-dd", Locale.US));
            }

            if (vehicle.trackeeDetails.roadTaxDate != null) {
                json.addProperty("roadTaxDateInDateFormat",
                        new DateTime(
                                vehicle.trackeeDetails.roadTaxDate.longValue(),
                                DateTimeZone.UTC).
                                toString("YYYY-MM-dd", Locale.US));
            }

            if (vehicle.trackeeDetails.permitDate != null) {
                json.addProperty("permitDateInDateFormat",
                        new DateTime(
                                vehicle.trackeeDetails.permitDate.longValue(),
                                DateTimeZone.UTC).
                                toString("YYYY-MM-dd", Locale.US));
            }

            if (vehicle.trackeeDetails.fireExtinguisherDate != null) {
                json.addProperty("fireExtinguisherDateInDateFormat",
                        new DateTime(
                                vehicle.trackeeDetails.fireExtinguisherDate.longValue(),
                                DateTimeZone.UTC).
                                toString("YYYY-MM-dd", Locale.US));
            }

            if (vehicle.trackeeDetails.safetyTagsDate != null) {
                json.addProperty("safetyTagsDateInDateFormat",
                        new DateTime(
                                vehicle.trackeeDetails.safetyTagsDate.longValue(),
                                DateTimeZone.UTC).
                                toString("YYYY-MM-dd", Locale.US));
            }

            if (vehicle.trackeeDetails.rtsiDocsDate != null) {
                json.addProperty("rtsiDocsDateInDateFormat",
                        new DateTime(
                                vehicle.trackeeDetails.rtsiDocsDate.longValue(),
                                DateTimeZone.UTC).
                                toString("YYYY-MM-dd", Locale.US));
            }

            if (vehicle.trackeeDetails.registrationDate != null) {
                json.addProperty("registrationDateInDateFormat",
                        new DateTime(
                                vehicle.trackeeDetails.registrationDate.longValue(),
                                DateTimeZone.UTC).
                                toString("YYYY-MM-dd", Locale.US));
            }

            if (vehicle.trackeeDetails.insuranceDate != null) {
                json.addProperty("insuranceDateInDateFormat",
                        new DateTime(
                                vehicle.trackeeDetails.insuranceDate.longValue(),
                                DateTimeZone.UTC).
                                toString("YYYY-MM-dd", Locale.US));
            }

            // Unlike the dates, these four are added even when null, so they arrive as JSON null.
            json.addProperty("others", vehicle.trackeeDetails.otherInfo);
            json.addProperty("tollDevice", vehicle.trackeeDetails.tollDevice);
            json.addProperty("wex", vehicle.trackeeDetails.fuelCardInfo);

            json.addProperty("lastMileageChange", vehicle.trackeeDetails.lastMileageChange);

            // firstAidKit is the only non-date detail that is left out when null rather than sent
            // as JSON null.
            if(vehicle.trackeeDetails.firstAidKit != null) {
                json.addProperty("firstAidKit", vehicle.trackeeDetails.firstAidKit);
            }
        }

        // Every call writes the complete body to the file log at warn level.
        FileLogger.warn("Jordan", "Payload is : " + json);

        return json.toString();
    }

    @Override
    public void parseResponse(JsonObject jsonObject) {

    }
}
