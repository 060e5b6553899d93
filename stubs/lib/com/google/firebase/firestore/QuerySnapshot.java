/* Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by the registry): documents kept in memory per FirebaseApp, snapshots delivered to listeners; only the members the app calls. */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<DocumentSnapshot> {
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes) { this.documents = documents; this.changes = changes; }

    public List<DocumentSnapshot> getDocuments() { return new ArrayList<>(documents); }
    public List<DocumentChange> getDocumentChanges() { return new ArrayList<>(changes); }
    public boolean isEmpty() { return documents.isEmpty(); }
    public int size() { return documents.size(); }
    @Override public Iterator<DocumentSnapshot> iterator() { return getDocuments().iterator(); }
}
