/* Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by the registry): documents kept in memory per FirebaseApp, snapshots delivered to listeners; only the members the app calls. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) { this.firestore = firestore; this.collection = collection; this.id = id; }

    public String getId() { return id; }
    public String getPath() { return collection + "/" + id; }

    public Task<Void> set(Map<String, Object> data) { firestore.write(collection, id, data); return Tasks.forResult(null); }

    public Task<Void> delete() { firestore.write(collection, id, null); return Tasks.forResult(null); }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> data;
        synchronized (firestore) { data = firestore.docs(collection).get(id); }
        return Tasks.forResult(new DocumentSnapshot(id, data));
    }
}
