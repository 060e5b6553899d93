// Part of the map stand-in (see MapStandIn): a Robolectric shadow named in src/test/resources/robolectric.properties.
package mapstub;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

/** Stand-in part (see MapStandIn): a MapView shows an empty surface and hands its callbacks one ready stand-in map. */
@Implements(value = MapView.class, isInAndroidSdk = false)
public class ShadowMapView extends ShadowViewGroup {
    @RealObject
    private MapView view;
    private GoogleMap map;

    /** In place of Play services' map or its "unavailable" message: the map's surface, which fills the view and draws nothing. */
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        if (view.getChildCount() == 0) {
            view.addView(new View(view.getContext()), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = MapStandIn.newMap(() -> view);
        }
        MapStandIn.of(map).ready(callback, map);
    }

    /** The map this view handed out, null before. */
    public GoogleMap map() {
        return map;
    }
}
