// Part of the map stand-in (see MapStandIn): a Robolectric shadow named in src/test/resources/robolectric.properties.
package mapstub;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Stand-in part (see MapStandIn): a SupportMapFragment hands its callbacks one ready stand-in map. */
@Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
public class ShadowSupportMapFragment {
    @RealObject
    private SupportMapFragment fragment;
    private GoogleMap map;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = MapStandIn.newMap(fragment::getView);
        }
        MapStandIn.of(map).ready(callback, map);
    }
}
