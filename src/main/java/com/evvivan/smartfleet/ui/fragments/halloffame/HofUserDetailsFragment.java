/*
 * Shows the details of one Hall of Fame user passed in the "HOF_USER" argument and lets the
 * signed-in user send that person their contact details. The connect button opens the contact
 * form. Its submit comes back to onSubmit, which checks the network, closes the form, shows a
 * progress dialog and sends the request. The reply opens either the confirmation or an error
 * alert. For drivers the status bar is tinted on create and reset when the view is destroyed or
 * the form is left. The dialog helper lives from onViewCreated to onDestroyView.
 */
package com.evvivan.smartfleet.ui.fragments.halloffame;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.volleyTasks.HofVolleyTasks;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.ui.widget.CircularImageView;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;

/*
  Fragment to hold the details screen for the selected user
 */
public class HofUserDetailsFragment extends FleetBaseFragment implements View.OnClickListener, HofContactDialogs.ContactSubmitListener {

    private HofUser hofUser;
    /**
     * Created in onViewCreated and set to null in onDestroyView; network callbacks use its
     * nullness to tell whether the view is still alive.
     */
    private HofContactDialogs contactDialogs;

    @Override
    protected String getScreenTitle() {
        return null;
    }

    @Override
    public void initViews() {

    }

    @Override
    public boolean isBackStackEnabled() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "HofUserDetailsFragment";
    }

    @Override
    public String getAnalyticsSection() {
        return "HallOfFame";
    }

    private void showContactDialog() {
        // Without an attached activity no dialog is shown.
        if (getActivity() == null) {
            return;
        }
        contactDialogs.showContactDetailsDialog();
    }

    @Override
    public void onSubmit(String email, String phone, String comments) {

        // When offline only a toast appears and the form stays open, so the user can retry without
        // retyping.
        if(!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getContext(), getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
            return;
        }

        // Close the dialog
        contactDialogs.closeDialog();

        // Shown before the request; both request callbacks hide it first.
        AppNavigator.getInstance().showProgressDialog(getString(R.string.hof_progress_msg));
        // Send the connect request
        sendConnectRequest(email, phone, comments);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.user_Details_back_button) {
            AppNavigator.getInstance().navigateBack();
        } else if (v.getId() == R.id.hof_user_connect) {
            showContactDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // hofUser stays null without arguments, and onViewCreated reads it unchecked, so this
            // fragment needs the HOF_USER argument.
            hofUser = getArguments().getParcelable("HOF_USER");
            // With no current activity the tint is skipped, though hofUser is already set.
            if (AppNavigator.getInstance().getCurrentActivity() == null) {
                return;
            }
            // Tint the status bar for drivers
            if (UserType.DRIVER.getId() == hofUser.getUserTypeId()) {
                AppNavigator.getInstance().getCurrentActivity().getWindow().setStatusBarColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.hof_top_bar));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.hof_user_details, container, false);
    }

    @Override
    public void onDestroyView() {
        // Reset the status bar color to theme color
        AppNavigator.getInstance().resetStatusBarColor();

        // Detaching the listener and dropping the helper means a reply arriving after this point
        // only hides the progress dialog.
        AppNavigator.getInstance().hideSoftKeyboard();
        if (contactDialogs != null) {
            contactDialogs.setListener(null);
            contactDialogs.dismissDialog();
            contactDialogs = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views from the inflated layout
        ImageView bgTop = view.findViewById(R.id.details_bg_top);
        ImageView bgBottom = view.findViewById(R.id.details_bg_bottom);
        CircularImageView person = view.findViewById(R.id.hof_users_pic);

        // Set the images based on user type
        if(hofUser.getUserTypeId() == UserType.DRIVER.getId()) {
            bgTop.setImageResource(R.drawable.hof_row_bg_green);
            bgBottom.setImageResource(R.drawable.hof_details_bottm_green);
            person.setBorderColor(ContextCompat.getColor(view.getContext(), R.color.hof_green));
        } else {
            bgTop.setImageResource(R.drawable.hof_row_bg_blue);
            bgBottom.setImageResource(R.drawable.hof_details_bottom_blue);
            person.setBorderColor(ContextCompat.getColor(view.getContext(), R.color.hof_blue));
        }

        // Load the user image
        ProfilePicUtils.displayImage(person, hofUser.getProfilePictureUrl(), R.drawable.score_ic_nopic);

        // Details
        TextViewWithCustomFont skill = view.findViewById(R.id.hof_user_skill);
        // The layout is inflated fresh for each view, so only the blank case touches visibility.
        if (Utils.isBlankString(hofUser.getTagline())) {
            skill.setVisibility(View.GONE);
        } else {
            skill.setText(hofUser.getTagline());
        }

        TextViewWithCustomFont name = view.findViewById(R.id.hof_user_name);
        if (Utils.isBlankString(hofUser.getFullName())) {
            name.setVisibility(View.GONE);
        } else {
            name.setText(hofUser.getFullName());
        }

        TextViewWithCustomFont company = view.findViewById(R.id.hof_usercompany_name);
        if (Utils.isBlankString(hofUser.getCompanyName())) {
            company.setVisibility(View.GONE);
        } else {
            company.setText(hofUser.getCompanyName());
        }

        TextViewWithCustomFont location = view.findViewById(R.id.hof_user_location);
        // Same rule as the list row: hidden only when city and state are both blank, otherwise
        // shown as "city, state".
        if (Utils.isBlankString(hofUser.getCity()) && Utils.isBlankString(hofUser.getState())) {
            location.setVisibility(View.GONE);
        } else {
            location.setText(hofUser.getCity() + ", " + hofUser.getState());
        }

        TextViewWithCustomFont testimonial = view.findViewById(R.id.hof_user_testimonial);
        if(Utils.isBlankString(hofUser.getTestimonial())) {
            testimonial.setVisibility(View.GONE);
        } else {
            testimonial.setText(hofUser.getTestimonial());
        }

        // Connect button
        TextViewWithCustomFont connect = view.findViewById(R.id.hof_user_connect);
        connect.setOnClickListener(this);

        // Set background color/border based on user type
        if(hofUser.getUserTypeId() == UserType.DRIVER.getId()) {
            connect.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.hof_curved_border_green));
        } else {
            connect.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.hof_curved_border_blue));
        }

        // Back button
        ImageView back = view.findViewById(R.id.user_Details_back_button);
        back.setOnClickListener(this);

        // Registers this fragment so a valid form submit reaches onSubmit; the helper exists
        // before any connect tap can be handled.
        contactDialogs = new HofContactDialogs();
        contactDialogs.setListener(this);
    }

    /*
        To send the HOF connect request
     */
    private void sendConnectRequest(String email, String phone, String comments) {
        HofVolleyTasks hofVolleyTasks = new HofVolleyTasks();
        // Sends the viewed user's id, the signed-in user's id, then the comments, email and phone
        // as entered in the form.
        hofVolleyTasks.sendUserDetails(hofUser.getUserId(), UserManager.getCurrentUser().userId, comments, email, phone, new VolleyCallback() {
            @Override
            public void onError(VolleyError e) {
                AppNavigator.getInstance().hideProgressDialog();
                // The view is gone, so no dialog is shown; the progress dialog was already hidden
                // above.
                if (contactDialogs == null) {
                    return;
                }
                // Close the dialog
                contactDialogs.closeDialog();
                // Show an error dialog
                AppNavigator.getInstance().showAlertDialog(getResources().getString(R.string.error), e.getMessage(), getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Object responseObj) {
                AppNavigator.getInstance().hideProgressDialog();
                // Show a confirmation dialog
                if (contactDialogs != null) {
                    // Opens the one-button confirmation naming the viewed user; the contact form
                    // was already closed in onSubmit.
                    contactDialogs.showSubmitConfirmation(hofUser);
                }
            }
        });
    }
}
