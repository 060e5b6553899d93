// Part of the map stand-in (see MapStandIn): a Robolectric shadow named in src/test/resources/robolectric.properties.
package mapstub;

import android.content.Context;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in part (see MapStandIn): initializing the Maps SDK readies its camera and icon factories. */
@Implements(value = MapsInitializer.class, isInAndroidSdk = false)
public class ShadowMapsInitializer {

    @Implementation
    protected static int initialize(Context context, MapsInitializer.Renderer preferred, OnMapsSdkInitializedCallback callback) {
        MapStandIn.install();
        if (callback != null) {
            callback.onMapsSdkInitialized(MapsInitializer.Renderer.LATEST);
        }
        return 0;
    }
}
