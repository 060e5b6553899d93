/*
 * Final step of a device replacement: shows the device being replaced, collects shipping details
 * and submits the replacement request. The serial number comes from the EXTRA_SERIAL_NUM argument
 * set by the validation screen, and a blank serial shows an error and pops this fragment. On
 * submit, the inherited buildShippingRequest builds the details, which are sent together with the
 * inherited deviceType and the serial, and the reply goes to the inherited createResponseListener.
 * onShippingResponse is overridden to open the confirmation screen marked as a replacement.
 */
package com.evvivan.smartfleet.ui.fragments.orders.replacement;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.OrdersRequest;
import com.evvivan.smartfleet.ui.fragments.orders.OrderConfirmationFragment;
import com.evvivan.smartfleet.ui.fragments.orders.OrderHWDetailsFragment;
import com.evvivan.smartfleet.utility.AppUtils;

import views.OrderViewBinder;

public class ReplaceDeviceShipmentFragment extends OrderHWDetailsFragment implements View.OnClickListener {

    /**
     * Null until onCreate reads the arguments; a null or blank value blocks the screen in
     * onViewCreated.
     */
    private String serialNumber = null;

    @Override
    public String getFragmentTag() {
        return "ReplaceDeviceShipmentFragment";
    }

    @Override
    protected void onShippingResponse(String orderNumber) {
        // Uses the same argument keys as the package order confirmation, but with the replacement
        // title and ORDER_IS_REPLACEMENT true.
        Bundle bundle = new Bundle();
        bundle.putInt("ORDER_CONFIRMATION_TITLE", R.string.order_replace_device_title);
        bundle.putBoolean("ORDER_IS_REPLACEMENT", true);
        bundle.putString("ORDER_NUMBER", orderNumber);

        OrderConfirmationFragment fragment = new OrderConfirmationFragment();
        fragment.setArguments(bundle);

        AppNavigator.getInstance().showFragment(fragment);

        // Clears the inherited pendingResponse once the confirmation has been opened.
        pendingResponse = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.order_replace_btn_submit) {
            OrdersRequest.ShippingDetails details = buildShippingRequest();

            // A null result stops submission before the progress indicator appears, so nothing
            // needs to be hidden.
            if (details == null) {
                return;
            }

            AppNavigator.getInstance().showProgress(R.string.order_replace_progress_msg);

            // Sends the device type's constant rather than the enum value, along with the serial
            // from the arguments.
            new OrdersRequest().placeReplacementRequest(deviceType.getTypeConstant(), serialNumber,
                    details, createResponseListener());
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        if (getArguments() != null) {
            serialNumber = getArguments().getString("EXTRA_SERIAL_NUM", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_replace_device_shippment, container, false);
        // Points the inherited rootView at the shipping-details container inside the layout;
        // onCreateView runs before onViewCreated, so the field is set before super.onViewCreated
        // is called.
        rootView = view.findViewById(R.id.replace_dvc_shipping_details);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super runs first, so the parent's setup also happens on the error path below.
        super.onViewCreated(view, savedInstanceState);

        // Returning early skips the device binding and the submit listener, so submit cannot be
        // pressed while the error alert is shown.
        if (AppUtils.isBlankString(serialNumber)) {
            FileLogger.error("ReplaceDeviceShipmentFragment", "Either dvcType or serial number is null.");

            AppNavigator.getInstance().showActionAlert(R.string.error, R.string.unexpected_error_msg, R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppNavigator.getInstance().popFragment();
                        }
                    });

            return;
        }

        // Fills the name, description and image views for deviceType; no view is passed for the
        // last parameter.
        OrderViewBinder.bind(deviceType,
                (TextView) view.findViewById(R.id.replace_dvc_name),
                (TextView) view.findViewById(R.id.replace_dvc_desc),
                (ImageView) view.findViewById(R.id.replace_dvc_image),
                null);

        view.findViewById(R.id.order_replace_btn_submit).setOnClickListener(this);
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.order_replace_device_title);
    }
}
