/*
 * Parses one change-log response for a channel into the updated messages, the deleted message IDs,
 * the next token and the has-more flag. It also computes a timestamp from every change: each
 * updated message gives the larger of its created and updated times, and each deleted row gives
 * its deleted_at if present. These values go through a MaxTimestamp seeded with 0, and the value
 * read back is stored as latestUpdatedTs.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.utils.MaxTimestamp;

import java.util.ArrayList;
import java.util.List;

class MessageChangeLogsResult {
    private final JsonObject response;
    private final List<BaseMessage> updatedMessages;
    private final List<Long> deletedMessageIds;
    private final String token;
    private final boolean hasMore;
    private final long latestUpdatedTs;

    public MessageChangeLogsResult(BaseChannel channel, JsonObject response) {
        this.response = response;
        this.updatedMessages = new ArrayList<>();
        this.deletedMessageIds = new ArrayList<>();

        // next, has_more, updated and deleted must all be present, or parsing fails in the
        // constructor.
        this.token = response.get("next").getAsString();
        this.hasMore = response.get("has_more").getAsBoolean();

        MaxTimestamp maxTimestamp = new MaxTimestamp(0L);

        JsonArray updated = response.get("updated").getAsJsonArray();
        for (int i = 0; i < updated.size(); i++) {
            BaseMessage baseMessage = BaseMessage.fromJson(updated.get(i), channel.getUrl(), channel.getCustomType());
            // Entries that BaseMessage.fromJson cannot turn into a message are dropped and add no
            // timestamp.
            if (baseMessage != null) {
                // Example: createdAt 100 and updatedAt 250 feed 250; a deleted row with deleted_at
                // 300 later feeds 300.
                maxTimestamp.update(Math.max(baseMessage.getCreatedAt(), baseMessage.getUpdatedAt()));
                updatedMessages.add(baseMessage);
            }
        }

        JsonArray deleted = response.get("deleted").getAsJsonArray();
        for (JsonElement e : deleted) {
            JsonObject row = e.getAsJsonObject();
            if (row.has("deleted_at")) {
                maxTimestamp.update(row.get("deleted_at").getAsLong());
            }

            // Every deleted row must have message_id, even when deleted_at is absent.
            deletedMessageIds.add(row.get("message_id").getAsLong());
        }

        this.latestUpdatedTs = maxTimestamp.get();
    }

    List<Long> getDeletedMessageIds() {
        return deletedMessageIds;
    }

    long getLatestUpdatedTs() {
        return latestUpdatedTs;
    }

    String getToken() {
        return token;
    }

    List<BaseMessage> getUpdatedMessages() {
        return updatedMessages;
    }

    boolean isHasMore() {
        return hasMore;
    }

    @Override
    public String toString() {
        return "MessageChangeLogsResult{" +
                "response=" + response +
                ", updatedMessages=" + updatedMessages +
                ", deletedMessageIds=" + deletedMessageIds +
                ", token='" + token + '\'' +
                ", hasMore=" + hasMore +
                ", latestUpdatedTs=" + latestUpdatedTs +
                '}';
    }
}
