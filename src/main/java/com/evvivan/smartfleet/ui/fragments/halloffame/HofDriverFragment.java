/*
 * Shows the hall-of-fame drivers list and lets the user ask to be put in touch with one of them.
 * The list comes in through the fragment arguments. It is bound to a list view with a
 * HofUserAdapter, or the empty view is shown instead. A row tap opens HofUserDetailsFragment when
 * that user has a testimonial. A chat tap stores selectedUser and opens a HofContactDialogs
 * contact form. The form calls back into onSubmit, which sends the details through HofVolleyTasks
 * and shows progress, then a confirmation or an error alert. The dialog controller lives only
 * between onViewCreated and onDestroyView, so the network callbacks check it for null.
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

public class HofDriverFragment extends FleetBaseFragment
        implements AdapterView.OnItemClickListener, HofContactDialogs.ContactSubmitListener {

    /**
     * Raw list of HofUser items read in onCreate; stays null when there are no arguments, and both
     * the row click and the chat click index into it by position.
     */
    private ArrayList hofDrivers;
    /**
     * Created only when the list is non-empty, and set back to null in onDestroyView, which is why
     * both network callbacks test it before use.
     */
    private HofContactDialogs selectionController;

    /**
     * User a contact request is about; must be set by a chat tap before onSubmit runs, and is read
     * again when the success response arrives.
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
        return "HofDriverFragment";
    }

    @Override
    public String getAnalyticsCategory() {
        return "HallOfFame";
    }

    /**
     * Called by HofContactDialogs with the entered details; with no network only a toast is shown
     * and the dialog stays open, so the user can submit again.
     */
    @Override
    public void onSubmit(String name, String phone, String email) {
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getContext(), getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is closed before the request starts, so only the progress overlay is on
        // screen while the request runs.
        selectionController.closeDialog();
        AppNavigator.getInstance().showProgress(getString(R.string.hof_progress_msg));
        submitRequest(name, phone, email);
    }

    /**
     * No dialog is shown once the fragment has no activity; chat taps only come from the adapter
     * built in the non-empty branch, where selectionController is also created.
     */
    private void onUserSelected() {
        if (getActivity() == null) {
            return;
        }
        selectionController.showContactDetailsDialog();
    }

    private void submitRequest(String name, String phone, String email) {
        HofVolleyTasks hofVolleyTasks = new HofVolleyTasks();
        // Argument order is selected user's id, signed-in user's id, email, name, phone, which
        // differs from the name, phone, email order of this method.
        hofVolleyTasks.sendUserDetails(selectedUser.getUserId(), UserManager.getCurrentUser().userId,
                email, name, phone, new VolleyCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        AppNavigator.getInstance().hideProgress();
                        // The view may have been destroyed while the request ran; then the
                        // progress is still hidden but no alert is raised.
                        if (selectionController == null) {
                            return;
                        }
                        selectionController.closeDialog();
                        // The alert body is the Volley error's own message, which may be null.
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
                            // The confirmation names whatever selectedUser holds when the response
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
            // A missing key leaves hofDrivers null, which onViewCreated treats like an empty list.
            hofDrivers = getArguments().getParcelableArrayList("HOF_DRIVERS_LIST");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hof_driver_frag, container, false);
    }

    @Override
    public void onDestroyView() {
        // The listener is cleared before dismissing, so the dialog no longer refers to this
        // fragment once its view is gone.
        if (selectionController != null) {
            selectionController.setListener(null);
            selectionController.dismissDialog();
            selectionController = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // open user details screen
        HofUser userToShow = (HofUser) hofDrivers.get(position);
        // selectedUser is updated even when the tapped user has no testimonial and nothing opens.
        selectedUser = userToShow;
        // Only users with a non-blank testimonial open the details page; HofUserDetailsFragment
        // receives the user under "HOF_USER".
        if (userToShow != null && !AppUtils.isBlankString(userToShow.getTestimonial())) {
            Bundle args = new Bundle();
            args.putParcelable("HOF_USER", selectedUser);
            HofUserDetailsFragment fragment = new HofUserDetailsFragment();
            fragment.setArguments(args);
            AppNavigator.getInstance().addFragment(fragment, true);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmptyDataLayout emptyDataLayout = view.findViewById(R.id.hof_driver_empty_view);
        // Default error image and message; the no-data branch below replaces both.
        emptyDataLayout.setup(R.drawable.nodata_ic_err,
                              BaseApplication.getAppContext().getString(R.string.unexpected_error_msg));
        ListView usersListView = view.findViewById(R.id.hof_drivers_list);
        // A null or empty list shows the no-data view, and no dialog controller is created.
        if (hofDrivers != null && hofDrivers.size() != 0) {

            HofUserAdapter adapter = new HofUserAdapter(new HofUserAdapter.ChatClickListener() {
                @Override
                public void onChatClick(int position) {
                    // The position comes from the adapter, which was given this same list.
                    if (hofDrivers != null && hofDrivers.size() > 0) {
                        selectedUser = (HofUser) hofDrivers.get(position);
                        onUserSelected();
                    }
                }
            });
            adapter.setUsers(hofDrivers);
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
