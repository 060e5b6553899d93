/*
 * Finds service locations for a vehicle or near a coordinate and exposes them as ServiceLocation
 * objects. getRequestData picks the query: a non-blank vehicle id is sent alone, and otherwise the
 * latitude and longitude are sent. parseResponse decodes the response's "data" array, or sets the
 * list to null when the response itself is null.
 */
package com.evvivan.smartfleet.communication.commTasks.maintenance.appointments;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GetFirestoneServiceLocationsCommTask extends CommunicationTask
{
    /**
     * The coordinates are used only when vehicleId is blank.
     */
    private final Double lat;
    private final Double lng;
    private final String vehicleId;

    private List<ServiceLocation> serviceLocationList;

    public GetFirestoneServiceLocationsCommTask(String vehicleId, Double lat, Double lng, CommunicationHandler resultHandler)
    {
        super(null, resultHandler);
        this.vehicleId = vehicleId;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public NetworkUtils.ServiceType getServiceType()
    {
        return NetworkUtils.ServiceType.v3;
    }

    @Override
    public String getBaseUrl()
    {
        return CommunicationService.getInstance().getServerUrl();
    }

    @Override
    public int getRequestMethod()
    {
        return 1;
    }

    @Override
    public String getPath()
    {
        return getServiceType().name() + "/serviceAppointment/fireStone/getLocation";
    }

    @Override
    public String getRequestData()
    {
        StringBuilder query = new StringBuilder();

        // The vehicle id takes priority; for example, vehicleId "V1" gives "vehicleId=V1" whatever
        // the coordinates are.
        if (!AppUtils.isBlankString(vehicleId))
        {
            query.append("vehicleId=").append(vehicleId);
        }
        else
        {
            // The longitude goes out under the name "lon"; for example, lat 12.5 and lng 77.25
            // give "lat=12.5&lon=77.25".
            query.append("lat=").append(lat).append("&").append("lon=").append(lng);
        }
        return query.toString();
    }

    @Override
    public void parseResponse(JsonObject responseObj)
    {
        if (responseObj != null)
        {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<ServiceLocation>>()
            {
            }.getType();
            // Expects the response to have a "data" member holding a JSON array of location
            // objects.
            serviceLocationList = gson.fromJson(responseObj.get("data").getAsJsonArray(), type);
        }
        else
        {
            // A null response gives a null list rather than an empty one, so callers of
            // getServiceLocationList must check for null.
            serviceLocationList = null;
        }
    }

    public List getServiceLocationList()
    {
        return serviceLocationList;
    }

    /**
     * One location entry, mapped from the response by the names in its SerializedName annotations;
     * the JSON key locationContactPerson fills contactPerson.
     */
    public static class ServiceLocation implements EscapeObfuscation
    {
        @SerializedName("distance")
        private Integer distance;

        @SerializedName("locationId")
        private String locationId;

        @SerializedName("locationLat")
        private Double locationLat;

        @SerializedName("locationLon")
        private Double locationLon;

        @SerializedName("locationName")
        private String locationName;

        @SerializedName("locationAddress")
        private String locationAddress;

        @SerializedName("locationPhone")
        private String locationPhone;

        @SerializedName("locationFax")
        private String locationFax;

        @SerializedName("locationEmail")
        private String locationEmail;

        @SerializedName("locationContactPerson")
        private String contactPerson;

        public Integer getDistance()
        {
            return distance;
        }

        public String getAddress()
        {
            return locationAddress;
        }

        public String getContactPerson()
        {
            return contactPerson;
        }

        public String getEmail()
        {
            return locationEmail;
        }

        public String getFax()
        {
            return locationFax;
        }

        public String getLocationId()
        {
            return locationId;
        }

        public Double getLat()
        {
            return locationLat;
        }

        public Double getLon()
        {
            return locationLon;
        }

        public String getLocationName()
        {
            return locationName;
        }

        public String getPhone()
        {
            return locationPhone;
        }

        public boolean hasCoordinates()
        {
            // Both coordinates must be present and non-zero, so zero on either axis counts as
            // missing. For example, lat 0.0 with lon 12.5 returns false.
            return locationLat != null && locationLon != null && locationLat != 0 && locationLon != 0;
        }
    }
}
