/*
 * Fetches a user's vehicle pairing history as an authenticated Volley GET and turns it into a list
 * of VehicleRecord trackees. The constructor builds the URL with buildPairingHistoryUrl and hands
 * the base class two listeners. The success listener parses the pairingHistory array and passes
 * the list to the VolleyCallback's onResponse, or calls onError when the body is malformed. The
 * error listener reports transport failures. Every failure reaches the caller as a VolleyError
 * carrying the same generic unexpected-error string.
 */
package com.evvivan.smartfleet.communication.commTasks.trackee;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.AuthJsonRequest;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.TrackeeType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class FetchPairingHistoryTask extends AuthJsonRequest {

    /**
     * numberOfDays is sent as the count query parameter; callback must be non-null, since both
     * listeners call it without checking.
     */
    public FetchPairingHistoryTask(String userId, int numberOfDays, VolleyCallback callback) {
        super(Request.Method.GET,
                buildPairingHistoryUrl(userId, numberOfDays),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        FileLogger.debug("fetchVehicles", "Response Received : " + response);

                        try {
                            // A blank body counts as no history, not as an error: the caller gets
                            // an empty list.
                            if (AppUtils.isBlankString(response)) {
                                callback.onResponse(new ArrayList<>());
                                return;
                            }

                            // Throws when the body is not valid JSON or not a JSON object, and the
                            // catch below turns that into onError.
                            JsonObject res = JsonParser.parseString(response).getAsJsonObject();

                            // A missing, null or non-array pairingHistory is treated as a broken
                            // reply, while an empty array still yields an empty list through
                            // onResponse.
                            if (res != null
                                    && res.has("pairingHistory")
                                    && (!res.get("pairingHistory").isJsonNull())
                                    && res.get("pairingHistory").isJsonArray()) {
                                JsonArray info = res.get("pairingHistory").getAsJsonArray();
                                JsonObject vehicleInfo;
                                List<Trackee> trackeeList = new ArrayList<>();
                                VehicleRecord vehicleRecord;

                                for (JsonElement arrayItemObj : info) {
                                    // An element that is not a JSON object throws here and fails
                                    // the whole batch through the catch, so no partial list is
                                    // delivered.
                                    vehicleInfo = arrayItemObj.getAsJsonObject();

                                    //populate data
                                    vehicleRecord = new VehicleRecord();
                                    vehicleRecord.setTrackeeName(AppUtils.getJsonString(vehicleInfo, "vehicleName"));
                                    vehicleRecord.setTrackeeId(AppUtils.getJsonString(vehicleInfo, "vehicleId"));
                                    vehicleRecord.serialNumber = AppUtils.getJsonString(vehicleInfo, "serialNum");
                                    vehicleRecord.setMake(AppUtils.getJsonString(vehicleInfo, "make"));
                                    vehicleRecord.setModel(AppUtils.getJsonString(vehicleInfo, "model"));
                                    vehicleRecord.setYear(AppUtils.getJsonString(vehicleInfo, "year"));
                                    vehicleRecord.vin = AppUtils.getJsonString(vehicleInfo, "vin");
                                    vehicleRecord.setLicensePlateNo(AppUtils.getJsonString(vehicleInfo, "licensePlateNo"));
                                    // vehicleType and odometer are read without a presence check,
                                    // so an entry lacking either throws and the whole response
                                    // ends in onError; vehicleWeight alone is guarded here and
                                    // simply skipped when absent or null.
                                    vehicleRecord.vehicleTypeId = vehicleInfo.get("vehicleType").getAsInt();
                                    if( vehicleInfo.has("vehicleWeight") && !vehicleInfo.get("vehicleWeight").isJsonNull() ) {
                                        vehicleRecord.vehicleWeight = vehicleInfo.get("vehicleWeight").getAsInt();
                                    }
                                    vehicleRecord.odometerDeviceCurrent = vehicleInfo.get("odometer").getAsDouble();
                                    vehicleRecord.setDeviceId(AppUtils.getJsonString(vehicleInfo, "deviceId"));
                                    vehicleRecord.setGroupName(AppUtils.getJsonString(vehicleInfo, "groupName"));
                                    // The type is fixed to VEHICLE for every entry, whatever the
                                    // server sends.
                                    vehicleRecord.setTrackeeTypeId(TrackeeType.VEHICLE.getTypeConstant());
                                    vehicleRecord.setGroupId(AppUtils.getJsonString(vehicleInfo, "groupId"));

                                    trackeeList.add(vehicleRecord);
                                }

                                callback.onResponse(trackeeList);
                            } else {
                                FileLogger.warn("fetchVehicles", "Json seems to be incomplete.");
                                callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                            }
                        } catch (Exception e) {
                            FileLogger.error("fetchVehicles", "Error parsing response", e);
                            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg), e));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FileLogger.error("MaintenanceAndFuelVolleyRequests", "Error in response.", error);
                callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
            }
        });
    }

    private static String buildPairingHistoryUrl(String userId, int numberOfDays) {
        // The environment picks the endpoint path; e.g. with userId 42 and 7 days in production
        // the result is the fleet base URL followed by
        // make_it_faster/afm/pairing/history?userId=42&count=7.
        String url = AppUtils.isProdEnvironment() ? com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/pairing/history?userId="
                : com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/pairing-staging/history-staging?userId=";

        url = url + userId + "&count=" + numberOfDays;

        return url;
    }
}
