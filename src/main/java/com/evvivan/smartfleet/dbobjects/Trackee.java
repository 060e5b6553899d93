/*
 * Models a tracked vehicle or asset in three forms: Gson JSON, a database row and a Serializable
 * object. For the database row, fillContentValues, populateFromCursor and the column list of
 * getTableColumnsSql must agree on column names, so a new persisted field has to be added to all
 * three. Icons come either from an explicit iconUrl or from a name looked up in the built-in
 * table, which resolveIconUrl and getVehicleIcons both read; getVehicleIcons also merges in custom
 * icons stored in the Vehicle and Asset tables. Equality and hashing rest on trackeeId alone.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.annotations.SerializedName;

import database.DatabaseManager;
import java.util.Objects;
import app.fetch.SelectorItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Trackee implements Serializable, TrackeeRecord {
    /**
     * Built-in icons keyed by upper-case name; each path is relative to the fleet web URL
     * (relative = true), and FORKLIFT reuses the loader image.
     */
    private static final HashMap<String, VehicleIcon> BUILTIN_ICONS = new HashMap<>();

    static {
        BUILTIN_ICONS.put("BACKHOE", new VehicleIcon("Backhoe", "/images/admin/vehicle-icons/Backhoe.png", true));
        BUILTIN_ICONS.put("HEAVY DUTY TRUCK", new VehicleIcon("Heavy duty truck", "/images/admin/vehicle-icons/heavy duty.png", true));
        BUILTIN_ICONS.put("LIGHT DUTY TRUCK", new VehicleIcon("Light duty truck", "/images/admin/vehicle-icons/light duty truck.png", true));
        BUILTIN_ICONS.put("LOADERS", new VehicleIcon("Loaders", "/images/admin/vehicle-icons/Loader.png", true));
        BUILTIN_ICONS.put("SUV", new VehicleIcon("SUV", "/images/admin/vehicle-icons/SUV.png", true));
        BUILTIN_ICONS.put("FORKLIFT", new VehicleIcon("Forklift", "/images/admin/vehicle-icons/Loader.png", true));
        BUILTIN_ICONS.put("DOT", new VehicleIcon("Dot", "/images/circle_grey.png", true));
    }

    /**
     * When reading JSON, Gson accepts either "trackeeId" or "id" for this field; when writing, it
     * uses "trackeeId".
     */
    @SerializedName(alternate = {"id"}, value = "trackeeId")
    protected String trackeeId;

    @SerializedName("name")
    protected String trackeeName;

    @SerializedName("make")
    protected String make;

    @SerializedName("model")
    protected String model;

    @SerializedName("year")
    protected String year;

    @SerializedName("licensePlateNo")
    protected String licensePlateNo;

    @SerializedName("groupName")
    protected String groupName;

    @SerializedName("groupId")
    protected String groupId;

    @SerializedName("assetno")
    protected String assetNo;

    @SerializedName("trackeeTypeId")
    protected Integer trackeeTypeId;

    @SerializedName("deviceId")
    public String deviceId;

    @SerializedName("initialEngineRuntime")
    protected int initialEngineRuntime;

    @SerializedName("engineRunTime")
    protected int engineRunTime;

    @SerializedName("identification")
    protected String identification;

    @SerializedName("color")
    protected String color;

    @SerializedName("bgColor")
    protected String bgColor;

    @SerializedName("imei")
    protected String imei;

    @SerializedName("lastContactDate")
    public Long lastContactDate;

    @SerializedName("deletedTrackee")
    public boolean deletedTrackee;

    @SerializedName("iconName")
    public String iconName;

    @SerializedName("iconUrl")
    public String iconUrl;

    /**
     * transient keeps the cached path and bitmap out of both Java serialization and Gson output,
     * so both are null on a deserialized copy.
     */
    public transient String cachedIconPath;
    public transient Bitmap iconBitmap;
    /**
     * With no SerializedName here, Gson uses the field names displayLabel and secondaryLabel;
     * fillContentValues stores neither of them.
     */
    public String displayLabel;

    public String secondaryLabel;

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getColor() {
        return color;
    }

    public String getTrackeeId() {
        return trackeeId;
    }

    public String getTrackeeName() {
        return trackeeName;
    }

    // The screens read the id, name and type under these names.

    public String getId() {
        return trackeeId;
    }

    public String getVehicleId() {
        return trackeeId;
    }

    public String getName() {
        return trackeeName;
    }

    public Integer getTrackeeType() {
        return trackeeTypeId;
    }

    public Integer getType() {
        return trackeeTypeId;
    }

    public Integer getTrackeeTypeId() {
        return trackeeTypeId;
    }

    public String getYear() {
        return year;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public void setAssetNo(String assetNo) {
        this.assetNo = assetNo;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * Writes every persisted field under its column name; a null lastContactDate is stored as
     * NULL, and the int engine counters are boxed to Integer.
     */
    protected void fillContentValues(ContentValues contentValues) {
        contentValues.put("TRACKEE_ID", trackeeId);
        contentValues.put("TRACKEE_NAME", trackeeName);
        contentValues.put("MAKE", make);
        contentValues.put("MODEL", model);
        contentValues.put("YEAR", year);
        contentValues.put("LICENSE_PLATE", licensePlateNo);
        contentValues.put("GROUP_NAME", groupName);
        contentValues.put("GROUP_ID", groupId);
        contentValues.put("ASSET_NUMBER", assetNo);
        contentValues.put("TRACKEE_TYPE_ID", trackeeTypeId);
        contentValues.put("DEVICE_ID", deviceId);
        contentValues.put("INITIAL_ENGINE_HOURS", initialEngineRuntime);
        contentValues.put("CURRENT_ENGINE_HOURS", engineRunTime);
        contentValues.put("ASSET_IDENTIFICATION", identification);
        contentValues.put("COLOR_CODE", color);
        contentValues.put("BG_COLOR_CODE", bgColor);
        contentValues.put("IMEI", imei);
        contentValues.put("LAST_CONTACT_TIME", lastContactDate);
        contentValues.put("ICON_NAME", iconName);
        contentValues.put("ICON_URL", iconUrl);
    }

    /**
     * Fills the given instance rather than this one, so one Trackee can load rows into new
     * objects. LAST_CONTACT_TIME is checked with isNull first so an empty column leaves
     * lastContactDate null instead of turning it into 0.
     */
    protected void populateFromCursor(final Trackee trackee, Cursor cursor) {
        trackee.trackeeId = cursor.getString(cursor.getColumnIndexOrThrow("TRACKEE_ID"));
        trackee.trackeeName = cursor.getString(cursor.getColumnIndexOrThrow("TRACKEE_NAME"));
        trackee.make = cursor.getString(cursor.getColumnIndexOrThrow("MAKE"));
        trackee.model = cursor.getString(cursor.getColumnIndexOrThrow("MODEL"));
        trackee.year = cursor.getString(cursor.getColumnIndexOrThrow("YEAR"));
        trackee.licensePlateNo = cursor.getString(cursor.getColumnIndexOrThrow("LICENSE_PLATE"));
        trackee.groupName = cursor.getString(cursor.getColumnIndexOrThrow("GROUP_NAME"));
        trackee.groupId = cursor.getString(cursor.getColumnIndexOrThrow("GROUP_ID"));
        trackee.assetNo = cursor.getString(cursor.getColumnIndexOrThrow("ASSET_NUMBER"));
        trackee.trackeeTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("TRACKEE_TYPE_ID"));
        trackee.deviceId = cursor.getString(cursor.getColumnIndexOrThrow("DEVICE_ID"));
        trackee.initialEngineRuntime = cursor.getInt(cursor.getColumnIndexOrThrow("INITIAL_ENGINE_HOURS"));
        trackee.engineRunTime = cursor.getInt(cursor.getColumnIndexOrThrow("CURRENT_ENGINE_HOURS"));
        trackee.identification = cursor.getString(cursor.getColumnIndexOrThrow("ASSET_IDENTIFICATION"));
        trackee.color = cursor.getString(cursor.getColumnIndexOrThrow("COLOR_CODE"));
        trackee.bgColor = cursor.getString(cursor.getColumnIndexOrThrow("BG_COLOR_CODE"));
        trackee.imei = cursor.getString(cursor.getColumnIndexOrThrow("IMEI"));
        trackee.lastContactDate = cursor.isNull(cursor.getColumnIndexOrThrow("LAST_CONTACT_TIME")) ? null : cursor.getLong(cursor.getColumnIndexOrThrow("LAST_CONTACT_TIME"));
        trackee.iconName = cursor.getString(cursor.getColumnIndexOrThrow("ICON_NAME"));
        trackee.iconUrl = cursor.getString(cursor.getColumnIndexOrThrow("ICON_URL"));

    }

    public void setEngineRunTime(int engineRunTime) {
        this.engineRunTime = engineRunTime;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setInitialEngineRuntime(int initialEngineRuntime) {
        this.initialEngineRuntime = initialEngineRuntime;
    }

    public void setLicensePlateNo(String licensePlateNo) {
        this.licensePlateNo = licensePlateNo;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setTrackeeId(String trackeeId) {
        this.trackeeId = trackeeId;
    }

    public void setTrackeeName(String trackeeName) {
        this.trackeeName = trackeeName;
    }

    public void setTrackeeTypeId(Integer trackeeTypeId) {
        this.trackeeTypeId = trackeeTypeId;
    }

    public void setYear(String year) {
        this.year = year;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Trackee trackee = (Trackee) o;

        // Only trackeeId is compared, so two objects with the same id but different names or icons
        // are equal. A subclass instance never equals a plain Trackee, because the classes are
        // compared exactly.
        return trackeeId.equals(trackee.trackeeId);
    }

    @Override
    public int hashCode() {
        return trackeeId.hashCode();
    }

    public String getIdentification() {
        return identification;
    }

    public String getAssetNo() {
        return assetNo;
    }

    public String getBgColor() {
        return bgColor;
    }

    /**
     * Returns only the column definitions, each followed by ", " including the last, so a caller
     * has to append a further clause such as a primary key, plus the closing parenthesis, to form
     * a CREATE TABLE statement. TRACKEE_ID and TRACKEE_NAME are NOT NULL, so a row without a name
     * fails to insert.
     */
    protected String getTableColumnsSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("TRACKEE_ID").append(" TEXT NOT NULL, ")
                .append("TRACKEE_NAME").append(" TEXT NOT NULL, ")
                .append("MAKE").append(" TEXT, ")
                .append("MODEL").append(" TEXT, ")
                .append("YEAR").append(" TEXT, ")
                .append("LICENSE_PLATE").append(" TEXT, ")
                .append("GROUP_NAME").append(" TEXT, ")
                .append("GROUP_ID").append(" TEXT, ")
                .append("DEVICE_ID").append(" TEXT, ")
                .append("ASSET_NUMBER").append(" TEXT, ")
                .append("TRACKEE_TYPE_ID").append(" INTEGER, ")
                .append("INITIAL_ENGINE_HOURS").append(" INTEGER, ")
                .append("CURRENT_ENGINE_HOURS").append(" INTEGER, ")
                .append("ASSET_IDENTIFICATION").append(" TEXT, ")
                .append("COLOR_CODE").append(" TEXT, ")
                .append("BG_COLOR_CODE").append(" TEXT, ")
                .append("IMEI").append(" TEXT, ")
                .append("LAST_CONTACT_TIME").append(" NUMBER, ")
                .append("ICON_NAME").append(" TEXT, ")
                .append("ICON_URL").append(" TEXT, ");
        return sb.toString();
    }

    /**
     * Boxes the int field, so this never returns null; it is 0 when nothing was set.
     */
    public Integer getEngineRunTime() {
        return engineRunTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * An explicit iconUrl wins; otherwise the name is upper-cased and matched against the
     * built-ins, and the match's relative path is appended to the fleet web URL. For iconName
     * "suv", the key "SUV" gives the fleet web URL followed by
     * "/images/admin/vehicle-icons/SUV.png". A blank or unknown name returns null.
     */
    public String resolveIconUrl() {
        if (!Utils.isBlankString(iconUrl)) {
            return iconUrl;
        }

        // Locale.US keeps the upper-casing independent of the device language, so a name such as
        // "backhoe" maps to its key "BACKHOE" in every locale.
        if (!Utils.isBlankString(iconName) && BUILTIN_ICONS.containsKey(iconName.toUpperCase(Locale.US))) {
            VehicleIcon icon = BUILTIN_ICONS.get(iconName.toUpperCase(Locale.US));
            if (icon == null) {
                return null;
            }
            return CommunicationService.getInstance().getFleetWebUrl() + icon.getIconPath();
        }
        return null;
    }

    @Override
    public String toString() {
        return trackeeName;
    }

    public String getIconName() {
        return iconName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImei() {
        return imei;
    }

    /**
     * Same boxing as getEngineRunTime, so this is never null.
     */
    public Integer getInitialEngineRuntime() {
        return initialEngineRuntime;
    }

    public Long getLastContactDate() {
        return lastContactDate;
    }

    public String getLicensePlateNo() {
        return licensePlateNo;
    }

    /**
     * Starts with the built-in icons in HashMap order, then appends custom icons from Vehicle rows
     * and then Asset rows whose name and URL are both set. A custom icon is skipped when contains
     * finds one whose name compares equal under VehicleIcon.equals, so for duplicate names the
     * first entry seen is kept. Custom icons are marked non-relative, so their stored ICON_URL is
     * used as given.
     */
    public static List<VehicleIcon> getVehicleIcons() {
        List<VehicleIcon> vehicleIconList = new ArrayList<>(BUILTIN_ICONS.values());
        // Each query runs in its own try-with-resources, so the cursor is closed, and a failure
        // here is logged without stopping the Asset query; icons already added stay in the list.
        try (Cursor cursor = DatabaseManager.getInstance().rawQuery("SELECT ICON_NAME, ICON_URL FROM Vehicle WHERE ICON_NAME IS NOT NULL AND ICON_URL IS NOT NULL")) {
            // A null cursor, or one with no rows, skips the loop.
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    VehicleIcon vehicleIcon = new VehicleIcon(cursor.getString(0), cursor.getString(1), false);
                    if (!vehicleIconList.contains(vehicleIcon)) {
                        vehicleIconList.add(vehicleIcon);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            FileLogger.error("Trackee", "Error loading custom icon from vehicle.");
        }

        try (Cursor cursor = DatabaseManager.getInstance().rawQuery("SELECT ICON_NAME, ICON_URL FROM Asset WHERE ICON_NAME IS NOT NULL AND ICON_URL IS NOT NULL")) {
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    VehicleIcon vehicleIcon = new VehicleIcon(cursor.getString(0), cursor.getString(1), false);
                    if (!vehicleIconList.contains(vehicleIcon)) {
                        vehicleIconList.add(vehicleIcon);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            FileLogger.error("Trackee", "Error loading custom icon from asset.");
        }

        return vehicleIconList;
    }


    /**
     * An icon choice for a selector: a display name, a path, and whether that path is relative to
     * the fleet web URL (built-ins) or complete as stored (custom icons).
     */
    public static class VehicleIcon extends SelectorItem {

        private String iconName;
        private String iconPath;
        private boolean relative;
        /**
         * Left at 0 by the three-argument constructor; only the four-argument one sets it.
         */
        private int sortOrder;

        public VehicleIcon(String iconName, String iconPath, boolean relative) {
            this.iconName = iconName;
            this.iconPath = iconPath;
            this.relative = relative;
        }

        public VehicleIcon(String iconName, String iconPath, boolean relative, int sortOrder) {
            this.iconName = iconName;
            this.iconPath = iconPath;
            this.relative = relative;
            this.sortOrder = sortOrder;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            VehicleIcon that = (VehicleIcon) o;
            // Names are compared after UiUtils.titleCase, so spellings that title-case alike count
            // as the same icon; the path and the relative flag are ignored.
            return Objects.equals(UiUtils.titleCase(iconName), UiUtils.titleCase(that.iconName));
        }

        @Override
        public int hashCode() {
            return iconName != null ? iconName.hashCode() : 0;
        }

        /**
         * Returns the full image location: relative paths get the fleet web URL prepended, and
         * custom ones are returned as stored. For the built-in SUV this is the base URL plus
         * "/images/admin/vehicle-icons/SUV.png".
         */
        @Override
        public String getTitle() {
            if (relative) {
                return CommunicationService.getInstance().getFleetWebUrl() + iconPath;
            } else {
                return iconPath;
            }
        }

        @Override
        public String getDescription() {
            // Built-in names are passed through UiUtils.titleCase; custom names are shown exactly
            // as stored.
            return relative? UiUtils.titleCase(getIconName()) : getIconName();
        }

        public String getIconName() {
            return iconName;
        }

        public String getIconPath() {
            return iconPath;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public boolean isRelative() {
            return relative;
        }
    }



}
