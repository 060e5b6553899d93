/*
 * Abstract base for anything drawn as a map marker. Subclasses supply the name, position, distance
 * and contact data. The base class keeps the marker, the selection and highlight flags, and a
 * direction flag. It orders items by distance and sets the marker icon by state: blue when
 * highlighted, green when selected, red otherwise. setMarker must run before any highlight change.
 */
package com.evvivan.smartfleet.utility.pojo;

import android.graphics.Bitmap;

import com.evvivan.smartfleet.R;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

/**
 * Base class for an item that can be shown on map.
 */
public abstract class MapItem implements Comparable<Object> {

	private Marker marker;
    private boolean selected = false;
    private boolean highlighted = false;

	private Bitmap iconBitmap = null;

	public abstract String getName();

	public abstract String getAddress();

	public abstract String getLandmarkId();

	public abstract double getLatitude();

	public abstract double getLongitude();

	public abstract double getDistanceMeters();

	public abstract String getPhoneNumber();

	public abstract String getIconUrl();

    /**
     * Uses only < and >. For example, 1500 against 2000 gives -1. A NaN distance on either side
     * falls through to 0.
     */
    public int compareDistance(final MapItem another) {

        if (getDistanceMeters() < another.getDistanceMeters()) {
            return -1;
        } else if (getDistanceMeters() > another.getDistanceMeters()) {
            return 1;
        }
        return 0;
    }

    @Override
    public int compareTo(final Object o) {
        // The cast means any non-MapItem argument throws ClassCastException. A null argument fails
        // inside compareDistance.
        return compareDistance((MapItem) o);
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    /**
     * Does nothing until a marker is attached. A highlighted item keeps the blue icon whatever its
     * selection state.
     */
    public void refreshMarker() {
		if (marker == null) {return;}
		if (this.highlighted) {
			setHighlighted(true);
		} else {
			marker.setIcon(BitmapDescriptorFactory.fromResource(selected ? R.drawable.gmap_green_marker : R.drawable.gmap_red_marker));
		}
    }

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	/**
	 * The marker is used without a null check, so setMarker must come first. Turning the highlight
	 * off only restores green for a selected item. An unselected item keeps its current icon until
	 * refreshMarker sets red.
	 */
	public void setHighlighted(boolean highlighted)  {
		if (highlighted) {
			marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.gmap_blue_marker));
			this.highlighted = true;
		} else {
			if (selected) {
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.gmap_green_marker));
			}
			this.highlighted = false;
		}
	}

	/**
	 * Whether the item lies in the user's direction of travel.
	 */
	private boolean inDirection = false;

	public boolean isInDirection() {
		return inDirection;
	}

	public void setInDirection(boolean inDirection) {
		this.inDirection = inDirection;
	}

	/**
	 * getDistance, getId and getPhone forward to the abstract getters with no extra logic.
	 */
	public double getDistance() {
		return getDistanceMeters();
	}

	public String getId() {
		return getLandmarkId();
	}

	public String getPhone() {
		return getPhoneNumber();
	}
}
