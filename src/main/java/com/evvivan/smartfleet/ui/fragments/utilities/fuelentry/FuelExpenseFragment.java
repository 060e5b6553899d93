/*
 * Shows a fuel-expense screen where a user records a fill-up for a vehicle and browses past
 * fill-ups grouped by vehicle. onCreate reads the user's role, currency and units from settings.
 * onCreateView binds either the admin or the non-admin layout and, when nothing is cached, calls
 * loadVehicles. That fetch is followed by either one request for all entries (admin) or a chain of
 * per-vehicle requests driven by pageIndex. Results go into entriesByVehicle and sortedVehicles,
 * which feed FuelGroupAdapter and are also updated locally after a successful submit. Form values
 * come from pickers, are validated in submitEntry and are sent through FuelExpenseCommTask, while
 * restoreForm and the detail fields carry the visible panel across view recreation.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.fuelentry;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsAddress;
import app.gps.ReverseGeocoder;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.communication.commTasks.utilities.FuelExpenseCommTask;
import com.evvivan.smartfleet.communication.commTasks.utilities.FuelExpenseCommTask.FuelEntrySubmitData;
import com.evvivan.smartfleet.communication.commTasks.utilities.FuelExpenseCommTask.StationAddress;
import com.evvivan.smartfleet.communication.volleyTasks.MaintenanceAndFuelVolleyRequests;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.fragments.vehicleselection.VehicleSearchFragment;
import com.evvivan.smartfleet.ui.utils.DecimalTextWatcher;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.placepicker.PlacePickerActivity;
import com.evvivan.smartfleet.utility.DeviceType2;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;
import com.evvivan.smartfleet.utility.pojo.FuelExpense;
import com.evvivan.smartfleet.utility.pojo.LatLngPoint;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.joda.time.DateTime;

/**
 * Acts as its own click, touch and focus listener and as the callback target for group expansion,
 * entry clicks and vehicle selection. Data fields outlive the view, so a second onCreateView
 * reuses loaded lists instead of fetching again.
 */
public class FuelExpenseFragment extends FleetBaseFragment
	implements View.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener,
	FuelGroupAdapter.GroupExpandListener, FuelEntryAdapter.FuelEntryListener, listeners.VehicleSelectionListener
{
	private final String fragmentTag = "FuelExpenseFragment";
	/**
	 * selectedFuelIndex indexes this array, and both the displayed text and the submitted fuel
	 * type are read from it, so the default index 1 means "Gasoline".
	 */
	private final String[] fuelTypes = { "Diesel", "Gasoline", "Other" };
	// region Views
	private EmptyDataLayout emptyDataView;

	/**
	 * dataContainer wraps both role layouts; entryDataContainer and historyContainer are taken
	 * from whichever of the admin or non-admin containers onCreateView picks for the current role.
	 */
	private View dataContainer, entryDataContainer, historyContainer, detailContainer;

	private EmptyDataLayout emptyHistoryView;

	private EditText vehicleField, stationNameField, fuelTypeField, priceField, quantityField,
		odometerField, dateTimeField;

	private TextView totalView;

	private RecyclerView historyRecycler;

	private FloatingActionButton addEntryButton;

	// endregion Views

	// region List variables
	private FuelGroupAdapter adapter;

	/**
	 * Vehicle list returned by the fetch with asset trackers removed; its order sets the
	 * per-vehicle request order, and it is passed to the vehicle search screen.
	 */
	private ArrayList<VehicleRecord> vehicles;

	/**
	 * Subset of vehicles that have entries, ordered by the transaction date of each vehicle's
	 * first entry, latest first; the adapter shows groups in this order.
	 */
	private ArrayList<VehicleRecord> sortedVehicles;

	/**
	 * Lookups use VehicleRecord's equals and hashCode. In the per-vehicle path a vehicle with no
	 * entries gets no key at all.
	 */
	private HashMap<VehicleRecord, ArrayList<FuelExpense>> entriesByVehicle;
	// endregion

	// region Selection variables
	private BottomSheetDialog bottomSheetDialog;

	/**
	 * Null leaves the vehicle field empty and makes submitEntry stop with an error on that field.
	 */
	private VehicleRecord selectedVehicle;

	/**
	 * Starts at 1 ("Gasoline"); resetForm(true) puts it back to 1, and resetForm clamps any
	 * out-of-range value to 0.
	 */
	private int selectedFuelIndex = 1,
		// Index of the vehicle whose entries are being loaded, only used for drivers
		pageIndex = 0;

	// endregion

	// region location variables
	private LatLngPoint stationPlace;

	/**
	 * Reverse-geocoded details for stationPlace; null from each new pick until the geocoder
	 * answers, in which case submitEntry builds one from stationPlace itself.
	 */
	private StationAddress stationAddress;

	// endregion

	// region date and time picker variables
	private DatePickerDialog datePickerDialog;

	private TimePickerDialog timePickerDialog;

	/**
	 * Moment of the fill-up shown in the date field and sent as epoch milliseconds;
	 * resetForm(true) sets it to now.
	 */
	private DateTime entryDateTime;

	// endregion

	private String fuelUnit, distanceUnit, currency;

	/**
	 * loading is true from loadVehicles until a cycle finishes or fails, and onCreateView then
	 * shows the loading state instead of starting another load. loadFailed is set by error
	 * callbacks and cleared at the start of each cycle. restoreForm chooses between showing the
	 * form and the history once the view is built.
	 */
	private boolean loading, loadFailed, restoreForm, isAdmin = false;

	/**
	 * Kept with detailEntry so that onCreateView can reopen the detail panel after the view is
	 * rebuilt; onReturnedToForeground clears both.
	 */
	private VehicleRecord detailVehicle;

	private FuelExpense detailEntry;

	/**
	 * -1 means unknown; onCreate tries to read it and onViewCreated retries, and the fuel type
	 * sheet uses a quarter of it as its height.
	 */
	private int screenHeight = -1;

	/**
	 * Fetches history for vehicles[index]. On success it calls itself with the next index, so
	 * requests run one after another rather than in parallel. Only the response for the last
	 * vehicle builds sortedVehicles and shows the data. With three vehicles the indexes go 0, 1,
	 * 2, and after index 2 the test 2 < 2 fails, so the chain ends.
	 */
	private void loadEntriesForVehicle(final int index)
	{
		// A null list or an index outside the list returns without touching any flag or view.
		if(vehicles == null || index < 0 || index >= vehicles.size())
		{
			return;
		}

		final VehicleRecord vehicle = vehicles.get(index);

		MaintenanceAndFuelVolleyRequests.fetchFuelHistoryForVehicle(vehicle.getTrackeeId(), new VolleyCallback()
		{
			@Override
			public void onError(VolleyError error)
			{
				// An error ends the chain, because no further vehicle is requested, and the
				// message replaces the whole data area.
				loading = false;
				dataContainer.setVisibility(View.GONE);
				emptyDataView.setVisibility(View.VISIBLE);
				emptyDataView.resetEmptyState();
				emptyDataView.setMessage(error.getMessage());
				loadFailed = true;
			}

			@Override
			public void onResponse(Object responseObject)
			{
				ArrayList<FuelExpense> entries = (ArrayList<FuelExpense>) responseObject;

				// Created on the first response; a map left from an earlier cycle is kept and
				// extended rather than replaced.
				if(entriesByVehicle == null)
				{
					entriesByVehicle = new HashMap<>();
				}

				// Null or empty lists are not stored, so a vehicle with no history has no key and
				// is left out of sortedVehicles.
				if(entries != null && !entries.isEmpty())
				{
					entriesByVehicle.put(vehicle, entries);
				}

				// If the fragment is detached or the session is no longer valid, the chain stops
				// here without updating views or flags.
				if(getActivity() != null && UserManager.hasValidSession())
				{
					int currentIndex = index;
					if(currentIndex < (vehicles.size() - 1))
					{
						// pageIndex is pre-incremented and passed as the next index, so the field
						// tracks the request in flight; loadVehicles resets it to 0 before each
						// cycle.
						loadEntriesForVehicle(++pageIndex);
					}
					else
					{
						loading = false;
						// Shows nothing if an error was recorded during this cycle.
						if(loadFailed)
						{
							return;
						}

						if(entriesByVehicle != null && !entriesByVehicle.isEmpty())
						{
							sortedVehicles = new ArrayList<>();
							// Collect the vehicles having entries, newest entry first
							for(VehicleRecord r : vehicles)
							{
								if(entriesByVehicle.containsKey(r))
								{
									sortedVehicles.add(r);
								}
							}

							// Compares the transaction dates of the first entry in each vehicle's
							// list; ts2.compareTo(ts1) gives descending order, so a vehicle whose
							// first entry is at 1700 sorts before one at 1600. Every vehicle here
							// has a non-empty list, so get(0) always has an element.
							Collections.sort(sortedVehicles, new Comparator<VehicleRecord>()
							{
								@Override
								public int compare(VehicleRecord v1, VehicleRecord v2)
								{
									FuelExpense fe1 = entriesByVehicle.get(v1).get(0);
									FuelExpense fe2 = entriesByVehicle.get(v2).get(0);

									Long ts1 = fe1.getTransactionDate(),
										ts2 = fe2.getTransactionDate();

									return ts2.compareTo(ts1);
								}
							});

							// The adapter receives the ordered group list together with the full
							// map it reads each group's entries from.
							adapter.setData(sortedVehicles, entriesByVehicle);
							historyRecycler.setVisibility(View.VISIBLE);
							emptyHistoryView.setVisibility(View.GONE);
						}
						else
						{
							historyRecycler.setVisibility(View.GONE);
							emptyHistoryView.setVisibility(View.VISIBLE);
						}

						// Reached whether or not any entries were found, so the data area replaces
						// the loading view in both cases.
						emptyDataView.resetEmptyState();
						emptyDataView.setVisibility(View.GONE);
						dataContainer.setVisibility(View.VISIBLE);

						if(!isAdmin)
						{
							// Drivers start on the entry form
							resetForm(true);
						}
					}
				}
			}
		});
	}

	/**
	 * Clears the typed inputs and the vehicle field, swaps the form for the history list and shows
	 * the add button. Fuel type, date, selectedVehicle and stationPlace are left as they are, so a
	 * later resetForm(false) writes the vehicle and station back into their fields.
	 */
	private void showHistory()
	{
		AppNavigator.getInstance().hideKeyboard();

		// Remove the input values and show history
		vehicleField.setText(null);
		stationNameField.setText(null);
		priceField.setText(null);
		quantityField.setText(null);
		odometerField.setText(null);

		entryDataContainer.setVisibility(View.GONE);
		historyContainer.setVisibility(View.VISIBLE);

		// Chooses between the list and the empty message from sortedVehicles alone, so a vehicle
		// map with no vehicles in sortedVehicles still shows as empty.
		if(sortedVehicles == null || sortedVehicles.isEmpty())
		{
			historyRecycler.setVisibility(View.GONE);
			emptyHistoryView.setVisibility(View.VISIBLE);
		}
		else
		{
			historyRecycler.setVisibility(View.VISIBLE);
			emptyHistoryView.setVisibility(View.GONE);
		}

		addEntryButton.show();
	}

	/**
	 * Starts a load cycle. loading is set first so that a view rebuilt while the request runs
	 * shows the loading state and does not start a second load.
	 */
	private void loadVehicles()
	{
		loading = true;
		// Without a connection no request is made and the no-network message is shown in place of
		// the data.
		if(!NetworkUtils.isConnected())
		{
			loading = false;
			dataContainer.setVisibility(View.GONE);
			emptyDataView.setVisibility(View.VISIBLE);
			emptyDataView.resetEmptyState();
			emptyDataView.setMessage(R.string.no_network_msg);
			return;
		}

		// Requests the vehicle list; a successful response replaces vehicles as a whole.
		TrackeeManager.getInstance().fetchTrackees(5, false, new VolleyCallback()
		{
			@Override
			public void onError(VolleyError error)
			{
				loading = false;

				dataContainer.setVisibility(View.GONE);
				emptyDataView.setVisibility(View.VISIBLE);
				emptyDataView.resetEmptyState();
				emptyDataView.setMessage(error.getMessage());
			}

			@Override
			public void onResponse(Object responseObject)
			{
				// Unchecked cast: the callback hands back an Object that is treated as the vehicle
				// list.
				vehicles = (ArrayList<VehicleRecord>) responseObject;

				// Remove the asset trackers if any exist
				for(Iterator<VehicleRecord> i = vehicles.iterator(); i.hasNext(); )
				{
					// Asset trackers are removed before the empty check. The loads below only ever
					// see the remaining vehicles.
					if(i.next().getDeviceType() == DeviceType2.ASSET_TRACKER.getTypeConstant())
					{
						i.remove();
					}
				}

				// When nothing is left after filtering, no entries are requested, and the message
				// depends on the role.
				if(vehicles.isEmpty())
				{
					loading = false;

					dataContainer.setVisibility(View.GONE);
					emptyDataView.setVisibility(View.VISIBLE);
					emptyDataView.resetEmptyState();
					if(isAdmin)
					{
						emptyDataView.setMessage(R.string.fuel_entry_no_vehicle_admin);
					}
					else
					{
						emptyDataView.setMessage(R.string.fuel_entry_no_vehicle);
					}

					return;
				}

				// With a single vehicle the field loses its touch handler and drop arrow;
				// resetForm selects that vehicle for both roles, since non-admins fall back to
				// index 0 and admins pick it when the size is 1.
				if(vehicles.size() == 1)
				{
					vehicleField.setOnTouchListener(null);
					vehicleField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
				else
				{
					vehicleField.setOnTouchListener(FuelExpenseFragment.this);

					Drawable dropArrow = ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.calendar_arrow_down);
					vehicleField.setCompoundDrawablesWithIntrinsicBounds(null, null, dropArrow, null);
				}

				// The failure flag and page index are reset before the new cycle so results from
				// an earlier cycle do not affect it.
				loadFailed = false;

				pageIndex = 0;
				if(isAdmin)
				{
					loadAllEntries();
				}
				else
				{
					// Load fuel history for the vehicle at the current index
					loadEntriesForVehicle(pageIndex);
				}
			}
		});
	}

	/**
	 * Loads every vehicle's history in one request keyed by the current user's id and replaces
	 * entriesByVehicle with the returned map. Groups are built as in the per-vehicle path, so only
	 * vehicles that are also in vehicles appear in sortedVehicles.
	 */
	private void loadAllEntries()
	{
		if(vehicles == null || vehicles.isEmpty())
		{
			return;
		}

		MaintenanceAndFuelVolleyRequests.fetchFuelHistory(UserManager.getCurrentUser().userId, new VolleyCallback()
		{
			@Override
			public void onError(VolleyError error)
			{
				loading = false;
				dataContainer.setVisibility(View.GONE);
				emptyDataView.setVisibility(View.VISIBLE);
				emptyDataView.resetEmptyState();
				emptyDataView.setMessage(error.getMessage());
				loadFailed = true;
			}

			@Override
			public void onResponse(Object responseObject)
			{
				if(getActivity() != null && UserManager.hasValidSession())
				{
					// Unchecked cast of the response to the vehicle-to-entries map; it replaces
					// any earlier map.
					entriesByVehicle = (HashMap<VehicleRecord, ArrayList<FuelExpense>>) responseObject;

					loading = false;

					if(loadFailed)
					{
						return;
					}

					// An empty map shows the empty history message; sortedVehicles is not rebuilt
					// in this branch.
					if(entriesByVehicle.isEmpty())
					{
						historyRecycler.setVisibility(View.GONE);
						emptyHistoryView.setVisibility(View.VISIBLE);
					}
					else
					{
						sortedVehicles = new ArrayList<>();
						// Collect the vehicles having entries, newest entry first
						for(VehicleRecord r : vehicles)
						{
							if(entriesByVehicle.containsKey(r))
							{
								sortedVehicles.add(r);
							}
						}

						// Same ordering as the per-vehicle path: latest first-entry date first.
						Collections.sort(sortedVehicles, new Comparator<VehicleRecord>()
						{
							@Override
							public int compare(VehicleRecord v1, VehicleRecord v2)
							{
								FuelExpense fe1 = entriesByVehicle.get(v1).get(0);
								FuelExpense fe2 = entriesByVehicle.get(v2).get(0);

								Long ts1 = fe1.getTransactionDate(),
									ts2 = fe2.getTransactionDate();

								return ts2.compareTo(ts1);
							}
						});

						adapter.setData(sortedVehicles, entriesByVehicle);
						historyRecycler.setVisibility(View.VISIBLE);
						emptyHistoryView.setVisibility(View.GONE);
					}

					emptyDataView.resetEmptyState();
					emptyDataView.setVisibility(View.GONE);
					dataContainer.setVisibility(View.VISIBLE);
					if(!isAdmin)
					{
						// Drivers start on the entry form
						resetForm(true);
					}
				}
			}
		});
	}

	@Override
	public void initViews()
	{
	}

	/**
	 * Opens a date dialog at entryDateTime's date, or today, limited to the range from one year
	 * before now up to now. After a date is set it keeps the earlier time of day and goes straight
	 * on to the time picker.
	 */
	private void showDatePicker()
	{
		if(getActivity() == null)
		{
			return;
		}

		AppNavigator.getInstance().dismissKeyboard();

		final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
		{

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				// The platform date picker reports months from 0 while Joda counts from 1, so
				// March arrives as 2 and becomes 3; the dialog is created with month - 1 for the
				// same reason.
				DateTime dt = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);

				DateTime cdt = DateTime.now();
				if(entryDateTime != null)
				{
					// Reusing the previous time of day means that changing only the date does not
					// reset the time.
					entryDateTime = dt.withTime(entryDateTime.getHourOfDay(), entryDateTime.getMinuteOfHour(),
						entryDateTime.getSecondOfMinute(),
						entryDateTime.getMillisOfSecond());
				}
				else
				{
					entryDateTime = dt.withTime(cdt.getHourOfDay(), cdt.getMinuteOfHour(),
						cdt.getSecondOfMinute(),
						cdt.getMillisOfSecond());
				}

				// Set the date on the date time field
				dateTimeField.setText(Utils.formatDateAndTime(entryDateTime, true, " "));

				// Show the time picker dialog to pick the time now
				showTimePicker();
			}
		};

		DateTime cdt = DateTime.now();

		int year = cdt.getYear();
		int month = cdt.getMonthOfYear();
		int day = cdt.getDayOfMonth();

		if(entryDateTime != null)
		{
			year = entryDateTime.getYear();
			month = entryDateTime.getMonthOfYear();
			day = entryDateTime.getDayOfMonth();
		}

		datePickerDialog = new DatePickerDialog(AppNavigator.getInstance().getCurrentActivity(),
			dateSetListener, year, month - 1, day);

		// Earliest selectable date
		DateTime minCal = cdt.minusYears(1);
		// The minimum is one year before the moment the dialog was built and the maximum is now,
		// so a future date cannot be chosen.
		datePickerDialog.getDatePicker().setMinDate(minCal.getMillis());
		datePickerDialog.getDatePicker().setMaxDate(DateTime.now().getMillis());
		datePickerDialog.show();
	}

	/**
	 * Opens a time dialog preset to the current hour and minute, not to entryDateTime's time, and
	 * uses the 24-hour setting from preferences. The chosen time is applied to the date already in
	 * entryDateTime.
	 */
	private void showTimePicker()
	{
		if(getActivity() == null)
		{
			return;
		}

		final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
				// Check if this time is more than current time today

				DateTime edt = new DateTime(entryDateTime);
				edt = edt.withTime(hourOfDay, minute, 0, 0);

				// The new time is applied only if it does not put entryDateTime in the future: on
				// today's date at 10:00, picking 11:30 leaves the value unchanged, while 09:15 is
				// accepted with seconds and millis set to zero. The field text is refreshed either
				// way.
				if(!edt.isAfterNow())
				{
					entryDateTime = entryDateTime.withTime(hourOfDay, minute, 0, 0);
				}

				// Set the date on the date time field
				dateTimeField.setText(Utils.formatDateAndTime(entryDateTime, true, " "));
			}
		};

		DateTime cdt = DateTime.now();
		timePickerDialog = new TimePickerDialog(getActivity(),
			timeSetListener, cdt.getHourOfDay(), cdt.getMinuteOfHour(),
			AppPreferences.getInstance()
				.getBoolean("SETTINGS_USE_24H_TIME_FORMAT", false));

		timePickerDialog.show();
	}

	@Override
	public String getFragmentTag()
	{
		return fragmentTag;
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.fuel_entry_title);
	}

	/**
	 * With reset true, it restores defaults, clears the numeric inputs and every field error, and
	 * picks a vehicle by role. With reset false it only writes the current state back into the
	 * fields, which is how the form is restored after the view is rebuilt. Both paths show the
	 * form, hide the add button and recompute the total shortly after.
	 */
	private void resetForm(boolean reset)
	{
		AppNavigator.getInstance().hideKeyboard();

		// If reset is true, reset all the values to default
		if(reset)
		{
			selectedFuelIndex = 1;
			if(vehicles == null || vehicles.isEmpty())
			{
				selectedVehicle = null;
			}
			else
			{
				if(isAdmin)
				{
					// Admins get a vehicle chosen for them only when there is one vehicle;
					// otherwise an earlier choice is kept if it is still listed and cleared if
					// not.
					if(vehicles.size() == 1)
					{
						selectedVehicle = vehicles.get(0);
					}
					else
					{
						if(!vehicles.contains(selectedVehicle))
						{
							selectedVehicle = null;
						}
					}
				}
				else
				{
					// Keep the vehicle unchanged if possible
					if(selectedVehicle == null || !vehicles.contains(selectedVehicle))
					{
						selectedVehicle = vehicles.get(0);
					}
				}
			}

			// The station is cleared here and its field is emptied further down, because
			// stationPlace is now null.
			entryDateTime = DateTime.now();
			stationPlace = null;
			stationAddress = null;
			priceField.setText(null);
			quantityField.setText(null);
			odometerField.setText(null);
			vehicleField.setError(null);
			stationNameField.setError(null);
			fuelTypeField.setError(null);
			priceField.setError(null);
			quantityField.setError(null);
			odometerField.setError(null);
			dateTimeField.setError(null);
		}

		// Select the values from current ones
		if(selectedVehicle != null)
		{
			vehicleField.setText(selectedVehicle.getTrackeeName());
		}
		else
		{
			vehicleField.setText(null);
		}

		// Guards the array access below against an index that is out of range.
		if(selectedFuelIndex < 0 || selectedFuelIndex >= fuelTypes.length)
		{
			selectedFuelIndex = 0;
		}

		fuelTypeField.setText(fuelTypes[selectedFuelIndex]);

		if(entryDateTime == null)
		{
			entryDateTime = DateTime.now();
		}

		dateTimeField.setText(Utils.formatDateAndTime(entryDateTime, true, " "));

		if(stationPlace != null)
		{
			stationNameField.setText(stationPlace.getName() + "\n" + stationPlace.getAddress());
		}
		else
		{
			stationNameField.setText(null);
		}

		historyContainer.setVisibility(View.GONE);
		entryDataContainer.setVisibility(View.VISIBLE);
		addEntryButton.hide();

		// The total is recomputed 100 ms later from whatever price and quantity text the fields
		// hold at that point.
		entryDataContainer.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				updateTotal();
			}
		}, 100l);
	}

	/**
	 * Builds a bottom sheet with a single-choice list of fuelTypes. The choice is stored only when
	 * Done is tapped, and the sheet cannot be cancelled by back or an outside touch, so Done is
	 * the only way to close it.
	 */
	private void showFuelTypePicker()
	{
		// Dismisses an earlier sheet so that only one is open at a time.
		if(bottomSheetDialog != null)
		{
			bottomSheetDialog.dismiss();
		}

		View view = LayoutInflater.from(getActivity())
			.inflate(R.layout.generic_bottomsheet_option_selector, null);

		TextView titleView = (TextView) view.findViewById(R.id.option_selector_title);
		titleView.setText(R.string.fuel_entry_fuel_type_select_title);

		final ListView fuelList = (ListView) view.findViewById(R.id.option_selector_list);
		fuelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		View done = view.findViewById(R.id.option_selector_done);
		done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The checked row becomes the new selection and is shown in the field at once.
				selectedFuelIndex = fuelList.getCheckedItemPosition();
				fuelTypeField.setText(fuelTypes[selectedFuelIndex]);
				bottomSheetDialog.dismiss();
			}
		});

		BaseAdapter listAdapter = new BaseAdapter()
		{
			@Override
			public String getItem(int position)
			{
				return fuelTypes[position];
			}

			@Override
			public int getCount()
			{
				return fuelTypes.length;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Reuses convertView when one is given; the typeface is set only on freshly
				// inflated rows, and the text is set on every call.
				View root = convertView;
				if(root == null)
				{
					root = LayoutInflater.from(getActivity())
						.inflate(R.layout.reward_amount_selection_cell, parent, false);

					TextView tv = ((TextView) root);
					tv.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
				}
				((TextView) root).setText(getItem(position));

				return root;
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}
		};

		fuelList.setAdapter(listAdapter);

		// A quarter of the screen height, so a 2000 px screen gives 500 px. It is used as both the
		// content height and the peek height, so the sheet opens at its full size.
		int dialogHeight = screenHeight / 4;

		bottomSheetDialog = new BottomSheetDialog(AppNavigator.getInstance().getCurrentActivity());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight);
		bottomSheetDialog.setContentView(view, params);
		// After setContentView the content's parent is the sheet container, which is the view
		// BottomSheetBehavior.from expects.
		BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(dialogHeight);

		bottomSheetDialog.setCancelable(false);
		bottomSheetDialog.setCanceledOnTouchOutside(false);
		bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// Checks the current selection when the sheet appears, falling back to the first
				// row if the index is out of range.
				if(selectedFuelIndex < 0 ||
					selectedFuelIndex >= fuelTypes.length)
				{
					fuelList.setItemChecked(0, true);
				}
				else
				{
					fuelList.setItemChecked(selectedFuelIndex, true);
				}
			}
		});

		bottomSheetDialog.show();
	}

	/**
	 * Fills the detail panel from one entry and makes it visible. The currency code is turned into
	 * a symbol, cost is unit price times quantity, and odometer readings are treated as
	 * kilometres: submitEntry converts miles to kilometres, and this method converts back unless
	 * the display unit is KM.
	 */
	private void showEntryDetail(final VehicleRecord vehicle, final FuelExpense entry)
	{
		ImageView vehicleImage = (ImageView) detailContainer.findViewById(R.id.fuel_history_detail_vehicle_image);
		TextView vehicleName = (TextView) detailContainer.findViewById(R.id.fuel_history_detail_vehicle_name),
			costText = (TextView) detailContainer.findViewById(R.id.fuel_history_cost),
			dateText = (TextView) detailContainer.findViewById(R.id.fuel_history_date),
			stationText = (TextView) detailContainer.findViewById(R.id.fuel_history_station_name),
			stationAddress = (TextView) detailContainer.findViewById(R.id.fuel_history_station_address),
			fuelTypeText = (TextView) detailContainer.findViewById(R.id.fuel_history_fuel_type),
			priceLabel = (TextView) detailContainer.findViewById(R.id.fuel_history_price_label),
			priceText = (TextView) detailContainer.findViewById(R.id.fuel_history_price_val),
			quantityText = (TextView) detailContainer.findViewById(R.id.fuel_history_quantity),
			odometerText = (TextView) detailContainer.findViewById(R.id.fuel_history_odometer),
			vendorText = (TextView) detailContainer.findViewById(R.id.fuel_history_vendor);

		vehicleName.setText(vehicle.getTrackeeName());
		vehicleImage.setImageResource(Utils.getVehicleIconResource(Utils.getVehicleTypeCategory(vehicle
			.getVehicleTypeId())));

		String currencyName;
		// Maps three codes to symbols, the reverse of the mapping in submitEntry; any other code,
		// such as EUR, is shown as it is.
		switch(entry.getPriceUnit())
		{
			case "USD":
				currencyName = "$";
				break;
			case "GBP":
				currencyName = "\u00A3";
				break;
			case "INR":
				currencyName = "Rs";
				break;
			default:
				currencyName = entry.getPriceUnit();
		}

		// Set the cost
		BigDecimal cost = BigDecimal.valueOf(entry.getUnitPrice() * entry.getFuelFilled()).setScale(2, RoundingMode.HALF_EVEN);
		// The product is rounded to two places with HALF_EVEN, so 3.459 × 12.5 = 43.2375 is shown
		// as "$ 43.24".
		costText.setText(currencyName + " " + cost.toPlainString());

		// Set time
		dateText.setText(Utils.formatTimestamp(entry.getTransactionDate(), false, ""));

		// Set station name and address
		stationText.setText(entry.getFuelStationName());
		if(Utils.isBlankString(entry.getAddress()))
		{
			stationAddress.setVisibility(View.GONE);
		}
		else
		{
			stationAddress.setVisibility(View.VISIBLE);
			stationAddress.setText(entry.getAddress());
		}

		// Set fuel type
		fuelTypeText.setText(entry.getFuelType());

		// Set price text
		if("GALLONS".equalsIgnoreCase(entry.getFuelUnit()))
		{
			// Any fuel unit other than GALLONS, compared without regard to case, gets the
			// per-liter label.
			priceLabel.setText(R.string.fuel_history_detail_price_gallon);
		}
		else
		{
			priceLabel.setText(R.string.fuel_history_detail_price_liter);
		}
		priceText.setText(currencyName + " " + entry.getUnitPrice());

		// Set quantity
		quantityText.setText(entry.getFuelFilled() + " " + entry.getFuelUnit().toLowerCase());

		// Set odometer
		if(!"KM".equalsIgnoreCase(distanceUnit))
		{
			DecimalFormat df = new DecimalFormat("#.## mi");
			// Any distance unit other than KM counts as miles. "#.##" keeps at most two decimals
			// and drops trailing zeros, so 1000 km × 0.62137119223733 is shown as "621.37 mi".
			odometerText.setText(df.format(entry.getOdometerReading() * 0.62137119223733));
		}
		else
		{
			DecimalFormat df = new DecimalFormat("#.## km");
			odometerText.setText(df.format(entry.getOdometerReading()));
		}

		// Set vendor
		vendorText.setText(entry.getVendorName());

		// Show the detail view
		detailContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Validates the fields in form order and stops at the first failure, focusing that field and
	 * setting its error. It then builds FuelEntrySubmitData, checks the feature setting and queues
	 * the request. On success the new entry is added to the cached map and list locally instead of
	 * reloading.
	 */
	private void submitEntry()
	{
		// Validate the data
		if(selectedVehicle == null)
		{
			vehicleField.requestFocus();
			vehicleField
				.setError(BaseApplication.getAppContext().getString(R.string.fuel_entry_vehicle_error));
			return;
		}
		else
		{
			vehicleField.setError(null);
		}

		if(stationPlace == null)
		{
			stationNameField.requestFocus();
			stationNameField
				.setError(BaseApplication.getAppContext().getString(R.string.fuel_entry_station_error));
			return;
		}
		else
		{
			stationNameField.setError(null);
		}

		if(selectedFuelIndex < 0 || selectedFuelIndex >= fuelTypes.length)
		{
			fuelTypeField.requestFocus();
			fuelTypeField
				.setError(BaseApplication.getAppContext().getString(R.string.fuel_entry_fuel_type_error));
			return;
		}
		else
		{
			fuelTypeField.setError(null);
		}

		// Price must be positive
		double price;
		try
		{
			// Keeps only digits and dots before parsing, so a prefix or grouping commas added
			// while typing do not break the parse: "$1,234.50" becomes "1234.50". Blank text or
			// text like "1.2.3" throws and lands in the catch, which shows the same error as a
			// non-positive value.
			String priceText = priceField.getText().toString().replaceAll("[^\\d.]", "");
			price = Double.parseDouble(priceText);
			if(price <= 0)
			{
				priceField.requestFocus();
				// The error wording follows the fuel unit setting, liters or gallons.
				if("LITERS".equalsIgnoreCase(fuelUnit))
				{
					priceField
						.setError(BaseApplication.getAppContext().getString(R.string.fuel_entry_price_error_liter));
				}
				else
				{
					priceField
						.setError(BaseApplication.getAppContext().getString(R.string.fuel_entry_price_error_gallon));
				}
				return;
			}
			else
			{
				priceField.setError(null);
			}
		}
		catch(Exception e)
		{
			priceField.requestFocus();
			if("LITERS".equalsIgnoreCase(fuelUnit))
			{
				priceField
					.setError(BaseApplication.getAppContext().getString(R.string.fuel_entry_price_error_liter));
			}
			else
			{
				priceField
					.setError(BaseApplication.getAppContext().getString(R.string.fuel_entry_price_error_gallon));
			}
			return;
		}

		// Quantity must be positive
		double quantity;
		try
		{
			String quantityText = quantityField.getText().toString().replaceAll("[^\\d.]", "");
			quantity = Double.parseDouble(quantityText);
			if(quantity <= 0)
			{
				quantityField.requestFocus();
				if("LITERS".equalsIgnoreCase(fuelUnit))
				{
					quantityField
						.setError(BaseApplication.getAppContext().getString(R.string.fuel_entry_quantity_error_liter));
				}
				else
				{
					quantityField
						.setError(BaseApplication.getAppContext().getString(R.string.fuel_entry_quantity_error_gallon));
				}
				return;
			}
			else
			{
				quantityField.setError(null);
			}
		}
		catch(Exception e)
		{
			quantityField.requestFocus();

			if("LITERS".equalsIgnoreCase(fuelUnit))
			{
				quantityField
					.setError(BaseApplication.getAppContext().getString(R.string.fuel_entry_quantity_error_liter));
			}
			else
			{
				quantityField
					.setError(BaseApplication.getAppContext().getString(R.string.fuel_entry_quantity_error_gallon));
			}
			return;
		}

		double odometer;
		try
		{
			// Cleaned and checked like price and quantity, but the error message does not depend
			// on units.
			String odometerText = odometerField.getText().toString().replaceAll("[^\\d.]", "");
			odometer = Double.parseDouble(odometerText);
			if(odometer <= 0)
			{
				odometerField.requestFocus();
				odometerField
					.setError(BaseApplication.getAppContext().getString(R.string.fuel_entry_odometer_error));
				return;
			}
			else
			{
				odometerField.setError(null);
			}
		}
		catch(Exception e)
		{
			odometerField.requestFocus();
			odometerField
				.setError(BaseApplication.getAppContext().getString(R.string.fuel_entry_odometer_error));
			return;
		}

		if(entryDateTime == null)
		{
			dateTimeField.requestFocus();
			dateTimeField
				.setError(BaseApplication.getAppContext().getString(R.string.fuel_entry_date_error));
			return;
		}
		else
		{
			dateTimeField.setError(null);
		}

		// Create data to save
		final FuelEntrySubmitData submitData = new FuelEntrySubmitData();

		submitData.setFuelType(fuelTypes[selectedFuelIndex]);
		// Quantity and unit are sent as entered; only the odometer is converted.
		submitData.setFuelFilled(quantity);
		submitData.setFuelUnit(fuelUnit);

		if("KM".equalsIgnoreCase(distanceUnit))
		{
			submitData.setOdometerReading(odometer);
		}
		else
		{
			// The reading is always sent in kilometres; 100 miles becomes 160.9344.
			submitData.setOdometerReading(odometer * 1.609344);
		}

		// The date is sent as an epoch-millisecond string built from entryDateTime.
		submitData.setTransactionDate("" + entryDateTime.getMillis());

		submitData.setUnitPrice(price);
		submitData.setUserName(UserManager.getCurrentUser().getUserName());
		submitData.setModuleId(5);
		submitData.setVehicleAlias(selectedVehicle.getTrackeeName());
		submitData.setVin(selectedVehicle.vin);
		submitData.setVendorId(7);
		submitData.setTrackeeId(selectedVehicle.getTrackeeId());

		// generate a unique transaction id
		String suffix = UserManager.getCurrentUser().userId
			.substring(UserManager.getCurrentUser().userId.lastIndexOf('-'),
				UserManager.getCurrentUser().userId.length());
		// The number joins the current millis with the user id from its last dash to the end, dash
		// included: id "ab-12" gives "1700000000000-12".
		submitData.setTransactionNo(System.currentTimeMillis() + suffix);

		// Set currency
		if(currency.equals("\u00A3"))
		{
			// The symbols accepted in onCreate are mapped back to codes; CAD, MXN and EUR are
			// already codes and pass through unchanged in the last branch.
			submitData.setPriceUnit("GBP");
		}
		else if(currency.equals("$"))
		{
			submitData.setPriceUnit("USD");
		}
		else if(currency.equalsIgnoreCase("Rs"))
		{
			submitData.setPriceUnit("INR");
		}
		else
		{
			submitData.setPriceUnit(currency);
		}

		// Station address
		if(stationAddress == null)
		{
			// Fall back to the picked place's name and address
			stationAddress = new StationAddress();
			// Used while the reverse geocode has not answered; it is stored in the field, so a
			// later callback for the same place can still replace it.
			stationAddress.setStationName(stationPlace.getName());
			stationAddress.setStreetAddress(stationPlace.getAddress());
		}

		submitData.setStationAddress(stationAddress);

		// The feature setting is checked only after validation and before any progress is shown;
		// when it is off, nothing is sent and the user is taken back after a dialog.
		if(!AppSettings.getInstance().getBoolean("FUEL_ENTRY_UTILITY", false))
		{
			AppNavigator.getInstance().showDialog(R.string.error, R.string.feature_disabled_error, R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						AppNavigator.getInstance().navigateBack();
					}
				});
			return;
		}

		// The task takes an array, so the single entry is wrapped in one.
		FuelEntrySubmitData[] data = { submitData };
		AppNavigator.getInstance().showProgress(R.string.fuel_entry_submit_loading_msg);
		CommunicationService.getInstance().enqueue(new FuelExpenseCommTask(data, new CommunicationHandler()
		{
			@Override
			public void handleMessage(android.os.Message message)
			{
				// Replies that arrive after the fragment is detached are dropped.
				if(getActivity() == null)
				{
					return;
				}

				AppNavigator.getInstance().hideProgress();
				// 1 means success and 0 means failure; any other value only hides the progress.
				switch(message.what)
				{
					case 1:

						// The entry is rebuilt from the submitted data so the history updates
						// without fetching again; its date comes from entryDateTime.
						FuelExpense fe = new FuelExpense();
						fe.setTransactionId(submitData.getTransactionNo());
						fe.setVehicleName(submitData.getVehicleAlias());
						fe.setUserName(submitData.getUserName());
						fe.setTransactionDate(entryDateTime.getMillis());
						fe.setUnitPrice(submitData.getUnitPrice());
						fe.setPriceUnit(submitData.getPriceUnit());
						fe.setFuelType(submitData.getFuelType());
						fe.setFuelFilled(submitData.getFuelFilled());
						fe.setFuelUnit(submitData.getFuelUnit());
						fe.setOdometerReading(submitData.getOdometerReading());
						fe.setVin(submitData.getVin());
						fe.setVendorName("Examplefleet Fuel Utility");

						if(submitData.getStationAddress() != null)
						{
							fe.setFuelStationName(submitData.getStationAddress().getStationName());
							fe.setAddress(submitData.getStationAddress().getStreetAddress());
							fe.setCity(submitData.getStationAddress().getCity());
							fe.setCountry(submitData.getStationAddress().getCountry());
							fe.setZip(submitData.getStationAddress().getZip());
						}

						if(entriesByVehicle == null)
						{
							entriesByVehicle = new HashMap<>();
						}

						// The list for the selected vehicle is sorted latest first after the new
						// entry is added, so get(0) stays the latest entry, which the vehicle
						// ordering relies on.
						ArrayList<FuelExpense> entries = entriesByVehicle.get(selectedVehicle);
						if(entries == null)
						{
							entries = new ArrayList<>();
						}

						entries.add(fe);

						// Sort by date
						Collections.sort(entries, new Comparator<FuelExpense>()
						{
							@Override
							public int compare(FuelExpense o1, FuelExpense o2)
							{
								// Descending by transaction date; equal dates compare as 0.
								if(o1.getTransactionDate() > o2.getTransactionDate())
								{
									return -1;
								}
								else if(o1.getTransactionDate() < o2.getTransactionDate())
								{
									return 1;
								}
								else
								{
									return 0;
								}
							}
						});

						entriesByVehicle.put(selectedVehicle, entries);

						// A vehicle that gets its first entry is put at the front of the groups; a
						// vehicle already listed keeps its place even if the new entry is now the
						// latest overall.
						if(sortedVehicles == null)
						{
							sortedVehicles = new ArrayList<>();
							sortedVehicles.add(selectedVehicle);
						}
						else if(!sortedVehicles.contains(selectedVehicle))
						{
							sortedVehicles.add(0, selectedVehicle);
						}

						adapter.setData(sortedVehicles, entriesByVehicle);

						AppNavigator.getInstance().showDialog(R.string.fuel_entry_title,
							R.string.fuel_entry_submit_success, R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.cancel();

									// After the success dialog, admins see the history and other
									// users get a fresh form.
									if(isAdmin)
									{
										showHistory();
									}
									else
									{
										// Drivers go back to a fresh entry form
										resetForm(true);
									}
								}
							});

						return;
					case 0:

						// A 403 reply is handled like the feature being switched off: a dialog,
						// then back navigation.
						int errorCode = CommunicationHandler.getErrorCode(message);
						switch(errorCode)
						{
							case 403:

								AppNavigator.getInstance().showDialog(R.string.error, R.string.feature_disabled_error,
									R.string.ok,
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											AppNavigator.getInstance().navigateBack();
										}
									});

								return;
						}

						// Other failures show the server's message, or a generic one when it is
						// blank.
						String error = CommunicationHandler.getErrorMessage(message);

						if(Utils.isBlankString(error))
						{
							error = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
						}

						AppNavigator.getInstance().showErrorDialog(BaseApplication.getAppContext().getString(R.string.error),
							error, BaseApplication.getAppContext().getString(R.string.ok), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.cancel();
								}
							});

						return;
				}
			}
		}));
	}

	@Override
	public String getAnalyticsName()
	{
		return "FuelExpenses";
	}

	/**
	 * Only records the choice; the field text is written the next time resetForm runs. Any other
	 * kind of Trackee is ignored.
	 */
	@Override
	public void onVehicleSelected(Trackee asset)
	{
		// Only vehicles are accepted
		if(asset instanceof VehicleRecord)
		{
			selectedVehicle = (VehicleRecord) asset;
		}
	}

	/**
	 * Stores the pair before showing it so the panel can be restored if the view is rebuilt.
	 */
	@Override
	public void onEntryClick(VehicleRecord vehicle, FuelExpense entry)
	{
		// Navigate to the detail view
		detailVehicle = vehicle;
		detailEntry = entry;
		showEntryDetail(vehicle, entry);
	}

	/**
	 * Handles the place picker result launched from onTouch with the same request code. It shows
	 * the name and address joined by a newline, skipping blanks, so a blank address gives just the
	 * name. It then clears stationAddress and starts a reverse geocode for the picked point.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(getActivity() == null)
		{
			return;
		}

		if(requestCode == 29860 && resultCode == Activity.RESULT_OK)
		{
			stationPlace = (LatLngPoint) data.getSerializableExtra("com.evvivan.placepicker.place");

			stationNameField.setError(null);
			String stationText = "";
			if(!Utils.isBlankString(stationPlace.getName()))
			{
				stationText += stationPlace.getName();
			}

			if(!Utils.isBlankString(stationPlace.getAddress()))
			{
				if(stationText.length() > 0)
				{
					stationText += '\n';
				}
				stationText += stationPlace.getAddress();
			}

			stationNameField.setText(stationText);
			stationAddress = null;

			// Reverse geocode the picked location
			final LatLngPoint place = stationPlace;
			// The callback compares the captured place with the current stationPlace by reference,
			// so a late answer for an earlier pick is discarded.
			ReverseGeocoder.getInstance().reverseGeocode(stationPlace.getLatitude(), stationPlace.getLongitude(), new ReverseGeocoder.AddressCallback()
			{
				@Override
				public void onAddressResolved(GpsAddress address)
				{
					if(place != stationPlace)
					{
						return;
					}

					stationAddress = new StationAddress();
					stationAddress.setStationName(place.getName());
					if(address != null)
					{
						stationAddress.setCity(address.getCity());
						stationAddress.setCountry(address.getCountry());
						stationAddress.setState(address.getState());
						stationAddress.setZip(address.getZip());
						stationAddress.setStreetAddress(address.getFormattedAddress());
					}
					else
					{
						// Without a geocoded address, only the name and the picker's address text
						// are kept.
						stationAddress.setStreetAddress(place.getAddress());
					}
				}
			});
		}
	}

	/**
	 * The add button toggles between form and history; save hides the keyboard and then validates
	 * and submits.
	 */
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.fuel_history_add_entry_btn)
		{
			if(entryDataContainer.getVisibility() == View.VISIBLE)
			{
				showHistory();
			}
			else
			{
				resetForm(true);
			}
		}
		else if(v.getId() == R.id.fuel_entry_save)
		{
			AppNavigator.getInstance().hideKeyboard();
			submitEntry();
		}
		else if(v.getId() == R.id.fuel_entry_btn_view_history)
		{
			showHistory();
		}
	}

	/**
	 * Decides the role, accepts the stored currency only from a fixed set (anything else becomes
	 * "$"), clears any detail selection, reads the fuel and distance units with GALLONS and MILES
	 * as defaults, and tries to read the screen height.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		isAdmin = UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN;

		String cur = AppSettings.getInstance().getString("currency", "$");
		if(cur.equals("\u00A3") || cur.equals("$") || cur.equalsIgnoreCase("Rs")
			|| cur.equalsIgnoreCase("CAD")
			|| cur.equalsIgnoreCase("MXN")
			|| cur.equalsIgnoreCase("EUR"))
		{
			currency = cur;
		}
		else
		{
			currency = "$";
		}

		// Non-admins open on the form the first time; admins keep the default false and open on
		// the history.
		if(!isAdmin)
		{
			restoreForm = true;
		}

		detailVehicle = null;
		detailEntry = null;

		// save the units for distance and fuel
		fuelUnit = AppSettings.getInstance().getString("fuel", "GALLONS");
		distanceUnit = AppSettings.getInstance().getString("distance", "MILES");

		// A failure is ignored and leaves -1, and onViewCreated tries again.
		try
		{
			screenHeight = AppNavigator.getInstance().getScreenHeight();
		}
		catch(Exception e)
		{
			// Ignore this error
		}
	}

	/**
	 * Inflates a layout holding both role containers and binds the form and history views from the
	 * one that matches the role. It then shows a load in progress, starts a new load, shows the
	 * empty state or reuses cached data. Finally it posts a task that restores either the form or
	 * the history, plus any open detail.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_fuel_expense, container, false);

		emptyDataView = (EmptyDataLayout) view.findViewById(R.id.fuel_history_no_data_view);
		emptyDataView.setup(R.drawable.vehicle_sel_ic_no_veh, R.string.fuel_entry_no_vehicle);

		dataContainer = view.findViewById(R.id.fuel_history_data_container);

		// Admin container
		View adminDataContainer = view.findViewById(R.id.fuel_history_data_container_admin);

		// Driver container
		View driverDataContainer = view.findViewById(R.id.fuel_history_data_container_driver);

		adapter = new FuelGroupAdapter();
		adapter.setGroupExpandListener(this);
		adapter.setChildClickListener(this);

		// Initialize detail container
		detailContainer = view.findViewById(R.id.fuel_history_detail_container);

		if(isAdmin)
		{
			// Initialize the views in admin app user container
			entryDataContainer = adminDataContainer.findViewById(R.id.fuel_entry_data_container);

			// Set the click listener on the save button
			View saveView = adminDataContainer.findViewById(R.id.fuel_entry_save);
			saveView.setOnClickListener(this);

			historyContainer = adminDataContainer.findViewById(R.id.fuel_history_list_container);

			// Initialize the list view
			emptyHistoryView = (EmptyDataLayout) adminDataContainer.findViewById(R.id
				.fuel_history_list_empty_view);

			historyRecycler = (RecyclerView) adminDataContainer.findViewById(R.id.fuel_history_list_view);
		}
		else
		{
			// Initialize the views in driver app container
			entryDataContainer = driverDataContainer.findViewById(R.id.fuel_entry_data_container);

			// Set the click listener on the save button
			View saveView = driverDataContainer.findViewById(R.id.fuel_entry_save);
			saveView.setOnClickListener(this);

			historyContainer = driverDataContainer.findViewById(R.id.fuel_history_list_container);

			emptyHistoryView = (EmptyDataLayout) driverDataContainer.findViewById(R.id
				.fuel_history_list_empty_view);

			historyRecycler = (RecyclerView) driverDataContainer.findViewById(R.id.fuel_history_list_view);

			View viewHistory = driverDataContainer.findViewById(R.id.fuel_entry_btn_view_history);
			viewHistory.setOnClickListener(this);
		}

		emptyHistoryView.setup(R.drawable.fuel_entry_error, R.string.fuel_history_empty_message);
		historyRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

		DividerItemDecoration divider = new DividerItemDecoration(AppNavigator.getInstance().getCurrentActivity(),
			DividerItemDecoration.VERTICAL);
		historyRecycler.addItemDecoration(divider);

		historyRecycler.setAdapter(adapter);

		// The add button is looked up in the admin container for both roles; showHistory shows it
		// and resetForm hides it.
		addEntryButton = (FloatingActionButton) adminDataContainer.findViewById(R.id.fuel_history_add_entry_btn);
		addEntryButton.setOnClickListener(this);

		// Initialize views
		vehicleField = (EditText) entryDataContainer.findViewById(R.id.fuel_entry_vehicle);
		stationNameField = (EditText) entryDataContainer.findViewById(R.id.fuel_entry_station_name);
		fuelTypeField = (EditText) entryDataContainer.findViewById(R.id.fuel_entry_fuel_type);
		priceField = (EditText) entryDataContainer.findViewById(R.id.fuel_entry_price);
		quantityField = (EditText) entryDataContainer.findViewById(R.id.fuel_entry_quantity_filled);
		odometerField = (EditText) entryDataContainer.findViewById(R.id.fuel_entry_odometer);
		dateTimeField = (EditText) entryDataContainer.findViewById(R.id.fuel_entry_date_time);

		totalView = (TextView) entryDataContainer.findViewById(R.id.fuel_entry_total);

		// Touch listeners for the picker fields and the total
		vehicleField.setOnTouchListener(this);
		stationNameField.setOnTouchListener(this);
		fuelTypeField.setOnTouchListener(this);
		dateTimeField.setOnTouchListener(this);
		// Picker fields consume the touch in onTouch instead of opening the keyboard.
		totalView.setOnTouchListener(this);

		// Text watchers for formatting the numeric fields
		priceField.addTextChangedListener(new DecimalTextWatcher(priceField, currency, 2, 5));
		quantityField.addTextChangedListener(new DecimalTextWatcher(quantityField, "", 2, 6));
		odometerField.addTextChangedListener(new DecimalTextWatcher(odometerField, "", 2, 7));

		totalView.addTextChangedListener(new DecimalTextWatcher(totalView, currency + " ", 2, 30));

		// Listener on focus change for updating total value
		priceField.setOnFocusChangeListener(this);
		quantityField.setOnFocusChangeListener(this);
		dateTimeField.setOnFocusChangeListener(this);

		if(isAdmin)
		{
			adminDataContainer.setVisibility(View.VISIBLE);
			driverDataContainer.setVisibility(View.GONE);
		}
		else
		{
			adminDataContainer.setVisibility(View.GONE);
			driverDataContainer.setVisibility(View.VISIBLE);
		}

		// A request started by an earlier view is still running; its callbacks read the view
		// fields when they run, so they update the views bound here.
		if(loading)
		{
			dataContainer.setVisibility(View.GONE);
			emptyDataView.setVisibility(View.VISIBLE);
			emptyDataView.showLoading(R.string.fuel_history_loading);
		}
		else
		{
			// Populate the data or show empty message
			if(vehicles == null || entriesByVehicle == null || sortedVehicles == null)
			{
				// After a per-vehicle load that found no entries, sortedVehicles stays null, so
				// the next view creation starts a new load.
				dataContainer.setVisibility(View.GONE);
				emptyDataView.setVisibility(View.VISIBLE);
				emptyDataView.showLoading(R.string.fuel_history_loading);

				loadVehicles();
			}
			else if(vehicles.isEmpty() || entriesByVehicle.isEmpty() || sortedVehicles.isEmpty())
			{
				// Any empty list shows the data area together with the empty view.
				dataContainer.setVisibility(View.VISIBLE);
				emptyDataView.setVisibility(View.VISIBLE);
				emptyDataView.resetEmptyState();
			}
			else
			{
				if(vehicles.size() == 1)
				{
					// Fresh views get the touch handler, so the single-vehicle rule from
					// loadVehicles is applied again here.
					vehicleField.setOnTouchListener(null);
					vehicleField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
				else
				{
					vehicleField.setOnTouchListener(this);

					Drawable dropArrow = ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.calendar_arrow_down);
					vehicleField.setCompoundDrawablesWithIntrinsicBounds(null, null, dropArrow, null);
				}

				emptyDataView.resetEmptyState();
				emptyDataView.setVisibility(View.GONE);
				dataContainer.setVisibility(View.VISIBLE);

				adapter.setData(sortedVehicles, entriesByVehicle);
			}
		}

		// Runs 50 ms after creation. restoreForm shows the form without resetting values;
		// otherwise the history is shown, and a stored detail is reopened on top.
		view.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(restoreForm)
				{
					resetForm(false);
				}
				else
				{
					showHistory();
				}

				if(detailEntry != null && detailVehicle != null)
				{
					showEntryDetail(detailVehicle, detailEntry);
				}
			}
		}, 50l);

		return view;
	}

	@Override
	public void onDestroyView()
	{
		// Records whether the form was visible for the next onCreateView, then dismisses and drops
		// any open sheet or picker dialog so none stays up after the view is gone.
		super.onDestroyView();

		restoreForm = (entryDataContainer.getVisibility() == View.VISIBLE);

		if(bottomSheetDialog != null)
		{
			bottomSheetDialog.dismiss();
			bottomSheetDialog = null;
		}

		if(datePickerDialog != null)
		{
			datePickerDialog.dismiss();
			datePickerDialog = null;
		}

		if(timePickerDialog != null)
		{
			timePickerDialog.dismiss();
			timePickerDialog = null;
		}
	}

	/**
	 * The total is recomputed when price or quantity loses focus; focus on the date field hides
	 * the keyboard.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if(v.getId() == R.id.fuel_entry_price || v.getId() == R.id.fuel_entry_quantity_filled)
		{
			if(!hasFocus)
			{
				// When the focus is lost, update total value
				updateTotal();
			}
		}
		else if(v.getId() == R.id.fuel_entry_date_time)
		{
			if(hasFocus)
			{
				AppNavigator.getInstance().hideKeyboard();
			}
		}
	}

	@Override
	public void onGroupExpanded(final int groupPosition)
	{
		// Scrolls to the expanded group 100 ms later, skipping the scroll if the fragment has been
		// detached by then.
		historyRecycler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(getActivity() == null)
				{
					return;
				}

				historyRecycler.getLayoutManager().scrollToPosition(groupPosition);
			}
		}, 100l);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Acts only on ACTION_UP. Handled fields return true so the EditText does not process the
		// touch itself; other events return false.
		if(MotionEvent.ACTION_UP == event.getAction())
		{
			if(v.getId() == R.id.fuel_entry_vehicle)
			{
				AppNavigator.getInstance().hideKeyboard();
				vehicleField.setError(null);

				VehicleSearchFragment fragment = new VehicleSearchFragment();
				fragment.setVehicleSelectionListener(this);

				Bundle bundle = new Bundle();
				// Passes the filtered vehicle list, which has no asset trackers, and excludes
				// assets from the search.
				bundle.putSerializable("VEHICLE_SELECTION", vehicles);
				bundle.putString("FRAGMENT_NAME", getString(R.string.fuel_entry_title));
				bundle.putBoolean("INCLUDE_ASSETS", false);
				fragment.setArguments(bundle);

				AppNavigator.getInstance().navigateTo(fragment);
				return true;
			}
			else if(v.getId() == R.id.fuel_entry_station_name)
			{
				AppNavigator.getInstance().hideKeyboard();

				stationNameField.setError(null);

				// Open the place picker
				try
				{
					Intent placeIntent = new Intent(getContext(), PlacePickerActivity.class);
					// Passes the current pick, null if there is none; the request code must match
					// the one checked in onActivityResult.
					placeIntent.putExtra("com.evvivan.placepicker.place", stationPlace);
					startActivityForResult(placeIntent, 29860);
				}
				catch(Exception e)
				{
					FileLogger.error("FuelExpenseFragment", "Error while launching place picker", e);
				}
				return true;
			}
			else if(v.getId() == R.id.fuel_entry_date_time)
			{
				AppNavigator.getInstance().hideKeyboard();

				dateTimeField.setError(null);

				// Show the date time picker
				showDatePicker();
				return true;
			}
			else if(v.getId() == R.id.fuel_entry_total)
			{
				// Hide the keyboard
				AppNavigator.getInstance().hideKeyboard();
				// Consumed so a tap only hides the keyboard.
				return true;
			}
			else if(v.getId() == R.id.fuel_entry_fuel_type)
			{
				// Hide the keyboard
				AppNavigator.getInstance().hideKeyboard();

				fuelTypeField.setError(null);

				// Show the picker
				showFuelTypePicker();
				return true;
			}
		}

		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Sets the price, quantity and odometer labels from the unit settings and retries reading
		// the screen height if onCreate could not.
		super.onViewCreated(view, savedInstanceState);

		TextView priceTitle = (TextView) entryDataContainer.findViewById(R.id.fuel_entry_price_label),
			quantityTitle = (TextView) entryDataContainer.findViewById(R.id.fuel_entry_quantity_filled_label),
			odometerTitle = (TextView) entryDataContainer.findViewById(R.id.fuel_entry_odometer_label);

		if("LITERS".equalsIgnoreCase(fuelUnit))
		{
			priceTitle.setText(R.string.fuel_entry_price_liters);
			quantityTitle.setText(R.string.fuel_entry_quantity_liters);
		}
		else
		{
			priceTitle.setText(R.string.fuel_entry_price_gallons);
			quantityTitle.setText(R.string.fuel_entry_quantity_gallons);
		}

		if("KM".equalsIgnoreCase(distanceUnit))
		{
			odometerTitle.setText(R.string.fuel_entry_odometer_km);
		}
		else
		{
			odometerTitle.setText(R.string.fuel_entry_odometer_mi);
		}

		if(screenHeight == -1)
		{
			screenHeight = AppNavigator.getInstance().getScreenHeight();
		}
	}

	/**
	 * Multiplies the cleaned price and quantity, treating blank text as 0, and rounds to two
	 * places with HALF_EVEN. Price "$2.999" and quantity "10.5" give 31.4895, shown as 31.49. A
	 * parse failure is logged and leaves the total at 0.00.
	 */
	private void updateTotal()
	{
		BigDecimal bdTotal = BigDecimal.ZERO;
		try
		{
			String priceText = priceField.getText().toString().replaceAll("[^\\d.]", "");
			String quantityText = quantityField.getText().toString().replaceAll("[^\\d.]", "");

			double price = 0, quantity = 0;
			if(!Utils.isBlankString(priceText))
			{
				price = Double.parseDouble(priceText);
			}

			if(!Utils.isBlankString(quantityText))
			{
				quantity = Double.parseDouble(quantityText);
			}

			bdTotal = BigDecimal.valueOf(price * quantity);
		}
		catch(Exception e)
		{
			FileLogger.error(fragmentTag, "Error in checking final amount.", e);
		}

		bdTotal = bdTotal.setScale(2, RoundingMode.HALF_EVEN);

		totalView.setText(bdTotal.toPlainString());
	}

	@Override
	public boolean isFullScreen()
	{
		// True when the detail panel is showing, or when the panel the role does not start on is
		// visible: the form for admins or the history for other users.
		return ((detailContainer.getVisibility() == View.VISIBLE) ||
			(isAdmin && (entryDataContainer.getVisibility() == View.VISIBLE)) ||
			(!isAdmin && (historyContainer.getVisibility() == View.VISIBLE)));
	}

	@Override
	public void onReturnedToForeground()
	{
		// An open detail panel is closed first; otherwise admins return to the history and other
		// users get their groups collapsed and a reset form.
		if(detailContainer.getVisibility() == View.VISIBLE)
		{
			detailVehicle = null;
			detailEntry = null;
			detailContainer.setVisibility(View.GONE);
		}
		else if(isAdmin)
		{
			showHistory();
		}
		else
		{
			adapter.setExpandedGroup(-1);
			resetForm(true);
		}
	}
}
