/*
 * Shows an equipment's map thumbnail, a navigate or pair button, and a location history list that
 * grows as the user scrolls to its end. initViews requests offset 0. Every request goes through
 * loadPage, which counts it in callCounter and enqueues a comm task whose LocationHistoryHandler
 * writes into items and totalCount and then calls updateList. Scrolling to the last row calls
 * loadMore with the current row count, but only while more rows exist and nothing is in flight. A
 * failed offset is kept in pendingPage and retried from the error views, or when connectivity
 * returns while the fragment is resumed.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.equipments.EtEquipmentLocationHistoryCommTask;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.dbobjects.equipments.EtLocationHistoryItem;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;

import java.util.List;

public class EquipmentDetailLocationHistoryFragment extends FleetBaseFragment implements View.OnClickListener,
        ConnectivityReceiver.ConnectivityListener {

    private static final String TAG = EquipmentDetailLocationHistoryFragment.class.getSimpleName();

    private EquipmentLocationHistoryAdapter adapter;
    EmptyDataLayout noDataView;
    /**
     * Row under the list that shows loading or an inline error for later pages. While it is
     * visible, the scroll listener does not start another load.
     */
    private EmptyDataLayout loadMoreView;
    private ListView listView;
    private TextView navigateButton;

    private ImageView locationImage;
    private TextView noBeaconText;
    private EtEquipment equipment;

    /**
     * Number of history requests started and not yet handled. loadPage raises it and
     * LocationHistoryHandler lowers it. loadMore and the scroll listener start a request only when
     * it is zero.
     */
    int callCounter = 0;
    /**
     * Most recently enqueued task. The handler reads the rows and the total count from this field,
     * not from the message.
     */
    EtEquipmentLocationHistoryCommTask historyTask;
    /**
     * Rows loaded so far. The handler creates the list on the first success; it is null before
     * that.
     */
    List<EtLocationHistoryItem> items;
    /**
     * Total row count reported by the last successful response, compared with the loaded rows to
     * decide whether more pages exist.
     */
    int totalCount;

    // Offset of the last failed request, or -1 when nothing is pending a retry
    int pendingPage = -1;

    /**
     * Pushes items into the adapter and picks between the list and the empty view, then hides the
     * load-more row because no request is showing progress any more. The only caller is the
     * handler after a success, so items is non-null here.
     */
    final void updateList() {
        adapter.setItems(items);
        if (adapter.getCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            noDataView.resetEmptyState();
        } else {
            noDataView.setVisibility(View.GONE);
        }

        loadMoreView.setVisibility(View.GONE);

        // The footer check needs every row loaded: with totalCount 120 it runs only once items
        // holds all 120.
        if (!items.isEmpty() && totalCount == items.size()) {
            FileLogger.debug(TAG, "adding msg footer view");
            // First row time minus last row time, positive when the list runs newest first. The
            // limit is six days, 518,400,000 ms, which still fits in an int.
            long timeDiff = items.get(0).getLocationTimeMillis() - items.get(totalCount - 1).getLocationTimeMillis();
            if (timeDiff > (6 * 24 * 60 * 60 * 1000)) {
                // All items are loaded and span more than six days: show the footer message
                TextView textView = new TextViewWithCustomFont(noDataView.getContext());
                textView.setTypeface(FontLoader.getTypeface(FontFace.DM_SANS_SEMI_BOLD.getName()));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_text_color_helper));
                int padding = UiUtils.dpToPx(10);
                textView.setPadding(padding, padding, padding, padding);
                textView.setText(R.string.eq_history_footer_msg);
                listView.addFooterView(textView);
            }
        }

    }

    /**
     * Shows the map thumbnail when there is a valid location or a non-blank BLE id, and otherwise
     * only the no-beacon text.
     */
    private void loadMapImage() {

        if (equipment.hasValidLocation() || !Utils.isBlankString(equipment.getBleId())) {
            locationImage.setVisibility(View.VISIBLE);
            noBeaconText.setVisibility(View.GONE);
        } else {
            locationImage.setVisibility(View.GONE);
            noBeaconText.setVisibility(View.VISIBLE);
            return;
        }

        // url stays null when only a BLE id is known, so the loader is called with a null url plus
        // the trips_no_map drawable.
        String url = null;
        if (equipment.hasValidLocation()) {
            double latitude = equipment.getLatitude();
            double longitude = equipment.getLongitude();
            // Static map request centered on the equipment, with a red marker at the same point.
            // The size is the thumbnail width and height dimensions in pixels, and scale=2 asks
            // for a double-density image.
            url = "https://maps.googleapis.com/maps/api/staticmap?"
                    + "zoom=16&" + "maptype=roadmap&" + "scale=2&" + "center=" + latitude + "," + longitude
                    + "&markers=color:red%7C" + latitude + "," + longitude + "&size="
                    + BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.sb_location_thumbnail_width)
                    + "x"
                    + BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.sb_location_thumbnail_height)
                    + "&key=" + Utils.getApiKey("com.google.android.geo.API_KEY");
        }

        ImageUtils.loadImageSimple(getContext(), url, locationImage,
                ContextCompat.getDrawable(AppNavigator.getInstance().getCurrentActivity(), R.drawable.trips_no_map));
    }

    /**
     * Starts the request for a later page and makes the loading row visible. The offset is the
     * number of rows already listed, e.g. 50 after one page of 50.
     */
    final void loadMore(int offset) {
        // Skip while a request is still in flight
        if (callCounter > 0) {
            return;
        }

        loadMoreView.showLoading(R.string.compare_loading_data);
        loadMoreView.setVisibility(View.VISIBLE);
        loadPage(offset);
    }

    /**
     * Sends one request with 50 as the page size argument, and builds the handler with the same
     * page so its result can be merged or retried at that offset. It has no in-flight guard,
     * unlike loadMore, so calls from initViews, the first-page retry and the offset-0 connectivity
     * retry always send.
     */
    final void loadPage(int page) {
        callCounter++;

        historyTask = new EtEquipmentLocationHistoryCommTask(equipment.getEquipmentId(), page, 50,
                new LocationHistoryHandler(this, page));
        CommunicationService.getInstance().enqueue(historyTask);
    }

    /**
     * Shows the no-network or server error state in the empty view when no items are loaded yet.
     *
     * @param callback
     *         Invoked when the user taps the retry button.
     */
    final void showErrorState(EquipmentUiHelper.ErrorStateCallback callback) {

        // If the list already has content, keep it as it is
        if (items == null || items.isEmpty()) {
            // Offline shows the no-network state and passes the callback through unchanged. Online
            // wraps the callback in a retry listener that ignores a null callback.
            if (!NetworkUtils.isNetworkAvailable()) {
                EquipmentUiHelper.showNoNetworkState(noDataView, callback);
            } else {
                EquipmentUiHelper.showErrorState(noDataView, BaseApplication.getAppContext().getString(R.string.retry),
                        new EquipmentUiHelper.RetryClickListener() {
                            @Override
                            public void onRetryClicked() {
                                if (callback != null) {
                                    callback.onRetry();
                                }
                            }
                        });
            }
            // The empty view takes the list's place and the load-more row is hidden. The handler
            // calls this only for offset 0.
            noDataView.setVisibility(View.VISIBLE);
            loadMoreView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows inline error state inside loadMoreView for pagination failures.
     *
     * @param callback
     *         Invoked when the user taps the try-again button.
     */
    final void showLoadMoreError(EquipmentUiHelper.ErrorStateCallback callback) {

        // Try-again button inside the load-more row. Tapping it runs RetryLoadPageCallback, which
        // goes through loadMore and switches the row back to loading.
        loadMoreView.setActionButtonStyled(R.string.eq_try_again_btn, R.color.eq_accent_dark_color,
                R.drawable.edit_text_rectangular_green_border_bg, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) {
                            callback.onRetry();
                        }
                    }
                });
        // Network state at display time picks the message: offline gives the no-network icon and
        // text, otherwise the server error ones.
        if (!NetworkUtils.isNetworkAvailable()) {
            loadMoreView.setErrorImage(R.drawable.load_more_network_error_ic);
            loadMoreView.showErrorText(BaseApplication.getAppContext().getString(R.string.eq_no_network_msg));
        } else {
            loadMoreView.setErrorImage(R.drawable.load_more_server_error_ic);
            loadMoreView.showErrorText(BaseApplication.getAppContext().getString(R.string.eq_server_error_title));
        }

        // While loadMoreView stays visible, the scroll listener fires no further loads. This lasts
        // until a retry succeeds and updateList hides the row.
        noDataView.setVisibility(View.GONE);
        loadMoreView.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the map and the button and shows a loading empty view when no rows are held. It then
     * always requests offset 0, which the handler treats as a full reload that clears items.
     */
    @Override
    public void initViews() {

        loadMapImage();

        // Pairing takes priority. With the EQUIPMENT_BLE_ASSOCIATE setting on and a blank BLE id,
        // the button offers association without an icon; otherwise it offers navigation, and only
        // for a valid location. onClick uses the same tests, so both must change together.
        if (SettingsCache.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false) && Utils.isBlankString(equipment.getBleId())) {
            navigateButton.setText(R.string.equipment_scan_btn_associate);
            navigateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            navigateButton.setVisibility(View.VISIBLE);
        } else if (equipment.hasValidLocation()) {
            navigateButton.setText(R.string.equipment_overview_navigate);
            navigateButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_loc_medium_ic, 0, 0, 0);
            navigateButton.setVisibility(View.VISIBLE);
        } else {
            navigateButton.setVisibility(View.GONE);
        }

        if (items == null || items.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            noDataView.setLoading(R.string.equipment_location_history_loading, true);
        }

        loadPage(0);
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public String getModuleName() {
        return "Equipment";
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(
                R.string.et_equipment_history_title);
    }

    @Override
    public boolean isModal() {
        return true;
    }

    /**
     * Retries the failed offset only when the connection comes back. Offset 0 reloads through
     * loadPage with no load-more row, and later offsets go through loadMore so the loading row
     * appears.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected && pendingPage != -1) {
            if (pendingPage == 0) {
                loadPage(pendingPage);
            } else {
                loadMore(pendingPage);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.eq_history_navigate_btn) {

            // With the associate setting on, a blank BLE id opens pairing. Otherwise navigation
            // happens when the location is valid.
            if (SettingsCache.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false) && Utils.isBlankString(equipment.getBleId())) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_EQUIPMENT_TO_PAIR", equipment);
                EquipmentScanFragment fragment = new EquipmentScanFragment();
                fragment.setArguments(bundle);
                AppNavigator.getInstance().navigateTo(fragment);
            } else if (equipment.hasValidLocation()) {
                Intent intent = Utils.buildNavigationIntent(equipment.getLatitude(), equipment.getLongitude());
                BaseApplication.getAppContext().startActivity(intent);
            }
        }
    }

    /**
     * KEY_EQUIPMENT must be in the arguments, and requireArguments throws if the fragment has
     * none. API 33 added the typed getSerializable overload; older releases use the untyped call
     * plus a cast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 33) {
            equipment = requireArguments().getSerializable("KEY_EQUIPMENT", EtEquipment.class);
        } else {
            equipment = (EtEquipment) requireArguments().getSerializable("KEY_EQUIPMENT");
        }
    }

    /**
     * Finds the views and sets up the empty and load-more layouts before initViews, because
     * initViews uses all of them and starts the first request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eq_detail_history, container, false);

        noDataView = view.findViewById(R.id.eq_history_no_data_view);
        noDataView.setup(R.drawable.et_loc_history_empty_ic, R.string.equipment_empty_location_history);

        loadMoreView = view.findViewById(R.id.eq_history_list_load_more_view);
        loadMoreView.setup(R.drawable.load_more_server_error_ic, R.string.eq_server_error_title, true);

        locationImage = view.findViewById(R.id.eq_history_loc_img);
        noBeaconText = view.findViewById(R.id.eq_history_loc_no_beacon_text);
        listView = view.findViewById(R.id.eq_history_list);
        navigateButton = view.findViewById(R.id.eq_history_navigate_btn);
        adapter = new EquipmentLocationHistoryAdapter();
        listView.setAdapter(adapter);

        navigateButton.setOnClickListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // No rows means there is nothing to page from; this also covers the list before
                // the first response.
                if (totalItemCount == 0) {
                    return;
                }

                // Last row visible and no load-more row shown: fetch the next page
                if (firstVisibleItem + visibleItemCount == totalItemCount && loadMoreView.getVisibility() == View.GONE) {
                    FileLogger.debug(TAG, "onScroll callCounter " + callCounter);
                    // More rows exist than are listed and no request is in flight. For example,
                    // totalCount 120 with 50 rows loads from offset 50.
                    if (totalCount > totalItemCount && callCounter == 0) {
                        FileLogger.debug(TAG, "onScroll totalItemCount " + totalItemCount);
                        loadMore(totalItemCount);
                    }
                }
            }
        });

        initViews();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Connectivity is watched only between onResume and onPause, so a reconnect while paused
        // does not retry pendingPage.
        ConnectivityReceiver.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectivityReceiver.getInstance().addListener(this);
    }
}
