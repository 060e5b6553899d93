/*
 * Builds the live map settings screen and saves every change straight to AppPreferences, so there
 * is no separate save step. onCreateView inflates the layout, fills each spinner and switch from
 * the saved preference values, and only then attaches the listeners that write changes back under
 * the same keys. The refresh interval spinner has four entries when AppUtils.isCfsAfmEnabled() is
 * true and three otherwise, and both the read mapping and the write mapping branch on that flag.
 * onResume calls refreshContent, which shows or hides the map layer row based on the map.overlays
 * setting, and registers the fragment with CommunicationService so that onClass repeats that
 * refresh until onPause unregisters it. Turning on the my-location switch may request coarse
 * location permission, and a denial treated as permanent leads to a dialog whose grant button
 * opens the system app details screen.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import app.AppNavigator;
import app.BaseApplication;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements ClassCallback so that CommunicationService can call onClass while the fragment is
 * registered between onResume and onPause.
 */
public class LiveMapSettingsFragment extends FleetBaseFragment implements ClassCallback
{

    /**
     * Kept so that refreshContent can find the map layer container. refreshContent dereferences
     * it, so it must only run after onCreateView has assigned it.
     */
    private View                 rootView;
    private Spinner              titleTypeSpinner;
    private Spinner              defaultViewSpinner;
    private Spinner              refreshIntervalSpinner;
    private SwitchCompat         clusterSwitch;
    private SwitchCompat         myLocationSwitch;
    private Spinner              mapLayerSpinner;

    // Labels and values
    private final String[] layerLabels = {"None", "Precipitation", "Temperature", "Traffic"};
    /**
     * Parallel to layerLabels: one spinner position indexes both arrays, so entries must be added
     * or removed in pairs and in the same order. For example, position 2 shows "Temperature" and
     * stores "temp_new".
     */
    private final String[] layerKeys   = {"", "precipitation_new", "temp_new", "traffic"};

    // ======= Permission Launcher =======
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onLocationPermissionResult);

    /**
     * Called at the end of onCreateView, so the setSelection and setChecked calls that restore
     * saved state run before any of these listeners is attached.
     */
    private void initListeners()
    {
        mapLayerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Stores the key, not the label. Position 1 stores "precipitation_new", and
                // position 0 (None) stores layerKeys[0].
                AppPreferences.getInstance().setString("SETTINGS_MAP_LAYER", layerKeys[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        titleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Stores the raw position: 0 for the vehicle label and 1 for the driver label, as
                // built in onCreateView, which passes this int straight back to setSelection.
                AppPreferences.getInstance().setInt("LIVE_MAP_INFO_WINDOW_TITLE", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        refreshIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                int value = 0;
                // The list has an extra first entry when this flag is on, so the same position
                // maps to different values. Position 1 stores 30 with the flag on and 60 with it
                // off. The flag is read again here, so it must still match the value it had when
                // onCreateView built the labels.
                if (AppUtils.isCfsAfmEnabled())
                {
                    switch (position)
                    {
                        // First entry, labelled Instant, stores 15.
                        case 0:
                            value = 15;
                            break;
                        case 1:
                            value = 30;
                            break;
                        case 2:
                            value = 60;
                            break;
                        // Position 3 and any unexpected position both store 120.
                        case 3:
                        default:
                            value = 120;
                            break;
                    }
                }
                else
                {
                    // Without the flag there are three entries: 30 sec, 1 min and 2 min, stored as
                    // 30, 60 and 120.
                    switch (position)
                    {
                        case 0:
                            value = 30;
                            break;
                        case 1:
                            value = 60;
                            break;
                        case 2:
                        default:
                            value = 120;
                            break;
                    }
                }

                // Saved as a value rather than a position; onCreateView turns it back into a
                // position with the reverse switch.
                AppPreferences.getInstance().setInt("LIVE_MAP_REFRESH_INTERVAL", value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        defaultViewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 is the map label and 1 is the list label, in the order built in
                // onCreateView.
                AppPreferences.getInstance().setInt("APP_LIVE_MAP_DEFAULT_VIEW", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        clusterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppPreferences.getInstance().setBoolean("LIVE_MAP_CLUSTER_ENABLED", isChecked);
            }
        });

        myLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The preference is saved before the permission check, so it stays true even if
                // the user then denies the request.
                AppPreferences.getInstance().setBoolean("LIVE_MAP_MY_LOC_ENABLED", isChecked);
                if (isChecked)
                {
                    requestLocationPermission();
                }
            }
        });
    }

    /**
     * Asks only for coarse location, and only when neither fine nor coarse is granted; holding
     * either one skips the request. The result arrives in onLocationPermissionResult through
     * permissionLauncher.
     */
    private void requestLocationPermission()
    {
        boolean fine = PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (!(fine || coarse))
        {
            // Request permission
            permissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Static so it can serve as the dialog's grant button handler. It dismisses the dialog and
     * starts the system application details screen from the application context. Because that
     * context is not an activity, FLAG_ACTIVITY_NEW_TASK is added.
     */
    private static void openAppSettings(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getAppContext().startActivity(intent);
    }

    /**
     * Does nothing when permission is granted. On a denial, a false
     * shouldShowRequestPermissionRationale is treated as permanent denial, and only then is the
     * dialog shown. Its grant button goes to openAppSettings and its ignore button has no
     * listener.
     */
    private void onLocationPermissionResult(Boolean isGranted)
    {
        if (!isGranted)
        {
            boolean permanentlyDenied = !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permanentlyDenied)
            {
                DialogInterface.OnClickListener listener = (dialog, which) -> {
                    openAppSettings(dialog, which);
                };
                AppNavigator.getInstance()
                        .showPermissionDialog(R.string.lm_location_access_title, R.string.lm_location_access_desc,
                                R.string.lm_location_grant_access, listener, R.string.lm_location_ignore_now, null,
                                false);
            }
        }
    }

    /**
     * Shows the map layer row only when map.overlays is true; the default is false. When the
     * setting is off, the saved layer key is removed, so onCreateView selects position 0 (None) on
     * the next visit.
     */
    public void refreshContent()
    {
        if (AppSettings.getInstance().getBoolean("map.overlays", false))
        {
            rootView.findViewById(R.id.settings_map_layer_container).setVisibility(View.VISIBLE);
        }
        else
        {
            rootView.findViewById(R.id.settings_map_layer_container).setVisibility(View.GONE);
            // If overlay is disabled explicitly reset map tile overlay settings.
            AppPreferences.getInstance().remove("SETTINGS_MAP_LAYER");
        }
    }

    @Override
    public String getScreenName()
    {
        return "LiveMapSettingsFragment";
    }

    @Override
    public String getSectionName()
    {
        return "LiveStatus";
    }

    /**
     * The class argument is ignored; any callback just recomputes the layer row visibility.
     */
    @Override
    public void onClass(Class<?> cls)
    {
        refreshContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_live_maps_settings, container, false);

        titleTypeSpinner = rootView.findViewById(R.id.settings_live_status_title_type);
        defaultViewSpinner = rootView.findViewById(R.id.settings_live_status_default_view_spinner);
        refreshIntervalSpinner = rootView.findViewById(R.id.settings_live_status_refresh_interval_spinner);
        clusterSwitch = rootView.findViewById(R.id.settings_live_status_cluster_switch);
        mapLayerSpinner = rootView.findViewById(R.id.settings_map_layer);
        myLocationSwitch = rootView.findViewById(R.id.settings_my_loc_switch);

        // Positions 0 and 1 here match the int saved under LIVE_MAP_INFO_WINDOW_TITLE, so
        // reordering these labels changes what saved values mean.
        String[] titleLabels = new String[2];
        titleLabels[0] = BaseApplication.getAppContext().getString(R.string.settings_live_status_choice_vehicle);
        titleLabels[1] = BaseApplication.getAppContext().getString(R.string.settings_live_status_choice_driver);
        titleTypeSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.settings_spinner_text, titleLabels));
        titleTypeSpinner.setSelection(
                AppPreferences.getInstance().getInt("LIVE_MAP_INFO_WINDOW_TITLE", 0));

        String[] defaultViewLabels = new String[2];
        defaultViewLabels[0] = BaseApplication.getAppContext().getString(R.string.settings_live_map_show_list_map);
        defaultViewLabels[1] = BaseApplication.getAppContext().getString(R.string.settings_live_map_show_list_list);
        defaultViewSpinner
                .setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.settings_spinner_text, defaultViewLabels));
        defaultViewSpinner.setSelection(
                AppPreferences.getInstance().getInt("APP_LIVE_MAP_DEFAULT_VIEW", 0));

        ArrayList<String> labels = new ArrayList<>();

        // Instant is added first only when isCfsAfmEnabled() is true, giving four entries instead
        // of three and shifting every other label down one position.
        if (AppUtils.isCfsAfmEnabled())
        {
            labels.add("Instant");
        }
        labels.add("30 sec");
        labels.add("1 min");
        labels.add("2 min");

        refreshIntervalSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.settings_spinner_text, labels));

        // When nothing is saved yet, the default of 120 selects the last entry, 2 min.
        int refreshInterval = AppPreferences.getInstance().getInt("LIVE_MAP_REFRESH_INTERVAL", 120);
        if (AppUtils.isCfsAfmEnabled())
        {
            switch (refreshInterval)
            {
                // Both 0 and 15 select the first entry, Instant; the listener writes 15 for that
                // position.
                case 0:
                case 15:
                    refreshIntervalSpinner.setSelection(0);
                    break;
                case 30:
                    refreshIntervalSpinner.setSelection(1);
                    break;
                case 60:
                    refreshIntervalSpinner.setSelection(2);
                    break;
                case 120:
                default:
                    refreshIntervalSpinner.setSelection(3);
                    break;
            }
        }
        else
        {
            // Any stored value other than 30 or 60, including 15, selects position 2 (2 min).
            switch (refreshInterval)
            {
                case 30:
                    refreshIntervalSpinner.setSelection(0);
                    break;
                case 60:
                    refreshIntervalSpinner.setSelection(1);
                    break;
                case 120:
                default:
                    refreshIntervalSpinner.setSelection(2);
                    break;

            }

        }
        // When nothing is saved, clustering defaults to on and my-location to off.
        clusterSwitch.setChecked(
                AppPreferences.getInstance().getBoolean("LIVE_MAP_CLUSTER_ENABLED", true));
        myLocationSwitch.setChecked(
                AppPreferences.getInstance().getBoolean("LIVE_MAP_MY_LOC_ENABLED", false));

        // Map Layers spinner
        mapLayerSpinner.setAdapter(
                new ArrayAdapter<String>(getActivity(), R.layout.settings_spinner_text, layerLabels));
        // Finds the saved key's position in layerKeys. An unknown key gives -1, and the else
        // branch then selects position 0 (None).
        int index = Arrays.asList(layerKeys)
                .indexOf(AppPreferences.getInstance().getString("SETTINGS_MAP_LAYER", ""));
        if(index != -1 && index < layerLabels.length)
        {
            mapLayerSpinner.setSelection(index, false);
        }
        else
        {
            mapLayerSpinner.setSelection(0, false);
        }

        initListeners();

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistering here limits onClass, which touches rootView, to the time the fragment is
        // resumed.
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes before registering, so the layer row matches the current setting even if no
        // callback ever arrives.
        refreshContent();
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    protected String getTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.settings_live_status_title);
    }
}
