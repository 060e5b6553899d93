/* Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by the registry): documents kept in memory per FirebaseApp, snapshots delivered to listeners; only the members the app calls. */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final Map<String, FirebaseFirestore> INSTANCES = new HashMap<>();

    /** collection path -> document id -> fields */
    final Map<String, LinkedHashMap<String, Map<String, Object>>> collections = new HashMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();
    private FirebaseFirestoreSettings settings;
    private boolean terminated;

    FirebaseFirestore() { }

    public static FirebaseFirestore getInstance() { return getInstance(FirebaseApp.getInstance()); }

    public static synchronized FirebaseFirestore getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app.getName(), k -> new FirebaseFirestore());
    }

    public CollectionReference collection(String path) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Provided collection path must not be empty.");
        return new CollectionReference(this, path);
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        // Only termination is checked here; Firestore also throws once the instance has been used.
        if (terminated) throw new IllegalStateException("The client has already been terminated");
        this.settings = settings;
    }

    public FirebaseFirestoreSettings getFirestoreSettings() { return settings; }

    /** Stops delivering snapshots; the documents stay for the next instance user. */
    public com.google.android.gms.tasks.Task<Void> terminate() {
        // getInstance keeps returning this terminated object, whereas Firestore hands out a new
        // instance after terminate.
        synchronized (this) {
            for (Query.Registration r : new ArrayList<>(registrations)) r.remove();
            terminated = true;
        }
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }

    synchronized LinkedHashMap<String, Map<String, Object>> docs(String path) {
        return collections.computeIfAbsent(path, k -> new LinkedHashMap<>());
    }

    /** Writes one document and tells the listeners of its collection. */
    void write(String path, String id, Map<String, Object> data) {
        List<Query.Registration> regs;
        Map<String, Object> old;
        synchronized (this) {
            LinkedHashMap<String, Map<String, Object>> c = docs(path);
            old = data == null ? c.remove(id) : c.put(id, new HashMap<>(data));
            regs = new ArrayList<>(registrations);
        }
        DocumentChange.Type type = data == null ? DocumentChange.Type.REMOVED : old == null ? DocumentChange.Type.ADDED : DocumentChange.Type.MODIFIED;
        DocumentSnapshot doc = new DocumentSnapshot(id, data == null ? old : data);
        // Listeners run at once on the writing thread, while Firestore delivers snapshots later,
        // on the main thread by default.
        for (Query.Registration r : regs) r.changed(path, type, doc);
    }
}
