/*
 * Shows a list of device or cable types to order and sends the chosen type on to the next ordering
 * screen. The request type read from the arguments in onCreate decides several things: which types
 * the inner adapter holds, whether each row shows its help text, which fragment a tap opens and
 * which title the screen shows. In a new-device order, a tap on the generic JBUS entry first opens
 * a radio-button dialog to pick the port. Every other tap builds a bundle with the type under
 * "DVC_TYPE_KEY" and adds the target fragment through the shared navigator.
 */
package com.evvivan.smartfleet.ui.fragments.orders;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.orders.cables.OrderCableDetailsFragment;
import com.evvivan.smartfleet.ui.fragments.orders.device.OrderDeviceDetailsFragment;
import com.evvivan.smartfleet.ui.fragments.orders.replacement.ReplaceDeviceValidationFragment;
import com.evvivan.smartfleet.utility.DeviceType;

public class DeviceSelectionFragment extends FleetBaseFragment implements AdapterView.OnItemClickListener
{
    /**
     * Built in onCreateView and read again in onItemClick, so a tap maps its list position back to
     * the same array that was displayed.
     */
    private DeviceTypeAdapter deviceAdapter;

    // 0 - new, 1 - replace, 2- cable
    private int requestType = 0;

    /**
     * Holds the JBUS port dialog while it is open so that a second tap or the view's teardown can
     * dismiss it; it is null when no dialog has been shown or it was cleared.
     */
    private AppDialog dialog;

    @Override
    public void initViews()
    {
    }

    @Override
    public String getScreenName()
    {
        return "BuyMore";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments requestType stays 0, so the screen behaves as a new-device order.
        if (getArguments() != null)
        {
            // The title and help-text logic treat any value other than 1 or 2 like a new order,
            // but onItemClick only navigates for 0, 1 and 2.
            requestType = getArguments().getInt("REQUEST_TYPE", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated root is cast straight to ListView, so the root of fragment_oder_device must
        // be a ListView or this line throws ClassCastException.
        ListView deviceListView = (ListView) inflater.inflate(R.layout.fragment_oder_device, container, false);

        // Cable orders (2) list cable types; new and replacement orders share the device list, so
        // between those two only the navigation, title and help text differ.
        if (requestType == 2)
        {
            deviceAdapter =
                    new DeviceTypeAdapter(DeviceType.CABLE_OBD_II_EXTENSION_FLAT, DeviceType.CABLE_OBD_II_Y, DeviceType.CABLE_JBUS_6PIN_PUSH,
                            DeviceType.CABLE_JBUS_6PIN_TLY, DeviceType.CABLE_JBUS_9PIN_T1_PUSH, DeviceType.CABLE_JBUS_9PIN_T1_TL,
                            DeviceType.CABLE_JBUS_9PIN_T1_TLY, DeviceType.CABLE_JBUS_9PIN_T2_TL, DeviceType.CABLE_JBUS_9PIN_T2_TLY,
							DeviceType.CABLE_OBD_CAM, DeviceType.CABLE_OBD_AI_CAM, DeviceType.VEHICLE_BATTERY_KIT_CAM);
        }
        else
        {
            deviceAdapter =
                    new DeviceTypeAdapter(DeviceType.OBD, DeviceType.HARDWIRED, DeviceType.JBUS_6PIN, DeviceType.ASSET_700, DeviceType.ASSET_2830,
                            DeviceType.EVVIVAN_CAM, DeviceType.EVVIVAN_AI_CAM);
        }

        deviceListView.setAdapter(deviceAdapter);

        // The fragment itself receives the row taps and resolves them in onItemClick.
        deviceListView.setOnItemClickListener(this);

        return deviceListView;
    }

    @Override
    public void onDestroyView()
    {
        // Dismissing here keeps the port dialog from outliving the list it was opened from, and
        // clearing the field lets a later view start with no dialog tracked.
        super.onDestroyView();
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes the adapter's array directly, e.g. position 2 in the device list is
        // JBUS_6PIN.
        final DeviceType selectedType = deviceAdapter.getItem(position);
        // Only a new-device order asks for the JBUS port; in replacement mode JBUS_6PIN falls
        // through to the else branch and is passed on unchanged.
        if (selectedType == DeviceType.JBUS_6PIN && requestType == 0)
        {
            // Dismiss any dialog still open from an earlier tap so only one is tracked in the
            // field.
            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }

            AppDialog.Builder builder = new AppDialog.Builder(getActivity());

            builder.setCancelable(true);

            builder.setTitle(R.string.order_jbus_cable_prompt_title);

            // Inflated with a null parent because the dialog, not the list, becomes its container.
            View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.order_jbus_cable_selection_layout, null);

            // The cast assumes the layout's root view is a RadioGroup.
            final RadioGroup radioGroup = (RadioGroup) view1;
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // -1 means no button is checked, so a toast is shown and the method returns
                    // before any navigation.
                    if (radioGroup.getCheckedRadioButtonId() == -1)
                    {
                        // show error toast
                        Toast.makeText(BaseApplication.getAppContext(), R.string.order_errr_jbus_port_missing, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Stays JBUS_UNKNOWN_PORT if the checked id matches none of the five known
                    // buttons.
                    DeviceType type = DeviceType.JBUS_UNKNOWN_PORT;

                    if (radioGroup.getCheckedRadioButtonId() == R.id.jbus_cable_type_6pin)
                    {
                        type = DeviceType.JBUS_6PIN;
                    }
                    else if (radioGroup.getCheckedRadioButtonId() == R.id.jbus_cable_type_9pin_t1)
                    {
                        type = DeviceType.JBUS_9PIN;
                    }
                    else if (radioGroup.getCheckedRadioButtonId() == R.id.jbus_cable_type_9pin_t1_twistlock)
                    {
                        type = DeviceType.JBUS_9PIN_T1_TL;
                    }
                    else if (radioGroup.getCheckedRadioButtonId() == R.id.jbus_cable_type_9pin_t2_twistlock)
                    {
                        type = DeviceType.JBUS_9PIN_T2_TL;
                    }
                    else if (radioGroup.getCheckedRadioButtonId() == R.id.jbus_cable_type_16pin)
                    {
                        type = DeviceType.JBUS_16PIN;
                    }

                    // Here dialog is the callback's DialogInterface parameter, which shadows the
                    // field; the field keeps its reference until a later tap or onDestroyView
                    // clears it.
                    dialog.dismiss();

                    Bundle bundle = new Bundle();
                    // The chosen port type replaces the JBUS_6PIN from the list, e.g. checking the
                    // 9-pin type 1 button sends JBUS_9PIN to OrderDeviceDetailsFragment.
                    bundle.putSerializable("DVC_TYPE_KEY", type);

                    FleetBaseFragment fragment = new OrderDeviceDetailsFragment();
                    fragment.setArguments(bundle);
                    AppNavigator.getInstance().addFragment(fragment);

                }
            });
            builder.setNegativeButton(R.string.cancel, null);

            // The width comes from the dp500 dimension resource and is set on the group before it
            // is handed to the dialog.
            radioGroup.setMinimumWidth(BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp500));
            builder.setView(radioGroup, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Stored so that a later tap or onDestroyView can dismiss it.
            dialog = builder.show();
        }
        else
        {
            // Every other tap forwards the listed type as it is, under the same key the JBUS
            // dialog uses.
            Bundle bundle = new Bundle();
            bundle.putSerializable("DVC_TYPE_KEY", selectedType);

            FleetBaseFragment fragment = null;

            // Replacement (1) goes to validation, new (0) to device details and cable (2) to cable
            // details.
            if (requestType == 1)
            {
                // navigate to replace device validation flow
                fragment = new ReplaceDeviceValidationFragment();
            }
            else if (requestType == 0)
            {
                fragment = new OrderDeviceDetailsFragment();
            }
            else if (requestType == 2)
            {
                // Navigate to cable page
                fragment = new OrderCableDetailsFragment();
            }

            // Any other request type leaves fragment null, so the tap does nothing.
            if (fragment != null)
            {
                fragment.setArguments(bundle);
                AppNavigator.getInstance().addFragment(fragment);
            }
        }
    }

    @Override
    protected String getScreenTitle()
    {
        // Follows the request types: 1 gives the replacement title, 2 the cable title and anything
        // else the device order title.
        if (requestType == 1) {
			return BaseApplication.getAppContext().getString(R.string.order_replace_device_title);
		} else if (requestType == 2) {
			return BaseApplication.getAppContext().getString(R.string.order_cable_title);
		} else {
			return BaseApplication.getAppContext().getString(R.string.order_device_title);
		}
    }

    /**
     * Fixed array adapter over the DeviceType values passed in; it reads the enclosing fragment's
     * requestType to decide whether rows show their help text.
     */
    private class DeviceTypeAdapter extends BaseAdapter
    {
        DeviceType[] items;

        DeviceTypeAdapter(DeviceType... items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            // A null array, as when the varargs are given an explicit null, yields an empty list
            // instead of an exception.
            return items == null ? 0 : items.length;
        }

        @Override
        public DeviceType getItem(int position)
        {
            return items[position];
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the row id, since the array is never replaced after
            // construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A row is inflated only when the list offers no recycled view; a reused row gets its
            // help-text visibility, and its image and name for listed types, set again below.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.order_device_type_cell, parent, false);
            }

            ImageView dvcImage = (ImageView) convertView.findViewById(R.id.order_dvc_type_img);
            TextView dvcName = (TextView) convertView.findViewById(R.id.order_dvc_type_name);

            TextView helpText = (TextView) convertView.findViewById(R.id.order_dvc_help_text);

            // Replacement orders hide the help text; every other request type shows it.
            if (requestType == 1)
            {
                helpText.setVisibility(View.GONE);
            }
            else
            {
                helpText.setVisibility(View.VISIBLE);
            }

            DeviceType type = getItem(position);

            // Each case sets the row's image and name string for one type.
            switch (type)
            {
                case OBD:
                {
                    dvcImage.setImageResource(R.drawable.installation_landing_obd);
                    dvcName.setText(R.string.order_device_obd_title);
                    break;
                }
                case HARDWIRED:
                {
                    dvcImage.setImageResource(R.drawable.installation_landing_hardwired);
                    dvcName.setText(R.string.order_device_hardwired_title);
                    break;
                }
                case JBUS_6PIN:
                {
                    dvcImage.setImageResource(R.drawable.installation_landing_jbus);
                    dvcName.setText(R.string.order_device_jbus_generic_title);
                    break;
                }
                case ASSET_700:
                {
                    dvcImage.setImageResource(R.drawable.installation_landing_700);
                    dvcName.setText(R.string.order_device_asset_long_life_title);
                    break;
                }
                case ASSET_2830:
                {
                    dvcImage.setImageResource(R.drawable.installation_landing_2830);
                    dvcName.setText(R.string.order_device_asset_recharge_title);
                    break;
                }

                // The flat and round OBD-II extension cables share one image and label.
                case CABLE_OBD_II_EXTENSION_FLAT:
                case CABLE_OBD_II_EXTENSION_ROUND:
                {
                    dvcImage.setImageResource(R.drawable.cable_obd_extension);
                    dvcName.setText(R.string.order_cable_obd_two);
                    break;
                }
                case CABLE_OBD_II_Y:
                {
                    dvcImage.setImageResource(R.drawable.cable_obd_y);
                    dvcName.setText(R.string.order_cable_obd_two_y);
                    break;
                }
                case CABLE_JBUS_6PIN_PUSH:
                {
                    dvcImage.setImageResource(R.drawable.cable_6pin_push);
                    dvcName.setText(R.string.order_cable_jbus_6pin_standard);
                    break;
                }
                case CABLE_JBUS_6PIN_TLY:
                {
                    dvcImage.setImageResource(R.drawable.cable_6pin_tly);
                    dvcName.setText(R.string.order_cable_jbus_6pin_tly);
                    break;
                }
                case CABLE_JBUS_9PIN_T1_PUSH:
                {
                    dvcImage.setImageResource(R.drawable.cable_9pin_type1_push);
                    dvcName.setText(R.string.order_cable_jbus_9pin_type1_standard);
                    break;
                }
                case CABLE_JBUS_9PIN_T1_TL:
                {
                    dvcImage.setImageResource(R.drawable.cable_9pin_type1_tl);
                    dvcName.setText(R.string.order_cable_jbus_9pin_type1_tl);
                    break;
                }
                case CABLE_JBUS_9PIN_T1_TLY:
                {
                    dvcImage.setImageResource(R.drawable.cable_9pin_type1_tly);
                    dvcName.setText(R.string.order_cable_jbus_9pin_type1_tly);
                    break;
                }
                case CABLE_JBUS_9PIN_T2_TL:
                {
                    dvcImage.setImageResource(R.drawable.cable_9pin_type2_tl);
                    dvcName.setText(R.string.order_cable_jbus_9pin_type2_tl);
                    break;
                }
                case CABLE_JBUS_9PIN_T2_TLY:
                {
                    dvcImage.setImageResource(R.drawable.cable_9pin_type2_tly);
                    dvcName.setText(R.string.order_cable_jbus_9pin_type2_tly);
                    break;
                }
				case CABLE_OBD_CAM:
				{
					dvcImage.setImageResource(R.drawable.order_cable_cam);
					dvcName.setText(R.string.order_cable_obd_cam);
					break;
				}
				case CABLE_OBD_AI_CAM: {
					dvcImage.setImageResource( R.drawable.order_cable_cam_ai);
					dvcName.setText(R.string.order_cable_obd_cam_ai);
					break;
				}
				case VEHICLE_BATTERY_KIT_CAM: {
					dvcImage.setImageResource( R.drawable.order_cam_battery_kit);
					dvcName.setText(R.string.order_cam_battery_kit);
					break;
				}
				case EVVIVAN_CAM: {
					dvcImage.setImageResource(R.drawable.safetycam_ic_cam);
					dvcName.setText(R.string.order_device_cam);
					break;
				}
				case EVVIVAN_AI_CAM:
				{
					dvcImage.setImageResource( R.drawable.order_ai_cam);
					dvcName.setText(R.string.order_device_cam_ai);
					break;
				}
				// Types without a case, e.g. JBUS_9PIN, get no image or name set here.
				default:
					break;
            }

            return convertView;
        }
    }

	@Override
	public String getFragmentTag()
	{
		return "DeviceSelectionFragment";
	}
}
