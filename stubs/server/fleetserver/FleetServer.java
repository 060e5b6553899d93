// Stand-in for the app's back end (not the real service): a plain JDK HTTP server on 127.0.0.1
// that does the API's work in memory. Start: see README ("Back-end stand-in").
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Executors;

/**
 * The server. Bases (the app's communication.properties points its URLs here):
 * /auth/, /fleet-ws/, /fleet-web/, /equipment-ws/. Settings: port (argument or system property
 * fleetserver.port, default 8089; 0 = a free port), seed file (fleetserver.seed, default
 * stubs/server/seed.json).
 */
public final class FleetServer {

    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    /** How many received requests are kept for received(). */
    static final int MAX_RECEIVED = 1000;

    private final HttpServer http;
    public final Store store;
    public final Sessions sessions = new Sessions();
    private final Router router = new Router();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private FleetServer(int port, Store store) throws IOException {
        this.store = store;
        for (Area area : findAreas()) {
            area.register(router, store, sessions);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "fleetserver");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        store.replaceText("{server}", url());
    }

    private static FleetServer shared;

    /**
     * The one server of this JVM for the app's tests: started on a free port at first use, with
     * the app's base URLs pointed at it (exportUrls), so every test of the run reaches the same
     * server as the app's communication service, which reads its URLs once. Call reset() to start
     * a test from the seed.
     */
    public static synchronized FleetServer shared() throws IOException {
        if (shared == null) {
            shared = start(0).exportUrls();
        }
        return shared;
    }

    /**
     * Back to the seed: the store is loaded again and the request log is dropped. The tokens issued
     * stay valid (as a back end's sessions outlive changes to its data), so a late request of the
     * app of the test before is not refused (401 would log the next test's user out).
     */
    public void reset() throws IOException {
        synchronized (store) {
            store.reload();
            store.replaceText("{server}", url());
        }
        synchronized (received) {
            received.clear();
        }
    }

    /** Starts a server on 127.0.0.1 with the given port (0 = a free port) and seed file. */
    public static FleetServer start(int port, String seedPath) throws IOException {
        return new FleetServer(port, Store.load(seedPath));
    }

    public static FleetServer start(int port) throws IOException {
        return start(port, System.getProperty("fleetserver.seed", DEFAULT_SEED));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ ; the bases are this plus auth/, fleet-ws/, fleet-web/, equipment-ws/. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /**
     * Sets the system properties that override the app's communication.properties keys
     * (ENV_AUTH_URL, ENV_FLEET_WS_URL, ENV_FLEET_WEB_URL, ENV_EQUIPMENT_WS_URL, ENV_SSO_URL for each environment, and
     * the map services GOOGLE_DIRECTIONS_URL, FOURSQUARE_SEARCH_URL, ROADS_API_URL),
     * so an app started afterwards in this JVM talks to this server.
     */
    public FleetServer exportUrls() {
        for (String env : new String[] {"PROD", "STAGING", "LOAD_TEST", "MARS", "VENUS"}) {
            System.setProperty(env + "_AUTH_URL", url() + "auth/");
            System.setProperty(env + "_FLEET_WS_URL", url() + "fleet-ws/");
            System.setProperty(env + "_FLEET_WEB_URL", url() + "fleet-web/");
            System.setProperty(env + "_EQUIPMENT_WS_URL", url() + "equipment-ws/");
            System.setProperty(env + "_SSO_URL", url() + "custom-sso/fetch-token/");
        }
        System.setProperty("GOOGLE_DIRECTIONS_URL", url() + "maps/directions/json?");
        System.setProperty("FOURSQUARE_SEARCH_URL", url() + "maps/venues/search?");
        System.setProperty("ROADS_API_URL", url() + "maps/roads/");
        return this;
    }

    /** The requests received so far (the last MAX_RECEIVED), as "METHOD /base/path {query} body". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public int endpointCount() {
        return router.size();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            synchronized (received) {
                received.add(call.toString());
                if (received.size() > MAX_RECEIVED) {
                    received.remove(0);
                }
            }
            Router.Route route = router.find(call);
            if (route == null) {
                reply = Reply.error(404, "404", "No such endpoint: " + call.method + " /" + call.base + "/" + call.path);
            } else if (!route.open && !authorizeLocked(call)) {
                reply = new Reply(401, new byte[0], "application/json");
            } else {
                // One handler at a time: handlers change shared records in place.
                synchronized (store) {
                    reply = route.handler.handle(call);
                    // A profile changed by someone else: the app syncs at once on FPS: 1.
                    if (call.user != null && store.object("pendingSync").has(call.userId())) {
                        reply.header("FPS", "1");
                    }
                }
            }
        } catch (ApiException e) {
            reply = e.reply;
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "500", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private boolean authorizeLocked(Call call) {
        synchronized (store) {
            return authorize(call);
        }
    }

    private boolean authorize(Call call) {
        String userId = sessions.userFor(call.header("Authorization"));
        if (userId == null) {
            // The micro-service calls carry the user's token as User-Auth too.
            userId = sessions.userFor(call.header("User-Auth"));
        }
        if (userId == null) {
            return false;
        }
        call.user = store.find("users", "id", userId);
        return call.user != null;
    }

    /** Every public *Api class of this package that implements Area, from the folder or jar it was loaded from. */
    private static List<Area> findAreas() {
        TreeSet<String> names = new TreeSet<>();
        try {
            URL self = FleetServer.class.getResource("FleetServer.class");
            if ("file".equals(self.getProtocol())) {
                File[] files = new File(self.toURI()).getParentFile().listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.getName().endsWith("Api.class")) {
                            names.add(f.getName().substring(0, f.getName().length() - 6));
                        }
                    }
                }
            } else {
                String jarPath = self.getPath().substring(5, self.getPath().indexOf("!/"));
                try (java.util.jar.JarFile jar = new java.util.jar.JarFile(java.net.URLDecoder.decode(jarPath, "UTF-8"))) {
                    jar.stream().map(java.util.jar.JarEntry::getName)
                            .filter(n -> n.startsWith("fleetserver/") && n.endsWith("Api.class") && n.indexOf('/', 12) < 0)
                            .forEach(n -> names.add(n.substring(12, n.length() - 6)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list the server's areas", e);
        }
        List<Area> areas = new ArrayList<>();
        for (String name : names) {
            try {
                Class<?> c = Class.forName("fleetserver." + name, true, FleetServer.class.getClassLoader());
                if (Area.class.isAssignableFrom(c)) {
                    areas.add((Area) c.getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot start area " + name, e);
            }
        }
        return areas;
    }

    /** Start command: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=fleetserver.FleetServer [-Dexec.args=PORT] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("fleetserver.port", DEFAULT_PORT);
        String seed = args.length > 1 ? args[1] : System.getProperty("fleetserver.seed", DEFAULT_SEED);
        FleetServer server = start(port, seed);
        System.out.println("Back-end stand-in on " + server.url() + " (" + server.endpointCount() + " endpoints, seed " + seed + ")");
        EquipmentLiveSocket live = new EquipmentLiveSocket(Integer.getInteger("fleetserver.liveport", DEFAULT_PORT + 1));
        System.out.println("Live socket stand-in on " + live.url());
        Thread.currentThread().join();
    }
}
