/*
 * Holds one tracked unit's state as Gson fills it from JSON, plus a locally set display name and a
 * distance that starts at -1. The color helpers turn the bgColor and color strings into Android
 * color ints, and the text color falls back to a contrast of the background. Identity for equals
 * and hashCode rests only on customerId and trackeeId, while isSameContent compares every field,
 * so callers can tell whether an entry with the same identity has changed. The has* checks decide
 * whether the current or last-known coordinates are usable and whether any name is present.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import android.graphics.Color;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.PopupHelper;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * POJO class for trackee
 */
public class Trackee implements Serializable {
    //region Fields set from JSON

    //from json
    @SerializedName("customerId")
    Long customerId;

    /**
     * Together with customerId this forms the identity used by equals and hashCode; both methods
     * dereference these two fields, so they must be non-null before either is called.
     */
    @SerializedName("trackeeId")
    String trackeeId;

    // from json
    @SerializedName("trackeeName")
    String trackeeName;

    @SerializedName("trackeeTypeId")
    Integer trackeeTypeId;

    @SerializedName("deviceId")
    String deviceId;

    @SerializedName("deviceTypeId")
    Integer deviceTypeId;

    @SerializedName("serialNum")
    String serialNum;

    @SerializedName("userId")
    String userId;

    @SerializedName("firstName")
    String firstName;

    @SerializedName("lastName")
    String lastName;

    @SerializedName("phoneNumber")
    String phoneNumber;

    @SerializedName("email")
    String email;

    @SerializedName("licensePlateNo")
    String licensePlateNo;

    @SerializedName("groupId")
    String groupId;

    @SerializedName("groupName")
    String groupName;

    @SerializedName("assetNo")
    String assetNo;

    @SerializedName("timeZone")
    String timeZone;

    @SerializedName("displayTimeZone")
    String displayTimeZone;

    @SerializedName("offset")
    Long offset;

    @SerializedName("dateAndTime")
    Long dateAndTime;

    @SerializedName("lat")
    Double lat;

    @SerializedName("lng")
    Double lng;

    @SerializedName("cog")
    Integer cog;

    @SerializedName("speed")
    Double speed;

    @SerializedName("fixQuality")
    Integer fixQuality;

    /**
     * The JSON key "stop" is bound to a field with a different name, so a rename has to keep the
     * annotation value as it is.
     */
    @SerializedName("stop")
    Long stopTime;

    @SerializedName("locationStoreId")
    String locationStoreId;

    @SerializedName("idling")
    Integer idling;

    @SerializedName("address")
    String address;

    @SerializedName("bgColor")
    String bgColor;

    @SerializedName("color")
    String color;

    @SerializedName("eventType")
    String eventType;

    @SerializedName("eventName")
    String eventName;

    @SerializedName("overSpeedPeakSpeed")
    Integer overSpeedPeakSpeed;

    @SerializedName("overSpeedAverageSpeed")
    Integer overSpeedAverageSpeed;

    @SerializedName("hardbrakeInitialSpeed")
    Integer hardbrakeInitialSpeed;

    @SerializedName("hardbrakeFinalSpeed")
    Integer hardbrakeFinalSpeed;

    @SerializedName("maxBraking")
    Integer maxBraking;

    @SerializedName("nearestLandmarkId")
    String nearestLandmarkId;

    @SerializedName("nearestLandmarkName")
    String nearestLandmarkName;

    @SerializedName("tripStateId")
    Byte tripStateId;

    @SerializedName("pairingTypeId")
    Integer pairingTypeId;

    @SerializedName("identification")
    String identification;

    @SerializedName("lastTripEndTime")
    Long lastTripEndTime;

    @SerializedName("trackeeTagsNames")
    String trackeeTagsNames;

    @SerializedName("profilepicUrl")
    String profilepicUrl;

    @SerializedName("lastKnownLat")
    Double lastKnownLat;

    @SerializedName("lastKnownLon")
    Double lastKnownLon;

    @SerializedName("lastKnownFixQuality")
    Integer lastKnownFixQuality;

    @SerializedName("lastKnownTime")
    Long lastKnownTime;

    @SerializedName("lastKnownAddress")
    String lastKnownAddress;

    /**
     * Primitive field, so a missing JSON key leaves it false rather than null; isSameContent
     * compares it with != for that reason.
     */
    @SerializedName("storedLocation")
    boolean storedLocation;

    // Set locally
    String displayName;
    //endregion

    double distance = -1;

    //region Null-safe JSON property parsers
    public int parseBgColor() {
        // Black is the result whenever bgColor is null, empty or fails to parse.
        int color = Color.BLACK;
        try {
            if (!StringUtils2.isEmpty(bgColor)) {
                // Expands three-digit shorthand, which Color.parseColor does not accept: "#f0a"
                // becomes "#ff00aa". The expanded string is written back into the field, so later
                // calls and isSameContent see the long form. A short string that does not match
                // the pattern is left unchanged and then fails in parseColor.
                if (bgColor.length() <= 4) {
                    bgColor = bgColor.replaceAll("#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])", "#$1$1$2$2$3$3");
                }
                color = Color.parseColor(bgColor);
            }
        } catch (Exception e) {
            // A parse failure is only logged, with the raw string, and the method still returns
            // black instead of throwing.
            FileLogger.error("LiveMapClusterRenderer", "Error in parsing color : " + bgColor);
        }

        return color;
    }

    public int parseColor() {
        // The contrasting color is computed from the parsed background first, so it is already in
        // place as the result if parsing this.color fails. Unlike bgColor, this field gets no
        // shorthand expansion, so a value such as "#abc" also falls back to the contrasting color.
        int color = PopupHelper.contrastingTextColor(parseBgColor());
        try {
            color = Color.parseColor(this.color);
        } catch (Exception e) {
            // keep the contrasting color when the color is missing or invalid
        }
        return color;
    }
    //endregion

    //region Properties
    public String getTrackeeId() {
        return trackeeId;
    }

    @Override
    public boolean equals(Object o) {
        // Only customerId and trackeeId decide equality, so two snapshots of the same unit at
        // different positions are equal; use isSameContent to detect changed data.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Trackee trackee = (Trackee) o;

        // Throws NullPointerException if this instance has a null customerId or trackeeId; the
        // other object's values may be null and then simply compare unequal.
        if (!customerId.equals(trackee.customerId)) return false;
        return trackeeId.equals(trackee.trackeeId);

    }

    public String getTrackeeName() {
        return trackeeName;
    }

    /**
     * A non-blank, locally set displayName wins. Otherwise the name comes from
     * LiveMapFilter.joinOrDefault with firstName and lastName, passing "--" as the default.
     */
    public String getDisplayName() {
        if (!AppUtils.isBlankString(displayName))
            return displayName;
        else
            return LiveMapFilter.joinOrDefault("--", firstName, lastName);
    }

    /**
     * A field-by-field comparison that goes beyond equals, including the local displayName and
     * distance. Each boxed field counts as equal when both sides are null or when equals holds, so
     * null and a value always differ.
     */
    boolean isSameContent(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Trackee trackee = (Trackee) o;

        if (storedLocation != trackee.storedLocation) return false;
        // Double.compare is used instead of ==, so NaN matches NaN and 0.0 differs from -0.0; the
        // initial -1 only matches another -1.
        if (Double.compare(trackee.distance, distance) != 0) return false;
        if (customerId != null ? !customerId.equals(trackee.customerId) : trackee.customerId != null)
            return false;
        if (trackeeId != null ? !trackeeId.equals(trackee.trackeeId) : trackee.trackeeId != null)
            return false;
        if (trackeeName != null ? !trackeeName.equals(trackee.trackeeName) : trackee.trackeeName != null)
            return false;
        if (trackeeTypeId != null ? !trackeeTypeId.equals(trackee.trackeeTypeId) : trackee.trackeeTypeId != null)
            return false;
        if (deviceId != null ? !deviceId.equals(trackee.deviceId) : trackee.deviceId != null)
            return false;
        if (deviceTypeId != null ? !deviceTypeId.equals(trackee.deviceTypeId) : trackee.deviceTypeId != null)
            return false;
        if (serialNum != null ? !serialNum.equals(trackee.serialNum) : trackee.serialNum != null)
            return false;
        if (userId != null ? !userId.equals(trackee.userId) : trackee.userId != null) return false;
        if (displayName != null ? !displayName.equals(trackee.displayName) : trackee.displayName != null)
            return false;
        if (firstName != null ? !firstName.equals(trackee.firstName) : trackee.firstName != null)
            return false;
        if (lastName != null ? !lastName.equals(trackee.lastName) : trackee.lastName != null)
            return false;
        if (phoneNumber != null ? !phoneNumber.equals(trackee.phoneNumber) : trackee.phoneNumber != null)
            return false;
        if (email != null ? !email.equals(trackee.email) : trackee.email != null) return false;
        if (licensePlateNo != null ? !licensePlateNo.equals(trackee.licensePlateNo) : trackee.licensePlateNo != null)
            return false;
        if (groupId != null ? !groupId.equals(trackee.groupId) : trackee.groupId != null)
            return false;
        if (groupName != null ? !groupName.equals(trackee.groupName) : trackee.groupName != null)
            return false;
        if (assetNo != null ? !assetNo.equals(trackee.assetNo) : trackee.assetNo != null)
            return false;
        if (timeZone != null ? !timeZone.equals(trackee.timeZone) : trackee.timeZone != null)
            return false;
        if (displayTimeZone != null ? !displayTimeZone.equals(trackee.displayTimeZone) : trackee.displayTimeZone != null)
            return false;
        if (offset != null ? !offset.equals(trackee.offset) : trackee.offset != null) return false;
        if (dateAndTime != null ? !dateAndTime.equals(trackee.dateAndTime) : trackee.dateAndTime != null)
            return false;
        if (lat != null ? !lat.equals(trackee.lat) : trackee.lat != null) return false;
        if (lng != null ? !lng.equals(trackee.lng) : trackee.lng != null) return false;
        if (cog != null ? !cog.equals(trackee.cog) : trackee.cog != null) return false;
        if (speed != null ? !speed.equals(trackee.speed) : trackee.speed != null) return false;
        if (fixQuality != null ? !fixQuality.equals(trackee.fixQuality) : trackee.fixQuality != null)
            return false;
        if (stopTime != null ? !stopTime.equals(trackee.stopTime) : trackee.stopTime != null)
            return false;
        if (idling != null ? !idling.equals(trackee.idling) : trackee.idling != null) return false;
        if (locationStoreId != null ? !locationStoreId.equals(trackee.locationStoreId) : trackee.locationStoreId != null)
            return false;
        if (address != null ? !address.equals(trackee.address) : trackee.address != null)
            return false;
        // The stored string is compared, so "#abc" on one side and "#aabbcc" on the other, after
        // parseBgColor has expanded it, count as different even though they are the same color.
        if (bgColor != null ? !bgColor.equals(trackee.bgColor) : trackee.bgColor != null)
            return false;
        if (color != null ? !color.equals(trackee.color) : trackee.color != null) return false;
        if (eventType != null ? !eventType.equals(trackee.eventType) : trackee.eventType != null)
            return false;
        if (eventName != null ? !eventName.equals(trackee.eventName) : trackee.eventName != null)
            return false;
        if (overSpeedPeakSpeed != null ? !overSpeedPeakSpeed.equals(trackee.overSpeedPeakSpeed) : trackee.overSpeedPeakSpeed != null)
            return false;
        if (overSpeedAverageSpeed != null ? !overSpeedAverageSpeed.equals(trackee.overSpeedAverageSpeed) : trackee.overSpeedAverageSpeed != null)
            return false;
        if (hardbrakeInitialSpeed != null ? !hardbrakeInitialSpeed.equals(trackee.hardbrakeInitialSpeed) : trackee.hardbrakeInitialSpeed != null)
            return false;
        if (hardbrakeFinalSpeed != null ? !hardbrakeFinalSpeed.equals(trackee.hardbrakeFinalSpeed) : trackee.hardbrakeFinalSpeed != null)
            return false;
        if (maxBraking != null ? !maxBraking.equals(trackee.maxBraking) : trackee.maxBraking != null)
            return false;
        if (nearestLandmarkId != null ? !nearestLandmarkId.equals(trackee.nearestLandmarkId) : trackee.nearestLandmarkId != null)
            return false;
        if (nearestLandmarkName != null ? !nearestLandmarkName.equals(trackee.nearestLandmarkName) : trackee.nearestLandmarkName != null)
            return false;
        if (tripStateId != null ? !tripStateId.equals(trackee.tripStateId) : trackee.tripStateId != null)
            return false;
        if (pairingTypeId != null ? !pairingTypeId.equals(trackee.pairingTypeId) : trackee.pairingTypeId != null)
            return false;
        if (identification != null ? !identification.equals(trackee.identification) : trackee.identification != null)
            return false;
        if (lastTripEndTime != null ? !lastTripEndTime.equals(trackee.lastTripEndTime) : trackee.lastTripEndTime != null)
            return false;
        if (trackeeTagsNames != null ? !trackeeTagsNames.equals(trackee.trackeeTagsNames) : trackee.trackeeTagsNames != null)
            return false;
        if (profilepicUrl != null ? !profilepicUrl.equals(trackee.profilepicUrl) : trackee.profilepicUrl != null)
            return false;
        if (lastKnownLat != null ? !lastKnownLat.equals(trackee.lastKnownLat) : trackee.lastKnownLat != null)
            return false;
        if (lastKnownLon != null ? !lastKnownLon.equals(trackee.lastKnownLon) : trackee.lastKnownLon != null)
            return false;
        if (lastKnownFixQuality != null ? !lastKnownFixQuality.equals(trackee.lastKnownFixQuality) : trackee.lastKnownFixQuality != null)
            return false;
        if (lastKnownAddress != null ? !lastKnownAddress.equals(trackee.lastKnownAddress) : trackee.lastKnownAddress != null)
            return false;
        // lastKnownTime is checked last, and its result is returned directly rather than through
        // an early false.
        return lastKnownTime != null ? lastKnownTime.equals(trackee.lastKnownTime) : trackee.lastKnownTime == null;

    }

    /**
     * Combines the same two fields as equals, so equal objects hash alike; for example, customerId
     * 5 and trackeeId "a" give 31*5 + "a".hashCode() = 155 + 97 = 252. Like equals, it needs both
     * fields to be non-null.
     */
    @Override
    public int hashCode() {
        int result = customerId.hashCode();
        result = 31 * result + trackeeId.hashCode();
        return result;
    }
    //endregion

    //region Business checks associated with methods

    public boolean hasLastKnownLocation() {
        // The app setting "show.last.known.location", default false, gates the whole check: while
        // it is off, the method returns false even when valid last-known coordinates are present.
        AppSettings appSettings = AppSettings.getInstance();
        if (!appSettings.getBoolean("show.last.known.location", false))
            return false;
        // a fix quality of 2 does not count as a usable location
        return lastKnownLat != null && lastKnownLon != null && lastKnownLat != 0 && lastKnownLon != 0 &&
                (lastKnownFixQuality == null || lastKnownFixQuality != 2);
    }

    /**
     * Same rule as the last-known check, applied to the current position. The null checks come
     * first so that unboxing in the != 0 comparisons cannot throw. An exact zero on either axis
     * counts as no fix: lat 0.0 with lng 36.8 returns false. A missing fixQuality is accepted.
     */
    public boolean hasValidFix() {
        return lat != null && lng != null && lat != 0 && lng != 0 && (fixQuality == null || fixQuality != 2);
    }

    /**
     * True only when displayName, firstName and lastName are all blank; any one non-blank value
     * makes it false. This matches the case in which getDisplayName falls back to its "--"
     * default.
     */
    public boolean hasNoName() {
        return AppUtils.isBlankString(displayName) && AppUtils.isBlankString(firstName) && AppUtils.isBlankString(lastName);
    }

    //endregion
}
