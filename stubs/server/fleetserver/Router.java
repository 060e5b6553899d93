// Stand-in for the app's back end (not the real service): maps method + base + path pattern to a handler.
package fleetserver;

import java.util.ArrayList;
import java.util.List;

/** Routes by method, base (auth, fleet-ws, fleet-web, equipment-ws) and path pattern with {vars}. */
public final class Router {

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    static final class Route {
        final String method;
        final String base;
        final String[] parts;
        final boolean open;
        final Handler handler;

        Route(String method, String base, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.base = base;
            this.parts = pattern.split("/", -1);
            this.open = open;
            this.handler = handler;
        }

        int literals() {
            int n = 0;
            for (String p : parts) {
                n += p.startsWith("{") ? 0 : 1;
            }
            return n;
        }

        boolean matches(Call call) {
            if (!method.equals(call.method) || !(base.equals("*") || base.equals(call.base))) {
                return false;
            }
            String[] got = call.path.split("/", -1);
            if (got.length != parts.length) {
                return false;
            }
            for (int i = 0; i < parts.length; i++) {
                if (!(parts[i].startsWith("{") && parts[i].endsWith("}")) && !parts[i].equalsIgnoreCase(got[i])) {
                    return false;
                }
            }
            call.pathVars.clear();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    call.pathVars.put(parts[i].substring(1, parts[i].length() - 1), got[i]);
                }
            }
            return true;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    /** An endpoint that needs a valid Authorization header (401 otherwise). */
    public void on(String method, String base, String pattern, Handler handler) {
        routes.add(new Route(method, base, pattern, false, handler));
    }

    /** An endpoint open without a login (login, login type, forgot password). */
    public void open(String method, String base, String pattern, Handler handler) {
        routes.add(new Route(method, base, pattern, true, handler));
    }

    /** The matching route with the most literal segments (v1/device/associate.json before v1/device/{file}). */
    Route find(Call call) {
        Route best = null;
        for (Route r : routes) {
            if (r.matches(call) && (best == null || r.literals() > best.literals())) {
                best = r;
            }
        }
        if (best != null) {
            best.matches(call);
        }
        return best;
    }

    public int size() {
        return routes.size();
    }
}
