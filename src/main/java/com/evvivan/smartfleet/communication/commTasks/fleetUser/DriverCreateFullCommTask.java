/*
 * Builds the full driver-creation body from a UserInfo and posts it as raw JSON to
 * v3/drivers/create.json on the fleet web service. The body covers identity, license, tags,
 * documents and an optional nested userDetails object. Most optional fields are added only when
 * they are non-null or non-blank, so the server sees them as absent rather than empty. The
 * credential sent depends on the stored login method: a password for email login, a pin for pin
 * login. Dates go out as UTC year-month-day strings, and the reply is not parsed.
 */
package com.evvivan.smartfleet.communication.commTasks.fleetUser;

import org.joda.time.DateTime;
import app.BaseApplication;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.LoginMethod;
import com.evvivan.smartfleet.utility.UserType;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.joda.time.DateTimeZone;

import java.util.Locale;

public class DriverCreateFullCommTask extends CommunicationTask {

    // Input params
    private final UserInfo fleetUser;
    /**
     * When true, userDetails is sent as JSON null even if the user has details.
     */
    private boolean ignoreDriverAdditionalInfo;

    public DriverCreateFullCommTask(UserInfo fleetUser, boolean ignoreDriverAdditionalInfo, CommunicationHandler handler) {
        super(null, handler);
        this.fleetUser = fleetUser;
        this.ignoreDriverAdditionalInfo = ignoreDriverAdditionalInfo;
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
        return getResponseType().name() + "/drivers/create.json";
    }

    @Override
    public boolean usesRawBody() {
        return true;
    }

    @Override
    public String getPayload() {
        final Gson gson = new Gson();
        final JsonObject obj = new JsonObject();

        obj.addProperty("firstName", fleetUser.getFirstName());
        obj.addProperty("lastName", fleetUser.getLastName());
        obj.addProperty("roleId", fleetUser.getRoleId());
        obj.addProperty("timeZone", fleetUser.getTimeZone());

        // The type id is mapped through UserType to a string resource. The resolved text is
        // lowercased to form userTypeName, so the value follows that resource's wording.
        int type = UserType.fromId(fleetUser.getUserTypeId()).getTextResId();
        obj.addProperty("userTypeName", BaseApplication.getAppContext().getString(type).toLowerCase());

        // Unlike the basic create task, userName here is always the username and never the email.
        obj.addProperty("userName", fleetUser.getUserName());

        // As in the basic task, the number is sent only when it is longer than 11 characters, and
        // it must be non-null.
        if (fleetUser.getPrimaryContactNumber().length() > 11) {
            obj.addProperty("primaryContactNumber", fleetUser.getPrimaryContactNumber());
        }

        if (!AppUtils.isBlankString(fleetUser.getEmail())) {
            obj.addProperty("email", fleetUser.getEmail());
        }

        if (!AppUtils.isBlankString(fleetUser.getLicenseNumber())) {
            obj.addProperty("licenseNumber", fleetUser.getLicenseNumber());
        }

        if (!AppUtils.isBlankString(fleetUser.getVehicleId())) {
            obj.addProperty("vehicleId", fleetUser.getVehicleId());
        }

        if (!AppUtils.isBlankString(fleetUser.getEmployeeId())) {
            obj.addProperty("employeeId", fleetUser.getEmployeeId());
        }

        if (fleetUser.getServiceHour() != null) {
            obj.addProperty("serviceHour", fleetUser.getServiceHour());
        }

        if (fleetUser.getLicenseIssuedDate() != null) {
            // The date is converted in UTC so the calendar day does not shift with the device's
            // time zone.
            DateTime licenseIssuedDate = new DateTime(fleetUser.getLicenseIssuedDate(), DateTimeZone.UTC);
            obj.addProperty("licenseIssuedDate", licenseIssuedDate.toString("YYYY-MM-dd", Locale.US));
        }

        if (fleetUser.getLicenseExpiry() != null) {
            DateTime licenseExpiryDate = new DateTime(fleetUser.getLicenseExpiry(), DateTimeZone.UTC);
            obj.addProperty("licenseExpiry", licenseExpiryDate.toString("YYYY-MM-dd", Locale.US));
        }

        if (!AppUtils.isBlankString(fleetUser.getLicenseIssuedState())) {
            obj.addProperty("licenseIssuedState", fleetUser.getLicenseIssuedState());
        }

        // Login methods other than EMAIL and PIN send neither a password nor a pin.
        LoginMethod method = UserManager.getLoginMethod(LoginMethod.UNKNOWN);
        if (method == LoginMethod.EMAIL) {
            // Under email login a blank password is left out. Under pin login the pin is sent as
            // is, and a null pin becomes JSON null.
            if (!AppUtils.isBlankString(fleetUser.getPassword())) {
                obj.addProperty("password", fleetUser.getPassword());
            }
        } else if (method == LoginMethod.PIN) {
            obj.addProperty("pin", fleetUser.getPin());
        }

        // Tag ids and tag names are each copied into a JSON array. A null or empty list adds no
        // key. Each element must be a String, because JsonStringAdder casts it.
        if (fleetUser.getUserTagsAssociated() != null && fleetUser.getUserTagsAssociated().size() > 0) {
            final JsonArray array = new JsonArray();
            fleetUser.getUserTagsAssociated().stream().forEach(new JsonStringAdder(array));
            obj.add("userTagsAssociated", array);
        }

        if (fleetUser.getUserTagsNames() != null && fleetUser.getUserTagsNames().size() > 0) {
            final JsonArray array = new JsonArray();
            fleetUser.getUserTagsNames().stream().forEach(new JsonStringAdder(array));
            obj.add("userTagsNames", array);
        }

        if (!AppUtils.isBlankString(fleetUser.getProfilepicUrl())) {
            obj.addProperty("profilePicURLS3", fleetUser.getProfilepicUrl());
        }

        // The documents and the userDocUploadedS3 flag go together: the flag is sent, as true,
        // only when documents are present.
        if (!AppUtils.isBlankString(fleetUser.getUserDocs())) {
            obj.addProperty("uploadedDocs", fleetUser.getUserDocs());
            obj.addProperty("userDocUploadedS3", true);
        }

        final UserInfo.UserDetails userDetails = fleetUser.getUserDetails();

        JsonObject userDetailObj = null;
        // Details are built only when the user has a UserDetails object and the caller has not
        // asked to skip them. The values are read from fleetUser's own getters, not from
        // userDetails.
        if (userDetails != null && !ignoreDriverAdditionalInfo) {

            userDetailObj = new JsonObject();
            if (fleetUser.getAge() != null) {
                userDetailObj.addProperty("age", fleetUser.getAge());
            }

            if (fleetUser.getDateOfBirth() != null) {
                // These fields are epoch milliseconds read in UTC. For example, 0 becomes
                // 1970-01-01 on every device.
                DateTime dateOfBirth = new DateTime(fleetUser.getDateOfBirth().longValue(), DateTimeZone.UTC);
                userDetailObj.addProperty("dateOfBirth", dateOfBirth.toString("YYYY-MM-dd", Locale.US));
            }

            if (fleetUser.getBadgeValidityDate() != null) {
                DateTime badgeValidityDate = new DateTime(fleetUser.getBadgeValidityDate().longValue(), DateTimeZone.UTC);
                userDetailObj.addProperty("badgeValidityDate", badgeValidityDate.toString("YYYY-MM-dd", Locale.US));
            }

            if (fleetUser.getJoinedDate() != null) {
                DateTime joinedDate = new DateTime(fleetUser.getJoinedDate().longValue(), DateTimeZone.UTC);
                userDetailObj.addProperty("joinedDate", joinedDate.toString("YYYY-MM-dd", Locale.US));
            }

            if (fleetUser.getResignedDate() != null) {
                DateTime resignedDate = new DateTime(fleetUser.getResignedDate().longValue(), DateTimeZone.UTC);
                userDetailObj.addProperty("resignedDate", resignedDate.toString("YYYY-MM-dd", Locale.US));
            }

            if (fleetUser.getPoliceVerifiedDate() != null) {
                DateTime policeVerifiedDate = new DateTime(fleetUser.getPoliceVerifiedDate().longValue(), DateTimeZone.UTC);
                userDetailObj.addProperty("policeVerifiedDate", policeVerifiedDate.toString("YYYY-MM-dd", Locale.US));
            }

            if (fleetUser.getDdcDate() != null) {
                DateTime ddcDate = new DateTime(fleetUser.getDdcDate().longValue(), DateTimeZone.UTC);
                userDetailObj.addProperty("ddcDate", ddcDate.toString("YYYY-MM-dd", Locale.US));
            }

            if (!AppUtils.isBlankString(fleetUser.getBloodGroup())) {
                userDetailObj.addProperty("bloodGroup", fleetUser.getBloodGroup());
            }

            if (!AppUtils.isBlankString(fleetUser.getBadgeNumber())) {
                userDetailObj.addProperty("badgeNumber", fleetUser.getBadgeNumber());
            }

            if (fleetUser.getTotalExperience() != null) {
                userDetailObj.addProperty("totalExperience", fleetUser.getTotalExperience());
            }

            if (!AppUtils.isBlankString(fleetUser.getSafetyTrainings())) {
                userDetailObj.addProperty("safetyTrainings", fleetUser.getSafetyTrainings());
            }

            if (!AppUtils.isBlankString(fleetUser.getStatus())) {
                userDetailObj.addProperty("status", fleetUser.getStatus());
            }

            if (fleetUser.getMedicalTestStatus() != null) {
                userDetailObj.addProperty("medicalTestStatus", fleetUser.getMedicalTestStatus());
            }
        }

        // A missing or empty details object is sent as an explicit JSON null. Otherwise its tree
        // form is nested under userDetails.
        obj.add("userDetails", (userDetailObj == null || userDetailObj.isEmpty()) ? null : gson.toJsonTree(userDetailObj));

        // Credentials are kept out of the log
        final JsonObject logObj = obj.deepCopy();
        // Both credential keys are stripped from the log copy whichever login method was used,
        // while the returned body keeps them.
        logObj.remove("password");
        logObj.remove("pin");
        FileLogger.error("FleetUserCreateCommTask", "Payload is : " + logObj);

        return obj.toString();
    }

    @Override
    public void parseResponse(JsonObject nwData) {
    }
}
