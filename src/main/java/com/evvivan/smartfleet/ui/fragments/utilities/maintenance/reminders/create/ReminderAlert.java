/*
 * Gson model of a maintenance reminder alert that screens in this package fill in and serialize as
 * JSON, and that can also be read back from JSON. Nested types mirror the JSON objects: rule sets
 * with their conditions, reminder thresholds, user and vehicle mappings, and a fixed alert type.
 * addVehicle and setUsers turn VehicleRecord and UserLiteRecord objects into mapping entries.
 * RuleSet equality rests on the name alone, so callers can ask whether the alert already tracks a
 * service by name. Every nested type is Serializable, so the whole object graph can go through
 * Java serialization.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create;

import com.evvivan.smartfleet.dbobjects.UserLiteRecord;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a maintenance reminder alert.
 *
 */
public class ReminderAlert implements Serializable {
    @SerializedName("alertName")
    private String alertName;

    /**
     * Gson reads this list from either the "alertToTrackeeMapping" key or the alternate "vehicles"
     * key, but always writes it under "alertToTrackeeMapping".
     */
    @SerializedName(value = "alertToTrackeeMapping", alternate = {"vehicles"})
    private List<VehicleMapping> alertToTrackeeMappings;

    @SerializedName("customerId")
    private int customerId;

    /**
     * The field initializer creates this, so a freshly built alert carries an alertType object
     * without any setter call; a JSON value for the key replaces it on read.
     */
    @SerializedName("alertType")
    private AlertType alertType = new AlertType();

    @SerializedName("alertId")
    private String alertId;

    @SerializedName("ruleSets")
    private List<RuleSet> ruleSets;

    @SerializedName("cc")
    private String cc;

    @SerializedName("emailAdmin")
    private boolean emailAdmin;

    @SerializedName("emailDriver")
    private boolean emailDriver;

    @SerializedName("muted")
    private boolean muted;

    @SerializedName("alertReminders")
    private List<AlertReminder> alertReminders;

    @SerializedName("alertTimeConfigs")
    private String alertTimeConfigs;

    @SerializedName("users")
    private List<UserMapping> users;

    @SerializedName("groups")
    private List<String> groups;

    /**
     * Starts at 1 and no method in this class changes it, so outgoing JSON carries 1 unless the
     * object was read from JSON with another value.
     */
    @SerializedName("mode")
    private int mode = 1;

    /**
     * A named rule set whose equals and hashCode use only name, so two rule sets with the same
     * name but different conditions are equal, and List.contains or a HashSet treats them as one.
     */
    public static class RuleSet implements Serializable {
        @SerializedName("alertId")
        private String alertId;

        @SerializedName("ruleSetId")
        private String ruleSetId;

        @SerializedName("name")
        private String name;

        @SerializedName("ruleConditions")
        private List<RuleCondition> ruleConditions;

        @SerializedName("baseTime")
        private long baseTime;

        @SerializedName("baseTimeStr")
        private String baseTimeStr;

        @SerializedName("operationType")
        private String operationType;

        @SerializedName("milesDriven")
        private Double milesDriven;

        @SerializedName("engineRunTime")
        private Long engineRunTime;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns the list held by the field, or null if none was set; the element type is not
         * checked, so callers cast.
         */
        public List getRuleConditions() {
            return ruleConditions;
        }

        public void setRuleConditions(List ruleConditions) {
            this.ruleConditions = ruleConditions;
        }

        public void setBaseTime(long baseTime) {
            this.baseTime = baseTime;
        }

        public void setOperationType(String operationType) {
            this.operationType = operationType;
        }

        /**
         * Requires a non-null name on this instance, because the final comparison calls
         * name.equals; the match is case-sensitive, so "Oil Change" and "oil change" differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            RuleSet other = (RuleSet) o;
            return name.equals(other.name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    public static class RuleCondition implements Serializable {
        @SerializedName("ruleConditionId")
        private String ruleConditionId;

        @SerializedName("baseValue")
        private String baseValue;

        @SerializedName("conditionType")
        private int conditionType;

        @SerializedName("name")
        private String name;

        @SerializedName("enable")
        private boolean enable;

        @SerializedName("reminderFired")
        private boolean reminderFired;

        @SerializedName("alertFired")
        private boolean alertFired;

        @SerializedName("requiredValue")
        private String requiredValue;

        @SerializedName("overdueStatus")
        private int overdueStatus;

        public void setBaseValue(String baseValue) {
            this.baseValue = baseValue;
        }

        public void setConditionType(int conditionType) {
            this.conditionType = conditionType;
        }

        public int getConditionType() {
            return conditionType;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public void setRequiredValue(String requiredValue) {
            this.requiredValue = requiredValue;
        }

        public String getRequiredValue() {
            return requiredValue;
        }
    }

    /**
     * Instances come from setUsers, which fills only userId; mappingId stays null for mappings
     * built there and is set only when Gson reads one from JSON.
     */
    private static class UserMapping implements Serializable {
        @SerializedName("alertToUserIdMappingForMailId")
        private String mappingId;

        @SerializedName("userId")
        private String userId;

        public UserMapping() {
        }

        public UserMapping(String userId) {
            this.userId = userId;
        }
    }


    /**
     * Reminder thresholds where only days, engineHours and miles have setters; the other fields
     * keep their defaults (0, false or null) unless read from JSON.
     */
    public static class AlertReminder implements Serializable {
        @SerializedName("alertReminderId")
        private String alertReminderId;

        @SerializedName("days")
        private int days;

        @SerializedName("engineHours")
        private int engineHours;

        @SerializedName("miles")
        private double miles;

        @SerializedName("followupDays")
        private int followupDays;

        @SerializedName("followup")
        private boolean followup;

        @SerializedName("thresholdExceed")
        private boolean thresholdExceed;

        @SerializedName("alertsSentCount")
        private int alertsSentCount;

        @SerializedName("lastAlertSent")
        private String lastAlertSent;

        public void setDays(int days) {
            this.days = days;
        }

        public void setEngineHours(int engineHours) {
            this.engineHours = engineHours;
        }

        public void setMiles(double miles) {
            this.miles = miles;
        }
    }

    public static class AlertType implements Serializable {
        @SerializedName("alertTypeId")
        private final int alertTypeId;

        public AlertType() {
            // Every AlertType made by this constructor, including the one ReminderAlert creates
            // for its field, holds 11, and no setter changes it.
            alertTypeId = 11;
        }
    }

    /**
     * addVehicle sets only name and vehicleId, leaving alertId and alertToTrackeeMappingId null.
     */
    private static class VehicleMapping implements Serializable {
        @SerializedName("name")
        private String name;

        @SerializedName("vehicleId")
        private String vehicleId;

        @SerializedName("alertId")
        private String alertId;

        @SerializedName("alertToTrackeeMappingId")
        private String alertToTrackeeMappingId;

        public void setName(String name) {
            this.name = name;
        }

        public void setVehicleId(String vehicleId) {
            this.vehicleId = vehicleId;
        }
    }

    public String getAlertName() {
        return alertName;
    }

    public List getRuleSets() {
        return ruleSets;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }


    public void setRuleSets(List ruleSets) {
        this.ruleSets = ruleSets;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public void setEmailAdmin(boolean emailAdmin) {
        this.emailAdmin = emailAdmin;
    }

    public void setEmailDriver(boolean emailDriver) {
        this.emailDriver = emailDriver;
    }


    /**
     * Returns the name of the first mapped vehicle only, ignoring any others; null comes back when
     * the list is null or empty.
     */
    public String getTrackeeName() {
        if (alertToTrackeeMappings != null && !alertToTrackeeMappings.isEmpty()) {
            return alertToTrackeeMappings.get(0).name;
        }
        return null;
    }

    public void setAlertReminders(List alertReminders) {
        this.alertReminders = alertReminders;
    }

    /**
     * A null argument leaves the existing users untouched, while a non-null one replaces them with
     * a new list holding one UserMapping per record, in order, so an empty argument leaves an
     * empty list. Elements must be UserLiteRecord, or the loop throws ClassCastException.
     */
    public void setUsers(List userLiteRecordList) {
        if (userLiteRecordList != null) {
            users = new ArrayList<>();
            for (UserLiteRecord userLiteRecord : (List<UserLiteRecord>) userLiteRecordList) {
                users.add(new UserMapping(userLiteRecord.userId));
            }
        }
    }

    /**
     * Appends without checking for an existing mapping with the same vehicleId, so adding a
     * vehicle twice puts it in the list twice; the list is created here because it stays null
     * until a vehicle is added or JSON supplies one.
     */
    public void addVehicle(VehicleRecord vehicleRecord) {
        VehicleMapping vehicleMapping = new VehicleMapping();
        vehicleMapping.setName(vehicleRecord.getName());
        vehicleMapping.setVehicleId(vehicleRecord.getId());

        if (alertToTrackeeMappings == null) {
            alertToTrackeeMappings = new ArrayList<>();
        }

        alertToTrackeeMappings.add(vehicleMapping);
    }

}
