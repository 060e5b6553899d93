/*
 * Shows one equipment's details on an overview screen: asset name, tracker serial, MAC, battery,
 * make and model, last contact time, address, group, a map thumbnail and a navigate or pair
 * button. onCreate reads the equipment and the showTitle flag from the fragment arguments.
 * onCreateView finds the views and calls initViews, which fills each field in order of preference
 * and falls back to "N/A". The address may be set later, from a reverse geocoding callback posted
 * back to its view. onClick repeats the tests initViews used to label the button.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsAddress;
import app.gps.ReverseGeocoder;

import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.Utils;

public class EquipmentDetailOverviewFragment extends FleetBaseFragment implements View.OnClickListener {

    private TextView addressText;
    private TextView assetName;
    private TextView trackerSerial;
    private TextView macText;
    private TextView makeModel;
    private TextView timeText;
    private TextView pageTitle;
    private TextView groupName;
    private TextView batteryPercent;
    private ImageView batteryImage;

    private ImageView locationImage;
    private View trackerSerialContainer;
    private TextView noBeaconText;
    private View macContainer;
    private TextView navigateButton;
    private EtEquipment equipment;
    /**
     * Set from KEY_EQ_DETAIL_SHOW_TITLE and false when that key is absent; it decides whether the
     * in-page title is visible.
     */
    private boolean showTitle = false;

    /**
     * Thumbnail for a valid location or a non-blank BLE id, no-beacon text otherwise. url stays
     * null when only the BLE id is known.
     */
    private void loadMapImage() {

        if (equipment.hasValidLocation() || !Utils.isBlankString(equipment.getBleId())) {
            locationImage.setVisibility(View.VISIBLE);
            noBeaconText.setVisibility(View.GONE);
        } else {
            locationImage.setVisibility(View.GONE);
            noBeaconText.setVisibility(View.VISIBLE);
            return;
        }

        String url = null;
        if (equipment.hasValidLocation()) {
            double latitude = equipment.getLatitude();
            double longitude = equipment.getLongitude();
            // Static map centered and marked at the equipment's coordinates, sized from the
            // thumbnail dimension resources.
            url = "https://maps.googleapis.com/maps/api/staticmap?"
                    + "zoom=16&" + "maptype=roadmap&" + "scale=2&" + "center=" + latitude + "," + longitude
                    + "&markers=color:red%7C" + latitude + "," + longitude + "&size="
                    + BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.sb_location_thumbnail_width)
                    + "x"
                    + BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.sb_location_thumbnail_height)
                    + "&key=" + Utils.getApiKey("com.google.android.geo.API_KEY");
        }

        ImageUtils.loadImageSimple(getContext(), url, locationImage,
                ContextCompat.getDrawable(AppNavigator.getInstance().getCurrentActivity(), R.drawable.trips_no_map));
    }

    /**
     * Fills every view from equipment. Each text falls back in order of preference and ends at
     * "N/A", except the address while geocoding is pending.
     */
    @Override
    public void initViews() {
        if (showTitle) {
            pageTitle.setVisibility(View.VISIBLE);
        } else {
            pageTitle.setVisibility(View.GONE);
        }

        // Current asset name first, then the base asset name, then N/A.
        assetName.setText(!Utils.isBlankString(equipment.getCurrentAssetName()) ? equipment.getCurrentAssetName() :
                (!Utils.isBlankString(equipment.getAssetName()) ? equipment.getAssetName() : "N/A"));
        macText.setText(Utils.isBlankString(equipment.getMacAddress()) ? "N/A" : equipment.getMacAddress());

        // Same current-then-base order for the tracker serial.
        if (!Utils.isBlankString(equipment.getCurrentEquipmentTrackerSerialNum())) {
            trackerSerial.setText(equipment.getCurrentEquipmentTrackerSerialNum());
        } else if (!Utils.isBlankString(equipment.getEquipmentTrackerSerialNum())) {
            trackerSerial.setText(equipment.getEquipmentTrackerSerialNum());
        } else {
            trackerSerial.setText("N/A");
        }

        // Only a null BLE id hides the MAC and serial rows. A blank but non-null id still shows
        // them, unlike the blank checks used for the button.
        if (equipment.getBleId() == null) {
            macContainer.setVisibility(View.GONE);
            trackerSerialContainer.setVisibility(View.GONE);
        } else {
            macContainer.setVisibility(View.VISIBLE);
            trackerSerialContainer.setVisibility(View.VISIBLE);
        }

        Integer batteryLevel = equipment.getBatteryLevel();
        // Battery is shown only when there is both a level and a BLE id. The thresholds are
        // strict: 91 and above is full, 81 to 90 high, 46 to 80 medium, 16 to 45 low, and 15 and
        // below empty in its own color. For example, 85 gives battery_high and 15 gives
        // battery_empty.
        if (batteryLevel != null && equipment.getBleId() != null) {
            batteryImage.setVisibility(View.VISIBLE);
            batteryPercent.setVisibility(View.VISIBLE);
            if (batteryLevel > 90) {
                batteryImage.setImageResource(R.drawable.battery_full);
                batteryPercent.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_border_grey_color));
            } else if (batteryLevel > 80) {
                batteryImage.setImageResource(R.drawable.battery_high);
                batteryPercent.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_border_grey_color));
            } else if (batteryLevel > 45) {
                batteryImage.setImageResource(R.drawable.battery_medium);
                batteryPercent.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_border_grey_color));
            } else if (batteryLevel > 15) {
                batteryImage.setImageResource(R.drawable.battery_low);
                batteryPercent.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_border_grey_color));
            } else {
                batteryImage.setImageResource(R.drawable.battery_empty);
                batteryPercent.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_history_battery_empty_color));
            }

            // Text is the raw level plus a percent sign, e.g. 85%.
            batteryPercent.setText(batteryLevel + "%");
        } else {
            batteryImage.setVisibility(View.GONE);
            batteryPercent.setVisibility(View.GONE);
        }

        // Make and model
        String makeModelValue = null;
        // Either part alone is shown without the separator, and both together give brand / model,
        // e.g. brand A and model B show A / B. A blank brand picks the model even when it is also
        // blank; that case then falls to N/A below.
        if (Utils.isBlankString(equipment.getBrand())) {
            makeModelValue = equipment.getModel();
        } else if (Utils.isBlankString(equipment.getModel())) {
            makeModelValue = equipment.getBrand();
        } else {
            makeModelValue = equipment.getBrand() + " / " + equipment.getModel();
        }

        makeModel.setText(Utils.isBlankString(makeModelValue) ? "N/A" : makeModelValue);

        // Last contact time is formatted by Utils.formatTimestamp, and a missing value shows N/A.
        Long timestamp = equipment.getLastContactedTime();
        if (timestamp != null) {
            timeText.setText(Utils.formatTimestamp(timestamp, true, " "));
        } else {
            timeText.setText("N/A");
        }

        // A stored address comes first. Failing that, a valid location is reverse geocoded and the
        // text is set later. With neither, the address shows N/A.
        if (!Utils.isBlankString(equipment.getLastKnownAddress())) {
            addressText.setText(equipment.getLastKnownAddress());
        } else if (equipment.hasValidLocation()) {
            ReverseGeocoder.getInstance().reverseGeocode(equipment.getLatitude(), equipment.getLongitude(),
                    new ReverseGeocoder.AddressCallback() {
                        @Override
                        public void onAddressResolved(final GpsAddress address) {

                            // The result is dropped once the fragment is detached, and also when
                            // the address is null. post queues setText on the UI thread that owns
                            // addressText.
                            if (!isDetached() && address != null) {
                                addressText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        addressText.setText(address.getFormattedAddress());
                                    }
                                });
                            }
                        }
                    });
        } else {
            addressText.setText("N/A");
        }

        groupName.setText(!Utils.isBlankString(equipment.getGroupName()) ? equipment.getGroupName() : "N/A");

        loadMapImage();

        // Same button rules as onClick here: pairing when the association setting is on and the
        // BLE id is blank, navigation for a valid location, hidden otherwise.
        if (SettingsCache.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false) && Utils.isBlankString(equipment.getBleId())) {
            navigateButton.setText(R.string.equipment_scan_btn_associate);
            navigateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            navigateButton.setVisibility(View.VISIBLE);
        } else if (equipment.hasValidLocation()) {
            navigateButton.setText(R.string.equipment_overview_navigate);
            navigateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_loc_medium_ic, 0, 0, 0);
            navigateButton.setVisibility(View.VISIBLE);
        } else {
            navigateButton.setVisibility(View.GONE);
        }
    }

    @Override
    public String getScreenName() {
        return "EquipmentDetailOverviewFragment";
    }

    @Override
    public String getModuleName() {
        return "Equipment";
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(
                R.string.et_equipment_history_title);
    }

    @Override
    public boolean isModal() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.eq_overview_navigate_btn) {

            // With the pairing setting on, a blank BLE id opens pairing. Otherwise a valid
            // location starts navigation.
            if (SettingsCache.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false) && Utils.isBlankString(equipment.getBleId())) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_EQUIPMENT_TO_PAIR", equipment);
                EquipmentScanFragment fragment = new EquipmentScanFragment();
                fragment.setArguments(bundle);
                AppNavigator.getInstance().navigateTo(fragment);
            } else if (equipment.hasValidLocation()) {
                Intent intent = Utils.buildNavigationIntent(equipment.getLatitude(), equipment.getLongitude());
                BaseApplication.getAppContext().startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key leaves showTitle false.
        showTitle = requireArguments().getBoolean("KEY_EQ_DETAIL_SHOW_TITLE", false);

        // The typed getSerializable exists from API 33; older versions cast the untyped result.
        // KEY_EQUIPMENT must be present for the rest of the screen to work.
        if (Build.VERSION.SDK_INT >= 33) {
            equipment = requireArguments().getSerializable("KEY_EQUIPMENT", EtEquipment.class);
        } else {
            equipment = (EtEquipment) requireArguments().getSerializable("KEY_EQUIPMENT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_eq_detail_overview, container, false);

        pageTitle = view.findViewById(R.id.eq_overview_page_title);

        locationImage = view.findViewById(R.id.eq_overview_loc_img);
        noBeaconText = view.findViewById(R.id.eq_overview_loc_no_beacon_text);
        navigateButton = view.findViewById(R.id.eq_overview_navigate_btn);

        assetName = view.findViewById(R.id.eq_overview_asset_name);
        trackerSerialContainer = view.findViewById(R.id.eq_overview_eq_tracker_serial_container);
        trackerSerial = view.findViewById(R.id.eq_overview_eq_tracker_serial);
        macContainer = view.findViewById(R.id.eq_overview_mac_container);
        macText = view.findViewById(R.id.eq_overview_mac);
        batteryImage = view.findViewById(R.id.eq_overview_battery_image);
        batteryPercent = view.findViewById(R.id.eq_overview_battery_percent);
        makeModel = view.findViewById(R.id.eq_overview_make_model);
        timeText = view.findViewById(R.id.eq_overview_time);
        addressText = view.findViewById(R.id.eq_overview_address);
        groupName = view.findViewById(R.id.eq_overview_group_name);

        // initViews reads every view found above, so it must run after all the lookups.
        initViews();
        navigateButton.setOnClickListener(this);

        return view;
    }
}
