/*
 * Fetches the order history once through OrdersRequest, sorts it newest first and splits it by
 * request type into separate lists held on the fragment, then shows one list at a time in a
 * ListView chosen by tab positions 0 to 4. Because the lists live in fields rather than in the
 * view, a recreated view reuses them and only refetches while allOrders is still null. The
 * selected tab is recorded on row taps and reselected in onResume. Tapping a row opens
 * OrderDetailsFragment with that order. The inner OrderAdapter turns each order into a row of
 * status, tracking link, description, date and quantity.
 */
package com.evvivan.smartfleet.ui.fragments.orders.history;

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
import android.widget.AdapterView;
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
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.DeviceType;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderHistoryFragment extends FleetBaseFragment implements TabLayout.OnTabSelectedListener, AdapterView.OnItemClickListener{

	/**
	 * Whole server response sorted newest first; it stays null until a List response arrives, and
	 * onViewCreated uses that null as the signal to fetch again.
	 */
	private List<OrdersRequest.Order> allOrders;
	/**
	 * This and the next three lists are rebuilt on each response by request type id: 1 goes here,
	 * 2 to serviceOrders, 3 to camOrders and 4 to cableOrders; orders with any other type id
	 * appear only in allOrders.
	 */
	private List<OrdersRequest.Order> deviceOrders;
	private List<OrdersRequest.Order> serviceOrders;
	private List<OrdersRequest.Order> cableOrders;
	private List<OrdersRequest.Order> camOrders;

	private TabLayout tabLayout;
	private ListView orderListView;
	private EmptyDataLayout noDataLayout;

	private OrderAdapter adapter;

	/**
	 * Tab position reapplied in onResume, written by onTabSelected and onItemClick; it starts at
	 * 0, the tab holding every order.
	 */
	private int selectedTab = 0;

	/**
	 * Hides tabs and list behind a loading state, then the callback fills the lists and, on the UI
	 * thread, picks between error message, empty message and the populated list. onViewCreated
	 * must have found the three views before this runs.
	 */
	private void loadOrders()
	{
		tabLayout.setVisibility(View.GONE);
		orderListView.setVisibility(View.GONE);

		noDataLayout.setVisibility(View.VISIBLE);
		noDataLayout.showLoading(R.string.order_history_loading_msg);

		new OrdersRequest().fetchOrderHistory(new VolleyCallback()
		{
			@Override
			public void onResponse(Object response)
			{
				// Any other response type leaves allOrders as it was, which is null because this
				// method only runs while it is null, so the UI step shows the unexpected error
				// message.
				if (response instanceof List)
				{
					allOrders = (List<OrdersRequest.Order>) response;
					// Newest orders first
					Collections.sort(allOrders, (o1, o2) -> Long.compare(o2.getOrderTime(), o1.getOrderTime()));

					// Fresh lists on every response, so a second load never stacks orders onto the
					// results of an earlier one.
					deviceOrders = new ArrayList<>();
					serviceOrders = new ArrayList<>();
					cableOrders = new ArrayList<>();
					camOrders = new ArrayList<>();

					for (OrdersRequest.Order order : allOrders)
					{
						// Type ids outside 1 to 4 match no case and are skipped here without
						// error.
						switch (order.getRequestTypeId())
						{
							case 1:
							{
								deviceOrders.add(order);
								break;
							}
							case 2:
							{
								serviceOrders.add(order);
								break;
							}
							case 3:
							{
								camOrders.add(order);
								break;
							}
							case 4:
							{
								cableOrders.add(order);
								break;
							}
						}
					}
				}

				// The views are touched only inside this runnable; if the fragment has lost its
				// activity by the time the request returns, every view update is skipped.
				AppNavigator.getInstance().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (getActivity() == null)
						{
							return;
						}

						// Clears the loading state before the message or the list takes its place.
						noDataLayout.resetEmptyState();

						if (allOrders == null)
						{
							FileLogger.error("OrderHistoryFragment", "Got invalid response.");
							noDataLayout.setMessage(R.string.unexpected_error_msg);
						}
						else if (allOrders.isEmpty())
						{
							FileLogger.error("OrderHistoryFragment", "Received empty package list.");
							noDataLayout.setMessage(R.string.order_history_empty);
						}
						else
						{
							noDataLayout.setVisibility(View.GONE);
							tabLayout.setVisibility(View.VISIBLE);
							orderListView.setVisibility(View.VISIBLE);
							// The adapter starts on the full list, matching tab position 0, which
							// the tab layout shows first.
							adapter.setOrders(allOrders);
						}
					}
				});
			}

			@Override
			public void onError(VolleyError error)
			{
				// The error text shown is the VolleyError's own message, and the tabs and list
				// stay hidden.
				FileLogger.error("OrderHistoryFragment", "Error while requesting package list from server.");
				noDataLayout.resetEmptyState();
				noDataLayout.setMessage(error.getMessage());
			}
		});
	}

	@Override
	public void initViews()
	{
	}

	@Override
	public String getFragmentTag()
	{
		return "OrderHistoryFragment";
	}

	@Override
	public String getScreenName()
	{
		return "BuyMore";
	}

	/**
	 * Every position scrolls to the top, swaps the adapter's list and shows either the list or the
	 * empty message, so the two never appear together. Position 3 shows cableOrders (type 4) and
	 * position 4 shows camOrders (type 3). Any other position only scrolls.
	 */
	@Override
	public void onTabSelected(TabLayout.Tab tab)
	{
		orderListView.smoothScrollToPosition(0);
		switch (tab.getPosition())
		{
			case 0:
			{
				selectedTab = 0;
				adapter.setOrders(allOrders);
				// A null list counts as empty, which covers a tab chosen before any response has
				// arrived.
				if (allOrders == null || allOrders.isEmpty())
				{
					orderListView.setVisibility(View.GONE);
					noDataLayout.setMessage(R.string.order_history_empty);
					noDataLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					noDataLayout.setVisibility(View.GONE);
					orderListView.setVisibility(View.VISIBLE);
				}
				break;
			}
			case 1:
			{
				selectedTab = 1;
				adapter.setOrders(deviceOrders);
				if (deviceOrders == null || deviceOrders.isEmpty())
				{
					orderListView.setVisibility(View.GONE);
					noDataLayout.setMessage(R.string.order_history_empty);
					noDataLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					noDataLayout.setVisibility(View.GONE);
					orderListView.setVisibility(View.VISIBLE);
				}
				break;
			}
			case 2:
			{
				selectedTab = 2;
				adapter.setOrders(serviceOrders);
				if (serviceOrders == null || serviceOrders.isEmpty())
				{
					orderListView.setVisibility(View.GONE);
					noDataLayout.setMessage(R.string.order_history_empty);
					noDataLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					noDataLayout.setVisibility(View.GONE);
					orderListView.setVisibility(View.VISIBLE);
				}
				break;
			}
			case 3:
			{
				selectedTab = 3;
				adapter.setOrders(cableOrders);
				if (cableOrders == null || cableOrders.isEmpty())
				{
					orderListView.setVisibility(View.GONE);
					noDataLayout.setMessage(R.string.order_history_empty);
					noDataLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					noDataLayout.setVisibility(View.GONE);
					orderListView.setVisibility(View.VISIBLE);
				}
				break;
			}
			case 4:
			{
				selectedTab = 4;
				adapter.setOrders(camOrders);
				if (camOrders == null || camOrders.isEmpty())
				{
					orderListView.setVisibility(View.GONE);
					noDataLayout.setMessage(R.string.order_history_empty);
					noDataLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					noDataLayout.setVisibility(View.GONE);
					orderListView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab)
	{

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab)
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment host attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_order_history, container, false);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Drops the listener added in onViewCreated, so the destroyed view's TabLayout no longer
		// calls back into this fragment.
		tabLayout.removeOnTabSelectedListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Bundle bundle = new Bundle();
		// The position indexes whatever list the adapter holds now, that is, the list of the
		// current tab. The order travels to OrderDetailsFragment serialized under the key
		// "KEY_ORDER_HISTORY".
		bundle.putSerializable("KEY_ORDER_HISTORY", adapter.getItem(position));

		// Recorded before navigating so that onResume can reselect this tab when the user comes
		// back.
		selectedTab = tabLayout.getSelectedTabPosition();

		OrderDetailsFragment detailFrag = new OrderDetailsFragment();
		detailFrag.setArguments(bundle);
		AppNavigator.getInstance().showFragment(detailFrag);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// getTabAt returns null for a position the layout has no tab for, so the selection is
		// skipped rather than failing.
		TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
		if (tab != null)
		{
			tab.select();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The views are looked up before the data branch below, since loadOrders and every branch
		// use all three.
		noDataLayout = (EmptyDataLayout) view.findViewById(R.id.order_history_no_data_view);
		noDataLayout.setup(R.drawable.nodata_ic_err, R.string.order_history_empty);

		tabLayout = view.findViewById(R.id.order_history_tab_container);
		tabLayout.addOnTabSelectedListener(this);

		orderListView = view.findViewById(R.id.order_history_list);
		orderListView.setOnItemClickListener(this);
		adapter = new OrderAdapter();
		orderListView.setAdapter(adapter);

		// Null means no response yet, so a request is made. Otherwise the cached lists are shown
		// without a new request: an empty result gets the empty message with tabs hidden, and
		// anything else shows tabs and the full list.
		if (allOrders == null)
		{
			loadOrders();
		}
		else if (allOrders.isEmpty())
		{
			noDataLayout.setMessage(R.string.order_history_empty);
			noDataLayout.setVisibility(View.VISIBLE);
			tabLayout.setVisibility(View.GONE);
			orderListView.setVisibility(View.GONE);
		}
		else
		{
			noDataLayout.setVisibility(View.GONE);
			tabLayout.setVisibility(View.VISIBLE);
			orderListView.setVisibility(View.VISIBLE);
			adapter.setOrders(allOrders);
		}
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.orders_history_title);
	}

	/**
	 * Renders a row for each order in whichever list the fragment hands it. It keeps a reference
	 * to that list, and it creates its two colour spans once and shares them across rows.
	 */
	private class OrderAdapter extends BaseAdapter{

		/**
		 * Null until setOrders is first called; getCount reports zero in that case.
		 */
		private List<OrdersRequest.Order> orders;

		/**
		 * Created on the first buildLabelValue call and reused for every label after that.
		 */
		private ForegroundColorSpan greySpan;

		private ForegroundColorSpan blackSpan;

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused, so each field below is set again every time to overwrite
			// what the previous order left behind.
			View view = convertView;
			if (view == null)
			{
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_history_cell, parent, false);
			}

			OrdersRequest.Order order = getItem(position);

			TextView orderNo = (TextView) view.findViewById(R.id.order_history_number);
			orderNo.setText(order.getOrderId());

			TextView status = (TextView) view.findViewById(R.id.order_history_status);

			GradientDrawable bgShape = (GradientDrawable) status.getBackground();
			status.setText(order.getOrderStatus());
			// Blank, "New" and "Open" statuses, in any case, all display as "New" on the accent
			// colour; for example "open" shows "New". "Completed" and "Cancelled" each get a fixed
			// colour, and any other status keeps its own text on a fallback colour.
			if (AppUtils.isBlankString(order.getOrderStatus()) || "New".equalsIgnoreCase(order.getOrderStatus()) || "Open".equalsIgnoreCase(order.getOrderStatus()))
			{
				status.setText("New");
				bgShape.setColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));
			}
			else if ("Completed".equalsIgnoreCase(order.getOrderStatus()))
			{
				bgShape.setColor(Color.parseColor("#6CC049"));
			}
			else if ("Cancelled".equalsIgnoreCase(order.getOrderStatus()))
			{
				bgShape.setColor(Color.parseColor("#F32C1E"));
			}
			else
			{
				bgShape.setColor(Color.parseColor("#FFED9400"));
			}

			TextView track = (TextView) view.findViewById(R.id.order_history_track);
			// OR-ing the flag keeps the existing paint flags, and binding the same recycled row
			// again leaves it unchanged.
			track.setPaintFlags(track.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

			if (AppUtils.isBlankString(order.getTrackingLink()))
			{
				// INVISIBLE rather than GONE keeps the link's space, so rows with and without
				// tracking keep the same layout.
				track.setVisibility(View.INVISIBLE);
			}
			else
			{
				track.setVisibility(View.VISIBLE);
				track.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// A malformed link or a device with nothing to open it throws here; the
						// exception is logged with the order id and a generic message is shown
						// instead of crashing.
						try
						{
							startActivity(new Intent("android.intent.action.VIEW", Uri.parse(order.getTrackingLink())));
						}
						catch (Exception ex)
						{
							FileLogger.error("OrderHistoryFragment", "Can't open tracking link for order Id : " + order.getOrderId(), ex);
							AppNavigator.getInstance().showMessage(R.string.unexpected_error_msg);
						}
					}
				});
			}

			TextView desc = (TextView) view.findViewById(R.id.order_history_desc);
			// Request types 1 and 3 describe the device type, 2 the service package count, and 4
			// the cable type; a null device type or any other request type shows "--".
			switch (order.getRequestTypeId())
			{
				case 1:
				case 3:
				{
					DeviceType type = DeviceType.fromTypeId(order.getDeviceTypeId());
					if (type == null)
					{
						desc.setText("--");
					}
					else
					{
						switch (type)
						{
							case OBD:
							{
								desc.setText(R.string.order_device_obd_title);
								break;
							}
							case HARDWIRED:
							{
								desc.setText(R.string.order_device_hardwired_title);
								break;
							}
							case JBUS_6PIN:
							{
								desc.setText(R.string.order_device_jbus_6pin_title);
								break;
							}
							case JBUS_UNKNOWN_PORT:
							{
								desc.setText(R.string.order_device_jbus_generic_title);
								break;
							}
							case JBUS_16PIN:
							{
								desc.setText(R.string.order_device_jbus_16pin_title);
								break;
							}
							case ASSET_700:
							{
								desc.setText(R.string.order_device_asset_long_life_title);
								break;
							}
							case ASSET_2830:
							{
								desc.setText(R.string.order_device_asset_recharge_title);
								break;
							}
							case EVVIVAN_CAM:
							{
								desc.setText(R.string.order_device_cam);
								break;
							}
							case EVVIVAN_AI_CAM:
							{
								desc.setText(R.string.order_device_cam_ai);
								break;
							}
							case JBUS_9PIN:
							{
								desc.setText(R.string.order_device_jbus_9pin_title);
								break;
							}
							case JBUS_9PIN_T1_TL:
							{
								desc.setText(R.string.order_device_jbus_9pin_t1_tl_title);
								break;
							}
							case JBUS_9PIN_T2_TL:
							{
								desc.setText(R.string.order_device_jbus_9pin_t2_tl_title);
								break;
							}							
							default:
							{
								desc.setText("--");
								break;
							}
						}
					}
					break;
				}
				case 2:
				{
					// The label is followed by a space and the package count, so a count of 3
					// gives the label then " 3".
					desc.setText(buildLabelValue(BaseApplication.getAppContext().getString(R.string.order_history_service_desc), Integer.toString(order.getPackageCount())));
					break;
				}
				case 4:
				{
					DeviceType type = DeviceType.fromTypeId(order.getDeviceTypeId());
					if (type == null)
					{
						desc.setText("--");
					}
					else
					{
						switch (type)
						{
							case CABLE_OBD_II_EXTENSION_FLAT:
							case CABLE_OBD_II_EXTENSION_ROUND:
							{
								desc.setText(R.string.order_cable_obd_two);
								break;
							}
							case CABLE_OBD_II_Y:
							{
								desc.setText(R.string.order_cable_obd_two_y);
								break;
							}							
							case CABLE_JBUS_6PIN_PUSH:
							{
								desc.setText(R.string.order_cable_jbus_6pin_standard);
								break;
							}							
							case CABLE_JBUS_6PIN_TLY:
							{
								desc.setText(R.string.order_cable_jbus_6pin_tly);
								break;
							}
							case CABLE_JBUS_9PIN_T1_PUSH:
							{
								desc.setText(R.string.order_cable_jbus_9pin_type1_standard);
								break;
							}							
							case CABLE_JBUS_9PIN_T1_TL:
							{
								desc.setText(R.string.order_cable_jbus_9pin_type1_tl);
								break;
							}
							case CABLE_JBUS_9PIN_T1_TLY:
							{
								desc.setText(R.string.order_cable_jbus_9pin_type1_tly);
								break;
							}							
							case CABLE_JBUS_9PIN_T2_TL:
							{
								desc.setText(R.string.order_cable_jbus_9pin_type2_tl);
								break;
							}
							case CABLE_JBUS_9PIN_T2_TLY:
							{
								desc.setText(R.string.order_cable_jbus_9pin_type2_tly);
								break;
							}
							case CABLE_OBD_CAM:
							{
								desc.setText(R.string.order_cable_obd_cam);
								break;
							}
							case CABLE_OBD_AI_CAM:
							{
								desc.setText(R.string.order_cable_obd_cam_ai);
								break;
							}
							case VEHICLE_BATTERY_KIT_CAM:
							{
								desc.setText(R.string.order_cam_battery_kit);
								break;
							}
						}
					}
					break;
				}
				default:
				{
					desc.setText("--");
				}
			}
			TextView date = (TextView) view.findViewById(R.id.order_history_date);
			// Date label followed by the formatted order time, with the same grey/black styling as
			// the other labelled fields.
			date.setText(buildLabelValue(BaseApplication.getAppContext().getString(R.string.order_history_date), AppUtils.formatTimestamp(order.getOrderTime(), false, null)));

			// Orders of type 3 without a quantity count as a single item
			int qty = order.getQuantity();
			// Only type 3 is adjusted: a type 3 order with quantity 0 shows 1, while a type 1
			// order with quantity 0 still shows 0.
			if (qty == 0 && order.getRequestTypeId() == 3)
			{
				qty = 1;
			}

			TextView quantity = (TextView) view.findViewById(R.id.order_history_quantity);
			quantity.setText(buildLabelValue(BaseApplication.getAppContext().getString(R.string.order_history_quantity), Integer.toString(qty)));

			return view;
		}

		/**
		 * Builds "label value" with the label grey and the value black; with a 5-character label,
		 * the grey span covers 0 to 5, then one unstyled space, then the value. Exclusive span
		 * bounds keep text added next to a span from taking its colour.
		 */
		private SpannableStringBuilder buildLabelValue(String label, String value)
		{
			SpannableStringBuilder builder = new SpannableStringBuilder();
			if (greySpan == null)
			{
				greySpan = new ForegroundColorSpan(Color.parseColor("#999999"));
			}

			SpannableString title = new SpannableString(label);
			title.setSpan(greySpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (blackSpan == null)
			{
				blackSpan = new ForegroundColorSpan(Color.BLACK);
			}

			SpannableString valueStr = new SpannableString(value);
			valueStr.setSpan(blackSpan, 0, valueStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			builder.append(title);
			builder.append(" ");
			builder.append(valueStr);

			return builder;
		}

		@Override
		public int getCount()
		{
			// Treating a null list as empty lets the ListView draw before any orders have been
			// set.
			return orders == null ? 0 : orders.size();
		}

		@Override
		public OrdersRequest.Order getItem(int position)
		{
			// ListView only asks for positions below getCount, so no bounds check is made here.
			return orders.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the id, so ids change when setOrders swaps the list.
			return position;
		}

		/**
		 * Stores the caller's list reference and asks the ListView to rebind its visible rows;
		 * onTabSelected calls this on every tab change.
		 */
		void setOrders(List<OrdersRequest.Order> orders)
		{
			this.orders = orders;
			this.notifyDataSetChanged();
		}
	}
}
