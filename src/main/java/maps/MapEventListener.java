package maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Map callback of the app's screens: the map arrives already wrapped in a GoogleMapWrapper.
 * Hand the listener to MapView.getMapAsync as it is.
 */
public interface MapEventListener extends OnMapReadyCallback {

    void onMapReady(GoogleMapWrapper map);

    @Override
    default void onMapReady(GoogleMap map) {
        onMapReady(new GoogleMapWrapper(map));
    }
}
