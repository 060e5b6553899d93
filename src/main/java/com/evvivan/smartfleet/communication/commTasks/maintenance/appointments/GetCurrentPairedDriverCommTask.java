/*
 * Looks up the driver currently associated with one tracked unit and exposes it as an
 * AssociatedDriver. The unit's id goes into the URL path, and no request data is sent. Gson maps
 * the whole response object onto AssociatedDriver, not a nested member. The result stays null
 * until a non-null response has been parsed.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance.appointments;

import android.text.TextUtils;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GetCurrentPairedDriverCommTask extends CommunicationTask
{
    private AssociatedDriver associatedDriver;
    private final String trackeeId;

    public GetCurrentPairedDriverCommTask(String trackeeId, CommunicationHandler resultHandler)
    {
        super(null, resultHandler);
        this.trackeeId = trackeeId;
    }

    @Override
    public NetworkUtils.ServiceType getServiceType()
    {
        return NetworkUtils.ServiceType.v3;
    }

    @Override
    public int getRequestMethod()
    {
        return 1;
    }

    @Override
    public String getPath()
    {
        // For example, trackee id "T1" gives "v3/getAssociatedDriver/T1".
        return getServiceType().name() + "/getAssociatedDriver/" + trackeeId;
    }

    @Override
    public String getBaseUrl()
    {
        return CommunicationService.getInstance().getServerUrl();
    }

    @Override
    protected int getTimeout()
    {
        // 60 * 1000 = 60,000, which replaces the inherited timeout for this lookup.
        return 60 * 1000;
    }

    @Override
    public String getRequestData()
    {
        return null;
    }

    @Override
    public void parseResponse(JsonObject responseObj)
    {
        if (responseObj != null)
        {
            Gson gson = new Gson();
            Type type = new TypeToken<AssociatedDriver>()
            {
            }.getType();
            // Gson matches JSON keys to fields by the SerializedName names. Missing keys leave
            // their fields null, and unmatched keys are ignored.
            associatedDriver = gson.fromJson(responseObj, type);
        }
    }

    public AssociatedDriver getAssociatedDriver()
    {
        return associatedDriver;
    }


    /**
     * Holds the driver fields read from the response. The id, location id, user name and picture
     * URL are filled by Gson even though no getter for them is shown here.
     */
    public static class AssociatedDriver implements EscapeObfuscation
    {
        @SerializedName("id")
        private String driverId;

        @SerializedName("locationId")
        private String locationId;

        @SerializedName("userName")
        private String userName;

        @SerializedName("lastName")
        private String lastName;

        @SerializedName("firstName")
        private String firstName;

        @SerializedName("primaryContactNumber")
        private String primaryContactNumber;

        @SerializedName("profilepicUrl")
        private String profilePicUrl;

        @SerializedName("email")
        private String email;

        public String getEmail()
        {
            return email;
        }

        public String getFirstName()
        {
            return firstName;
        }

        public String getFullName()
        {
            // Null or empty parts are skipped. First "X" with last "Y" gives "X Y"; first "X"
            // alone gives "X " with a trailing space; last "Y" alone gives "Y"; neither gives "".
            return (TextUtils.isEmpty(firstName) ? "" : (firstName + " ")) +
                    (TextUtils.isEmpty(lastName) ? "" : lastName);
        }

        public String getLastName()
        {
            return lastName;
        }

        public String getPrimaryContactNumber()
        {
            return primaryContactNumber;
        }
    }
}
