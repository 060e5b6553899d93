/*
 * Shows a supervisor screen of timecard status categories built from cached TimeCardUser rows. On
 * view creation it requests the session user's latest shift statuses with an authenticated GET,
 * swaps the cached rows for the returned list, and then reveals the list. The fragment is its own
 * callback for that request through onResponse and onError, and the isLoading flag stops a second
 * request from starting while one is pending. Between onResume and onPause it is registered with
 * CommunicationService, and onClass decides which statuses the adapter lists. Tapping a status
 * opens a per-status user screen only if some cached user matches that status.
 */
package com.evvivan.smartfleet.ui.fragments.work.timecard.admin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.SessionManager;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.AuthJsonRequest;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.TimeCardUser;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import database.DatabaseManager;

public class SupervisorTimeCardFragment extends FleetBaseFragment implements ClassCallback,
        AdapterView.OnItemClickListener, VolleyCallback {

    /**
     * Created anew in each onCreateView; onClass sets the status codes it shows.
     */
    private TimecardStatusAdapter statusAdapter;

    private EmptyDataLayout emptyDataLayout;

    private ListView statusList;

    /**
     * Holds the last list passed to onResponse so the UI-thread runnable can read it.
     */
    private ArrayList latestShifts;

    /**
     * True from the start of a request until onResponse or onError runs; initViews skips fetching
     * while it is true.
     */
    private boolean isLoading;

    /**
     * Only ever set to true, in onCreate, so once onCreate has run on this instance it stays true.
     */
    private boolean created = false;

    /**
     * Sends the result list to callback.onResponse, or a VolleyError with a user-facing message to
     * callback.onError; cached rows change only when a well-formed list arrives.
     */
    private void fetchLatestShiftStatus(String userId, final VolleyCallback callback) {

        // With no network the error goes to the callback at once and isLoading is never set, so a
        // later initViews can retry.
        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onError(new VolleyError(BaseApplication.getContext().getString(R.string.no_network_msg)));
            return;
        }

        isLoading = true;
        final String url = CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/timecard/latest-shift-status?userId=" + userId;

        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                FileLogger.logDebug("SupervisorTimeCardFragment", "Response Received : " + response);
                try {
                    // Malformed JSON or a non-object body throws and falls to the catch below,
                    // which reports the generic error.
                    JsonObject obj = JsonParser.parseString(response).getAsJsonObject();
                    // Only a present, non-null JSON array under latestShift counts as success; a
                    // missing key, a null or any other type takes the warning branch.
                    if (obj != null && obj.has("latestShift") && !obj.get("latestShift").isJsonNull()
                            && obj.get("latestShift").isJsonArray()) {

                        Type listType = new TypeToken<ArrayList<TimeCardUser>>() {
                        }.getType();
                        ArrayList result = new Gson().fromJson(obj.get("latestShift").getAsJsonArray(), listType);
                        // Replace the cached users with the fresh list
                        DatabaseManager.getInstance().delete(TimeCardUser.class, null);

                        // Rows are stored before the callback runs, so the counts in onClass and
                        // onItemClick see the new data; an empty array clears the cache and
                        // reaches onResponse as an empty list.
                        DatabaseManager.getInstance().insertAll(result);
                        callback.onResponse(result);

                    } else {
                        FileLogger.logWarning("SupervisorTimeCardFragment", "Json seems to be incomplete.");
                        callback.onError(new VolleyError(BaseApplication.getContext().getString(R.string.unexpected_error_msg)));
                    }

                } catch (Exception e) {
                    FileLogger.logError("SupervisorTimeCardFragment", "Error parsing response", e);
                    callback.onError(new VolleyError(BaseApplication.getContext().getString(R.string.unexpected_error_msg), e));
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FileLogger.logError("SupervisorTimeCardFragment", "Error in response.", error);
                // The user sees a generic message, while the original Volley error is logged and
                // reported to analytics together with the request URL.
                callback.onError(new VolleyError(BaseApplication.getContext().getString(R.string.unexpected_error_msg)));
                AnalyticsUtils.getInstance().reportRequestError(url, error);
            }

        };

        AuthJsonRequest req = new AuthJsonRequest(Request.Method.GET, url, listener, errorListener);
        AppUtils.getInstance().addToRequestQueue(req);
    }

    /**
     * Hides the empty view and calls onClass with SyncCommTask so the statuses are recomputed from
     * the cached rows before the list is shown.
     */
    private void showStatusList() {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emptyDataLayout.resetEmptyState();
                emptyDataLayout.setVisibility(View.GONE);
                onClass(SyncCommTask.class);
                statusList.setVisibility(View.VISIBLE);

            }
        });
    }

    @Override
    public void initViews() {
        if (!isLoading) {
            fetchLatestShiftStatus(SessionManager.getInstance().userId, this);
        }
    }

    @Override
    public String getLogTag() {
        return "SupervisorTimeCardFragment";
    }

    @Override
    public String getScreenName() {
        return "AdminTimeCard";
    }

    @Override
    public void onClass(Class clazz) {
        // Any class that is not SyncCommTask or a subclass of it is ignored.
        if (!SyncCommTask.class.isAssignableFrom(clazz))
            return;
        // Status 2 is listed only when the setting allows it or some user already has last event type 2
        if (!AppSettings.getInstance().getBoolean("breaks.allowed", false)
                && DatabaseManager.getInstance().count(TimeCardUser.class, "LAST_EVENT_TYPE=2") <= 0) {
            // Example: breaks.allowed is false and no cached user has last event type 2, so the
            // list offers only statuses 1 and 4.
            statusAdapter.setStatuses(new int[]{1, 4});
        } else {
            statusAdapter.setStatuses(new int[]{1, 2, 4});
        }
    }

    @Override
    public void onError(final VolleyError error) {
        // Cleared before the activity check so a detached fragment can still start a new fetch
        // later.
        isLoading = false;
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The full-screen error is shown only when nothing is cached; otherwise the cached
                // list stays visible and the message appears as a toast.
                if (DatabaseManager.getInstance().count(TimeCardUser.class, null) == 0) {
                    emptyDataLayout.showErrorText(error.getMessage());
                    emptyDataLayout.setVisibility(View.VISIBLE);
                    statusList.setVisibility(View.GONE);
                } else {
                    AppNavigator.getInstance().showToast(error.getMessage());
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        created = true;
        isLoading = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_supervisor_timecard, container, false);

        emptyDataLayout = v.findViewById(R.id.supervisor_no_data_view);
        statusList = v.findViewById(R.id.supervisor_status_list);
        emptyDataLayout.setup(R.drawable.nodata_ic_err, R.string.timecard_supervisor_status_empty_msg);
        statusList.setOnItemClickListener(this);
        statusAdapter = new TimecardStatusAdapter();
        statusList.setAdapter(statusAdapter);

        // The cached row count decides whether the list or the loading state is shown first.
        int userCount = DatabaseManager.getInstance().count(TimeCardUser.class, null);

        // Because created is true once onCreate has run, this path starts a fetch on each view
        // creation; an empty cache also shows the loading message first.
        if (created || userCount == 0) {
            if (userCount == 0) {
                statusList.setVisibility(View.GONE);
                emptyDataLayout.setVisibility(View.VISIBLE);
                emptyDataLayout.showLoading(R.string.timecard_supervisor_status_loading_msg);
            }
            initViews();
        }
        // With cached rows the list appears right away while the refresh runs; onResponse or
        // onError updates it later.
        if (userCount > 0) {
            showStatusList();
        }

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int status = statusAdapter.getItem(position);

        int matchingUserCount = 0;
        // Statuses 1 and 3 both count users whose last event type is 1 or 3, status 2 counts type
        // 2, and any other code, such as 4, counts users whose type is none of 1, 2 or 3. Example:
        // tapping 4 when every user is at type 1 gives 0, so only a warning is logged.
        switch (status) {
            case 1:
                matchingUserCount = DatabaseManager.getInstance().count(TimeCardUser.class, "LAST_EVENT_TYPE IN (1, 3)");
                break;
            case 2:
                matchingUserCount = DatabaseManager.getInstance().count(TimeCardUser.class, "LAST_EVENT_TYPE=2");
                break;
            case 3:
                matchingUserCount = DatabaseManager.getInstance().count(TimeCardUser.class, "LAST_EVENT_TYPE IN (1, 3)");
                break;
            default:
                matchingUserCount = DatabaseManager.getInstance().count(TimeCardUser.class,
                        "LAST_EVENT_TYPE NOT IN (1, 3, 2)");
        }

        if (matchingUserCount > 0) {
            final SupervisorTimeCardUserFragment fragment = new SupervisorTimeCardUserFragment();
            Bundle b = new Bundle();
            // The chosen status code is passed to the user screen under USER_STATUS.
            b.putInt("USER_STATUS", status);
            fragment.setArguments(b);
            AppNavigator.getInstance().pushFragment(fragment);
        } else {
            FileLogger.logWarning("SupervisorTimeCardFragment", "No user for status : " + status);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so onClass is only driven by
        // CommunicationService while the fragment is resumed.
        CommunicationService.getInstance().unregisterListener(this);
    }

    @Override
    public void onResponse(Object obj) {
        isLoading = false;
        if (getActivity() == null)
            return;
        // The object is the list built in fetchLatestShiftStatus.
        latestShifts = (ArrayList) obj;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty result shows the plain empty state, not the error text that onError
                // shows.
                if (latestShifts.isEmpty()) {
                    statusList.setVisibility(View.GONE);
                    emptyDataLayout.setVisibility(View.VISIBLE);
                    emptyDataLayout.resetEmptyState();
                } else
                    showStatusList();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        CommunicationService.getInstance().registerListener(this);
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.timecard_title);
    }

    @Override
    public boolean isModal() {
        return true;
    }
}
