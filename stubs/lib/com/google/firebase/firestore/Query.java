/* Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by the registry): documents kept in memory per FirebaseApp, snapshots delivered to listeners; only the members the app calls. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

public class Query {
    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> filters;
    private final long limit;

    Query(FirebaseFirestore firestore, String path, List<Object[]> filters, long limit) {
        this.firestore = firestore; this.path = path; this.filters = filters; this.limit = limit;
    }

    private Query with(Object[] filter) {
        List<Object[]> f = new ArrayList<>(filters); f.add(filter);
        return new Query(firestore, path, f, limit);
    }

    public Query whereEqualTo(String field, Object value) { return with(new Object[]{field, "==", value}); }

    /**
     * Any list is taken as given here, even a null or empty one, whereas Firestore rejects an
     * empty list for an in filter.
     */
    public Query whereIn(String field, List<? extends Object> values) { return with(new Object[]{field, "in", new ArrayList<>(values)}); }

    /**
     * There is no check on the value. Firestore throws for a limit of zero or less, while this
     * stub gives an empty result for it, since run stops before the first document.
     */
    public Query limit(long limit) { return new Query(firestore, path, filters, limit); }

    boolean matches(DocumentSnapshot doc) {
        for (Object[] f : filters) {
            Object v = doc.get((String) f[0]);
            if ("==".equals(f[1]) && !Objects.equals(v, f[2])) return false;
            if ("in".equals(f[1]) && !((List<?>) f[2]).contains(v)) return false;
        }
        return true;
    }

    List<DocumentSnapshot> run() {
        List<DocumentSnapshot> out = new ArrayList<>();
        synchronized (firestore) {
            for (Map.Entry<String, Map<String, Object>> e : firestore.docs(path).entrySet()) {
                if (out.size() >= limit) break;
                DocumentSnapshot d = new DocumentSnapshot(e.getKey(), e.getValue());
                if (matches(d)) out.add(d);
            }
        }
        return out;
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> docs = run();
        return Tasks.forResult(new QuerySnapshot(docs, Collections.<DocumentChange>emptyList()));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        // The listener runs inline on the calling thread here, unlike Firestore, which runs
        // listeners added without an executor on the Android main thread.
        return addSnapshotListener(Runnable::run, listener);
    }

    /** The first snapshot holds every matching document as ADDED; later ones the changes. */
    public ListenerRegistration addSnapshotListener(Executor executor, EventListener<QuerySnapshot> listener) {
        Registration r = new Registration(executor, listener);
        List<DocumentSnapshot> docs;
        synchronized (firestore) {
            firestore.registrations.add(r);
            docs = run();
        }
        List<DocumentChange> changes = new ArrayList<>();
        for (int i = 0; i < docs.size(); i++) changes.add(new DocumentChange(docs.get(i), DocumentChange.Type.ADDED, -1, i));
        QuerySnapshot first = new QuerySnapshot(docs, changes);
        executor.execute(() -> { if (r.active) listener.onEvent(first, null); });
        return r;
    }

    final class Registration implements ListenerRegistration {
        private final Executor executor;
        private final EventListener<QuerySnapshot> listener;
        volatile boolean active = true;

        Registration(Executor executor, EventListener<QuerySnapshot> listener) { this.executor = executor; this.listener = listener; }

        void changed(String changedPath, DocumentChange.Type type, DocumentSnapshot doc) {
            // A document that no longer matches sends nothing here, where Firestore reports it as
            // REMOVED. The change's indexes are -1, while Firestore gives real positions for a
            // MODIFIED change.
            if (!active || !path.equals(changedPath) || !matches(doc)) return;
            QuerySnapshot snap = new QuerySnapshot(run(), Collections.singletonList(new DocumentChange(doc, type, -1, -1)));
            executor.execute(() -> { if (active) listener.onEvent(snap, null); });
        }

        @Override public void remove() {
            active = false;
            synchronized (firestore) { firestore.registrations.remove(this); }
        }
    }
}
