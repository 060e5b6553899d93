/* Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served by the registry): a received push
 * message with its sender, data and notification; only the members the app calls. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * The public class has no three-argument constructor; it is built from a Bundle or through
     * RemoteMessage.Builder.
     */
    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from; this.data = data == null ? new HashMap<>() : new HashMap<>(data); this.notification = notification;
    }

    public RemoteMessage(Bundle bundle) {
        this(bundle.getString("from"), toMap(bundle), bundle.containsKey("gcm.notification.body")
                ? new Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body")) : null);
    }

    private static Map<String, String> toMap(Bundle b) {
        Map<String, String> m = new HashMap<>();
        for (String k : b.keySet()) if (!k.equals("from") && !k.startsWith("gcm.") && !k.startsWith("google.")) m.put(k, String.valueOf(b.get(k)));
        return m;
    }

    public String getFrom() { return from; }
    public Map<String, String> getData() { return data; }
    public Notification getNotification() { return notification; }

    public static class Notification {
        private final String title, body;
        public Notification(String title, String body) { this.title = title; this.body = body; }
        public String getTitle() { return title; }
        public String getBody() { return body; }
    }
}
