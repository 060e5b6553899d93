/*
 * Shows a paged, searchable list of fleet groups fetched from the server, with per-row edit and
 * delete actions that depend on cached settings flags. Loads start in loadGroups (first page) or
 * loadMoreGroups (next page) and both go through makeGroupCall, which enqueues a list task and
 * counts it in callCounter. When the latest task succeeds, onGroupLoaded merges its page into
 * groups and showListData switches between the list, the empty views and the loading views. The
 * inner adapter draws rows, opens the popup menu, reacts to swipes and runs the delete flow,
 * sharing groups, totalGroupCount, popupWindow, pendingDialog and swipeListener with the fragment.
 * onResume re-reads permissions, loads or redraws the list and registers connectivity and
 * communication listeners, which onPause removes.
 */
package com.evvivan.smartfleet.ui.fragments.admin.groups;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentResultListener;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.groups.FleetGroupDeleteCommTask;
import com.evvivan.smartfleet.communication.commTasks.groups.FleetGroupListCommTask;
import com.evvivan.smartfleet.dbobjects.UserGroup;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.groups.create.CreateGroupEntryFragment;
import com.evvivan.smartfleet.ui.fragments.admin.groups.edit.EditGroupFragment;
import com.evvivan.smartfleet.ui.utils.SwipeListViewActionListener;
import com.evvivan.smartfleet.ui.widget.CustomFontSpan;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to view list of available groups
 *
 */
public class GroupListFragment extends FleetBaseFragment implements View.OnClickListener, TextWatcher, ConnectivityReceiver.ConnectivityListener, ClassCallback {

    /**
     * Serves both as the log tag and as the value returned by getScreenName.
     */
    private static final String TAG = "GroupListFragment";

    /**
     * Holds its own copy of the groups being shown, and also runs the row popup menu and the
     * delete flow, since both act on a single row's group.
     */
    class GroupListAdapter extends BaseAdapter {

        /**
         * Null whenever there is nothing to show, so getCount returns 0 without needing an empty
         * list.
         */
        private List<UserGroup> items;

        private GroupListAdapter() {

        }

        /**
         * Sets the groups shown by the adapter.
         */
        private void setItems(List<UserGroup> items) {
            // The list is copied, so later clear or addAll calls on the fragment's groups do not
            // change the rows on screen until setItems is called again.
            if (items != null && !items.isEmpty()) {
                this.items = new ArrayList<>(items);
            } else {
                this.items = null;
            }
            notifyDataSetChanged();
        }

        /**
         * Builds a drop-down menu beside the row's more icon. It holds Edit when GROUPS_EDIT is
         * on, and Delete when GROUPS_DEACTIVATE is on and the group is not the default group.
         */
        private void showGroupMenu(View anchor, final UserGroup group) {
            if (getActivity() == null) {
                return;
            }

            final List<String> menuItems = new ArrayList<>();
            if (SettingsCache.getInstance().getBoolean("GROUPS_EDIT", false)) {
                menuItems.add(BaseApplication.getAppContext().getString(R.string.group_edit_label));
            }
            if (SettingsCache.getInstance().getBoolean("GROUPS_DEACTIVATE", false) && !group.isDefaultGroup()) {
                menuItems.add(BaseApplication.getAppContext().getString(R.string.vehicle_delete_label));
            }
            // An empty menu happens when the edit flag is off and either the deactivate flag is
            // off or this is the default group. In that case permissions are re-read and the list
            // reloads instead of showing an empty popup.
            if (menuItems.isEmpty()) {
                initViews();
                loadGroups(false);
                return;
            }

            // Only one popup is kept open; the old one is closed before the field is replaced.
            if (popupWindow != null) {
                popupWindow.dismiss();
            }

            popupWindow = new PopupWindow();
            popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(BaseApplication.getAppContext(),
                                                                                       R.drawable.bg_popup_window_rounded));

            ListView listView = new ListView(getActivity());
            listView.setBackgroundColor(Color.WHITE);
            listView.setDivider(ContextCompat.getDrawable(getActivity(),
                                                                             R.drawable.divider_horizontal));
            listView.setAdapter(new ArrayAdapter<>(anchor.getContext(), R.layout.general_cell_item, menuItems));
            // Entries are matched by comparing their label text with the same string resources
            // used to build the menu, so the labels in both places must stay the same.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AppNavigator.getInstance().hideKeyboard();
                    popupWindow.dismiss();

                    String menuItem = menuItems.get(position);

                    if (menuItem.equalsIgnoreCase(BaseApplication.getAppContext().getString(R.string.vehicle_delete_label))) {
                        // Delete Group;
                        showDeleteDialog(group, null);
                    } else if (menuItem.equalsIgnoreCase(BaseApplication.getAppContext().getString(R.string.group_edit_label))) {
                        openEditGroup(group);
                    }
                }
            });

            View popUpContent = LayoutInflater.from(anchor.getContext()).inflate(R.layout.general_cell_item, null);
            int widthSpec = View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            popUpContent.measure(widthSpec, heightSpec);
            listView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            popupWindow.setContentView(listView);
            // The width is a fixed dimension, not measured from the content.
            popupWindow.setWidth((int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.dp120));
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setClippingEnabled(true);
            popupWindow.setTouchable(true);
            popupWindow.setElevation(20f);

            // The negative x offset moves the popup left of the anchor, so the menu opens toward
            // the row content instead of past the screen edge.
            popupWindow.showAsDropDown(anchor, -(int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.dp100), 0);
        }

        /**
         * Opens the edit screen with GROUP_EDIT_MODE set to true. A plain tap on the row, handled
         * in getView, opens the same screen without that flag.
         */
        private void openEditGroup(UserGroup group) {
            Bundle args = new Bundle();
            args.putSerializable("GROUP", group);
            args.putSerializable("GROUP_EDIT_MODE", true);
            EditGroupFragment fragment = new EditGroupFragment();
            fragment.setArguments(args);
            AppNavigator.getInstance().navigateTo(fragment);
        }

        @Override
        public int getCount() {
            // Returns 0 when setItems received null or an empty list.
            return items == null ? 0 : items.size();
        }

        @Override
        public UserGroup getItem(int position) {
            // ListView only asks for positions below getCount, so items is non-null whenever this
            // is reached.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable once rows are removed or
            // reloaded.
            return position;
        }

        /**
         * Reuses convertView when one is given, but always rebinds every field and creates new
         * listeners, so a recycled row never keeps the previous group's actions.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.admin_group_list_cell, parent, false);
            }

            final UserGroup group = getItem(position);

            final View rowItemLeft = convertView.findViewById(R.id.group_list_item_left_to_right_swipe_view);
            final View rowItemRight = convertView.findViewById(R.id.group_list_item_right_to_left_swipe_view);

            TextView groupName = convertView.findViewById(R.id.admin_group_item_grp_name);
            groupName.setText(group.getName());
            // Color.parseColor throws IllegalArgumentException if the group's color strings are
            // not in a form it can parse.
            groupName.setTextColor(Color.parseColor(group.getColor()));
            groupName.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(group.getBgColor())));

            TextView parentName = convertView.findViewById(R.id.admin_group_item_parent_grp);
            // A blank parent name is shown as "N/A" inside the same parent template.
            if (Utils.isBlankString(group.getParentName())) {
                parentName.setText(String.format(getString(R.string.admin_group_item_parent), "N/A"));
            } else {
                parentName.setText(String.format(getString(R.string.admin_group_item_parent), group.getParentName()));
            }
            List<UserInfo> admins = group.getUserList();
            TextView adminName = convertView.findViewById(R.id.admin_group_item_admin_list);
            SpannableStringBuilder ssb = new SpannableStringBuilder(BaseApplication.getAppContext().getString(R.string.admin_title) + ": ");
            // With one admin the line reads, for example, "Admin: A". With three admins it reads
            // "Admin: A +2 more", where the suffix is drawn in the dark text color and bold font.
            if (admins.size() == 1) {
                ssb.append(admins.get(0).toString());
            } else if (admins.size() > 1) {
                final SpannableString ss = new SpannableString(" +" + (admins.size() - 1) + " more");
                ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_dark)),
                           0,
                           ss.length(),
                           0);
                ss.setSpan(new CustomFontSpan(FontLoader.load(FontFace.PROXIMANOVA_BOLD.getName())), 0, ss.length(), 0);
                ssb.append(admins.get(0).toString()).append(ss);
            } else {
                // An empty admin list shows "N/A" after the title.
                ssb.append("N/A");
            }
            adminName.setText(ssb, TextView.BufferType.SPANNABLE);

            ImageView more = convertView.findViewById(R.id.admin_group_item_more);

            // The more icon appears when either the edit flag or the deactivate flag is on; which
            // entries it offers is decided later, in showGroupMenu.
            if (SettingsCache.getInstance().getBoolean("GROUPS_EDIT", false) || SettingsCache.getInstance().getBoolean("GROUPS_DEACTIVATE", false)) {
                more.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppNavigator.getInstance().hideKeyboard();
                        showGroupMenu(more, group);
                    }
                });

                more.setVisibility(View.VISIBLE);
            } else {
                more.setVisibility(View.GONE);
            }

            // A plain tap opens the group screen without edit mode. One dismiss direction opens
            // edit mode. The other starts the delete dialog and passes in this listener, so the
            // dialog can later slide the row back or finish removing it.
            SwipeListViewActionListener swipeListener = new SwipeListViewActionListener(convertView.getContext(), rowItemLeft, rowItemRight, new SwipeListViewActionListener.SwipeActionCallback() {
                @Override
                public void onClick() {
                    AppNavigator.getInstance().hideKeyboard();
                    Bundle args = new Bundle();
                    args.putSerializable("GROUP", group);
                    EditGroupFragment fragment = new EditGroupFragment();
                    fragment.setArguments(args);
                    AppNavigator.getInstance().navigateTo(fragment);
                }

                @Override
                public void onDismissLeft(SwipeListViewActionListener swipeViewActionListener) {
                    openEditGroup(group);
                }

                @Override
                public void onDismissRight(SwipeListViewActionListener swipeViewActionListener) {
                    showDeleteDialog(group, swipeViewActionListener);
                }
            });

            // The left-swipe permission follows the same rule as the Delete menu entry, including
            // the default-group exclusion; the right-swipe permission follows GROUPS_EDIT.
            swipeListener.setCanSwipeLeft(SettingsCache.getInstance().getBoolean("GROUPS_DEACTIVATE", false) && !group.isDefaultGroup());
            swipeListener.setCanSwipeRight(SettingsCache.getInstance().getBoolean("GROUPS_EDIT", false));
            // The listener is attached to the card view inside the row, not to the whole row.
            convertView.findViewById(R.id.group_list_item_card_view).setOnTouchListener(swipeListener);

            return convertView;
        }

        /**
         * The swipe listener is stored on the fragment so initViews can slide the row back if the
         * deactivate permission changes while this dialog is open. It is null when the dialog is
         * opened from the menu. The dialog cannot be cancelled, so the user must pick OK or
         * Cancel.
         */
        private void showDeleteDialog(final UserGroup group, final SwipeListViewActionListener swipeListener) {
            GroupListFragment.this.swipeListener = swipeListener;

            AppDialog.Builder builder = new AppDialog.Builder(getActivity());
            TextView msgTextView = new TextViewWithCustomFont(getActivity());
            msgTextView.setTypeface(FontLoader.load(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
            msgTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            msgTextView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_dusk));

            final int padding = UiUtils.dpToPx(10);
            msgTextView.setPadding(padding, 0, padding, 0);
            msgTextView.setText(UiUtils.htmlToBulletedText(getString(R.string.delete_group_warning_msg),
                                                           Color.parseColor("#676E75")));
            builder.setTitle(R.string.delete_group_header);
            builder.setView(msgTextView);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (swipeListener != null) {
                        swipeListener.showRightCancelAnimation();
                        GroupListFragment.this.swipeListener = null;
                    }
                }
            });

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // When offline, no task is enqueued: the swiped row slides back and an error
                    // dialog is shown instead.
                    if (!NetworkUtils.isConnected()) {
                        if (swipeListener != null) {
                            swipeListener.showRightCancelAnimation();
                            GroupListFragment.this.swipeListener = null;
                        }
                        AppNavigator.getInstance().showErrorDialog(R.string.delete_group_header, R.string.no_network_operation_fail_msg);
                        return;
                    }

                    AppNavigator.getInstance().showProgress(R.string.delete_group_progress);
                    // What 1 means success. Both branches return early if the fragment has lost
                    // its activity or been detached, so no views are touched after it leaves the
                    // screen.
                    FleetGroupDeleteCommTask deleteCommTask = new FleetGroupDeleteCommTask(group.getGroupId(), new CommunicationHandler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // 1 is success
                            if (msg.what == 1) {
                                if (getActivity() == null || isDetached()) {
                                    return;
                                }
                                if (swipeListener != null) {
                                    // With a swipe, removing the group waits until the done
                                    // animation ends, so the row finishes sliding out before the
                                    // list data changes.
                                    swipeListener.showRightDoneAnimation(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            removeGroup(group);
                                        }
                                    });
                                } else {
                                    removeGroup(group);
                                }
                            } else {
                                if (getActivity() == null || isDetached()) {
                                    return;
                                }
                                if (getActivity() == null || isDetached()) {
                                    return;
                                }
                                if (swipeListener != null) {
                                    swipeListener.showRightCancelAnimation();
                                    GroupListFragment.this.swipeListener = null;
                                }

                                // handleError also hides the progress shown before the task was
                                // enqueued.
                                handleError(msg);

                            }

                        }
                    });
                    CommunicationService.getInstance().enqueue(deleteCommTask);

                }
            });

            pendingDialog = builder.show();
        }

        /**
         * Handles three cases. Error code 403 shows a feature-disabled alert whose OK navigates
         * back. The group-not-found error key shows an alert whose OK re-reads permissions and
         * reloads the list. Any other error shows the generic delete error.
         */
        final void handleError(Message msg) {
            AppNavigator.getInstance().hideProgress();
            if (CommunicationHandler.getErrorCode(msg) == 403) {
                // Feature not enabled.
                AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppNavigator.getInstance().navigateBack();
                    }
                });
            } else if (msg.obj instanceof CommunicationException && "validation.group.names.not.found".equals(((CommunicationException) msg.obj).errorKey)) {
                AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.edit_group_not_found_err, R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        initViews();
                        loadGroups(false);
                    }
                });
            } else {
                AppNavigator.getInstance().showErrorDialog(R.string.delete_group_header, R.string.delete_group_error);
            }
        }

        /**
         * List.remove uses UserGroup.equals to find the entry. The shortened list is pushed to the
         * adapter and the total is lowered by one; for example, a total of 12 becomes 11 and the
         * label uses the plural resource for 11.
         */
        final void removeGroup(UserGroup group) {
            groups.remove(group);
            setItems(groups);
            totalGroupCount = totalGroupCount - 1;
            groupCount.setText(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.admin_group_count, totalGroupCount, totalGroupCount));
            // When the total reaches zero, showListData switches to the empty state. It does
            // nothing while any list request is still in flight.
            if (totalGroupCount == 0) {
                showListData();
            }
            AppNavigator.getInstance().hideProgress();
            AppNavigator.getInstance().showAlertDialog(R.string.delete_group_header, R.string.delete_group_success, R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    private View searchContainerView;
    private View dataContainerView;
    private EmptyDataLayout noDataLayout;
    private EmptyDataLayout searchNoDataLayout;
    private ListView groupListView;
    private TextView groupCount;
    private EditText searchEditText;
    private TextView createButton;
    private View footerContainerView;
    private View loadingFooterView;
    /**
     * Used only to delay and cancel search runnables.
     */
    private final Handler handler = new Handler();
    /**
     * Start index of the next page request. loadGroups resets it to 0, and the scroll listener
     * sets it to the number of rows already loaded.
     */
    private int listOffset = 0;
    /**
     * 0 means no search has run since this view was created, so empty text changes are ignored.
     * The search field's end icon sets it to 1 so that clearing still triggers a reload.
     */
    private long lastSearchTime;
    /**
     * canDeactivate and canEdit hold the flag values initViews last saw, so it can tell when a
     * setting changes.
     */
    private boolean canDeactivate;
    private boolean canEdit;
    private Runnable searchRunnable;
    private PopupWindow popupWindow;
    /**
     * Pages gathered so far. It stays null until the first successful load, and afterwards is
     * cleared rather than replaced.
     */
    private List<UserGroup> groups;
    private GroupListAdapter adapter;
    /**
     * Total count reported by the server; it is compared with the loaded rows to decide whether to
     * fetch another page.
     */
    private int totalGroupCount;
    /**
     * Number of list requests in flight. While it is above zero, non-search reloads, paging and
     * showListData all return early.
     */
    private int callCounter = 0;
    /**
     * The list task enqueued most recently; results from any older task are not merged.
     */
    private FleetGroupListCommTask groupListCommTask;

    private AppDialog pendingDialog;

    /**
     * Row whose swipe opened the current delete dialog, or null.
     */
    SwipeListViewActionListener swipeListener;

    /**
     * Closes the popup menu, the delete dialog and any dialog shown by the navigator. It runs when
     * the view is destroyed and before the feature-disabled alert.
     */
    private void dismissDialogs() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (pendingDialog != null && pendingDialog.isShowing()) {
            pendingDialog.dismiss();
        }
        AppNavigator.getInstance().dismissDialog();
    }

    /**
     * Offset 0 means the first page failed, so the list is replaced by an error view: the search
     * error view when search text is present, otherwise the full-screen one. A null msg means
     * there was no network. A later offset means a page fetch failed, so the loading footer
     * becomes a tap-to-retry row.
     */
    private void showLoadError(int offset, Message msg) {
        if (offset == 0) {
            AppNavigator.getInstance().hideKeyboard();
            if (!Utils.isBlankString(searchEditText.getText().toString())) {
                groupListView.setVisibility(View.GONE);
                searchNoDataLayout.setVisibility(View.VISIBLE);
                if (msg == null) {
                    searchNoDataLayout.showErrorText(BaseApplication.getAppContext().getString(R.string.no_network_msg));
                } else {
                    searchNoDataLayout.showErrorFromMessage(msg);
                }
            } else {
                searchContainerView.setVisibility(View.GONE);
                dataContainerView.setVisibility(View.GONE);
                footerContainerView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                if (msg == null) {
                    noDataLayout.showErrorText(BaseApplication.getAppContext().getString(R.string.no_network_msg));
                } else {
                    noDataLayout.showErrorFromMessage(msg);
                }
            }
        } else {
            if (groupListView.getFooterViewsCount() > 0) {
                ((TextView) loadingFooterView.findViewById(R.id.compare_loading_msg)).setText(
                        R.string.compare_loading_error);
                loadingFooterView.findViewById(R.id.compare_loading_progress_bar).setVisibility(
                        View.GONE);
                loadingFooterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retrying starts from the rows already shown; for example, with 50 rows
                        // loaded the request starts at offset 50.
                        loadMoreGroups(adapter.getCount());
                    }
                });
            }
        }
    }

    /**
     * Restarts loading from the first page. Non-search loads are dropped while any request is in
     * flight. Searches always go ahead, so the newest text is sent and older results are skipped
     * in makeGroupCall's handler.
     */
    private void loadGroups(boolean isSearch) {
        FileLogger.debug(TAG, "loadGroups callCounter " + callCounter);
        if (callCounter > 0 && !isSearch) {
            return;
        }

        groupListView.removeFooterView(loadingFooterView);

        // With search text present, only the search area shows loading and the search box stays
        // visible; otherwise the whole screen shows the loading view.
        if (isSearch || !Utils.isBlankString(searchEditText.getText().toString())) {
            groupListView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);

            searchNoDataLayout.setVisibility(View.VISIBLE);
            searchNoDataLayout.setLoading(R.string.admin_group_loading_msg, true);
        } else {
            searchContainerView.setVisibility(View.GONE);
            dataContainerView.setVisibility(View.GONE);
            footerContainerView.setVisibility(View.GONE);
            searchNoDataLayout.setVisibility(View.GONE);

            noDataLayout.setVisibility(View.VISIBLE);
            noDataLayout.setLoading(R.string.admin_group_loading_msg, true);

        }
        listOffset = 0;

        // The list is cleared in place rather than set to null, so onGroupLoaded appends into it.
        // The adapter keeps its own copy, so the old rows stay visible until showListData runs.
        if (groups != null) {
            groups.clear();
        }
        FileLogger.debug(TAG, "loadGroups isSearch " + isSearch);

        makeGroupCall(listOffset, searchEditText.getText().toString());
    }

    /**
     * Requests pages of 50. When offline it shows a toast and a load error and returns before
     * callCounter is raised.
     */
    private void makeGroupCall(final int offset, final String searchTxt) {
        if (!NetworkUtils.isConnected()) {
            AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.DEFAULT_TOAST_DURATION);
            showLoadError(offset, null);
            return;
        }
        FileLogger.debug(TAG, "makeGroupCall callCounter " + callCounter);
        callCounter++;
        // The handler is created before the task is assigned, so a one-element array lets the
        // handler compare its own task with groupListCommTask later.
        final FleetGroupListCommTask[] task = new FleetGroupListCommTask[1];
        task[0] = new FleetGroupListCommTask(offset, 50, searchTxt, new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Lowered on every result, stale or not, so the counter matches the number of
                // requests still pending.
                callCounter--;
                FileLogger.debug(TAG, "makeGroupCall result "
                        + " mCallCount " + callCounter);
                switch (msg.what) {
                    // failure
                    case 0:
                        showLoadError(offset, msg);
                        break;

                    // success
                    case 1:
                        // Only the latest task's data is merged. For example, typing "a" then "ab"
                        // puts two requests in flight. When "a" returns, the counter drops to 1,
                        // its result is stale and showListData returns early. When "ab" returns,
                        // the counter drops to 0 and that page is shown.
                        if (task[0] == groupListCommTask) {
                            onGroupLoaded();
                        } else if (isAdded() && !isRemoving() && getActivity() != null) {
                            showListData();
                        }
                        break;
                }
            }
        });
        groupListCommTask = task[0];
        CommunicationService.getInstance().enqueue(groupListCommTask);
    }

    /**
     * Only one page request may run at a time. The footer is added if it is not attached; if it is
     * already attached, it is reset from its error state back to loading.
     */
    private void loadMoreGroups(int offset) {
        // Check if we are already making a call.
        // If yes return from here.
        if (callCounter > 0) {
            return;
        }

        if (loadingFooterView.getParent() == null) {
            ((TextView) loadingFooterView.findViewById(R.id.compare_loading_msg)).setText(
                    R.string.compare_loading_data);
            loadingFooterView.findViewById(R.id.compare_loading_progress_bar).setVisibility(
                    View.VISIBLE);
            loadingFooterView.setOnClickListener(null);
            // Passing false makes the footer not selectable as a list item.
            groupListView.addFooterView(loadingFooterView, null, false);
        } else {
            ((TextView) loadingFooterView.findViewById(R.id.compare_loading_msg)).setText(
                    R.string.compare_loading_data);
            loadingFooterView.findViewById(R.id.compare_loading_progress_bar).setVisibility(
                    View.VISIBLE);
            loadingFooterView.setOnClickListener(null);
        }

        makeGroupCall(offset, searchEditText.getText().toString());
    }

    /**
     * The first successful load adopts the task's list directly, and later pages are appended. The
     * total is updated before the attachment check, so the data stays current even when no views
     * are touched.
     */
    private void onGroupLoaded() {
        if (groups == null) {
            groups = groupListCommTask.getGroupList();
        } else if (groupListCommTask.getGroupList() != null) {
            groups.addAll(groupListCommTask.getGroupList());
        }
        totalGroupCount = groupListCommTask.getTotalCount();

        FileLogger.debug(TAG, "onGroupLoaded groupCount " + totalGroupCount);
        if (!isAdded() || isRemoving() || getActivity() == null) {
            FileLogger.error(TAG,
                             "Fragment might be removed or getting removed. Ignore further processing.");
            return;
        }

        FileLogger.debug(TAG, "onGroupLoaded mCallCount " + callCounter);

        showListData();
    }

    /**
     * Closes open popups and dialogs, then shows an alert. Its OK goes home if the user still has
     * admin features, otherwise it goes back.
     */
    private void showFeatureDisabledError() {
        dismissDialogs();
        AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Check if user is admin / has admin features enabled.
                if (AdminViewUtils.hasAdminFeatures()) {
                    AppNavigator.getInstance().navigateToHome();
                } else {
                    AppNavigator.getInstance().navigateBack();
                }
            }
        });
    }

    /**
     * Waits until no request is pending, then shows one of three states: the list, the
     * empty-search message, or the no-groups message. Afterwards it pushes groups into the adapter
     * and removes the paging footer.
     */
    private void showListData() {
        FileLogger.debug(TAG, "showListData callCounter " + callCounter);
        if (callCounter > 0) {
            return;
        }

        if (totalGroupCount >= 0) {
            groupCount.setText(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.admin_group_count, totalGroupCount, totalGroupCount));
        }
        footerContainerView.setVisibility(View.VISIBLE);
        // Empty results are shown differently depending on whether there is search text; without
        // search text and without GROUPS_CREATE, the footer is hidden as well.
        if (groups == null || groups.isEmpty()) {
            groupListView.setVisibility(View.GONE);
            // show no data message.
            if (!Utils.isBlankString(searchEditText.getText().toString())) {
                searchNoDataLayout.restoreEmptyState(true);
                searchNoDataLayout.setMessage(R.string.admin_group_list_empty_search);
                searchNoDataLayout.setVisibility(View.VISIBLE);
                searchContainerView.setVisibility(View.VISIBLE);
            } else {

                // A search error or loading view left over from an earlier search is reset and
                // hidden before the no-groups view is shown.
                if (searchNoDataLayout.getVisibility() == View.VISIBLE) {
                    searchNoDataLayout.restoreEmptyState(true);
                    searchNoDataLayout.setVisibility(View.GONE);
                }

                noDataLayout.restoreEmptyState(true);
                noDataLayout.setMessage(R.string.admin_group_list_empty_msg);
                searchContainerView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);

                if (!SettingsCache.getInstance().getBoolean("GROUPS_CREATE", false)) {
                    footerContainerView.setVisibility(View.GONE);
                }
            }

            FileLogger.error(TAG, "No groups created.");
        } else {
            searchNoDataLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            dataContainerView.setVisibility(View.VISIBLE);
            searchContainerView.setVisibility(View.VISIBLE);
            groupListView.setVisibility(View.VISIBLE);
        }

        adapter.setItems(groups);
        boolean isRemoved = groupListView.removeFooterView(loadingFooterView);
        FileLogger.debug(TAG, "showListData remove footerview isRemoved " + isRemoved);
    }

    /**
     * The create button shows only when GROUPS_CREATE is on and the role is ADMIN or WEB_ADMIN.
     */
    @Override
    public void initViews() {
        if (SettingsCache.getInstance().getBoolean("GROUPS_CREATE", false) && (UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN)) {
            createButton.setVisibility(View.VISIBLE);
        } else {
            createButton.setVisibility(View.GONE);
        }

        // If either flag differs from the saved values, the open popup is closed. If the
        // deactivate flag changed, an open delete dialog is closed and its swiped row slides back.
        // The rows are then redrawn so the more icon and swipe permissions are checked again.
        if (canEdit != SettingsCache.getInstance().getBoolean("GROUPS_EDIT", false) || canDeactivate != SettingsCache.getInstance().getBoolean("GROUPS_DEACTIVATE", false)) {
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }

            if (canDeactivate != SettingsCache.getInstance().getBoolean("GROUPS_DEACTIVATE", false)) {
                if (pendingDialog != null && pendingDialog.isShowing()) {
                    pendingDialog.dismiss();

                    if (swipeListener != null) {
                        swipeListener.showRightCancelAnimation();
                        swipeListener = null;
                    }
                }
            }
            canDeactivate = SettingsCache.getInstance().getBoolean("GROUPS_DEACTIVATE", false);
            canEdit = SettingsCache.getInstance().getBoolean("GROUPS_EDIT", false);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.admin_groups_title);
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public String getSectionName() {
        return "Admin";
    }

    /**
     * Called through the communication listener registered in onResume. It re-checks GROUPS_VIEW,
     * then either shows the disabled alert or refreshes the permission-dependent views.
     */
    @Override
    public void onClass(Class classType) {
        if (!SettingsCache.getInstance().getBoolean("GROUPS_VIEW", false)) {
            showFeatureDisabledError();
        } else {
            initViews();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Debounces search. Every change cancels the pending runnable. Non-blank text waits 500 ms, so
     * typing "bus" quickly sends one search shortly after the last letter. Blank text reloads at
     * once so that clearing the field brings back the full list.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Ignores blank text before any search has run in this view.
        if (lastSearchTime == 0 && Utils.isBlankString(s.toString())) {
            return;
        }
        lastSearchTime = System.currentTimeMillis();
        if (searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
        }

        searchRunnable = new Runnable() {
            @Override
            public void run() {
                loadGroups(true);
            }
        };

        if (Utils.isBlankString(s.toString())) {
            handler.post(searchRunnable);
        } else {
            handler.postDelayed(searchRunnable, 500);
        }
    }

    /**
     * Reconnecting reloads the first page, unless a request is already in flight.
     */
    @Override
    public void onConnectivityChanged(boolean connected) {
        if (connected) {
            loadGroups(false);
        }
    }

    @Override
    public void onClick(View v) {
        AppNavigator.getInstance().hideKeyboard();
        int id = v.getId();
        if (id == R.id.group_list_btn_create) {
            // Open Create Entity Fragment
            AppNavigator.getInstance().navigateTo(new CreateGroupEntryFragment());
        }
    }

    /**
     * Saves the starting flag values for initViews. It also listens for "refreshListRequestKey":
     * when isRefreshList is set, the search text and the loaded groups are cleared so that
     * onResume sees an empty list and loads again.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        canDeactivate = SettingsCache.getInstance().getBoolean("GROUPS_DEACTIVATE", false);
        canEdit = SettingsCache.getInstance().getBoolean("GROUPS_EDIT", false);
        getParentFragmentManager().setFragmentResultListener("refreshListRequestKey", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                boolean isRefreshList = result.getBoolean("isRefreshList");
                FileLogger.debug("GroupListFragment", "onFragmentResult isRefreshList " + isRefreshList);
                if (isRefreshList && groups != null) {
                    searchEditText.setText(null);
                    groups.clear();
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Per-view search and swipe state is reset each time the view is created.
        lastSearchTime = 0;
        swipeListener = null;
        View view = inflater.inflate(R.layout.fragment_groups_list, container, false);

        searchContainerView = view.findViewById(R.id.group_list_search_container);
        dataContainerView = view.findViewById(R.id.group_list_data_container);
        footerContainerView = view.findViewById(R.id.group_list_footer);
        noDataLayout = view.findViewById(R.id.group_list_no_data_view);
        noDataLayout.setup(R.drawable.nodata_ic_err, R.string.admin_group_list_empty_msg);
        loadingFooterView = inflater.inflate(R.layout.compare_data_loading_view, null);
        searchNoDataLayout = view.findViewById(R.id.group_list_search_no_data_view);
        searchNoDataLayout.setup(R.drawable.nodata_ic_err, R.string.admin_group_list_empty_search);

        groupListView = view.findViewById(R.id.group_list_view);
        groupCount = view.findViewById(R.id.group_list_count);
        createButton = view.findViewById(R.id.group_list_btn_create);

        adapter = new GroupListAdapter();
        groupListView.setAdapter(adapter);

        // The search text from a previous view is read before the field is replaced, so it
        // survives view recreation.
        String searchText = null;
        if (searchEditText != null) {
            searchText = searchEditText.getText().toString();
        }
        TextInputLayout searchInputLayout = view.findViewById(R.id.group_list_search_input_layout);
        searchEditText = view.findViewById(R.id.group_list_search_edit_text);
        searchInputLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the view is recreated, restored text can exist while lastSearchTime is
                // still 0; setting it here keeps afterTextChanged from ignoring the clear.
                if (lastSearchTime == 0) {
                    lastSearchTime = 1;
                }
                searchEditText.setText("");
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AppNavigator.getInstance().hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // The text is restored before the TextWatcher is added, so restoring it does not start a
        // search.
        searchEditText.setText(searchText);

        groupListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // A new page is fetched when the last row is visible, no footer is attached (so
                // nothing is loading and no retry is showing), the server total exceeds the rows
                // loaded, and no request is pending. For example, with a total of 120 and 50 rows
                // loaded, the next request uses offset 50.
                if (totalItemCount != 0
                        && (firstVisibleItem + visibleItemCount) == totalItemCount
                        && groupListView.getFooterViewsCount() == 0) {

                    FileLogger.debug(TAG, "onScroll callCounter " + callCounter);
                    if (totalGroupCount > totalItemCount && callCounter == 0) {
                        FileLogger.debug(TAG, "onScroll totalItemCount " + totalItemCount);
                        listOffset = totalItemCount;
                        loadMoreGroups(listOffset);
                    }
                }
            }
        });

        createButton.setOnClickListener(this);

        searchEditText.addTextChangedListener(this);
        return view;
    }

    /**
     * Closing popups and dialogs here keeps them from outliving the views they point to.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissDialogs();
    }

    /**
     * Listeners are removed while paused, so connectivity and communication callbacks only arrive
     * between onResume and onPause.
     */
    @Override
    public void onPause() {
        super.onPause();
        ConnectivityReceiver.getInstance().removeListener(this);
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        initViews();
        // A fresh load runs only when nothing is loaded and there is no search text; otherwise the
        // data already held is redrawn.
        if ((groups == null || groups.isEmpty()) && Utils.isBlankString(searchEditText.getText().toString())) {
            loadGroups(false);
        } else {
            showListData();
        }
        ConnectivityReceiver.getInstance().addListener(this);
        CommunicationService.getInstance().addListener(this);
    }
}
