/*
 * Receives the map snapshot and only then arms the share icon, so a later tap shares that bitmap
 * with the fragment's share text; each new snapshot replaces the icon's previous listener.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.wherezat;

import android.graphics.Bitmap;

import maps.GoogleMapWrapper;

class ShareMapCallback implements GoogleMapWrapper.SnapshotReadyCallback {
    final WherezatFragment fragment;
    final StringBuilder shareText;
    ShareMapCallback(WherezatFragment fragment, StringBuilder shareText) {
        this.fragment = fragment;
        this.shareText = shareText;
    }

    @Override
    public void onSnapshotReady(Bitmap snapshot) {
        fragment.shareIcon.setOnClickListener(new ShareButtonListener(this, snapshot));
    }
}
