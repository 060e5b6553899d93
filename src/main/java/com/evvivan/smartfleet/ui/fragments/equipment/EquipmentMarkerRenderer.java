/*
 * Draws equipment and cluster markers for the map-utils clustering library. It inflates one marker
 * layout, fills in its image and count, and snapshots it to a bitmap icon. That single inflated
 * view is shared by every icon build, so each build resets the image and the count's visibility
 * before drawing. Clustering needs at least two items and is turned off once the camera reaches
 * the map's maximum zoom, as recorded in onCameraIdle. Rendered markers, clusters and camera stops
 * are reported to an optional EquipmentMarkerListener.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentLocation;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Extends the {@link DefaultClusterRenderer} to provide rendering customization for equipment markers.
 */
class EquipmentMarkerRenderer extends DefaultClusterRenderer<ClusterItem> implements GoogleMap.OnCameraIdleListener{

    /**
     * Holds the map itself despite its name; onCameraIdle reads the current zoom from it.
     */
    private final GoogleMap clusterManager;
    private final EquipmentMarkerListener listener;
    /**
     * The map's maximum zoom, read once at construction; clusters render only below it.
     */
    private final float clusterZoomThreshold;
    /**
     * Zero until the first onCameraIdle, so clustering is allowed until then.
     */
    private float currentZoom;

    /**
     * Inflated once with no parent and reused for every icon; its image and count views are
     * overwritten on each build.
     */
    private final View markerView;
    private final ImageView markerImage;
    private final TextView markerCountText;

    EquipmentMarkerRenderer(Context context, GoogleMap map, ClusterManager<ClusterItem> clusterManager, EquipmentMarkerListener listener) {
        super(context, map, clusterManager);
        this.clusterManager = map;
        this.listener = listener;
        // The base cluster check compares the cluster size against this, so groups of two or more
        // items may render as a cluster.
        setMinClusterSize(2);
        clusterZoomThreshold = map.getMaxZoomLevel();

        markerView = LayoutInflater.from(context).inflate(R.layout.equipment_map_marker, null, false);
        markerImage = markerView.findViewById(R.id.eq_marker_image);
        markerCountText = markerView.findViewById(R.id.eq_marker_count_textview);
    }

    /**
     * Creates the cluster descriptor.
     */
    private BitmapDescriptor createClusterDescriptor(Cluster<ClusterItem> cluster) {
        // Cluster icons always show the count, for example 5 for a five-item cluster, because an
        // equipment icon built earlier may have hidden the count view.
        markerImage.setImageResource(R.drawable.et_map_cluster_ic);
        markerCountText.setVisibility(View.VISIBLE);
        markerCountText.setText(String.valueOf(cluster.getSize()));
        return BitmapDescriptorFactory.fromBitmap(viewToBitmap(markerView));
    }

    public static Bitmap viewToBitmap(View view){
            // Measuring with UNSPECIFIED lets the layout take its wrap size, which then sets the
            // bitmap size; a view that measures 0 wide or tall makes createBitmap throw.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Layout must run after measure and before draw, or the child views have no bounds to
            // draw into.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(canvas);

        return bitmap;
    }

    /**
     * Before cluster item is rendered.
     */
    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
        // Every single item is cast to EquipmentClusterItem; any other ClusterItem type makes this
        // throw ClassCastException.
        setEquipmentMarkerOptions((EquipmentClusterItem) item, markerOptions);
    }

    /**
     * Before cluster is rendered.
     */
    @Override
    protected void onBeforeClusterRendered(Cluster cluster, MarkerOptions markerOptions) {
        // An anchor of 0.37, 0 places the map point 37% across the icon's top edge, matching
        // equipment markers.
        markerOptions.icon(createClusterDescriptor(cluster)).anchor(0.37f, 0f);
    }

    /**
     * Cluster item is rendered.
     */
    @Override
    protected void onClusterItemRendered(ClusterItem item, Marker marker) {
        onEquipmentRendered((EquipmentClusterItem) item, marker);
    }

    /**
     * Cluster is rendered on map.
     */
    @Override
    protected void onClusterRendered(Cluster cluster, Marker marker) {
        super.onClusterRendered(cluster, marker);

        if (listener != null) {
            listener.onClusterRendered(cluster, marker);
        }
    }

    /**
     * Cluster size has changed.
     */
    @Override
    protected void onClusterUpdated(Cluster cluster, Marker marker) {
        // Keeps the existing marker and only swaps its icon, so the number shown follows the new
        // size.
        marker.setIcon(createClusterDescriptor(cluster));
    }

    /**
     * Whether or not the cluster should be rendered as the group of markers or not.
     */
    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // With a maximum zoom of 21, a two-item cluster stays grouped at camera zoom 20 and splits
        // into separate markers at 21.
        return super.shouldRenderAsCluster(cluster) && currentZoom < clusterZoomThreshold;
    }

    /**
     * Camera of the map has changed now.
     */
    @Override
    public void onCameraIdle() {
        // Stores the zoom that shouldRenderAsCluster reads on the next render, then lets the
        // listener react.
        this.currentZoom = clusterManager.getCameraPosition().zoom;
        if (listener != null) {
            listener.onCameraChanged();
        }
    }

    /**
     * get marker descriptor based on equipment state.
     */
    public BitmapDescriptor getEquipmentDescriptor(EquipmentLocation equipment) {
        // Stale equipment uses the trailer icon and other equipment the dropped-location icon; a
        // count of 0 or less hides the number.
        if(equipment.isStale()) {
            markerImage.setImageResource(R.drawable.et_map_trailer_ic);
        } else {
            markerImage.setImageResource(R.drawable.et_map_dropped_loc_ic);
        }
        if(equipment.getEquipmentCount() > 0) {
            markerCountText.setVisibility(View.VISIBLE);
            markerCountText.setText(String.valueOf(equipment.getEquipmentCount()));
        } else {
            markerCountText.setVisibility(View.GONE);
        }

        return BitmapDescriptorFactory.fromBitmap(viewToBitmap(markerView));
    }

    /**
     * get marker descriptor based on equipment state(Selected).
     */
    public BitmapDescriptor getSelectedEquipmentDescriptor(EquipmentLocation equipment) {
        // Makes the same icon and count choices as getEquipmentDescriptor, but with the selected
        // drawables.
        if(equipment.isStale()) {
            markerImage.setImageResource(R.drawable.et_map_trailer_ic_selected);
        } else {
            markerImage.setImageResource(R.drawable.et_map_dropped_loc_ic_selected);
        }
        if(equipment.getEquipmentCount() > 0) {
            markerCountText.setVisibility(View.VISIBLE);
            markerCountText.setText(String.valueOf(equipment.getEquipmentCount()));
        } else {
            markerCountText.setVisibility(View.GONE);
        }

        return BitmapDescriptorFactory.fromBitmap(viewToBitmap(markerView));
    }

    /**
     * Sets the equipment icon and anchor on the marker options.
     * @param item the cluster item.
     * @param markerOptions the marker options.
     */
    protected void setEquipmentMarkerOptions(EquipmentClusterItem item, MarkerOptions markerOptions) {
        markerOptions.icon(getEquipmentDescriptor(item.getEquipment())).anchor(0.37f, 0f);
    }

    protected void onEquipmentRendered(EquipmentClusterItem clusterItem, Marker marker) {
        // Runs the base rendered step first, then passes the item and its marker to the listener.
        super.onClusterItemRendered(clusterItem, marker);

        if (listener != null) {
            listener.onEquipmentMarkerRendered(clusterItem, marker);
        }
    }

    public interface EquipmentMarkerListener {
        void onEquipmentMarkerRendered(EquipmentClusterItem item, Marker marker);
        void onClusterRendered(Cluster<ClusterItem>cluster, Marker marker);
        void onCameraChanged();
    }
}
