/*
 * Requests an image upload URL for one equipment record. getPayload sends the equipment id, the
 * file name, the content type and a fixed module name as JSON to "v4/images" with method code 2.
 * parseResponse stores the returned uploadUrl and fileKey, and callers read the URL through
 * getPreSignedUploadUrl after parsing.
 */
package com.evvivan.smartfleet.communication.commTasks.equipments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.google.gson.JsonObject;

public class FetchEquipmentImageUrlCommTask extends CommunicationTask {
    private final String equipmentId;
    private final String fileName;
    private final String contentType;
    /**
     * Both this and fileKey stay null until parseResponse reads them from the reply.
     */
    private String preSignedUploadUrl;
    private String fileKey;

    public FetchEquipmentImageUrlCommTask(String equipmentId,
            String fileNameWithExtension,
            String contentType,
            CommunicationHandler handler) {
        super(null, handler);
        this.equipmentId = equipmentId;
        // The name is sent unchanged as fileName; nothing here checks for or adds an extension.
        this.fileName = fileNameWithExtension;
        this.contentType = contentType;
    }

    @Override
    public ServiceType getResponseType() {
        return ServiceType.v4;
    }

    @Override
    public String getBaseUrl() {
        if (StringUtils2.isProduction()) {
            return com.evvivan.framework.communication.CommunicationService.getInstance().getEquipmentWsUrl();
        } else {
            return com.evvivan.framework.communication.CommunicationService.getInstance().getEquipmentWsUrl();
        }
    }

    @Override
    public int getHttpMethod() {
        return 2;
    }

    @Override
    public String getPath() {
        return getResponseType().name() + "/images";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        JsonObject item = new JsonObject();
        // The equipment id is sent under the key objectId, not equipmentId.
        item.addProperty("objectId", equipmentId);
        item.addProperty("fileName", fileName);
        item.addProperty("contentType", contentType);
        // module is a constant, so every request from this task carries "equipmentTracking".
        item.addProperty("module", "equipmentTracking");

        FileLogger.debug("EqImagePreSignedUrlCommTask",
                         "Payload is : " + item);
        return item.toString();
    }

    @Override
    public void parseResponse(JsonObject dataObject) {
        // A missing key or a JSON null throws here. If uploadUrl is absent, the exception comes
        // before fileKey is read, so both fields keep their earlier values.
        preSignedUploadUrl = dataObject.get("uploadUrl")
                                       .getAsString();
        fileKey = dataObject.get("fileKey")
                            .getAsString();
    }

    public String getPreSignedUploadUrl() {
        return preSignedUploadUrl;
    }

}
