package maps;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The app's wrapper around a GoogleMap: one place to register the camera listeners as a group,
 * and the zoom limit below which markers may group into clusters.
 */
public class GoogleMapWrapper {

    private final GoogleMap map;
    private MapEventListener eventListener;

    public GoogleMapWrapper(GoogleMap map) {
        this.map = map;
    }

    public GoogleMap getMap() {
        return map;
    }

    /** Clusters show only while the zoom is below this level: every zoom but the map's closest. */
    public float getClusterZoomLimit() {
        return map.getMaxZoomLevel();
    }

    public CameraPosition getCameraState() {
        return map.getCameraPosition();
    }

    public CameraPosition getCameraPosition() {
        return map.getCameraPosition();
    }

    public Marker addMarker(MarkerOptions options) {
        return map.addMarker(options);
    }

    public void animateCamera(CameraUpdate update, final CameraCallback callback) {
        map.animateCamera(update, callback);
    }

    /**
     * Registers the camera idle and move listener, and the move-started one when the same object
     * is one; null detaches all three.
     */
    public void setCameraListener(MapCameraListener listener) {
        map.setOnCameraIdleListener(listener);
        map.setOnCameraMoveListener(listener);
        if (listener == null || listener instanceof CameraMoveStartedListener) {
            map.setOnCameraMoveStartedListener((CameraMoveStartedListener) listener);
        }
    }

    public void setLongClickListener(MapLongClickListener listener) {
        map.setOnMapLongClickListener(listener);
    }

    public void setEventListener(MapEventListener listener) {
        this.eventListener = listener;
    }

    public MapEventListener getEventListener() {
        return eventListener;
    }

    public void setLocationSource(LocationSource source) {
        map.setLocationSource(source);
    }

    @SuppressWarnings("MissingPermission")
    public void setMyLocationEnabled(boolean enabled) {
        map.setMyLocationEnabled(enabled);
    }

    /** Camera idle and camera move. */
    public interface MapCameraListener extends GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener {
    }

    public interface CameraMoveStartedListener extends GoogleMap.OnCameraMoveStartedListener {
    }

    /** A long press on the map; listeners that only need the registration keep the no-op. */
    public interface MapLongClickListener extends GoogleMap.OnMapLongClickListener {
        @Override
        default void onMapLongClick(LatLng latLng) {
        }
    }

    /** Builds a marker's info window (or only its contents). */
    public interface MapClickListener extends GoogleMap.InfoWindowAdapter {
    }

    public interface CameraCallback extends GoogleMap.CancelableCallback {
    }

    /**
     * Told when the zoom may have changed. A cluster renderer that is one hears it from its
     * ClusterManager, which passes camera idle to a renderer that listens for it.
     */
    public interface ZoomListener extends GoogleMap.OnCameraIdleListener {
        void onZoomChanged();

        @Override
        default void onCameraIdle() {
            onZoomChanged();
        }
    }
}
