/*
 * Runs the service-picking step of appointment scheduling: the user sees service records split
 * into a recommended section and an other section, filters both by title, and moves on with a
 * selection. onCreateView wires the views and adapters and, while neither list is loaded, calls
 * initViews. initViews either refreshes from the server when a sync is due, with the success path
 * then reading the local database, or reads the database directly. Two independent asynchronous
 * queries split the records on the RECOMMENDED flag and fill the two lists and adapters on the UI
 * thread. The Next button merges both selections into the bean received in the arguments and
 * passes that bean on to the locations fragment.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import appointment.ServiceItemAdapter;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.ScheduleServiceListCommTask;
import com.evvivan.smartfleet.dbobjects.FirestoneService;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.ListViewFullyExpanded;
import com.evvivan.smartfleet.ui.widget.StepBar;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import database.DataQueryListener;
import database.DatabaseManager;

public class ScheduleServiceAddServicesFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback
{
	/**
	 * Adapters live in fields and are created only when null, so a recreated view attaches the
	 * same adapter instances again.
	 */
	private ServiceItemAdapter recommendedAdapter;
	private ServiceItemAdapter otherAdapter;

	/**
	 * Raw lists holding the full, unfiltered query results; searching builds filtered copies and
	 * never changes these. Both stay null until their database query returns.
	 */
	private List recommendedServices;
	private List otherServices;

	private EditText searchField;
	private EmptyDataLayout emptyDataLayout;

	/**
	 * Section containers that search and loading show or hide independently of each other.
	 */
	private View recommendedLayout, otherLayout;

	/**
	 * Set in onCreate from the fragment arguments; it is carried forward to the next step once the
	 * selected services are stored on it.
	 */
	private ScheduleServiceBean bean;

	private void setupSearch()
	{

		searchField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Matching is a case-insensitive substring test on the trimmed text against each
				// title; for example, "oil" matches a title "Synthetic Oil Change".
				String keyword = s.toString().trim();

				// Blank input restores both full lists and shows both sections, even if a list is
				// empty.
				if (Utils.isBlankString(keyword))
				{
					recommendedAdapter.setServices(recommendedServices);
					otherAdapter.setServices(otherServices);

					recommendedLayout.setVisibility(View.VISIBLE);
					otherLayout.setVisibility(View.VISIBLE);

					emptyDataLayout.setVisibility(View.GONE);
				}
				else
				{
					List recommended = new ArrayList<FirestoneService>();

					// A list that has not loaded yet is treated as empty, so typing before the
					// query returns matches nothing in that section.
					for (FirestoneService firestoneService : recommendedServices == null ? new ArrayList<FirestoneService>() : (List<FirestoneService>) recommendedServices)
					{
						if (firestoneService.getTitle().toLowerCase().contains(keyword.toLowerCase()))
						{
							recommended.add(firestoneService);
						}
					}

					List other = new ArrayList<FirestoneService>();

					for (FirestoneService firestoneService : otherServices == null ? new ArrayList<FirestoneService>() : (List<FirestoneService>) otherServices)
					{
						if (firestoneService.getTitle().toLowerCase().contains(keyword.toLowerCase()))
						{
							other.add(firestoneService);
						}
					}

					recommendedAdapter.setServices(recommended);
					otherAdapter.setServices(other);

					// Each section hides on its own; for example, two recommended matches and no
					// other matches leave only the recommended section visible and the empty view
					// hidden.
					recommendedLayout.setVisibility(recommended.size() == 0 ? View.GONE : View.VISIBLE);
					otherLayout.setVisibility(other.size() == 0 ? View.GONE : View.VISIBLE);

					// The no-results message appears only when both sections have been hidden.
					if (recommendedLayout.getVisibility() == View.GONE && otherLayout.getVisibility() == View.GONE)
					{
						emptyDataLayout.setVisibility(View.VISIBLE);
						emptyDataLayout.showErrorText(getString(R.string.ss_service_list_search_empty));
					}
					else
					{
						emptyDataLayout.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	private void loadServicesFromDb()
	{
		// The two queries run independently and can finish in either order; each result is handled
		// on the UI thread because it touches views. Each result reveals its own section and hides
		// the empty view. onComplete and onError do nothing, so a failed query leaves the screen
		// in its current state.
		DatabaseManager.getInstance().queryAsync(FirestoneService.class, "RECOMMENDED=1", null, new DataQueryListener()
		{
			@Override
			public void onRecordsLoaded(final ArrayList recordsList)
			{
				AppNavigator.getInstance().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Hands the adapter the full list even if a search keyword is already
						// typed, so that keyword's filter is not reapplied here.
						recommendedServices = recordsList;
						recommendedAdapter.setServices(recommendedServices);
						emptyDataLayout.setVisibility(View.GONE);
						recommendedLayout.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void onComplete()
			{

			}

			@Override
			public void onError(Exception ex)
			{

			}
		});

		// Same handling as the recommended query, applied to records whose flag is 0 and to the
		// other section.
		DatabaseManager.getInstance().queryAsync(FirestoneService.class, "RECOMMENDED=0", null, new DataQueryListener()
		{
			@Override
			public void onRecordsLoaded(final ArrayList recordsList)
			{
				AppNavigator.getInstance().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						otherServices = recordsList;
						otherAdapter.setServices(otherServices);
						emptyDataLayout.setVisibility(View.GONE);
						otherLayout.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void onComplete()
			{

			}

			@Override
			public void onError(Exception ex)
			{

			}
		});
	}

	private void fetchServicesFromServer()
	{
		// Search stays disabled from here until the success branch enables it again, so it remains
		// off after a failure.
		emptyDataLayout.showLoading(R.string.ss_service_list_progress);
		searchField.setEnabled(false);

		ScheduleServiceListCommTask commTask = new ScheduleServiceListCommTask(new CommunicationHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Value 1 re-enables search and reads both lists from the local database. Value 0
				// is the failure path, and any other value is ignored.
				switch (msg.what)
				{
					case 1:
						searchField.setEnabled(true);
						loadServicesFromDb();

						break;
					case 0:

						// With no network, the dialog's OK button dismisses the dialog and
						// navigates back from this screen. With a network available, the error
						// text taken from the message is shown in the empty view instead.
						if (!NetworkUtils.isNetworkAvailable())
						{
							AppNavigator.getInstance().showDialog(R.string.error, R.string.ss_no_network_msg, R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialogInterface, int i)
								{
									dialogInterface.dismiss();
									AppNavigator.getInstance().goBack();
								}
							});
						}
						else
						{
							emptyDataLayout.showErrorText(Utils.getErrorFromMessage(msg));
						}
						break;
				}
			}
		});

		CommunicationService.getInstance().enqueue(commTask);
	}

	private void underlineText(TextView textView)
	{
		// Rebuilds the text from toString(), so existing spans are dropped, and then underlines
		// the whole string from position 0 to its length.
		SpannableString spanString = new SpannableString(textView.getText().toString());
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spanString);
	}

	@Override
	public void initViews()
	{
		// Picks the data source: a sync that is due for this user, endpoint and record type goes
		// to the server, and otherwise the cached database records are read.
		if (Utils.isSyncDue(UserManager.getUserName(null), ApiEndpoint.SS_SERVICES_LIST, FirestoneService.class, null))
		{
			fetchServicesFromServer();
		}
		else
		{
			loadServicesFromDb();
		}
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.schedule_service_title);
	}

	@Override
	public String getTagName()
	{
		return "ScheduleServiceAddServicesFragment";
	}

	@Override
	public String getScreenName()
	{
		return "ScheduleService";
	}

	@Override
	public void onClass(Class classname)
	{
		// The class argument is ignored, and onResume calls this with null. The helper is
		// initialized only if it is not initialized already.
		if (!MaintenanceAccessHelper.isInitialized())
		{
			MaintenanceAccessHelper.initialize();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ss_select_service_next_btn)
		{
			FileLogger.log("ScheduleServiceAddServicesFragment", "recommended services selected " + recommendedAdapter.getSelected().size());
			FileLogger.log("ScheduleServiceAddServicesFragment", "other services selected " + otherAdapter.getSelected().size());

			// At least one service in either section must be selected before moving on.
			if (recommendedAdapter.getSelected().size() == 0 && otherAdapter.getSelected().size() == 0)
			{
				AppNavigator.getInstance().showMessage(R.string.error, R.string.ss_service_not_selected);
				return;
			}

			// Recommended selections are added before other selections, so the primary flag lands
			// on the first selected recommended service when one exists. For example, recommended
			// A and other B and C give A primary, with B and C not primary.
			List selectedServices = new ArrayList<FirestoneService>();
			selectedServices.addAll(recommendedAdapter.getSelected());
			selectedServices.addAll(otherAdapter.getSelected());

			// The first selected service is marked as the primary one.
			int i = 0;
			for (FirestoneService service : (List<FirestoneService>) selectedServices)
			{
				service.setPrimary((i == 0));
				i++;
			}

			bean.setFireStoneServices(selectedServices);

			ScheduleServiceLocationsFragment serviceLocationsFragment = new ScheduleServiceLocationsFragment();

			Bundle args = new Bundle();
			// Uses the same key that onCreate reads, so the next fragment picks up the bean the
			// same way.
			args.putSerializable("SERVICE_ENTRY_USER_DATA", bean);
			serviceLocationsFragment.setArguments(args);

			AppNavigator.getInstance().pushFragment(serviceLocationsFragment);
		}
		else if (v.getId() == R.id.ss_recommended_service_select_all)
		{
			recommendedAdapter.selectAll();
		}
		else if (v.getId() == R.id.ss_recommended_service_deselect_all)
		{
			recommendedAdapter.removeSelected();
		}
		else if (v.getId() == R.id.ss_other_service_select_all)
		{
			otherAdapter.selectAll();
		}
		else if (v.getId() == R.id.ss_other_service_deselect_all)
		{
			otherAdapter.removeSelected();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without arguments the bean stays null.
		if (getArguments() != null)
		{
			bean = (ScheduleServiceBean) getArguments().getSerializable("SERVICE_ENTRY_USER_DATA");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.ss_add_services, container, false);

		StepBar stepBar = (StepBar) view.findViewById(R.id.ss_step_bar);

		searchField = (EditText) view.findViewById(R.id.ss_select_service_search);

		ListViewFullyExpanded recommendedServicesList = (ListViewFullyExpanded) view.findViewById(R.id.ss_recommended_services_list);
		ListViewFullyExpanded otherServicesList = (ListViewFullyExpanded) view.findViewById(R.id.ss_other_services_list);

		recommendedLayout = view.findViewById(R.id.ss_recommended_services_layout);
		otherLayout = view.findViewById(R.id.ss_other_services_layout);

		emptyDataLayout = (EmptyDataLayout) view.findViewById(R.id.ss_empty_service_list_data);
		emptyDataLayout.setup(R.drawable.nodata_ic_err, R.string.unexpected_error_msg);

		TextView recommendedServiceSelectAll = (TextView) view.findViewById(R.id.ss_recommended_service_select_all);
		TextView recommendedServicesDeselectAll = (TextView) view.findViewById(R.id.ss_recommended_service_deselect_all);

		TextView otherServiceSelectAll = (TextView) view.findViewById(R.id.ss_other_service_select_all);
		TextView otherServicesDeselectAll = (TextView) view.findViewById(R.id.ss_other_service_deselect_all);


		underlineText(recommendedServiceSelectAll);
		underlineText(recommendedServicesDeselectAll);
		underlineText(otherServiceSelectAll);
		underlineText(otherServicesDeselectAll);

		view.findViewById(R.id.ss_select_service_next_btn).setOnClickListener(this);

		recommendedServiceSelectAll.setOnClickListener(this);
		recommendedServicesDeselectAll.setOnClickListener(this);

		otherServiceSelectAll.setOnClickListener(this);
		otherServicesDeselectAll.setOnClickListener(this);

		setupSearch();

		if (recommendedAdapter == null)
		{
			recommendedAdapter = new ServiceItemAdapter();
		}

		if (otherAdapter == null)
		{
			otherAdapter = new ServiceItemAdapter();
		}

		recommendedServicesList.setAdapter(recommendedAdapter);
		otherServicesList.setAdapter(otherAdapter);

		// Loading starts only while both lists are empty or null, so a recreated view that still
		// holds data keeps its adapters and does not query again. Until results arrive, the empty
		// view is shown and both sections are hidden.
		if ((recommendedServices == null || recommendedServices.size() == 0) && (otherServices == null || otherServices.size() == 0))
		{
			emptyDataLayout.setVisibility(View.VISIBLE);
			recommendedLayout.setVisibility(View.GONE);
			otherLayout.setVisibility(View.GONE);

			initViews();
		}

		int[] service = getResources().getIntArray(R.array.step_bar_1);
		int[] location = getResources().getIntArray(R.array.step_bar_2);
		int[] slot = getResources().getIntArray(R.array.step_bar_3);

		// The three step colour arrays are joined in step order: service, then location, then
		// slot.
		StepBar.Info stepInfo = new StepBar.Info(3, 6, ArrayUtils.addAll(ArrayUtils.addAll(service, location), slot));
		stepBar.setStepInfo(stepInfo);

		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The communication listener is registered only between onResume and onPause.
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		onClass(null);
		// onClass runs before this fragment registers as a listener, so the helper is set up
		// first.
		CommunicationService.getInstance().addListener(this);
	}
}
