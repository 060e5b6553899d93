/* Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served by the registry): signs in with a custom token
 * (a JWT whose payload's "uid" claim names the user; any other non-empty token is the uid itself); one instance per FirebaseApp. */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final Map<String, FirebaseAuth> INSTANCES = new HashMap<>();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() { return getInstance(FirebaseApp.getInstance()); }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app.getName(), k -> new FirebaseAuth());
    }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.trim().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        final FirebaseUser user = new FirebaseUser(uidOf(token));
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    public void signOut() { currentUser = null; }

    private static String uidOf(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                String json = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
                String uid = new JSONObject(json).optString("uid", "");
                if (!uid.isEmpty()) return uid;
            } catch (Exception ignored) {
                // not a JWT: the token names the user
            }
        }
        return token;
    }
}
