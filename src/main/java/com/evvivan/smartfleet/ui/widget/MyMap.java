package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import maps.GoogleMapWrapper;
import maps.MapEventListener;

/**
 * The app's map view: a MapView that reports the user's touches on the map (drags, taps) to one
 * listener, so a screen can stop following the user's location when the map is moved by hand.
 */
public class MyMap extends MapView {

    private OnMovedListener onMovedListener;

    public MyMap(Context context) {
        super(context);
    }

    public MyMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnMovedListener(OnMovedListener listener) {
        this.onMovedListener = listener;
    }

    public void setOnMovedListener(final MapMovedListener listener) {
        setOnMovedListener(listener == null ? null : (OnMovedListener) listener::onMapMoved);
    }

    /** A MapEventListener gets the map wrapped together with this view. */
    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback instanceof MapEventListener) {
            super.getMapAsync(map -> ((MapEventListener) callback).onMapReady(new GoogleMapWrapper(map, this)));
        } else {
            super.getMapAsync(callback);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (onMovedListener != null) {
            onMovedListener.onMapTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    public interface OnMovedListener {
        void onMapTouch(MotionEvent event);
    }

    public interface MapMovedListener {
        void onMapMoved(MotionEvent event);
    }
}
