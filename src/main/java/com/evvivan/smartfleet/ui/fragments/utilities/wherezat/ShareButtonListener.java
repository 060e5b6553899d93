/*
 * Handles a tap on the share icon once a map snapshot exists. It frames the user's position and
 * the vehicle together on the map, then after a one-second delay hands the stored snapshot and the
 * share text to the fragment's share intent.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.wherezat;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

class ShareButtonListener implements View.OnClickListener {
    final ShareMapCallback callback;
    final Bitmap bitmap;
    ShareButtonListener(ShareMapCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void onClick(View v) {
        if (callback.fragment.getActivity() == null) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng latLng =
                new LatLng(callback.fragment.currentLocation.getLatitude(), callback.fragment.currentLocation.getLongitude());
        builder.include(latLng).include(callback.fragment.destinationLatLng);
        LatLngBounds bounds = builder.build();
        callback.fragment.animateToBounds(callback.fragment.googleMap, bounds);
        // The one-second delay gives the camera animation time to run before the chooser opens;
        // the bitmap shared is still the earlier snapshot, not a new capture.
        new Handler().postDelayed(new ShareDelayRunnable(this),
                1000);
    }
}
