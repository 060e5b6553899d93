/*
 * Converts an Android geocoder Address into a flat value holding city, state, zip, country,
 * coordinates and one display string. The constructor copies every field and builds the display
 * string once, and the getters only return what it stored. A null Address leaves the strings null
 * and the coordinates 0.0.
 */
package app.gps;

import android.location.Address;

import com.evvivan.smartfleet.utility.Utils;

public class GpsAddress {
    private String city;
    private String state;
    private String zip;
    private String country;
    private String formattedAddress;
    private double latitude, longitude;

    public GpsAddress() {
    }

    public GpsAddress(Address address) {
        if (address != null) {
            // The city comes from the sub-administrative area, and the country field holds the
            // country code rather than the country name.
            city = address.getSubAdminArea();
            state = address.getAdminArea();
            zip = address.getPostalCode();
            country = address.getCountryCode();

            StringBuilder sb = new StringBuilder();
            // getMaxAddressLineIndex is -1 when the Address has no address lines, so the display
            // string is built from city, state and country instead. A separator follows each of
            // the first two parts, so an address with only city and state gives "City, State, ".
            if (address.getMaxAddressLineIndex() == -1) {
                if (!Utils.isNullOrEmpty(city)) {
                    sb.append(city);
                    sb.append(", ");
                }

                if (!Utils.isNullOrEmpty(state)) {
                    sb.append(state);
                    sb.append(", ");
                }

                if (!Utils.isNullOrEmpty(country)) {
                    sb.append(country);
                }
            } else {
                // The loop runs from 0 through the max index inclusive, with ", " only before the
                // second and later lines. Three lines A, B and C give "A, B, C".
                for (int i = 0; i <= address.getMaxAddressLineIndex(); ++i) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(address.getAddressLine(i));
                }
            }

            formattedAddress = sb.toString();

            latitude = address.getLatitude();
            longitude = address.getLongitude();
        }
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    @Override
    public String toString() {
        return "GpsAddress{" +
                "city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", zip='" + zip + '\'' +
                ", country='" + country + '\'' +
                ", formattedAddress='" + formattedAddress + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
