/*
 * Fetches one equipment record by id with method code 1 and an empty payload, then maps the
 * returned object onto an EtEquipment with Gson. Callers read the result through getEquipment once
 * parseResponse has run.
 */
package com.evvivan.smartfleet.communication.commTasks.equipments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class FetchEquipmentCommTask extends CommunicationTask {
    private final String equipmentId;
    /**
     * This stays null until parseResponse runs, so getEquipment returns null before a response has
     * been parsed.
     */
    private EtEquipment equipment;

    public FetchEquipmentCommTask(String equipmentId,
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
        return 1;
    }

    @Override
    public String getPath() {
        // The id goes into the path unencoded, giving "v4/equipment/e1" for id "e1".
        return getResponseType().name() + "/equipment/" + equipmentId;
    }

    @Override
    public String getPayload() {
        return "";
    }

    @Override
    public void parseResponse(JsonObject dataObject) {
        Gson gson = new Gson();
        // Each call builds a new Gson and replaces any earlier result. By default, Gson skips JSON
        // keys that have no matching field on EtEquipment.
        equipment = gson.fromJson(dataObject.toString(), EtEquipment.class);
    }

    public EtEquipment getEquipment() {
        return equipment;
    }

}
