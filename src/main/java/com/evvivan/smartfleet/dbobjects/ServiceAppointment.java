/*
 * Holds one service appointment as received in JSON, where each field's @SerializedName gives its
 * key, and as stored in the ScheduleServiceHistoryBean SQLite table, keyed by APPT_ID.
 * toContentValues and fromCursor map fields to and from columns, with booleans kept as 1 or 0. The
 * list of services has no column here: getFireStoneServices queries ServiceMapping rows by
 * appointment id on first use. buildServiceTitles flattens that list into one comma-separated
 * string, stores it and saves the record, raising the updating flag that isUpdating reports while
 * it runs. Identity is the appointment id alone, in equals, hashCode and the primary key.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.framework.util.AppPreferences;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import database.DatabaseEntity;
import database.DatabaseManager;

public class ServiceAppointment implements DatabaseEntity, Serializable {

   /**
    * recordId and the other boxed fields stay null when the JSON lacks their key, and
    * toContentValues then writes SQL NULL for them.
    */
   @SerializedName("id")
   private Long recordId;
   @SerializedName("apptId")
   private String apptId;
   @SerializedName("firstName")
   private String firstName;
   @SerializedName("lastName")
   private String lastName;
   @SerializedName("cellPhone")
   private String cellPhone;
   @SerializedName("email")
   private String email;
   @SerializedName("vehicleId")
   private String vehicleId;
   @SerializedName("vehicleTypeId")
   private Integer vehicleTypeId;
   @SerializedName("vehicleName")
   private String vehicleName;
   @SerializedName("vehicleMake")
   private String vehicleMake;
   @SerializedName("vehicleModel")
   private String vehicleModel;
   @SerializedName("vehicleYear")
   private String vehicleYear;
   @SerializedName("odometer")
   private String odometer;
   @SerializedName("vin")
   private String vin;
   @SerializedName("code")
   private String code;
   @SerializedName("description")
   private String description;
   @SerializedName("locationId")
   private String locationId;
   @SerializedName("locationAddress")
   private String locationAddress;
   @SerializedName("locationEmail")
   private String locationEmail;
   @SerializedName("locationFax")
   private String locationFax;
   @SerializedName("locationPhone")
   private String locationPhone;
   @SerializedName("locationContactPerson")
   private String locationContactPerson;
   @SerializedName("locationLat")
   private Double locationLat;
   @SerializedName("locationLon")
   private Double locationLon;
   @SerializedName("driverFirstName")
   private String driverFirstName;
   @SerializedName("driverLastName")
   private String driverLastName;
   @SerializedName("driverEmail")
   private String driverEmail;
   @SerializedName("driverPhoneNumber")
   private String driverPhoneNumber;
   @SerializedName("comments")
   private String comments;
   /**
    * deleted and completed are primitives, so a missing JSON key leaves them false.
    */
   @SerializedName("deleted")
   private boolean deleted;
   @SerializedName("firestoneCustomerId")
   private String firestoneCustomerId;
   @SerializedName("groupId")
   private String groupId;
   @SerializedName("groupName")
   private String groupName;
   @SerializedName("actionUrlLink")
   private String actionUrlLink;
   @SerializedName("employeeId")
   private String employeeId;
   @SerializedName("startTime")
   private Long startTime;
   @SerializedName("startTimeGmt")
   private Long startTimeGmt;
   @SerializedName("timeZone")
   private String timeZone;
   @SerializedName("updatedAt")
   private Long updatedAt;
   @SerializedName("deviceId")
   private String deviceId;
   @SerializedName("completed")
   private boolean completed;
   /**
    * Defaults to 0 when absent; isStatusFive compares it with 5.
    */
   @SerializedName("statusTypeId")
   private int statusTypeId;

   /**
    * Filled from JSON or loaded by getFireStoneServices; toContentValues never writes it.
    */
   @SerializedName("fireStoneServices")
   private List<ServiceMapping> fireStoneServices;

   /**
    * transient keeps the flag out of Java serialization, and volatile lets another thread that
    * calls isUpdating see the change made in buildServiceTitles without locking.
    */
   private transient volatile boolean updating = false;

   /**
    * Derived by buildServiceTitles and stored in SERVICE_TITLES.
    */
   private String serviceTitles;


   public String getVehicleName() {
      return vehicleName;
   }

   public boolean isStatusFive() {
      return statusTypeId==5;
   }

   public boolean isCompleted() {
      return completed;
   }

   public boolean isDeleted() {
      return deleted;
   }

   /**
    * Requires fireStoneServices to be non-null, since the loop reads the field directly rather
    * than through getFireStoneServices; on a record read by fromCursor, call that getter first.
    * Each mapping gets publishUpdate before its title is taken. The finally block lowers the
    * updating flag even if publishUpdate or the save throws.
    */
   public void buildServiceTitles() {
      updating = true;
      try {
         StringBuilder serviceTitleBuilder = new StringBuilder();
         for (ServiceMapping serviceMapping : fireStoneServices) {
            serviceMapping.publishUpdate();
            serviceTitleBuilder.append(serviceMapping.getTitle()).append(", ");
         }

         // drop the trailing separator
         int bLength = serviceTitleBuilder.length();
         // Example: titles Oil and Tires build "Oil, Tires, " of length 12, and deleting 10 to 12
         // leaves "Oil, Tires"; an empty list gives length 0, nothing is deleted, and
         // serviceTitles becomes the empty string.
         if (bLength >= 2) {
            serviceTitleBuilder.delete(bLength - 2, bLength);
         }
         serviceTitles = serviceTitleBuilder.toString();
         // The save runs while updating is still true, so isUpdating reports true throughout it.
         DatabaseManager.getInstance().save(this);
      } finally {
         updating = false;
      }
   }

   public void setCompleted(boolean completed) {
      this.completed = completed;
   }

   /**
    * Booleans become 1 or 0, matching the == 1 tests in fromCursor, and null boxed fields become
    * SQL NULL; the service list is left out.
    */
   @Override
   public ContentValues toContentValues() {
      ContentValues contentValues = new ContentValues();
      contentValues.put("ID", recordId);
      contentValues.put("APPT_ID", apptId);
      contentValues.put("FIRST_NAME", firstName);
      contentValues.put("LAST_NAME", lastName);
      contentValues.put("PHONE_NO", cellPhone);
      contentValues.put("EMAIL", email);
      contentValues.put("VEHICLE_ID", vehicleId);
      contentValues.put("VEHICLE_TYPEP_ID", vehicleTypeId);
      contentValues.put("VEHICLE_NAME", vehicleName);
      contentValues.put("VEHICLE_MAKE", vehicleMake);
      contentValues.put("VEHICLE_MODEL", vehicleModel);
      contentValues.put("VEHICLE_YEAR", vehicleYear);
      contentValues.put("ODOMETER", odometer);
      contentValues.put("VIN", vin);
      contentValues.put("CODE", code);
      contentValues.put("DESCRIPTION", description);
      contentValues.put("LOC_ID", locationId);
      contentValues.put("LOC_ADDRESS", locationAddress);
      contentValues.put("LOC_EMAIL", locationEmail);
      contentValues.put("LOC_FAX", locationFax);
      contentValues.put("LOC_PHONE", locationPhone);
      contentValues.put("LOC_CONTACT_NAME", locationContactPerson);
      contentValues.put("LOC_LAT", locationLat);
      contentValues.put("LOC_LNG", locationLon);
      contentValues.put("DRIVER_FIRST_NAME", driverFirstName);
      contentValues.put("DRIVER_LAST_NAME", driverLastName);
      contentValues.put("DRIVER_EMAIL", driverEmail);
      contentValues.put("DRIVER_PHONE_NO", driverPhoneNumber);
      contentValues.put("COMMENTS", comments);
      contentValues.put("IS_DELETED", deleted ? 1 : 0);
      contentValues.put("FIRESTONE_CUST_ID", firestoneCustomerId);
      contentValues.put("GROUP_ID", groupId);
      contentValues.put("GROUP_NAME", groupName);
      contentValues.put("ACTION_URL", actionUrlLink);
      contentValues.put("SLOT_EMP_ID", employeeId);
      contentValues.put("SLOT_TIMESTAMP", startTime);
      contentValues.put("SLOT_TIMESTAMP_GMT", startTimeGmt);
      contentValues.put("TIMEZONE", timeZone);
      contentValues.put("UPDATED_AT", updatedAt);
      contentValues.put("DEVICE_ID", deviceId);
      contentValues.put("IS_COMPLETED", completed ? 1 : 0);
      contentValues.put("STATUS_TYPE_ID", statusTypeId);
      contentValues.put("SERVICE_TITLES", serviceTitles);
      return contentValues;
   }

   @Override
   public String getCreateTableSql() {
      // NUMBER gives SQLite NUMERIC affinity, so text put into APPT_ID or ODOMETER that looks like
      // a number is stored as a number, and getString then returns SQLite's text form of that
      // number. APPT_ID is NOT NULL, so a record whose apptId is null cannot be saved.
      String sb = "CREATE TABLE IF NOT EXISTS " + getTableName() +
                  " (" +
                  "ID NUMBER, " +
                  "APPT_ID NUMBER NOT NULL, " +
                  "FIRST_NAME TEXT, " +
                  "LAST_NAME TEXT, " +
                  "PHONE_NO TEXT, " +
                  "EMAIL TEXT, " +
                  "VEHICLE_ID TEXT, " +
                  "VEHICLE_TYPEP_ID NUMBER, " +
                  "VEHICLE_NAME TEXT, " +
                  "VEHICLE_MAKE TEXT, " +
                  "VEHICLE_MODEL TEXT, " +
                  "VEHICLE_YEAR TEXT, " +
                  "ODOMETER NUMBER, " +
                  "VIN TEXT, " +
                  "CODE TEXT, " +
                  "DESCRIPTION TEXT, " +
                  "LOC_ID TEXT, " +
                  "LOC_ADDRESS TEXT, " +
                  "LOC_EMAIL TEXT, " +
                  "LOC_FAX TEXT, " +
                  "LOC_PHONE TEXT, " +
                  "LOC_CONTACT_NAME TEXT, " +
                  "LOC_LAT REAL, " +
                  "LOC_LNG REAL, " +
                  "DRIVER_FIRST_NAME TEXT, " +
                  "DRIVER_LAST_NAME TEXT, " +
                  "DRIVER_EMAIL TEXT, " +
                  "DRIVER_PHONE_NO TEXT, " +
                  "COMMENTS TEXT, " +
                  "IS_DELETED NUMBER, " +
                  "FIRESTONE_CUST_ID TEXT, " +
                  "GROUP_ID TEXT, " +
                  "GROUP_NAME TEXT, " +
                  "ACTION_URL TEXT, " +
                  "SLOT_EMP_ID TEXT, " +
                  "SLOT_TIMESTAMP NUMBER, " +
                  "SLOT_TIMESTAMP_GMT NUMBER, " +
                  "TIMEZONE TEXT, " +
                  "UPDATED_AT NUMBER, " +
                  "DEVICE_ID TEXT, " +
                  "IS_COMPLETED NUMBER, " +
                  "STATUS_TYPE_ID NUMBER, " +
                  "SERVICE_TITLES TEXT, " +
                  "PRIMARY KEY (APPT_ID)" +
                  ");";

      return sb;
   }

   @Override
   public ServiceAppointment fromCursor(Cursor cursor) {
      ServiceAppointment scheduledService = new ServiceAppointment();
      // For NULL columns, getLong, getInt and getDouble return 0. A null Long, Integer or Double
      // saved here comes back as 0, not null, but the location's coordinates come back as null.
      // fireStoneServices is not restored; getFireStoneServices loads it when first asked.
      scheduledService.recordId = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
      scheduledService.apptId = cursor.getString(cursor.getColumnIndexOrThrow("APPT_ID"));
      scheduledService.firstName = cursor.getString(cursor.getColumnIndexOrThrow("FIRST_NAME"));
      scheduledService.lastName = cursor.getString(cursor.getColumnIndexOrThrow("LAST_NAME"));
      scheduledService.cellPhone = cursor.getString(cursor.getColumnIndexOrThrow("PHONE_NO"));
      scheduledService.email = cursor.getString(cursor.getColumnIndexOrThrow("EMAIL"));
      scheduledService.vehicleId = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_ID"));
      scheduledService.vehicleTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("VEHICLE_TYPEP_ID"));
      scheduledService.vehicleName = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_NAME"));
      scheduledService.vehicleMake = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_MAKE"));
      scheduledService.vehicleModel = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_MODEL"));
      scheduledService.vehicleYear = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLE_YEAR"));
      scheduledService.odometer = cursor.getString(cursor.getColumnIndexOrThrow("ODOMETER"));
      scheduledService.vin = cursor.getString(cursor.getColumnIndexOrThrow("VIN"));
      scheduledService.code = cursor.getString(cursor.getColumnIndexOrThrow("CODE"));
      scheduledService.description = cursor.getString(cursor.getColumnIndexOrThrow("DESCRIPTION"));
      scheduledService.locationId = cursor.getString(cursor.getColumnIndexOrThrow("LOC_ID"));
      scheduledService.locationAddress = cursor.getString(cursor.getColumnIndexOrThrow("LOC_ADDRESS"));
      scheduledService.locationEmail = cursor.getString(cursor.getColumnIndexOrThrow("LOC_EMAIL"));
      scheduledService.locationFax = cursor.getString(cursor.getColumnIndexOrThrow("LOC_FAX"));
      scheduledService.locationPhone = cursor.getString(cursor.getColumnIndexOrThrow("LOC_PHONE"));
      scheduledService.locationContactPerson = cursor.getString(cursor.getColumnIndexOrThrow("LOC_CONTACT_NAME"));
      scheduledService.locationLat = cursor.isNull(cursor.getColumnIndexOrThrow("LOC_LAT")) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow("LOC_LAT"));
      scheduledService.locationLon = cursor.isNull(cursor.getColumnIndexOrThrow("LOC_LNG")) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow("LOC_LNG"));
      scheduledService.driverFirstName = cursor.getString(cursor.getColumnIndexOrThrow("DRIVER_FIRST_NAME"));
      scheduledService.driverLastName = cursor.getString(cursor.getColumnIndexOrThrow("DRIVER_LAST_NAME"));
      scheduledService.driverEmail = cursor.getString(cursor.getColumnIndexOrThrow("DRIVER_EMAIL"));
      scheduledService.driverPhoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("DRIVER_PHONE_NO"));
      scheduledService.comments = cursor.getString(cursor.getColumnIndexOrThrow("COMMENTS"));
      // Any stored value other than 1, including NULL read as 0, gives false; the same holds for
      // IS_COMPLETED.
      scheduledService.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("IS_DELETED")) == 1;
      scheduledService.firestoneCustomerId = cursor.getString(cursor.getColumnIndexOrThrow("FIRESTONE_CUST_ID"));
      scheduledService.groupId = cursor.getString(cursor.getColumnIndexOrThrow("GROUP_ID"));
      scheduledService.groupName = cursor.getString(cursor.getColumnIndexOrThrow("GROUP_NAME"));
      scheduledService.actionUrlLink = cursor.getString(cursor.getColumnIndexOrThrow("ACTION_URL"));
      scheduledService.employeeId = cursor.getString(cursor.getColumnIndexOrThrow("SLOT_EMP_ID"));
      scheduledService.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("SLOT_TIMESTAMP"));
      scheduledService.startTimeGmt = cursor.getLong(cursor.getColumnIndexOrThrow("SLOT_TIMESTAMP_GMT"));
      scheduledService.timeZone = cursor.getString(cursor.getColumnIndexOrThrow("TIMEZONE"));
      scheduledService.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("UPDATED_AT"));
      scheduledService.deviceId = cursor.getString(cursor.getColumnIndexOrThrow("DEVICE_ID"));
      scheduledService.completed = cursor.getInt(cursor.getColumnIndexOrThrow("IS_COMPLETED")) == 1;
      scheduledService.statusTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("STATUS_TYPE_ID"));
      scheduledService.serviceTitles = cursor.getString(cursor.getColumnIndexOrThrow("SERVICE_TITLES"));
      return scheduledService;
   }

   @Override
   public String getTableName() {
      return "ScheduleServiceHistoryBean";
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // getClass rather than instanceof, so an instance of a subclass is never equal to a plain
      // ServiceAppointment.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }

      ServiceAppointment serviceAppointment = (ServiceAppointment) o;
      return apptId.equals(serviceAppointment.apptId);
   }

   /**
    * True only while buildServiceTitles runs, from its first step until its finally block.
    */
   @Override
   public boolean isUpdating() {
      return updating;
   }

   @Override
   public int hashCode() {
      // Works out to 32 times the id's hash, so equal apptIds give equal hashes, as equals
      // requires; an id hashing to 3 gives 96, and large hashes wrap as int arithmetic does.
      return 31 * apptId.hashCode() + apptId.hashCode();
   }

   @Override
   public Object[] getPrimaryKeyValues() {
      // Must stay in step with getPrimaryKeyColumns and the PRIMARY KEY clause in
      // getCreateTableSql.
      return new Object[]{apptId};
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Only upgrades from a version below 54 act: the table is dropped with all its rows,
      // recreated from getCreateTableSql, and the preference
      // app.schedule.service.history.sync.time is set to 0. From 54 on, the existing table is kept
      // as it is.
      if (oldVersion < 54) {
         db.execSQL("DROP TABLE IF EXISTS ScheduleServiceHistoryBean");
         db.execSQL(getCreateTableSql());
         AppPreferences.getInstance().putLong("app.schedule.service.history.sync.time", 0L);
      }
   }

   @Override
   public String[] getPrimaryKeyColumns() {
      return new String[]{"APPT_ID"};
   }

   public String getApptId() {
      return apptId;
   }

   public String getDriverPhoneNumber() {
      return driverPhoneNumber;
   }

   /**
    * The raw List holds ServiceMapping rows for this appointment, ordered RECOMMENDED DESC.
    */
   public List getFireStoneServices() {
      // The query runs only while the field is null; once a list is cached, later changes to the
      // ServiceMapping rows are not seen through this instance.
      if (fireStoneServices == null) {
         // quotes are doubled so the id stays a single SQL literal
         String escapedApptId = apptId == null ? null : apptId.replace("'", "''");
         // An id a'b becomes the literal 'a''b'; a null apptId puts the word null between the
         // quotes.
         fireStoneServices = DatabaseManager.getInstance().query(ServiceMapping.class, "APPT_ID = " + "'" + escapedApptId + "'", "RECOMMENDED DESC");
      }
      return fireStoneServices;
   }

   /**
    * Null parts become empty strings and the result is trimmed: first name Ann with a null last
    * name gives "Ann " and then "Ann", and two null parts give the empty string.
    */
   public String getDriverFullName() {
      return new StringBuilder().append(driverFirstName == null ? "" : driverFirstName).append(" ").append(
         driverLastName == null ? "" : driverLastName).toString().trim();
   }

   /**
    * Same rule as getDriverFullName, applied to firstName and lastName.
    */
   public String getCustomerFullName() {
      return new StringBuilder().append(firstName == null ? "" : firstName).append(" ").append(
         lastName == null ? "" : lastName).toString().trim();
   }

   public String getGroupName() {
      return groupName;
   }

   public String getLocationAddress() {
      return locationAddress;
   }

   /**
    * Null when the JSON had no value, or when LOC_LAT was NULL in the row that fromCursor read.
    */
   public Double getLocationLat() {
      return locationLat;
   }

   public Double getLocationLon() {
      return locationLon;
   }

   public String getLocationPhone() {
      return locationPhone;
   }

   public String getServiceTitles() {
      return serviceTitles;
   }

   public Long getStartTime() {
      return startTime;
   }

   public Long getStartTimeGmt() {
      return startTimeGmt;
   }

   public String getTimeZone() {
      return timeZone;
   }

   public Long getUpdatedAt() {
      return updatedAt;
   }

   public String getAppointmentId() {
      return getApptId();
   }

   /**
    * The time (ms, GMT) of the booked slot; 0 when unknown.
    */
   public long getSlotTimestamp() {
      // The check is needed because unboxing a null Long would throw NullPointerException.
      return startTimeGmt == null ? 0 : startTimeGmt;
   }
}
