/*
 * Sends one new equipment record to the equipment web service as a JSON body built from an
 * EtEquipment. The base URL comes from the shared CommunicationService singleton. The path is the
 * response type's enum name followed by "/equipment". getPayload reads the held equipment each
 * time it is called, and parseResponse ignores the reply.
 */
package com.evvivan.smartfleet.communication.commTasks.equipments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonObject;

public class CreateEquipmentCommTask extends CommunicationTask {
    /**
     * The task keeps this reference as given and reads it field by field only when getPayload
     * runs.
     */
    private final EtEquipment equipment;

    public CreateEquipmentCommTask(EtEquipment equipment,
            CommunicationHandler handler) {
        super(null, handler);
        this.equipment = equipment;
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
        // Method code 2 is shared with the pairing-create and image-URL tasks. The fetch tasks use
        // 1, deletion uses 4 and the pairing update uses 3.
        return 2;
    }

    @Override
    public String getPath() {
        // ServiceType.v4.name() is "v4", so the path resolves to "v4/equipment". Changing
        // getResponseType also changes the path.
        return getResponseType().name() + "/equipment";
    }

    @Override
    public boolean usesRawBody() {
        // This returns true here and in the other tasks that build JSON bodies. The list tasks,
        // whose payload is a key=value string, do not override it.
        return true;
    }

    @Override
    public String getPayload() {
        JsonObject item = new JsonObject();
        // name is always added, even when blank. Gson's addProperty turns a null String into a
        // JSON null rather than dropping the key.
        item.addProperty("name", equipment.getName());

        // The four asset fields and the tracker serial number go together and are sent only when
        // assetId is non-blank. When it is non-blank, the other four are added even if they are
        // blank or null.
        if (!AppUtils.isBlankString(equipment.getAssetId())) {
            item.addProperty("assetId", equipment.getAssetId());
            item.addProperty("assetName", equipment.getAssetName());
            item.addProperty("assetGroupId", equipment.getAssetGroupId());
            item.addProperty("assetGroupName", equipment.getAssetGroupName());

            item.addProperty("equipmentTrackerSerialNum",
                             equipment.getEquipmentTrackerSerialNum());
        }

        if (!AppUtils.isBlankString(equipment.getBleId())) {
            item.addProperty("bleId", equipment.getBleId());
        }

        if (!AppUtils.isBlankString(equipment.getBrand())) {
            item.addProperty("brand", equipment.getBrand());
        }

        if (!AppUtils.isBlankString(equipment.getModel())) {
            item.addProperty("model", equipment.getModel());
        }

        // categoryName is sent only alongside a non-blank categoryId, and may itself be blank or
        // null.
        if (!AppUtils.isBlankString(equipment.getCategoryId())) {

            item.addProperty("categoryId", equipment.getCategoryId());
            item.addProperty("categoryName", equipment.getCategoryName());
        }

        if (!AppUtils.isBlankString(equipment.getGroupId())) {
            item.addProperty("groupId", equipment.getGroupId());
            item.addProperty("groupName", equipment.getGroupName());
        }

        if (!AppUtils.isBlankString(equipment.getPurchaseVendor())) {
            item.addProperty("purchaseVendor", equipment.getPurchaseVendor());
        }

        // Numeric fields are tested for null instead of blankness, so a value of 0 is still sent.
        if (equipment.getPurchasePrice() != null) {
            item.addProperty("purchasePrice", equipment.getPurchasePrice());
        }

        // Date fields are passed through as the strings held on the equipment, with no parsing or
        // formatting here.
        if (!AppUtils.isBlankString(equipment.getPurchaseDate())) {
            item.addProperty("purchaseDate", equipment.getPurchaseDate());
        }

        if (!AppUtils.isBlankString(equipment.getWarrantyExp())) {
            item.addProperty("warrantyExp", equipment.getWarrantyExp());
        }

        if (!AppUtils.isBlankString(equipment.getInServiceDate())) {
            item.addProperty("inServiceDate", equipment.getInServiceDate());
        }

        if (equipment.getEstServiceLife() != null) {
            item.addProperty("estServiceLife", equipment.getEstServiceLife());
        }

        if (!AppUtils.isBlankString(equipment.getOutServiceDate())) {
            item.addProperty("outServiceDate", equipment.getOutServiceDate());
        }

        // The whole JSON object, every included field, is written to the log before it is
        // returned.
        FileLogger.error("EquipmentCreateCommTask",
                         "Payload is : " + item);
        // For example, an equipment whose only set fields are name "Drill" and brand "X" yields
        // {"name":"Drill","brand":"X"}.
        return item.toString();
    }

    @Override
    public void parseResponse(JsonObject dataObject) {
    }

}
