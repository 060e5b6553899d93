/*
 * Fetches the packages assigned to one driver from v3/drivers/packages/{driverId}.json and sends
 * no body. The comma-separated string in the reply's data field is turned into a list, which is
 * read afterwards through getPackageList.
 */
package com.evvivan.smartfleet.communication.commTasks.fleetUser;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

public class DriverPackageListCommTask extends CommunicationTask {

    /**
     * Stays null until a reply with a non-blank data string has been parsed.
     */
    private List<String> packageList;

    private final String driverId;

    public DriverPackageListCommTask(String driverId, CommunicationHandler handler) {
        super(null, handler);
        this.driverId = driverId;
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
        return 1;
    }

    @Override
    public String getPath() {
        // The driverId is appended as given, without URL encoding.
        return getResponseType().name() + "/drivers/packages/" + driverId + ".json";
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public void parseResponse(JsonObject nwData) {
        if (nwData != null) {
            // The reply must carry data as a JSON string; if the field is missing, getAsString
            // fails.
            final String packages = nwData.get("data").getAsString();
            if (!AppUtils.isBlankString(packages)) {
                // For example, "a,b,,c" splits into a, b, an empty item and c. Surrounding spaces
                // are kept, and trailing empty items are dropped.
                final String[] packageArray = packages.split(",");
                if (packageArray.length > 0) {
                    // Arrays.asList returns a fixed-size list backed by the array, so callers
                    // cannot add or remove items.
                    packageList = Arrays.asList(packageArray);
                }
            }
        }
    }

    public List getPackageList() {
        return packageList;
    }
}
