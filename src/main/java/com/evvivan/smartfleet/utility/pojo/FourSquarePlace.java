/*
 * Gson model of a Foursquare venue that also extends MapItem, so a venue can be used wherever a
 * MapItem is expected. The public fields mirror the venue JSON, nested in inner classes for
 * contact, location, categories, stats and counts. The overrides at the end read from those fields
 * to supply the address, phone, distance, icon, coordinates, name and id that MapItem asks for.
 */
package com.evvivan.smartfleet.utility.pojo;

import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.annotations.SerializedName;

public class FourSquarePlace extends MapItem implements EscapeObfuscation {

    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("contact")
    public Contact contact;
    @SerializedName("location")
    public Location location;
    @SerializedName("categories")
    public Categories[] categories;
    @SerializedName("verified")
    public boolean verified;
    @SerializedName("stats")
    public Stats stats;
    @SerializedName("specials")
    public Specials specials;
    @SerializedName("hereNow")
    public HereNow hereNow;
    @SerializedName("referralId")
    public String referralId;

    public class Contact implements EscapeObfuscation {
        @SerializedName("formattedPhone")
        public String formattedPhone;
        @SerializedName("phone")
        public String phone;
    }

    public class Location implements EscapeObfuscation {
        @SerializedName("address")
        public String address;
        @SerializedName("crossStreet")
        public String crossStreet;
        /**
         * Primitive coordinates and distance read as 0 when the JSON lacks them.
         */
        @SerializedName("lat")
        public double lat;
        @SerializedName("lng")
        public double lng;
        @SerializedName("distance")
        public double distance;
        @SerializedName("postalCode")
        public String postalCode;
        @SerializedName("cc")
        public String cc;
        @SerializedName("city")
        public String city;
        @SerializedName("state")
        public String state;
        @SerializedName("country")
        public String country;
        /**
         * Parsed but not used by getAddress, which builds its own text.
         */
        @SerializedName("formattedAddress")
        public String[] formattedAddress;
    }

    public class Categories implements EscapeObfuscation {
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("pluralName")
        public String pluralName;
        @SerializedName("shortName")
        public String shortName;
        @SerializedName("icon")
        public Icon icon;
        @SerializedName("primary")
        public boolean primary;
    }

    public class Icon implements EscapeObfuscation {
        @SerializedName("prefix")
        public String prefix;
        @SerializedName("suffix")
        public String suffix;
    }

    public class Stats implements EscapeObfuscation {
        @SerializedName("checkinsCount")
        public int checkinsCount;
        @SerializedName("usersCount")
        public int usersCount;
        @SerializedName("tipCount")
        public int tipCount;
    }

    public class Specials implements EscapeObfuscation {
        @SerializedName("count")
        public int count;
    }

    public class HereNow implements EscapeObfuscation {
        @SerializedName("count")
        public int count;
        @SerializedName("summary")
        public String summary;
    }

    @Override
    public String getAddress() {
        // Joins the parts that are present: address 1 Main St, no cross street and city Austin
        // give 1 Main St, Austin; with no location the result is empty.
        String address = "";
        if (location != null) {
            if (location.address != null) {
                address += location.address + ", ";
            }

            if (location.crossStreet != null) {
                address += location.crossStreet + ", ";
            }

            // City is appended last without a separator, so it ends the text when present.
            if (location.city != null) {
                address += location.city;
            }
        }

        return address;
    }

    @Override
    public String getPhoneNumber() {
        // contact must be set, because it is read without a null check.
        return contact.phone;
    }

    @Override
    public double getDistanceMeters() {
        // Distance comes from location, so location must be present here and in the coordinate
        // getters.
        return location.distance;
    }

    @Override
    public String getIconUrl() {
        String iconUrl = "";
        // Uses only the first category, even when another one is marked primary; with no
        // categories or no icon the result is an empty string.
        if (categories != null && categories.length > 0) {
            Icon icon = categories[0].icon;
            if (icon != null) {
                // The literal 88 sits between prefix and suffix; a missing part becomes the text
                // null through string concatenation.
                iconUrl = icon.prefix + "88" + icon.suffix;
            }
        }

        return iconUrl;
    }

    @Override
    public double getLatitude() {
        return location.lat;
    }

    @Override
    public double getLongitude() {
        return location.lng;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLandmarkId() {
        // The venue id doubles as the landmark id.
        return id;
    }
}
