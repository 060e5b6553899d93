package com.evvivan.smartfleet.dbobjects.equipments;

import com.evvivan.smartfleet.utility.ConnectionStatus;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * Class representing a location (w/lat & lng) for one or more equipments (transient object only N equipments share a
 * location).
 */
public class EquipmentLocation implements Serializable {

    /**
     * Serialized longitude of this location.
     */
    @SerializedName("longitude")
    protected Double longitude;

    /**
     * Longitude override used instead of the serialized longitude when set.
     */
    private Double longitudeOverride;

    /**
     * Current number of equipments at this location.
     */
    @SerializedName("equipmentCount")
    protected Integer equipmentCount;

    /**
     * String representation of the last contacted time of equipment(s) at this location.
     */
    @SerializedName("lastContactedTime")
    protected String lastContactedTime;

    /**
     * Current status of the equipment(s) at this location.
     */
    @SerializedName("custodyStatus")
    protected String custodyStatus;

    /**
     * Shortened form of the full address.
     */
    protected String shortAddress;

    /**
     * Full address of this location (as provided by the server).
     */
    @SerializedName("address")
    protected String address;

    /**
     * Serialized latitude of this location.
     */
    @SerializedName("latitude")
    protected Double latitude;

    /**
     * List of equipments sharing the current location.
     */
    @SerializedName(alternate = { "equipments" }, value = "equipmentList")
    public List<EquipmentKey> equipments;

    /**
     * Timestamp in millis when the last equipment at this location contacted the server.
     */
    protected Long lastContactedMillis;

    /**
     * Set only through setDistance and not used by equals, hashCode or matchesFields.
     */
    protected double distance;

    /**
     * Latitude override used instead of the serialized latitude when set.
     */
    private Double latitudeOverride;

    /**
     * Returns true iff the serialized fields on this object contain the same values as those on the specified object.
     *
     * @param o Specified object to compare with this object.
     * @return True if the serialized fields on this object and rhs object contain same values.
     */
    public boolean matchesFields(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EquipmentLocation loc = (EquipmentLocation) o;

        if (lastContactedTime != null ? !lastContactedTime.equals(loc.lastContactedTime) : loc.lastContactedTime
                != null) {
            return false;
        }

        if (custodyStatus != null ? !custodyStatus.equals(loc.custodyStatus) : loc.custodyStatus != null) {
            return false;
        }

        if (address != null ? !address.equals(loc.address) : loc.address != null) {
            return false;
        }

        if (latitude != null ? !latitude.equals(loc.latitude) : loc.latitude != null) {
            return false;
        }

        if (longitude != null ? !longitude.equals(loc.longitude) : loc.longitude != null) {
            return false;
        }

        return !(equipmentCount != null ? !equipmentCount.equals(loc.equipmentCount) : loc.equipmentCount != null);

    }

    public String getAddress() {
        return address;
    }

    /**
     * getCustodyStatus
     *
     * @return value
     */
    public ConnectionStatus getCustodyStatus() {
        return ConnectionStatus.fromText(this.custodyStatus);
    }

    /**
     * Returns distance
     *
     * @return distance
     */
    public double getDistance() {
        return distance;
    }

    /**
     * get equipmentCount
     *
     * @return value
     */
    public int getEquipmentCount() {
        return equipmentCount;
    }

    /**
     * getLatitude
     *
     * @return value
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * String concatenation prints null fields as "null". For example, 12.5 and 77.6 give "12.5,
     * 77.6".
     */
    public String toCoordinateString() {
        return (latitude + ", " + longitude);
    }

    /**
     * getLongitude
     *
     * @return value
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * Returns true if longitude, latitude and custody status are same. For double type precision is considered. Around
     * 5 decimal value, which is approx 1 meter on lat/lng.
     *
     * @param o Specified object
     * @return Returns true if lng, lat and custody status are same. Returns false for any other objects.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof EquipmentLocation)) {
            return false;
        }

        EquipmentLocation that = (EquipmentLocation) o;

        if (this.getCustodyStatus() != that.getCustodyStatus()) {
            return false;
        }
        // If any coordinate is null, both sides must be null in the same places to be equal.
        if (this.latitude == null || that.latitude == null || this.longitude == null || that.longitude == null) {
            return Objects.equals(this.latitude, that.latitude) && Objects.equals(this.longitude, that.longitude);
        }

        // Coordinates are compared after rounding to five decimals in the US locale, so a comma
        // decimal separator cannot creep in. For example, 12.345671 and 12.345668 both become
        // "12.34567" and match, while 12.345674 and 12.345676 become "12.34567" and "12.34568" and
        // do not.
        return String.format(Locale.US, "%.5f", this.latitude)
                .equals(String.format(Locale.US, "%.5f", that.latitude)) && String.format(Locale.US, "%.5f",
                this.longitude).equals(String.format(Locale.US, "%.5f", that.longitude));

    }

    @Override
    public int hashCode() {

        int result = 31 + ((this.getCustodyStatus() == null) ? 0 : this.getCustodyStatus().hashCode());
        result = 31 * result + (this.latitude == null ? 0 : String.format(Locale.US, "%.5f", this.latitude).hashCode());
        result = 31 * result + (this.longitude == null ? 0 : String.format(Locale.US, "%.5f", this.longitude).hashCode());

        return result;
    }

    /**
     * Returns lastKnown contacted time in millis.
     *
     * @return lastKnown contacted time in millis
     */
    public Long getLastContactedTimeMillis() {

        // The parsed value is cached in lastContactedMillis. populateFrom and toEquipmentLocation
        // fill it directly, and then the string is not parsed.
        if (lastContactedMillis != null) {
            return lastContactedMillis;
        }
        if (!Utils.isBlankString(lastContactedTime)) {
            lastContactedMillis = Utils.parseDateTime(lastContactedTime, true).getMillis();
            return lastContactedMillis;

        }

        return null;

    }

    /**
     * Retrieves only the relevant part of the address.
     *
     * @return Relevant part of the address
     */
    public String getShortAddress() {

        // Worked once and cached, and only when an address is present; a null address returns the
        // cached value, which is null on a new object.
        if (address != null && shortAddress == null) {
            // Keeps the first nine characters, then adds characters up to the next space or comma.
            // For example, "221B Baker Street, London" becomes "221B Baker". Addresses shorter
            // than ten characters are only trimmed.
            if (address.length() >= 10) {
                StringBuilder shortAddress = new StringBuilder(address.substring(0, 9));
                for (int i = 9; i < address.length(); i++) {
                    char c = address.charAt(i);
                    if (c == ' ' || c == ',') {
                        break;
                    }
                    shortAddress.append(c);
                }
                this.shortAddress = shortAddress.toString();
            } else {
                this.shortAddress = address.trim();
            }
        }

        return shortAddress;
    }

    public EquipmentLocation() {

    }

    /**
     * A set override wins over the server latitude; equals, hashCode and hasValidCoordinates still
     * use the server value.
     */
    public Double getEffectiveLatitude() {
        return this.latitudeOverride != null ? this.latitudeOverride : latitude;
    }

    public Double getEffectiveLongitude() {
        return this.longitudeOverride != null ? this.longitudeOverride : longitude;
    }

    /**
     * contains equipment
     *
     * @param key equipment key
     * @return contains equipment or not
     */
    public boolean containsEquipment(EquipmentKey key) {
        return (equipments != null && !equipments.isEmpty() && equipments.contains(key));

    }

    /**
     * Returns true if all coordinate values are valid.
     *
     * @return True if all coordinate values are valid.
     */
    public boolean hasValidCoordinates() {
        // Checks the server coordinates, not the overrides. Zero, NaN or null on either axis is
        // invalid.
        return (latitude != null && longitude != null && latitude != 0 && longitude != 0 && !Double.isNaN(latitude)
                && !Double.isNaN(longitude));

    }

    /**
     * Staleness is not evaluated; always returns false.
     *
     * @return false
     */
    public boolean isStale() {
        return false;
    }

    /**
     * Sets the address field
     *
     * @param address the address
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Sets the distance.
     *
     * @param distance the distance
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setEquipmentCount(Integer equipmentCount) {
        this.equipmentCount = equipmentCount;
    }

    public void setLatitudeOverride(Double latitudeOverride) {
        this.latitudeOverride = latitudeOverride;
    }

    public void setLongitudeOverride(Double longitudeOverride) {
        this.longitudeOverride = longitudeOverride;
    }

    /**
     * Builds a one-equipment location. The time string is written in UTC as "yyyy-MM-dd HH:mm:ss";
     * for example, 0 millis gives "1970-01-01 00:00:00".
     */
    public void populateFrom(EtEquipment equipment) {
        latitude = equipment.getLatitude();
        longitude = equipment.getLongitude();
        equipmentCount = 1;
        lastContactedMillis = equipment.getLastContactedTime();
        lastContactedTime = new DateTime(lastContactedMillis).withZone(DateTimeZone.UTC).toString("yyyy-MM-dd HH:mm:ss");
        address = equipment.getLastKnownAddress();
        // Custody status is copied only when a BLE id is present; otherwise the field keeps its
        // previous value.
        if (!Utils.isBlankString(equipment.getBleId())) {
            custodyStatus = equipment.getCustodyStatus().name();

        }

    }

    /**
     * Identifies an equipment inside a location. equipmentId is final because equals and hashCode
     * rely on it.
     */
    public static class EquipmentKey implements Serializable {

        @SerializedName("equipmentId")
        private final String equipmentId;

        @SerializedName("lastContactedTime")
        private String lastContactedTime;

        private Long timeMillis;

        /**
         * lastContactedTime is not set here, so keys built in code carry only the millis value.
         */
        public EquipmentKey(String equipmentId, Long timeMillis) {
            this.equipmentId = equipmentId;
            this.timeMillis = timeMillis;
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }
            if (!(o instanceof EquipmentKey)) {
                return false;
            }

            EquipmentKey that = (EquipmentKey) o;

            // Equality depends only on the equipment id.
            return Objects.equals(equipmentId, that.equipmentId);

        }

        @Override
        public int hashCode() {

            return Objects.hashCode(equipmentId);
        }
    }
}
