/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.handlers.CompletionHandler;
import com.sendbird.android.handlers.InitResultHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat client of this process: init, connect as one user at a time, user list queries, push
 * tokens, and the channel and connection handlers. Every callback and event runs on the main
 * looper, after the call that caused it has returned.
 */
public final class SendBird {

    public enum ConnectionState {
        CONNECTING, OPEN, CLOSED
    }

    public enum PushTokenRegistrationStatus {
        SUCCESS, PENDING, ERROR
    }

    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    public interface DisconnectHandler {
        void onDisconnected();
    }

    /**
     * Reconnection events. The in-process service never drops a connection, so these are only
     * kept; nothing in the stand-in calls them.
     */
    public interface ConnectionHandler {
        void onReconnectStarted();

        void onReconnectSucceeded();

        void onReconnectFailed();
    }

    public interface RegisterPushTokenWithStatusHandler {
        void onRegistered(PushTokenRegistrationStatus status, SendBirdException e);
    }

    public interface UnregisterPushTokenHandler {
        void onUnregistered(SendBirdException e);
    }

    public interface UserInfoUpdateHandler {
        void onUpdated(SendBirdException e);
    }

    public interface MarkAsReadHandler {
        void onResult(SendBirdException e);
    }

    /**
     * Events of the channels the connected user is a member of. Only messages from other users
     * come to onMessageReceived; the sender gets its own message through the send handler.
     */
    public abstract static class ChannelHandler {

        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);

        /** Last message, unread count or members changed. */
        public void onChannelChanged(BaseChannel channel) {
        }

        public void onMessageUpdated(BaseChannel channel, BaseMessage message) {
        }

        public void onReadReceiptUpdated(GroupChannel channel) {
        }

        public void onTypingStatusUpdated(GroupChannel channel) {
        }

        public void onUserJoined(GroupChannel channel, User user) {
        }

        public void onUserLeft(GroupChannel channel, User user) {
        }
    }

    private static final Object LOCK = new Object();
    private static String appId;
    private static ConnectionState connectionState = ConnectionState.CLOSED;
    private static User currentUser;
    /** Bumped by each connect and disconnect, so a connect overtaken by a disconnect does nothing. */
    private static int connectGeneration;
    private static String pendingPushToken;
    private static boolean autoBackgroundDetection = true;
    private static final Map<String, ChannelHandler> channelHandlers = new LinkedHashMap<>();
    private static final Map<String, ConnectionHandler> connectionHandlers = new LinkedHashMap<>();
    private static final List<GroupChannelCollection> collections = new ArrayList<>();

    private SendBird() {
    }

    static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Sets up the client for {@code appId}. The stand-in accepts any non-empty id (there is one
     * in-memory service); an empty one fails.
     */
    public static boolean init(final String appId, Context context, boolean useCaching, final InitResultHandler handler) {
        final boolean valid = appId != null && !appId.trim().isEmpty();
        if (valid) {
            synchronized (LOCK) {
                SendBird.appId = appId;
            }
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (handler == null) {
                    return;
                }
                if (valid) {
                    handler.onInitSucceed();
                } else {
                    handler.onInitFailed(new SendBirdException("App ID must not be empty.", SendBirdException.ERR_INVALID_INITIALIZATION));
                }
            }
        });
        return valid;
    }

    /**
     * Clears the client's local cache. The stand-in keeps none apart from the service, so this
     * only checks that no connection is open, as the call requires.
     */
    public static void clearCachedData(Context context, final CompletionHandler handler) {
        final boolean closed = getConnectionState() == ConnectionState.CLOSED;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onCompleted(closed ? null
                            : new SendBirdException("clearCachedData must be called while disconnected.", SendBirdException.ERR_INVALID_INITIALIZATION));
                }
            }
        });
    }

    public static ConnectionState getConnectionState() {
        synchronized (LOCK) {
            return connectionState;
        }
    }

    /** The connected user, or null while no connection is open. */
    public static User getCurrentUser() {
        synchronized (LOCK) {
            return connectionState == ConnectionState.OPEN ? currentUser : null;
        }
    }

    static String getCurrentUserId() {
        synchronized (LOCK) {
            return connectionState == ConnectionState.OPEN && currentUser != null ? currentUser.userId : null;
        }
    }

    /**
     * Connects as {@code userId}, creating the user on first connect. A connect as another user
     * replaces the current one.
     */
    public static void connect(final String userId, final ConnectHandler handler) {
        final SendBirdException error;
        final int generation;
        synchronized (LOCK) {
            if (appId == null) {
                error = new SendBirdException("SendBird instance hasn't been initialized.", SendBirdException.ERR_INVALID_INITIALIZATION);
            } else if (userId == null || userId.trim().isEmpty()) {
                error = new SendBirdException("Invalid user id.", SendBirdException.ERR_INVALID_PARAMETER);
            } else {
                error = null;
            }
            if (error == null && !(connectionState == ConnectionState.OPEN && currentUser.userId.equals(userId))) {
                connectionState = ConnectionState.CONNECTING;
            }
            generation = ++connectGeneration;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (generation != connectGeneration) {
                        // A later connect or disconnect took over.
                        return;
                    }
                }
                User user = null;
                if (error == null) {
                    // The service is called outside LOCK: it calls back into this class.
                    User record = LocalChatService.getInstance().connectUser(userId);
                    String previousUserId = null;
                    String token;
                    synchronized (LOCK) {
                        if (generation != connectGeneration) {
                            return;
                        }
                        if (!(connectionState == ConnectionState.OPEN && currentUser.userId.equals(userId))) {
                            previousUserId = currentUser == null ? null : currentUser.userId;
                            currentUser = record;
                            connectionState = ConnectionState.OPEN;
                        }
                        user = currentUser;
                        token = pendingPushToken;
                        pendingPushToken = null;
                    }
                    if (previousUserId != null) {
                        LocalChatService.getInstance().disconnectUser(previousUserId);
                    }
                    if (token != null) {
                        LocalChatService.getInstance().registerPushToken(userId, token);
                    }
                }
                if (handler != null) {
                    handler.onConnected(user, error);
                }
            }
        });
    }

    public static void disconnect(final DisconnectHandler handler) {
        String userId;
        synchronized (LOCK) {
            userId = currentUser == null ? null : currentUser.userId;
            connectGeneration++;
            connectionState = ConnectionState.CLOSED;
            currentUser = null;
        }
        if (userId != null) {
            LocalChatService.getInstance().disconnectUser(userId);
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onDisconnected();
                }
            }
        });
    }

    /** When on, the real client disconnects in the background; the stand-in only keeps the flag. */
    public static void setAutoBackgroundDetection(boolean enabled) {
        synchronized (LOCK) {
            autoBackgroundDetection = enabled;
        }
    }

    public static void addConnectionHandler(String identifier, ConnectionHandler handler) {
        synchronized (LOCK) {
            connectionHandlers.put(identifier, handler);
        }
    }

    public static void addChannelHandler(String identifier, ChannelHandler handler) {
        synchronized (LOCK) {
            channelHandlers.put(identifier, handler);
        }
    }

    public static ChannelHandler removeChannelHandler(String identifier) {
        synchronized (LOCK) {
            return channelHandlers.remove(identifier);
        }
    }

    public static ApplicationUserListQuery createApplicationUserListQuery() {
        return new ApplicationUserListQuery();
    }

    /**
     * Registers the device's push token for the connected user. Without a connection the token is
     * kept and registered on the next connect, and the status is PENDING.
     */
    public static void registerPushTokenForCurrentUser(final String token, final RegisterPushTokenWithStatusHandler handler) {
        final String userId;
        synchronized (LOCK) {
            userId = getCurrentUserId();
            if (userId == null) {
                pendingPushToken = token;
            }
        }
        if (userId != null && token != null) {
            LocalChatService.getInstance().registerPushToken(userId, token);
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (handler == null) {
                    return;
                }
                if (token == null || token.isEmpty()) {
                    handler.onRegistered(PushTokenRegistrationStatus.ERROR,
                            new SendBirdException("Invalid push token.", SendBirdException.ERR_INVALID_PARAMETER));
                } else {
                    handler.onRegistered(userId == null ? PushTokenRegistrationStatus.PENDING : PushTokenRegistrationStatus.SUCCESS, null);
                }
            }
        });
    }

    public static void unregisterPushTokenForCurrentUser(final String token, final UnregisterPushTokenHandler handler) {
        final String userId = getCurrentUserId();
        if (userId != null) {
            LocalChatService.getInstance().unregisterPushToken(userId, token);
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onUnregistered(userId != null ? null : connectionRequired());
                }
            }
        });
    }

    /** Sets the connected user's nickname and profile picture url. */
    public static void updateCurrentUserInfo(String nickname, String profileUrl, final UserInfoUpdateHandler handler) {
        final String userId = getCurrentUserId();
        if (userId != null) {
            User updated = LocalChatService.getInstance().updateUser(userId, nickname, profileUrl);
            synchronized (LOCK) {
                if (currentUser != null && currentUser.userId.equals(userId)) {
                    currentUser.nickname = updated.nickname;
                    currentUser.profileUrl = updated.profileUrl;
                }
            }
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onUpdated(userId != null ? null : connectionRequired());
                }
            }
        });
    }

    static SendBirdException connectionRequired() {
        return new SendBirdException("Connection must be made first.", SendBirdException.ERR_CONNECTION_REQUIRED);
    }

    // ---- events from the service, for the connected user's handlers and collections ----

    static void addCollection(GroupChannelCollection collection) {
        synchronized (LOCK) {
            collections.add(collection);
        }
    }

    static void removeCollection(GroupChannelCollection collection) {
        synchronized (LOCK) {
            collections.remove(collection);
        }
    }

    private interface Event {
        void deliver(ChannelHandler handler);
    }

    /** Runs {@code event} on every channel handler, on the main looper, if the user is connected. */
    private static void post(final Event event) {
        if (getCurrentUserId() == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                List<ChannelHandler> handlers;
                synchronized (LOCK) {
                    handlers = new ArrayList<>(channelHandlers.values());
                }
                for (ChannelHandler handler : handlers) {
                    event.deliver(handler);
                }
            }
        });
    }

    /** Lets the open collections re-check {@code channel}. */
    static void channelChanged(GroupChannel channel) {
        String userId = getCurrentUserId();
        if (userId == null) {
            return;
        }
        List<GroupChannelCollection> current;
        synchronized (LOCK) {
            current = new ArrayList<>(collections);
        }
        for (GroupChannelCollection collection : current) {
            collection.onChannelEvent(channel, userId);
        }
    }

    static void messageAdded(final GroupChannel channel, final BaseMessage message) {
        final String userId = getCurrentUserId();
        if (userId == null || !channel.hasMember(userId)) {
            return;
        }
        final boolean fromOther = message.sender == null || !userId.equals(message.sender.userId);
        post(new Event() {
            @Override
            public void deliver(ChannelHandler handler) {
                if (fromOther) {
                    handler.onMessageReceived(channel, message);
                }
                handler.onChannelChanged(channel);
            }
        });
        channelChanged(channel);
    }

    static void messageUpdated(final GroupChannel channel, final BaseMessage message) {
        String userId = getCurrentUserId();
        if (userId == null || !channel.hasMember(userId)) {
            return;
        }
        post(new Event() {
            @Override
            public void deliver(ChannelHandler handler) {
                handler.onMessageUpdated(channel, message);
            }
        });
        channelChanged(channel);
    }

    static void readReceiptUpdated(final GroupChannel channel) {
        String userId = getCurrentUserId();
        if (userId == null || !channel.hasMember(userId)) {
            return;
        }
        post(new Event() {
            @Override
            public void deliver(ChannelHandler handler) {
                handler.onReadReceiptUpdated(channel);
            }
        });
        channelChanged(channel);
    }

    /** Members joined or left; the connected user sees it if a member before or after. */
    static void membersChanged(final GroupChannel channel, final List<User> joined, final List<User> left) {
        final String userId = getCurrentUserId();
        if (userId == null) {
            return;
        }
        boolean concerned = channel.hasMember(userId);
        for (User user : left) {
            concerned |= user.userId.equals(userId);
        }
        if (!concerned) {
            return;
        }
        post(new Event() {
            @Override
            public void deliver(ChannelHandler handler) {
                for (User user : joined) {
                    handler.onUserJoined(channel, user);
                }
                for (User user : left) {
                    handler.onUserLeft(channel, user);
                }
                handler.onChannelChanged(channel);
            }
        });
        channelChanged(channel);
    }

    /** Forgets the client state, as a new process would (used by LocalChatService.reset). */
    static void resetClient() {
        synchronized (LOCK) {
            appId = null;
            connectionState = ConnectionState.CLOSED;
            currentUser = null;
            connectGeneration++;
            pendingPushToken = null;
            autoBackgroundDetection = true;
            channelHandlers.clear();
            connectionHandlers.clear();
            collections.clear();
        }
    }
}
