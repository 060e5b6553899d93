/*
 * Shows a paged list of camera event videos for a chosen date range, narrowed by event-type
 * filters and, when visible, by tabs. The SURFSIGHT and SAFETYCAM settings decide which vendor ids
 * (15 and 14) are requested, and the semicolon-separated event lists in settings decide which
 * filters are offered. onClass rebuilds the filters and then either refetches through initViews or
 * regroups the videos already loaded. fetchVideos enqueues a FetchCamVideoCommTask whose handler
 * appends each page to videos, regroups them into videosByFilter and calls displayVideos. The
 * shared fields loading, page and reachedEnd decide when a new fetch may start, and backup dates
 * let an unfinished range edit be undone.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;
import app.calendar.CalendarPicker;
import app.calendar.DateClickListener;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.FetchCamVideoCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.SafetyCamVolleyTask;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.EventType;
import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Fragment to display event videos.
 *
 */
public class SafetyCamVideosListFragment extends FleetBaseFragment implements View.OnClickListener, ConnectivityReceiver.ConnectivityListener,
        ClassCallback, AbsListView.OnScrollListener, DateClickListener
{

    private static final String TAG = "SafetyCamVideosListFragment";

    /**
     * Copies of the range taken when a new start date is picked. closeDatePicker puts them back if
     * the picker closes before an end date is chosen, then clears them.
     */
    private DateTime backupStartDate = null;
    private DateTime backupEndDate = null;

    /**
     * Current query range, sent to the server as epoch millis. endDate is null between picking a
     * start date and picking an end date.
     */
    private DateTime startDate = null;
    private DateTime endDate = null;

    /**
     * Set when a request is enqueued and cleared by its handler. The fetch triggers in onResume,
     * onScroll, onConnectivityChanged and the retry footer skip fetching while it is set, and it
     * keeps the filter button disabled.
     */
    private boolean loading = false;

    /**
     * Filters the user has chosen. The server query asks for the event types of each one, and
     * applySelectedFilters shows the bucket of each one. Membership depends on FilterItem.filterId
     * alone.
     */
    private HashSet<FilterItem> selectedFilters = new HashSet<>();

    /**
     * Accumulated pages of videos. null means nothing has been received for the current range and
     * filters; an empty list means the server returned nothing.
     */
    private List<SafetyCamVideos> videos = null;
    /**
     * Buckets of videos keyed by the filter id they fall under, rebuilt from videos by
     * groupVideosByFilter.
     */
    private final HashMap<Integer, ArrayList<SafetyCamVideos>> videosByFilter = new HashMap<>();

    /**
     * Allowed event type values per vendor, taken from the dynamic.events settings split on ';'.
     * null means every type is allowed.
     */
    private List safetyCamEventTypes = null;
    private List surfSightEventTypes = null;

    //application state
    private boolean surfSightEnabled;
    /**
     * Snapshots of the SURFSIGHT and SAFETYCAM settings. onClass compares them with the current
     * settings to decide whether the loaded list must be discarded.
     */
    private boolean safetyCamEnabled;

    //UX hooks
    private ListView videosListView;
    private SafetyCamVideosAdapter videosAdapter;
    private EmptyDataLayout emptyDataLayout;
    /**
     * Footer row shown at the end of the list while the next page loads. After a failed page its
     * text becomes an error hint and it acts as a retry button.
     */
    private View loadingFooter;
    private RadioGroup tabsGroup;
    private RadioButton allTab;
    private RadioButton aiTab;
    private RadioButton riskyTab;
    private View riskyUpgradeButton;

    //filter related hooks
    private FilterItem allEventsFilter;
    /**
     * Every filter currently offered, including allEventsFilter. Stays null until refreshFilters
     * first runs.
     */
    private HashSet<FilterItem> filters;
    private TextView filterButton;
    private View filterIndicator;
    private AppDialog filterDialog;
    private SafetyCamFilterAdapter filterListAdapter;

    //date hooks
    private CalendarPicker datePicker;
    private View dateSelectionWidget;
    private View startDateView;
    private TextView startDateText;
    private View endDateView;
    private TextView endDateText;

    private View riskyUpgradeLayout;
    private AppDialog upgradeDialog;

    /**
     * Next page number to request, starting at 1. The success handler advances it, and page 1
     * makes fetchVideos drop the list already loaded.
     */
    private int page = 1;
    /**
     * Set once the server reports no records beyond those already received; onScroll stops asking
     * for pages while it is true.
     */
    private boolean reachedEnd;

    /**
     * The request most recently enqueued; the handler reads getVideoList and getTotalRecordCount
     * through this field.
     */
    private FetchCamVideoCommTask fetchTask;

    /**
     * Responsible for display Safety cam event videos.
     */
    public SafetyCamVideosListFragment()
    {
        //required default constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Default range covers seven calendar days: from the start of the day six days ago up to
        // now. The vendor flags are captured here so that later setting changes can be detected in
        // onClass.
        startDate = DateTime.now().minusDays(6).withTimeAtStartOfDay();
        endDate = DateTime.now();

        surfSightEnabled = AppSettings.getInstance().getBoolean("SURFSIGHT", false);
        safetyCamEnabled = AppSettings.getInstance().getBoolean("SAFETYCAM", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent so that onScroll can attach it to the list later with
        // addFooterView.
        loadingFooter = inflater.inflate(R.layout.compare_data_loading_view, null);
        return inflater.inflate(R.layout.sc_event_videos_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        tabsGroup = view.findViewById(R.id.sc_video_tabs_group);
        allTab = view.findViewById(R.id.sc_video_all_tab);
        aiTab = view.findViewById(R.id.sc_video_ai_tab);
        riskyTab = view.findViewById(R.id.sc_video_risky_tab);
        allTab.setChecked(true);

        emptyDataLayout = view.findViewById(R.id.sc_entry_page_empty_view);
        emptyDataLayout.setup(R.drawable.nodata_ic_err, BaseApplication.getAppContext().getString(R.string.unexpected_error_msg));

        videosListView = view.findViewById(R.id.safety_videos_listView);
        videosListView.setOnScrollListener(this);

        videosAdapter = new SafetyCamVideosAdapter(AppSettings.getInstance().getBoolean("AI", false));
        videosListView.setAdapter(videosAdapter);

        riskyUpgradeLayout = view.findViewById(R.id.sc_risky_upgrade_premium_layout);
        riskyUpgradeButton = view.findViewById(R.id.sc_risky_upgrade_premium_btn);
        riskyUpgradeLayout.setVisibility(View.GONE);

        filterButton = view.findViewById(R.id.sc_video_filter);
        filterButton.setOnClickListener(this);
        filterIndicator = view.findViewById(R.id.filter_indicator);
        // Built with no event types; the empty varargs array yields an empty list, so selecting it
        // adds nothing to the server query and only marks the whole set as chosen.
        allEventsFilter = new FilterItem(R.string.safetycam_all_events, R.id.safetycam_filter_all);

        setupDatePicker(view);

        // Calling onClass directly builds the tabs and the filter list before the first fetch. On
        // this first pass selectedFilters is empty, so refreshFilters selects every filter.
        onClass(SyncCommTask.class);

        // Both listeners are removed in onDestroyView, which pairs with this registration.
        ConnectivityReceiver.getInstance().addListener(this);
        CommunicationService.getInstance().addListener(this);

        // The indicator is shown only while some offered filter is left unselected.
        if (filters == null || selectedFilters.size() == filters.size())
        {
            filterIndicator.setVisibility(View.GONE);
        }
        else
        {
            filterIndicator.setVisibility(View.VISIBLE);
        }

        tabsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Switching tabs only re-filters the videos already loaded; no request is made.
                displayVideos();
            }
        });

        riskyUpgradeButton.setOnClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Three cases. Nothing loaded yet starts a fetch, unless one is already running, for
        // example started by onClass during onViewCreated. An empty result shows the no-videos
        // message. Otherwise the list is redrawn, because displayVideos does nothing while the
        // fragment is not resumed.
        if (videos == null)
        {
            if (!loading)
            {
                //don't call in scenario where fetch is already happening
                fetchVideos();
            }
        }
        else if (videos.isEmpty())
        {
            //we got no data from server
            videosListView.setVisibility(View.GONE);
            emptyDataLayout.setVisibility(View.VISIBLE);
            emptyDataLayout.setMessage(getString(R.string.safetycam_no_videos));
        }
        else
        {
            displayVideos();
        }

        // A fetch started earlier may still be running; its handler re-enables these controls when
        // it finishes.
        if (loading)
        {
            filterButton.setEnabled(false);
            startDateView.setEnabled(false);
            endDateView.setEnabled(false);
        }
    }

    @Override
    public void onReturnedToForeground()
    {
        // A picker still open when the app comes back is closed with the hide animation, which
        // also rolls back an unfinished range edit.
        if (dateSelectionWidget != null && dateSelectionWidget.getVisibility() == View.VISIBLE)
        {
            closeDatePicker(true);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Closing without animation restores the backup range if only a start date had been
        // picked.
        closeDatePicker(false);
    }

    @Override
    public void onDestroyView()
    {
        // Dialogs and listeners are released here because they hold references to views that are
        // about to go away.
        closeDatePicker(false);

        if (filterDialog != null)
        {
            filterDialog.dismiss();
            filterDialog = null;
        }

        if (upgradeDialog != null)
        {
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }

        ConnectivityReceiver.getInstance().removeListener(this);
        CommunicationService.getInstance().removeListener(this);

        AppNavigator.getInstance().hideKeyboard();

        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        FileLogger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getInstance().getString(R.string.home_item_title_safetycam);
    }

    @Override
    public String getScreenName()
    {
        return "SafetyCam";
    }

    @Override
    public String getLogTag()
    {
        return TAG;
    }

    @Override
    public boolean isBackStackEnabled()
    {
        return true;
    }

    @Override
    public void initViews()
    {
        // Clearing videos and resetting page to 1 makes fetchVideos start a fresh query for the
        // current range and filters. It is called after date, filter or vendor changes and does
        // not check loading.
        videos = null;
        page = 1;
        fetchVideos();
    }

    @Override
    public boolean isModal()
    {
        return false;
    }

    @Override
    public boolean isFullScreen()
    {
        // Full screen only while the date widget is visible and its hide animation is not running;
        // animating is cleared again in onAnimationEnd.
        return ((dateSelectionWidget != null) && (dateSelectionWidget.getVisibility() == View.VISIBLE) && !animating);
    }

    @Override
    public void onClick(View v)
    {
        AppNavigator.getInstance().hideKeyboard();

        // Tapping the highlighted selector again closes the picker; tapping the other selector
        // moves the picker to that bound.
        if (v.getId() == R.id.sc_datepicker_start)
        {
            if (startDateView.isSelected())
            {
                closeDatePicker(true);
            }
            else
            {
                showDatePicker(true);
            }
        }
        else if (v.getId() == R.id.sc_datepicker_end)
        {
            if (endDateView.isSelected())
            {
                closeDatePicker(true);
            }
            else
            {
                showDatePicker(false);
            }
        }
        else if (v.getId() == R.id.sc_video_filter)
        {
            showFilterDialog(v.getContext());
        }
        else if (v.getId() == R.id.sc_risky_upgrade_premium_btn)
        {
            showUpgradePremiumDialog(v.getContext());
        }
        else if (v.getId() == R.id.compare_loading_view)
        {
            // The footer only gets this listener after a failed page, so this branch is the retry.
            // When offline the footer stays in its error state; otherwise it goes back to its
            // loading look and drops the listener before fetching.
            if (!NetworkUtils.isNetworkAvailable())
            {
                AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.MESSAGE_DEFAULT);
                return;
            }

            //reset the loading view
            ((TextView) loadingFooter.findViewById(R.id.compare_loading_msg))
                    .setText(R.string.compare_loading_data);

            loadingFooter.findViewById(R.id.compare_loading_progress_bar).setVisibility(View.VISIBLE);

            loadingFooter.setOnClickListener(null);

            if (!loading)
            {
                fetchVideos();
            }
        }
        else
        {
            v.getId();
        }
    }

    /**
     * The class argument is not inspected: any notification re-checks whether the screen is still
     * allowed and reconciles the tabs, filters and list.
     */
    @Override
    public void onClass(Class type)
    {
        //No op in detached mode
        if (isDetached())
        {
            return;
        }

        // The screen needs EVENT_VIDEOS plus at least one of SAFETYCAM or SURFSIGHT; without them
        // a resumed fragment navigates home.
        if (AppSettings.getInstance().getBoolean("EVENT_VIDEOS", false) &&
                (AppSettings.getInstance().getBoolean("SAFETYCAM", false) ||
                        AppSettings.getInstance().getBoolean("SURFSIGHT", false)))
        {
            updateTabVisibility();

            boolean reset = false;
            // A vendor flag change alters which vendor ids the query asks for, so the loaded list
            // has to be discarded.
            if (surfSightEnabled != AppSettings.getInstance().getBoolean("SURFSIGHT", false))
            {
                surfSightEnabled = AppSettings.getInstance().getBoolean("SURFSIGHT", false);
                //reset the videos
                reset = true;
            }

            if (safetyCamEnabled != AppSettings.getInstance().getBoolean("SAFETYCAM", false))
            {
                safetyCamEnabled = AppSettings.getInstance().getBoolean("SAFETYCAM", false);
                //reset the videos
                reset = true;
            }

            //if filters are refreshed, reset the videos list
            reset = refreshFilters(true) || reset;

            // refreshFilters sits before the || on the line above, so it runs even when reset is
            // already true. Any of the three changes refetches from page 1.
            if (reset)
            {
                initViews();
            }
            else
            {
                // Without a reset the existing videos are regrouped under the current event-type
                // lists and the selection is reapplied.
                groupVideosByFilter();
                applySelectedFilters();
            }
        }
        else if (isResumed())
        {
            //the feature is no longer available, leave this screen
            AppNavigator.getInstance().navigateHome();
        }
    }

    /**
     * Only fetches when nothing has loaded for the current query. Failures on later pages are
     * retried through the footer instead.
     */
    @Override
    public void onConnectivityChanged(boolean connected)
    {
        //on network connected
        if (isResumed() && !isDetached() && connected)
        {
            //fetch if nothing was loaded yet
            if (this.videos == null && !loading)
            {
                fetchVideos();
            }
        }
    }

    /**
     * True only while the picker's hide animation runs; read by isFullScreen.
     */
    private boolean animating = false;

    /**
     * The start picker allows the last 90 days, from now minus 89 days through now. The end picker
     * allows startDate to six days later, capped at now, so a range spans at most seven days.
     * Example: a start 10 days ago allows ends from 10 to 4 days ago; a start 2 days ago gives a
     * max in the future, so the max becomes now.
     */
    private void showDatePicker(boolean start)
    {
        DateTime min;
        DateTime max;
        if (start)
        {
            startDateView.setSelected(true);
            endDateView.setSelected(false);
            min = DateTime.now().minusDays(89);
            max = DateTime.now();
        }
        else
        {
            endDateView.setSelected(true);
            startDateView.setSelected(false);

            min = startDate;
            max = min.plusDays(6);
            if (max.isAfterNow())
            {
                max = DateTime.now();
            }
        }

        // Disabled while the picker is open; closeDatePicker enables it again unless a fetch is
        // running.
        filterButton.setEnabled(false);
        // endDate may be null here, just after a start date was picked.
        datePicker.show(dateSelectionWidget, startDate, endDate, min, max);
    }

    private void updateDateLabels()
    {
        // A null bound shows an empty label, which is how the end label looks while an end date is
        // being picked.
        if (startDate == null)
        {
            startDateText.setText("");
        }
        else
        {
            // Formats as an abbreviated month followed by the day of the month.
            startDateText.setText(DateFormat.format("MMM dd", startDate.toDate()));
        }

        if (endDate == null)
        {
            endDateText.setText("");
        }
        else
        {
            endDateText.setText(DateFormat.format("MMM dd", endDate.toDate()));
        }
    }

    private void setupDatePicker(View view)
    {
        dateSelectionWidget = view.findViewById(R.id.sc_date_selection_widget);
        startDateView = view.findViewById(R.id.sc_datepicker_start);
        endDateView = view.findViewById(R.id.sc_datepicker_end);

        startDateText = startDateView.findViewById(R.id.date_selector_val);
        endDateText = endDateView.findViewById(R.id.date_selector_val);

        TextView title = startDateView.findViewById(R.id.date_selector_title);
        title.setText(R.string.trips_start_date);
        title = endDateView.findViewById(R.id.date_selector_title);
        title.setText(R.string.trips_end_date);

        dateSelectionWidget.setOnClickListener(this);

        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);

        // Falls back to the default seven-day range when either bound is missing.
        if ((startDate == null) || (endDate == null))
        {
            endDate = DateTime.now();
            startDate = DateTime.now().minusDays(6).withTimeAtStartOfDay();
        }

        datePicker = new CalendarPicker();
        // The calendar itself is limited to the last 90 days; showDatePicker narrows the window
        // for each bound.
        datePicker.setup(view.findViewById(R.id.sc_date_selection_widget_picker), DateTime.now().minusDays(89), DateTime
                .now(), this);

        updateDateLabels();
    }

    private void closeDatePicker(boolean animate)
    {
        // An unfinished edit, with a start picked and no end, is undone by restoring the backups.
        // This has to happen before the backups are cleared below, or the range would stay
        // half-empty.
        if (startDate == null || endDate == null)
        {
            startDate = backupStartDate;
            endDate = backupEndDate;
            updateDateLabels();
        }

        startDateView.setSelected(false);
        endDateView.setSelected(false);

        backupStartDate = null;
        backupEndDate = null;

        // A running fetch keeps the filter button disabled until its handler completes.
        if (!loading)
        {
            filterButton.setEnabled(true);
        }

        // The animated hide keeps animating set for its duration so that isFullScreen reports
        // false during it.
        if (animate)
        {
            datePicker.hideView(dateSelectionWidget, new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    animating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    animating = false;
                }
            });
        }
        else
        {
            dateSelectionWidget.setVisibility(View.GONE);
        }
    }

    /**
     * Picking a start date saves the pre-edit range only once, so repeated start picks within one
     * edit keep the original backup. It then clears endDate and opens the end picker, whose window
     * depends on the new start. Picking an end date finishes the edit.
     */
    @Override
    public void onDateSelected(Date date)
    {
        if (startDateView.isSelected())
        {
            if (startDate != null && backupStartDate == null)
            {
                backupStartDate = startDate;
            }

            if (endDate != null && backupEndDate == null)
            {
                backupEndDate = endDate;
            }

            // The start snaps to 00:00 of the chosen day and the end, below, to 23:59:59.999, so
            // both chosen days are included in full.
            startDate = new DateTime(date.getTime()).withTimeAtStartOfDay();

            endDate = null;

            updateDateLabels();
            showDatePicker(false);
        }
        else if (endDateView.isSelected())
        {
            endDate = new DateTime(date.getTime()).withTime(23, 59, 59, 999);

            // Closing first keeps the new range, because both bounds are set, and clears the
            // backups; initViews then refetches from page 1.
            closeDatePicker(true);
            updateDateLabels();

            //refresh on date change
            initViews();
        }
    }

    /**
     * A null or empty list returns before the clear, leaving the buckets as they were; the fetch
     * success handler clears them itself before calling this.
     */
    private void groupVideosByFilter()
    {
        if (videos == null || videos.isEmpty())
        {
            return;
        }

        videosByFilter.clear();

        for (SafetyCamVideos video : videos)
        {
            // A video without a vendor id number never gets a bucket, so it is never shown.
            if (video.getVendorIdNumber() == null)
            {
                continue;
            }

            //if we have Safe Drive get videos whose only SafeDrive supported event types as per config
            if (video.getVendorIdNumber() == 14 && safetyCamEventTypes != null && !safetyCamEventTypes.contains(
                    video.getEventType()))
            {
                // A vendor 14 video is kept only when its event type is in the safetycam list, and
                // a vendor 15 video only when its type is in the surfsight list; a null list keeps
                // all types.
                continue;
            }

            //if we have Surfsight get videos whose only Surfsight supported event types as per config
            if (video.getVendorIdNumber() == 15 && surfSightEventTypes != null && !surfSightEventTypes.contains(
                    video.getEventType()))
            {
                continue;
            }

            // Each event type maps to one filter id, so a video lands in at most one bucket and
            // appears once when the buckets are joined. Braking and panic each collect two event
            // types. Requested videos and types without a case get no bucket and are never
            // displayed.
            EventType eventType = EventType.fromValue(video.getEventType());
            switch (eventType)
            {
                case SC_HARD_BREAKING_MESSAGE:
                case SC_HARD_CORE_BRAKING_MESSAGE:
                {
                    addVideoToFilter(R.id.safetycam_filter_braking, video);
                    break;
                }
                case SC_LEFT_TURN_MESSAGE:
                {
                    addVideoToFilter(R.id.safetycam_filter_violent_left, video);
                    break;
                }
                case SC_HARD_ACCELERATION_MESSAGE:
                {
                    addVideoToFilter(R.id.safetycam_filter_acceleration, video);
                    break;
                }
                case SC_RIGHT_TURN_MESSAGE:
                {
                    addVideoToFilter(R.id.safetycam_filter_violent_right, video);
                    break;
                }
                case SC_BUTTON_PRESSED_MESSAGE:
                case SC_PANIC_MESSAGE:
                {
                    addVideoToFilter(R.id.safetycam_filter_panic, video);
                    break;
                }
                case SC_DISCONNECTED:
                {
                    addVideoToFilter(R.id.safetycam_filter_disconnected, video);
                    break;
                }
                case SC_CAMERA_TEMPERED_MESSAGE:
                {
                    addVideoToFilter(R.id.safetycam_filter_tempered, video);
                    break;
                }
                case SC_IMPACT_MESSAGE:
                {
                    addVideoToFilter(R.id.safetycam_filter_impact, video);
                    break;
                }
                case SC_PHONE_USE:
                {
                    addVideoToFilter(R.id.safetycam_filter_ph_usage, video);
                    break;
                }
                case SC_SMOKING:
                {
                    addVideoToFilter(R.id.safetycam_filter_smoking, video);
                    break;
                }
                case SC_NO_SEATBELT:
                {
                    addVideoToFilter(R.id.safetycam_filter_no_seatbelt, video);
                    break;
                }
                case SC_EATING_DRINKING:
                {
                    addVideoToFilter(R.id.safetycam_filter_eating, video);
                    break;
                }
                case SC_DISTRACTED_MESSAGE:
                {
                    addVideoToFilter(R.id.safetycam_filter_distracted_driving, video);
                    break;
                }
                case SC_CAM_ACCIDENT:
                {
                    addVideoToFilter(R.id.safetycam_filter_accident, video);
                    break;
                }
                case SC_CAM_ACCIDENT_AI:
                {
                    addVideoToFilter(R.id.safetycam_filter_accident_ai, video);
                    break;
                }
                case SC_CAM_LANE_DEPARTURE:
                {
                    addVideoToFilter(R.id.safetycam_filter_lane_departure, video);
                    break;
                }
                case SC_CAM_OBSTRUCTION:
                {
                    addVideoToFilter(R.id.safetycam_filter_obstruction, video);
                    break;
                }
                case SC_CAM_TAILGATING:
                {
                    addVideoToFilter(R.id.safetycam_filter_tailgate, video);
                    break;
                }
                case SC_CAM_POSSIBLE_FATIGUE:
                {
                    addVideoToFilter(R.id.safetycam_filter_possible_fatigue, video);
                    break;
                }
                case SC_CAM_GFORCE_REGULAR:
                {
                    addVideoToFilter(R.id.safetycam_filter_gforce_regular, video);
                    break;
                }
                case SC_CAM_GFORCE_HIGH:
                {
                    addVideoToFilter(R.id.safetycam_filter_gforce_high, video);
                    break;
                }
                case SC_PTO_START:
                {
                    addVideoToFilter(R.id.safetycam_filter_pto_started, video);
                    break;
                }
                case SC_PTO_END:
                {
                    addVideoToFilter(R.id.safetycam_filter_pto_ended, video);
                    break;
                }
                case SC_REQUESTED_VIDEO:
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * page 1 marks a new query: the old list is dropped and reachedEnd is reset.
     */
    private void fetchVideos()
    {
        if (page == 1)
        {
            videos = null;
            reachedEnd = false;
        }

        // Offline with no data, the empty view shows the no-network message. Offline with data and
        // the footer attached, the footer becomes a retry button. Offline with data but no footer,
        // execution continues and the request is still enqueued.
        if (!NetworkUtils.isNetworkAvailable())
        {
            if (videos == null || videos.isEmpty())
            {
                videosListView.setVisibility(View.GONE);
                emptyDataLayout.setVisibility(View.VISIBLE);
                emptyDataLayout.setMessage(R.string.no_network_msg);
                return;
            }
            else if (loadingFooter.getParent() != null)
            {
                //show the retry hint in the loading footer
                ((TextView) loadingFooter.findViewById(R.id.compare_loading_msg)).setText(R.string.compare_loading_error);
                loadingFooter.findViewById(R.id.compare_loading_progress_bar).setVisibility(View.GONE);

                loadingFooter.setOnClickListener(this);
                return;
            }
        }

        // Set before the request is sent, so the resume, scroll and connectivity triggers do not
        // start a second fetch.
        loading = true;
        //show loading when we go to fetch
        if (videos == null || videos.isEmpty())
        {
            // The full-screen progress view is used only when nothing is on screen; later pages
            // show progress in the footer instead.
            videosListView.setVisibility(View.GONE);
            emptyDataLayout.setVisibility(View.VISIBLE);
            emptyDataLayout.setLoading(R.string.safetycam_fetching_videos, true);
        }

        // The handler enables these controls again when the request completes.
        filterButton.setEnabled(false);
        startDateView.setEnabled(false);
        endDateView.setEnabled(false);

        // The query carries the range, the page, the event types of every selected filter, the
        // excluded requested-video type, the driver's own user id for drivers, and the enabled
        // vendor ids.
        fetchTask = new FetchCamVideoCommTask(startDate.getMillis(), endDate.getMillis(), page, new CommunicationHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Detached: only loading is cleared, and the controls and views are left
                // untouched.
                if (getActivity() == null)
                {
                    //we are detached from activity at this moment
                    loading = false;
                    return;
                }

                // what is 1 for success and 0 for error; any other value skips straight to the
                // re-enable step below.
                switch (msg.what)
                {
                    //success
                    case 1:
                    {
                        videosByFilter.clear();

                        List<SafetyCamVideos> list = fetchTask.getVideoList();
                        int total = fetchTask.getTotalRecordCount();

                        // reachedEnd is computed from the raw page size before the filtering
                        // below. Example with nothing removed: total 45 at 20 per page; first page
                        // 45 > 20 + 0, so more; second 45 > 20 + 20, so more; third page of 5
                        // gives 45 > 5 + 40 false, so reachedEnd. A null or empty page also ends
                        // paging.
                        if ((list != null) && (!list.isEmpty()) && (total > list.size() + (videos == null ? 0 : videos.size())))
                        {
                            reachedEnd = false;
                        }
                        else
                        {
                            reachedEnd = true;
                        }

                        if ((list != null) && (!list.isEmpty()))
                        {
                            // page advances whenever total exceeds this page's size; paging
                            // actually stops through reachedEnd rather than through page.
                            if (total > list.size())
                            {
                                page++;
                            }
                            // Entries are removed from the returned list itself, through the
                            // iterator, before it is stored or appended.
                            Iterator<SafetyCamVideos> itr = list.iterator();
                            while (itr.hasNext())
                            {
                                SafetyCamVideos val = itr.next();
                                //do not display requested
                                if (val.hasRequestedVideo())
                                {
                                    itr.remove();
                                    continue;
                                }

                                // A blank vendor id is logged and the video stays in the list;
                                // skipping here keeps parseInt from receiving it.
                                if (AppUtils.isBlankString(val.getVendorId()))
                                {
                                    FileLogger.error(TAG, "vendor id is null which is bug on server side!!!!");
                                    continue;
                                }

                                // parseInt throws NumberFormatException for a non-blank,
                                // non-numeric id. Vendor 15 videos are dropped while SURFSIGHT is
                                // off and vendor 14 videos while SAFETYCAM is off.
                                int vendorId = Integer.parseInt(val.getVendorId());
                                //drop videos of vendors that are no longer enabled
                                if (!surfSightEnabled && (vendorId == 15))
                                {
                                    itr.remove();
                                }
                                else if (!safetyCamEnabled && (vendorId == 14))
                                {
                                    itr.remove();
                                }
                            }
                        }

                        // The first page becomes videos directly. A null first page leaves videos
                        // null, so onResume and connectivity changes fetch again; later pages are
                        // appended.
                        if (videos == null)
                        {
                            videos = list;
                        }
                        else if (list != null && !list.isEmpty())
                        {
                            videos.addAll(list);
                        }

                        groupVideosByFilter();
                        emptyDataLayout.resetEmptyState();
                        // The footer is removed after every successful page; onScroll adds it
                        // again when the bottom is reached.
                        if (loadingFooter.getParent() != null)
                        {
                            videosListView.removeFooterView(loadingFooter);
                        }

                        // Cleared before displayVideos so that updateAdapter can show the
                        // no-videos message for an empty result.
                        loading = false;

                        displayVideos();
                        break;
                    }
                    //error
                    case 0:
                    {
                        loading = false;

                        // While paused or detached the error is not drawn; the controls are
                        // enabled here because the return skips the common step at the end.
                        if (!isResumed() || isDetached())
                        {
                            //no messing with the layout
                            filterButton.setEnabled(true);
                            startDateView.setEnabled(true);
                            endDateView.setEnabled(true);
                            return;
                        }

                        emptyDataLayout.resetEmptyState();
                        // With no data the whole screen shows the error; with data, the footer
                        // turns into a retry button and the loaded rows stay visible.
                        if (videos == null || videos.isEmpty())
                        {
                            videosListView.setVisibility(View.GONE);
                            emptyDataLayout.setVisibility(View.VISIBLE);
                            emptyDataLayout.setErrorImage(R.drawable.nodata_ic_err);
                            emptyDataLayout.setMessage(getString(R.string.unexpected_error_msg));
                        }
                        else if (loadingFooter.getParent() != null)
                        {
                            //we have data in list, show the retry hint in the footer
                            ((TextView) loadingFooter.findViewById(R.id.compare_loading_msg)).setText(R.string.compare_loading_error);
                            loadingFooter.findViewById(R.id.compare_loading_progress_bar).setVisibility(View.GONE);

                            loadingFooter.setOnClickListener(SafetyCamVideosListFragment.this);
                        }

                        break;
                    }
                }

                // Controls are re-enabled after success or an error shown on screen. The paused
                // return above re-enables them itself; the detached one skips this.
                filterButton.setEnabled(true);
                startDateView.setEnabled(true);
                endDateView.setEnabled(true);
            }
        });

        //exclude requested videos
        fetchTask.addExcludedEventType(EventType.SC_REQUESTED_VIDEO);

        //apply all type filters for server call
        for (FilterItem item : selectedFilters)
        {
            // allEventsFilter has an empty list, so it adds no types.
            fetchTask.addEventTypes(item.eventTypes);
        }

        //drivers only see their own videos
        if (UserManager.getUserRole() == UserType.DRIVER)
        {
            fetchTask.addUserId(UserManager.getCurrentUser().userId);
        }

        //request videos of the enabled vendors
        if (surfSightEnabled)
        {
            // Only vendors whose flags are on are requested.
            fetchTask.addVendorId(15);
        }

        if (safetyCamEnabled)
        {
            fetchTask.addVendorId(14);
        }

        // The response arrives in the handler above, which owns clearing loading.
        CommunicationService.getInstance().enqueue(fetchTask);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {

    }

    /**
     * Fires when the last visible row is the last item and more pages exist. Example: 20 items
     * with rows 10 to 19 visible gives 10 + 10 = 20, so the footer is added and the next page
     * fetched.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // what is the bottom item that is visible
        int lastInScreen = firstVisibleItem + visibleItemCount;

        if ((totalItemCount != 0) && // we have elements
                (lastInScreen == totalItemCount) && // bottom of screen is bottom of list
                !reachedEnd) // more data to load
        {
            // add padding to the end of the list to display loading
            if (loadingFooter.getParent() == null)
            {
                // Added as not selectable and only once, since getParent is checked first.
                videosListView.addFooterView(loadingFooter, null, false);
            }

            if (!loading)
            {
                fetchVideos();
            }
        }
    }

    /**
     * Joins the buckets of the selected filters in the set's iteration order, so rows are grouped
     * by filter and keep server order within a group. Filters without a bucket contribute nothing.
     */
    private void applySelectedFilters()
    {
        ArrayList<SafetyCamVideos> list = new ArrayList<>();
        for (FilterItem item : selectedFilters)
        {
            if (videosByFilter.containsKey(item.filterId))
            {
                ArrayList<SafetyCamVideos> videos = videosByFilter.get(item.filterId);
                if (videos != null)
                {
                    list.addAll(videos);
                }
            }
        }

        applyTabFilter(list);
    }

    /**
     * Hidden tabs mean no tab filtering. The AI tab keeps videos with at least one badge. The
     * risky tab hides the list and the empty view and shows the upgrade panel without touching the
     * adapter. An unknown checked id changes nothing.
     */
    private void applyTabFilter(List<SafetyCamVideos> list)
    {
        if (tabsGroup.getVisibility() != View.VISIBLE)
        {
            updateAdapter(list);
            return;
        }

        ArrayList<SafetyCamVideos> filteredVideos = new ArrayList<>();
        int id = tabsGroup.getCheckedRadioButtonId();
        if (id == R.id.sc_video_all_tab)
        {
            updateAdapter(list);
            riskyUpgradeLayout.setVisibility(View.GONE);
        }
        else if (id == R.id.sc_video_ai_tab)
        {
            if (list != null)
            {
                for (SafetyCamVideos video : list)
                {
                    if (video.getBadges() != null && !video.getBadges().isEmpty())
                    {
                        filteredVideos.add(video);
                    }
                }
            }
            updateAdapter(filteredVideos);
            riskyUpgradeLayout.setVisibility(View.GONE);
        }
        else if (id == R.id.sc_video_risky_tab)
        {
            riskyUpgradeLayout.setVisibility(View.VISIBLE);
            videosListView.setVisibility(View.GONE);
            emptyDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the bucket on first use; put is repeated each time but stores the same list.
     */
    private void addVideoToFilter(int filterId, SafetyCamVideos video)
    {
        ArrayList<SafetyCamVideos> list = videosByFilter.get(filterId);
        if (list == null)
        {
            list = new ArrayList<>();
        }

        list.add(video);

        videosByFilter.put(filterId, list);
    }

    /**
     * A filter entry holding its label text, the id that names it and the event types sent to the
     * server. equals and hashCode use filterId only, so a rebuilt item matches an earlier one with
     * the same id in HashSet lookups whatever its label or event types.
     */
    static class FilterItem
    {
        String label;

        int filterId;
        //server side event types covered by this filter
        List eventTypes;

        FilterItem(int title, int filterId, EventType... eventType)
        {
            this.label = BaseApplication.getAppContext().getString(title);
            this.filterId = filterId;

            // A varargs array is non-null even when no types are passed, so eventTypes becomes an
            // empty list rather than null.
            if (eventType != null)
            {
                this.eventTypes = new ArrayList<>(Arrays.asList(eventType));
            }
        }

        /**
         * Used by refreshFilters to add a second vendor's panic type to one item.
         */
        void addEventType(EventType eventType)
        {
            if (this.eventTypes == null)
            {
                this.eventTypes = new ArrayList<>();
            }
            this.eventTypes.add(eventType);
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            FilterItem tile = (FilterItem) o;
            return filterId == tile.filterId;
        }

        @Override
        public int hashCode()
        {
            return filterId;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    private void displayVideos()
    {
        if (isResumed() && !isDetached())
        {
            // Empty data still goes through applyTabFilter so that the no-videos state or the
            // risky panel appears.
            if (videos == null || videos.isEmpty())
            {
                applyTabFilter(videos);
                return;
            }

            applySelectedFilters();

            // The click listener is installed again on every call.
            videosListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Opening a video needs the network; offline only a message is shown.
                    if (!NetworkUtils.isNetworkAvailable())
                    {
                        AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.MESSAGE_DEFAULT);
                        return;
                    }

                    if (!(videos == null || videos.isEmpty()))
                    {
                        // Rows are looked up in the adapter, which holds the filtered list rather
                        // than videos.
                        SafetyCamVideos video = videosAdapter.getItem(position);
                        Bundle berryBundle = new Bundle();
                        // The chosen video is passed as a Serializable under the key
                        // "SAFETY_CAM_VIDEO".
                        berryBundle.putSerializable("SAFETY_CAM_VIDEO", video);
                        SafetyCamVideoFragment fragment = new SafetyCamVideoFragment();
                        fragment.setArguments(berryBundle);
                        AppNavigator.getInstance().showFragment(fragment, true);
                    }
                }
            });
        }
    }

    /**
     * The adapter starts from the offered filters and the current selection. Cancelling is turned
     * off, so the dialog offers only its button for leaving.
     */
    private void showFilterDialog(Context context)
    {
        if (filterDialog != null)
        {
            filterDialog.dismiss();
        }

        filterListAdapter = new SafetyCamFilterAdapter(filters, selectedFilters, null);

        final View filterView = LayoutInflater.from(context).inflate(R.layout.sc_filter_layout, null);
        ListView list = filterView.findViewById(R.id.sc_filter_list_view);
        list.setAdapter(filterListAdapter);
        final View errorView = filterView.findViewById(R.id.sc_filter_error);

        filterListAdapter.setAnchorView(errorView);

        AppDialog.Builder builder = new AppDialog.Builder(context);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setTitle(R.string.sc_filter_title);
        builder.setView(filterView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.setNeutralButton(R.string.sc_filter_btn, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // An empty choice shows the error, scrolls it into view when the content sits
                // inside a ScrollView, and returns before the dialog is dismissed.
                if (filterListAdapter.getSelected().size() == 0)
                {
                    //error on input
                    errorView.setVisibility(View.VISIBLE);

                    if (filterView.getParent() != null && filterView.getParent() instanceof ScrollView)
                    {
                        ((ScrollView) filterView.getParent()).fullScroll(View.FOCUS_DOWN);
                    }

                    return;
                }

                HashSet<FilterItem> state = filterListAdapter.getSelected();
                errorView.setVisibility(View.GONE);

                // The indicator is hidden only when every offered filter, allEventsFilter
                // included, is selected.
                if (state.size() == filters.size())
                {
                    filterIndicator.setVisibility(View.GONE);
                }
                else
                {
                    filterIndicator.setVisibility(View.VISIBLE);
                }

                dialog.dismiss();

                filterListAdapter.setAnchorView(null);

                // Mutual containsAll compares the sets by filterId; only a real change refetches
                // from page 1, so confirming an unchanged choice sends no request.
                if (!selectedFilters.containsAll(state) || !state.containsAll(selectedFilters))
                {
                    //selection changed, fetch again
                    selectedFilters = state;
                    initViews();
                }
                else
                {
                    selectedFilters = state;
                }
            }
        });

        this.filterDialog = builder.show();
    }

    /**
     * Rebuilds the offered filters from the vendor flags and event-type lists and reconciles the
     * selection. Returns true only when server is true and either event list differs from the one
     * held before.
     */
    private boolean refreshFilters(boolean server)
    {
        if (filters == null)
        {
            filters = new HashSet<>();
        }

        //store the old list here
        List<FilterItem> old = new ArrayList<>(filters);

        // The old set is copied before the clear so that newly offered filters can be detected
        // later.
        filters.clear();

        // Each setting is a ';'-separated list of event type values matched against
        // EventType.getValue(); a blank or missing setting gives null, which offers every type for
        // that vendor.
        String safetyCamEvents = AppSettings.getInstance().getString("dynamic.events.safetycam", null);
        List safetyCamTypes = null;
        if (!AppUtils.isBlankString(safetyCamEvents))
        {
            safetyCamTypes = Arrays.asList(safetyCamEvents.split(";"));
        }

        String surfSightEvents = AppSettings.getInstance().getString("dynamic.events.surfsight", null);
        List surfSightTypes = null;
        if (!AppUtils.isBlankString(surfSightEvents))
        {
            surfSightTypes = Arrays.asList(surfSightEvents.split(";"));
        }

        // Compared before the fields are overwritten just below.
        boolean updatedEvents = server && (!AppUtils.collectionsEqual(safetyCamEventTypes, safetyCamTypes, true)
                || !AppUtils.collectionsEqual(surfSightEventTypes, surfSightTypes, true));

        safetyCamEventTypes = safetyCamTypes;
        surfSightEventTypes = surfSightTypes;

        //panic covers the SafeDrive button event and the SurfSight panic event
        FilterItem panicFilter = null;
        // One panic item covers both vendors: SC_BUTTON_PRESSED_MESSAGE for safetycam and
        // SC_PANIC_MESSAGE for surfsight. When both are allowed it carries both types, matching
        // the shared panic bucket in groupVideosByFilter.
        if (safetyCamEnabled && (safetyCamEventTypes == null || safetyCamEventTypes.contains(EventType.SC_BUTTON_PRESSED_MESSAGE.getValue())))
        {
            panicFilter = new FilterItem(R.string.safetycam_panic, R.id.safetycam_filter_panic, EventType.SC_BUTTON_PRESSED_MESSAGE);
        }
        if (surfSightEnabled && (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_PANIC_MESSAGE.getValue())))
        {
            if (panicFilter == null)
            {
                panicFilter = new FilterItem(R.string.safetycam_panic, R.id.safetycam_filter_panic, EventType.SC_PANIC_MESSAGE);
            }
            else
            {
                panicFilter.addEventType(EventType.SC_PANIC_MESSAGE);
            }
        }
        if (panicFilter != null)
        {
            filters.add(panicFilter);
        }

        // The single-type filters below are offered only with SURFSIGHT on, each one when the list
        // is null or names its type.
        if (surfSightEnabled)
        {
            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_DISCONNECTED.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_disconnected, R.id.safetycam_filter_disconnected, EventType.SC_DISCONNECTED));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_CAMERA_TEMPERED_MESSAGE.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_tempered, R.id.safetycam_filter_tempered, EventType.SC_CAMERA_TEMPERED_MESSAGE));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_DISTRACTED_MESSAGE.getValue()))
            {
                filters.add(
                        new FilterItem(R.string.safetycam_distracked_driving, R.id.safetycam_filter_distracted_driving, EventType.SC_DISTRACTED_MESSAGE));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_EATING_DRINKING.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_eating, R.id.safetycam_filter_eating, EventType.SC_EATING_DRINKING));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_NO_SEATBELT.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_no_seatbelt, R.id.safetycam_filter_no_seatbelt, EventType.SC_NO_SEATBELT));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_SMOKING.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_smoking, R.id.safetycam_filter_smoking, EventType.SC_SMOKING));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_PHONE_USE.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_ph_usage, R.id.safetycam_filter_ph_usage, EventType.SC_PHONE_USE));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_IMPACT_MESSAGE.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_impact, R.id.safetycam_filter_impact, EventType.SC_IMPACT_MESSAGE));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_LEFT_TURN_MESSAGE.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_violent_left_turn, R.id.safetycam_filter_violent_left,
                        EventType.SC_LEFT_TURN_MESSAGE));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_RIGHT_TURN_MESSAGE.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_violent_right_turn, R.id.safetycam_filter_violent_right,
                        EventType.SC_RIGHT_TURN_MESSAGE));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_CAM_ACCIDENT.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_accident, R.id.safetycam_filter_accident, EventType.SC_CAM_ACCIDENT));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_CAM_ACCIDENT_AI.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_accident_ai, R.id.safetycam_filter_accident_ai, EventType.SC_CAM_ACCIDENT_AI));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_CAM_GFORCE_HIGH.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_gforce_high, R.id.safetycam_filter_gforce_high, EventType.SC_CAM_GFORCE_HIGH));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_CAM_GFORCE_REGULAR.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_gforce_regular, R.id.safetycam_filter_gforce_regular, EventType.SC_CAM_GFORCE_REGULAR));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_CAM_POSSIBLE_FATIGUE.getValue()))
            {
                filters.add(
                        new FilterItem(R.string.safetycam_possible_fatigue, R.id.safetycam_filter_possible_fatigue, EventType.SC_CAM_POSSIBLE_FATIGUE));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_CAM_TAILGATING.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_tailgating, R.id.safetycam_filter_tailgate, EventType.SC_CAM_TAILGATING));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_CAM_OBSTRUCTION.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_obstruction, R.id.safetycam_filter_obstruction, EventType.SC_CAM_OBSTRUCTION));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_CAM_LANE_DEPARTURE.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_lane_departure, R.id.safetycam_filter_lane_departure, EventType.SC_CAM_LANE_DEPARTURE));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_PTO_START.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_pto_started, R.id.safetycam_filter_pto_started, EventType.SC_PTO_START));
            }

            if (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_PTO_END.getValue()))
            {
                filters.add(new FilterItem(R.string.safetycam_pto_ended, R.id.safetycam_filter_pto_ended, EventType.SC_PTO_END));
            }
        }

        // Braking is offered when either enabled vendor allows either braking type, and the item
        // always requests both types. Acceleration below follows the same rule.
        if (safetyCamEnabled && (safetyCamEventTypes == null || safetyCamEventTypes.contains(EventType.SC_HARD_BREAKING_MESSAGE.getValue()) || safetyCamEventTypes.contains(
                EventType.SC_HARD_CORE_BRAKING_MESSAGE.getValue())) || (surfSightEnabled && (surfSightEventTypes == null || surfSightEventTypes.contains(
                EventType.SC_HARD_BREAKING_MESSAGE.getValue()) || surfSightEventTypes.contains(EventType.SC_HARD_CORE_BRAKING_MESSAGE.getValue()))))
        {
            filters.add(new FilterItem(R.string.safetycam_hardcore_breaking, R.id.safetycam_filter_braking, EventType.SC_HARD_BREAKING_MESSAGE,
                    EventType.SC_HARD_CORE_BRAKING_MESSAGE));
        }

        if (safetyCamEnabled && (safetyCamEventTypes == null || safetyCamEventTypes.contains(EventType.SC_HARD_ACCELERATION_MESSAGE.getValue())) || (
                surfSightEnabled && (surfSightEventTypes == null || surfSightEventTypes.contains(EventType.SC_HARD_ACCELERATION_MESSAGE.getValue()))))
        {
            filters.add(new FilterItem(R.string.safetycam_sudden_acceleration, R.id.safetycam_filter_acceleration, EventType.SC_HARD_ACCELERATION_MESSAGE));
        }

        // allEventsFilter is offered in every case.
        filters.add(allEventsFilter);

        //no filter is selected, everything gets selected
        if (selectedFilters.isEmpty() || selectedFilters.contains(allEventsFilter))
        {
            // An empty selection, as on the first run, or one that includes allEventsFilter, means
            // everything: the selection is replaced with the new items and the method returns
            // before applySelectedFilters.
            selectedFilters.clear();
            selectedFilters.addAll(filters);
            filterIndicator.setVisibility(View.GONE);
            return updatedEvents;
        }

        //if old filter is not available anymore, remove from selected
        Iterator<FilterItem> itr = selectedFilters.iterator();
        // Drops selected filters that are no longer offered.
        while (itr.hasNext())
        {
            FilterItem fi = itr.next();
            if (!filters.contains(fi))
            {
                itr.remove();
            }
        }

        //check for new filter to add automatically
        for (FilterItem item : filters)
        {
            // A filter that appears after a settings change joins the selection without user
            // action.
            if (!old.contains(item))
            {
                selectedFilters.add(item);
            }
        }

        //check if everything is selected
        boolean allSelected = true;
        // allEventsFilter is itself in filters, so it takes part in this check. The first missing
        // item shows the indicator and removes allEventsFilter from the selection.
        for (FilterItem item : filters)
        {
            if (!selectedFilters.contains(item))
            {
                filterIndicator.setVisibility(View.VISIBLE);

                //not "everything", remove
                selectedFilters.remove(allEventsFilter);
                allSelected = false;
                break;
            }
        }

        if (allSelected)
        {
            filterIndicator.setVisibility(View.GONE);

            selectedFilters.add(allEventsFilter);
        }

        // Redisplays the list with the reconciled selection.
        applySelectedFilters();

        return updatedEvents;
    }

    /**
     * Prefilled from the current user: the names are read-only, while email and phone can be
     * edited. Submitting validates the fields and then sends an upsell request of type AI_PREMIUM.
     */
    private void showUpgradePremiumDialog(Context context)
    {
        AppDialog.Builder builder = new AppDialog.Builder(context);

        final View dialogView = LayoutInflater.from(context).inflate(R.layout.safetycam_upgrade_premium_dialog, null);
        final EditText firstName = (EditText) dialogView.findViewById(R.id.sc_upgrade_premium_first_name);
        firstName.setText(UserManager.getCurrentUser().firstName);
        firstName.setEnabled(false);
        final EditText lastName = (EditText) dialogView.findViewById(R.id.sc_upgrade_premium_last_name);
        lastName.setText(UserManager.getCurrentUser().lastName);
        lastName.setEnabled(false);
        final EditText email = (EditText) dialogView.findViewById(R.id.sc_upgrade_premium_email);
        email.setText(UserManager.getCurrentUser().email);
        final EditText phone = (EditText) dialogView.findViewById(R.id.sc_upgrade_premium_phone);
        phone.setText(UserManager.getCurrentUser().primaryContactNumber);

        builder.setView(dialogView);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);

        builder.setNegativeButton(R.string.cancel, null);

        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Old errors are cleared first. Checks run in order (blank email, invalid email,
                // blank phone, invalid phone); the first failure marks and focuses its field and
                // returns without sending.
                email.setError(null);
                phone.setError(null);

                String emailText = email.getText().toString();
                if (AppUtils.isBlankString(emailText))
                {
                    email.setError(BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_empty_email));
                    email.requestFocus();

                    return;
                }

                if (!Patterns.EMAIL_ADDRESS.matcher(emailText).matches())
                {
                    email.setError(BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_invalid_email));
                    email.requestFocus();

                    return;
                }

                String phoneNumber = phone.getText().toString();
                if (AppUtils.isBlankString(phoneNumber))
                {
                    phone.setError(BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_empty_phone));
                    phone.requestFocus();

                    return;
                }

                if (!Patterns.PHONE.matcher(phoneNumber).matches())
                {
                    phone.setError(BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_invalid_phone));
                    phone.requestFocus();

                    return;
                }

                dialog.dismiss();

                // The response and error callbacks take no action.
                new SafetyCamVolleyTask().sendUpsellRequest(emailText, phoneNumber, -1, SafetyCamVolleyTask.UpsellType.AI_PREMIUM, new VolleyCallback()
                {
                    @Override
                    public void onResponse(Object response)
                    {

                    }

                    @Override
                    public void onError(VolleyError error)
                    {

                    }
                });
            }
        });

        // A dialog still showing is dismissed so that only the latest one is held.
        if (upgradeDialog != null && upgradeDialog.isShowing())
        {
            upgradeDialog.dismiss();
        }

        upgradeDialog = builder.show();
    }

    /**
     * The adapter is always updated. An empty result shows the no-videos message only when no
     * fetch is running, so a full-screen loading view is not replaced; a non-empty result shows
     * the list.
     */
    private void updateAdapter(List<SafetyCamVideos> filteredVideos)
    {
        videosAdapter.setVideos(filteredVideos);
        if (filteredVideos == null || filteredVideos.isEmpty())
        {
            if (!loading)
            {
                videosListView.setVisibility(View.GONE);
                emptyDataLayout.setVisibility(View.VISIBLE);
                emptyDataLayout.setMessage(getString(R.string.safetycam_no_videos));
            }
        }
        else
        {
            videosListView.setVisibility(View.VISIBLE);
            emptyDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * riskyTab is set GONE here, so with AI off the check below hides the whole group. The tabs
     * are therefore shown only when SAFETYCAM and AI are both on. With the group hidden,
     * applyTabFilter skips tab filtering.
     */
    private void updateTabVisibility()
    {
        if (AppSettings.getInstance().getBoolean("SAFETYCAM", false))
        {
            tabsGroup.setVisibility(View.VISIBLE);
            riskyTab.setVisibility(View.GONE);

            if (AppSettings.getInstance().getBoolean("AI", false))
            {
                aiTab.setVisibility(View.VISIBLE);
            }
            else
            {
                aiTab.setVisibility(View.GONE);

                if (riskyTab.getVisibility() != View.VISIBLE)
                {
                    tabsGroup.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            tabsGroup.setVisibility(View.GONE);
        }
    }
}
