/*
 * Lets the user order cables of one device type. The type's details are bound into the layout, and
 * the submit button sends a cable order for the picked count, using the shipping details that the
 * parent class gathers. A placed order opens a confirmation screen. Tapping the thumbnail opens a
 * full-size preview overlay, and isFullScreen reports true while it is shown; the close button or
 * a return to the foreground hides it.
 */
package com.evvivan.smartfleet.ui.fragments.orders.cables;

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

public class OrderCableDetailsFragment extends OrderHWDetailsFragment implements View.OnClickListener
{
	/**
	 * Preview overlay found in onCreateView. Its visibility is the only state this class adds, and
	 * isFullScreen and onReturnedToForeground read it.
	 */
	private View previewView;

	@Override
	public String getFragmentName()
	{
		return "OrderCableDetailsFragment";
	}

	/**
	 * Receives the number of a placed order and passes the confirmation screen three arguments:
	 * the cable title, a not-a-replacement flag and that number. It then clears the parent's
	 * pendingResponse.
	 */
	@Override
	protected void onShippingResponse(String orderNumber)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("ORDER_CONFIRMATION_TITLE", R.string.order_cable_title);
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
		if(v.getId() == R.id.order_cable_btn_submit)
		{
			// A null result sends no request and shows no progress dialog.
			final OrdersRequest.ShippingDetails shippingDetails = buildShippingRequest();
			if(shippingDetails == null)
			{
				return;
			}

			AppNavigator.getInstance().showProgressDialog(R.string.order_device_progress_msg);

			// The count is read from numberPicker at the moment of the tap.
			new OrdersRequest().placeCablesOrder(deviceType.getTypeConstant(), numberPicker.getValue(), shippingDetails,
					createResponseListener());
		}
		else if(v.getId() == R.id.order_cable_preview_close)
		{
			previewView.setVisibility(View.GONE);
		}
		else if(v.getId() == R.id.order_cable_details_image)
		{
			AppNavigator.getInstance().hideKeyboard();

			// getActivity() is null once the fragment is detached, and the focus step is skipped
			// then.
			if(getActivity() != null && getActivity().getWindow() != null)
			{
				getActivity().getWindow().getDecorView().clearFocus();
			}
			previewView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_order_cable_details, container, false);

		previewView = view.findViewById(R.id.order_cable_preview_container);
		// Fills the parent's numberPicker and rootView from this layout.
		numberPicker = view.findViewById(R.id.order_cable_details_count);
		rootView = view.findViewById(R.id.order_cable_shipping_details);

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		OrderViewBinder.bind(deviceType, view.findViewById(R.id.order_cable_details_name),
				view.findViewById(R.id.order_cable_details_desc),
				view.findViewById(R.id.order_cable_details_image),
				view.findViewById(R.id.order_cable_preview_image));

		view.findViewById(R.id.order_cable_btn_submit).setOnClickListener(this);
		view.findViewById(R.id.order_cable_details_image).setOnClickListener(this);
		view.findViewById(R.id.order_cable_preview_close).setOnClickListener(this);
	}

	@Override
	public boolean isFullScreen()
	{
		return previewView.getVisibility() == View.VISIBLE;
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.order_cable_title);
	}

	@Override
	public void onReturnedToForeground()
	{
		// Closes any open preview, so isFullScreen is false again.
		if(previewView.getVisibility() == View.VISIBLE)
		{
			previewView.setVisibility(View.GONE);
		}
	}
}
