/* Stand-in for Firebase Performance (com.google.firebase:firebase-perf, not served by the registry): instrument() hands the
 * connection back unchanged, as the real one does apart from its timing. */
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() { }

    public static Object instrument(Object connection) { return connection; }

    public static InputStream openStream(URL url) throws IOException { return url.openStream(); }

    public static Object getContent(URL url) throws IOException { return url.getContent(); }
}
