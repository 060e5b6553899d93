/*
 * Changes the pairing of an equipment record with a bleId. It sends the same two-field JSON body
 * as the pairing-create task to "v4/pairings", but with method code 3. Both ids are fixed at
 * construction and sent as given.
 */
package com.evvivan.smartfleet.communication.commTasks.equipments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.FileLogger;
import com.google.gson.JsonObject;

public class UpdatePairingCommTask extends CommunicationTask {
    private final String equipmentId;
    private final String bleId;

    public UpdatePairingCommTask(String equipmentId, String bleId, CommunicationHandler handler) {
        super(null, handler);
        this.equipmentId = equipmentId;
        this.bleId = bleId;
    }

    @Override
    public ServiceType getResponseType() {
        return ServiceType.v4;
    }

    @Override
    public String getBaseUrl() {
        return CommunicationService.getInstance().getEquipmentWsUrl();
    }

    @Override
    public int getHttpMethod() {
        return 3;
    }

    @Override
    public String getPath() {
        return getResponseType().name() + "/pairings";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        JsonObject item = new JsonObject();
        item.addProperty("equipmentId", equipmentId);
        // Neither id is checked here, so a null becomes a JSON null in the body.
        item.addProperty("bleId", bleId);

        return item.toString();
    }

    @Override
    public void parseResponse(JsonObject dataObject) {

        // No response content is read; the method only writes a log entry with empty text.
        FileLogger.error("", "");
    }


}
