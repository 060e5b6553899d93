/*
 * Requests the Firestore connection config for the current customer node and passes the five
 * returned values to FireStoreConnectionManager.saveConfig. It is queued by downloadConfigIfNeeded
 * whenever a stored value is blank.
 */
package app.firebase;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonObject;

public class FirebaseConfigRequest extends CommunicationTask {

    public FirebaseConfigRequest() {
        this(null);
    }

    public FirebaseConfigRequest(CommunicationHandler communicationHandler) {
        super(null, communicationHandler);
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
        // Outside production the query ends with "&staging=true&node=" followed by the node, so
        // config is chosen per environment and node.
        String s = getResponseType() + "/firebase/config.json?appId=3";
        s += "&staging=" + !AppUtils.isProdEnvironment();
        s += "&node=" + UserManager.getCustomerNode();
        return s;
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public void parseResponse(JsonObject jsonObject) {
        // Gson's get returns null for an absent key, so a response missing any of these five
        // fields throws here and nothing is saved.
        FireStoreConnectionManager.getInstance().saveConfig(
                jsonObject.get("firebaseAppId").getAsString(),
                jsonObject.get("firebaseApiKey").getAsString(),
                jsonObject.get("firebaseProjectId").getAsString(),
                jsonObject.get("storageBucket").getAsString(),
                jsonObject.get("idToken").getAsString());
    }
}
