/*
 * Asks the equipment service to remove one equipment record by id, using method code 4 and an
 * empty payload. The response is ignored.
 */
package com.evvivan.smartfleet.communication.commTasks.equipments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.google.gson.JsonObject;

public class DeleteEquipmentCommTask extends CommunicationTask {
    private String equipmentId;

    public DeleteEquipmentCommTask(String equipmentId,
            CommunicationHandler handler) {
        super(null, handler);
        this.equipmentId = equipmentId;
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
        return 4;
    }

    @Override
    public String getPath() {
        // The id is appended without encoding, so "e1" gives "v4/equipment/e1" and a null id gives
        // "v4/equipment/null".
        return getResponseType().name() + "/equipment/" + equipmentId;
    }

    @Override
    public String getPayload() {
        return "";
    }

    @Override
    public void parseResponse(JsonObject dataObject) {
    }

}
