package maps;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.UiSettings;
import com.evvivan.smartfleet.ui.widget.MyMap;

import android.view.View;

/**
 * The app's wrapper around a GoogleMap: one place to register the camera listeners as a group,
 * and the zoom limit below which markers may group into clusters.
 */
public class GoogleMapWrapper {

    private final GoogleMap map;
    private final MyMap view;
    private MapEventListener eventListener;

    public GoogleMapWrapper(GoogleMap map) {
        this(map, null);
    }

    /** The map of a MyMap view, which reports the touches on it to setOnMapTouchListener. */
    public GoogleMapWrapper(GoogleMap map, MyMap view) {
        this.map = map;
        this.view = view;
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
        map.setOnCameraMoveStartedListener(listener);
    }

    public void animateCamera(CameraUpdate update) {
        map.animateCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        map.moveCamera(update);
    }

    public void clear() {
        map.clear();
    }

    public Polyline addPolyline(PolylineOptions options) {
        return map.addPolyline(options);
    }

    public UiSettings getUiSettings() {
        return map.getUiSettings();
    }

    public void setMapType(int type) {
        map.setMapType(type);
    }

    public boolean setMapStyle(MapStyleOptions style) {
        return map.setMapStyle(style);
    }

    public void setTrafficEnabled(boolean enabled) {
        map.setTrafficEnabled(enabled);
    }

    public void setBuildingsEnabled(boolean enabled) {
        map.setBuildingsEnabled(enabled);
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        map.setOnMarkerClickListener(listener);
    }

    /**
     * A tap goes first to the listener's onMarkerOtherTap, when it is a MarkerTapListener; unless
     * that consumes it, onMarkerClick handles it in place of the map's own info window.
     */
    public void setOnMarkerClickListener(final MarkerClickListener listener) {
        map.setOnMarkerClickListener(listener == null ? null : marker -> {
            if (listener instanceof MarkerTapListener && ((MarkerTapListener) listener).onMarkerOtherTap(marker)) {
                return true;
            }
            listener.onMarkerClick(marker);
            return true;
        });
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        map.setOnMapClickListener(listener);
    }

    public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
        map.setOnInfoWindowClickListener(listener);
    }

    public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
        map.setInfoWindowAdapter(adapter);
    }

    public void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener listener) {
        map.setOnCameraMoveStartedListener(listener);
    }

    public void setOnCameraMoveListener(GoogleMap.OnCameraMoveListener listener) {
        map.setOnCameraMoveListener(listener);
    }

    public void setOnMapLoadedListener(GoogleMap.OnMapLoadedCallback listener) {
        map.setOnMapLoadedCallback(listener);
    }

    /** Touches reach the listener only for a map that came from a MyMap view. */
    public void setOnMapTouchListener(MyMap.OnMovedListener listener) {
        if (view != null) {
            view.setOnMovedListener(listener);
        }
    }

    public void snapshot(GoogleMap.SnapshotReadyCallback callback) {
        map.snapshot(callback);
    }

    public void takeSnapshot(GoogleMap.SnapshotReadyCallback callback) {
        map.snapshot(callback);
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

    /**
     * Camera idle, camera move (onCameraChanged) and move started (onStateChanged with the
     * reason); a listener overrides the ones it needs.
     */
    public interface MapCameraListener extends GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener,
            GoogleMap.OnCameraMoveStartedListener {
        @Override
        default void onCameraIdle() {
        }

        @Override
        default void onCameraMove() {
            onCameraChanged();
        }

        @Override
        default void onCameraMoveStarted(int reason) {
            onStateChanged(reason);
        }

        default void onCameraChanged() {
        }

        default void onStateChanged(int reason) {
        }
    }

    public interface CameraMoveStartedListener extends GoogleMap.OnCameraMoveStartedListener {
    }

    /** A long press on the map; listeners that only need the registration keep the no-op. */
    public interface MapLongClickListener extends GoogleMap.OnMapLongClickListener {
        @Override
        default void onMapLongClick(LatLng latLng) {
        }
    }

    /**
     * A tap on the map, and a marker's info window (or only its contents); null from the window
     * builders keeps the map's default window.
     */
    public interface MapClickListener extends GoogleMap.OnMapClickListener, GoogleMap.InfoWindowAdapter {
        @Override
        default void onMapClick(LatLng latLng) {
        }

        @Override
        default View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        default View getInfoContents(Marker marker) {
            return null;
        }
    }

    /** Handles a marker tap itself (see setOnMarkerClickListener). */
    public interface MarkerClickListener {
        void onMarkerClick(Marker marker);
    }

    /** Sees a marker tap before MarkerClickListener; true consumes it. */
    public interface MarkerTapListener {
        boolean onMarkerOtherTap(Marker marker);
    }

    public interface OnMarkerClickListener extends GoogleMap.OnMarkerClickListener {
    }

    public interface MapReadyCallback extends GoogleMap.OnMarkerClickListener {
    }

    public interface MapReadyListener extends GoogleMap.OnMarkerClickListener {
    }

    public interface MapLoadedListener extends GoogleMap.OnMapLoadedCallback {
        @Override
        default void onMapLoaded() {
        }
    }

    public interface MapInfoWindowAdapter extends GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {
    }

    /** A marker's info window, and its closing (onInfoWindowClosed). */
    public interface MapInfoWindowListener extends GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowCloseListener {
        @Override
        default void onInfoWindowClose(Marker marker) {
            onInfoWindowClosed(marker);
        }

        default void onInfoWindowClosed(Marker marker) {
        }
    }

    public interface SnapshotListener extends GoogleMap.SnapshotReadyCallback {
    }

    public interface SnapshotReadyCallback extends GoogleMap.SnapshotReadyCallback {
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
