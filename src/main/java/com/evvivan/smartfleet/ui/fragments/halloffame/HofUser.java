/*
 * Holds one hall-of-fame person as Gson fills it from the JSON keys named in @SerializedName. It
 * travels between fragments as a Parcelable, one at a time under "HOF_USER" or in the list
 * arguments. Getters exist for the display fields and the id fields, while latitude, longitude,
 * emailAddress and quarter are only carried through parceling and toString.
 */
package com.evvivan.smartfleet.ui.fragments.halloffame;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.annotations.SerializedName;

public class HofUser implements EscapeObfuscation, Parcelable {

    /**
     * Compared with UserType ids to decide whether an entry counts as a manager when choosing the
     * first tab.
     */
    @SerializedName("userTypeId")
    private int userTypeId;

    /**
     * The JSON key is "profilePictureURL" even though the field name ends in Url; renaming the
     * field is harmless, but changing the key breaks parsing.
     */
    @SerializedName("profilePictureURL")
    private String profilePictureUrl;

    @SerializedName("testimonial")
    private String testimonial;

    @SerializedName("city")
    private String city;

    @SerializedName("companyName")
    private String companyName;

    @SerializedName("latitude")
    private String latitude;

    @SerializedName("fullName")
    private String fullName;

    @SerializedName("userId")
    private String userId;

    @SerializedName("emailAddress")
    private String emailAddress;

    @SerializedName("tagline")
    private String tagline;

    @SerializedName("state")
    private String state;

    @SerializedName("quarter")
    private String quarter;

    @SerializedName("longitude")
    private String longitude;

    /**
     * Leaves the int at 0 and every string null until Gson assigns the parsed values.
     */
    public HofUser() {
    }

    public String getCity() {
        return city;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public String getState() {
        return state;
    }

    public String getTagline() {
        return tagline;
    }

    public String getTestimonial() {
        return testimonial;
    }

    public String getUserId() {
        return userId;
    }

    public int getUserTypeId() {
        return userTypeId;
    }

    @Override
    public String toString() {
        // Includes every field, the email address among them, so any log of this object carries
        // them all.
        return "HofUser{" +
                "userTypeId=" + userTypeId +
                ", profilePictureURL='" + profilePictureUrl + '\'' +
                ", testimonial='" + testimonial + '\'' +
                ", city='" + city + '\'' +
                ", companyName='" + companyName + '\'' +
                ", latitude='" + latitude + '\'' +
                ", fullName='" + fullName + '\'' +
                ", userId='" + userId + '\'' +
                ", emailAddress='" + emailAddress + '\'' +
                ", tagline='" + tagline + '\'' +
                ", state='" + state + '\'' +
                ", quarter='" + quarter + '\'' +
                ", longitude='" + longitude + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values are positional, so this write order must match the read order in
        // HofUser(Parcel) exactly; moving one line misreads every later field.
        dest.writeInt(this.userTypeId);
        dest.writeString(this.profilePictureUrl);
        dest.writeString(this.testimonial);
        dest.writeString(this.city);
        dest.writeString(this.companyName);
        dest.writeString(this.latitude);
        dest.writeString(this.fullName);
        dest.writeString(this.userId);
        dest.writeString(this.emailAddress);
        dest.writeString(this.tagline);
        dest.writeString(this.state);
        dest.writeString(this.quarter);
        dest.writeString(this.longitude);
    }

    protected HofUser(Parcel in) {
        // Reads in the same order writeToParcel wrote: the int first, then twelve strings.
        this.userTypeId = in.readInt();
        this.profilePictureUrl = in.readString();
        this.testimonial = in.readString();
        this.city = in.readString();
        this.companyName = in.readString();
        this.latitude = in.readString();
        this.fullName = in.readString();
        this.userId = in.readString();
        this.emailAddress = in.readString();
        this.tagline = in.readString();
        this.state = in.readString();
        this.quarter = in.readString();
        this.longitude = in.readString();
    }

    /**
     * Needed by getParcelable and getParcelableArrayList to rebuild HofUser objects from the
     * arguments.
     */
    public static final Parcelable.Creator<HofUser> CREATOR = new Parcelable.Creator<HofUser>() {
        @Override
        public HofUser createFromParcel(Parcel source) {
            return new HofUser(source);
        }

        @Override
        public HofUser[] newArray(int size) {
            // Returns an array of the given size with every slot null.
            return new HofUser[size];
        }
    };
}
