/* Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by the registry): documents kept in memory per FirebaseApp, snapshots delivered to listeners; only the members the app calls. */
package com.google.firebase.firestore;

public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }
    private final DocumentSnapshot document;
    private final Type type;
    private final int oldIndex, newIndex;

    DocumentChange(DocumentSnapshot document, Type type, int oldIndex, int newIndex) { this.document = document; this.type = type; this.oldIndex = oldIndex; this.newIndex = newIndex; }

    public Type getType() { return type; }
    public DocumentSnapshot getDocument() { return document; }
    public int getOldIndex() { return oldIndex; }
    public int getNewIndex() { return newIndex; }
}
