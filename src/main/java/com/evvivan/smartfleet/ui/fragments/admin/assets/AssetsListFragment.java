/*
 * Shows the admin list of assets from the local database, with search, scan-to-search and per-row
 * edit and delete actions, each gated by permission flags in AppSettings. Loading runs as a chain:
 * initViews calls loadGroupList, which fetches groups when the stored fetched count is behind the
 * total, then loadAssetList, which syncs trackees if needed, then refreshAssetList, which may
 * fetch tags before it queries the database and shows the list. Each network step's handler
 * continues the chain on a what of 1 and shows an error on a what of 0. The current search text is
 * reapplied after every refresh, and deletes go through DeleteConfirmListener, whose response
 * handler calls back into this fragment.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.AppNavigator;
import app.BaseApplication;

import scanner.ScanOptions;
import scanner.VinScanContract;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.liveMaps.FetchGroupCommTask;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.assets.create.CreateAssetEntryFragment;
import com.evvivan.smartfleet.ui.fragments.admin.assets.edit.EditAssetFragment;
import com.evvivan.smartfleet.ui.utils.SwipeListViewActionListener;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AppVariant;
import com.evvivan.smartfleet.utility.UserType;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class will be responsible for showing the list of assets.
 */
@SuppressLint("ClickableViewAccessibility")
public class AssetsListFragment extends FleetBaseFragment implements OnClickListener, TextWatcher, OnItemClickListener, ConnectivityReceiver.ConnectivityListener, ClassCallback {

    /**
     * Asset Adapter class to show the list view.
     */
    private class AssetsListAdapter extends BaseAdapter {

        /**
         * Current rows, either the full list or a search result, held as a raw List whose elements
         * getItem casts to Asset; null until the first setItems, and getCount then reports zero.
         */
        private List items;

        private AssetsListAdapter() {

        }

        /**
         * Set the list for the adapter.
         *
         * @param assets List of assets.
         */
        private void setItems(final List assets) {
            // Stores the given reference without copying it; notifyDataSetChanged makes the
            // ListView call getView again, so each row re-reads the permission flags.
            items = assets;
            notifyDataSetChanged();
        }

        /**
         * Show the asset list item's menu as a flyout.
         *
         * @param anchorView the more button.
         * @param asset      Asset item being displayed
         */
        private void showItemMenu(final View anchorView, final Asset asset) {
            // The popup's ListView needs an activity context, so no menu is shown once the
            // fragment has none.
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            // Menu entries follow the update and delete flags as they are at tap time, with edit
            // listed before delete.
            final List<String> menuItems = new ArrayList<>();
            if (AppSettings.getInstance().getBoolean("ASSETS_UPDATE", false)) {
                menuItems.add(BaseApplication.getAppContext().getString(R.string.asset_edit_label));
            }

            if (AppSettings.getInstance().getBoolean("ASSETS_DELETE", false)) {
                menuItems.add(BaseApplication.getAppContext().getString(R.string.asset_delete_label));
            }

            // With both flags off there is nothing to show; initViews reruns the load chain, which
            // ends in setItems and a rebind in which getView hides the more button.
            if (menuItems.isEmpty()) {
                initViews();
                return;
            }

            // Only one menu is kept open; a previous popup is closed before the field is replaced.
            if (popupWindow != null) {
                popupWindow.dismiss();
            }

            popupWindow = new PopupWindow();
            popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(BaseApplication.getAppContext(),
                R.drawable.bg_popup_window_rounded));
            final ListView listView = new ListView(activity);
            listView.setBackgroundColor(Color.WHITE);
            listView.setDivider(ContextCompat.getDrawable(activity, R.drawable.divider_horizontal));
            listView.setAdapter(
                new ArrayAdapter<>(anchorView.getContext(), R.layout.general_cell_item, menuItems));
            // The chosen entry is matched by its localized label, ignoring case, so the edit and
            // delete strings must differ.
            listView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    AppNavigator.getInstance().dismissDialogs();
                    popupWindow.dismiss();

                    final String item = menuItems.get(position);

                    if (item.equalsIgnoreCase(BaseApplication.getAppContext().getString(R.string.asset_delete_label))) {
                        // A null swipe listener is passed because a menu delete has no row
                        // animation to cancel or finish.
                        confirmDelete(asset, null);
                    } else if (item.equalsIgnoreCase(BaseApplication.getAppContext().getString(R.string.asset_edit_label))) {
                        // ASSET_EDIT_MODE true opens the edit screen in edit mode, unlike a plain
                        // row tap, which passes only ASSET.
                        final Bundle data = new Bundle();
                        data.putSerializable("ASSET", asset);
                        data.putSerializable("ASSET_EDIT_MODE", true);

                        final EditAssetFragment fragment = new EditAssetFragment();
                        fragment.setArguments(data);

                        AppNavigator.getInstance().navigateTo(fragment);
                    }
                }
            });

            final View temp = LayoutInflater.from(anchorView.getContext()).inflate(R.layout.general_cell_item,
                null);
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            temp.measure(widthSpec, heightSpec);
            listView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            popupWindow.setContentView(listView);
            // The width is fixed at dp120, and the x offset of minus dp100 below puts the popup's
            // left edge dp100 left of the more button, so it spans back across the row.
            popupWindow.setWidth((int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.dp120));
            popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            // Outside-touchable together with the background drawable lets a tap outside close the
            // popup, and focusable keeps key events in it.
            popupWindow.setFocusable(true);
            popupWindow.setClippingEnabled(true);
            popupWindow.setTouchable(true);
            popupWindow.setElevation(20);
            popupWindow.showAsDropDown(anchorView,
                -(int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.dp100), 0);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Asset getItem(final int position) {
            return (Asset) items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Positions serve as ids, so an id does not follow an asset across list changes.
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Rows are recycled through convertView, so every text, listener and visibility below
            // is set again on each bind, not only on inflation.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.admin_asset_list_cell, parent, false);
            }

            final Asset asset = getItem(position);

            final TextView nameText = view.findViewById(R.id.admin_asset_list_name);
            nameText.setText(asset.getTrackeeName());

            final TextView groupText = view.findViewById(R.id.admin_asset_list_group);
            groupText.setText(asset.getGroupName());

            final TextView deviceText = view.findViewById(R.id.admin_asset_list_device_serial);
            deviceText
                .setText(String.format(BaseApplication.getAppContext().getString(R.string.asset_list_device_label),
                    asset.getDeviceName()));

            final TextView typeText = view.findViewById(R.id.admin_asset_list_type);
            // A blank asset number is shown as N/A.
            if (AppUtils.isBlankString(asset.getAssetNo())) {
                typeText.setText("N/A");
            } else {
                typeText.setText(asset.getAssetNo());
            }

            final TextView makeText = view.findViewById(R.id.admin_asset_list_make);

            // Builds "make | model | year". When any part is present, a blank part becomes "--":
            // make Ford, a blank model and year 2019 give "Ford | -- | 2019". When all three are
            // blank, the localized field labels are shown, followed by N/A.
            final StringBuilder makeBuffer = new StringBuilder();
            if (!AppUtils.isBlankString(asset.getMake()) || !AppUtils.isBlankString(asset.getModel()) || !AppUtils.isBlankString(asset.getYear())) {
                if (AppUtils.isBlankString(asset.getMake())) {
                    makeBuffer.append("-- | ");
                } else {
                    // A trimmed value longer than 15 characters is cut to its first 12 plus "...":
                    // "Freightliner Cascadia" (21 characters) becomes "Freightliner...". A value
                    // of exactly 15 characters is kept whole.
                    if (asset.getMake().trim().length() > 15) {
                        makeBuffer.append(asset.getMake().trim().substring(0, 12));
                        makeBuffer.append("... | ");
                    } else {
                        makeBuffer.append(asset.getMake().trim());
                        makeBuffer.append(" | ");
                    }
                }

                if (AppUtils.isBlankString(asset.getModel())) {
                    makeBuffer.append("-- | ");
                } else {
                    if (asset.getModel().trim().length() > 15) {
                        makeBuffer.append(asset.getModel().trim().substring(0, 12));
                        makeBuffer.append("... | ");
                    } else {
                        makeBuffer.append(asset.getModel().trim());
                        makeBuffer.append(" | ");
                    }
                }

                if (AppUtils.isBlankString(asset.getYear())) {
                    makeBuffer.append("--");
                } else {
                    makeBuffer.append(asset.getYear());
                }
            } else {
                makeBuffer.append(BaseApplication.getAppContext().getString(R.string.edit_vehicle_make));
                makeBuffer.append(" | ");
                makeBuffer.append(BaseApplication.getAppContext().getString(R.string.ars_vehicle_info_model));
                makeBuffer.append(" | ");
                makeBuffer.append(BaseApplication.getAppContext().getString(R.string.ars_vehicle_info_year));
                makeBuffer.append(" N/A");
            }

            makeText.setText(makeBuffer);

            final ImageView moreView = view.findViewById(R.id.admin_asset_list_more);
            // The more button appears when either permission is on; its listener is set on each
            // bind so that it captures this row's asset.
            if (AppSettings.getInstance().getBoolean("ASSETS_UPDATE", false) || AppSettings
                .getInstance().getBoolean("ASSETS_DELETE", false)) {
                moreView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        AppNavigator.getInstance().dismissDialogs();
                        showItemMenu(moreView, asset);
                    }
                });

                moreView.setVisibility(View.VISIBLE);
            } else {
                moreView.setVisibility(View.GONE);
            }

            final View editView = view.findViewById(R.id.admin_asset_list_swipe_edit_view);
            final View deleteView = view.findViewById(R.id.admin_asset_list_swipe_delete_view);
            // A new swipe listener is created on each bind and set on the row's item view,
            // replacing the one from the recycled row so that callbacks act on the current asset.
            final SwipeListViewActionListener swipeListener = new SwipeListViewActionListener(view.getContext(),
                editView, deleteView, new SwipeListViewActionListener.SwipeActionCallback() {

                // A plain tap opens the asset without the edit-mode flag.
                @Override
                public void onClick() {
                    AppNavigator.getInstance().dismissDialogs();

                    final Bundle data = new Bundle();
                    data.putSerializable("ASSET", asset);

                    final EditAssetFragment fragment = new EditAssetFragment();
                    fragment.setArguments(data);

                    AppNavigator.getInstance().navigateTo(fragment);
                }

                @Override
                public void onDismissLeft(final SwipeListViewActionListener swipeActionListener) {
                    AppNavigator.getInstance().dismissDialogs();

                    final Bundle data = new Bundle();
                    data.putSerializable("ASSET", asset);
                    data.putSerializable("ASSET_EDIT_MODE", true);

                    final EditAssetFragment fragment = new EditAssetFragment();
                    fragment.setArguments(data);

                    AppNavigator.getInstance().navigateTo(fragment);
                }

                // The listener is passed to confirmDelete so that the row can play its cancel or
                // done animation once the user or the server answers.
                @Override
                public void onDismissRight(final SwipeListViewActionListener swipeActionListener) {
                    confirmDelete(asset, swipeActionListener);
                }
            });

            // Left swipe is enabled by the delete permission and right swipe by the update
            // permission; both are re-read on every bind.
            swipeListener.setCanSwipeLeft(AppSettings.getInstance().getBoolean("ASSETS_DELETE", false));
            swipeListener.setCanSwipeRight(AppSettings.getInstance().getBoolean("ASSETS_UPDATE", false));
            view.findViewById(R.id.admin_asset_list_item_view).setOnTouchListener(swipeListener);

            return view;
        }
    }

    private static final String LOG_TAG = "AssetsListFragment";

    private AssetsListAdapter adapter;

    /**
     * Full, unfiltered result of the last refreshAssetList query; afterTextChanged restores it
     * when the search box is cleared, and it is null before the first refresh.
     */
    private List assets;

    private TextView countView;

    private TextView createButton;

    /**
     * Permission snapshot taken in onCreate; initViews compares it with the current settings to
     * detect a change and drop a menu built from the old flags.
     */
    private boolean canUpdate;

    private boolean canDelete;

    /**
     * noDataLayout and dataContainer are shown one at a time: the panel holds loading, error and
     * empty states, and the container holds the list.
     */
    private EmptyDataLayout noDataLayout;

    private View dataContainer;

    private ListView listView;

    /**
     * A separate empty panel used only for search results, toggled against listView.
     */
    private EmptyDataLayout searchNoDataLayout;

    private EditText searchEditText;

    /**
     * The open row menu, if any; it is closed when permissions change and when the view is
     * destroyed.
     */
    private PopupWindow popupWindow;

    /**
     * Guards loadGroupList and loadAssetList. Java monitors are reentrant, so loadGroupList can
     * call loadAssetList inside the lock on the same thread without blocking.
     */
    private final Object lock = new Object();

    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the fragment is created.
     */
    private final ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(
        new VinScanContract(), new ActivityResultCallback<VinScanContract.ScanResult2>() {

            @Override
            public void onActivityResult(final VinScanContract.ScanResult2 result) {
                // A cancelled scan leaves the search box as it was. Any other status writes the
                // scanned text into the box, which fires afterTextChanged and filters the list.
                if (result.status == VinScanContract.ScanStatus.USER_CANCELLED) {
                    return;
                }

                searchEditText.setText(result.text);
                // The 10 ms post runs after the text change is applied, so focus goes to the box
                // and the caret lands after the scanned text.
                searchEditText.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        searchEditText.requestFocus();
                        searchEditText.setSelection(searchEditText.getText().length());
                    }

                }, 10);
            }
        });

    /**
     * Called after a successful delete. It dismisses the progress shown by DeleteConfirmListener,
     * and on OK it reruns initViews so the list reloads without the deleted asset.
     */
    final void showDeleteSuccessDialog() {
        AppNavigator.getInstance().dismissProgress();
        AppNavigator.getInstance().showDialog(R.string.delete_asset_header, R.string.delete_asset_success, R.string.ok,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    initViews();
                }
            });
    }

    private void loadAssetList() {
        synchronized (lock) {

            // Syncs first when not every trackee has been downloaded or a sync is due; otherwise
            // the local database is read at once.
            if (!TrackeeManager.getInstance().isAllTrackeeDownloaded() || TrackeeManager.getInstance().isSyncDue()) {

                AppNavigator.getInstance().dismissDialogs();
                noDataLayout.setVisibility(View.VISIBLE);
                dataContainer.setVisibility(View.GONE);
                noDataLayout.setLoading(R.string.asset_list_loading, true);
                TrackeeManager.getInstance().syncTrackees(new CommunicationHandler() {

                    @Override
                    public void handleMessage(final Message msg) {
                        // Only what 0 and what 1 are handled; any other value leaves the loading
                        // view showing.
                        switch (msg.what) {
                            case 0:
                                // Show error.
                                AppNavigator.getInstance().dismissDialogs();
                                dataContainer.setVisibility(View.GONE);
                                noDataLayout.showErrorText(CommunicationHandler.getErrorMessage(msg));
                                noDataLayout.setVisibility(View.VISIBLE);
                                break;

                            case 1:
                                refreshAssetList();
                                break;
                        }
                    }
                });

                // The early return keeps stale data off screen; refreshAssetList runs from the
                // sync handler instead.
                return;
            }

            refreshAssetList();
        }
    }

    final void loadGroupList() {
        synchronized (lock) {
            // Both counts default to -1 when never stored. A fetch is needed when the total is
            // unknown or ahead of the fetched count: a total of 5 with 3 fetched triggers one,
            // while 5 and 5 goes straight to loadAssetList.
            final int totalGroup = AppPreferences.getInstance()
                .getInt("APP_GROUP_TOTAL_COUNT", -1);
            final int fetchedGroup = AppPreferences.getInstance()
                .getInt("APP_GROUP_FETCHED_COUNT", -1);
            if (totalGroup == -1 || (totalGroup > fetchedGroup)) {
                AppNavigator.getInstance().dismissDialogs();
                dataContainer.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                noDataLayout.setLoading(R.string.lm_loading_groups, true);
                // On success the chain continues to loadAssetList; on failure the error carried by
                // the message replaces the loading view.
                final FetchGroupCommTask task = new FetchGroupCommTask(new CommunicationHandler() {
                    @Override
                    public void handleMessage(final Message msg) {
                        switch (msg.what) {
                            case 0:
                                dataContainer.setVisibility(View.GONE);
                                noDataLayout.showErrorFromMessage(msg);
                                noDataLayout.setVisibility(View.VISIBLE);
                                break;

                            case 1:
                                loadAssetList();
                                break;
                        }
                    }
                });
                CommunicationService.getInstance().enqueue(task);
            } else {
                loadAssetList();
            }
        }
    }

    private void refreshAssetList() {
        final int totalGroup = AppPreferences.getInstance()
            .getInt("APP_GROUP_TOTAL_COUNT", -1);
        final int fetchedGroup = AppPreferences.getInstance()
            .getInt("APP_GROUP_FETCHED_COUNT", -1);
        // Repeats the group check because this method is also reached from the sync handlers. If
        // groups are incomplete, loading restarts from loadGroupList and trackees are marked for a
        // full sync.
        if (totalGroup == -1 || (totalGroup > fetchedGroup)) {
            loadGroupList();
            TrackeeManager.getInstance().resetTrackeeForFullSync();
            return;
        }

        // Tags are needed when the user may tag assets and they are not yet fetched.
        final boolean tagsSyncReq = AppSettings.getInstance().getBoolean("TAGS_TAGS", false)
            && AppSettings.getInstance().getBoolean("TAGS_ASSET", false) && (AppSettings.getInstance()
            .getBoolean("ASSETS_UPDATE", false) || AppSettings.getInstance()
            .getBoolean("ASSETS_CREATE", false)) && (TagManager.getInstance()
            .needsFetchAny() || !TagManager.getInstance().allTypesFetched());
        // Tags are fetched before the database read. On success this method runs again and
        // re-checks, so it repeats until TagManager reports the tags fetched or an error is shown.
        if (tagsSyncReq) {
            FileLogger.debug(LOG_TAG, "Tag refresh required.");
            AppNavigator.getInstance().dismissDialogs();
            // Switches to the loading view only if the list is visible or the panel is hidden,
            // leaving a panel already on screen as it is.
            if (dataContainer.getVisibility() == View.VISIBLE || noDataLayout.getVisibility() == View.GONE) {
                dataContainer.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                noDataLayout.setLoading(R.string.asset_list_loading, true);
            }
            TagManager.getInstance().fetchTags(new CommunicationHandler() {
                @Override
                public void handleMessage(final Message msg) {
                    switch (msg.what) {
                        case 0:
                            dataContainer.setVisibility(View.GONE);
                            noDataLayout.showErrorFromMessage(msg);
                            noDataLayout.setVisibility(View.VISIBLE);
                            break;

                        case 1:
                            refreshAssetList();
                            break;
                    }
                }
            });
            return;
        }

        // A null selection reads every asset, sorted by name without regard to case.
        assets = DatabaseManager.getInstance().query(Asset.class, null, "TRACKEE_NAME COLLATE NOCASE ASC");
        countView.setText(BaseApplication.getAppContext().getResources()
            .getQuantityString(R.plurals.asset_count_text, assets.size(), assets.size()));
        // Handlers can arrive after the fragment has been removed; the view updates below are
        // skipped in that case.
        if (isAdded() && !isRemoving() && getActivity() != null) {
            final int groupCount = AppPreferences.getInstance()
                .getInt("APP_GROUP_TOTAL_COUNT", -1);
            // Having no groups takes precedence over the asset check and shows the no-group
            // message.
            if (groupCount == 0) {
                AppNavigator.getInstance().dismissDialogs();
                dataContainer.setVisibility(View.GONE);
                noDataLayout.restoreEmptyState(true);
                noDataLayout.setMessage(R.string.lm_no_group_msg);
                noDataLayout.setVisibility(View.VISIBLE);

                FileLogger.error(LOG_TAG, "No group assigned to the user.");
            } else if (TrackeeManager.getInstance().isAllTrackeeDownloaded() && assets.isEmpty()) {
                AppNavigator.getInstance().dismissDialogs();
                dataContainer.setVisibility(View.GONE);
                noDataLayout.restoreEmptyState(true);
                noDataLayout.setMessage(R.string.asset_list_no_asset_msg);
                noDataLayout.setVisibility(View.VISIBLE);

                FileLogger.error(LOG_TAG, "No assets assigned to the user.");
            } else {
                noDataLayout.setVisibility(View.GONE);
                dataContainer.setVisibility(View.VISIBLE);
            }

            // Reapplies the current search text so that a refresh keeps the user's filter and its
            // count.
            adapter.setItems(assets);
            afterTextChanged(searchEditText.getText());
        } else {
            FileLogger.error(LOG_TAG,
                "Fragment might be removed or getting removed. Ignore further processing.");
        }
    }

    /**
     * Yes hands off to DeleteConfirmListener, which sends the request. No closes the dialog and,
     * for a swipe delete, plays the row's cancel animation to restore it.
     */
    private void confirmDelete(final Asset trackee, final SwipeListViewActionListener swipeListener) {
        AppNavigator.getInstance()
            .showConfirmDialog(R.string.delete_asset_header, R.string.delete_asset_msg, R.string.yes,
                new DeleteConfirmListener(this, swipeListener, trackee), R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();

                        if (swipeListener != null) {
                            swipeListener.showRightCancelAnimation();
                        }
                    }
                }, false);
    }

    /**
     * Shown by the delete handler for an error code of 403. Other dialogs are cleared first. On
     * OK, if view permission is gone the user leaves for the admin home or the main home;
     * otherwise the list reloads.
     */
    final void showFeatureDisabledDialog() {
        AppNavigator.getInstance().clearDialogs();
        AppNavigator.getInstance()
            .showDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();

                    if (!AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
                        if (AdminViewUtils.hasAdminFeatures()) {
                            AppNavigator.getInstance().openAdminHome();
                        } else {
                            AppNavigator.getInstance().openHome();
                        }
                    } else {
                        initViews();
                    }
                }
            });
    }

    /**
     * Runs on every resume, from onClass and after several dialogs; each run starts the load chain
     * and re-reads permissions.
     */
    @Override
    public void initViews() {
        loadGroupList();

        // Create button only for admins with the create permission, not on the standalone package.
        if (!(AppSettings.getInstance().getBoolean("ASSETS_CREATE", false)
            && UserManager.getUserRole() == UserType.ADMIN && AppVariant.EVVIVAN_SURFSIGHT_STANDALONE != AppVariant
            .fromValue(AppSettings.getInstance().getString("subscribedBasePackage", null)))) {
            createButton.setVisibility(View.GONE);
        } else {
            createButton.setVisibility(View.VISIBLE);
        }

        // If either permission changed, an open menu built from the old flags is closed and the
        // snapshot is updated.
        if (canUpdate != AppSettings.getInstance().getBoolean("ASSETS_UPDATE", false)
            || canDelete != AppSettings.getInstance().getBoolean("ASSETS_DELETE", false)) {
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }

            canDelete = AppSettings.getInstance().getBoolean("ASSETS_DELETE", false);
            canUpdate = AppSettings.getInstance().getBoolean("ASSETS_UPDATE", false);
        }
    }

    @Override
    public String getAnalyticsName() {
        return "AssetsListFragment";
    }

    @Override
    public String getSectionName() {
        return "Admin";
    }

    /**
     * Reached through the CommunicationService listener that is registered in onResume; view
     * permission is checked again before reloading.
     */
    @Override
    public void onClass(final Class onClass) {
        // ASSETS_VIEW
        if (!AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
            showFeatureDisabledDialog();
            return;
        }

        initViews();
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // A null or blank query restores the full list from the last refresh; assets may still be
        // null, so the count then falls back to zero.
        if (s == null || AppUtils.isBlankString(s.toString())) {
            adapter.setItems(assets);
            final int assetCount = assets == null ? 0 : assets.size();
            countView.setText(BaseApplication.getAppContext().getResources()
                .getQuantityString(R.plurals.asset_count_text, assetCount, assetCount));
            listView.setVisibility(View.VISIBLE);
            searchNoDataLayout.setVisibility(View.GONE);
        } else {
            // Escape quotes so the search text cannot break the query.
            final String value = s.toString().replace("'", "''");
            // Matches the text as a substring of any of ten columns, so the input O'Neil becomes
            // LIKE '%O''Neil%' in each; results keep the name sort of the full list.
            final String selection = "(" + "TRACKEE_NAME" + " LIKE '%" + value + "%'" + // Asset Name
                " OR " + "MAKE" + " LIKE '%" + value + "%'" + // Asset Make
                " OR " + "MODEL" + " LIKE '%" + value + "%'" + // Asset Model
                " OR " + "YEAR" + " LIKE '%" + value + "%'" + // Asset Year
                " OR " + "LICENSE_PLATE" + " LIKE '%" + value + "%'" + // Asset License Plate
                " OR " + "GROUP_NAME" + " LIKE '%" + value + "%'" + // Asset List search by group.
                " OR " + "IMEI" + " LIKE '%" + value + "%'" + // Asset List search by IMEI.
                " OR " + "DEVICE_NAME" + " LIKE '%" + value + "%'" + // Asset List search by Device
                // Name.
                " OR " + "ASSET_NUMBER" + " LIKE '%" + value + "%'" + // Asset List search by
                // Asset Number.
                " OR " + "ASSET_IDENTIFICATION" + " LIKE '%" + value + "%'" + // Asset List search
                // by Asset Identification.
                ")";
            // Each text change runs a new database query.
            final List list = DatabaseManager.getInstance()
                .query(Asset.class, selection, "TRACKEE_NAME COLLATE NOCASE ASC");
            countView.setText(BaseApplication.getAppContext().getResources()
                .getQuantityString(R.plurals.asset_count_text, list.size(), list.size()));
            adapter.setItems(list);

            // An empty result hides the list and shows the search empty panel, leaving the main
            // no-data panel untouched.
            if (list.isEmpty()) {
                listView.setVisibility(View.GONE);
                searchNoDataLayout.restoreEmptyState(true);
                searchNoDataLayout.setMessage(R.string.asset_list_empty_search);
                searchNoDataLayout.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                searchNoDataLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void onConnectivityChanged(final boolean isConnected) {
        // Only a reconnect reloads; losing the connection leaves the current view as it is.
        if (isConnected) {
            loadGroupList();
        }
    }

    @Override
    public void onClick(final View v) {
        // Open dialogs are closed before the scanner or the create screen opens.
        AppNavigator.getInstance().dismissDialogs();

        if (v.getId() == R.id.asset_list_scan_btn) {
            final ScanOptions options = new ScanOptions();
            // The scanned text reaches the search box through scanLauncher's callback.
            options.setBeepEnabled(true);
            options.setOrientationLocked(false);
            options.setPrompt(BaseApplication.getAppContext().getString(R.string.asset_list_scanner_title));
            options.setHelp(R.drawable.ic_info, BaseApplication.getAppContext().getString(R.string
                .vehicle_list_scanner_hint), R.layout.vehicle_list_scan_help);
            scanLauncher.launch(options);
        } else if (v.getId() == R.id.asset_list_btn_create) {
            AppNavigator.getInstance().navigateTo(new CreateAssetEntryFragment());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initial permission snapshot, which initViews uses to detect changes.
        canDelete = AppSettings.getInstance().getBoolean("ASSETS_DELETE", false);
        canUpdate = AppSettings.getInstance().getBoolean("ASSETS_UPDATE", false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Only wires up views and listeners; data loading waits for initViews in onResume, which
        // needs these views to exist.
        final View view = inflater.inflate(R.layout.fragment_asset_list, container, false);

        noDataLayout = view.findViewById(R.id.asset_list_no_data_view);
        noDataLayout.setup(R.drawable.nodata_ic_err, R.string.lm_no_group_msg);

        dataContainer = view.findViewById(R.id.asset_list_data_container);

        searchNoDataLayout = view.findViewById(R.id.asset_list_search_no_data_view);
        searchNoDataLayout.setup(R.drawable.nodata_ic_err, R.string.asset_list_empty_search);

        listView = view.findViewById(R.id.asset_list_view);
        listView.setOnItemClickListener(this);

        countView = view.findViewById(R.id.asset_list_count);

        createButton = view.findViewById(R.id.asset_list_btn_create);

        adapter = new AssetsListAdapter();
        listView.setAdapter(adapter);

        view.findViewById(R.id.asset_list_scan_btn).setOnClickListener(this);

        searchEditText = view.findViewById(R.id.asset_list_search_edit_text);
        searchEditText.addTextChangedListener(this);
        // The search key is consumed with no further work, since filtering already happens on each
        // text change.
        searchEditText.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AppNavigator.getInstance().dismissDialogs();
                    return true;
                }
                return false;
            }
        });

        createButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is anchored to a view in this fragment, so it is closed and released along
        // with the view.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * A row tap opens the asset without edit mode, the same as a swipe tap.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        AppNavigator.getInstance().dismissDialogs();

        final Asset asset = adapter.getItem(position);

        final Bundle data = new Bundle();
        data.putSerializable("ASSET", asset);

        final EditAssetFragment fragment = new EditAssetFragment();
        fragment.setArguments(data);

        AppNavigator.getInstance().navigateTo(fragment);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Listeners stay registered only between onResume and onPause, so callbacks do not reach a
        // paused fragment.
        ConnectivityReceiver.getInstance().removeListener(this);
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads the data and re-reads permissions.
        initViews();

        ConnectivityReceiver.getInstance().addListener(this);
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.assets);
    }
}
