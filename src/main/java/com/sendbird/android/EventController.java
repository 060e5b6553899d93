package com.sendbird.android;

import android.text.TextUtils;

import com.sendbird.android.BaseChannel.ChannelType;
import com.sendbird.android.GroupChannel.HiddenState;
import com.sendbird.android.Member.MemberState;
import com.sendbird.android.Member.Role;
import com.sendbird.android.SendBird.ChannelHandler;
import com.sendbird.android.SendBird.GlobalHandler;
import com.sendbird.android.log.Logger;
import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import callback.ResultCallback;
import counter.UnreadCounter;
import j$.util.concurrent.ConcurrentHashMap;
import util.IterableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

class EventController {
    private final TaskExecutor2 store = new TaskExecutor2(ExecutorFactory.INSTANCE.create("ec-ep"));

    private final Map<String, ChannelHandler> listenersByUrl = new ConcurrentHashMap<>();
    private final Map<String, ChannelHandler> listenersByKey = new ConcurrentHashMap<>();
    private final Map<String, MessageHandler> messageEventHandlers = new ConcurrentHashMap<>();

    private final UnreadCounter unreadCounter = new UnreadCounter();

    private EventController() {
    }

    public static EventController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    ChannelHandler removeHandlerById(String key) {
        if (key == null || key.length() == 0) return null;

        return listenersByUrl.remove(key);
    }

    ChannelHandler removeHandlerByKey(String key) {
        if (key.length() == 0) return null;

        return listenersByKey.remove(key);
    }

    MessageHandler removeMessageHandler(String key) {
        if (key.length() == 0) return null;

        return messageEventHandlers.remove(key);
    }

    void addHandlerById(String key, ChannelHandler handler) {
        if (key == null || key.length() == 0 || handler == null) return;

        listenersByUrl.put(key, handler);
    }

    void addHandlerByKey(String key, ChannelHandler handler) {
        if (key.length() == 0) return;

        listenersByKey.put(key, handler);
    }

    void addMessageHandler(String key, MessageHandler handler) {
        if (key.length() == 0) return;

        messageEventHandlers.put(key, handler);
    }

    void resetUnreadCounts() {
        unreadCounter.reset();
    }

    Iterable<ChannelHandler> allHandlers() {
        return IterableUtils.concat(listenersByKey.values(), listenersByUrl.values());
    }

    void notifyChannelUpdated(final BaseChannel channel) {
        for (final ChannelHandler handler : allHandlers()) {
            handler.onChannelChanged(channel);
        }
    }

    void notifyChannelExit(final GroupChannel channel) {
        for (final ChannelHandler handler : allHandlers()) {
            handler.onTypingStatusUpdated(channel);
        }
    }

    Future submitProcess(final Command command, final ResultCallback callback) {
        Logger.debugf(">> EventController::processResponse[%s]", command.getCommandType());
        return store.submitTask(new TaskCallable() {
            @Override
            public void deliver(Object result, SendBirdException e) {
                handleResult((Runnable) result, e);
            }

            @Override
            public Runnable call() throws SendBirdException {
                notifyUnreadCountChanged(command);

                final CommandType type = command.getCommandType();
                if (type == CommandType.EROR) {
                    JsonObject obj = command.getJsonObject();
                    int code = obj.get("code").getAsInt();
                    String msg = obj.get("message").getAsString();
                    throw new SendBirdException(msg, code);

                } else {
                    final String channelUrl = command.getChannelUrl();

                    final boolean hasChannelCached
                            = ChannelDataSource.getInstance().hasChannel(command.getChannelUrl());

                    Logger.debugf("++ process actual response[%s], cacheExisted=%s", type, hasChannelCached);

                    BaseChannel channel = null;
                    if (!TextUtils.isEmpty(channelUrl) && !command.isWithoutChannel()) {
                        try {
                            channel = BaseChannel.getChannelBlocking(command);
                            Logger.debugf("++ getChannelBlocking result = %s, instance: %s", channel, channel.getInstanceId());
                        } catch (Exception e) {
                            return null;
                        }
                    }

                    final Runnable runnable;
                    if (command.isRequested()) {
                        runnable = buildRequestedMessageTask(command, channel);

                    } else {
                        runnable = buildCommandTask(command, channel, hasChannelCached);
                    }
                    Logger.tracef("++ result[%s] runnable=%s", type, runnable);
                    return runnable;
                }
            }

            public void handleResult(Runnable result, SendBirdException e) {
                if (e != null) {
                    Logger.debug("Discard a command: " + command.getCommandType());
                }

                if (callback != null) callback.onResult(result, e);

                if (e == null && result != null) {
                    Logger.tracef("++ delivery[%s] runnable=%s", command.getCommandType(), result);
                    result.run();
                }
            }
        });
    }

    private Runnable buildRequestedMessageTask(final Command command, final BaseChannel channel) {
        Logger.debug("processRequestedMessage() => " + command.getCommand() + ":" + command.getCommandType() + ":" + command.getRequestId());

        Runnable result = null;
        final CommandType type = command.getCommandType();
        if (command.isRequested()) {
            switch (type) {
                case MESG:
                case FILE: {
                    final BaseMessage msg = BaseMessage.fromCommand(command);
                    if (msg == null) {
                        Logger.debug("requested MESG/FILE parsed to null");
                        return null;
                    }
                    msg.setSendingStatus(BaseMessage.SendingStatus.SUCCEEDED);

                    final User sender = msg.sender;
                    final User currentUser = SendBird.getCurrentUser();
                    if (sender != null && currentUser != null) {
                        if (sender.getUserId().equals(currentUser.getUserId())) {
                            currentUser.updateProperties(sender);
                        }
                    }

                    if (channel instanceof GroupChannel) {
                        final GroupChannel groupChannel = (GroupChannel) channel;
                        if (groupChannel.updateLastMessage(msg)) {
                            ChannelDataSource.getInstance().upsert(groupChannel);
                        }

                        if (groupChannel.isCachingSupported()) {
                            ChannelCacheManager.getInstance().upsertMessage(msg);
                        }

                        result = new Runnable() {
                            @Override
                            public void run() {
                                for (MessageHandler handler : messageEventHandlers.values()) {
                                    handler.onMessageSent(groupChannel, msg);
                                }
                                for (ChannelHandler handler : allHandlers()) {
                                    handler.onChannelChanged(groupChannel);
                                }
                            }
                        };
                    }
                    break;
                }

                case MEDI:
                case FEDI: {
                    final BaseMessage msg = BaseMessage.fromCommand(command);
                    if (msg == null) {
                        Logger.debug("updated MEDI/FEDI parsed to null");
                        return null;
                    }

                    msg.setSendingStatus(BaseMessage.SendingStatus.SUCCEEDED);
                    final AtomicBoolean callChannelChanged = new AtomicBoolean();
                    if (channel instanceof GroupChannel) {
                        final GroupChannel groupChannel = (GroupChannel) channel;

                        if (groupChannel.isCachingSupported()) {
                            ChannelCacheManager.getInstance().upsertMessage(msg);
                        }

                        // Replace to last message
                        if (groupChannel.getLastMessage() != null &&
                                groupChannel.getLastMessage().getMessageId() == msg.getMessageId() &&
                                groupChannel.getLastMessage().getUpdatedAt() < msg.getUpdatedAt()) {
                            groupChannel.replaceLastMessage(msg);

                            ChannelDataSource.getInstance().upsert(groupChannel);

                            callChannelChanged.set(true);
                        }
                        result = new Runnable() {
                            @Override
                            public void run() {
                                for (MessageHandler handler : messageEventHandlers.values()) {
                                    handler.onMessageUpdated(groupChannel, msg);
                                }
                                for (ChannelHandler handler : allHandlers()) {
                                    if (callChannelChanged.get()) {
                                        handler.onChannelChanged(groupChannel);
                                    }
                                }
                            }
                        };

                    } else if (channel instanceof OpenChannel) {
                        final OpenChannel openChannel = (OpenChannel) channel;
                        result = new Runnable() {
                            @Override
                            public void run() {
                                for (MessageHandler handler : messageEventHandlers.values()) {
                                    handler.onMessageUpdated(openChannel, msg);
                                }
                            }
                        };
                    }
                    break;
                }

                default:
                    // do nothing
            }
        }

        return result;
    }

    private void notifyUnreadCountChanged(Command command) {
        JsonObject obj = command.getJsonObject();

        if (obj == null || !obj.has("unread_cnt")) {
            return;
        }

        boolean unreadInfoUpdated = unreadCounter.update(obj);

        if (unreadInfoUpdated) {
            SendBird.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    List<GlobalHandler> handlers = new ArrayList<>(SendBird.getInstance().globalHandlers.values());
                    for (GlobalHandler handler : handlers) {
                        handler.onTotalUnreadCountChanged(unreadCounter.getTotalCount(), unreadCounter.getCountByCustomType());
                    }
                }
            });
        }
    }

    private Runnable buildMethodTask(final Command command, final BaseChannel channel) {
        if (channel == null) {
            return null;
        }

        JsonObject obj = command.getJsonObject();
        final MethodResult methodResult = new MethodResult(obj);

        if (channel.isCachingSupported()) {
            ChannelCacheManager.getInstance().applyMethodResult(methodResult);
        }

        final Runnable result = new Runnable() {
            @Override
            public void run() {
                for (ChannelHandler handler : allHandlers()) {
                    handler.onMethodResultReceived(channel, methodResult);
                }
            }
        };
        return result;
    }

    private Runnable buildCommandTask(Command command, BaseChannel channel, boolean hasChannelCached) {
        Logger.debug("processMessage() => " + command.getCommand() + ":" + command.getCommandType() + ":" + command.getRequestId());

        if (!SendBird.canReceiveMessages()) {
            Logger.debug("[ignored] messageReceived() => " + command.getCommand() + ":" + command.getCommandType() + ":" + command.getRequestId());
            return null;
        }

        Runnable result = null;
        final CommandType type = command.getCommandType();

        switch (type) {
            case MESG:
            case FILE:
            case BRDM:
            case ADMM:
                result = buildMessageTask(command, channel, hasChannelCached);
                break;
            case MEDI:
            case FEDI:
            case AEDI:
                result = buildMessageUpdateTask(command, channel, hasChannelCached);
                break;
            case MRCT:
                result = buildReactionTask(command, channel);
                break;

            // Activity
            case JOIN:
            case LEAV:
            case TPST:
            case TPEN:
            case MTIO: {
                break;
            }

            case SYEV: {  // SendBird Event, Channel Event
                if (channel == null) {
                    result = buildChannelDeletedTask(command);
                } else {
                    result = buildChannelEventTask(command, channel);
                }
                break;
            }

            case USEV: { // User Event
                result = buildUserEventTask(command);
                break;
            }

            case DELM: { // Delete message
                result = buildDeleteMessageTask(command, channel);
                break;
            }

            case READ: { // Read event
                result = buildReadTask(command, channel, hasChannelCached);
                break;
            }

            case DLVR: {
                result = buildDeliveryTask(command, channel, hasChannelCached);
                break;
            }

            case MTHD: {
                result = buildMethodTask(command, channel);
                break;
            }

            case EXPR: {
                handleSessionExpiry(command);
                break;
            }

            case MCNT: { // Channel counts changed
                result = buildChannelSyncTask(command);
                break;
            }
            default: {
                // Discard this command.
                Logger.debug("Discard a command: " + command.getCommandType());
                break;
            }
        }

        return result;
    }

    private void handleSessionExpiry(Command command) {
        JsonObject obj = command.getJsonObject();
        Logger.debugf("EXPR, has expires_in : %s, reason : %s",
                obj.get("expires_in"), obj.get("reason"));

        int reason = obj.has("reason") ?
                obj.get("reason").getAsInt() : 400309;
        try {
            if (reason == 400310) {
                ConnectionManager.handleSessionRevoked();
            } else if (SendBirdException.isSessionError(reason)) {
                ConnectionManager.handleSessionExpiring(new SendBirdException("The connection will expire soon.",
                        reason), System.currentTimeMillis());
            }
        } catch (SendBirdException e) {
            Logger.error(e);
        }
    }

    private Runnable buildDeliveryTask(final Command command, final BaseChannel channel, final boolean hasChannelCached) {
        if (channel == null) {
            return null;
        }

        JsonObject obj = command.getJsonObject();
        final GroupChannel groupChannel = (GroupChannel) channel;

        Runnable result = null;
        Logger.debug("++ hasChannelCached : " + hasChannelCached);
        Logger.debug("++ channel : " + groupChannel);

        if (obj.has("updated")) {
            JsonObject updated = obj.get("updated").getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> receipts = updated.entrySet();

            if (hasChannelCached) {
                for (Map.Entry<String, JsonElement> entry : receipts) {
                    String userId = entry.getKey();
                    long ts = entry.getValue().getAsLong();
                    groupChannel.updateDeliveryReceipt(userId, ts);
                }
            }

            if (!receipts.isEmpty()) {
                ChannelDataSource.getInstance().upsert(groupChannel);
            }

            final User currentUser = SendBird.getCurrentUser();
            if (currentUser != null) {
                boolean isMyReceipt = updated.has(currentUser.getUserId());
                if (!isMyReceipt || receipts.size() > 1) {
                    Logger.debug("++ isMyReceipt : " + isMyReceipt + ", receipt size : " + receipts.size());
                    result = new Runnable() {
                        @Override
                        public void run() {
                            for (ChannelHandler handler : allHandlers()) {
                                handler.onDeliveryReceiptUpdated(groupChannel);
                            }
                        }
                    };
                }
            }
        }

        return result;
    }

    private Runnable buildReadTask(final Command command, final BaseChannel channel, final boolean hasChannelCached) {
        if (channel == null) {
            return null;
        }

        JsonObject obj = command.getJsonObject();
        final ReadEvent event = new ReadEvent(obj);
        final GroupChannel groupChannel = (GroupChannel) channel;

        final boolean isMe;
        boolean didCountChanged = false;
        if (hasChannelCached) {
            groupChannel.updateReadReceipt(event.getUser().getUserId(), event.getTimestamp());
            isMe = SendBird.getCurrentUser() != null && event.getUser().getUserId().equals(SendBird.getCurrentUser().getUserId());

            if (isMe && (groupChannel.getUnreadMessageCount() > 0 || groupChannel.getUnreadMentionCount() > 0)) {
                groupChannel.setUnreadMessageCount(0);
                groupChannel.setUnreadMentionCount(0);

                didCountChanged = (groupChannel.getUnreadMessageCount() == 0 || groupChannel.getUnreadMentionCount() == 0);
            }

        } else {
            isMe = SendBird.getCurrentUser() != null && event.getUser().getUserId().equals(SendBird.getCurrentUser().getUserId());
            didCountChanged = (isMe && (groupChannel.getUnreadMessageCount() == 0 || groupChannel.getUnreadMentionCount() == 0));
        }

        if (didCountChanged) {
            ChannelDataSource.getInstance().upsert(groupChannel);
        }

        final boolean callChannelChanged = didCountChanged;
        final Runnable result = new Runnable() {
            @Override
            public void run() {
                for (ChannelHandler handler : allHandlers()) {
                    if (!isMe) {
                        handler.onReadReceiptUpdated(groupChannel);
                    }
                    if (callChannelChanged) {
                        handler.onChannelChanged(groupChannel);
                    }
                }
            }
        };
        return result;
    }

    private Runnable buildChannelSyncTask(Command command) {
        final List<GroupChannel> groupChannels = new ArrayList<>();
        JsonObject obj = command.getJsonObject();

        if (obj.has("group_channels") && obj.get("group_channels").isJsonArray()) {
            JsonArray channels = obj.get("group_channels").getAsJsonArray();
            for (JsonElement channelElement : channels) {
                if (!channelElement.isJsonObject()) {
                    continue;
                }

                JsonObject channelObj = channelElement.getAsJsonObject();
                if (channelObj.has("channel_url") && channelObj.get("channel_url").isJsonPrimitive()) {
                    String channelUrl = channelObj.get("channel_url").getAsString();

                    GroupChannel groupChannel = (GroupChannel) ChannelDataSource.getInstance().getChannel(channelUrl);
                    if (groupChannel == null) {
                        continue;
                    }

                    boolean didChannelChanged = groupChannel.updateFromEventData(channelObj, channelObj.get("ts").getAsLong());
                    if (!didChannelChanged) {
                        continue;
                    }

                    if (groupChannel.shouldNotifyMemberCount()) {
                        groupChannels.add(groupChannel);
                    }
                }
            }
        }

        final List<OpenChannel> openChannels = new ArrayList<>();
        if (obj.has("open_channels") && obj.get("open_channels").isJsonArray()) {
            JsonArray channels = obj.get("open_channels").getAsJsonArray();
            for (JsonElement channelElement : channels) {
                if (!channelElement.isJsonObject()) {
                    continue;
                }

                JsonObject channelObj = channelElement.getAsJsonObject();
                if (channelObj.has("channel_url") && channelObj.get("channel_url").isJsonPrimitive()) {
                    String channelUrl = channelObj.get("channel_url").getAsString();

                    OpenChannel openChannel = (OpenChannel) ChannelDataSource.getInstance().getChannel(channelUrl);
                    if (openChannel == null) {
                        continue;
                    }

                    if (channelObj.has("participant_count") && channelObj.get("participant_count").isJsonPrimitive() &&
                            channelObj.has("ts") && channelObj.get("ts").isJsonPrimitive()) {
                        int participantCount = channelObj.get("participant_count").getAsInt();
                        openChannel.setParticipantCount(participantCount);
                        openChannels.add(openChannel);
                    }
                }
            }
        }

        final Runnable result = new Runnable() {
            @Override
            public void run() {
                if (!groupChannels.isEmpty()) {
                    for (ChannelHandler handler : allHandlers()) {
                        handler.onChannelMemberCountChanged(groupChannels);
                    }
                }
                if (!openChannels.isEmpty()) {
                    for (ChannelHandler handler : allHandlers()) {
                        handler.onChannelParticipantCountChanged(openChannels);
                    }
                }
            }
        };
        return result;
    }

    private Runnable buildDeleteMessageTask(final Command command, final BaseChannel channel) {
        if (channel == null) {
            return null;
        }
        JsonObject obj = command.getJsonObject();

        Logger.debug("processDeleteMessage(). obj: " + obj);

        final long messageId = obj.get("msg_id").getAsLong();

        if (channel instanceof GroupChannel) {
            GroupChannel groupChannel = (GroupChannel) channel;

            final boolean isSilent = obj.has("silent") && obj.get("silent").getAsBoolean();
            final String senderId = obj.has("sender_id") ? obj.get("sender_id").getAsString() : null;
            final boolean isAdminDelete = (senderId == null || !senderId.equals(SendBird.getCurrentUser().getUserId()));

            Logger.debug("silent: " + isSilent + ", senderId: " + senderId);
            if (!isSilent && isAdminDelete) {
                long msgCreatedAt = obj.has("message_created_at") ? obj.get("message_created_at").getAsLong() : -1;
                if (msgCreatedAt > 0 && !groupChannel.isReadAt(msgCreatedAt)) {
                    int newUnreadCount = Math.max(groupChannel.getUnreadMessageCount() - 1, 0);
                    groupChannel.setUnreadMessageCount(newUnreadCount);
                }
            }
        }

        ChannelCacheManager.getInstance().deleteMessage(messageId);

        return new Runnable() {
            @Override
            public void run() {
                for (ChannelHandler handler : allHandlers()) {
                    handler.onMessageDeleted(channel, messageId);
                }
            }
        };
    }

    private Runnable buildChannelEventTask(final Command command, final BaseChannel channel) {
        if (channel == null || command == null) {
            return null;
        }

        final ChannelEvent event = new ChannelEvent(command.getJsonObject());
        final User currentUser = SendBird.getCurrentUser();

        Runnable result = null;
        switch (event.getCategory()) {
            case CHANNEL_META_DATA_CHANGED:
            case CHANNEL_META_COUNTERS_CHANGED: {
                result = buildChannelMetaTask(channel, event);
                break;
            }
            case CHANNEL_INVITE: {
                final GroupChannel groupChannel = (GroupChannel) channel;

                if (groupChannel.isSuper()) {
                    groupChannel.updateFromEventData(event.getData(), event.getTimestamp());
                }

                final User inviter = new User(event.getData().getAsJsonObject().get("inviter"));

                final List<Member> invitedMembers = new ArrayList<>();

                JsonArray invitees = event.getData().getAsJsonObject().get("invitees").getAsJsonArray();
                for (JsonElement invitee : invitees) {
                    JsonObject inviteeObj = invitee.getAsJsonObject();

                    String userId = inviteeObj.get("user_id").getAsString();
                    Member member = groupChannel.memberMap.get(userId);

                    if (currentUser != null && currentUser.getUserId().equals(userId)) {
                        groupChannel.setHiddenState(HiddenState.UNHIDDEN);
                        if (groupChannel.getMyMemberState() != MemberState.JOINED) {
                            groupChannel.setMyMemberState(MemberState.INVITED);
                        }
                        if (event.getData().getAsJsonObject().has("invited_at")) {
                            groupChannel.setInvitedAt(event.getData().getAsJsonObject().get("invited_at").getAsLong());
                        }
                    }

                    if (member == null) {
                        inviteeObj.addProperty("state", "invited");
                        member = new Member(inviteeObj);

                        if (!groupChannel.isSuper()) {
                            groupChannel.addMember(member, event.getTimestamp());
                        }

                        invitedMembers.add(member);
                    } else {
                        if (member.getState() == MemberState.NONE) {
                            member.setState(MemberState.INVITED);
                        }

                        invitedMembers.add(member);
                    }
                }

                ChannelDataSource.getInstance().upsert(groupChannel);

                result = new Runnable() {
                    @Override
                    public void run() {
                        for (ChannelHandler handler : allHandlers()) {
                            handler.onUserReceivedInvitation(groupChannel, inviter, invitedMembers);
                        }
                    }
                };
                break;
            }

            case CHANNEL_DECLINE_INVITE: {
                final GroupChannel groupChannel = (GroupChannel) channel;

                final User inviter = new User(event.getData().getAsJsonObject().get("inviter"));

                final JsonElement invitee = event.getData().getAsJsonObject().get("invitee"); // single invitee
                final Member member = new Member(invitee);
                if (groupChannel.isSuper()) {
                    groupChannel.updateFromEventData(event.getData(), event.getTimestamp());
                } else {
                    groupChannel.removeMember(member);
                }

                if (currentUser != null && currentUser.getUserId().equals(member.getUserId())) {
                    groupChannel.setMyMemberState(MemberState.NONE);
                    groupChannel.setInvitedAt(0L);

                    removeChannelCache(groupChannel);

                } else {
                    ChannelDataSource.getInstance().upsert(groupChannel);
                }

                result = new Runnable() {
                    @Override
                    public void run() {
                        for (ChannelHandler handler : allHandlers()) {
                            handler.onUserDeclinedInvitation(groupChannel, inviter, member);
                        }
                    }
                };
                break;
            }

            case CHANNEL_JOIN: {
                final GroupChannel groupChannel = (GroupChannel) channel;

                List<Member> singleOrMembers = new ArrayList<>();

                JsonObject eventObj = event.getData().getAsJsonObject();
                if (eventObj.has("users")) {
                    JsonArray users = eventObj.get("users").getAsJsonArray();
                    for (int i = 0; i < users.size(); i++) {
                        Member user = new Member(users.get(i));
                        singleOrMembers.add(user);
                    }
                } else {
                    singleOrMembers.add(new Member(event.getData()));
                }

                for (int i = 0; i < singleOrMembers.size(); i++) {
                    Member member = singleOrMembers.get(i);
                    if (groupChannel.isSuper()) {
                        groupChannel.updateFromEventData(event.getData(), event.getTimestamp());
                    } else {
                        groupChannel.addMember(member, event.getTimestamp());

                        groupChannel.refreshMemberCount();
                    }

                    if (currentUser != null && currentUser.getUserId().equals(member.getUserId())) {
                        groupChannel.setMyMemberState(MemberState.JOINED);
                    }
                }

                ChannelDataSource.getInstance().upsert(groupChannel);

                result = new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < singleOrMembers.size(); i++) {
                            Member member = singleOrMembers.get(i);
                            for (ChannelHandler handler : allHandlers()) {
                                handler.onUserJoined(groupChannel, member);

                                if (groupChannel.shouldNotifyMemberCount()) {
                                    handler.onChannelMemberCountChanged(Collections.singletonList(groupChannel));
                                }

                            }
                        }
                    }
                };

                break;
            }

            case CHANNEL_LEAVE: {
                final GroupChannel groupChannel = (GroupChannel) channel;

                final Member member = new Member(event.getData());
                if (command.getChannelData() != null) {
                    groupChannel.updateChannelData(command.getChannelData());

                } else {
                    if (groupChannel.isSuper()) {
                        groupChannel.updateFromEventData(event.getData(), event.getTimestamp());

                    } else {
                        groupChannel.removeMember(member);

                        groupChannel.refreshMemberCount();
                    }
                }

                if (currentUser != null && currentUser.getUserId().equals(member.getUserId())) {
                    groupChannel.setMyMemberState(MemberState.NONE);
                    groupChannel.setUnreadMessageCount(0);
                    groupChannel.setUnreadMentionCount(0);
                    groupChannel.setInvitedAt(0L);
                    groupChannel.setJoinedAt(0L);

                    removeChannelCache(groupChannel);

                } else {
                    ChannelDataSource.getInstance().upsert(groupChannel);
                }

                final boolean isMemberRemoved = groupChannel.updateTypingStatus(member, false);
                result = new Runnable() {
                    @Override
                    public void run() {
                        for (ChannelHandler handler : allHandlers()) {
                            handler.onUserLeft(groupChannel, member);

                            if (groupChannel.shouldNotifyMemberCount()) {
                                handler.onChannelMemberCountChanged(Collections.singletonList(groupChannel));
                            }

                            if (isMemberRemoved) {
                                handler.onTypingStatusUpdated(groupChannel);
                            }
                        }
                    }
                };
                break;
            }

            case TYPING_START:
            case TYPING_END: {
                final GroupChannel groupChannel = (GroupChannel) channel;

                boolean isTyping = event.getCategory() == RewardRecord.TYPING_START;

                groupChannel.updateTypingStatus(new User(event.getData()), isTyping);

                result = new Runnable() {
                    @Override
                    public void run() {
                        for (ChannelHandler handler : allHandlers()) {
                            handler.onTypingStatusUpdated(groupChannel);
                        }
                    }
                };
                break;
            }

            case CHANNEL_ENTER: // Enter open channel
            case CHANNEL_EXIT: {
                final OpenChannel openChannel = (OpenChannel) channel;

                JsonObject obj = event.getData().getAsJsonObject();
                if (obj.has("participant_count")) {
                    openChannel.setParticipantCount(obj.get("participant_count").getAsInt());
                }

                final User user = new User(event.getData());
                result = new Runnable() {
                    @Override
                    public void run() {
                        for (ChannelHandler handler : allHandlers()) {
                            if (event.getCategory() == RewardRecord.CHANNEL_ENTER) {
                                handler.onUserEntered(openChannel, user);

                                handler.onChannelParticipantCountChanged(Collections.singletonList(openChannel));

                            } else {
                                handler.onUserExited(openChannel, user);

                                handler.onChannelParticipantCountChanged(Collections.singletonList(openChannel));
                            }
                        }
                    }
                };
                break;
            }

            case USER_CHANNEL_MUTE:
            case USER_CHANNEL_UNMUTE: {
                if (event.getData() == null) {
                    return null;
                }

                final User user = event.getCategory() == RewardRecord.USER_CHANNEL_MUTE ?
                        new RestrictedUser(event.getData(), RestrictionType.MUTED) :
                        new User(event.getData());

                if (channel instanceof GroupChannel) {
                    final GroupChannel groupChannel = (GroupChannel) channel;
                    groupChannel.updateMutedState(user, event.getCategory() == RewardRecord.USER_CHANNEL_MUTE);

                    ChannelDataSource.getInstance().upsert(channel);
                }

                result = new Runnable() {
                    @Override
                    public void run() {
                        for (ChannelHandler handler : allHandlers()) {
                            if (event.getCategory() == RewardRecord.USER_CHANNEL_MUTE) {
                                handler.onUserMuted(channel, user);
                            } else {
                                handler.onUserUnmuted(channel, user);
                            }
                        }
                    }
                };
                break;
            }

            case USER_CHANNEL_BAN:
            case USER_CHANNEL_UNBAN: {
                if (event.getData() == null) {
                    return null;
                }

                final User user = event.getCategory() == RewardRecord.USER_CHANNEL_BAN ?
                        new RestrictedUser(event.getData(), RestrictionType.BANNED) :
                        new User(event.getData());

                if (event.getCategory() == RewardRecord.USER_CHANNEL_BAN) {
                    if (channel instanceof GroupChannel) {
                        GroupChannel groupChannel = (GroupChannel) channel;

                        if (groupChannel.isSuper()) {
                            groupChannel.updateFromEventData(event.getData(), event.getTimestamp());

                        } else {
                            groupChannel.removeMember(user);

                            groupChannel.refreshMemberCount();
                        }

                        if (SendBird.getCurrentUser() != null && SendBird.getCurrentUser().getUserId().equals(user.getUserId())) {
                            groupChannel.setMyMemberState(MemberState.NONE);
                            groupChannel.setUnreadMessageCount(0);
                            groupChannel.setUnreadMentionCount(0);
                            groupChannel.setInvitedAt(0L);
                            groupChannel.setJoinedAt(0L);

                            removeChannelCache(groupChannel);

                        } else {
                            // other user banned

                            ChannelDataSource.getInstance().upsert(channel);
                        }

                    } else if (currentUser != null && currentUser.getUserId().equals(user.getUserId())) {
                        // current user was banned from the open channel
                        OpenChannel.clearCachedChannel(event.getChannelUrl());
                    }
                }

                result = new Runnable() {
                    @Override
                    public void run() {
                        for (ChannelHandler handler : allHandlers()) {
                            if (event.getCategory() == RewardRecord.USER_CHANNEL_BAN) {
                                handler.onUserBanned(channel, user);
                            } else {
                                handler.onUserUnbanned(channel, user);
                            }
                        }
                    }
                };
                break;
            }

            case CHANNEL_FREEZE:
            case CHANNEL_UNFREEZE: {
                JsonObject eventInfo = event.getData().getAsJsonObject();

                if (eventInfo.has("freeze")) { // freeze == true|false
                    final boolean isFrozen = eventInfo.get("freeze").getAsBoolean();
                    channel.setFrozen(isFrozen);

                    ChannelDataSource.getInstance().upsert(channel);
                }

                result = new Runnable() {
                    @Override
                    public void run() {
                        for (ChannelHandler handler : allHandlers()) {
                            if (event.getCategory() == RewardRecord.CHANNEL_FREEZE) {
                                handler.onChannelFrozen(channel);
                            } else {
                                handler.onChannelUnfrozen(channel);
                            }
                        }
                    }
                };

                break;
            }

            case CHANNEL_PROP_CHANGED: {
                if (channel instanceof GroupChannel) {
                    GroupChannel groupChannel = (GroupChannel) channel;

                    if (!groupChannel.keepsUnreadMentionCount()) {
                        groupChannel.setUnreadMentionCount(0);
                        ChannelDataSource.getInstance().upsert(channel);
                    }
                }

                result = new Runnable() {
                    @Override
                    public void run() {
                        for (ChannelHandler handler : allHandlers()) {
                            handler.onChannelChanged(channel);
                        }
                    }
                };
                break;
            }

            case CHANNEL_PINNED_MESSAGE_CHANGED: {
                if (channel instanceof GroupChannel) {
                    result = buildPinnedMessageTask((GroupChannel) channel, event);
                }
                break;
            }
            case CHANNEL_HIDDEN: {
                if (channel instanceof GroupChannel) {
                    final GroupChannel groupChannel = (GroupChannel) channel;

                    JsonObject eventInfo = event.getData().getAsJsonObject();

                    if (eventInfo.has("hide_previous_messages")) { // hide_previous_messages == true|false
                        boolean isSetToClearHistory = eventInfo.get("hide_previous_messages").getAsBoolean();

                        if (isSetToClearHistory) {
                            groupChannel.setUnreadMessageCount(0);
                            groupChannel.setUnreadMentionCount(0);

                            try {
                                groupChannel.hidePreviousMessages(event.getMessageOffset()).get();
                            } catch (Exception ignore) {}
                        }
                    }

                    if (eventInfo.has("allow_auto_unhide")) {
                        if (eventInfo.get("allow_auto_unhide").getAsBoolean()) {
                            groupChannel.setHiddenState(HiddenState.HIDDEN_ALLOW_AUTO_UNHIDE);
                        } else {
                            groupChannel.setHiddenState(HiddenState.HIDDEN_PREVENT_AUTO_UNHIDE);
                        }
                    } else {
                        groupChannel.setHiddenState(HiddenState.HIDDEN_ALLOW_AUTO_UNHIDE);
                    }

                    ChannelDataSource.getInstance().upsert(groupChannel);

                    result = new Runnable() {
                        @Override
                        public void run() {
                            for (ChannelHandler handler : allHandlers()) {
                                handler.onChannelHidden(groupChannel);
                            }
                        }
                    };
                }
                break;
            }
            case CHANNEL_UNHIDDEN: {
                if (channel instanceof GroupChannel) {
                    final GroupChannel groupChannel = (GroupChannel) channel;
                    groupChannel.setHiddenState(HiddenState.UNHIDDEN);

                    ChannelDataSource.getInstance().upsert(groupChannel);

                    result = new Runnable() {
                        @Override
                        public void run() {
                            for (ChannelHandler handler : allHandlers()) {
                                handler.onChannelChanged(groupChannel);
                            }
                        }
                    };
                }
                break;
            }

            case CHANNEL_OPERATOR_CHANGED: {
                result = handleOperatorsChange(event, channel);
                break;
            }

            default:
                // do nothing.
        }

        return result;
    }

    private Runnable handleOperatorsChange(final ChannelEvent event, final BaseChannel channel) {
        Logger.debug(">> handleChannelOperatorsChange");

        final List<User> operators = new ArrayList<>();
        JsonObject obj = event.getData().getAsJsonObject();

        JsonArray jsonArray = null;
        if (obj.has("operators")) {
            jsonArray = obj.get("operators").getAsJsonArray();
        }

        if (jsonArray == null) {
            // wrong event. drop it.
            return null;
        }

        for (int i = 0; i < jsonArray.size(); i++) {
            operators.add(new User(jsonArray.get(i)));
        }

        if (event.isGroupChannel()) {
            GroupChannel groupChannel = (GroupChannel) channel;
            User currentUser = SendBird.getCurrentUser();
            if (currentUser != null) {
                groupChannel.setMyRole(operators.contains(currentUser)
                        ? Role.OPERATOR : Role.NONE);
            }

            groupChannel.setOperators(operators, event.getTimestamp());

        } else {
            ((OpenChannel) channel).setOperators(operators, event.getTimestamp());
        }

        ChannelDataSource.getInstance().upsert(channel);

        Runnable result = new Runnable() {
            @Override
            public void run() {
                for (ChannelHandler handler : allHandlers()) {
                    handler.onOperatorUpdated(channel);
                }
            }
        };
        return result;
    }

    private Runnable buildChannelDeletedTask(final Command command) {
        if (command == null) {
            return null;
        }

        final ChannelEvent event = new ChannelEvent(command.getJsonObject());

        Runnable result = null;
        if (event.getCategory() == RewardRecord.CHANNEL_DELETED) {

            if (event.isOpenChannel()) {
                OpenChannel.clearCachedChannel(event.getChannelUrl());
            }

            ChannelDataSource.getInstance().deleteChannel(event.getChannelUrl());

            if (event.isGroupChannel()) {
                ChannelRepository2.INSTANCE.removeChannel(event.getChannelUrl());
            }

            result = new Runnable() {
                @Override
                public void run() {
                    for (ChannelHandler handler : allHandlers()) {
                        handler.onChannelDeleted(event.getChannelUrl(), event.isOpenChannel() ? ChannelType.OPEN : ChannelType.GROUP);
                    }
                }
            };
        }

        return result;
    }

    private Runnable buildChannelMetaTask(final BaseChannel channel, final ChannelEvent event) {
        Runnable result = null;
        try {
            final JsonObject obj = event.getData().getAsJsonObject();

            if (event.getCategory() == RewardRecord.CHANNEL_META_DATA_CHANGED) {
                boolean hasChannelDataChanged = false;

                Map<String, String> created = new HashMap<>();
                if (obj.has("created")) {
                    Set<Map.Entry<String, JsonElement>> entrySet = obj.getAsJsonObject("created").entrySet();

                    for (Map.Entry<String, JsonElement> entry : entrySet) {
                        if (entry.getValue().isJsonPrimitive()) {
                            created.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                    channel.updateMetaData(created, event.getTimestamp());
                    hasChannelDataChanged = true;
                }

                final Map<String, String> updated = new HashMap<>();
                if (obj.has("updated")) {
                    Set<Map.Entry<String, JsonElement>> entrySet = obj.getAsJsonObject("updated").entrySet();

                    for (Map.Entry<String, JsonElement> entry : entrySet) {
                        if (entry.getValue().isJsonPrimitive()) {
                            updated.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                    channel.updateMetaData(updated, event.getTimestamp());
                    hasChannelDataChanged = true;
                }

                final List<String> deleted = new ArrayList<>();
                if (obj.has("deleted")) {
                    JsonArray deletedArray = obj.getAsJsonArray("deleted");

                    for (int i = 0; i < deletedArray.size(); i++) {
                        if (deletedArray.get(i).isJsonPrimitive()) {
                            deleted.add(deletedArray.get(i).getAsString());
                        }
                    }

                    channel.removeMetaData(deleted, event.getTimestamp());
                    hasChannelDataChanged = true;
                }

                result = new Runnable() {
                    @Override
                    public void run() {
                        if (obj.has("created")) {
                            for (ChannelHandler handler : allHandlers()) {
                                handler.onMetaDataCreated(channel, created);
                            }
                        }

                        if (obj.has("updated")) {
                            for (ChannelHandler handler : allHandlers()) {
                                handler.onMetaDataUpdated(channel, updated);
                            }
                        }

                        if (obj.has("deleted")) {
                            for (ChannelHandler handler : allHandlers()) {
                                handler.onMetaDataDeleted(channel, deleted);
                            }
                        }
                    }
                };

                Logger.debugf("++ channel data changed=%s", hasChannelDataChanged);
                if (hasChannelDataChanged) {
                    ChannelDataSource.getInstance().upsert(channel);
                }

            } else {
                Map<String, Integer> created = new HashMap<>();
                if (obj.has("created")) {
                    Set<Map.Entry<String, JsonElement>> entrySet = obj.getAsJsonObject("created").entrySet();

                    for (Map.Entry<String, JsonElement> entry : entrySet) {
                        if (entry.getValue().isJsonPrimitive()) {
                            created.put(entry.getKey(), entry.getValue().getAsInt());
                        }
                    }
                }

                final Map<String, Integer> updated = new HashMap<>();
                if (obj.has("updated")) {
                    Set<Map.Entry<String, JsonElement>> entrySet = obj.getAsJsonObject("updated").entrySet();

                    for (Map.Entry<String, JsonElement> entry : entrySet) {
                        if (entry.getValue().isJsonPrimitive()) {
                            updated.put(entry.getKey(), entry.getValue().getAsInt());
                        }
                    }
                }

                final List<String> deleted = new ArrayList<>();
                if (obj.has("deleted")) {
                    JsonArray deletedArray = obj.getAsJsonArray("deleted");

                    for (int i = 0; i < deletedArray.size(); i++) {
                        if (deletedArray.get(i).isJsonPrimitive()) {
                            deleted.add(deletedArray.get(i).getAsString());
                        }
                    }

                }

                result = new Runnable() {
                    @Override
                    public void run() {
                        if (obj.has("created")) {
                            for (ChannelHandler handler : allHandlers()) {
                                handler.onMetaCountersCreated(channel, created);
                            }
                        }

                        if (obj.has("updated")) {
                            for (ChannelHandler handler : allHandlers()) {
                                handler.onMetaCountersUpdated(channel, updated);
                            }
                        }

                        if (obj.has("deleted")) {
                            for (ChannelHandler handler : allHandlers()) {
                                handler.onMetaCountersDeleted(channel, deleted);
                            }
                        }
                    }
                };
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private Runnable buildPinnedMessageTask(final GroupChannel channel, final ChannelEvent event) {
        Runnable result = null;
        try {
            final JsonObject obj = event.getData().getAsJsonObject();

            if (event.getCategory() == RewardRecord.CHANNEL_PINNED_MESSAGE_CHANGED) {
                channel.updatePinnedMessages(obj);
                result = new Runnable() {
                    @Override
                    public void run() {
                        for (ChannelHandler handler : allHandlers()) {
                            handler.onPinnedMessageUpdated(channel);
                        }
                    }
                };
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return result;
    }

    private Runnable buildUserEventTask(final Command command) {
        final UserEvent userEvent = new UserEvent(command.getJsonObject());
        final User currentUser = SendBird.getCurrentUser();

        switch (userEvent.getCategory()) {
            case USER_UNBLOCK: {
                User blocker = null;
                User blockee = null;
                if (userEvent.getData() != null &&
                        userEvent.getData().getAsJsonObject().has("blocker") && userEvent.getData().getAsJsonObject().has("blockee")) {
                    blocker = new User(userEvent.getData().getAsJsonObject().get("blocker"));
                    blockee = new User(userEvent.getData().getAsJsonObject().get("blockee"));
                }

                if (blocker != null && blockee != null) {
                    boolean dataChanged = false;

                    final List<GroupChannel> groupChannels =
                            ChannelDataSource.getInstance().getGroupChannels();

                    final List<GroupChannel> changedGroupChannels = new ArrayList<>();

                    Logger.debugf("groupChannels size: %s", groupChannels.size());

                    if (currentUser != null && currentUser.getUserId().equals(blocker.getUserId())) {
                        for (GroupChannel groupChannel : groupChannels) {
                            final Member member = groupChannel.memberMap.get(
                                    blockee.getUserId());
                            if (member != null) {
                                member.setBlockedByMe(false);

                                changedGroupChannels.add(groupChannel);

                                dataChanged = true;
                            }
                        }
                    }

                    if (currentUser != null && currentUser.getUserId().equals(blockee.getUserId())) {
                        for (GroupChannel groupChannel : groupChannels) {
                            final Member member = groupChannel.memberMap.get(
                                    blocker.getUserId());
                            if (member != null) {
                                member.setBlockingMe(false);

                                changedGroupChannels.add(groupChannel);

                                dataChanged = true;
                            }
                        }
                    }

                    if (dataChanged) {
                        ChannelDataSource.getInstance().upsertAll(changedGroupChannels);
                    }
                }
                break;
            }


            case USER_BLOCK: {
                User blocker = null;
                User blockee = null;
                if (userEvent.getData() != null &&
                        userEvent.getData().getAsJsonObject().has("blocker") && userEvent.getData().getAsJsonObject().has("blockee")) {
                    blocker = new User(userEvent.getData().getAsJsonObject().get("blocker"));
                    blockee = new User(userEvent.getData().getAsJsonObject().get("blockee"));
                }

                if (blocker != null && blockee != null) {
                    boolean dataChanged = false;

                    final List<GroupChannel> groupChannels =
                            ChannelDataSource.getInstance().getGroupChannels();

                    final List<GroupChannel> changedGroupChannels = new ArrayList<>();

                    Logger.debugf("groupChannels size: %s", groupChannels.size());

                    if (currentUser != null && currentUser.getUserId().equals(blocker.getUserId())) {
                        for (GroupChannel groupChannel : groupChannels) {
                            final Member member = groupChannel.memberMap.get(
                                    blockee.getUserId());
                            if (member != null) {
                                member.setBlockedByMe(true);

                                changedGroupChannels.add(groupChannel);

                                dataChanged = true;
                            }
                        }
                    }

                    if (currentUser != null && currentUser.getUserId().equals(blockee.getUserId())) {
                        for (GroupChannel groupChannel : groupChannels) {
                            final Member member = groupChannel.memberMap.get(
                                    blocker.getUserId());
                            if (member != null) {
                                member.setBlockingMe(true);

                                changedGroupChannels.add(groupChannel);

                                dataChanged = true;
                            }
                        }
                    }

                    if (dataChanged) {
                        ChannelDataSource.getInstance().upsertAll(changedGroupChannels);
                    }
                }
                break;
            }

            case FRIEND_DISCOVERED: {
                if (userEvent.getData() != null &&
                        userEvent.getData().getAsJsonObject().has("friend_discoveries")) {
                    JsonArray jsonArray = userEvent.getData().getAsJsonObject().get("friend_discoveries").getAsJsonArray();
                    final ArrayList<User> friends = new ArrayList<>();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonElement jsonElement = jsonArray.get(i);
                        friends.add(new User(jsonElement));
                    }

                    return new Runnable() {
                        @Override
                        public void run() {
                            List<GlobalHandler> handlers = new ArrayList<>(SendBird.getInstance().globalHandlers.values());
                            for (GlobalHandler handler : handlers) {
                                handler.onFriendsDiscovered(friends);
                            }
                        }
                    };
                }
                break;
            }
        }

        return null;
    }

    private void removeChannelCache(GroupChannel groupChannel) {
        Logger.debugf("removeChannelCache. channelUrl: %s, public: %s, cachingSupported: %s, myState: %s",
                groupChannel.getUrl(), groupChannel.isPublic(),
                groupChannel.isCachingSupported(), groupChannel.getMyMemberState());

        ChannelRepository2.INSTANCE.removeChannel(groupChannel.getUrl());

        ChannelDataSource.getInstance().removeGroupChannel(
                groupChannel.getUrl(), groupChannel.isPublic());
    }

    private Runnable buildMessageTask(final Command command, final BaseChannel channel, final boolean hasChannelCached) {
        BaseMessage message = BaseMessage.fromCommand(command);

        if (message == null || channel == null) {
            Logger.debug("-- return msg is null");
            return null;
        }

        // Update current user
        final User currentUser = SendBird.getCurrentUser();

        final BaseMessage msg = message;
        if (BaseMessage.belongsTo(msg, currentUser)) {
            currentUser.updateProperties(msg.sender);
        }

        Logger.debugf("__ cacheExisted = %s", hasChannelCached);

        final Runnable result;
        if (msg.isGroupChannelMessage()) {
            // Group message

            final GroupChannel groupChannel = (GroupChannel) channel;
            result = buildIncomingMessageTask(groupChannel, msg, !hasChannelCached);

            if (!groupChannel.isSuper() || groupChannel.shouldNotifyMemberCount() ||
                    !ConnectionState.getInstance().isEnabled()) {
                Command.tracker.trackMessage(msg);
            }

        } else {
            // Open message
            result = new Runnable() {
                @Override
                public void run() {
                    for (ChannelHandler handler : allHandlers()) {
                        if (OpenChannel.isEntered(channel.getUrl())) {
                            handler.onMessageReceived(channel, msg);
                        }

                        if (msg.mentionsCurrentUser()) {
                            handler.onMentionReceived(channel, msg);
                        }
                    }
                }
            };
        }

        return result;
    }

    private Runnable buildMessageUpdateTask(final Command command, final BaseChannel channel, final boolean hasChannelCached) {
        // Obtains update messages
        final BaseMessage msg = BaseMessage.fromCommand(command);
        if (msg == null || channel == null) {
            Logger.debug("-- return msg is null");
            return null;
        }

        Runnable result = null;

        MessageEvents messageEvents = msg.getMessageEvents();
        boolean sentByMe = BaseMessage.belongsTo(msg, SendBird.getCurrentUser());
        boolean hasChanges = messageEvents != null
                && messageEvents.needsChannelUpdate();

        if (channel instanceof GroupChannel) {
            final GroupChannel groupChannel = (GroupChannel) channel;
            final AtomicBoolean callMentionCalled = new AtomicBoolean();

            Logger.debugf("__ sentByMe=%s, hasChanges=%s, msg.createdAt=%s, channel.getLastMessage=%s",
                    sentByMe, hasChanges, msg.getCreatedAt(), groupChannel.getLastMessage());
            JsonObject o = command.getJsonObject();
            JsonObject oldValues = null;
            if (o.has("old_values")) {
                oldValues = o.get("old_values").getAsJsonObject();
            }
            Logger.debug("old_values : " + oldValues);
            if (msg.getCreatedAt() > groupChannel.getMessageOffsetTimestamp()) {
                // update_mention_count
                NetworkErrorDialogs.MentionType mentionType = msg.getMentionType();
                List<String> mentionedUserIds = msg.getMentionedUserIds();

                if (oldValues != null) {
                    if (oldValues.has("mention_type")) {
                        String mt = oldValues.get("mention_type").getAsString();
                        mentionType = mt.equals("users") ? NetworkErrorDialogs.MentionType.USERS :
                                mt.equals("channel") ? NetworkErrorDialogs.MentionType.CHANNEL : NetworkErrorDialogs.MentionType.USERS;
                    }

                    if (oldValues.has("mentioned_user_ids")) {
                        JsonArray array = oldValues.get("mentioned_user_ids").getAsJsonArray();
                        List<String> list = null;
                        if (array != null) {
                            list = new ArrayList<>();
                            for (int i = 0; i < array.size(); i++) {
                                list.add(array.get(i).getAsString());
                            }
                        }
                        mentionedUserIds = list;
                    }
                }

                // update mention count
                if (SendBird.getCurrentUser() != null) {
                    boolean mentionedMe = mentionedUserIds != null
                            && mentionedUserIds.contains(SendBird.getCurrentUser().getUserId());
                    if (mentionType == NetworkErrorDialogs.MentionType.USERS
                            && !mentionedMe
                            && msg.mentionsCurrentUser()) {
                        if (hasChannelCached && !msg.isSilent()) {
                            groupChannel.setUnreadMentionCount(groupChannel.getUnreadMentionCount() + 1);
                        }
                        callMentionCalled.set(true);
                    }
                }
            }
            final AtomicBoolean callChannelUpdated = new AtomicBoolean();
            if (messageEvents == null) {
                if (!msg.isSilent() || BaseMessage.belongsTo(msg, SendBird.getCurrentUser())) {
                    BaseMessage lastMessage = groupChannel.getLastMessage();
                    if (callMentionCalled.get()) {
                        callChannelUpdated.set(true);
                    }

                    if (lastMessage == null || lastMessage.getCreatedAt() <= msg.getCreatedAt()) {
                        if (groupChannel.updateLastMessage(msg) || groupChannel.applyUpdatedMessage(msg)) {
                            callChannelUpdated.set(true);
                        }
                    }
                }
            } else {
                if (!msg.isSilent() || BaseMessage.belongsTo(msg, SendBird.getCurrentUser())) {
                    BaseMessage lastMessage = groupChannel.getLastMessage();
                    if (callMentionCalled.get()) {
                        callChannelUpdated.set(true);
                    }
                    if (lastMessage == null || lastMessage.getCreatedAt() <= msg.getCreatedAt()) {
                        if (groupChannel.updateLastMessage(msg) || groupChannel.applyUpdatedMessage(msg)) {
                            callChannelUpdated.set(true);
                        }
                    }
                }

                // update_unread_count
                if (messageEvents.getUpdateUnreadCount() && !sentByMe) {
                    boolean update_unread_count = messageEvents.getUpdateUnreadCount(); // default value
                    long createdAt = msg.getCreatedAt(); // default value

                    if (oldValues != null) {
                        if (oldValues.has("message_events")) {
                            JsonObject obj = oldValues.get("message_events").getAsJsonObject();
                            if (obj.has("update_unread_count")) {
                                update_unread_count = obj.get("update_unread_count").getAsBoolean();
                            }
                        }

                        if (oldValues.has("ts")) {
                            createdAt = oldValues.get("ts").getAsLong();
                        }
                    }

                    // update unread count
                    Logger.debugf("MESG's update_unread_count: %s, createdAt: %s, channel.myLastRead: %s",
                            update_unread_count, createdAt, groupChannel.getMyLastRead());
                    if (!update_unread_count || createdAt <= groupChannel.getMyLastRead()) {
                        Logger.debug("updating unread count. current: " + groupChannel.getUnreadMessageCount());
                        groupChannel.setUnreadMessageCount(groupChannel.getUnreadMessageCount() + 1);
                        callChannelUpdated.set(true);
                    }
                }
            }
            if (callChannelUpdated.get()) {
                ChannelDataSource.getInstance().upsert(groupChannel);
            }
            if (groupChannel.isCachingSupported()) {
                ChannelCacheManager.getInstance().upsertMessage(msg);
            }
            result = new Runnable() {
                @Override
                public void run() {
                    for (ChannelHandler handler : allHandlers()) {
                        handler.onMessageUpdated(groupChannel, msg);
                        if (callChannelUpdated.get()) {
                            handler.onChannelChanged(groupChannel);
                        }
                        if (callMentionCalled.get()) {
                            handler.onMentionReceived(groupChannel, msg);
                        }
                    }
                }
            };
        } else {
            // Open Channel message
            result = new Runnable() {
                @Override
                public void run() {
                    for (ChannelHandler handler : allHandlers()) {
                        handler.onMessageUpdated(channel, msg);
                    }
                }
            };
        }

        return result;
    }

    private Runnable buildIncomingMessageTask(final GroupChannel groupChannel, final BaseMessage message, boolean isFirstLoad) {
        Logger.debugf(">> processIncomingMessage() msg=[%s], withoutCache=%s", message, isFirstLoad);

        final AtomicBoolean didChannelChanged = new AtomicBoolean();

        if (isFirstLoad) {
            boolean isMine = !message.isSilent() ||
                    BaseMessage.belongsTo(message, SendBird.getCurrentUser());

            didChannelChanged.set(isMine);

            if (groupChannel.isLoaded() && didChannelChanged.get()) {
                groupChannel.updateLastMessage(message);

                if (!BaseMessage.belongsTo(message, SendBird.getCurrentUser())) {
                    groupChannel.setUnreadMessageCount(groupChannel.getUnreadMessageCount() + 1);
                }
                if (message.mentionsCurrentUser()) {
                    groupChannel.setUnreadMentionCount(groupChannel.getUnreadMentionCount() + 1);
                }
            }

        } else {
            groupChannel.setHiddenState(HiddenState.UNHIDDEN);

            boolean shouldUpdateLastMessage =
                    (!message.isSilent() || BaseMessage.belongsTo(message, SendBird.getCurrentUser())) &&
                            (groupChannel.hasUpdatedLastMessage ||
                                    (groupChannel.getLastMessage() == null || groupChannel.getLastMessage().getCreatedAt() < message.getCreatedAt()));

            Logger.debugf("__ msg.isSilent=%s, belongsTo=%s, msg.createdAt=%s, channel.getLastMessage=%s",
                    message.isSilent(), BaseMessage.belongsTo(message, SendBird.getCurrentUser()),
                    message.getCreatedAt(), groupChannel.getLastMessage());

            didChannelChanged.set(shouldUpdateLastMessage);
            if (didChannelChanged.get()) {
                groupChannel.updateLastMessage(message);
                if (!BaseMessage.belongsTo(message, SendBird.getCurrentUser())) {
                    groupChannel.setUnreadMessageCount(groupChannel.getUnreadMessageCount() + 1);
                }
                if (message.mentionsCurrentUser()) {
                    groupChannel.setUnreadMentionCount(groupChannel.getUnreadMentionCount() + 1);
                }

                groupChannel.hasUpdatedLastMessage = true;
            }
        }

        // Some messages change the channel, so try to store them as last message too
        if (message.changesChannel()) {
            didChannelChanged.compareAndSet(false, groupChannel.updateLastMessage(message));
        }

        // Update the sender's info in the member list
        final Sender sender = message.sender;
        if (sender != null && groupChannel.memberMap.containsKey(sender.getUserId())) {
            Member member = groupChannel.memberMap.get(sender.getUserId());
            if (member != null) member.updateProfile(sender);
        }

        // cache the message
        MessageCache.add(message);

        if (didChannelChanged.get()) {
            ChannelDataSource.getInstance().upsert(groupChannel);
        }

        if (groupChannel.isCachingSupported()) {
            ChannelCacheManager.getInstance().upsertMessage(message);
        }

        final Runnable result = new Runnable() {
            @Override
            public void run() {
                for (ChannelHandler handler : allHandlers()) {
                    handler.onMessageReceived(groupChannel, message);
                    Logger.debugf("__ callChannelChanged = %s", didChannelChanged.get());
                    if (didChannelChanged.get()) {
                        handler.onChannelChanged(groupChannel);
                    }
                    if (message.mentionsCurrentUser()) {
                        handler.onMentionReceived(groupChannel, message);
                    }
                }
            }
        };

        return result;
    }

    private Runnable buildReactionTask(Command command, final BaseChannel channel) {
        if (channel == null) {
            return null;
        }

        JsonObject obj = command.getJsonObject();
        final ReactionEvent reactionEvent = new ReactionEvent(obj);

        if (channel.isCachingSupported()) {
            ChannelCacheManager.getInstance().applyReactionEvent(reactionEvent);
        }

        final Runnable result = new Runnable() {
            @Override
            public void run() {
                for (ChannelHandler handler : allHandlers()) {
                    handler.onReactionUpdated(channel, reactionEvent);
                }
            }
        };

        return result;
    }

    private static class InstanceHolder {
        private static final EventController INSTANCE = new EventController();
    }
}
