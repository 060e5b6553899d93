// Part of the map stand-in (see MapStandIn): a Robolectric shadow named in src/test/resources/robolectric.properties.
package mapstub;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Stand-in part (see MapStandIn): a MapFragment hands its callbacks one ready stand-in map. */
@Implements(value = MapFragment.class, isInAndroidSdk = false)
public class ShadowMapFragment {
    @RealObject
    private MapFragment fragment;
    private GoogleMap map;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = MapStandIn.newMap(fragment::getView);
        }
        MapStandIn.of(map).ready(callback, map);
    }
}
