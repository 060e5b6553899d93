/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run; this class is that in-memory service.
 */
package com.sendbird.android;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The chat service of this process: users, group channels and their messages, read and delivery
 * state, push tokens and push options, kept in memory for the run. The client classes
 * (SendBird, GroupChannel, the queries) call it; it tells SendBird of changes, which hands them to
 * the connected user's handlers and collections.
 *
 * <p>Its public members are what the service's own server-side interface offers to other
 * systems (creating users, posting a message as a user) and a reset; the app calls none of them.
 */
public final class LocalChatService {

    /** Guards every record of the service, including the channels' state. */
    static final Object LOCK = new Object();

    private static final LocalChatService INSTANCE = new LocalChatService();

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, GroupChannel> channels = new LinkedHashMap<>();
    private final Map<String, Set<String>> pushTokens = new HashMap<>();
    private long nextMessageId = 1;
    private long lastTimestamp;

    private LocalChatService() {
    }

    public static LocalChatService getInstance() {
        return INSTANCE;
    }

    /** Creates a user, or updates the nickname and picture of an existing one; returns a copy. */
    public User createUser(String userId, String nickname, String profileUrl) {
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("userId");
        }
        synchronized (LOCK) {
            User user = users.get(userId);
            if (user == null) {
                user = new User(userId, nickname, profileUrl);
                users.put(userId, user);
            } else {
                user.nickname = nickname == null ? "" : nickname;
                user.profileUrl = profileUrl == null ? "" : profileUrl;
            }
            return new User(user);
        }
    }

    /** Posts a text message to a channel as {@code senderId}, who must be a member. */
    public UserMessage sendUserMessage(String channelUrl, String senderId, String text) throws SendBirdException {
        GroupChannel channel = getChannel(channelUrl);
        User sender;
        synchronized (LOCK) {
            sender = users.get(senderId);
        }
        if (sender == null) {
            throw notFound("User");
        }
        UserMessage message = new UserMessage(newRequestId(), channelUrl, text, null, null, sender);
        return (UserMessage) addMessage(channel, message, senderId);
    }

    /** Drops every user, channel, message and token, and the client's state, as a new run would. */
    public void reset() {
        synchronized (LOCK) {
            users.clear();
            channels.clear();
            pushTokens.clear();
            nextMessageId = 1;
        }
        SendBird.resetClient();
    }

    // ---- for the client classes ----

    static SendBirdException notFound(String what) {
        return new SendBirdException(what + " not found.", SendBirdException.ERR_RESOURCE_NOT_FOUND);
    }

    static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    /** A time in ms later than every one handed out before, so messages keep their order. */
    long now() {
        synchronized (LOCK) {
            lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
            return lastTimestamp;
        }
    }

    /** The user's record (created on first connect); everything sent to them so far is delivered. */
    User connectUser(String userId) {
        User copy;
        synchronized (LOCK) {
            User user = users.get(userId);
            if (user == null) {
                user = new User(userId, "", "");
                users.put(userId, user);
            }
            long time = now();
            for (GroupChannel channel : channels.values()) {
                if (channel.memberIds.contains(userId)) {
                    channel.lastDeliveredAt.put(userId, time);
                }
            }
            copy = new User(user);
        }
        return copy;
    }

    /** The user went offline: they stop typing everywhere. */
    void disconnectUser(String userId) {
        synchronized (LOCK) {
            for (GroupChannel channel : channels.values()) {
                channel.typingIds.remove(userId);
            }
        }
    }

    User updateUser(String userId, String nickname, String profileUrl) {
        synchronized (LOCK) {
            User user = users.get(userId);
            if (nickname != null) {
                user.nickname = nickname;
            }
            if (profileUrl != null) {
                user.profileUrl = profileUrl;
            }
            return new User(user);
        }
    }

    void registerPushToken(String userId, String token) {
        synchronized (LOCK) {
            Set<String> tokens = pushTokens.get(userId);
            if (tokens == null) {
                tokens = new HashSet<>();
                pushTokens.put(userId, tokens);
            }
            tokens.add(token);
        }
    }

    void unregisterPushToken(String userId, String token) {
        synchronized (LOCK) {
            Set<String> tokens = pushTokens.get(userId);
            if (tokens != null) {
                tokens.remove(token);
            }
        }
    }

    /** Copies of the users whose id is in {@code userIds} (all users when null), oldest first. */
    List<User> findUsers(Collection<String> userIds) {
        List<User> result = new ArrayList<>();
        synchronized (LOCK) {
            for (User user : users.values()) {
                if (userIds == null || userIds.contains(user.userId)) {
                    result.add(new User(user));
                }
            }
        }
        return result;
    }

    User findUser(String userId) {
        synchronized (LOCK) {
            User user = users.get(userId);
            return user == null ? null : new User(user);
        }
    }

    GroupChannel getChannel(String channelUrl) throws SendBirdException {
        synchronized (LOCK) {
            GroupChannel channel = channelUrl == null ? null : channels.get(channelUrl);
            if (channel == null) {
                throw notFound("Channel");
            }
            return channel;
        }
    }

    /** The channels {@code userId} is a member of. */
    List<GroupChannel> channelsOf(String userId) {
        List<GroupChannel> result = new ArrayList<>();
        synchronized (LOCK) {
            for (GroupChannel channel : channels.values()) {
                if (channel.memberIds.contains(userId)) {
                    result.add(channel);
                }
            }
        }
        return result;
    }

    /**
     * Creates a channel of the creator and {@code userIds}. A distinct create returns the distinct
     * channel that has exactly these members, if there is one ({@code created[0]} tells which).
     */
    GroupChannel createChannel(String creatorId, List<String> userIds, boolean distinct, String name, String coverUrl,
                               String data, String customType, boolean[] created) throws SendBirdException {
        GroupChannel channel = null;
        synchronized (LOCK) {
            Set<String> memberIds = new LinkedHashSet<>();
            memberIds.add(creatorId);
            if (userIds != null) {
                memberIds.addAll(userIds);
            }
            for (String id : memberIds) {
                if (!users.containsKey(id)) {
                    throw notFound("User " + id);
                }
            }
            if (distinct) {
                for (GroupChannel existing : channels.values()) {
                    if (existing.distinct && new HashSet<>(existing.memberIds).equals(memberIds)) {
                        channel = existing;
                        break;
                    }
                }
            }
            created[0] = channel == null;
            if (channel == null) {
                long time = now();
                channel = new GroupChannel("sendbird_group_channel_" + UUID.randomUUID().toString().replace("-", ""),
                        name, coverUrl, data, customType, distinct, time);
                for (String id : memberIds) {
                    channel.memberIds.add(id);
                    channel.lastReadAt.put(id, time);
                }
                channels.put(channel.getUrl(), channel);
            }
        }
        if (created[0]) {
            SendBird.channelChanged(channel);
        }
        return channel;
    }

    void invite(GroupChannel channel, String inviterId, List<String> userIds) throws SendBirdException {
        List<User> joined = new ArrayList<>();
        synchronized (LOCK) {
            if (!channel.memberIds.contains(inviterId)) {
                throw notMember();
            }
            for (String id : userIds) {
                if (!users.containsKey(id)) {
                    throw notFound("User " + id);
                }
            }
            long time = now();
            for (String id : userIds) {
                if (!channel.memberIds.contains(id)) {
                    channel.memberIds.add(id);
                    channel.lastReadAt.put(id, time);
                    joined.add(new User(users.get(id)));
                }
            }
        }
        if (!joined.isEmpty()) {
            SendBird.membersChanged(channel, joined, new ArrayList<User>());
        }
    }

    /** Removes the user from the channel; a channel left by its last member is deleted. */
    void leave(GroupChannel channel, String userId) throws SendBirdException {
        User left;
        synchronized (LOCK) {
            if (!channel.memberIds.remove(userId)) {
                throw notMember();
            }
            channel.lastReadAt.remove(userId);
            channel.lastDeliveredAt.remove(userId);
            channel.pushOptions.remove(userId);
            channel.typingIds.remove(userId);
            if (channel.memberIds.isEmpty()) {
                channels.remove(channel.getUrl());
            }
            left = new User(users.get(userId));
        }
        List<User> leftUsers = new ArrayList<>();
        leftUsers.add(left);
        SendBird.membersChanged(channel, new ArrayList<User>(), leftUsers);
    }

    static SendBirdException notMember() {
        return new SendBirdException("Not a member of the channel.", SendBirdException.ERR_NOT_A_MEMBER);
    }

    /**
     * Stores a message sent by {@code senderId}: it gets an id and a time, is read and delivered
     * for its sender, and delivered for the connected user if a member.
     */
    BaseMessage addMessage(GroupChannel channel, BaseMessage message, String senderId) throws SendBirdException {
        String connectedUserId = SendBird.getCurrentUserId();
        synchronized (LOCK) {
            if (!channels.containsKey(channel.getUrl()) || !channel.memberIds.contains(senderId)) {
                throw notMember();
            }
            message.messageId = nextMessageId++;
            message.createdAt = now();
            message.sendingStatus = BaseMessage.SendingStatus.SUCCEEDED;
            channel.messages.add(message);
            channel.lastReadAt.put(senderId, message.createdAt);
            channel.lastDeliveredAt.put(senderId, message.createdAt);
            if (connectedUserId != null && channel.memberIds.contains(connectedUserId)) {
                channel.lastDeliveredAt.put(connectedUserId, message.createdAt);
            }
            channel.typingIds.remove(senderId);
        }
        SendBird.messageAdded(channel, message);
        return message;
    }

    /** Edits a user message; only its sender may. Null data or custom type keep the old value. */
    UserMessage updateUserMessage(GroupChannel channel, String userId, long messageId, String text, String data,
                                  String customType) throws SendBirdException {
        UserMessage updated = null;
        synchronized (LOCK) {
            if (!channel.memberIds.contains(userId)) {
                throw notMember();
            }
            for (BaseMessage message : channel.messages) {
                if (message.messageId == messageId && message instanceof UserMessage) {
                    updated = (UserMessage) message;
                    break;
                }
            }
            if (updated == null) {
                throw notFound("Message");
            }
            if (updated.sender == null || !updated.sender.userId.equals(userId)) {
                throw new SendBirdException("Only the sender can update the message.", SendBirdException.ERR_NOT_A_MEMBER);
            }
            if (text != null) {
                updated.message = text;
            }
            if (data != null) {
                updated.data = data;
            }
            if (customType != null) {
                updated.customType = customType;
            }
            updated.updatedAt = now();
        }
        SendBird.messageUpdated(channel, updated);
        return updated;
    }

    /** Marks everything in the channel read for the user; tells the handlers only if anything was unread. */
    void markAsRead(GroupChannel channel, String userId) throws SendBirdException {
        boolean changed;
        synchronized (LOCK) {
            if (!channel.memberIds.contains(userId)) {
                throw notMember();
            }
            changed = channel.unreadCountFor(userId) > 0;
            long time = now();
            channel.lastReadAt.put(userId, time);
            channel.lastDeliveredAt.put(userId, time);
        }
        if (changed) {
            SendBird.readReceiptUpdated(channel);
        }
    }
}
