/*
 * Creates a group on the fleet web service from a UserGroup and writes the id the server assigns
 * back into that same object. getPayload flattens the group into one raw JSON object, with the
 * administrators given as one comma-joined string. parseResponse reads "groupId" from the response
 * into fleetGroup, so the caller sees the new id on the object it passed in.
 */
package com.evvivan.smartfleet.communication.commTasks.groups;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.UserGroup;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.stream.Collectors;

public class FleetGroupCreateCommTask extends CommunicationTask {

    /**
     * Shared with the caller and changed by parseResponse, which sets its group id.
     */
    private final UserGroup fleetGroup;

    public FleetGroupCreateCommTask(UserGroup fleetGroup, CommunicationHandler commCallBack) {
        super(null, commCallBack);
        this.fleetGroup = fleetGroup;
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
        return 2;
    }

    @Override
    public String getPath() {
        return getResponseType().name() + "/groups/create.json";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {

        Gson gson = new Gson();
        JsonObject job = new JsonObject();
        // JsonObject.addProperty stores a null String as JSON null, so unset group fields are sent
        // as explicit nulls.
        job.addProperty("groupName", fleetGroup.getName());
        job.addProperty("description", fleetGroup.getDescription());
        // Each entry of the user list is mapped by UserIdMapper and joined with commas, so the
        // results u1 and u2 give "u1,u2"; an empty list gives "".
        job.addProperty("administrators",
                        (String) fleetGroup.getUserList().stream().map(new UserIdMapper()).collect(Collectors.joining(",")));
        job.addProperty("bgColor", fleetGroup.getBgColor());
        job.addProperty("parentGroupName", fleetGroup.getParentName());
        job.addProperty("configName", fleetGroup.getConfigName());
        job.addProperty("textColor", fleetGroup.getColor());
        job.addProperty("configId", fleetGroup.getConfigId());
        job.addProperty("parentGroupId", fleetGroup.getParentId());
        FileLogger.error("FleetGroupCreateCommTask", "Payload is : " + job);
        return job.toString();
    }

    @Override
    public void parseResponse(JsonObject response) {

        // Expects a "groupId" member in the response; its string value becomes the group's id.
        fleetGroup.setGroupId(response.get("groupId").getAsString());
    }

}
