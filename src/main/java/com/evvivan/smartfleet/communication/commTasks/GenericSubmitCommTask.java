/*
 * Submits an arbitrary object to the fleet web service's mobile message endpoint, labelled with a
 * MobileMessageType. getPayload wraps it in a JSON object whose "messageType" is the enum
 * constant's name and whose "data" is the object's Gson tree, logs it and returns its text, with
 * usesRawBody turned on. The reply body is not read.
 */
package com.evvivan.smartfleet.communication.commTasks;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.SendDataRequest;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.MobileMessageType;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public class GenericSubmitCommTask extends SendDataRequest {

    private final MobileMessageType objectType;
    private final Object object;

    public GenericSubmitCommTask(MobileMessageType objectType, Object objectToSend) {
        super(null, null);
        this.objectType = objectType;
        this.object = objectToSend;
    }

    @Override
    public NetworkUtils.ServiceType getResponseType() {
        return NetworkUtils.ServiceType.v3;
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
        return getResponseType().name() + "/mobilemessage.json";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        JsonObject obj = new JsonObject();
        obj.addProperty("messageType", objectType.name());

        GsonBuilder builder = new GsonBuilder();
        // Without this setting Gson throws on NaN or infinite float and double fields; with it
        // they are written as NaN, Infinity or -Infinity, so such objects can still be sent.
        builder.serializeSpecialFloatingPointValues();
        obj.add("data", builder.create().toJsonTree(object));

        FileLogger.info("GenericSubmitCommTask", "Data is : " + obj);
        return obj.toString();
    }

    @Override
    public void parseResponse(JsonObject data) {
    }

    @Override
    public String getTag() {
        return "COMM_TAG_GENERIC_SUBMIT";
    }
}
