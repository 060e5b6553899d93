/*
 * Maps one document of tracking data (device, vehicle, driver, position and last event) onto
 * public fields, then turns it into a Trackee for the live map. The fields and their @PropertyName
 * keys fit Firestore's object mapping, and nested location maps are read into LocationObject.
 * getLiveMapDataBean first asks getEventName for a readable event label and returns null when none
 * can be found. Otherwise it copies a chosen set of fields across, renaming several, converting
 * Firestore Timestamps to epoch milliseconds and turning the tripState text into a numeric
 * tripStateId. Beyond its fields the bean holds no state, so the conversion can run more than once
 * on one instance with the same result.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import com.google.firebase.firestore.IgnoreExtraProperties;
import androidx.annotation.Keep;

import com.evvivan.smartfleet.utility.Utils;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.PropertyName;
@IgnoreExtraProperties
@Keep
public class FirebaseDataBean {

    @PropertyName("address")
    public String address;
    /**
     * Primitive boolean, int and float fields fall back to false or 0 when their key is missing,
     * so a missing key looks the same as a real false or zero. The boxed Integer, Long and Double
     * fields stay null instead, which getLiveMapDataBean passes through as null.
     */
    @PropertyName("airFilterClog")
    public boolean airFilterClog;
    @PropertyName("altitude")
    public Double altitude;
    @PropertyName("assetEngineHourType")
    public int assetEngineHourType;
    @PropertyName("assetNo")
    public String assetNo;
    @PropertyName("averageSpeed")
    public Integer averageSpeed;
    @PropertyName("badgeAccurate")
    public boolean badgeAccurate;
    @PropertyName("batteryDisonnected")
    public boolean batteryDisonnected;
    @PropertyName("batteryNotCharging")
    public boolean batteryNotCharging;
    @PropertyName("bgColor")
    public String bgColor;
    @PropertyName("breakDown")
    public boolean breakDown;
    @PropertyName("bumpCrash")
    public boolean bumpCrash;
    @PropertyName("clutchOverride")
    public boolean clutchOverride;
    @PropertyName("cog")
    public Integer cog;
    @PropertyName("color")
    public String color;
    @PropertyName("configVersion")
    public String configVersion;
    @PropertyName("eventTurnAngle")
    public Integer eventTurnAngle;
    @PropertyName("connected")
    public boolean connected;
    /**
     * The "course" key, not "cog", is what getLiveMapDataBean copies into the Trackee's cog.
     */
    @PropertyName("course")
    public Integer course;
    @PropertyName("crash")
    public boolean crash;
    @PropertyName("currentOdometerReading")
    public Long currentOdometerReading;
    @PropertyName("customerId")
    public Long customerId;
    @PropertyName("deviceAssociatedVIN")
    public String deviceAssociatedVIN;
    @PropertyName("deviceAvgSpeed")
    public Integer deviceAvgSpeed;
    @PropertyName("deviceId")
    public String deviceId;
    @PropertyName("deviceMaxSpeed")
    public float deviceMaxSpeed;
    @PropertyName("deviceSerial")
    public String deviceSerial;
    @PropertyName("deviceSpeed")
    public float deviceSpeed;
    @PropertyName("deviceTypeId")
    public Integer deviceTypeId;
    @PropertyName("dilution")
    public float dilution;
    @PropertyName("duplicate")
    public boolean duplicate;
    @PropertyName("elogsDriverId")
    public String elogsDriverId;
    @PropertyName("email")
    public String email;
    @PropertyName("engineRunTime")
    public Long engineRunTime;
    @PropertyName("eventCode")
    public Integer eventCode;
    @PropertyName("eventDistance")
    public Integer eventDistance;
    @PropertyName("eventDuration")
    public Integer eventDuration;
    /**
     * The Java names and the keys do not line up: this field reads the key "eventNameKey", and
     * eventNameOld below reads the key "eventName". getEventName tries this field first, then
     * eventNameOld, then eventType.
     */
    @PropertyName("eventNameKey")
    public String eventName;
    @PropertyName("eventName")
    public String eventNameOld;
    /**
     * eventType is the last fallback for the display label, and it is also copied unchanged into
     * the Trackee's eventType. The Trackee therefore keeps the raw key next to the readable label.
     */
    @PropertyName("eventType")
    public String eventType;
    @PropertyName("eventTypeId")
    public float eventTypeId;
    @PropertyName("fenceName")
    public String fenceName;
    @PropertyName("finalSpeed")
    public Integer finalSpeed;
    @PropertyName("firstName")
    public String firstName;
    @PropertyName("fixQuality")
    public Integer fixQuality;
    @PropertyName("groupId")
    public String groupId;
    @PropertyName("groupName")
    public String groupName;
    @PropertyName("iconName")
    public String iconName;
    @PropertyName("identification")
    public String identification;
    @PropertyName("idlingDuration")
    public Integer idlingDuration;
    @PropertyName("inflation")
    public Integer inflation;
    @PropertyName("initialSpeed")
    public Integer initialSpeed;
    @PropertyName("landmarkId")
    public String landmarkId;
    @PropertyName("landmarkName")
    public String landmarkName;
    @PropertyName("lastKnownAddress")
    public String lastKnownAddress;
    @PropertyName("lastKnownFixQuality")
    public Integer lastKnownFixQuality;
    @PropertyName("lastKnownLat")
    public Double lastKnownLatUnused;
    /**
     * Nested map read into LocationObject. getLiveMapDataBean takes the Trackee's last-known
     * latitude and longitude from this object and copies nothing else from it.
     */
    @PropertyName("lastKnownLocation")
    public LocationObject lastKnownLocation;
    @PropertyName("lastKnownLon")
    public Double lastKnownLonUnused;
    /**
     * Timestamp fields are turned into epoch milliseconds by getLiveMapDataBean, and only whole
     * seconds are kept.
     */
    @PropertyName("lastKnownTime")
    public Timestamp lastKnownTime;
    @PropertyName("lastName")
    public String lastName;
    @PropertyName("lastTimezone")
    public String lastTimezone;
    @PropertyName("lastTripEndTime")
    public Timestamp lastTripEndTime;
    /**
     * The flat "latitude" and "longitude" keys, not the nested "location" map, supply the
     * Trackee's current lat and lng.
     */
    @PropertyName("latitude")
    public Double latitude;
    @PropertyName("licensePlateNo")
    public String licensePlateNo;
    @PropertyName("location")
    public LocationObject locationObject;
    @PropertyName("locationStoreId")
    public String locationStoreId;
    @PropertyName("locationTime")
    public Timestamp locationTime;
    @PropertyName("longitude")
    public Double longitude;
    @PropertyName("lowOilPressure")
    public boolean lowOilPressure;
    @PropertyName("lowTirePressureEvent")
    public boolean lowTirePressureEvent;
    @PropertyName("maxBreaking")
    public Integer maxBreaking;
    @PropertyName("mileage")
    public Integer mileage;
    @PropertyName("needHelp")
    public boolean needHelp;
    @PropertyName("odometer")
    public float odometer;
    @PropertyName("offset")
    public Long offset;
    @PropertyName("overSpeedingDuration")
    public float overSpeedingDuration;
    @PropertyName("pairingTypeId")
    public Integer pairingTypeId;
    @PropertyName("peakSpeed")
    public Integer peakSpeed;
    @PropertyName("personalContactNumber")
    public String personalContactNumber;
    @PropertyName("potCrash")
    public boolean potCrash;
    /**
     * The "videoLink" key is read into a field with a different Java name, primaryVideoLink.
     */
    @PropertyName("videoLink")
    public String primaryVideoLink;
    @PropertyName("profilePicUrl")
    public String profilePicUrl;
    @PropertyName("protocolVersionId")
    public float protocolVersionId;
    @PropertyName("pushPopCrash")
    public boolean pushPopCrash;
    @PropertyName("realLKL_address")
    public String realLKL_address;
    @PropertyName("realLKL_time")
    public Timestamp realLKLTime;
    @PropertyName("satelliteCount")
    public float satelliteCount;
    @PropertyName("secondaryVideoLink")
    public String secondaryVideoLink;
    @PropertyName("speed")
    public Double speed;
    @PropertyName("spikeOnlyCrash")
    public boolean spikeOnlyCrash;
    @PropertyName("standStillCrash")
    public boolean standStillCrash;
    @PropertyName("stateId")
    public float stateId;
    @PropertyName("storedLocation")
    public boolean storedLocation;
    @PropertyName("tagNames")
    public String tagNames;
    @PropertyName("temperAlert")
    public boolean temperAlert;
    @PropertyName("totalConsumedAir")
    public float totalConsumedAir;
    @PropertyName("totalDistanceTravelled")
    public float totalDistanceTravelled;
    @PropertyName("totalEngineRunTime")
    public Long totalEngineRunTime;
    @PropertyName("totalFuelConsumed")
    public float totalFuelConsumed;
    @PropertyName("trackeeTypeId")
    public Integer trackeeTypeId;
    @PropertyName("tripDistance")
    public float tripDistance;
    @PropertyName("tripIdlingTime")
    public float tripIdlingTime;
    @PropertyName("tripNumber")
    public float tripNumber;
    /**
     * Kept here as text. getLiveMapDataBean turns the four values it recognises into a numeric
     * tripStateId, and ignores any other value.
     */
    @PropertyName("tripState")
    public String tripState;
    @PropertyName("tzUpdateTime")
    public Timestamp tzUpdateTime;
    @PropertyName("uid")
    public String uid;
    @PropertyName("updatedTime")
    public Long updatedTime;
    @PropertyName("userId")
    public String userId;
    @PropertyName("userName")
    public String userName;
    @PropertyName("vProtocolIdChange")
    public boolean vProtocolIdChange;
    @PropertyName("vehicleId")
    public String vehicleId;
    @PropertyName("vehicleName")
    public String vehicleName;
    @PropertyName("vehicleOdometer")
    public boolean vehicleOdometer;
    @PropertyName("vehicleProtocolId")
    public Integer vehicleProtocolId;
    @PropertyName("vehicleSupportedOdoValue")
    public Integer vehicleSupportedOdoValue;
    @PropertyName("vehicleType")
    public String vehicleType;
    @PropertyName("videoLink3")
    public String videoLink3;
    @PropertyName("videoLink4")
    public String videoLink4;
    @PropertyName("videoLink5")
    public String videoLink5;

    @PropertyName("videoLinkAvailable")
    public boolean videoLinkAvailable;
    @PropertyName("virtualTripEnd")
    public boolean virtualTripEnd;

    /**
     * Firestore's object mapper needs a public no-argument constructor to create the instance
     * before it sets fields. Removing it, or adding another constructor without keeping this one,
     * stops documents from being mapped.
     */
    public FirebaseDataBean() {
    }

    /**
     * Holds a nested map with latitude and longitude keys. Either coordinate stays null when its
     * key is missing, and an absent map leaves the outer field null. getLiveMapDataBean guards the
     * outer reference and lets inner nulls pass through.
     */
    @Keep
    static class LocationObject {
        @PropertyName("longitude")
        public Double longitude;

        @PropertyName("latitude")
        public Double latitude;
    }

    /**
     * Builds the Trackee shown on the live map, or returns null when no event label can be
     * resolved, so every caller must handle null. Fields are copied one by one, and several are
     * renamed on the way: vehicleId becomes trackeeId, vehicleName becomes trackeeName, userName
     * becomes displayName, course becomes cog and personalContactNumber becomes phoneNumber.
     * locationTime becomes dateAndTime.
     */
    public Trackee getLiveMapDataBean() {
        // All three name sources are passed in. For example, with eventNameKey blank and the
        // "eventName" key holding "IDLING_STARTED", the label is "Idling Started".
        String mEventName = getEventName(eventName, eventNameOld, eventType);
        // getEventName returns an unrecognised key as it is, so that key passes this check. Only a
        // document whose three name sources are all blank is dropped.
        if (Utils.isBlankString(mEventName)) {
            return null;
        }

        Trackee bean = new Trackee();

        bean.customerId = customerId;
        bean.serialNum = deviceSerial;
        bean.assetNo = assetNo;
        bean.deviceId = deviceId;
        bean.deviceTypeId = deviceTypeId;
        bean.trackeeId = vehicleId;
        bean.trackeeName = vehicleName;
        bean.trackeeTypeId = trackeeTypeId;
        bean.userId = userId;
        bean.profilepicUrl = profilePicUrl;
        bean.firstName = firstName;
        bean.lastName = lastName;
        bean.displayName = userName;

        // mEventName is the readable label, while eventType on the next line keeps the raw key.
        bean.eventName = mEventName;
        bean.eventType = eventType;

        bean.groupId = groupId;
        bean.groupName = groupName;

        bean.address = address;
        bean.bgColor = bgColor;
        bean.cog = course;
        bean.color = color;
        bean.fixQuality = fixQuality;
        bean.storedLocation = storedLocation;

        bean.lastKnownAddress = lastKnownAddress;
        bean.lastKnownFixQuality = lastKnownFixQuality;
        // The nested object may be absent, and then each coordinate becomes null. A present object
        // with a missing coordinate also gives null through its own field.
        bean.lastKnownLat = lastKnownLocation != null ? lastKnownLocation.latitude : null;
        bean.lastKnownLon = lastKnownLocation != null ? lastKnownLocation.longitude : null;

        // Timestamp.getSeconds() returns whole seconds, and multiplying by 1000L gives
        // milliseconds in long arithmetic, so nanoseconds are dropped. For example, 90 seconds
        // plus 500000000 nanoseconds becomes 90000, not 90500. A null timestamp stays null.
        bean.lastKnownTime = lastKnownTime != null ? lastKnownTime.getSeconds() * 1000L : null;
        bean.lastTripEndTime = lastTripEndTime != null ? lastTripEndTime.getSeconds() * 1000L : null;

        // Copied as boxed Doubles, so a document without these keys gives a Trackee with null lat
        // and lng rather than 0.
        bean.lat = latitude;
        bean.lng = longitude;
        bean.licensePlateNo = licensePlateNo;

        bean.locationStoreId = locationStoreId;
        bean.pairingTypeId = pairingTypeId;

        bean.phoneNumber = personalContactNumber;
        bean.email = email;

        bean.speed = speed;
        // Uses the same seconds-to-milliseconds conversion: the location Timestamp becomes the
        // Trackee's dateAndTime, and null when absent.
        bean.dateAndTime = locationTime != null ? locationTime.getSeconds() * 1000L : null;
        bean.timeZone = lastTimezone;
        bean.offset = offset;

        bean.idling = idlingDuration;

        bean.identification = identification;

        // finalSpeed and initialSpeed go into the hard-brake fields, and averageSpeed and
        // peakSpeed below go into the over-speed fields. They are copied whatever the event is,
        // and stay null when their keys are missing.
        bean.hardbrakeFinalSpeed = finalSpeed;
        bean.hardbrakeInitialSpeed = initialSpeed;

        bean.maxBraking = maxBreaking;

        bean.overSpeedAverageSpeed = averageSpeed;

        bean.overSpeedPeakSpeed = peakSpeed;

        bean.nearestLandmarkId = landmarkId;
        bean.nearestLandmarkName = landmarkName;

        bean.trackeeTagsNames = tagNames;
        // A switch on a null String throws NullPointerException, hence this guard. Matching is
        // exact and case-sensitive. A value not listed, or a null tripState, leaves tripStateId
        // unassigned here, so it keeps whatever value a new Trackee starts with.
        if (tripState != null) {
            switch (tripState) {
                case "ACTIVE":
                    bean.tripStateId = 1;
                    break;
                case "IDLING":
                    bean.tripStateId = 2;
                    break;
                // Both spellings fall through to the same state id, 3.
                case "SPEEDING":
                case "OVER_SPEEDING":
                    bean.tripStateId = 3;
                    break;
                case "IGNITION_OFF":
                    bean.tripStateId = 0;
                    break;
            }
        }
        return bean;
    }

    /**
     * Picks the first of eventName, eventNameOld and eventType that Utils.isBlankString does not
     * reject, then maps that key to a display label. The parameters shadow the fields of the same
     * names, and the method reads only its parameters.
     */
    private String getEventName(String eventName, String eventNameOld, String eventType) {
        String finalEventName = !Utils.isBlankString(eventName) ? eventName : eventNameOld;
        finalEventName = !Utils.isBlankString(finalEventName) ? finalEventName : eventType;
        // Switching on a null String would throw, so this guard comes before the switch. It also
        // turns an input whose three sources are all blank into null, which getLiveMapDataBean
        // treats as no bean.
        if (Utils.isBlankString(finalEventName)) {
            return null;
        }
        // Keys are matched exactly and case-sensitively, so a lower-case key reaches the fallback
        // below and is shown raw. Several keys share one label, so a label cannot be mapped back
        // to a single key.
        switch (finalEventName) {
            case "IGNITION_OFF":
                return "Ignition Off";

            case "GPS_TRACKING_OFF":
                return "GPS Tracking Off";

            case "GPS_TRACKING_ON":
                return "GPS Tracking On";

            // The trip-start key is shown as "Ignition On". TRIP_END_MESSAGE further down shares
            // "Ignition Off" with IGNITION_OFF.
            case "TRIP_START_MESSAGE":
                return "Ignition On";

            case "INITIAL_POWER_UP":
                return "Intial Power up";

            case "POWER_UP":
                return "Power up";

            case "WATCHDOG_RESET":
                return "Watchdog Reset";

            case "BROWNOUT_RESET":
                return "Brownout Reset";

            case "EXTENSION_1_START":
                return "Extension1 Start";

            case "EXTENSION_1_END":
                return "Extension1 End";

            case "EXTENSION_2_START":
                return "Extension2 Start";

            case "EXTENSION_2_END":
                return "Extension2 End";

            case "ENGINE_HOURS_START":
                return "Engine Hours Started";

            case "ENGINE_HOURS_END":
                return "Engine Hours Ended";

            case "UNPAIR_MESSAGE":
                return "Unpaired Via";

            case "PAIR_MESSAGE":
                return "Paired Via";

            case "PAIRED_VIA_MOBILE":
                return "Paired Via Mobile";

            case "UNPAIRED_VIA_MOBILE":
                return "Unpaired Via Mobile";

            case "UNPAIRED_VIA_WEB":
                return "Unpaired Via Web";

            case "PAIRED_VIA_WEB":
                return "Paired Via Web";

            case "OVER_SPEEDING":
                return "Speeding";

            case "OVER_SPEEDING_STARTED":
                return "Speeding Started";

            case "OVER_SPEEDING_ENDED":
                return "Speeding Ended";

            case "IDLING":
                return "Idling";

            case "IDLING_ENDED":
                return "Idling Ended";

            case "MOVING":
                return "Moving";

            case "IDLING_STARTED":
                return "Idling Started";

            case "FIRST_TIME_PLUGIN":
                return "First Time Plugin";

            case "TRIP_END_MESSAGE":
                return "Ignition Off";

            case "CONNECT":
                return "Device Plugged in";

            case "CONNECTION_MESSAGE":
                return "Connect/Disconnect";

            // Both keys fall through to one label.
            case "DISCONNECT":
            case "REAL_TIME_DISCONNECT_EVENT":
                return "Device Unplugged";

            case "TEMPERATURE_1":
                return "Temperature 1";

            case "TEMPERATURE_2":
                return "Temperature 2";

            case "TEMPERATURE_3":
                return "Temperature 3";

            case "TEMPERATURE_4":
                return "Temperature 4";

            case "TEMPERATURE_5":
                return "Temperature 5";

            case "TEMPERATURE_6":
                return "Temperature 6";

            case "TEMPERATURE_7":
                return "Temperature 7";

            case "TEMPERATURE_8":
                return "Temperature 8";

            case "GPS_OUTAGE_MESSAGE":
                return "GPS Outage";

            case "GPRS_OUTAGE_MESSAGE":
                return "Cellular Network Outage";

            case "NEED_HELP":
                return "Need Help";

            case "GEOFENCE_MESSAGE":
                return "Geofence Message";

            case "GEOFENCE":
                return "Geofence";

            case "GEOFENCE_EVENT":
                return "geofence event";

            case "COMMUNICATION_OUTAGE":
                return "Communication Outage";

            case "EVENT_REPORT_MESSAGE":
                return "EventReport";

            case "ID_REPORT_MESSAGE":
                return "GPS Message";

            case "GPS_MESSAGE":
                return "GPS Tracking";

            case "WATCH_DOG":
                return "Watch Dog";

            case "SERVER_ERROR_RECORD":
                return "Server Error Record";

            case "SERVER_COMM_ERROR_MESSAGE":
                return "Server Communcation Error Message";

            case "NAVIKA_MESSAGE":
                return "NavikaMessage";

            case "SOS_MESSAGE":
                return "SOS";

            case "PANIC_MESSAGE":
                return "Panic";

            case "SOFTWARE_RESET":
                return "Software Reset";

            case "TAMPER":
                return "Tamper";

            case "BREAK_DOWN":
                return "Break Down";

            case "FIRMWARE_UPDATE":
                return "Firmware Upgrade";

            case "PERIPHERAL_FIRMWARE_UPDATE":
                return "Perirheral FW Update";

            case "GPS_OUTAGE_START":
                return "Lost GPS Fix";

            case "GPS_OUTAGE_END":
                return "Re-acquired GPS Fix";

            case "LOW_TIRE_PRESSURE":
                return "Low Tire Pressure";

            case "MOVEMENT_MESSAGE":
                return "Vehicle Movement";

            case "HIGH_TIRE_PRESSURE":
                return "High Tire Pressure";

            case "ACCIDENT_DETECTION":
                return "Collision Detected";

            case "EXCESSIVE_DRAIN_ALERT":
                return "Excessive Drain Alert";

            // The three axis keys fall through to one shared label.
            case "ACCLEEROMETER_Z_AXIS":
            case "ACCLEEROMETER_X_AXIS":
            case "ACCLEEROMETER_Y_AXIS":
                return "Hard Cornering";

            case "ACCLEEROMETER_IMPACT_EVENT":
                return "Accelerometer Impact";

            case "HARD_BREAKING_ACCELERATION":
                return "HARD BREAKING ACC";

            case "HARD_BREAKING_MESSAGE":
                return "Hard Braking";

            case "HARD_BRAKING_WITH_ACCELEROMETER":
                return "HB with Accelerometer";

            case "HARD_CORE_BRAKING_MESSAGE":
                return "Hardcore Braking";

            case "HARD_ACCELERATION_MESSAGE":
                return "Sudden Acceleration";

            case "HARD_ACCELERATION_WITH_ACCELEROMETER":
                return "HA with Accelerometer";

            case "CLUTCH_OVERRRIDE":
                return "Clutch Override";
            // Gives the same "Idling" label as the IDLING key.
            case "IDLING_MESSAGE":
                return "Idling";

            case "ENTERED_GEOFENCE":
                return "Inside Geofence";

            case "EXIT_GEOFENCE":
                return "Outside Geofence";

            case "ASSET_TRIP_START_Q":
                return "Asset Trip Start";

            case "ASSET_TRIP_END_Q":
                return "Asset Trip End";

            // Gives the same label as ASSET_TRIP_END_Q above.
            case "ASSET_TRIP_END":
                return "Asset Trip End";

            case "LOW_FUEL":
                return "Low Fuel";

            case "FUEL_DECREASE":
                return "Fuel Decrease Event";

            case "FUEL_INCREASE":
                return "Fuel Increased";


            case "FUEL_EVENT_MESSAGE":
                return "Fuel Event";

            case "TIME_FENCE_EVENT":
                return "Time Fence event";

            case "SEAT_BELT":
                return "Seat Belt";

            case "VEHICLE_BACKUP_EVENT":
                return "Vehicle Back up";

            case "ACCEL_EVENT":
                return "Accel event";

            case "CAM_IMPACT":
                return "Cam Impact";

            case "CAM_PHONE_USE":
                return "Using Phone";

            case "CAM_SMOKING":
                return "Smoking";

            case "CAM_EATING_DRINKING":
                return "Eating/Drinking";

            case "CAM_BUTTON_PRESSED":
                return "Cam Button Pressed";

            case "CAM_TAMPERED":
                return "Cam Tampered";

            case "CAM_DISCONNECT":
                return "Camera disconnected";

            case "CAM_UNBELTED":
                return "No seatbelt";

            case "CAM_DISTRACTED_DRIVING":
                return "Cam Distracted Driving";

            case "CAM_VIOLENT_LEFT_TURN":
                return "Cam Violent Left Turn";

            case "CAM_VIOLENT_RIGHT_TURN":
                return "Cam Violent Right Turn";

            case "MOBILE_EVENT_CALL_ENDED":
                return "Mobile Call Ended";

            case "MOBILE_EVENT_CALL_MADE":
                return "Mobile Call Made";

            case "MOBILE_EVENT_CALL_MADE_HEADSET":
                return "Call Made Headset";

            case "MOBILE_EVENT_CALL_RECEIVED":
                return "Mobile Call Received";

            case "MOBILE_EVENT_CALL_RECEIVED_HEADSET":
                return "Call Received Headset";

            case "MOBILE_EVENT_MISSED_CALL":
                return "Missed Call";

            case "MOBILE_EVENT_NAVIGATION_LAUNCHED":
                return "Navigation Launched";

            case "MOBILE_EVENT_BLUETOOTH_CONNECTED":
                return "Bluetooth Connected";

            case "MOBILE_EVENT_BLUETOOTH_DISCONNECTED":
                return "Bluetooth Disconnected";

            case "MOBILE_EVENT_MOBILE_USAGE":
                return "Mobile Usage";

            case "MOBILE_EVENT_DEVICE_UNLOCKED":
                return "Device Unlocked";

            case "MOBILE_EVENT_DEVICE_LOCKED":
                return "Device Locked";

            case "MOBILE_EVENT_SCREEN_ON":
                return "Screen On";

            case "MOBILE_EVENT_CALL_BLOCKED":
                return "Call Blocked";

            case "MOBILE_EVENT_SMS_SENT":
                return "SMS Sent";

            case "MOBILE_EVENT_SMS_RECEIVED":
                return "SMS Received";

            case "MOBILE_EVENT_TORRAVIK_ACTIVATED":
                return "TorraVik Activated";

            case "MOBILE_EVENT_TORRAVIK_DEACTIVATED":
                return "TorraVik Deactivated";

            case "MOBILE_EVENT_EMERGENCY_NUMBER_DIALED":
                return "Emergency Number Dailed";

            case "MOBILE_EVENT_DRIVE_SAFE_CALL_END":
                return "TorraVik Call End";

            case "MOBILE_EVENT_WHITELISTED_APP_LAUNCHED":
                return "Whitelisted Application Launched";

            case "MOBILE_EVENT_WHITELISTED_CALL_MADE":
                return "Whitelisted Call Made";

            case "MOBILE_EVENT_WHITELISTED_CALL_RECEIVED":
                return "Whitelisted Call Received";


            case "LOW_BATTERY_VOLTAGE":
                return "Low Battery Voltage";

            case "LOW_BATTERY_WARNING":
                return "Low Battery Warning";

            case "DTC_MESSAGE":
                return "DTC Message";

            case "PERIPHERAL_DTC":
                return "Perirheral DTC";

            case "DEVICE_HEALTH_EVENT":
                return "Health";

            case "BLUETOOTH_BEACON_EVENT":
                return "Bluetooth Beacon Event";

            case "BLUETOOTH_TPMS_MESSAGE":
                return "Tyre Pressure Sensor";

            case "BLUETOOTH_BEACON_BUTTON_EVENT":
                return "Bluetooth Beacon Button Event";

            case "BLUETOOTH_BEACON_MESSAGE":
                return "Beacon Message";

            case "BLUETOOTH_DRIVE_COST_MESSAGE":
                return "Bluetooth Drive Cost Message";

            case "MIL_CHANGE_MESSAGE":
                return "Mil CHange";

            case "VEHICLE_MIL_INFO":
                return "Vehicle Mil Info";

            case "HIGH_CHARGING_CONCERN":
                return "Battery System Malfunction";

            case "VEHICLE_BATTERY_DISCONNECTED":
                return "Vehicle Battery Disconnected";

            case "HIGH_ENGINE_SPEED":
                return "High Engine Speed";

            case "VIN_CHANGE_EVENT":
                return "VIN Change";

            case "LOW_OIL_PRESSURE":
                return "Low Oil Pressure";

            case "OBD_EVENT_MESSAGE":
                return "OBD Event";

            case "ON_DEMAND_OBD_PIDS":
                return "On Demand Obd Pids";

            // Shares the "GPS Tracking" label with GPS_MESSAGE.
            case "SMART_CAR_MESSAGE":
                return "GPS Tracking";

            case "HIGH_ENGINE_TEMPERATURE":
                return "High Engine Temperature";

            case "AL_PERIODIC_DATA":
                return "AL Periodic data";

            case "CRITICAL_BATTERY_VOLTAGE":
                return "Critical Battery Voltage";

            case "ASSET_UTLZ_TRIP_ADDR_UPDATE":
                return "Utlzn Event Report Message";

            case "CHARGING_CONCERN_DTC":
                return "Charging Concern DTC";

            case "EXCESSIVE_DRAIN_RESET":
                return "Excessive Drain Restored";

            case "SENSOR_HIGH_ALARM":
                return "Sensor High Alarm";

            case "SENSOR_LOW_ALARM":
                return "Sensor Low Alarm";

            case "BATTERY_HIGH_ALARM":
                return "High Battery Voltage";

            // Shares its label with LOW_BATTERY_VOLTAGE.
            case "BATTERY_LOW_ALARM":
                return "Low Battery Voltage";

            case "BATTERY_CRITICAL_ALARM":
                return "Critical battery voltage";

            case "BATTERY_ALARM_RESET":
                return "Battery Reset Alarm";

            case "HIGH_CHARGING_CONCERN_RESET":
                return "High Charging Concern Reset";

            case "LOW_CHARGING_CONCERN_REST":
                return "Low Charging Concern Reset";

            case "POWER_TAKE_OFF":
                return "PowerTakeOff";

            case "PULSE_WIDTH_DURATION":
                return "PTO trigger";

            // Shares the "Speeding" label with OVER_SPEEDING.
            case "OVER_SPEEDING_MESSAGE":
                return "Speeding";

            case "BATTERY_VOLTAGE_RESTORED":
                return "Battery Voltage Restored";

            case "AIR_FILTER_CLOG":
                return "Air Filter Clog";

            case "BATTERY_MERTICS":
                return "Battery Metrics";

            case "ACCELEROMETER_MESSAGE":
                return "Accelerometer Message";
            case "EXCESS_IDLING_ALERT":
                return "Excess Idling";

            case "IDLING_WHEN_STEAMER_ON":
                return "Idling When Steamer On";

            case "EXCESSIVE_DRAIN_ALERT_TS":
                return "Excessive Drain Alert TS";

            case "CRITICAL_OVER_SPEEDING":
                return "Critical Over Speed";
            case "POSTED_OVERSPEEDING_EVENT":
                return "PostedOverSpeedingEvent";
            // Shares its label with HIGH_CHARGING_CONCERN.
            case "LOW_CHARGING_CONCERN":
                return "Battery System Malfunction";
            case "PERIPHERAL_CONNECT":
                return "SafetyCam Connected";
            case "PERIPHERAL_DISCONNECT":
                return "SafetyCam Disconnected";
            case "VEHICLE_FUNCTIONAL_SIGNAL_EVENT":
                return "Vehicle Functional Signal Event";
            case "VEHICLE_BATTERY_NOT_CHARGING":
                return "Vehicle Battery Not Charging";
            case "REQUESTED_MESSAGE":
                return "Requested Video";
            case "LOCATE_REQ_MESSAGE":
                return "Location Report";
            case "SENSOR_MEASURMENT":
                return "Sensor Measurement";
            case "MINI_EVENT_REPORT":
                return "MiniEventReport";
            case "TRIP_EXTENDED_DATA_MESSAGE":
                return "Trip Extended Data Message";
            case "PENDING_DTC_INFO":
                return "Pending DTC Info";
            case "PERIPHERAL_FILE_UPLOADED":
                return "Perirheral File uploaded";
            // Shares the "OBD Event" label with OBD_EVENT_MESSAGE.
            case "OBD_PERIODIC_MESSAGE":
                return "OBD Event";

        }
        // Unknown keys are shown as they are.
        return finalEventName;
    }
}
