/*
 * Shows the admin user list with 50-row paging, debounced server-side search, and per-row edit and
 * delete actions gated by permission flags from SettingsCache. Pages go into users, or into
 * searchResults while searchQuery is non-null, and showUsers hands the active list to UserAdapter.
 * ensureGroupsLoaded runs first: it fetches groups whenever the counts stored in AppPreferences
 * show them incomplete, then calls loadUsers. pendingLoads and userListTask stop overlapping
 * requests from drawing partial or stale pages. Deletes flow from confirmDeleteUser through
 * DeleteUserClickListener and DeleteUserResultHandler, then back into removeUserFromList or
 * handleDeleteError.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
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
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserListCommTask;
import com.evvivan.smartfleet.communication.commTasks.liveMaps.FetchGroupCommTask;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.users.create.CreateUserEntryFragment;
import com.evvivan.smartfleet.ui.fragments.admin.users.edit.EditUserFragment;
import com.evvivan.smartfleet.ui.utils.SwipeListViewActionListener;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import database.DatabaseManager;

public class UserListFragment extends FleetBaseFragment implements TextWatcher, ClassCallback, View.OnClickListener, AbsListView.OnScrollListener,
        ConnectivityReceiver.ConnectivityListener {
    private static final String TAG = "UserListFragment";
    /**
     * Monitor held by ensureGroupsLoaded while it checks the group counts and decides what to
     * load.
     */
    private final Object lock = new Object();
    /**
     * Unfiltered pages of UserInfo in server order; its size is the offset of the next unfiltered
     * page request.
     */
    private final List users = new ArrayList<>();
    /**
     * Plays the same role as users while a search is active; it is emptied whenever the query
     * changes.
     */
    private final List searchResults = new ArrayList<>();
    /**
     * Number of list requests in flight. loadUsers refuses a non-search load while it is above
     * zero, and showUsers draws nothing until it is back to zero.
     */
    private int pendingLoads = 0;
    /**
     * Bound to the looper of the thread that constructs the fragment; it runs the delayed search
     * and the delayed scroll to the list end.
     */
    private final Handler handler = new Handler();
    /**
     * Only compared against zero. Zero means the search box has not been used yet, and
     * afterTextChanged ignores blank text in that state.
     */
    private long lastSearchTime;
    /**
     * Null means the unfiltered list is shown; otherwise it is the text sent to the server as the
     * search filter.
     */
    private String searchQuery;
    /**
     * Kept on the fragment across view recreation so onCreateView can carry the old search text
     * into the new field.
     */
    EditText searchEditText;
    private ListView userListView;
    private UserAdapter userAdapter;
    private EmptyDataLayout noDataLayout;
    private EmptyDataLayout searchNoDataLayout;
    private Runnable searchRunnable;
    /**
     * Set by onScroll when the last row is fully visible. It triggers paging in
     * onScrollStateChanged and the scroll to newly loaded rows.
     */
    private boolean atListEnd;
    /**
     * Totals reported by the server for the unfiltered list and for the current search. They are
     * compared with the loaded sizes to decide whether more pages exist, and they drive the count
     * text.
     */
    private int totalUserCount;
    private int totalSearchCount;
    /**
     * Footer shown while a further page loads; after a paging error it becomes a retry control.
     */
    private View loadingView;
    private ProgressBar loadingProgressBar;
    private TextView usersCountText;
    private TextView createButton;
    private TextView loadingMessage;
    private View dataContainer;
    /**
     * Retry action that showLoadError gives to the footer; loadUsers removes it again before the
     * next paging attempt.
     */
    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadUsers(false);
        }
    };
    private PopupWindow popupMenu;
    /**
     * Item count last seen by onScroll, used to tell whether the server total is larger than what
     * the list holds.
     */
    private int listItemCount;
    /**
     * The most recently started list request; replies from any other task are treated as stale.
     */
    private FleetUserListCommTask userListTask;
    /**
     * Permission flags as last applied, so initViews can tell when SettingsCache has changed.
     */
    private boolean hasEditPermission;
    private boolean hasDeactivatePermission;
    /**
     * Row whose delete swipe is waiting on a dialog or a request. Whatever ends that wait slides
     * the row back and clears this field.
     */
    SwipeListViewActionListener swipeMenu;
    /**
     * Bottom sheet opened by GroupsClickableSpan, kept so cleanupDialogs can dismiss it.
     */
    BottomSheetPicker activeDialog;
    private AppDialog alertDialog;

    /**
     * Called by DeleteUserResultHandler on failure, after any swipe has been rolled back. It hides
     * the progress that DeleteUserClickListener showed and picks a reaction from the error. A 403
     * hands over to onFeatureDisabled.
     */
    final void handleDeleteError(UserInfo user, Message message) {
        AppNavigator.getInstance().hideProgress();

        if (CommunicationHandler.getErrorCode(message) == 403) {
            onFeatureDisabled();
            return;
        }

        // A 400 carrying code "1017" with exactly this message removes the row locally and shows a
        // not-found dialog. After OK, ensureGroupsLoaded runs again.
        if (message.obj instanceof CommunicationException && CommunicationHandler.getErrorCode(message) == 400 &&
                "1017".equals(((CommunicationException) message.obj).errorCode) &&
                "User with specified id not found".equals(((CommunicationException) message.obj).errorMessage)) {
            removeRow(user);
            AppNavigator.getInstance().showDialog(R.string.error, R.string.edit_user_not_found_err, R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ensureGroupsLoaded();
                        }
                    });
        } else if (message.obj instanceof CommunicationException && "AZU005".equals(((CommunicationException) message.obj).errorCode)) {
            AppNavigator.getInstance().showCustomDialog(BaseApplication.getAppContext().getString(R.string.admin_delete_user_header),
                    String.format(getString(R.string.admin_delete_user_error_as_admin), user.getFullName()),
                    BaseApplication.getAppContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppPreferences.getInstance().remove("APP_GROUP_FETCHED_COUNT");
                            AppPreferences.getInstance().remove("APP_GROUP_TOTAL_COUNT");
                            loadUsers(false);
                        }
                    }, false);
        } else {
            // Any other failure gets the generic delete error message.
            AppNavigator.getInstance().showMessageDialog(R.string.admin_delete_user_header, R.string.admin_delete_user_error);
        }
    }

    /**
     * Success path for a delete, called directly or from DeleteAnimationListener once the done
     * animation ends. It drops the row, hides the progress and confirms the delete.
     */
    final void removeUserFromList(UserInfo user) {
        removeRow(user);

        AppNavigator.getInstance().hideProgress();
        AppNavigator.getInstance().showMessageDialog(R.string.admin_delete_user_header, R.string.admin_delete_user_success);
    }

    /**
     * Removes the user from whichever list searchQuery marks as active, using List.remove(Object)
     * and therefore UserInfo.equals, and lowers that list's total by one. Example: with a total of
     * 120, the count text becomes the plural string for 119. The adapter holds the same list
     * object, so notifyDataSetChanged is enough to redraw.
     */
    private void removeRow(UserInfo user) {
        if (searchQuery != null) {
            searchResults.remove(user);
            totalSearchCount--;
            usersCountText.setText(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.user_count_text, totalSearchCount, totalSearchCount));
        } else {
            users.remove(user);
            totalUserCount--;
            usersCountText.setText(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.user_count_text, totalUserCount, totalUserCount));
        }
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter over whatever list setItems receives. It keeps that list object itself, so later
     * changes to users or searchResults show up after notifyDataSetChanged.
     */
    private class UserAdapter extends BaseAdapter {
        List items;

        @Override
        public UserInfo getItem(int i) {
            // Out-of-range positions give null instead of an exception, and getView then returns
            // the row view untouched.
            return items != null && items.size() > i ? (UserInfo) items.get(i) : null;
        }

        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the ListView supplies one. Every field below is
            // therefore reset for each user; otherwise values and listeners from the previous user
            // of that view would remain.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.admin_user_list_cell, parent, false);
            }

            final UserInfo user = getItem(position);

            if (user == null) {
                return convertView;
            }

            final TextView nameText = (TextView) convertView.findViewById(R.id.admin_user_list_name);
            nameText.setText(user.getFullName());

            final TextView empIdText = (TextView) convertView.findViewById(R.id.admin_user_list_emp_id);
            // Blank employee ids show "N/A"; other ids are trimmed.
            empIdText.setText(
                    String.format(BaseApplication.getAppContext().getString(R.string.admin_user_list_emp_id), Utils.isBlankString(user.getEmployeeId()) ? "N/A" :
                            user.getEmployeeId().trim()));

            // The second line shows the user name when "display.username" is on and the email
            // otherwise. Each falls back to "N/A" when blank.
            if (SettingsCache.getInstance().getBoolean("display.username", false)) {
                final TextView userNameText = (TextView) convertView.findViewById(R.id.admin_user_list_username);
                userNameText.setText(
                        String.format(BaseApplication.getAppContext().getString(R.string.admin_user_list_username), Utils.isBlankString(user.getUserName()) ? "N/A" :
                                user.getUserName().trim()));
            } else {
                final TextView userNameText = (TextView) convertView.findViewById(R.id.admin_user_list_username);
                userNameText.setText(
                        String.format(BaseApplication.getAppContext().getString(R.string.admin_user_list_username), Utils.isBlankString(user.getEmail()) ? "N/A" :
                                user.getEmail().trim()));
            }

            final TextView roleText = (TextView) convertView.findViewById(R.id.admin_user_list_role);
            // A blank role leaves the role label with an empty value instead of "N/A".
            roleText.setText(
                    String.format(BaseApplication.getAppContext().getString(R.string.admin_user_list_role), Utils.isBlankString(user.getRoleName()) ? "" : user.getRoleName().trim()));

            final ImageView moreButton = (ImageView) convertView.findViewById(R.id.admin_user_list_more);
            // The overflow button appears when editing is allowed, or when deactivation is allowed
            // and the row's id does not equal the signed-in user's userName. showRowMenu applies
            // the same tests to build its entries.
            if (SettingsCache.getInstance().getBoolean("USERS_EDIT", false) ||
                    (SettingsCache.getInstance().getBoolean("USERS_DEACTIVATE", false) && !user.getId().equals(UserManager.getCurrentUser().userName))) {
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppNavigator.getInstance().hideKeyboard();
                        showRowMenu(moreButton, user);
                    }
                });
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.GONE);
            }

            final View emailAction = convertView.findViewById(R.id.admin_user_list_actn_email);
            // A blank email disables the action and removes its listener, so a recycled row cannot
            // mail the previous user.
            if (Utils.isBlankString(user.getEmail())) {
                emailAction.setEnabled(false);
                emailAction.setOnClickListener(null);
            } else {
                emailAction.setEnabled(true);
                emailAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.sendEmail(new String[]{user.getEmail()}, null, null, null, null);
                    }
                });
            }

            final View callAction = convertView.findViewById(R.id.admin_user_list_actn_call);
            // The phone action follows the same rule for a blank contact number.
            if (Utils.isBlankString(user.getPrimaryContactNumber())) {
                callAction.setEnabled(false);
                callAction.setOnClickListener(null);
            } else {
                callAction.setEnabled(true);
                callAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.dialNumber(user.getPrimaryContactNumber());
                    }
                });
            }

            final View swipeLeftView = convertView.findViewById(R.id.admin_user_list_swipe_edit_view);
            final View swipeRightView = convertView.findViewById(R.id.admin_user_list_swipe_delete_view);
            // A new swipe listener is built on every bind and installed as the item view's touch
            // listener, replacing the one left by the row's previous user.
            final SwipeListViewActionListener swipeListener = new SwipeListViewActionListener(convertView.getContext(), swipeLeftView, swipeRightView,
                    new SwipeListViewActionListener.SwipeActionCallback() {
                        @Override
                        public void onClick() {
                            // This onClick reads the user at this position when it fires and opens
                            // EditUserFragment with only the USER argument. The left dismiss uses
                            // openEditUser, which also sets USER_EDIT_MODE.
                            AppNavigator.getInstance().hideKeyboard();
                            final UserInfo user = userAdapter.getItem(position);
                            final Bundle args = new Bundle();
                            args.putSerializable("USER", user);
                            final EditUserFragment fragment = new EditUserFragment();
                            fragment.setArguments(args);
                            AppNavigator.getInstance().navigateTo(fragment);
                        }

                        @Override
                        public void onDismissLeft(SwipeListViewActionListener swipeListener) {
                            openEditUser(user);
                        }

                        @Override
                        public void onDismissRight(SwipeListViewActionListener swipeListener) {
                            confirmDeleteUser(user, swipeListener);
                        }
                    });

            // Swipe permissions are read from SettingsCache on each bind, so the
            // notifyDataSetChanged in initViews applies permission changes to visible rows.
            swipeListener.setCanSwipeLeft(
                    SettingsCache.getInstance().getBoolean("USERS_DEACTIVATE", false) &&
                            !user.getId().equals(UserManager.getCurrentUser().userName));
            swipeListener.setCanSwipeRight(SettingsCache.getInstance().getBoolean("USERS_EDIT", false));
            convertView.findViewById(R.id.admin_user_list_item_view).setOnTouchListener(swipeListener);
            return convertView;
        }

        /**
         * Builds a popup whose entries follow the current permissions: edit needs USERS_EDIT, and
         * delete needs USERS_DEACTIVATE and a row id that differs from the signed-in user's
         * userName.
         */
        private void showRowMenu(View anchor, final UserInfo user) {
            if (getActivity() == null) {
                return;
            }

            final List<String> options = new ArrayList<>();
            if (SettingsCache.getInstance().getBoolean("USERS_EDIT", false)) {
                options.add(BaseApplication.getAppContext().getString(R.string.user_edit_label));
            }

            if (SettingsCache.getInstance().getBoolean("USERS_DEACTIVATE", false) && !user.getId().equals(UserManager.getCurrentUser().userName)) {
                options.add(BaseApplication.getAppContext().getString(R.string.vehicle_delete_label));
            }

            // No entries means the permissions no longer allow either action. initViews compares
            // them with the cached flags and redraws the rows if they differ.
            if (options.isEmpty()) {
                initViews();
                return;
            }

            // Only one row popup exists at a time; the previous one is closed before it is
            // replaced.
            if (popupMenu != null) {
                popupMenu.dismiss();
            }
            popupMenu = new PopupWindow();
            popupMenu.setBackgroundDrawable(ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.bg_popup_window_rounded));
            final ListView listView = new ListView(getActivity());
            listView.setBackgroundColor(Color.WHITE);
            listView.setDivider(ContextCompat.getDrawable(getActivity(), R.drawable.divider_horizontal));
            listView.setAdapter(new ArrayAdapter<String>(anchor.getContext(), R.layout.general_cell_item, options));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    AppNavigator.getInstance().hideKeyboard();
                    popupMenu.dismiss();

                    // The chosen label is matched case-insensitively against the string resources
                    // to choose delete or edit. The delete path passes no swipe row.
                    String menuItem = options.get(i);
                    if (menuItem.equalsIgnoreCase(BaseApplication.getAppContext().getString(R.string.vehicle_delete_label))) {
                        confirmDeleteUser(user, null);
                    } else if (menuItem.equalsIgnoreCase(BaseApplication.getAppContext().getString(R.string.user_edit_label))) {
                        openEditUser(user);
                    }
                }
            });

            // we need to show the popup, so measure it first.
            final LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
            final View measureView = inflater.inflate(R.layout.general_cell_item, null);
            final int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            measureView.measure(spec, spec);

            listView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupMenu.setContentView(listView);
            // Fixed width of dp120. The x offset of minus dp100 used when showing it shifts the
            // popup left of the overflow button.
            popupMenu.setWidth((int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.dp120));
            popupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupMenu.setOutsideTouchable(true);
            // Together with outside-touchable and the background drawable, focus lets a touch
            // outside the popup close it.
            popupMenu.setFocusable(true);
            popupMenu.setClippingEnabled(true);
            popupMenu.setTouchable(true);
            popupMenu.setElevation(20);
            popupMenu.showAsDropDown(anchor, -(int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.dp100), 0);
        }

        /**
         * Opens the editor with the user and USER_EDIT_MODE set to true.
         */
        private void openEditUser(UserInfo user) {
            final Bundle args = new Bundle();
            args.putSerializable("USER", user);
            args.putSerializable("USER_EDIT_MODE", true);
            final EditUserFragment fragment = new EditUserFragment();
            fragment.setArguments(args);
            AppNavigator.getInstance().navigateTo(fragment);
        }
    }

    /**
     * Run on resume, on reconnect and after the not-found dialog. When the stored group total is
     * missing (-1) or larger than the fetched count, it swaps the data container for a loading
     * state and fetches groups. Only a successful fetch goes on to loadUsers.
     */
    private void ensureGroupsLoaded() {
        synchronized (lock) {
            int totalFleetsCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
            int fleetsFetchedCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1);

            // Example: a total of 30 with 20 fetched starts a fetch, while 30 with 30 fetched
            // falls through to the list checks below.
            if (totalFleetsCount == -1 || totalFleetsCount > fleetsFetchedCount) {
                AppNavigator.getInstance().hideKeyboard();
                dataContainer.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                noDataLayout.setLoading(R.string.lm_loading_groups, true);
                CommunicationService.getInstance().enqueue(new FetchGroupCommTask(new CommunicationHandler() {
                    @Override
                    public void handleMessage(Message message) {
                        // what 0 shows the fetch error in the no-data layout, and what 1 starts a
                        // page load; other values do nothing.
                        switch (message.what) {
                            case 0: {
                                dataContainer.setVisibility(View.GONE);
                                noDataLayout.showErrorFromMessage(message);
                                noDataLayout.setVisibility(View.VISIBLE);
                                break;
                            }
                            case 1: {
                                loadUsers(false);
                                break;
                            }
                        }
                    }
                }));
            } else {
                // With groups complete, a load starts only if the active list is empty, or the
                // view is at the list end and the server total exceeds the item count; otherwise
                // the held rows are redrawn. Example: 50 rows shown with a total of 120 at the end
                // requests the next page.
                if (searchQuery == null) {
                    if (users.isEmpty() || (atListEnd && totalUserCount > listItemCount)) {
                        loadUsers(false);
                    } else {
                        showUsers();
                    }
                } else {
                    if (searchResults.isEmpty() || (atListEnd && totalSearchCount > listItemCount)) {
                        loadUsers(false);
                    } else {
                        showUsers();
                    }
                }
            }
        }
    }

    /**
     * Records the swipe row first so initViews and the dialogs below can slide it back. A user
     * found in any local group's admin list gets an information dialog that lists those groups and
     * offers only OK; every other user gets the delete confirmation.
     */
    private void confirmDeleteUser(final UserInfo user, final SwipeListViewActionListener swipe) {
        swipeMenu = swipe;
        // Groups are found by matching the user's id as text anywhere in ADMIN_LIST. Single quotes
        // in the id are doubled so the id stays inside the SQL string literal.
        List<GroupInfo> list = DatabaseManager.getInstance().query(GroupInfo.class,
                "ADMIN_LIST LIKE '%" + String.valueOf(user.getId()).replace("'", "''") + "%'");
        if (!list.isEmpty()) {
            // Lower-casing with Locale.US makes the order ignore letter case and keeps it
            // independent of the device's default locale.
            Collections.sort(list, new Comparator<GroupInfo>() {
                @Override
                public int compare(GroupInfo g1, GroupInfo g2) {
                    return g1.groupName.toLowerCase(Locale.US).compareTo(g2.groupName.toLowerCase(Locale.US));
                }
            });
            AppDialog.Builder dialogBuilder = new AppDialog.Builder(getActivity());
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.user_delete_prompt, null);
            TextView textView = (TextView) view.findViewById(R.id.user_delete_title);
            TextView tv = (TextView) view.findViewById(R.id.user_delete_show_admin_groups);
            textView.setText(Html.fromHtml(String.format(getString(R.string.admin_delete_user_group_admin_header_msg), user.getFullName())));
            SpannableStringBuilder spannableString = new SpannableStringBuilder();
            StringBuilder builder = new StringBuilder();
            builder.append("<ul>");
            // At most four names become bullets. Example: with 6 groups, four bullets are followed
            // by the plus_n_more text formatted with 2, and tapping it opens the full sorted list
            // through GroupsClickableSpan.
            for (int i = 0; i < list.size() && i < 4; i++) {
                builder.append("<li>");
                builder.append(list.get(i).groupName);
                builder.append("</li>");
            }
            builder.append("</ul>");
            spannableString.append(UiUtils.htmlToBulletedText(builder.toString(), Color.parseColor("#676E75")));

            if (list.size() > 4) {
                String textToShow = String.format(BaseApplication.getAppContext().getString(R.string.plus_n_more), list.size() - 4);
                SpannableString plusMoreSpannable = new SpannableString(textToShow);
                int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
                plusMoreSpannable.setSpan(foregroundColorSpan, 0, plusMoreSpannable.length(), 0);
                ClickableSpan clickableSpan = new GroupsClickableSpan(UserListFragment.this, list);
                plusMoreSpannable.setSpan(clickableSpan, 0, plusMoreSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.append(",").append("\n").append("\n").append(plusMoreSpannable);
            }
            tv.setText(spannableString, TextView.BufferType.SPANNABLE);
            // LinkMovementMethod is what lets the ClickableSpan receive taps inside the TextView.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            dialogBuilder.setTitle(R.string.admin_delete_user_header);
            dialogBuilder.setView(view);
            dialogBuilder.setCancelable(false);
            // The only button closes the prompt and rolls back the swipe row, if there is one.
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if (swipe != null) {
                        swipe.showRightCancelAnimation();
                        swipeMenu = null;
                    }
                }
            });
            // Stored so cleanupDialogs can dismiss it.
            alertDialog = dialogBuilder.create();
        } else {
            // Any dialog AppNavigator is showing is closed first. OK hands the request to
            // DeleteUserClickListener, and Cancel slides the swipe row back.
            AppNavigator.getInstance().dismissDialog();
            AppNavigator.getInstance().showConfirmDialog(R.string.admin_delete_user_header,
                    R.string.admin_delete_user_msg,
                    R.string.ok, new DeleteUserClickListener(this, swipe, user),
                    R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (swipe != null) {
                                swipe.showRightCancelAnimation();
                                swipeMenu = null;
                            }
                        }
                    }, false);
        }
    }

    /**
     * A failed first page (offset 0) replaces the search area when the query is non-blank, and the
     * whole data container otherwise. A failed later page only changes the footer, and only while
     * its message is visible: it shows an error text, hides the spinner and becomes tap-to-retry.
     */
    private void showLoadError(int offset, String query, String msg) {
        if (offset == 0) {
            if (!Utils.isBlankString(query)) {
                userListView.setVisibility(View.GONE);
                searchNoDataLayout.showErrorText(msg);
                searchNoDataLayout.setVisibility(View.VISIBLE);
            } else {
                dataContainer.setVisibility(View.GONE);
                noDataLayout.showErrorText(msg);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        } else if (loadingMessage.getVisibility() == View.VISIBLE) {
            loadingMessage.setText(R.string.compare_loading_error);
            loadingProgressBar.setVisibility(View.GONE);

            loadingView.setOnClickListener(retryClickListener);
        }
    }

    /**
     * Closes every open popup and dialog, then reports that the feature is off. After OK, the
     * screen is left for home or landing when USERS_VIEW is gone; otherwise initViews re-applies
     * the remaining permissions.
     */
    private void onFeatureDisabled() {
        cleanupDialogs();
        AppNavigator.getInstance().showDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Leave the screen if viewing users is no longer allowed
                if (!SettingsCache.getInstance().getBoolean("USERS_VIEW", false)) {
                    if (AdminViewUtils.hasAdminFeatures()) {
                        AppNavigator.getInstance().navigateToHome();
                    } else {
                        AppNavigator.getInstance().navigateToLanding();
                    }
                } else {
                    initViews();
                }
            }
        });
    }

    /**
     * Dismisses each dialog and nulls its reference so a later call skips it, then asks
     * AppNavigator to close its own dialog too.
     */
    private void cleanupDialogs() {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        AppNavigator.getInstance().dismissDialog();
    }

    /**
     * Draws the active list only when no request is still pending, so a redraw never shows a
     * half-finished load.
     */
    private void showUsers() {
        if (pendingLoads > 0) {
            return;
        }

        loadingView.setVisibility(View.GONE);
        if (searchQuery == null) {
            usersCountText.setText(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.user_count_text, totalUserCount, totalUserCount));
            userAdapter.setItems(users);

            // An empty unfiltered list keeps the data container hidden when the no-data layout is
            // already visible, such as after a load error, so that layout stays on screen.
            if (users.isEmpty() && noDataLayout.getVisibility() == View.VISIBLE) {
                dataContainer.setVisibility(View.GONE);
            } else {
                searchNoDataLayout.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.GONE);
                dataContainer.setVisibility(View.VISIBLE);
                userListView.setVisibility(View.VISIBLE);
            }
        } else {
            usersCountText.setText(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.user_count_text, totalSearchCount, totalSearchCount));
            userAdapter.setItems(searchResults);
            // An empty search result shows the empty-search message in place of the list.
            if (searchResults.isEmpty()) {
                userListView.setVisibility(View.GONE);
                searchNoDataLayout.restoreEmptyState(true);
                searchNoDataLayout.setMessage(R.string.admin_user_list_empty_search);
                searchNoDataLayout.setVisibility(View.VISIBLE);
            } else {
                userListView.setVisibility(View.VISIBLE);
                searchNoDataLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void initViews() {
        if (!SettingsCache.getInstance().getBoolean("USERS_CREATE", false)) {
            createButton.setVisibility(View.GONE);
        } else {
            createButton.setVisibility(View.VISIBLE);
        }

        if (hasEditPermission != SettingsCache.getInstance().getBoolean("USERS_EDIT", false) ||
                hasDeactivatePermission != SettingsCache.getInstance().getBoolean("USERS_DEACTIVATE", false)) {
            // A change in the delete permission closes every dialog and slides back any pending
            // swipe, so no prompt opened under the old permission stays open. A change only in
            // edit permission just closes the row popup, whose entries depend on it.
            if (hasDeactivatePermission != SettingsCache.getInstance().getBoolean("USERS_DEACTIVATE", false)) {
                cleanupDialogs();
                if (swipeMenu != null) {
                    swipeMenu.showRightCancelAnimation();
                    swipeMenu = null;
                }
            } else if (popupMenu != null) {
                popupMenu.dismiss();
                popupMenu = null;
            }

            hasDeactivatePermission = SettingsCache.getInstance().getBoolean("USERS_DEACTIVATE", false);
            hasEditPermission = SettingsCache.getInstance().getBoolean("USERS_EDIT", false);

            if (userAdapter != null) {
                userAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public String getScreenName() {
        return "UserListFragment";
    }

    @Override
    public String getModuleName() {
        return "Admin";
    }

    @Override
    public void onClass(Class clazz) {
        if (!SettingsCache.getInstance().getBoolean("USERS_VIEW", false)) {
            onFeatureDisabled();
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
     * Debounces search. While lastSearchTime is 0, blank text is ignored. Each handled change
     * cancels the pending runnable; blank text runs at once and returns to the unfiltered list,
     * and other text runs 800 ms after the last change. Example: typing "a" and then "b" within
     * 800 ms cancels the "a" search, so only "ab" is sent.
     */
    @Override
    public void afterTextChanged(final Editable s) {
        if (lastSearchTime != 0 || !Utils.isBlankString(s.toString())) {
            lastSearchTime = System.currentTimeMillis();

            if (searchRunnable != null) {
                handler.removeCallbacks(searchRunnable);
            }

            searchRunnable = new Runnable() {
                @Override
                public void run() {
                    // Clearing returns to unfiltered mode with both lists emptied, so
                    // loadUsers(true) starts again at offset 0.
                    if (s == null || Utils.isBlankString(s.toString())) {
                        searchQuery = null;
                        users.clear();
                        userAdapter.setItems(users);

                        searchResults.clear();
                        loadUsers(true);
                    } else {
                        // clear the results and show we are waiting
                        totalSearchCount = 0;
                        searchResults.clear();
                        userAdapter.setItems(searchResults);
                        // The query is set before loadUsers so the request carries the new text
                        // and takes its offset from the emptied searchResults, which is 0.
                        searchQuery = s.toString();
                        loadUsers(true);
                    }
                }
            };

            if (Utils.isBlankString(s.toString())) {
                handler.post(searchRunnable);
            } else {
                handler.postDelayed(searchRunnable, 800);
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // Only a reconnect matters here: it re-runs ensureGroupsLoaded so loading continues once
        // the network is back.
        if (connected) {
            ensureGroupsLoaded();
        }
    }

    /**
     * Requests the next 50 users for the active mode, starting at the size of the list being
     * filled. A plain call is dropped while another request is pending. newSearch bypasses that
     * check so a new query is not blocked by an older request, and userListTask later marks the
     * older reply as stale.
     */
    public void loadUsers(boolean newSearch) {
        if (pendingLoads > 0 && !newSearch) {
            return;
        }

        // load users
        int offset = searchQuery == null ? users.size() : searchResults.size();
        // Counted before any view or network check so both the offline return and the reply
        // callback can decrement it. Example: with 50 users held, offset is 50 and the request
        // asks for rows 50 to 99.
        pendingLoads++;

        // Three loading states: a new or still-empty search shows the loader in the search area, a
        // first unfiltered page fills the screen with the no-data loader, and a further page at
        // the list end shows the footer spinner.
        if (newSearch || (searchQuery != null && searchResults.isEmpty())) {
            dataContainer.setVisibility(View.VISIBLE);
            userListView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.GONE);
            searchNoDataLayout.showLoading(R.string.admin_user_list_search_loading);
            searchNoDataLayout.setVisibility(View.VISIBLE);
        } else if (searchQuery == null && users.isEmpty()) {
            dataContainer.setVisibility(View.GONE);
            searchNoDataLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
            noDataLayout.setLoading(R.string.admin_users_loading_msg, true);
        } else if (atListEnd) {
            loadingView.setOnClickListener(null);
            loadingView.setVisibility(View.VISIBLE);
            loadingProgressBar.setVisibility(View.VISIBLE);
            loadingMessage.setText(R.string.admin_users_loading_msg);

            // After 200 ms the list scrolls to offset - 1, the last row held before this request.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    userListView.smoothScrollToPosition(offset - 1);
                }
            }, 200);
        }

        // Offline, the failure is shown through a toast and showLoadError, and the pending count
        // is undone because no reply will come.
        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.TOAST_LONG);
            showLoadError(offset, searchQuery, getString(R.string.no_network_msg));
            pendingLoads--;
            return;
        }

        // A one-element array lets the callback compare its own task with userListTask, which each
        // newer call reassigns.
        final FleetUserListCommTask[] task = new FleetUserListCommTask[1];
        task[0] = new FleetUserListCommTask(offset, 50, UserInfo.UserScope.USER, searchQuery, new CommunicationHandler() {
            @Override
            public void handleMessage(Message message) {
                pendingLoads--;

                switch (message.what) {
                    case 0:
                        showLoadError(offset, searchQuery, Utils.getErrorFromMessage(message));
                        break;
                    case 1:
                        // A reply from an older request is discarded. showUsers only redraws once
                        // pendingLoads is back to zero.
                        if (task[0] != userListTask) {
                            showUsers();
                            break;
                        }
                        int totalFleetsCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
                        int fleetsFetchedCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1);

                        FileLogger.debug(TAG, "loadUsers success groups totalCount " + totalFleetsCount + ", fetchedCount " + fleetsFetchedCount);

                        //wait for all fleet fetched
                        if (totalFleetsCount == -1 || totalFleetsCount > fleetsFetchedCount) {
                            // Returning here drops this page. ensureGroupsLoaded fetches the
                            // groups and then calls loadUsers again, which starts from the same
                            // offset because users is unchanged.
                            ensureGroupsLoaded();
                            return;
                        }

                        // Unfiltered pages are appended, and the server total replaces
                        // totalUserCount.
                        if (searchQuery == null) {
                            totalUserCount = userListTask.getTotalCount();
                            final List userList = userListTask.getUserList();

                            if (userList != null && !userList.isEmpty()) {
                                users.addAll(userList);
                            }

                            showUsers();

                            // Scroll to the load point
                            if (offset > 0 && userList != null && !userList.isEmpty() && atListEnd) {
                                // After a further page at the list end, the list scrolls to the
                                // first new row. Example: 50 held rows plus a page of 50 scrolls
                                // to position 50.
                                userListView.smoothScrollToPosition(users.size() - userList.size());
                            }
                        } else {
                            totalSearchCount = userListTask.getTotalCount();
                            // A first search page replaces whatever an earlier reply left in
                            // searchResults.
                            if (offset == 0) {
                                searchResults.clear();
                            }

                            final List userList = userListTask.getUserList();
                            if (userList != null && !userList.isEmpty()) {
                                searchResults.addAll(userList);
                            }

                            showUsers();

                            if (offset > 0 && userList != null && !userList.isEmpty() && atListEnd) {
                                userListView.smoothScrollToPosition(searchResults.size() - userList.size());
                            }
                        }
                        break;
                }
            }
        });
        // Registered as the latest request before it is enqueued, so replies from earlier tasks
        // count as stale.
        userListTask = task[0];

        CommunicationService.getInstance().enqueue(userListTask);
    }

    @Override
    public void onClick(View v) {
        // Only the create button is routed to this listener.
        if (v.getId() == R.id.user_list_btn_create) {
            AppNavigator.getInstance().navigateTo(new CreateUserEntryFragment());
        }
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.admin_users_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Baseline for the change detection in initViews.
        hasDeactivatePermission = SettingsCache.getInstance().getBoolean("USERS_DEACTIVATE", false);
        hasEditPermission = SettingsCache.getInstance().getBoolean("USERS_EDIT", false);

        // Another screen can post "refreshListRequestKey" with isRefreshList. Emptying both lists
        // makes the next ensureGroupsLoaded reload from offset 0.
        getParentFragmentManager().setFragmentResultListener("refreshListRequestKey", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle bundle) {
                boolean isRefreshList = bundle.getBoolean("isRefreshList");
                FileLogger.debug(TAG, "onFragmentResult isRefreshList " + isRefreshList);
                if (isRefreshList) {
                    users.clear();
                    searchResults.clear();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a new view, blank search changes are ignored until the box is used again, and no
        // swipe is pending.
        lastSearchTime = 0;
        swipeMenu = null;

        final View view = inflater.inflate(R.layout.fragment_user_list, container, false);

        noDataLayout = (EmptyDataLayout) view.findViewById(R.id.user_list_no_data_view);
        noDataLayout.setup(R.drawable.nodata_ic_err, R.string.users_no_data_msg);
        dataContainer = view.findViewById(R.id.user_list_data_container);
        searchNoDataLayout = (EmptyDataLayout) view.findViewById(R.id.user_list_search_no_data_view);
        searchNoDataLayout.setup(R.drawable.nodata_ic_err, R.string.admin_user_list_empty_search);

        userListView = (ListView) view.findViewById(R.id.user_list_view);
        userListView.setOnScrollListener(this);

        loadingView = view.findViewById(R.id.user_list_loading_view);
        loadingProgressBar = (ProgressBar) view.findViewById(R.id.user_list_loading_progress_bar);
        loadingMessage = (TextView) view.findViewById(R.id.user_list_loading_msg);
        usersCountText = (TextView) view.findViewById(R.id.user_list_users_count);
        createButton = (TextView) view.findViewById(R.id.user_list_btn_create);

        // The adapter starts on users; showUsers switches it to searchResults when a query is
        // active.
        userAdapter = new UserAdapter();
        userAdapter.setItems(users);
        userListView.setAdapter(userAdapter);

        // The previous view's text is read from the old field before that field is replaced, which
        // carries the search across view recreation.
        String lastSearchText = null;
        if (searchEditText != null) {
            lastSearchText = searchEditText.getText().toString();
        }

        final TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.user_list_search_input_layout);
        textInputLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing with the end icon marks the box as used, so afterTextChanged handles
                // the blank text and resets the search even if nothing was typed before.
                if (lastSearchTime == 0) {
                    lastSearchTime = 1;
                }
                searchEditText.setText("");
            }
        });
        searchEditText = (EditText) view.findViewById(R.id.user_list_search_edit_text);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search key only hides the keyboard; the search itself is driven by
                // the text watcher.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AppNavigator.getInstance().hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        // The old text is restored before the watcher is attached, so restoring it starts no new
        // search.
        searchEditText.setText(lastSearchText);
        createButton.setOnClickListener(this);
        searchEditText.addTextChangedListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Popups and dialogs opened over the old view are closed with it.
        cleanupDialogs();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the listener registrations made in onResume.
        ConnectivityReceiver.getInstance().removeListener(this);
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so an end-of-list state from before the pause cannot trigger paging until
        // onScroll recomputes it.
        atListEnd = false;

        initViews();
        ensureGroupsLoaded();

        ConnectivityReceiver.getInstance().addListener(this);
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scroll events that arrive while the fragment is not resumed are ignored.
        if (!isResumed()) {
            return;
        }

        listItemCount = totalItemCount;
        // The list counts as at its end when the last row is visible and the list cannot scroll
        // further down. Example: 50 items, first visible 42 and 8 visible gives 42 + 8 = 50.
        atListEnd = totalItemCount != 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && !userListView.canScrollList(1);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && atListEnd) {
            // && binds tighter than ||, so this reads as unfiltered and fully loaded, or searching
            // and fully loaded; either case hides the footer. Otherwise a page is requested when
            // totalUserCount exceeds listItemCount and no request is pending.
            if (searchQuery == null && users.size() == totalUserCount || searchQuery != null && searchResults.size() == totalSearchCount) {
                loadingView.setVisibility(View.GONE);
            } else if (totalUserCount > listItemCount && pendingLoads == 0) {
                loadUsers(false);
            }
        }
    }
}
