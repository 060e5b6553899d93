/*
 * Pairs an equipment record with a bleId by sending a two-field JSON body to "v4/pairings" on the
 * equipment service, with method code 2. Both ids are fixed at construction and sent exactly as
 * given.
 */
package com.evvivan.smartfleet.communication.commTasks.equipments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.FileLogger;
import com.google.gson.JsonObject;

public class CreatePairingCommTask extends CommunicationTask {
    private final String equipmentId;
    private final String bleId;

    public CreatePairingCommTask(String equipmentId, String bleId, CommunicationHandler handler) {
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
        return 2;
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
        // Neither id is checked, so a null id becomes a JSON null. For example, ids "e1" and null
        // give {"equipmentId":"e1","bleId":null}.
        item.addProperty("bleId", bleId);

        return item.toString();
    }

    @Override
    public void parseResponse(JsonObject dataObject) {

        // No response content is read or stored; the method only writes a log entry with empty
        // text.
        FileLogger.error("", "");
    }
}
