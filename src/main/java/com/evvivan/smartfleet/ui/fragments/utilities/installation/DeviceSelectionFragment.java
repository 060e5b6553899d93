/*
 * Builds the list of installable device kinds from a bitmask setting and opens the matching
 * installation screen when a row is tapped. The list is rebuilt on each resume and whenever the
 * communication service reports a sync task. That callback is registered only between onResume and
 * onPause. Each row carries the fragment class to open and a device type number, which is passed
 * to that fragment as an argument.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.installation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.ui.fragments.utilities.installation.obd.ObdInstallSerialNumFragment;
import com.evvivan.smartfleet.utility.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for selection of the device to be installed.
 *
 */

public class DeviceSelectionFragment extends FleetBaseFragment implements
    AdapterView.OnItemClickListener, ClassCallback {

  /**
   * Created in onCreateView; initViews uses it, so it must run after the view exists.
   */
  private DeviceListAdapter listAdapter;

  @Override
  public void initViews() {
    // Posted to the UI thread because the adapter data and its change notification must be updated
    // there, and initViews is also reached from onClass.
    AppNavigator.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        List<DeviceItem> devices = new ArrayList<>();

        // Bit value 1 adds rows of types 1 to 3, which open ObdInstallSerialNumFragment, and bit
        // value 2 adds types 4 and 5, which open AssetInstallationFragment. For example, 3 shows
        // all five rows, 2 shows only types 4 and 5, and the default 0 leaves the list empty.
        int devicesEnabled = AppSettings.getInstance().getInt("device.types.for.installation", 0);

        if ((devicesEnabled & 1) == 1) {
          devices.add(new DeviceItem(R.string.installation_obd_title,
              R.string.installation_obd_msg,
              R.drawable.installation_landing_obd,
              ObdInstallSerialNumFragment.class, 1));

          devices.add(new DeviceItem(R.string.installation_jbus_title,
              R.string.installation_jbus_msg,
              R.drawable.installation_landing_jbus,
              ObdInstallSerialNumFragment.class, 2));

          devices.add(new DeviceItem(R.string.installation_hardwired_title,
              R.string.installation_hardwired_msg,
              R.drawable.installation_landing_hardwired,
              ObdInstallSerialNumFragment.class, 3));
        }

        if ((devicesEnabled & 2) ==
            2) {
          devices.add(new DeviceItem(R.string.installation_asset_battery_title,
              R.string.installation_asset_battery_msg,
              R.drawable.installation_landing_700,
              AssetInstallationFragment.class, 4));

          devices.add(new DeviceItem(R.string.installation_asset_powered_title,
              R.string.installation_asset_powered_msg,
              R.drawable.installation_landing_2830,
              AssetInstallationFragment.class, 5));
        }
        // Replaces the whole list, so a changed setting takes effect on the next rebuild.
        listAdapter.setItems(devices);
      }
    });
  }

  @Override
  protected String getScreenTitle() {
    return getString(R.string.installation_title);
  }

  @Override
  public String getScreenName() {
    return "DeviceSelectionFragment";
  }

  @Override
  public String getSectionName() {
    return "Installation";
  }

  @Override
  public void onClass(Class type) {
    // isAssignableFrom also matches subclasses of SyncCommTask, so their notifications rebuild the
    // list too.
    if (SyncCommTask.class.isAssignableFrom(type)) {
      initViews();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    ListView v = (ListView) inflater
        .inflate(R.layout.fragment_installation_dvc_selection, container, false);
    v.setOnItemClickListener(this);
    listAdapter = new DeviceListAdapter();
    v.setAdapter(listAdapter);
    return v;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
    DeviceItem dvc = listAdapter.getItem(position);
    if (dvc != null && dvc.targetFragment != null) {

      try {
        // newInstance needs an accessible no-argument constructor. Any failure, including a
        // ClassCastException for a class that is not a FleetBaseFragment, is caught and falls
        // through to the error alert.
        FleetBaseFragment blankFragment = (FleetBaseFragment) dvc.targetFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt("INSTALLATION_DVC_TYPE_KEY", dvc.deviceType);

        blankFragment.setArguments(args);
        AppNavigator.getInstance().showFragment(blankFragment);
        return;
      } catch (Exception e) {
        // Falls through to the error message below.
      }
    }

    // Reached when the row or its target class is null, or when creating the fragment failed.
    AppNavigator.getInstance().showAlert(R.string.error, R.string.unexpected_error_msg);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregisters so sync notifications no longer rebuild the list while the screen is paused.
    CommunicationService.getInstance().removeCallback(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rebuilds the list before registering, so settings changed while paused are shown
    // immediately.
    initViews();
    CommunicationService.getInstance().addCallback(this);
  }

  private class DeviceItem {
    int titleRes;
    int messageRes;
    int iconRes;
    Class targetFragment;
    int deviceType;

    DeviceItem(int titleRes, int messageRes, int iconRes, Class targetFragment, int deviceType) {
      this.titleRes = titleRes;
      this.messageRes = messageRes;
      this.iconRes = iconRes;
      this.targetFragment = targetFragment;
      this.deviceType = deviceType;
    }
  }

  private class DeviceListAdapter extends BaseAdapter {
    /**
     * Raw list of DeviceItem objects. It is null until the first setItems, and getCount reports 0
     * until then.
     */
    private List items;

    @Override
    public int getCount() {
      return items == null ? 0 : items.size();
    }

    @Override
    public DeviceItem getItem(int position) {
      return (DeviceItem) items.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the id, so ids are only meaningful within the current list.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      // Reuses a recycled row view when one is offered and inflates a new row only otherwise.
      if (v == null) {
        LayoutInflater vi = LayoutInflater.from(AppNavigator.getInstance().getActivity());
        v = vi.inflate(R.layout.installation_dvc_selection_row, parent, false);
      }

      DeviceItem vehicle = getItem(position);

      ((ImageView) v.findViewById(R.id.installation_dvc_selection_img)).setImageResource(
          vehicle.iconRes);

      ((TextView) v.findViewById(R.id.installation_dvc_selection_title)).setText(
          vehicle.titleRes);

      ((TextView) v.findViewById(R.id.installation_dvc_selection_msg)).setText(
          vehicle.messageRes);
      return v;
    }

    void setItems(List items) {
      this.items = items;
      notifyDataSetChanged();
    }
  }
}
