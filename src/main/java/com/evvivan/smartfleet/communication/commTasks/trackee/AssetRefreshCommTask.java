/*
 * Requests a single asset by its trackee id from the fleet service. Once a response arrives, it
 * saves the Asset object passed to the constructor into the local database, without reading the
 * response JSON.
 */
package com.evvivan.smartfleet.communication.commTasks.trackee;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.google.gson.JsonObject;

import database.DatabaseManager;

public class AssetRefreshCommTask extends CommunicationTask {

    private final Asset asset;

    public AssetRefreshCommTask(Asset asset, CommunicationHandler commHandler) {
        super(null, commHandler);
        this.asset = asset;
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
        return 4;
    }

    @Override
    public String getPath() {
        // When the asset's trackee id is 42, the path is v3/assets.json?ids=42.
        return getResponseType().name() + "/assets.json?ids=" + asset.getTrackeeId();
    }

    @Override
    public String getPayload() {
        return "";
    }

    @Override
    public void parseResponse(JsonObject json) {
        DatabaseManager.getInstance().save(asset);
    }
}
