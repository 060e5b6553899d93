// Stand-in for the object store behind the app's S3 links (not the real service): a plain JDK HTTP server on
// 127.0.0.1 that keeps objects in memory by bucket and key; PUT stores the body, GET serves it. It takes both
// address forms: path style (http://127.0.0.1:port/bucket/key) and virtual-host style
// (http://bucket.s3.region.amazonaws.com/key: the upload links the back-end stand-in hands out and, with the
// S3_ENDPOINT setting, the S3 client stand-in's signed links), which this JVM's proxy selector sends here.
// The seed's objects (its media links) are files under stubs/server/objects/<bucket>/<key>, served when not stored.
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public final class ObjectStore {

    /** The folder of the seed's objects, one file each at bucket/key. */
    public static final String SEED_OBJECTS = "stubs/server/objects";

    private final HttpServer http;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final List<BiConsumer<String, String>> listeners = new CopyOnWriteArrayList<>();

    public ObjectStore(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "objectstore");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    private static ObjectStore shared;

    /** The one object store of this JVM (a free port), with its settings exported. */
    public static synchronized ObjectStore shared() throws IOException {
        if (shared == null) {
            shared = new ObjectStore(0).exportUrls();
        }
        return shared;
    }

    /**
     * Names this store to the S3 client stand-in (system property S3_ENDPOINT: it then signs plain-HTTP
     * links) and sends this JVM's plain-HTTP requests to *.amazonaws.com hosts here; other requests keep their route.
     */
    public ObjectStore exportUrls() {
        System.setProperty("S3_ENDPOINT", "http://127.0.0.1:" + port());
        ProxySelector previous = ProxySelector.getDefault();
        Proxy self = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("http".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getHost().endsWith(".amazonaws.com")) {
                    return List.of(self);
                }
                return previous == null ? List.of(Proxy.NO_PROXY) : previous.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                if (previous != null) {
                    previous.connectFailed(uri, sa, e);
                }
            }
        });
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The virtual-host style link of an object, as the object store names it. */
    public static String link(String bucket, String region, String key) {
        return "http://" + bucket + ".s3." + region + ".amazonaws.com/" + key;
    }

    /** Called with (bucket, key) after each stored object. */
    public void onStored(BiConsumer<String, String> listener) {
        listeners.add(listener);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        String path = uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();
        String bucket;
        String key;
        if (host.contains(".s3.")) {
            bucket = host.substring(0, host.indexOf(".s3."));
            key = path;
        } else {
            int slash = path.indexOf('/');
            bucket = slash < 0 ? path : path.substring(0, slash);
            key = slash < 0 ? "" : path.substring(slash + 1);
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] reply = new byte[0];
        String method = exchange.getRequestMethod().toUpperCase();
        if (key.isEmpty()) {
            status = 400;
        } else if (method.equals("PUT")) {
            objects.put(bucket + "/" + key, body);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            types.put(bucket + "/" + key, type == null ? "application/octet-stream" : type);
            for (BiConsumer<String, String> listener : listeners) {
                listener.accept(bucket, key);
            }
        } else if (method.equals("GET") && objects.containsKey(bucket + "/" + key)) {
            reply = objects.get(bucket + "/" + key);
            exchange.getResponseHeaders().set("Content-Type", types.get(bucket + "/" + key));
        } else if (method.equals("GET") && Files.isRegularFile(Paths.get(SEED_OBJECTS, bucket, key))) {
            reply = Files.readAllBytes(Paths.get(SEED_OBJECTS, bucket, key));
            String type = URLConnection.guessContentTypeFromName(key);
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        } else {
            status = method.equals("GET") ? 404 : 405;
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
