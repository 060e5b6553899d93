/* Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by the registry): documents kept in memory per FirebaseApp, snapshots delivered to listeners; only the members the app calls. */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public enum Code { OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, NOT_FOUND, FAILED_PRECONDITION, UNAVAILABLE }
    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) { super(detailMessage); this.code = code; }
    public Code getCode() { return code; }
}
