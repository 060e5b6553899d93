/*
 * Draws the live map's vehicle markers and clusters as a subclass of the map utility library's
 * cluster renderer. In the legacy style, each single item's icon is a coloured IconGenerator
 * bubble around a text label. In the other styles, the icon is a status drawable picked from the
 * vehicle's event type, with a tinted label background, and the reusable inflated view is rendered
 * to a bitmap. A cluster is drawn only when a preference allows it, the base renderer agrees and
 * the last zoom reported through onZoomChanged is below the wrapper's cluster zoom limit. Render
 * and zoom events are passed on to an optional listener.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.DeviceType2;
import com.evvivan.smartfleet.utility.DrivingState;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.MapIconStyle;
import com.evvivan.smartfleet.utility.UiUtils;
import com.google.android.gms.maps.model.MarkerOptions;

import maps.GoogleMapWrapper;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

class MarkerRenderer extends DefaultClusterRenderer implements GoogleMapWrapper.ZoomListener {
    /**
     * The generator, label, marker view, arrow and marker text are single instances shared by
     * every marker, so each icon is turned into a bitmap before the next vehicle overwrites their
     * state.
     */
    private final IconGenerator iconGenerator = new IconGenerator(BaseApplication.getAppContext());
    private final TextView label;
    private final GoogleMapWrapper clusterManager;
    private final float clusterZoomLimit;
    /**
     * Stays 0 until the first onZoomChanged call, so until then any cluster zoom limit above 0
     * permits clustering.
     */
    private float currentZoom;
    private final MapIconStyle markerStyle;
    private final View markerView;
    private final TextView markerText;
    private final ImageView arrowView;
    private final RendererListener listener;

    MarkerRenderer(final Context context, final GoogleMapWrapper clusterManager,
            final ClusterManager wrapperClusterManager, RendererListener listener,
            final MapIconStyle markerStyle) {
        super(context, clusterManager.getMap(), wrapperClusterManager);
        this.clusterManager = clusterManager;
        this.listener = listener;
        this.markerStyle = markerStyle;
        // With a minimum size of 2, just two nearby items can already merge into a cluster.
        setMinClusterSize(2);
        // The limit is copied once at construction and compared with currentZoom in
        // shouldRenderAsCluster.
        clusterZoomLimit = clusterManager.getClusterZoomLimit();

        label = new TextView(context);
        final ViewGroup.LayoutParams tvParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(tvParams);
        final Typeface tf = FontLoader.load(FontFace.PROXIMANOVA.getName());
        label.setTypeface(tf);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        final int pxPadLR = UiUtils.dpToPixels(context, 5);
        final int pxPadTB = UiUtils.dpToPixels(context, 3);
        label.setPadding(pxPadLR, pxPadTB, pxPadLR, pxPadTB);
        // The label is the generator's content and is used only by the legacy style in
        // decorateMarker.
        iconGenerator.setContentView(label);

        // Inflated without a parent, so it is never attached to a window; viewToBitmap measures,
        // lays out and draws it by hand.
        markerView = LayoutInflater.from(context).inflate(R.layout.lm_tracking_map_layout, null, false);
        arrowView = (ImageView) markerView.findViewById(R.id.lm_tracking_marker_arrow);
        markerText = (TextView) markerView.findViewById(R.id.lm_tracking_marker_text);
    }

    private BitmapDescriptor createMarkerIcon(final Trackee vehicle, final MarkerType type, final int backgroundID) {
        // Builds a drawable name, for example "lm_ic_gpstracking_vehicles_nondir" for a tracking
        // non-asset vehicle with the arrow setting off, or "lm_ic_gpstracking_vehicles" with it
        // on; only TRACKING icons get the direction choice.
        final String statusIconId = "lm_ic_" + type.getImageResIdentifier();
        final boolean isAsset = vehicle.deviceTypeId == DeviceType2.ASSET_TRACKER.getTypeConstant();

        String markerId = null;
        boolean rotationNeeded = false;

        if (isAsset) {
            markerId = statusIconId + "_assets";
        } else {
            markerId = statusIconId + "_vehicles";
        }

        // The arrow view is shared, so the rotation is reset before drawing; otherwise the
        // previous vehicle's heading would carry over.
        arrowView.setRotation(0);
        if (type == MarkerType.TRACKING) {
            final boolean needDirArrow = AppSettings.getInstance().getBoolean("show.vehicle.direction.arrow",
                    false);
            if (needDirArrow) {
                rotationNeeded = true;
            } else {
                markerId += "_nondir";
            }
        }

        // Looks up the drawable by name at run time; getIdentifier returns 0 when no drawable has
        // that name.
        final int iconResId = BaseApplication.getAppContext().getResources().getIdentifier("drawable/" + markerId,
                null, BaseApplication.getAppContext().getPackageName());
        arrowView.setImageResource(iconResId);
        arrowView.setRotation(0);

        // The cog value is truncated to whole degrees; a null cog leaves the icon upright.
        if (rotationNeeded && vehicle.cog != null) {
            arrowView.setRotation(vehicle.cog.intValue());
        }

        int bgColor = vehicle.parseBgColor();
        int textColor = vehicle.parseColor();

        markerText.setTextColor(textColor);
        markerText.setBackgroundResource(backgroundID);

        final Drawable drawable = markerText.getBackground();
        // Mutating the background means this tint does not leak into the shared state of other
        // drawables loaded from the same resource.
        drawable.mutate();

        // Only shape, gradient and colour drawables are tinted; any other background keeps its own
        // colour.
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(bgColor);
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(bgColor);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(bgColor);
        }

        final AppPreferences appPreferences = AppPreferences.getInstance();
        // This follows the same preference rule as MarkerItem.getTitle: a value of 1 with a named
        // vehicle shows the display name, and anything else shows trackeeName.
        int titleCode = appPreferences.getInt("LIVE_MAP_INFO_WINDOW_TITLE", 0);
        if (titleCode == 1 && !vehicle.hasNoName()) {
            markerText.setText(vehicle.getDisplayName());
        } else {
            markerText.setText(vehicle.trackeeName);
        }

        // GONE, unlike INVISIBLE, removes the text from measurement, so an ICON_ONLY bitmap is
        // sized to the icon alone.
        if (markerStyle == MapIconStyle.ICON_ONLY) {
            markerText.setVisibility(View.GONE);
        } else {
            markerText.setVisibility(View.VISIBLE);
        }

        final Bitmap viewBitmap = viewToBitmap(markerView);
        return BitmapDescriptorFactory.fromBitmap(viewBitmap);
    }

    private BitmapDescriptor createStatusIcon(final Trackee vehicle) {
        final String eventType = vehicle.eventType;
        // The switch calls hashCode on the string, so eventType must not be null.
        switch (eventType) {
        case "TRIP_END_MESSAGE":
        case "ASSET_TRIP_END_Q":
            return createMarkerIcon(vehicle, MarkerType.IGNITION_OFF, R.drawable.lm_ignition_bg);
        case "TRIP_START_MESSAGE":
            return createMarkerIcon(vehicle, MarkerType.IGNITION_ON, R.drawable.lm_tracking_bg);
        case "MOVING":
            // A MOVING event whose name matches "GPS Tracking" in any letter case is plain
            // tracking; any other moving event is shown as an alert.
            return "GPS Tracking".equalsIgnoreCase(vehicle.eventName) ?
                    createMarkerIcon(vehicle, MarkerType.TRACKING, R.drawable.lm_tracking_bg) :
                    createMarkerIcon(vehicle, MarkerType.ALERT, R.drawable.lm_alert_bg);
        case "IDLING":
        case "IDLING_ENDED":
        case "IDLING_MESSAGE":
        case "IDLING_STARTED":
            return createMarkerIcon(vehicle, MarkerType.IDLING, R.drawable.lm_idling_bg);
        case "GPS_MESSAGE":
            // Trip state ids are compared with DrivingState ordinals, so that enum's declaration
            // order must match the ids in the vehicle data; any unmatched state draws as tracking.
            if (vehicle.tripStateId == DrivingState.IGNITION_OFF.ordinal()) {
                return createMarkerIcon(vehicle, MarkerType.IGNITION_OFF, R.drawable.lm_ignition_bg);
            } else if (vehicle.tripStateId == DrivingState.IDLING.ordinal()) {
                return createMarkerIcon(vehicle, MarkerType.IDLING, R.drawable.lm_idling_bg);
            } else if (vehicle.tripStateId == DrivingState.OVER_SPEEDING.ordinal()) {
                return createMarkerIcon(vehicle, MarkerType.ALERT, R.drawable.lm_alert_bg);
            } else {
                return createMarkerIcon(vehicle, MarkerType.TRACKING, R.drawable.lm_tracking_bg);
            }
        default:
            // Any event type not listed above gets the alert icon.
            return createMarkerIcon(vehicle, MarkerType.ALERT, R.drawable.lm_alert_bg);
        }
    }

    public static Bitmap viewToBitmap(final View view) {
        // UNSPECIFIED lets the view take its natural size; a zero width or height would make
        // createBitmap throw IllegalArgumentException.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int width = view.getMeasuredWidth();
        final int height = view.getMeasuredHeight();
        final Bitmap canvasBackedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(canvasBackedImage);
        // Layout has to follow measure and come before draw, or the children would be drawn at
        // unset positions.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(c);
        return canvasBackedImage;
    }

    @Override
    protected void onBeforeClusterItemRendered(final ClusterItem item, final MarkerOptions markerOptions) {
        // The cast assumes every item given to this renderer is a MarkerItem.
        decorateMarker((MarkerItem) item, markerOptions);
    }

    @Override
    protected void onClusterItemRendered(final ClusterItem clusterItem, final Marker marker) {
        updateInfoWindow((MarkerItem) clusterItem, marker);
    }

    @Override
    protected void onClusterRendered(final Cluster cluster, final Marker marker) {
        // The base handling runs first, so the listener gets a marker that the default renderer
        // has already set up.
        super.onClusterRendered(cluster, marker);
        if (listener != null) {
            listener.onClusterUpdated(cluster, marker);
        }
    }

    @Override
    protected boolean shouldRenderAsCluster(final Cluster cluster) {
        final AppPreferences appPreferences = AppPreferences.getInstance();
        // Clustering is on when the preference has never been stored.
        if (!appPreferences
                .getBoolean("LIVE_MAP_CLUSTER_ENABLED", true)) {
            return false;
        }

        if (!super.shouldRenderAsCluster(cluster)) {
            return false;
        }

        // Clusters are only shown while zoomed out below the limit
        if (!(currentZoom < clusterZoomLimit)) {
            return false;
        }

        return true;
    }

    @Override
    public void onZoomChanged() {
        // Stores the camera zoom for shouldRenderAsCluster before notifying the listener.
        currentZoom = clusterManager.getCameraState().zoom;
        if (listener != null) {
            listener.onZoomChanged();
        }
    }

    protected void decorateMarker(final MarkerItem item, final MarkerOptions markerOptions) {
        // The legacy style tints the bubble with the vehicle's background colour and sets the
        // label's text and colour before making the bitmap; other styles use status icons.
        if (markerStyle == MapIconStyle.LEGACY) {
            iconGenerator.setColor(item.getVehicle().parseBgColor());

            final AppPreferences appPreferences = AppPreferences.getInstance();
            int titleCode = appPreferences.getInt("LIVE_MAP_INFO_WINDOW_TITLE", 0);

            if (titleCode == 1 && !item.getVehicle().hasNoName()) {
                label.setText(item.getVehicle().getDisplayName());
            } else {
                label.setText(item.getVehicle().trackeeName);
            }
            label.setTextColor(item.getVehicle().parseColor());
            final Bitmap makeIcon = iconGenerator.makeIcon();
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(makeIcon));
        } else {
            // The anchor (0.01, 1.0) puts the map point at the icon's bottom-left corner instead
            // of the default bottom centre.
            markerOptions.icon(createStatusIcon(item.getVehicle())).anchor(0.01f, 1.0f);
        }
    }

    protected void updateInfoWindow(final MarkerItem clusterItem, final Marker marker) {
        // Calls the base method directly, because onClusterItemRendered in this class routes here.
        super.onClusterItemRendered(clusterItem, marker);
        if (listener != null) {
            listener.onInfoWindowUpdated(clusterItem, marker);
        }
    }

    /**
     * Each identifier is the middle part of the drawable name that createMarkerIcon builds.
     */
    private enum MarkerType {
        IGNITION_ON("ignitionon"),
        TRACKING("gpstracking"),
        IDLING("idling"),
        ALERT("alerts"),
        IGNITION_OFF("ignitionoff");

        private final String imageResIdentifier;

        MarkerType(final String imageResIdentifier) {
            this.imageResIdentifier = imageResIdentifier;
        }

        public String getImageResIdentifier() {
            return imageResIdentifier;
        }
    }

    /**
     * Receives zoom changes and freshly rendered cluster and single-item markers; when no listener
     * is given, these events are dropped.
     */
    public interface RendererListener {
        void onZoomChanged();

        void onClusterUpdated(Cluster cluster, Marker marker);

        void onInfoWindowUpdated(MarkerItem clusterItem, Marker marker);
    }
}
