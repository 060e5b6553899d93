/*
 * Lets the user order devices of one type. The type's name, description and image are bound into
 * the layout, and the submit button sends a device order for the picked count, using the shipping
 * details that the parent class gathers. A placed order opens a confirmation screen titled for
 * devices and not marked as a replacement.
 */
package com.evvivan.smartfleet.ui.fragments.orders.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.OrdersRequest;
import com.evvivan.smartfleet.ui.fragments.orders.OrderConfirmationFragment;
import com.evvivan.smartfleet.ui.fragments.orders.OrderHWDetailsFragment;

import views.OrderViewBinder;

public class OrderDeviceDetailsFragment extends OrderHWDetailsFragment implements View.OnClickListener
{
	@Override
	public String getFragmentName()
	{
		return "OrderDeviceDetailsFragment";
	}

	/**
	 * Adds the confirmation screen with the order number, then clears the parent's
	 * pendingResponse.
	 */
	@Override
	protected void onShippingResponse(String orderNumber)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("ORDER_CONFIRMATION_TITLE", R.string.order_device_title);
		bundle.putBoolean("ORDER_IS_REPLACEMENT", false);
		bundle.putString("ORDER_NUMBER", orderNumber);
		OrderConfirmationFragment fragment = new OrderConfirmationFragment();
		fragment.setArguments(bundle);
		AppNavigator.getInstance().addFragment(fragment);

		pendingResponse = null;
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.order_device_btn_submit)
		{
			// When buildShippingRequest returns null, no request is sent and no progress dialog
			// appears.
			final OrdersRequest.ShippingDetails shippingDetails = buildShippingRequest();
			if(shippingDetails == null)
			{
				return;
			}

			AppNavigator.getInstance().showProgressDialog(R.string.order_device_progress_msg);

			new OrdersRequest().placeDeviceOrder(deviceType.getTypeConstant(), numberPicker.getValue(), shippingDetails,
					createResponseListener());
		}

	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_order_device_details, container, false);
		// Fills the parent's numberPicker and rootView from this layout. onClick reads the
		// picker's value as the order quantity.
		numberPicker = view.findViewById(R.id.order_dvc_details_count);
		rootView = view.findViewById(R.id.order_dvc_shipping_details);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// This layout has no preview image, so null is passed in its place.
		OrderViewBinder.bind(deviceType, view.findViewById(R.id.order_dvc_details_name),
				view.findViewById(R.id.order_dvc_details_desc),
				view.findViewById(R.id.order_dvc_details_image), null);

		view.findViewById(R.id.order_device_btn_submit).setOnClickListener(this);
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.order_device_title);
	}
}
