/*
 * Shows the hall-of-fame managers list and lets the user ask to be put in touch with a manager.
 * The list comes in through the fragment arguments and is bound to a HofUserAdapter, or the empty
 * view is shown instead. A row tap opens HofUserDetailsFragment when the manager has a
 * testimonial. A chat tap stores selectedUser and opens a HofContactDialogs form. The form's
 * onSubmit sends the details through HofVolleyTasks under a progress overlay. The dialog
 * controller exists only between onViewCreated and onDestroyView, so the network callbacks check
 * it for null.
 */
package com.evvivan.smartfleet.ui.fragments.halloffame;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.volleyTasks.HofVolleyTasks;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;

public class HofManagersFragment extends FleetBaseFragment
        implements AdapterView.OnItemClickListener, HofContactDialogs.ContactSubmitListener {

    /**
     * Raw list of HofUser items taken from the arguments in onCreate; null when there are no
     * arguments, and indexed by position from both row and chat taps.
     */
    private ArrayList hofManagers;
    /**
     * Created only for a non-empty list and set back to null in onDestroyView; callbacks test it
     * before use.
     */
    private HofContactDialogs selectionController;

    /**
     * Set only by the chat tap; submitRequest and the success callback both read it, so it must be
     * set before onSubmit.
     */
    private HofUser selectedUser;

    @Override
    public void initViews() {
    }

    @Override
    protected String getScreenTitle() {
        return null;
    }

    @Override
    public boolean isBackStackEnabled() {
        return false;
    }

    @Override
    public String getAnalyticsScreenName() {
        return "HofManagersFragment";
    }

    @Override
    public String getAnalyticsCategory() {
        return "HallOfFame";
    }

    /**
     * Invoked by HofContactDialogs; with no network only a toast is shown and the dialog stays
     * open for another try.
     */
    @Override
    public void onSubmit(String name, String phone, String email) {
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getContext(), getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        // Closing first leaves only the progress overlay on screen during the request.
        selectionController.closeDialog();
        AppNavigator.getInstance().showProgress(getString(R.string.hof_progress_msg));
        submitRequest(name, phone, email);
    }

    private void onUserSelected() {
        // Without an activity the dialog is not shown.
        if (getActivity() == null) {
            return;
        }
        selectionController.showContactDetailsDialog();
    }

    private void submitRequest(String name, String phone, String email) {
        HofVolleyTasks hofVolleyTasks = new HofVolleyTasks();
        // Parameters go as target user id, signed-in user id, email, name, phone, not in this
        // method's own name, phone, email order.
        hofVolleyTasks.sendUserDetails(selectedUser.getUserId(), UserManager.getCurrentUser().userId,
                email, name, phone, new VolleyCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        AppNavigator.getInstance().hideProgress();
                        // The view may be gone by the time the request fails; progress is hidden
                        // but no alert is shown then.
                        if (selectionController == null) {
                            return;
                        }
                        selectionController.closeDialog();
                        // The alert body is the Volley error's message, which can be null.
                        final String message = error.getMessage();
                        String title = getResources().getString(R.string.error);
                        String okButton = getResources().getString(R.string.ok);
                        AppNavigator.getInstance().showAlertDialog(title, message, okButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Object response) {
                        AppNavigator.getInstance().hideProgress();
                        if (selectionController != null) {
                            // The confirmation uses selectedUser as it stands when the response
                            // arrives.
                            selectionController.showSubmitConfirmation(selectedUser);
                        }
                    }
                });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without this key hofManagers stays null and the empty view is shown.
            hofManagers = getArguments().getParcelableArrayList("HOF_MANAGERS_LIST");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hof_manager_frag, container, false);
    }

    @Override
    public void onDestroyView() {
        if (selectionController != null) {
            // The listener is cleared before dismissing, so the dialog no longer refers to this
            // fragment once its view is gone.
            selectionController.setListener(null);
            selectionController.dismissDialog();
            selectionController = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // open user details screen
        HofUser userToShow = (HofUser) hofManagers.get(position);
        // Unlike the chat tap, this does not change selectedUser; only a non-blank testimonial
        // opens the details page, passed under "HOF_USER".
        if (userToShow != null && !AppUtils.isBlankString(userToShow.getTestimonial())) {
            Bundle args = new Bundle();
            args.putParcelable("HOF_USER", userToShow);
            HofUserDetailsFragment fragment = new HofUserDetailsFragment();
            fragment.setArguments(args);
            AppNavigator.getInstance().addFragment(fragment, true);
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmptyDataLayout emptyDataLayout = view.findViewById(R.id.hof_manager_empty_view);
        // Default error image and text; the no-data branch below replaces both.
        emptyDataLayout.setup(R.drawable.nodata_ic_err,
                              BaseApplication.getAppContext().getString(R.string.unexpected_error_msg));
        ListView usersListView = view.findViewById(R.id.hof_managers_list);
        // A null or empty list shows the no-data view and skips creating the dialog controller.
        if (hofManagers != null && !hofManagers.isEmpty()) {

            HofUserAdapter adapter = new HofUserAdapter(new HofUserAdapter.ChatClickListener() {
                @Override
                public void onChatClick(int position) {
                    // The position comes from the adapter, which was given this same list.
                    if (hofManagers != null && hofManagers.size() > 0) {
                        selectedUser = (HofUser) hofManagers.get(position);
                        onUserSelected();
                    }
                }
            });
            adapter.setUsers(hofManagers);
            usersListView.setAdapter(adapter);
            usersListView.setOnItemClickListener(this);
            emptyDataLayout.setVisibility(View.GONE);
            usersListView.setVisibility(View.VISIBLE);
            selectionController = new HofContactDialogs();
            selectionController.setListener(this);
        } else {
            emptyDataLayout.setMessage(getString(R.string.hof_no_data));
            emptyDataLayout.setVisibility(View.VISIBLE);
            emptyDataLayout.setErrorImage(R.drawable.ic_no_chat_contact);
            usersListView.setVisibility(View.GONE);
        }
    }


}
