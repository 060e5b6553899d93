/* Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by the registry): documents kept in memory per FirebaseApp, snapshots delivered to listeners; only the members the app calls. */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
