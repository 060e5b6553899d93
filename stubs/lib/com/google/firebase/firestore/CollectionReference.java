/* Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by the registry): documents kept in memory per FirebaseApp, snapshots delivered to listeners; only the members the app calls. */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) { super(firestore, path, new ArrayList<>(), Long.MAX_VALUE); }

    public String getPath() { return path; }
    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }
    public DocumentReference document(String id) { return new DocumentReference(firestore, path, id); }
    public DocumentReference document() { return document(UUID.randomUUID().toString().replace("-", "").substring(0, 20)); }
}
