/*
 * Holds one safety-camera event as mapped by Gson, together with per-camera media slots kept in a
 * map keyed by CameraViewType constant. setVideoLinksAndSnapshots stores the server link lists and
 * calls mergeMediaLinks, which folds the first video group and the snapshot links into those
 * slots. setMediaSlot writes local paths into the same map. Each MediaSlot decides whether a path
 * is local or a network URL. The class also maps the event type to an icon and a title, identifies
 * events by eventVideoId, orders them newest first, and copies itself through Java serialization.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.view;

import android.webkit.URLUtil;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.CameraViewType;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.evvivan.smartfleet.utility.EventType;
import com.evvivan.smartfleet.utility.IoUtils;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class SafetyCamVideos implements EscapeObfuscation, Comparable<SafetyCamVideos>, Serializable {

    @SerializedName("requestedVideo")
    private RequestedVideo requestedVideo;
    @SerializedName("eventVideoId")
    private String eventVideoId;

    /**
     * tripId and eventId carry no SerializedName, so Gson maps them by their field names.
     */
    private String tripId;

    private String eventId;
    @SerializedName("badge")
    private List<EventBadge> badges;
    @SerializedName("eventType")
    private String eventType;
    @SerializedName("confirmedRisky")
    private boolean confirmedRisky;
    @SerializedName("speed")
    private Double speed;
    @SerializedName("maxSpeed")
    private Double maxSpeed;
    @SerializedName("obdSpeed")
    private Double obdSpeed;
    @SerializedName("obdMaxSpeed")
    private Double obdMaxSpeed;
    @SerializedName("obdAverageSpeed")
    private Double obdAverageSpeed;
    @SerializedName("eventVideoIdInString")
    private String eventVideoIdInString;
    @SerializedName("eventTime")
    private Long eventTime;
    @SerializedName("eventEndTime")
    private Long eventEndTime;
    @SerializedName("deviceId")
    private String deviceId;
    @SerializedName("vehicleId")
    private String vehicleId;
    @SerializedName("userId")
    private String userId;
    @SerializedName("vendorId")
    private String vendorId;
    @SerializedName("lensId")
    private String lensId;
    @SerializedName("comments")
    private String comments;
    @SerializedName("categoryNames")
    private String categoryNames;
    @SerializedName("lon")
    private Double lon;
    @SerializedName("lat")
    private Double lat;
    @SerializedName("vehicleName")
    private String vehicleName;
    @SerializedName("videoLinkAvailable")
    private boolean videoLinkAvailable;
    @SerializedName("deleted")
    private boolean deleted;
    @SerializedName("firstName")
    private String firstName;
    @SerializedName("lastName")
    private String lastName;
    /**
     * The JSON key here is the lowercase "groupname".
     */
    @SerializedName("groupname")
    private String groupName;
    @SerializedName("groupId")
    private String groupId;
    @SerializedName("address")
    private String address;
    @SerializedName("serialNum")
    private String serialNum;
    @SerializedName("locationStoreId")
    private String locationStoreId;

    /**
     * Outer list of link groups. mergeMediaLinks only ever reads the first inner list.
     */
    @SerializedName("videoLinks")
    private List<List<VideoLink>> videoLinks;

    @SerializedName("snapshotLinks")
    private List<SnapshotLink> snapshotLinks;

    /**
     * Keyed by the int used as videoIndex, snapshotIndex or CameraViewType constant. The map is
     * never cleared here, so slots from earlier merges persist and are overwritten index by index.
     */
    private final HashMap<Integer, MediaSlot> mediaSlots = new HashMap<>();
    /**
     * When set, this overrides the type-derived title; getFileSafeName also fills it in.
     */
    private String displayName;

    public String getVendorId() {
        return vendorId;
    }

    public List<List<VideoLink>> getVideoLinks() {
        return videoLinks;
    }

    public boolean hasRequestedVideo() {
        // True either by event type alone or when a nested requested video carries a non-blank id.
        if (EventType.SC_REQUESTED_VIDEO.getValue().equals(eventType) || (requestedVideo != null && !AppUtils.isBlankString(
                requestedVideo.requestedVideoId))) {
            return true;
        }
        return false;
    }

    public void setVideoLinksAndSnapshots(List<VideoLink> videoLinks, List<SnapshotLink> snapshotLinks) {

        if (videoLinks != null) {
            // The outer list is reused and cleared, then the given list becomes its only group.
            if (this.videoLinks != null) {
                this.videoLinks.clear();
            } else {
                this.videoLinks = new ArrayList<>();
            }
            this.videoLinks.add(videoLinks);
        } else {
            // A null video list drops all groups, but slots already merged keep their paths.
            this.videoLinks = null;
        }

        this.snapshotLinks = snapshotLinks;

        mergeMediaLinks();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEventTime(Long eventTime) {
        this.eventTime = eventTime;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setEventVideoId(String eventVideoId) {
        this.eventVideoId = eventVideoId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLocationStoreId(String locationStoreId) {
        this.locationStoreId = locationStoreId;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public void setMediaSlot(CameraViewType type, String localVideoPath, String localSnapshotPath,
            String thumbnailLink) {
        // An existing slot keeps its type, and all three fields are overwritten, including with
        // nulls.
        MediaSlot slot = mediaSlots.get(type.getTypeConstant());
        if (slot == null) {
            slot = new MediaSlot();
            slot.type = type;
        }
        slot.videoPath = localVideoPath;
        slot.thumbnailLink = thumbnailLink;
        slot.snapshotPath = localSnapshotPath;
        // The put is needed so a newly created slot enters the map; for an existing one it is
        // harmless.
        mediaSlots.put(type.getTypeConstant(), slot);
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    // Newest event first.
    @Override
    public int compareTo(SafetyCamVideos safetyCamVideos) {
        // Descending by time. With this at 100 and the other at 200, 200.compareTo(100) is
        // positive, so this sorts after. Any null time compares as equal.
        if (getEventTime() != null && safetyCamVideos.getEventTime() != null) {
            return safetyCamVideos.getEventTime().compareTo(getEventTime());
        } else {
            return 0;
        }
    }

    public void mergeMediaLinks() {

        if (videoLinks != null && !videoLinks.isEmpty()) {
            // Only the first group is merged; later groups are ignored.
            for (VideoLink lnk : videoLinks.get(0)) {
                MediaSlot slot = mediaSlots.get(lnk.videoIndex);
                if (slot == null) {
                    slot = new MediaSlot();
                    // A new slot's type is derived from the link index.
                    slot.type = CameraViewType.fromTypeId(lnk.videoIndex);
                }
                // Overwrites the video and thumbnail but leaves the slot's snapshot path alone.
                slot.videoPath = lnk.videoLink;
                slot.thumbnailLink = lnk.thumbnailLink;
                mediaSlots.put(lnk.videoIndex, slot);
            }
        }

        if (snapshotLinks != null && !snapshotLinks.isEmpty()) {
            // Runs after the video loop, so an index shared by a video and a snapshot ends up with
            // both in one slot.
            for (SnapshotLink lnk : snapshotLinks) {
                MediaSlot slot = mediaSlots.get(lnk.snapshotIndex);
                if (slot == null) {
                    slot = new MediaSlot();
                    slot.type = CameraViewType.fromTypeId(lnk.snapshotIndex);
                }
                // Only the snapshot path changes here; the video path set above for the same index
                // stays.
                slot.snapshotPath = lnk.snapshotLink;
                mediaSlots.put(lnk.snapshotIndex, slot);
            }
        }
    }

    // Clones this object by serializing and deserializing it.
    public SafetyCamVideos deepCopy() {

        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            // Every reachable field, including mediaSlots and the nested link objects, must be
            // Serializable. Any exception is logged and null is returned.
            oos.writeObject(this);
            oos.flush();
            bais = new ByteArrayInputStream(baos.toByteArray());
            ois = new ObjectInputStream(bais);
            return (SafetyCamVideos) ois.readObject();
        } catch (Exception e) {
            FileLogger.error("", "Error in cloning the object.", e);
            return null;
        } finally {
            IoUtils.closeQuietly(baos);
            IoUtils.closeQuietly(oos);
            IoUtils.closeQuietly(bais);
            IoUtils.closeQuietly(ois);

        }
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means a subclass instance never equals a SafetyCamVideos.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SafetyCamVideos that = (SafetyCamVideos) o;
        // Identity rests on eventVideoId alone, matching hashCode, so two copies of one event are
        // equal in sets and maps.
        return eventVideoId.equals(that.eventVideoId);
    }

    public List<EventBadge> getBadges() {
        return badges;
    }

    public int getIconResId() {
        // A blank type returns the playlist icon before fromValue is reached.
        if (AppUtils.isBlankString(getEventType())) {
            return R.drawable.sc_ic_playlist;
        }
        switch (EventType.fromValue(getEventType())) {

            // Both braking variants share one icon.
            case SC_HARD_CORE_BRAKING_MESSAGE:
            case SC_HARD_BREAKING_MESSAGE:
                return R.drawable.sc_hard_braking;

            case SC_HARD_ACCELERATION_MESSAGE:
                return R.drawable.sc_acceleration;

            case SC_PANIC_MESSAGE:
                return R.drawable.sc_ic_painc;

            case SC_CAMERA_TEMPERED_MESSAGE:
                return R.drawable.sc_tampering;

            case SC_BUTTON_PRESSED_MESSAGE:
                return R.drawable.sc_button_pressed;

            case SC_DISTRACTED_MESSAGE:
                return R.drawable.sc_distracted;

            case SC_LEFT_TURN_MESSAGE:
                return R.drawable.sc_violent_left;

            case SC_RIGHT_TURN_MESSAGE:
                return R.drawable.sc_violent_right;

            case SC_IMPACT_MESSAGE:
                return R.drawable.sc_impact;

            case SC_SMOKING:
                return R.drawable.sc_smoking;

            case SC_PHONE_USE:
                return R.drawable.sc_ph_usage;

            case SC_NO_SEATBELT:
                return R.drawable.sc_no_seatbelt;

            case SC_EATING_DRINKING:
                return R.drawable.sc_eating;

            case SC_DISCONNECTED:
                return R.drawable.sc_disconnected;

            case SC_CAM_ACCIDENT:
                return R.drawable.sc_accident;

            case SC_CAM_ACCIDENT_AI:
                return R.drawable.sc_accident_ai;

            case SC_CAM_GFORCE_HIGH:
                return R.drawable.sc_gforce_high;

            case SC_CAM_GFORCE_REGULAR:
                return R.drawable.sc_gforce_regular;

            case SC_CAM_POSSIBLE_FATIGUE:
                return R.drawable.sc_fatigue;

            case SC_CAM_TAILGATING:
                return R.drawable.sc_tailgate;

            case SC_CAM_OBSTRUCTION:
                return R.drawable.sc_cam_obstructiom;

            case SC_CAM_LANE_DEPARTURE:
                return R.drawable.sc_lane_departure;

            // PTO start and end share an icon. Requested videos and any unlisted types fall to the
            // playlist icon.
            case SC_PTO_START:
            case SC_PTO_END:
                return R.drawable.sc_pto;

            default:
                return R.drawable.sc_ic_playlist;
        }
    }

    @Override
    public int hashCode() {
        return eventVideoId.hashCode();
    }

    public Long getEventEndTime() {
        return eventEndTime;
    }

    public String getEventTitle() {

        // A non-blank display name always wins over the type-based title.
        if (!AppUtils.isBlankString(displayName)) {
            return displayName;
        }

        switch (EventType.fromValue(getEventType())) {

            case SC_HARD_CORE_BRAKING_MESSAGE:
                return "Hardcore Braking";

            case SC_HARD_BREAKING_MESSAGE:
                return "Hard Braking";

            case SC_HARD_ACCELERATION_MESSAGE:
                return "Sudden Acceleration";

            case SC_PANIC_MESSAGE:
                return "Panic";

            case SC_CAMERA_TEMPERED_MESSAGE:
                return "Camera Tampered";

            case SC_BUTTON_PRESSED_MESSAGE:
                return "Button Pressed";

            case SC_DISTRACTED_MESSAGE:
                return "Distracted Driving";

            case SC_LEFT_TURN_MESSAGE:
                return "Violent Left Turn";

            case SC_RIGHT_TURN_MESSAGE:
                return "Violent Right Turn";

            case SC_IMPACT_MESSAGE:
                return "Vibration/Impact";

            case SC_SMOKING:
                return "Smoking";

            case SC_PHONE_USE:
                return "Using Phone";

            case SC_NO_SEATBELT:
                return "No seatbelt";

            case SC_EATING_DRINKING:
                return "Eating/Drinking";

            case SC_DISCONNECTED:
                return "Camera disconnected";

            case SC_CAM_ACCIDENT:
                return "Collision Detected";

            case SC_CAM_ACCIDENT_AI:
                return "Collision Detected - AI Cam";

            case SC_CAM_GFORCE_HIGH:
                return "High g-force Detected";

            case SC_CAM_GFORCE_REGULAR:
                return "g-force Detected";

            case SC_CAM_POSSIBLE_FATIGUE:
                return "Possible Fatigue";

            case SC_CAM_TAILGATING:
                return "Tailgating";

            case SC_CAM_OBSTRUCTION:
                return "Obstruction";

            case SC_CAM_LANE_DEPARTURE:
                return "Lane Departure";

            case SC_PTO_START:
                return "PTO Started";

            case SC_PTO_END:
                return "PTO Ended";

            case SC_REQUESTED_VIDEO:
                return "Requested Video";

            default:
                // Unmatched types return the raw event type string as the title.
                return eventType;
        }
    }

    public String getFileSafeName() {
        if(AppUtils.isBlankString(displayName)){
            // This caches the computed title into displayName, so later getEventTitle calls return
            // it directly. Example: "Vibration/Impact" becomes "Vibration-Impact".
            displayName = getEventTitle();
        }
        return displayName == null? "" : displayName.replaceAll("/", "-");
    }

    public Long getEventTime() {
        return eventTime;
    }

    public String getEventType() {
        return eventType;
    }

    public String getEventVideoIdInString() {
        return eventVideoIdInString;
    }

    public String getLocationStoreId() {
        return locationStoreId;
    }

    public SafetyCamVideos.MediaSlot getMediaSlot(CameraViewType type) {
        return mediaSlots.get(type.getTypeConstant());
    }

    public Collection<SafetyCamVideos.MediaSlot> getAllMediaSlots() {
        return mediaSlots.values();
    }

    public RequestedVideo getRequestedVideo() {
        return requestedVideo;
    }

    public String getSerialNumber() {
        return serialNum;
    }

    public String getFullName() {
        // Each part is trimmed, blanks become empty, and the joined result is trimmed. Example:
        // first " X " with a blank last gives "X"; both blank gives "".
        return new StringBuilder().append(AppUtils.isBlankString(firstName) ? "" : firstName.trim()).append(" ")
                .append(AppUtils.isBlankString(lastName) ? "" : lastName.trim()).toString().trim();
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public Integer getVendorIdNumber() {
        try {
            // Null or non-numeric vendor ids make parseInt throw, and null is returned instead.
            return Integer.parseInt(vendorId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Nested details of a user-requested clip. hasRequestedVideo checks its id.
     */
    public static class RequestedVideo implements Serializable {

        @SerializedName("requestedVideoId")
        private String requestedVideoId;
        @SerializedName("requestedVideoName")
        private String requestedVideoName;
        @SerializedName("userId")
        private String userId;
        @SerializedName("firstName")
        private String firstName;
        @SerializedName("lastName")
        private String lastName;

        public String getRequestedVideoName() {
            return requestedVideoName;
        }

        public String getRequestedVideoId() {
            return requestedVideoId;
        }

        public String getFullName() {
            return new StringBuilder().append(AppUtils.isBlankString(firstName) ? "" : firstName.trim()).append(" ")
                    .append(AppUtils.isBlankString(lastName) ? "" : lastName.trim()).toString().trim();
        }
    }

    /**
     * Badge fields are filled by Gson but not read in this class.
     */
    public static class EventBadge implements Serializable {

        @SerializedName("event")
        private String event;
        @SerializedName("duration")
        private Double duration;
        @SerializedName("eventName")
        String eventName;
        @SerializedName("eventIcon")
        String eventIcon;
    }

    public static class VideoLink implements Serializable {

        @SerializedName("videoName")
        private String videoName;
        @SerializedName("videoLink")
        private String videoLink;
        @SerializedName("thumbnailLink")
        private String thumbnailLink;
        /**
         * This index selects the media slot that the link fills.
         */
        @SerializedName("videoIndex")
        private int videoIndex;
    }

    public static class SnapshotLink implements Serializable {

        @SerializedName("snapshotName")
        private String snapshotName;
        @SerializedName("snapshotLink")
        private String snapshotLink;
        @SerializedName("snapshotIndex")
        private int snapshotIndex;

        public int getSnapshotIndex() {
            return snapshotIndex;
        }

        public String getSnapshotLink() {
            return snapshotLink;
        }
    }

    /**
     * videoPath and snapshotPath may hold a device path or a network URL; videoUrl, snapshotUrl
     * and thumbnailPath are set separately through the setters.
     */
    public static class MediaSlot implements Serializable {

        private String snapshotPath;
        private String videoPath;
        private String thumbnailLink;
        private CameraViewType type;
        private String thumbnailPath;
        private String snapshotUrl;
        private String videoUrl;

        public CameraViewType getType() {
            return type;
        }

        public String getSnapshotUrl() {
            return snapshotUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getThumbnailPath() {
            return thumbnailPath;
        }


        public String getSnapshotPath() {
            return snapshotPath;
        }

        // Local path when the snapshot is stored on the device, otherwise the separately set URL.
        public String getSnapshotSource() {
            // A blank path yields null even when a URL has been set.
            if (AppUtils.isBlankString(snapshotPath)) {
                return null;
            }
            if (isSnapshotLocal()) {
                return snapshotPath;
            } else if (!AppUtils.isBlankString(snapshotUrl)) {
                return snapshotUrl;
            }
            return null;
        }


        public String getVideoPath() {
            return videoPath;
        }

        // Local path when the video is stored on the device, otherwise the separately set URL.
        public String getVideoSource() {
            // Same rule as the snapshot source: a blank video path gives null regardless of
            // videoUrl.
            if (AppUtils.isBlankString(videoPath)) {
                return null;
            }
            if (isVideoLocal()) {
                return videoPath;
            } else if (!AppUtils.isBlankString(videoUrl)) {
                return videoUrl;
            }
            return null;
        }

        public String getThumbnailLink() {
            return thumbnailLink;
        }

        public boolean isSnapshotLocal() {
            // URLUtil.isNetworkUrl accepts only http and https, so any other value, including
            // null, counts as local.
            return !URLUtil.isNetworkUrl(snapshotPath);
        }

        public boolean isVideoLocal() {
            return !URLUtil.isNetworkUrl(videoPath);
        }

        public boolean isSnapshotNetwork() {
            return URLUtil.isNetworkUrl(snapshotPath);
        }

        public boolean isVideoNetwork() {
            return URLUtil.isNetworkUrl(videoPath);
        }

        public boolean isSnapshotMissing() {
            // A slot is missing only when it has a non-blank local path whose file does not exist.
            // Network paths never count as missing.
            return hasSnapshotPath() && isSnapshotLocal() && !new File(snapshotPath).exists();
        }

        public boolean hasSnapshotPath() {
            return !AppUtils.isBlankString(snapshotPath);
        }

        public boolean isVideoMissing() {
            // Same rule as isSnapshotMissing, applied to the video path.
            return hasVideoPath() && isVideoLocal() && !new File(videoPath).exists();
        }

        public boolean hasVideoPath() {
            return !AppUtils.isBlankString(videoPath);
        }

        public void setSnapshotUrl(String snapshotUrl) {
            this.snapshotUrl = snapshotUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public void setThumbnailPath(String thumbnailPath) {
            this.thumbnailPath = thumbnailPath;
        }
    }
}
