/* Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served by the registry): hands out this
 * install's registration token (made once, kept until deleteToken) and keeps topic subscriptions. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;
    private boolean autoInit = true;
    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() { token = null; return Tasks.forResult(null); }
    public synchronized Task<Void> subscribeToTopic(String topic) { topics.add(topic); return Tasks.forResult(null); }
    public synchronized Task<Void> unsubscribeFromTopic(String topic) { topics.remove(topic); return Tasks.forResult(null); }
    public synchronized void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }
    public synchronized boolean isAutoInitEnabled() { return autoInit; }
}
