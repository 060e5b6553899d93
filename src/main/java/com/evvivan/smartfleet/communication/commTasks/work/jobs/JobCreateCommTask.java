/*
 * Creates a job on the fleet web service by posting a JobSubmitData snapshot as a raw Gson JSON
 * body, then ties the local job id to the id the server returns. JobSubmitData is built from a
 * local Job and checks it first. The task keeps the client id and the snapshot, so parseResponse
 * can save a JobMapping. When the server assigns a different job number, parseResponse also
 * rewrites the local Job's number, refreshes the job list screen and tells the user about the
 * change.
 */
package com.evvivan.smartfleet.communication.commTasks.work.jobs;

import app.AppNavigator;
import app.BaseApplication;
import database.DatabaseManager;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.SendDataRequest;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Job;
import com.evvivan.smartfleet.dbobjects.JobContactRecord;
import com.evvivan.smartfleet.dbobjects.JobMapping;
import com.evvivan.smartfleet.ui.fragments.work.jobs.JobListFragment;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Class to create the job on the fleet web services.
 *
 */
public class JobCreateCommTask extends SendDataRequest {
    /**
     * Local job id: it becomes the internal id of the saved JobMapping and is the key used to find
     * the local Job row in parseResponse.
     */
    private final String clientId;
    /**
     * Serialized as the request body and kept afterwards, so its number can be compared with the
     * number the server returns.
     */
    private final JobSubmitData submitData;

    /**
     * Handler-less form; delegates to the three-argument constructor at the end of the class.
     */
    public JobCreateCommTask(String clientId, JobSubmitData data) {
        this(clientId, data, null);
    }

    @Override
    public int getHttpMethod() {
        return 2;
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
    public String getPath() {
        // The path prefix follows getResponseType, giving "v3/jobs.json?duplicateAllowed=1" after
        // the fleet base URL, so changing the response type also changes the endpoint.
        return getResponseType().name() + "/jobs.json?duplicateAllowed=1";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        // Gson skips null fields by default, so optional values left null by JobSubmitData (times,
        // assignee, contacts) are left out of the body entirely.
        return new Gson().toJson(submitData);
    }

    @Override
    public void parseResponse(JsonObject json) {
        // The response must carry both "id" and "number": JsonObject.get returns null for a
        // missing member, and getAsString then throws.
        String serverJobId = json.get("id").getAsString();
        String number = json.get("number").getAsString();
        JobMapping m = new JobMapping();
        m.setInternalJobId(clientId);
        m.setServerJobId(serverJobId);
        // The mapping is saved before the number check, so the id link is recorded even when the
        // number is unchanged.
        DatabaseManager.getInstance().save(m);

        // Example: submitted "J-100" and server returns "J-101", so the local job is renumbered
        // and the message shows both numbers. A blank or equal returned number skips this block.
        if (!AppUtils.isBlankString(number) && !number.equals(submitData.number)) {
            ArrayList jobs = DatabaseManager.getInstance().query(Job.class, "ID='" + clientId + "'");

            if (jobs != null && !jobs.isEmpty()) {
                Job j = (Job) jobs.get(0);
                j.number = number;
                DatabaseManager.getInstance().save(j);

                AppNavigator.getInstance().refresh(JobListFragment.class);
                // Format arguments are the old submitted number first, then the server's number.
                AppNavigator.getInstance().showMessage(String.format(BaseApplication.getAppContext().getString(R.string.job_create_number_update_msg),
                        submitData.number, number));
            }
        }
    }

    @Override
    public String getTag() {
        return "COMM_TAG_JOB_CREATE";
    }

    /**
     * Submit data for job
     */
    public static class JobSubmitData {
        @SerializedName("workflowId")
        public String workflowId;
        @SerializedName("number")
        public String number;
        @SerializedName("description")
        public String description;
        @SerializedName("startLocation")
        public Job.Location startLocation;
        @SerializedName("endLocation")
        public Job.Location endLocation;
        @SerializedName("scheduledStartTime")
        public Long scheduledStartTime;
        @SerializedName("estimatedEndTime")
        public Long estimatedEndTime;
        @SerializedName("tags")
        ArrayList<String> tags;
        @SerializedName("contactDetails")
        ArrayList<String> contactDetails;
        @SerializedName("assigneeId")
        public String assigneeId;

        /**
         * Rejects a null job or workflow with NullPointerException and a blank number with
         * IllegalArgumentException before copying any field, so a constructed instance always has
         * a workflow id source and a non-blank number.
         */
        public JobSubmitData(Job j) {
            if (j == null) {
                throw new NullPointerException("Job Object Passed is Null.");
            }

            if (j.workflow == null) {
                throw new NullPointerException("Job Object Passed doesn't has valid WorkFlow.");
            }


            if (AppUtils.isBlankString(j.number)) {
                throw new IllegalArgumentException("Job Object Passed doesn't has valid Number.");
            }

            this.workflowId = j.workflow.workflowId;
            this.number = j.number;
            this.description = j.description;
            this.startLocation = j.startLocation;
            this.endLocation = j.endLocation;

            // Times are copied only when positive; zero or negative leaves the boxed field null,
            // so Gson omits it rather than sending 0.
            long l = j.scheduledStartTime;

            if (l > 0) {
                this.scheduledStartTime = l;
            }

            l = j.estimatedEndTime;

            if (l > 0) {
                this.estimatedEndTime = l;
            }

            if (j.assignee != null) {
                this.assigneeId = j.assignee.userId;
            }

            // Each contact's id is appended in list order; no contacts leaves contactDetails null
            // and absent from the JSON.
            if (j.contacts != null && !j.contacts.isEmpty()) {
                for (JobContactRecord jcr : j.contacts) {
                    addContactDetail(jcr.contactId);
                }
            }
        }

        /**
         * Creates the list lazily on first use so it stays null (and unserialized) until a contact
         * is added.
         */
        public void addContactDetail(String contactId) {
            if (this.contactDetails == null) {
                this.contactDetails = new ArrayList<>();
            }

            this.contactDetails.add(contactId);
        }
    }

    public JobCreateCommTask(String clientId, JobSubmitData data, CommunicationHandler handler) {
        super(null, handler);
        this.clientId = clientId;
        this.submitData = data;
    }
}
