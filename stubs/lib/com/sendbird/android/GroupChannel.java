/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A group channel (1:1 chats are distinct channels of two members). There is one object per
 * channel in this process, so a channel the app holds always shows the current members, last
 * message and counts; the counts are those of the connected user.
 */
public class GroupChannel extends BaseChannel {

    /** Which messages of a channel push a notification to the user. */
    public enum PushTriggerOption {
        /**
         * Sendbird's enum also has MENTION_ONLY, which this stub leaves out.
         */
        DEFAULT, ALL, OFF
    }

    public interface GroupChannelCreateHandler {
        void onResult(GroupChannel channel, SendBirdException e);
    }

    public interface GroupChannelCreateDistinctChannelIfNotExistHandler {
        void onResult(GroupChannel channel, boolean isCreated, SendBirdException e);
    }

    public interface GroupChannelGetHandler {
        void onResult(GroupChannel channel, SendBirdException e);
    }

    public interface GroupChannelInviteHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelLeaveHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelSetMyPushTriggerOptionHandler {
        void onResult(SendBirdException e);
    }

    // Service-side state, guarded by LocalChatService.LOCK.
    final boolean distinct;
    final List<String> memberIds = new ArrayList<>();
    final List<BaseMessage> messages = new ArrayList<>();
    final Map<String, Long> lastReadAt = new HashMap<>();
    final Map<String, Long> lastDeliveredAt = new HashMap<>();
    final Map<String, PushTriggerOption> pushOptions = new HashMap<>();
    final Set<String> typingIds = new LinkedHashSet<>();

    GroupChannel(String url, String name, String coverUrl, String data, String customType, boolean distinct, long createdAt) {
        super(url, name, coverUrl, data, customType, createdAt);
        this.distinct = distinct;
    }

    @Override
    GroupChannel record() {
        return this;
    }

    /** Runs {@code call} for the connected user on the main looper; the handler gets its result. */
    private interface Call<T> {
        T run(String userId) throws SendBirdException;
    }

    private interface Result<T> {
        void deliver(T value, SendBirdException e);
    }

    private static <T> void call(final Call<T> call, final Result<T> result) {
        final String userId = SendBird.getCurrentUserId();
        SendBird.runOnMain(new Runnable() {
            @Override
            public void run() {
                T value = null;
                SendBirdException error = null;
                try {
                    if (userId == null) {
                        throw SendBird.connectionRequired();
                    }
                    value = call.run(userId);
                } catch (SendBirdException e) {
                    error = e;
                }
                if (result != null) {
                    result.deliver(value, error);
                }
            }
        });
    }

    /**
     * Returns the distinct channel of the connected user and the params' users, creating it if
     * there is none.
     */
    public static void createDistinctChannelIfNotExist(final GroupChannelParams params,
                                                       final GroupChannelCreateDistinctChannelIfNotExistHandler handler) {
        final boolean[] created = new boolean[1];
        call(new Call<GroupChannel>() {
            @Override
            public GroupChannel run(String userId) throws SendBirdException {
                return LocalChatService.getInstance().createChannel(userId, params.userIds, true, null, null,
                        params.data, null, created);
            }
        }, handler == null ? null : new Result<GroupChannel>() {
            @Override
            public void deliver(GroupChannel channel, SendBirdException e) {
                handler.onResult(channel, created[0], e);
            }
        });
    }

    public static void createChannelWithUserIds(final List<String> userIds, final boolean isDistinct, final String name,
                                                final String coverUrl, final String data, final String customType,
                                                final GroupChannelCreateHandler handler) {
        call(new Call<GroupChannel>() {
            @Override
            public GroupChannel run(String userId) throws SendBirdException {
                return LocalChatService.getInstance().createChannel(userId, userIds, isDistinct, name, coverUrl, data,
                        customType, new boolean[1]);
            }
        }, handler == null ? null : new Result<GroupChannel>() {
            @Override
            public void deliver(GroupChannel channel, SendBirdException e) {
                handler.onResult(channel, e);
            }
        });
    }

    public static void getChannel(final String channelUrl, final GroupChannelGetHandler handler) {
        call(new Call<GroupChannel>() {
            @Override
            public GroupChannel run(String userId) throws SendBirdException {
                return LocalChatService.getInstance().getChannel(channelUrl);
            }
        }, handler == null ? null : new Result<GroupChannel>() {
            @Override
            public void deliver(GroupChannel channel, SendBirdException e) {
                handler.onResult(channel, e);
            }
        });
    }

    /** A query of the connected user's channels (see GroupChannelCollection). */
    public static GroupChannelListQuery createMyGroupChannelListQuery() {
        return new GroupChannelListQuery();
    }

    public PreviousMessageListQuery createPreviousMessageListQuery() {
        return new PreviousMessageListQuery(this);
    }

    public void inviteWithUserIds(final List<String> userIds, final GroupChannelInviteHandler handler) {
        call(new Call<Void>() {
            @Override
            public Void run(String userId) throws SendBirdException {
                LocalChatService.getInstance().invite(GroupChannel.this, userId, userIds);
                return null;
            }
        }, handler == null ? null : new Result<Void>() {
            @Override
            public void deliver(Void value, SendBirdException e) {
                handler.onResult(e);
            }
        });
    }

    public void leave(final GroupChannelLeaveHandler handler) {
        call(new Call<Void>() {
            @Override
            public Void run(String userId) throws SendBirdException {
                LocalChatService.getInstance().leave(GroupChannel.this, userId);
                return null;
            }
        }, handler == null ? null : new Result<Void>() {
            @Override
            public void deliver(Void value, SendBirdException e) {
                handler.onResult(e);
            }
        });
    }

    /** Marks every message of the channel read by the connected user. */
    public void markAsRead(final SendBird.MarkAsReadHandler handler) {
        call(new Call<Void>() {
            @Override
            public Void run(String userId) throws SendBirdException {
                LocalChatService.getInstance().markAsRead(GroupChannel.this, userId);
                return null;
            }
        }, handler == null ? null : new Result<Void>() {
            @Override
            public void deliver(Void value, SendBirdException e) {
                handler.onResult(e);
            }
        });
    }

    public void setMyPushTriggerOption(final PushTriggerOption option, final GroupChannelSetMyPushTriggerOptionHandler handler) {
        call(new Call<Void>() {
            @Override
            public Void run(String userId) throws SendBirdException {
                synchronized (LocalChatService.LOCK) {
                    if (!memberIds.contains(userId)) {
                        throw LocalChatService.notMember();
                    }
                    pushOptions.put(userId, option);
                }
                return null;
            }
        }, handler == null ? null : new Result<Void>() {
            @Override
            public void deliver(Void value, SendBirdException e) {
                handler.onResult(e);
            }
        });
    }

    public PushTriggerOption getMyPushTriggerOption() {
        String userId = SendBird.getCurrentUserId();
        synchronized (LocalChatService.LOCK) {
            PushTriggerOption option = pushOptions.get(userId);
            return option == null ? PushTriggerOption.DEFAULT : option;
        }
    }

    /** The connected user is typing here (other members see it through isTyping). */
    public void startTyping() {
        setTyping(true);
    }

    public void endTyping() {
        setTyping(false);
    }

    private void setTyping(boolean typing) {
        String userId = SendBird.getCurrentUserId();
        if (userId == null) {
            return;
        }
        synchronized (LocalChatService.LOCK) {
            if (!memberIds.contains(userId)) {
                return;
            }
            if (typing) {
                typingIds.add(userId);
            } else {
                typingIds.remove(userId);
            }
        }
    }

    boolean hasMember(String userId) {
        synchronized (LocalChatService.LOCK) {
            return memberIds.contains(userId);
        }
    }

    public boolean isDistinct() {
        return distinct;
    }

    public List<Member> getMembers() {
        List<Member> members = new ArrayList<>();
        synchronized (LocalChatService.LOCK) {
            for (String id : memberIds) {
                members.add(new Member(LocalChatService.getInstance().findUser(id)));
            }
        }
        return members;
    }

    public int getMemberCount() {
        synchronized (LocalChatService.LOCK) {
            return memberIds.size();
        }
    }

    public BaseMessage getLastMessage() {
        synchronized (LocalChatService.LOCK) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    /** Time of the last message, or of creation for a channel without messages. */
    long getLastActivity() {
        synchronized (LocalChatService.LOCK) {
            return messages.isEmpty() ? createdAt : messages.get(messages.size() - 1).createdAt;
        }
    }

    /** Messages from others that the connected user has not read. */
    public int getUnreadMessageCount() {
        String userId = SendBird.getCurrentUserId();
        synchronized (LocalChatService.LOCK) {
            return userId == null ? 0 : unreadCountFor(userId);
        }
    }

    int unreadCountFor(String userId) {
        Long readAt = lastReadAt.get(userId);
        if (readAt == null) {
            return 0;
        }
        int count = 0;
        for (BaseMessage message : messages) {
            if (message.createdAt > readAt && (message.sender == null || !message.sender.userId.equals(userId))) {
                count++;
            }
        }
        return count;
    }

    /** Members other than the sender who have not read {@code message}. */
    public int getUnreadMemberCount(BaseMessage message) {
        return countMembersBefore(lastReadAt, message);
    }

    /** Members other than the sender whose devices have not received {@code message}. */
    public int getUndeliveredMemberCount(BaseMessage message) {
        return countMembersBefore(lastDeliveredAt, message);
    }

    private int countMembersBefore(Map<String, Long> times, BaseMessage message) {
        synchronized (LocalChatService.LOCK) {
            int count = 0;
            for (String id : memberIds) {
                if (message.sender != null && message.sender.userId.equals(id)) {
                    continue;
                }
                Long time = times.get(id);
                if (time == null || time < message.createdAt) {
                    count++;
                }
            }
            return count;
        }
    }

    /** Whether a member other than the connected user is typing. */
    public boolean isTyping() {
        return !getTypingMembers().isEmpty();
    }

    public List<Member> getTypingMembers() {
        String userId = SendBird.getCurrentUserId();
        List<Member> typing = new ArrayList<>();
        synchronized (LocalChatService.LOCK) {
            for (String id : typingIds) {
                if (!id.equals(userId)) {
                    typing.add(new Member(LocalChatService.getInstance().findUser(id)));
                }
            }
        }
        return typing;
    }

    @Override
    public String toString() {
        return "GroupChannel{url=" + url + ", name=" + name + "}";
    }
}
