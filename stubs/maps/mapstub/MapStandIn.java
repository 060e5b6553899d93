// Stand-in for the Google Maps renderer (Play services, absent under Robolectric): a GoogleMap that keeps what the app gives it and draws nothing.
package mapstub;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Stand-in for the Google Maps renderer, a host part that needs Play services (absent under Robolectric):
 * the app gets the real com.google.android.gms.maps.GoogleMap over a delegate that keeps what the app gives
 * it (markers, polylines, circles and their properties, the camera, the listeners, map type, UI settings)
 * and draws nothing. The camera moves on the Web Mercator plane of the map view's size and calls the
 * camera listeners as a map does. Fits play-services-maps 18.0.2, whose shape delegates have obfuscated
 * method names (the tables below). The shadows beside it hand it out from MapView and the map fragments.
 */
public final class MapStandIn implements InvocationHandler {

    /** Shape delegates: obfuscated method, then &lt;property (read), &gt;property (write) or !operation. */
    private static final String MARKER = "zzd<alpha zze<rotation zzf<zIndex zzi<position zzj<id zzk<snippet"
            + " zzl<title zzh<tag zzD<draggable zzE<flat zzF<infoWindowShown zzG<visible zzo>alpha zzv>rotation"
            + " zzA>zIndex zzu>position zzw>snippet zzy>title zzx>tag zzq>draggable zzr>flat zzz>visible zzs>icon"
            + " zzp>anchor zzt>infoWindowAnchor zzB!show zzm!hide zzn!remove zzg!hash zzC!equals";
    private static final String POLYLINE = "zzd<width zze<zIndex zzf<color zzg<jointType zzj<endCap zzk<startCap"
            + " zzl<id zzm<pattern zzn<points zzi<tag zzC<clickable zzD<geodesic zzE<visible zzp>clickable"
            + " zzq>color zzr>endCap zzs>geodesic zzt>jointType zzu>pattern zzv>points zzw>startCap zzx>tag"
            + " zzy>visible zzz>width zzA>zIndex zzo!remove zzh!hash zzB!equals";
    private static final String CIRCLE = "zzd<radius zze<strokeWidth zzf<zIndex zzg<fillColor zzh<strokeColor"
            + " zzk<center zzl<id zzm<strokePattern zzj<tag zzz<clickable zzA<visible zzo>center zzp>clickable"
            + " zzq>fillColor zzr>radius zzs>strokeColor zzt>strokePattern zzu>strokeWidth zzv>tag zzw>visible"
            + " zzx>zIndex zzn!remove zzi!hash zzy!equals";
    private static final double TILE_DP = 256;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static int ids;

    /** The kept properties: a map's and UI settings' by the name after set/is/get, a shape's by its table. */
    public final Map<String, Object> props = new HashMap<>();
    private final Map<String, String> table = new HashMap<>();
    private final Map<String, List<Object>> shapes;
    private final MapStandIn owner;
    private final Supplier<View> view;
    private Object self, uiSettings;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);

    private MapStandIn(String table, MapStandIn owner, Supplier<View> view) {
        for (String entry : table.split(" ")) {
            if (!entry.isEmpty()) {
                table(entry);
            }
        }
        this.owner = owner;
        this.view = view;
        this.shapes = view != null ? new HashMap<>() : null;
    }

    private void table(String entry) {
        int at = entry.indexOf('<') > 0 ? entry.indexOf('<') : entry.indexOf('>') > 0 ? entry.indexOf('>') : entry.indexOf('!');
        this.table.put(entry.substring(0, at), entry.substring(at));
    }

    /** A new ready map for a map view (or a map fragment's view, which comes later). */
    public static GoogleMap newMap(Supplier<View> view) {
        MapStandIn map = new MapStandIn("", null, view);
        map.props.put("MapType", GoogleMap.MAP_TYPE_NORMAL);
        map.props.put("MaxZoomLevel", 21f);
        map.props.put("MinZoomLevel", 2f);
        map.props.put("BuildingsEnabled", true);
        map.props.put("IndoorEnabled", true);
        return new GoogleMap((IGoogleMapDelegate) map.proxy(IGoogleMapDelegate.class));
    }

    /** The stand-in behind a map that this class made. */
    public static MapStandIn of(GoogleMap map) {
        try {
            Field delegate = GoogleMap.class.getDeclaredField("zza");
            delegate.setAccessible(true);
            return (MapStandIn) Proxy.getInvocationHandler(delegate.get(map));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shapes of one kind on the map now (Marker, Polyline, Circle, ...), in the order they were added. */
    public <T> List<T> all(Class<T> kind) {
        List<T> out = new ArrayList<>();
        try {
            for (Object delegate : shapes.getOrDefault(kind.getSimpleName(), new ArrayList<>())) {
                for (java.lang.reflect.Constructor<?> c : kind.getConstructors()) {
                    if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInstance(delegate)) {
                        out.add(kind.cast(c.newInstance(delegate)));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Hands the map to a callback after the call; once shown, the map reports its camera idle. */
    void ready(com.google.android.gms.maps.OnMapReadyCallback callback, GoogleMap map) {
        MAIN.post(() -> {
            callback.onMapReady(map);
            MAIN.post(() -> fire("OnCameraIdleListener"));
        });
    }

    public CameraPosition camera() {
        return camera;
    }

    /** Calls the listener the app set under this name (e.g. "OnMapClickListener") as the map would. */
    public Object fire(String listener, Object... args) {
        Object target = props.get(listener);
        return target == null ? null : call(target, "zzb", args);
    }

    private static Object call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no " + name + " on " + target);
    }

    private Object proxy(Class<?> type) {
        self = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this);
        return self;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) {
        String name = m.getName();
        Object arg = args == null || args.length == 0 ? null : args[0];
        switch (name) {
            case "equals": return proxy == arg;
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return "MapStandIn" + props;
            case "asBinder": return null;
        }
        String op = table.get(name);
        if (op != null) {
            return shape(op, proxy, arg, args, m.getReturnType());
        }
        if (shapes == null) {
            return property(name, arg, m.getReturnType());
        }
        switch (name) {
            case "getCameraPosition": return camera;
            // Both calls jump straight to the new camera and report one move, unlike the real map,
            // where animateCamera moves over time and calls OnCameraMoveListener many times along
            // the way.
            case "moveCamera": case "animateCamera": move((IObjectWrapper) arg, null); return null;
            case "animateCameraWithCallback": move((IObjectWrapper) arg, args[1]); return null;
            // The duration in args[1] is ignored here; the real map uses it for the length of the
            // animation.
            case "animateCameraWithDurationAndCallback": move((IObjectWrapper) arg, args[2]); return null;
            case "clear":
                for (List<Object> kind : shapes.values()) {
                    for (Object shape : kind) {
                        ((MapStandIn) Proxy.getInvocationHandler(shape)).props.put("removed", true);
                    }
                    kind.clear();
                }
                return null;
            case "getUiSettings":
                if (uiSettings == null) {
                    uiSettings = new MapStandIn("", null, null).proxy(m.getReturnType());
                }
                return uiSettings;
            // The projection here uses only target and zoom, so tilt, bearing and any padding set
            // with setPadding do not change screen points, unlike the real map's projection.
            case "getProjection": return Proxy.newProxyInstance(m.getReturnType().getClassLoader(),
                    new Class<?>[] {m.getReturnType()}, (p, pm, pa) -> projection(pm.getName(), pa));
            case "getMapAsync": MAIN.post(() -> call(arg, "zzb", self)); return null;
            case "snapshot": case "snapshotForTest":
                // The snapshot is a blank bitmap of the map's size, where the real map captures
                // what it has drawn.
                MAIN.post(() -> call(arg, "zzb", Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888)));
                return null;
            case "setOnMapLoadedCallback":
                props.put("OnMapLoadedCallback", arg);
                // The callback fires on the next main-looper turn with no tiles to wait for, where
                // the real map waits until its tiles are rendered.
                MAIN.post(() -> fire("OnMapLoadedCallback"));
                return null;
            // This always reports success; the real setMapStyle returns false when it cannot parse
            // the style.
            case "setMapStyle": props.put("MapStyle", arg); return true;
            case "useViewLifecycleWhenInFragment": return false;
        }
        if (name.startsWith("add")) {
            String kind = name.substring(3);
            MapStandIn shape = new MapStandIn(kind.equals("Marker") ? MARKER : kind.equals("Polyline") ? POLYLINE
                    : kind.equals("Circle") ? CIRCLE : "", this, null);
            shape.copy(arg);
            shape.props.put("id", (kind.equals("Marker") ? "m" : kind.equals("Polyline") ? "pl" : kind.toLowerCase()) + ids++);
            Object delegate = shape.proxy(m.getReturnType());
            shapes.computeIfAbsent(kind, k -> new ArrayList<>()).add(delegate);
            return delegate;
        }
        // Other calls are only stored and read back, so settings such as setPadding,
        // setMinZoomPreference or setLatLngBoundsForCameraTarget have no effect on the camera
        // here, unlike the real map.
        return property(name, arg, m.getReturnType());
    }

    /** A set/is/get method of a readable delegate: keeps or returns the property after the prefix. */
    private Object property(String name, Object arg, Class<?> type) {
        if (name.startsWith("set")) {
            props.put(name.substring(3), arg);
            return type == boolean.class ? Boolean.TRUE : null;
        }
        String key = name.startsWith("is") ? name.substring(2) : name.startsWith("get") ? name.substring(3) : name;
        Object value = props.get(key);
        // Any UI setting that was never set reads as true here, while the real UiSettings has its
        // own default for each setting.
        return value != null ? value : shapes == null && type == boolean.class ? Boolean.TRUE : zero(type);
    }

    private Object shape(String op, Object proxy, Object arg, Object[] args, Class<?> type) {
        String key = op.substring(1);
        switch (op.charAt(0)) {
            case '<':
                Object value = props.get(key);
                return value != null ? value : zero(type);
            case '>':
                props.put(key, key.equals("points") ? new ArrayList<>((List<?>) arg) : args.length == 1 ? arg : args);
                return null;
        }
        switch (key) {
            case "show": props.put("infoWindowShown", true); return null;
            case "hide": props.put("infoWindowShown", false); return null;
            case "remove":
                props.put("removed", true);
                for (List<Object> kind : owner.shapes.values()) {
                    kind.remove(proxy);
                }
                return null;
            case "hash": return System.identityHashCode(proxy);
            default: return proxy == arg;
        }
    }

    /** A shape starts with what its options hold: getX()/isX() become property x. */
    private void copy(Object options) {
        for (Method m : options.getClass().getMethods()) {
            String n = m.getName();
            int skip = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
            if (skip > 0 && m.getParameterCount() == 0 && m.getDeclaringClass() == options.getClass()) {
                try {
                    Object value = m.invoke(options);
                    props.put(Character.toLowerCase(n.charAt(skip)) + n.substring(skip + 1),
                            value instanceof List ? new ArrayList<>((List<?>) value) : value);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == long.class) return 0L;
        return null;
    }

    @SuppressWarnings("unchecked")
    private void move(IObjectWrapper update, Object callback) {
        CameraPosition next = ((BiFunction<CameraPosition, MapStandIn, CameraPosition>) ObjectWrapper.unwrap(update)).apply(camera, this);
        // The zoom is clamped only to the fixed MinZoomLevel and MaxZoomLevel that newMap stored
        // (2 and 21), not to zoom preferences or to the limits of the area and map type, as the
        // real map does.
        float zoom = Math.max((Float) props.get("MinZoomLevel"), Math.min((Float) props.get("MaxZoomLevel"), next.zoom));
        next = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        boolean moved = !next.equals(camera);
        camera = next;
        MAIN.post(() -> {
            if (moved) {
                fire("OnCameraMoveStartedListener", GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                fire("OnCameraMoveListener");
                fire("OnCameraChangeListener", camera);
            }
            if (callback != null) {
                call(callback, "zzc");
            }
            if (moved) {
                fire("OnCameraIdleListener");
            }
        });
    }

    /** The map's size in pixels: its view's, or the screen's before layout. */
    int width() {
        View v = view.get();
        return v != null && v.getWidth() > 0 ? v.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    int height() {
        View v = view.get();
        return v != null && v.getHeight() > 0 ? v.getHeight() : Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    private double scale() {
        return TILE_DP * Resources.getSystem().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    private static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng at(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    Point toScreen(LatLng p) {
        double s = scale();
        return new Point((int) Math.round(width() / 2.0 + (x(p) - x(camera.target)) * s),
                (int) Math.round(height() / 2.0 + (y(p) - y(camera.target)) * s));
    }

    LatLng fromScreen(double px, double py, boolean clamp) {
        double s = scale();
        double x = x(camera.target) + (px - width() / 2.0) / s;
        double y = y(camera.target) + (py - height() / 2.0) / s;
        return clamp ? at(Math.max(0, Math.min(0.99999, x)), Math.max(0, Math.min(1, y))) : at(x, y);
    }

    private Object projection(String name, Object[] args) {
        switch (name) {
            case "toScreenLocation": return ObjectWrapper.wrap(toScreen((LatLng) args[0]));
            case "fromScreenLocation":
                Point p = (Point) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                return fromScreen(p.x, p.y, false);
            case "getVisibleRegion":
                LatLng nearLeft = fromScreen(0, height(), true), farRight = fromScreen(width(), 0, true);
                return new VisibleRegion(nearLeft, fromScreen(width(), height(), true), fromScreen(0, 0, true), farRight,
                        new LatLngBounds(nearLeft, farRight));
            default: return null;
        }
    }

    /** The camera that shows bounds whole in w x h pixels less padding on each side. */
    CameraPosition fit(LatLngBounds bounds, int w, int h, int padding) {
        if (w - 2 * padding <= 0 || h - 2 * padding <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        double dx = x(bounds.northeast) - x(bounds.southwest);
        dx = dx < 0 ? dx + 1 : dx;
        double dy = y(bounds.southwest) - y(bounds.northeast);
        double fit = Math.min((w - 2 * padding) / Math.max(dx, 1e-9), (h - 2 * padding) / Math.max(dy, 1e-9));
        float zoom = (float) (Math.log(fit / (TILE_DP * Resources.getSystem().getDisplayMetrics().density)) / Math.log(2));
        return new CameraPosition(at(x(bounds.southwest) + dx / 2, (y(bounds.southwest) + y(bounds.northeast)) / 2), zoom, 0f, 0f);
    }

    /** Makes CameraUpdateFactory and BitmapDescriptorFactory work, as MapsInitializer does with Play services. */
    static void install() {
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(MapStandIn.class.getClassLoader(),
                new Class<?>[] {ICameraUpdateFactoryDelegate.class}, (p, m, a) -> cameraUpdate(m.getName(), a)));
        // A bitmap descriptor keeps what it was made from: a resource id, a bitmap, a hue, a file name.
        BitmapDescriptorFactory.zza((zzi) Proxy.newProxyInstance(MapStandIn.class.getClassLoader(),
                new Class<?>[] {zzi.class}, (p, m, a) -> ObjectWrapper.wrap(a == null ? "defaultMarker" : a[0])));
    }

    /** The camera updates that CameraUpdateFactory hands out: each a change of the camera on a map. */
    static Object cameraUpdate(String name, Object[] a) {
        BiFunction<CameraPosition, MapStandIn, CameraPosition> f;
        switch (name) {
            case "newCameraPosition": f = (c, m) -> (CameraPosition) a[0]; break;
            case "newLatLng": f = (c, m) -> new CameraPosition((LatLng) a[0], c.zoom, c.tilt, c.bearing); break;
            case "newLatLngZoom": f = (c, m) -> new CameraPosition((LatLng) a[0], (Float) a[1], c.tilt, c.bearing); break;
            case "newLatLngBounds": f = (c, m) -> m.fit((LatLngBounds) a[0], m.width(), m.height(), (Integer) a[1]); break;
            case "newLatLngBoundsWithSize": f = (c, m) -> m.fit((LatLngBounds) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3]); break;
            case "scrollBy": f = (c, m) -> new CameraPosition(m.fromScreen(m.width() / 2.0 + (Float) a[0],
                    m.height() / 2.0 + (Float) a[1], false), c.zoom, c.tilt, c.bearing); break;
            // The focus point of zoomByWithFocus is ignored, so the target stays put, unlike the
            // real map, which keeps the focus point fixed on screen.
            case "zoomBy": case "zoomByWithFocus": f = (c, m) -> new CameraPosition(c.target, c.zoom + (Float) a[0], c.tilt, c.bearing); break;
            case "zoomIn": f = (c, m) -> new CameraPosition(c.target, c.zoom + 1, c.tilt, c.bearing); break;
            case "zoomOut": f = (c, m) -> new CameraPosition(c.target, c.zoom - 1, c.tilt, c.bearing); break;
            case "zoomTo": f = (c, m) -> new CameraPosition(c.target, (Float) a[0], c.tilt, c.bearing); break;
            default: return null;
        }
        return ObjectWrapper.wrap(f);
    }
}
