/*
 * Shows one past order. The order arrives as a Serializable argument; if none is there, an alert
 * sends the user back. Otherwise onViewCreated finds the views and calls refreshView. refreshView
 * colours a status chip, writes the order date and shows the tracking button only when a link
 * exists. Then, by request type, it fills the shipping block and, through populateItems and
 * ItemAdapter, the item list. When the data a type needs is absent, refreshView shows a loading
 * state, fetches the full order once and runs itself again on the UI thread with the result.
 */
package com.evvivan.smartfleet.ui.fragments.orders.history;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.OrdersRequest;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.DeviceType;
import com.evvivan.smartfleet.utility.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OrderDetailsFragment extends FleetBaseFragment implements View.OnClickListener
{
	/**
	 * Read from the arguments in onCreate and later replaced by the fetched full order.
	 * refreshView, populateItems and the track button all read it.
	 */
	private OrdersRequest.Order order = null;
	private TextView orderNumberText;
	private TextView statusText;
	private TextView orderDateText;
	private TextView trackButton;

	private EmptyDataLayout emptyLayout;

	private View detailContainer;
	private TextView itemListTitle;

	private ItemAdapter itemAdapter;

	private View shippingContainer;
	private TextView shippingNameText;
	private TextView shippingAddressText;
	private TextView shippingPhoneText;

	/**
	 * Set once the full order has arrived, so an order that still lacks its data is not fetched
	 * again.
	 */
	private boolean fullOrderFetched = false;

	/**
	 * Writes the whole order into the views. It returns as soon as a type's data is shown, and
	 * falls through to the fetch below only when that data is missing. It needs the views found in
	 * onViewCreated.
	 */
	private void refreshView()
	{
		orderNumberText.setText(order.getOrderId());

		// The status view's background must be a GradientDrawable, since it is cast here and
		// tinted per status.
		GradientDrawable drawable = (GradientDrawable)statusText.getBackground();
		statusText.setText(order.getOrderStatus());

		// Status checks ignore case. A blank, New or Open status is displayed as New in the accent
		// colour. Completed and Cancelled each get a fixed colour, and any other status keeps its
		// own text with a further fixed colour.
		if(Utils.isBlankString(order.getOrderStatus()) || "New".equalsIgnoreCase(
				order.getOrderStatus()) || "Open".equalsIgnoreCase(order.getOrderStatus()))
		{
			statusText.setText("New");
			drawable.setColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));
		}
		else if("Completed".equalsIgnoreCase(order.getOrderStatus()))
		{
			drawable.setColor(Color.parseColor("#6CC049"));
		}
		else if("Cancelled".equalsIgnoreCase(order.getOrderStatus()))
		{
			drawable.setColor(Color.parseColor("#F32C1E"));

		}
		else
		{
			drawable.setColor(Color.parseColor("#FFED9400"));

		}

		// Builds the date line as the label, a space and the formatted order time, with only the
		// time in black. For example, a label reading Ordered: gives "Ordered: " followed by the
		// black time.
		SpannableStringBuilder builder = new SpannableStringBuilder(
				BaseApplication.getAppContext().getString(R.string.order_details_date)).append(" ");
		ForegroundColorSpan textcolor = new ForegroundColorSpan(Color.BLACK);
		SpannableString colortext = new SpannableString(Utils.formatTimestamp(order.getOrderTime(), false, null));
		colortext.setSpan(textcolor, 0, colortext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append(colortext);
		orderDateText.setText(builder);

		// The track button appears only for a non-blank tracking link, which onClick opens.
		if(!Utils.isBlankString(order.getTrackingLink()))
		{
			trackButton.setVisibility(View.VISIBLE);
		}
		else
		{
			trackButton.setVisibility(View.GONE);
		}

		// Types 1, 3 and 4 need shipping details, and type 2 needs packages. When that data is
		// present, the list is filled, the details are shown and the method returns; when it is
		// missing, break leads to the fetch below. Any other type shows the details container with
		// the list unfilled and never fetches.
		switch(order.getRequestTypeId())
		{
			case 1: // device
			{
				shippingContainer.setVisibility(View.VISIBLE);

				itemListTitle.setText(R.string.order_details_device_title);

				if(order.getShippingDetails() != null)
				{
					shippingNameText.setText(order.getShippingDetails().getName());
					shippingAddressText.setText(order.getShippingDetails().joinAddress(", "));
					shippingPhoneText.setText(order.getShippingDetails().getPhone());

					populateItems();

					emptyLayout.setVisibility(View.GONE);
					detailContainer.setVisibility(View.VISIBLE);
					return;
				}
			}
			break;
			// Replacement orders take the same steps as device orders, with their own list title.
			case 3: // replacement
			{
				itemListTitle.setText(R.string.order_details_replacement_title);

				shippingContainer.setVisibility(View.VISIBLE);

				if(order.getShippingDetails() != null)
				{
					shippingNameText.setText(order.getShippingDetails().getName());
					shippingAddressText.setText(order.getShippingDetails().joinAddress(", "));
					shippingPhoneText.setText(order.getShippingDetails().getPhone());

					populateItems();

					emptyLayout.setVisibility(View.GONE);
					detailContainer.setVisibility(View.VISIBLE);
					return;
				}
			}
			break;
			case 4: // cables
			{
				shippingContainer.setVisibility(View.VISIBLE);

				itemListTitle.setText(R.string.order_details_cables_title);

				if(order.getShippingDetails() != null)
				{
					shippingNameText.setText(order.getShippingDetails().getName());
					shippingAddressText.setText(order.getShippingDetails().joinAddress(", "));
					shippingPhoneText.setText(order.getShippingDetails().getPhone());

					populateItems();

					emptyLayout.setVisibility(View.GONE);
					detailContainer.setVisibility(View.VISIBLE);
					return;
				}
			}
			break;
			// Packages have no shipping block, so it is hidden even when the packages are missing.
			case 2: // package
			{
				itemListTitle.setText(R.string.order_details_package_title);

				shippingContainer.setVisibility(View.GONE);

				if(order.getPackages() != null)
				{
					populateItems();

					emptyLayout.setVisibility(View.GONE);
					detailContainer.setVisibility(View.VISIBLE);
					return;
				}
			}
			break;
			default:
				emptyLayout.setVisibility(View.GONE);
				detailContainer.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.GONE);
				detailContainer.setVisibility(View.VISIBLE);
				return;
		}

		// details are incomplete, fetch the full order
		detailContainer.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		// The full order still lacks them: the no-data message stays instead of another fetch.
		if(fullOrderFetched)
		{
			return;
		}
		// The loading text stands in for the no-data message until either callback calls
		// resetEmptyState.
		emptyLayout.showLoading(R.string.order_details_loading_msg);

		// The fetched order goes through refreshView again, which shows it or, if it still lacks
		// the data for its type, the no-data message.
		new OrdersRequest().fetchOrderDetails(order.getOrderId(), new VolleyCallback()
		{
			@Override
			public void onError(VolleyError error)
			{
				emptyLayout.resetEmptyState();
			}

			@Override
			public void onResponse(Object response)
			{
				// The order and the flag are set before the detachment check, so they change even
				// when no view update follows.
				order = (OrdersRequest.Order)response;
				fullOrderFetched = true;

				if(getActivity() == null)
				{
					return;
				}

				// refreshView changes views, so it is posted through AppNavigator.runOnUiThread
				// instead of being run inside the callback.
				AppNavigator.getInstance().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						emptyLayout.resetEmptyState();
						refreshView();
					}
				});
			}
		});
	}

	@Override
	public String getScreenName()
	{
		return "BuyMore";
	}

	@Override
	public void initViews()
	{

	}

	@Override
	public String getFragmentName()
	{
		return "OrderDetailsFragment";
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.order_detail_btn_track)
		{
			// Opens the tracking link with an ACTION_VIEW intent. Any exception, such as no app
			// able to handle the link, is logged with the order id and answered with a generic
			// error message.
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(order.getTrackingLink())));
			}
			catch(Exception ex)
			{
				FileLogger.error("OrderDetails", "Can't open tracking link for order Id : " + order.getOrderId(), ex);
				AppNavigator.getInstance().showMessage(R.string.unexpected_error_msg);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without arguments the order stays null, and onViewCreated shows the error alert.
		if(getArguments() != null)
		{
			order = (OrdersRequest.Order)getArguments().getSerializable("KEY_ORDER_HISTORY");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_order_details, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// A missing order ends here, before any view is looked up, so refreshView is never
		// reached. The alert's button leaves the screen.
		if(order == null)
		{
			AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.unexpected_error_msg, R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							AppNavigator.getInstance().goBack();
						}
					});

			return;
		}

		orderNumberText = view.findViewById(R.id.order_detail_number);
		statusText = view.findViewById(R.id.order_detail_status);
		orderDateText = view.findViewById(R.id.order_detail_order_date);
		trackButton = view.findViewById(R.id.order_detail_btn_track);
		// ORing in the underline flag keeps the paint flags the view already has.
		trackButton.setPaintFlags(trackButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		trackButton.setOnClickListener(this);

		emptyLayout = view.findViewById(R.id.order_detail_no_data_view);
		// Sets the icon and message shown while the details stay unavailable.
		emptyLayout.setup(R.drawable.nodata_ic_err, R.string.order_details_no_data_msg);

		detailContainer = view.findViewById(R.id.order_detail_container);
		itemListTitle = view.findViewById(R.id.order_detail_item_list_title);

		ListView itemList = view.findViewById(R.id.order_detail_item_list);
		// The adapter is kept in itemAdapter so that populateItems can swap its rows later.
		itemList.setAdapter(itemAdapter = new ItemAdapter());

		shippingContainer = view.findViewById(R.id.order_detail_shipping_container);
		shippingNameText = view.findViewById(R.id.order_detail_shipping_name);
		shippingAddressText = view.findViewById(R.id.order_dvc_detail_shipping_address);
		shippingPhoneText = view.findViewById(R.id.order_dvc_detail_shipping_phone);

		refreshView();
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.order_details_title);
	}

	/**
	 * Rebuilds the list from the current order; refreshView calls it only once the data for the
	 * order's type is present. Types 1 and 3 map the device type to one labelled row, and type 4
	 * maps the cable type to one row, each with the order quantity as its value. For example, an
	 * OBD device order with quantity 3 yields a single row of the OBD title and 3. Type 2 lists
	 * the packages, and any other type leaves the list as it was.
	 */
	private void populateItems()
	{
		DeviceType dvcType;
		switch(order.getRequestTypeId())
		{
			case 1:
			case 3:
			{
				// A device type id that is unrecognised, or not one of the types below, leaves the list
				// unchanged.
				dvcType = DeviceType.fromTypeId(order.getDeviceTypeId());
				if(dvcType != null)
				{
					DetailItem item = null;
					switch(dvcType)
					{
						case OBD:
							item = new DetailItem(R.string.order_device_obd_title, order.getQuantity());
							break;

						case HARDWIRED:
							item = new DetailItem(R.string.order_device_hardwired_title, order.getQuantity());
							break;

						case JBUS_6PIN:
							item = new DetailItem(R.string.order_device_jbus_6pin_title, order.getQuantity());
							break;

						case JBUS_9PIN:
							item = new DetailItem(R.string.order_device_jbus_9pin_title, order.getQuantity());
							break;

						case JBUS_9PIN_T1_TL:
							item = new DetailItem(R.string.order_device_jbus_9pin_t1_tl_title, order.getQuantity());
							break;

						case JBUS_9PIN_T2_TL:
							item = new DetailItem(R.string.order_device_jbus_9pin_t2_tl_title, order.getQuantity());
							break;

						case JBUS_UNKNOWN_PORT:
							item = new DetailItem(R.string.order_device_jbus_generic_title, order.getQuantity());
							break;

						case JBUS_16PIN:
							item = new DetailItem(R.string.order_device_jbus_16pin_title, order.getQuantity());
							break;

						case ASSET_700:
							item = new DetailItem(R.string.order_device_asset_long_life_title, order.getQuantity());
							break;

						case ASSET_2830:
							item = new DetailItem(R.string.order_device_asset_recharge_title, order.getQuantity());
							break;

						case EVVIVAN_CAM:
							item = new DetailItem(R.string.order_device_cam, order.getQuantity());
							break;

						case EVVIVAN_AI_CAM:
							item = new DetailItem(R.string.order_device_cam_ai, order.getQuantity());
							break;

						default:
							break;
					}

					if(item != null)
					{
						itemAdapter.setSingleItem(item);
					}
				}
			}
			break;

			case 4:
			{
				// A null or unlisted cable type leaves the list unchanged, as it does for devices.
				dvcType = DeviceType.fromTypeId(order.getDeviceTypeId());
				if(dvcType != null)
				{
					DetailItem item = null;
					switch(dvcType)
					{
						case CABLE_OBD_II_Y:
							item = new DetailItem(R.string.order_cable_obd_two_y, order.getQuantity());
							break;

						// Flat and round extensions share one label.
						case CABLE_OBD_II_EXTENSION_FLAT:
						case CABLE_OBD_II_EXTENSION_ROUND:
							item = new DetailItem(R.string.order_cable_obd_two, order.getQuantity());
							break;

						case CABLE_JBUS_6PIN_PUSH:
							item = new DetailItem(R.string.order_cable_jbus_6pin_standard, order.getQuantity());
							break;

						case CABLE_JBUS_6PIN_TLY:
							item = new DetailItem(R.string.order_cable_jbus_6pin_tly, order.getQuantity());
							break;

						case CABLE_JBUS_9PIN_T1_PUSH:
							item = new DetailItem(R.string.order_cable_jbus_9pin_type1_standard, order.getQuantity());
							break;

						case CABLE_JBUS_9PIN_T1_TL:
							item = new DetailItem(R.string.order_cable_jbus_9pin_type1_tl, order.getQuantity());
							break;

						case CABLE_JBUS_9PIN_T1_TLY:
							item = new DetailItem(R.string.order_cable_jbus_9pin_type1_tly, order.getQuantity());
							break;

						case CABLE_JBUS_9PIN_T2_TL:
							item = new DetailItem(R.string.order_cable_jbus_9pin_type2_tl, order.getQuantity());
							break;

						case CABLE_JBUS_9PIN_T2_TLY:
							item = new DetailItem(R.string.order_cable_jbus_9pin_type2_tly, order.getQuantity());
							break;

						case CABLE_OBD_CAM:
							item = new DetailItem(R.string.order_cable_obd_cam, order.getQuantity());
							break;

						case CABLE_OBD_AI_CAM:
							item = new DetailItem(R.string.order_cable_obd_cam_ai, order.getQuantity());
							break;

						case VEHICLE_BATTERY_KIT_CAM:
							item = new DetailItem(R.string.order_cam_battery_kit, order.getQuantity());
							break;

						default:
							break;
					}

					if(item != null)
					{
						itemAdapter.setSingleItem(item);
					}
				}
			}
			break;

			case 2:
			{
				ArrayList<DetailItem> detailItems = new ArrayList<>();

				DetailItem item;
				// getPackages() is read as a map of String names to String values. An entry whose
				// value is null gets no row.
				for(String name : (java.util.Set<String>) order.getPackages().keySet())
				{
					String value = (String) order.getPackages().get(name);
					if(value == null)
					{
						continue;
					}

					item = new DetailItem(name, value);
					detailItems.add(item);
				}
				//sort packages
				Collections.sort(detailItems, new Comparator<DetailItem>()
				{
					@Override
					public int compare(DetailItem o1, DetailItem o2)
					{
						// String.compareTo orders by character code, so uppercase names sort
						// before lowercase ones; for example, Zeta comes before alpha.
						return o1.name.compareTo(o2.name);
					}
				});
				// The adapter keeps this list itself, replacing any earlier rows.
				itemAdapter.setItems(detailItems);
			}
			break;
		}
	}

	/**
	 * One list row: a label and its value text.
	 */
	private static class DetailItem
	{
		String name;
		String value;

		DetailItem(String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		/**
		 * Resolves the label from a string resource and turns the number into text, so value must
		 * not be null.
		 */
		DetailItem(int resId, Number value)
		{
			this.name = BaseApplication.getAppContext().getString(resId);
			this.value = value.toString();
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private class ItemAdapter extends BaseAdapter
	{
		/**
		 * The rows on screen. setSingleItem and setItems replace them and notify the list.
		 */
		private ArrayList<DetailItem> items = new ArrayList<>();

		@Override
		public int getCount()
		{
			// Reports zero rows if the list has been set to null.
			return items == null ? 0 : items.size();
		}

		@Override
		public DetailItem getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled cell when the list passes one, and inflates a new cell only when
			// it does not.
			if(convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.order_detail_item_cell, parent, false);
			}

			DetailItem item = getItem(position);
			((TextView)convertView.findViewById(R.id.order_detail_item_name)).setText(item.name);
			((TextView)convertView.findViewById(R.id.order_detail_item_value)).setText(item.value);
			return convertView;
		}

		/**
		 * Replaces all rows with the one item, creating the list first if it was set to null.
		 */
		void setSingleItem(DetailItem item)
		{
			if(items == null)
			{
				items = new ArrayList<>();
			}
			else
			{
				items.clear();
			}
			items.add(item);
			notifyDataSetChanged();
		}

		void setItems(ArrayList<DetailItem> items)
		{
			this.items = items;
			notifyDataSetChanged();
		}
	}
}
