/*
 * Drives two parts of the live map legend: a popup that explains the icons for vehicles and, when
 * the assets view setting is on, for assets, and an inline temperature colour scale. bindViews
 * must run first, because the hide, update and click methods all work on the views it stores. The
 * popup is built once and reused until dismissPopup drops it, while its layout and item lists are
 * rebuilt on every showing so that setting changes take effect. updateTempLegend uses settings and
 * the stored map layer to decide whether the scale is shown, and relabels it in the chosen unit.
 * Tapping the legend card toggles its expanded part.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;

import java.util.ArrayList;

/**
 * Map legend.
 */
class LiveMapLegend implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Icon rows for the vehicle tab, cleared and refilled on every showLegendPopup call and handed
     * to the adapter by reference when that tab is checked.
     */
    private final ArrayList vehicleLegendItems = new ArrayList();
    /**
     * Icon rows for the asset tab, which can only be selected while the tab group is visible.
     */
    private final ArrayList assetLegendItems = new ArrayList();
    private View tempLegendContainer;
    private View collapsedLayerLegend;
    private View expandedLayerLegend;
    private PopupWindow popup;
    private TextView layerLegendText;
    /**
     * Labels for the eleven stops of the temperature scale, named by their Celsius value;
     * setTemperatureScale writes either that value or its Fahrenheit equivalent.
     */
    private TextView tempNeg40;
    private TextView tempNeg30;
    private TextView tempNeg25;
    private TextView tempNeg20;
    private TextView tempNeg10;
    private TextView tempZero;
    private TextView tempTen;
    private TextView tempTwenty;
    private TextView tempTwentyFive;
    private TextView tempThirty;
    private TextView tempForty;

    /**
     * Looks up and stores the legend views under the given root. Only the card container gets this
     * object as its click listener, so onClick reacts to that one view.
     */
    void bindViews(final View view) {
        tempLegendContainer = view.findViewById(R.id.lm_temp_legend_container);
        collapsedLayerLegend = view.findViewById(R.id.lm_layer_legend_collapsed);
        expandedLayerLegend = view.findViewById(R.id.lm_layer_legend_expanded);
        layerLegendText = (TextView) view.findViewById(R.id.lm_layer_legend_expanded_text);
        tempNeg40 = (TextView) view.findViewById(R.id.lm_tep_scale_val_negative_forty);
        tempNeg30 = (TextView) view.findViewById(R.id.lm_tep_scale_val_negative_thirty);
        tempNeg25 = (TextView) view.findViewById(R.id.lm_tep_scale_val_negative_twenty_five);
        tempNeg20 = (TextView) view.findViewById(R.id.lm_tep_scale_val_negative_twenty);
        tempNeg10 = (TextView) view.findViewById(R.id.lm_tep_scale_val_negative_ten);
        tempZero = (TextView) view.findViewById(R.id.lm_tep_scale_val_zero);
        tempTen = (TextView) view.findViewById(R.id.lm_tep_scale_val_ten);
        tempTwenty = (TextView) view.findViewById(R.id.lm_tep_scale_val_twenty);
        tempTwentyFive = (TextView) view.findViewById(R.id.lm_tep_scale_val_twenty_five);
        tempThirty = (TextView) view.findViewById(R.id.lm_tep_scale_val_thirty);
        tempForty = (TextView) view.findViewById(R.id.lm_tep_scale_val_forty);

        view.findViewById(R.id.lm_layer_legend_card_container).setOnClickListener(this);
    }

    /**
     * Creates the popup on first use and keeps it, so the size, animation and touch options are
     * applied only once and later calls just replace its content view. Each call rebuilds both
     * item lists, inflates a new layout and centres the popup over the window that holds
     * targetView.
     */
    void showLegendPopup(final Activity activity, final View targetView) {
        if (popup == null) {
            popup = new PopupWindow(activity);
            popup.setAnimationStyle(R.style.PopupAnimation);
            popup.setWidth(UiUtils.dpToPx(300));
            // Colour value 0 is fully transparent, so only the inflated layout is drawn.
            popup.setBackgroundDrawable(new ColorDrawable(0));
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.setClippingEnabled(false);
            popup.setTouchable(true);
            popup.setElevation(UiUtils.dpToPx(12));
        }

        // Rebuilt on each show so a change to the direction-arrow setting takes effect. A true
        // value selects the directional GPS Tracking icon; false or an unset value selects the
        // non-directional one.
        vehicleLegendItems.clear();
        vehicleLegendItems.add(new LegendAdapter.LegendItem(R.drawable.lm_ic_ignitionon_vehicles, "Ignition On"));
        vehicleLegendItems.add(new LegendAdapter.LegendItem(R.drawable.lm_ic_ignitionoff_vehicles, "Ignition Off"));

        if (SettingsCache.getInstance().getBoolean("show.vehicle.direction.arrow", false)) {
            vehicleLegendItems.add(
                    new LegendAdapter.LegendItem(R.drawable.lm_ic_gpstracking_vehicles, "GPS Tracking"));
        } else {
            vehicleLegendItems.add(
                    new LegendAdapter.LegendItem(R.drawable.lm_ic_gpstracking_vehicles_nondir, "GPS Tracking"));
        }

        vehicleLegendItems.add(new LegendAdapter.LegendItem(R.drawable.lm_ic_idling_vehicles, "Idling"));
        vehicleLegendItems.add(new LegendAdapter.LegendItem(R.drawable.lm_ic_alerts_vehicles, "Alerts"));

        // The asset list has four rows where the vehicle list has five, because it has no Idling
        // entry.
        assetLegendItems.clear();
        assetLegendItems.add(new LegendAdapter.LegendItem(R.drawable.lm_ic_ignitionon_assets, "Asset Trip Start"));
        assetLegendItems.add(new LegendAdapter.LegendItem(R.drawable.lm_ic_ignitionoff_assets, "Asset Trip End"));

        if (SettingsCache.getInstance().getBoolean("show.vehicle.direction.arrow", false)) {
            assetLegendItems.add(
                    new LegendAdapter.LegendItem(R.drawable.lm_ic_gpstracking_assets, "GPS Tracking"));
        } else {
            assetLegendItems.add(
                    new LegendAdapter.LegendItem(R.drawable.lm_ic_gpstracking_assets_nondir, "GPS Tracking"));
        }

        assetLegendItems.add(new LegendAdapter.LegendItem(R.drawable.lm_ic_alerts_assets, "Alerts"));

        final View contentView =
                LayoutInflater.from(activity).inflate(R.layout.lm_activity_legend_prompt, null, false);
        contentView.findViewById(R.id.lm_legends_activity_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Only hides the popup; the field still holds it, so the next show reuses
                        // the same instance. dismissPopup is the path that drops it.
                        popup.dismiss();
                    }
                });

        RadioGroup group = (RadioGroup) contentView.findViewById(R.id.lm_legends_activity_group);
        ListView listView = (ListView) contentView.findViewById(R.id.lm_legends_activity_list);
        final LegendAdapter legendAdapter = new LegendAdapter();
        listView.setAdapter(legendAdapter);

        // Registered before the vehicle button is checked below, so that check can fill the
        // adapter with the vehicle rows. Any id other than the two tabs leaves the adapter
        // unchanged.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == R.id.lm_legends_vehicle_activity) {
                    legendAdapter.setItems(vehicleLegendItems);
                } else if (checkedId == R.id.lm_legends_asset_activity) {
                    legendAdapter.setItems(assetLegendItems);
                }
            }
        });

        // Without the assets view setting the tabs are hidden, and the vehicle list checked below
        // is the only list shown.
        if (SettingsCache.getInstance().getBoolean("ASSETS_VIEW", false)) {
            group.setVisibility(View.VISIBLE);
        } else {
            group.setVisibility(View.GONE);
        }
        RadioButton rb = (RadioButton) contentView.findViewById(R.id.lm_legends_vehicle_activity);
        rb.setChecked(true);

        popup.setContentView(contentView);
        popup.showAtLocation(targetView, Gravity.CENTER, 0, 0);
        UiUtils.dimBackground(popup);
    }

    // Labels of the temperature color scale, shown in the user's temperature unit
    private void setTemperatureScale(final LegendLayer layer) {
        // A missing temperature setting defaults to Fahrenheit, and any value other than CELSIUS,
        // in any letter case, also takes the Fahrenheit branch.
        if ("CELSIUS".equalsIgnoreCase(SettingsCache.getInstance().
                getString("temperature", "FAHRENHEIT"))) {
            layerLegendText.setText("\u00B0C");
            tempNeg40.setText(Integer.toString(-40));
            tempNeg30.setText(Integer.toString(-30));
            tempNeg25.setText(Integer.toString(-25));
            tempNeg20.setText(Integer.toString(-20));
            tempNeg10.setText(Integer.toString(-10));
            tempZero.setText(Integer.toString(0));
            tempTen.setText(Integer.toString(10));
            tempTwenty.setText(Integer.toString(20));
            tempTwentyFive.setText(Integer.toString(25));
            tempThirty.setText(Integer.toString(30));
            tempForty.setText(Integer.toString(40));
        } else {
            // Each label is its Celsius stop converted as C times 9/5 plus 32, so the positions on
            // the bar stay fixed and only the numbers change. For example -30 gives -54 plus 32 =
            // -22, 25 gives 45 plus 32 = 77, and -40 reads the same in both units.
            layerLegendText.setText("\u00B0F");
            tempNeg40.setText(Integer.toString(-40));
            tempNeg30.setText(Integer.toString(-22));
            tempNeg25.setText(Integer.toString(-13));
            tempNeg20.setText(Integer.toString(-4));
            tempNeg10.setText(Integer.toString(14));
            tempZero.setText(Integer.toString(32));
            tempTen.setText(Integer.toString(50));
            tempTwenty.setText(Integer.toString(68));
            tempTwentyFive.setText(Integer.toString(77));
            tempThirty.setText(Integer.toString(86));
            tempForty.setText(Integer.toString(104));
        }
    }

    void hideExpandedLayerLegend() {
        expandedLayerLegend.setVisibility(View.GONE);
    }

    void hideTempLegend() {
        tempLegendContainer.setVisibility(View.GONE);
    }

    /**
     * Dismisses and forgets the popup so the next showLegendPopup builds a new one; it does
     * nothing when no popup exists.
     */
    void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * Shows the scale only when three checks pass: map overlays are enabled, a non-blank map layer
     * is stored, and that layer maps to a legend layer. A failed check hides the scale and
     * returns. Only the value temp_new maps to TEMPERATURE, so a stored layer with any other name
     * hides it.
     */
    void updateTempLegend() {
        if (!SettingsCache.getInstance().getBoolean("map.overlays", false)) {
            hideTempLegend();
            return;
        }

        // Read from AppPreferences, not SettingsCache, and null when no layer is stored.
        String mapLayer = AppPreferences.getInstance().getString("SETTINGS_MAP_LAYER", null);

        if (Utils.isBlankString(mapLayer)) {
            hideTempLegend();
            return;
        }

        LegendLayer layer = null;
        if ("temp_new".equals(mapLayer)) {
            layer = LegendLayer.TEMPERATURE;
        }

        if (layer == null) {
            hideTempLegend();
            return;
        }

        // The labels are written before the container becomes visible, so it never appears with
        // text in the wrong unit.
        setTemperatureScale(layer);
        tempLegendContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(final View v) {
        // A tap always makes the temperature container visible, even after updateTempLegend has
        // hidden it, and then switches the expanded legend between shown and gone.
        if (v.getId() == R.id.lm_layer_legend_card_container) {
            tempLegendContainer.setVisibility(View.VISIBLE);
            if (expandedLayerLegend.getVisibility() == View.VISIBLE) {
                hideExpandedLayerLegend();
            } else {
                expandedLayerLegend.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position,
            final long id) {
        // Any item tap collapses the expanded legend; position and id are ignored.
        expandedLayerLegend.setVisibility(View.GONE);
    }

    /**
     * Legend layers that a stored map layer can map to; TEMPERATURE is the only one and is chosen
     * for temp_new.
     */
    enum LegendLayer {
        TEMPERATURE,
    }
}
