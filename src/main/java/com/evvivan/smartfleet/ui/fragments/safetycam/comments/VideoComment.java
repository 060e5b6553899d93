/*
 * One video comment as mapped from JSON by Gson through the serialized names. Equality and hashing
 * use only commentId and locationStoreId, so two copies of the same comment are equal even when
 * their text, timestamps or deletion flags differ. A hash set can therefore hold one entry per
 * comment, and a newer copy can take the place of an older one. toString prints every field.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.comments;

import com.google.gson.annotations.SerializedName;

public class VideoComment {

    @SerializedName("commentId")
    String commentId;
    @SerializedName("locationStoreId")
    String locationStoreId;
    @SerializedName("userId")
    String userId;
    @SerializedName("userName")
    String userName;
    @SerializedName("comment")
    String comment;
    /**
     * Epoch-style time of the comment; the bottom sheet sorts newest first by this value.
     */
    @SerializedName("commentedAt")
    long commentedAt;
    @SerializedName("createdAt")
    long createdAt;
    @SerializedName("lastModifiedBy")
    String lastModifiedBy;
    /**
     * Boxed so it stays null when the JSON has no value, unlike the primitive timestamps, which
     * default to 0.
     */
    @SerializedName("lastModifiedAt")
    Long lastModifiedAt;
    @SerializedName("deleted")
    boolean deleted;
    @SerializedName("deletedAt")
    Long deletedAt;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VideoComment that = (VideoComment) o;
        return commentId.equals(that.commentId) &&
                locationStoreId.equals(that.locationStoreId);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal comments always hash alike.
        return 31 * commentId.hashCode() + locationStoreId.hashCode();
    }

    @Override
    public String toString() {
        return "VideoComment{" +
                "commentId='" + commentId + '\'' +
                ", locationStoreId='" + locationStoreId + '\'' +
                ", userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", comment='" + comment + '\'' +
                ", commentedAt=" + commentedAt +
                ", createdAt=" + createdAt +
                ", lastModifiedBy='" + lastModifiedBy + '\'' +
                ", lastModifiedAt=" + lastModifiedAt +
                ", isDeleted=" + deleted +
                ", deletedAt=" + deletedAt +
                '}';
    }
}
