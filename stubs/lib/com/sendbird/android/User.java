/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A chat user. Users handed to the app are copies of the service's records, so changing one (for
 * example its meta data map) changes only that copy.
 */
public class User {

    final String userId;
    String nickname;
    String profileUrl;
    boolean active;
    final Map<String, String> metaData;

    User(String userId, String nickname, String profileUrl) {
        this.userId = userId;
        this.nickname = nickname == null ? "" : nickname;
        this.profileUrl = profileUrl == null ? "" : profileUrl;
        this.active = true;
        this.metaData = new HashMap<>();
    }

    /** Copy of another user (or of the service's record). */
    User(User other) {
        this(other.userId, other.nickname, other.profileUrl);
        this.active = other.active;
        this.metaData.putAll(other.metaData);
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public boolean isActive() {
        return active;
    }

    /** The value stored under {@code key}, or null. */
    public String getMetaData(String key) {
        return metaData.get(key);
    }

    /** The user's meta data (this copy's own map). */
    public Map<String, String> getMetaData() {
        return metaData;
    }

    /** The user as bytes (UTF-8 JSON), read back by {@link #buildFromSerializedData(byte[])}. */
    public byte[] serialize() {
        try {
            JSONObject json = new JSONObject()
                    .put("user_id", userId)
                    .put("nickname", nickname)
                    .put("profile_url", profileUrl)
                    .put("is_active", active)
                    .put("metadata", new JSONObject(metaData));
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rebuilds a user written by {@link #serialize()}; null when the data can't be read. */
    public static User buildFromSerializedData(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            User user = new User(json.getString("user_id"), json.optString("nickname"), json.optString("profile_url"));
            user.active = json.optBoolean("is_active", true);
            JSONObject meta = json.optJSONObject("metadata");
            if (meta != null) {
                for (Iterator<String> keys = meta.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    user.metaData.put(key, meta.getString(key));
                }
            }
            return user;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && userId.equals(((User) o).userId);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @Override
    public String toString() {
        return "User{userId=" + userId + ", nickname=" + nickname + "}";
    }
}
