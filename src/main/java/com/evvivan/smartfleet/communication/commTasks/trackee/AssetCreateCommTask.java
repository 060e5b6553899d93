/*
 * Sends one Asset to the fleet service's asset create path as form data. When the asset holds an
 * icon bitmap, the bitmap goes along as an image part. getFormParams flattens the asset's fields
 * into strings. parseResponse then frees the bitmap once a response arrives.
 */
package com.evvivan.smartfleet.communication.commTasks.trackee;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONObject;

public class AssetCreateCommTask extends CommunicationTask {

    private final Asset asset;

    public AssetCreateCommTask(Asset asset, CommunicationHandler commHandler) {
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
    public HashMap getImageParams() {
        // With no bitmap, no image part is sent. This is also the case after parseResponse has
        // recycled the bitmap, so a reused asset sends no image.
        if (asset.iconBitmap == null) {
            return null;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("vehicleIconFile", asset.iconBitmap);
        return params;
    }

    @Override
    public HashMap getFormParams() {
        final HashMap<String, String> innerParams = new HashMap<>();
        innerParams.put("name", asset.getTrackeeName());
        innerParams.put("assetno", asset.getAssetNo());
        innerParams.put("make", asset.getMake());
        innerParams.put("model", asset.getModel());
        innerParams.put("year", asset.getYear());
        innerParams.put("licensePlateNo", asset.getLicensePlateNo());
        innerParams.put("identification", asset.getIdentification());
        innerParams.put("groupId", asset.getGroupId());
        innerParams.put("deviceId", asset.getDeviceId());
        innerParams.put("bgColor", asset.getBgColor());
        innerParams.put("color", asset.getColor());
        innerParams.put("tagsAssociated", asset.displayLabel);
        innerParams.put("assetTagsNames", asset.secondaryLabel);
        // Gson serialises the extension object to a JSON string, and a null value gives the text
        // "null".
        innerParams.put("extensionLiteStr", new Gson().toJson(asset.getExtensionLite()));
        // A cached icon path counts only when a bitmap is present too. Otherwise the existing icon
        // name and URL are sent instead.
        if (!Utils.isBlankString(asset.cachedIconPath) && asset.iconBitmap != null) {
            innerParams.put("iconName", asset.cachedIconPath);
        } else {
            innerParams.put("iconName", asset.getIconName());
            innerParams.put("iconUrl", asset.iconUrl);
        }
        // Optional fields that are null are left out of the form entirely, instead of being sent
        // empty.
        if (asset.getEngineRunTime() != null) {
            innerParams.put("engineRunTime", String.valueOf(asset.getEngineRunTime()));
        }
        if (asset.getLsdTimestamp() != null) {
            // Dates are formatted in UTC, so the day does not shift with the device zone. The
            // epoch instant, for example, becomes 01/01/1970.
            innerParams.put("lastServiceDate", new DateTime(asset.getLsdTimestamp(), DateTimeZone.UTC).toString("MM/dd/yyyy"));
        }
        if (asset.getNsdTimestamp() != null) {
            innerParams.put("nextServiceDate", new DateTime(asset.getNsdTimestamp(), DateTimeZone.UTC).toString("MM/dd/yyyy"));
        }
        if (asset.getCurrentOdometerReading() != null) {
            // Going through BigDecimal avoids exponent notation. Double.toString(1.0E7) gives
            // "1.0E7", while toPlainString gives "10000000", and 12345.6 stays "12345.6".
            innerParams.put("currentOdometerReading", new BigDecimal(Double.toString(asset.getCurrentOdometerReading())).toPlainString());
        }
        FileLogger.debug("AssetCreateCommTask", "form data " + new JSONObject(innerParams));
        return innerParams;
    }

    @Override
    public int getHttpMethod() {
        return 2;
    }

    @Override
    public String getPath() {
        return getResponseType().name() + "/asset/create";
    }

    @Override
    public boolean isFormData() {
        return true;
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public void parseResponse(JsonObject json) {
        // Recycling releases the bitmap's pixel memory, and nulling the field keeps anything from
        // reusing the recycled bitmap.
        if (asset.iconBitmap != null) {
            asset.iconBitmap.recycle();
            asset.iconBitmap = null;
        }
    }
}
