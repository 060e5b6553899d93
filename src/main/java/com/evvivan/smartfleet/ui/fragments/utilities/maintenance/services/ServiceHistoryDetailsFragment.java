/*
 * Shows a single service history record passed in the fragment arguments. The fields are
 * maintenance type, date, time in service, engine hours, vehicle icon and name, services with
 * their total cost, comments, invoice, vendor, odometer and attachments. onCreate reads the record
 * and the device type from the bundle that ServiceHistoryFragment fills, and onViewCreated formats
 * each field, showing "-" for blank values. Tapping an attachment opens its URL through a chooser.
 * While resumed, the fragment listens on CommunicationService, and onClass rechecks details
 * access, handing off to MaintenanceAccessHelper if access is gone.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.DeviceType2;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ServiceHistoryDetailsFragment extends FleetBaseFragment implements AdapterView.OnItemClickListener,
		ClassCallback {

	/**
	 * Stays -1 when the argument is absent; both -1 and the asset tracker type get the generic
	 * asset icon.
	 */
	private int deviceType;
	/**
	 * Read once in onCreate. onViewCreated and onItemClick use it without a null check, so the
	 * fragment needs the SERVICE_HISTORY_USER_DATA argument.
	 */
	private MaintenanceServiceHistoryBean historyBean;

	@Override
	public void initViews() {}

	@Override
	public String getFragmentName() {
		return "ServiceHistoryDetailsFragment";
	}

	@Override
	public String getModuleName() {
		return "Maintenance";
	}

	@Override
	public void onClass(final Class clazz) {
		if (!MaintenanceAccessHelper.isDetailsAccessible()) {
			MaintenanceAccessHelper.handleAccessLost();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			historyBean = (MaintenanceServiceHistoryBean) getArguments().getSerializable("SERVICE_HISTORY_USER_DATA");
			// Defaults to -1 when the caller did not put a device type, which happens for groups
			// that are not VehicleRecord.
			deviceType = getArguments().getInt("KEY_SERVICE_HISTORY_DVC_TYPE", -1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.se_history_details, container, false);
	}

	@Override
	public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
		// The position indexes the same getUrlList() list handed to the attachment adapter, so row
		// i opens URL i.
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(historyBean.getUrlList().get(position)));
		startActivity(Intent.createChooser(browserIntent, "Choose browser"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the addListener call in onResume, so notifications stop while the fragment is
		// not in the foreground.
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.se_history);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checks access before listening, because access may have changed while the fragment was
		// paused.
		onClass(null);
		CommunicationService.getInstance().addListener(this);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((TextViewWithCustomFont) view.findViewById(R.id.se_maintenance_type)).setText(ServiceHistoryFragment
				.getServiceTypeName(historyBean.getCategory()));
		((TextViewWithCustomFont) view.findViewById(R.id.se_service_date)).setText(AppUtils.formatTimestamp(historyBean
				.getServiceDate(), false, ""));
		// A non-blank but non-numeric value throws NumberFormatException and also shows "-".
		if (!AppUtils.isBlankString(historyBean.getDaysInService())) {
			try {
				// The value is in hours; split it into days, hours and minutes
				final double totalMin = Double.parseDouble(historyBean.getDaysInService()) * 60;
				// Example: "26.5" hours gives 1590 minutes, which is 1 day with 150 minutes left,
				// which is 2 hours and 30 minutes. The casts drop any fraction of a minute.
				final int daysOfService = (int) (totalMin / 1440);
				final double leftOfDayMins = totalMin % 1440;
				final int inHrs = (int) (leftOfDayMins / 60);
				final int leftOfHrs = (int) (leftOfDayMins % 60);
				final StringBuilder daysOfServiceStr = new StringBuilder();
				// Zero parts are skipped, so "24" shows only one day, and a value under one minute
				// leaves the builder empty and shows "-".
				if (daysOfService > 0) {
					daysOfServiceStr.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.days,
							daysOfService, daysOfService));
					daysOfServiceStr.append(" ");
				}
				if (inHrs > 0) {
					daysOfServiceStr.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.hours, inHrs,
							inHrs));
					daysOfServiceStr.append(" ");
				}
				if (leftOfHrs > 0) {
					daysOfServiceStr.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.mins, leftOfHrs,
							leftOfHrs));
				}
				if (!AppUtils.isBlankString(daysOfServiceStr.toString())) {
					((TextViewWithCustomFont) view.findViewById(R.id.se_history_days_of_service)).setText(daysOfServiceStr);
				}
				else {
					((TextViewWithCustomFont) view.findViewById(R.id.se_history_days_of_service)).setText("-");
				}
			}
			catch (final NumberFormatException e) {
				((TextViewWithCustomFont) view.findViewById(R.id.se_history_days_of_service)).setText("-");
			}
		}
		else {
			((TextViewWithCustomFont) view.findViewById(R.id.se_history_days_of_service)).setText("-");
		}
		((TextViewWithCustomFont) view.findViewById(R.id.se_history_engine_hours)).setText(
				(AppUtils.isBlankString(historyBean.getEngineHours()) ? "-" : historyBean.getEngineHours()));

		// Only a known device type that is not an asset tracker gets an icon based on the vehicle
		// type.
		if (deviceType != -1 && deviceType != DeviceType2.ASSET_TRACKER.getTypeConstant()) {
			((ImageView) view.findViewById(R.id.se_history_details_vtype)).setImageResource(AppUtils.getVehicleIconResource(historyBean
					.getVehicleType()));
		}
		else {
			((ImageView) view.findViewById(R.id.se_history_details_vtype)).setImageResource(R.drawable.lm_ic_asset);
		}
		((TextViewWithCustomFont) view.findViewById(R.id.se_vehicle_name)).setText(historyBean.getVehicleName());

		final List<String> serviceDetails = historyBean.getServiceDetails();
		String[] services;
		double totalCost = 0.0;
		if (serviceDetails != null && !serviceDetails.isEmpty()) {
			// Sorts the record's own list in place by the whole "name~cost" string, so the adapter
			// below also shows the services in alphabetical order.
			Collections.sort(serviceDetails);
			services = new String[serviceDetails.size()];
			// Each entry is "name~cost"
			for (int i = 0; i < historyBean.getServiceDetails().size(); i++) {
				// The limit of -1 keeps a trailing empty part, so "Oil~" yields ["Oil", ""] and
				// adds nothing to the total.
				final String[] serviceNameWithCost = serviceDetails.get(i).split("~", -1);
				services[i] = serviceNameWithCost[0];
				// A blank or "-" cost counts as 0, so "Oil~20.5" and "Filter~-" total 20.5.
				totalCost += (!AppUtils.isBlankString(serviceNameWithCost[1]) && !"-".equalsIgnoreCase(serviceNameWithCost[1]))
						? Double.valueOf(serviceNameWithCost[1]) : 0.0;
			}

			final String currency = AppSettings.getInstance().getString("currency", "$");
			// When the record carries its own service cost, that value replaces the summed one;
			// the sum is used only when that cost is null.
			totalCost = (historyBean.getServiceCost() != null) ? Double.parseDouble(historyBean.getServiceCost()) : totalCost;
			((TextViewWithCustomFont) view.findViewById(R.id.se_details_service_cost)).setText(currency + " " + String.format
					(Locale.US, "%.2f", totalCost));

			final ListView servicePerformedLv = view.findViewById(R.id.service_performed_list);
			final ServiceDetailsAdapter serviceDetailsAdapter = new ServiceDetailsAdapter();
			serviceDetailsAdapter.setItems(serviceDetails);
			servicePerformedLv.setAdapter(serviceDetailsAdapter);
		}
		else {
			// Without services, the whole services-and-cost card is hidden.
			view.findViewById(R.id.se_service_details_Card).setVisibility(View.GONE);
		}

		((TextViewWithCustomFont) view.findViewById(R.id.se_history_comments)).setText((AppUtils.isBlankString(historyBean
				.getComments()) ? "-" : historyBean.getComments()));

		((TextViewWithCustomFont) view.findViewById(R.id.se_history_invoice_number)).setText((AppUtils.isBlankString(historyBean
				.getInvoiceNumber()) ? "-" : historyBean.getInvoiceNumber()));

		((TextViewWithCustomFont) view.findViewById(R.id.se_history_service_center)).setText((AppUtils.isBlankString(historyBean
				.getVendor()) ? "-" : historyBean.getVendor()));

		((TextViewWithCustomFont) view.findViewById(R.id.se_history_odometer_details)).setText((!AppUtils.isBlankString
				(historyBean.getOdometerReading()) ? formatOdometer(historyBean.getOdometerReading()) : "-"));

		final List<String> attachments = historyBean.getUrlList();
		if (attachments != null && !attachments.isEmpty()) {
			final ListView attachmentsLv = view.findViewById(R.id.se_service_attachments_list);
			// Read-only rows: no delete buttons and no file sizes, since the entries are URLs.
			final AttachmentListAdapter attachmentListAdapter = new AttachmentListAdapter(false, false);
			attachmentListAdapter.setItems(attachments);
			attachmentsLv.setAdapter(attachmentListAdapter);
			// Row taps go to onItemClick, which opens the URL.
			attachmentsLv.setOnItemClickListener(this);
		}
		else {
			// Without attachments, the whole attachments section is hidden.
			view.findViewById(R.id.se_service_attachments).setVisibility(View.GONE);
		}
	}

	// The reading is in kilometres; convert it to the unit chosen in the settings
	private String formatOdometer(final String odometer) {
		// MILES is the default when no unit has been saved.
		final String distanceUnit = AppSettings.getInstance().getString("distance", "MILES");
		String distanceWithUnit = odometer;
		if ("MILES".equalsIgnoreCase(distanceUnit)) {
			// Example: "100" km becomes 62.137 miles and shows as "62 mi".
			final double miles = Double.parseDouble(odometer) * 0.62137119223733;
			distanceWithUnit = String.format(Locale.US, "%.0f", miles) + " mi";
		}
		else if ("KM".equalsIgnoreCase(distanceUnit)) {
			// The reading is only rounded, so "100.4" shows as "100 km".
			distanceWithUnit = String.format(Locale.US, "%.0f", Double.valueOf(odometer)) + " km";
		}
		else {
			// Any other unit name is appended to the raw reading without conversion.
			distanceWithUnit += (" " + distanceUnit);
		}
		return distanceWithUnit;
	}
}
