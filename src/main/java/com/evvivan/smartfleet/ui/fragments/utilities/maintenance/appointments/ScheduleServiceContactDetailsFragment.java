/*
 * Collects the contact details for one step of a service appointment request and then submits the
 * request. It reads a shared ScheduleServiceBean from the arguments in onCreate. initViews, called
 * from onCreateView, fills the primary contact either from the current user or from values already
 * in the bean. For admin user types it also shows the paired driver, fetching them once from the
 * server through GetCurrentPairedDriverCommTask. The radio group, pick-up picker and comments
 * field keep their choices in fields so that a rebuilt view can restore them. The Next button
 * validates the bean, writes the preference text and comments into it, and queues
 * ScheduleServiceAppointmentCommTask, whose handler opens the success screen. onResume registers
 * the fragment as a CommunicationService callback and onPause removes it.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.GetCurrentPairedDriverCommTask;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.ScheduleServiceAppointmentCommTask;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.widget.StepBar;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Fragment displaying the contact details for a schedule service appointment.
 */
public class ScheduleServiceContactDetailsFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback
{

    //Views for primary contact information
    private TextView myNameText;
    private TextView myEmailText;
    private TextView myPhoneText;

    //Views for driver information
    private View driverDetailsLayout;
    private TextView driverNameText;
    private TextView driverEmailText;
    private TextView driverPhoneText;

    private RadioGroup dropOffRadioGroup;
    private TextView pickUpPrefText;
    private EditText commentsInput;
    private TextView commentsCountText;

    //Scroll view for the layout
    private ScrollView scrollView;

    /**
     * Set from the arguments in onCreate and changed by initViews, copyDriverDetails and the Next
     * handler. The same instance is put into the Bundle for the edit screen, so edits made there
     * show up when initViews runs again.
     */
    private ScheduleServiceBean serviceBean;
    /**
     * View id of the checked radio button, or -1 when nothing is checked. The checked-change
     * listener sets it, and initViews and the Next handler read it.
     */
    private int dropPrefId = -1;
    /**
     * Position in pickUpOptions of the chosen pick-up time, or -1 when none has been picked. The
     * picker's selection listener sets it.
     */
    private int pickUpPrefIndex = -1;
    /**
     * Set to false in onCreate and to true only after a successful driver fetch. Later calls to
     * initViews then reuse associatedDriver instead of requesting it again.
     */
    private boolean driverInfoLoaded;

    /**
     * Fixed-size list built from a string array resource, so its items are cast to String or
     * CharSequence where they are used.
     */
    private List pickUpOptions;
    private BottomSheetPicker pickerDialog;

    /**
     * Used only to post the delayed scroll after the comments text changes.
     */
    private final Handler handler = new Handler();
    private GetCurrentPairedDriverCommTask driverInfoCommTask;
    private GetCurrentPairedDriverCommTask.AssociatedDriver associatedDriver;
    private ScheduleServiceAppointmentCommTask appointmentCommTask;

    /**
     * Shows the paired driver's details and copies them into the service bean.
     */
    private void copyDriverDetails()
    {
        // Nothing has been fetched yet, so the driver views and the bean are left as they are.
        if(associatedDriver == null)
        {
            return;
        }

        driverNameText.setText(associatedDriver.getFullName());
        driverEmailText.setText(associatedDriver.getEmail());
        driverPhoneText.setText(associatedDriver.getPrimaryContactNumber());

        // The bean keeps first and last names separately, even though the view shows the full
        // name.
        serviceBean.setDriverFirstName(associatedDriver.getFirstName());
        serviceBean.setDriverLastName(associatedDriver.getLastName());
        serviceBean.setDriverEmail(associatedDriver.getEmail());
        serviceBean.setDriverPhoneNumber(associatedDriver.getPrimaryContactNumber());
    }

    /**
     * Updates the comment count display.
     *
     * @param lengthLeft number of characters left.
     */
    private void updateCommentCount(int lengthLeft)
    {
        // The count turns red once 30 or fewer characters remain. For example, 470 typed
        // characters leave 30 and show red, while 469 leave 31 and show the dark colour.
        if(lengthLeft <= 30)
        {
            commentsCountText.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.btn_color_ripple_red));
        }
        else
        {
            commentsCountText.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_dark));
        }

        commentsCountText.setText(String.valueOf(lengthLeft));
    }

    /**
     * Method to initialize all the views.
     */
    @Override
    public void initViews()
    {
        // Runs each time onCreateView builds the view, so each branch must work both on first
        // entry and when coming back from the edit screen.
        UserType userType = UserManager.getUserType();

        //Populate the current user information if no contact name has been set.
        if(AppUtils.isBlankString(serviceBean.getFullName()))
        {
            // On first entry the bean has no name, so the current user's record fills both the
            // views and the bean. Later entries take the else branch and show what is in the bean.
            UserRecord userRec = UserManager.getCurrentUser();

            myNameText.setText(userRec.getFullName());
            myEmailText.setText(userRec.email);
            myPhoneText.setText(userRec.primaryContactNumber);

            serviceBean.setFirstName(userRec.firstName);
            serviceBean.setLastName(userRec.lastName);
            serviceBean.setEmail(userRec.email);
            serviceBean.setCellPhone(userRec.primaryContactNumber);
        }
        else
        {
            myNameText.setText(serviceBean.getFullName());
            myEmailText.setText(serviceBean.getEmail());
            myPhoneText.setText(serviceBean.getCellPhone());
        }

        //Check user type.
        if(userType == UserType.ADMIN || userType == UserType.WEB_ADMIN)//If admin show the driver details.
        {
            //Make the driver details view visible if the current user is of type admin
            driverDetailsLayout.setVisibility(View.VISIBLE);

            //Check if driver information has been provided.
            if(AppUtils.isBlankString(serviceBean.getDriverName()))
            {
                // Fetch only when no earlier request has succeeded. A failed fetch leaves the flag
                // false, so the next initViews tries again.
                if(!driverInfoLoaded)
                {
                    // The progress message stays up until the handler below dismisses it, on
                    // success or failure.
                    AppNavigator.getInstance().showProgressMessage("Fetching paired driver. Please wait");

                    //Requesting driver information from the server.
                    driverInfoCommTask = new GetCurrentPairedDriverCommTask(serviceBean.getVehicleId(), new CommunicationHandler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);

                            AppNavigator.getInstance().dismissProgress();
                            // what 0 means failure and 1 means success. Any other value only
                            // dismisses the progress.
                            switch(msg.what)
                            {
                                case 0://Failure
                                    // A failure while the network is up shows nothing and stays on
                                    // this screen. With no network, an alert appears and pressing
                                    // OK leaves the screen.
                                    if(!NetworkUtils.isNetworkAvailable())
                                    {
                                        AppNavigator.getInstance().showAlert(R.string.error, R.string.ss_no_network_msg, R.string.ok, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                AppNavigator.getInstance().goBack();
                                            }
                                        });
                                    }
                                    break;
                                case 1://Success.
                                    // The result is read from the task's field, so it is only
                                    // available once the task reports success.
                                    associatedDriver = driverInfoCommTask.getAssociatedDriver();
                                    copyDriverDetails();
                                    driverInfoLoaded = true;
                                    break;
                            }
                        }
                    });

                    // Queued on the shared service. The handler above runs when the task finishes.
                    CommunicationService.getInstance().addTask(driverInfoCommTask);
                }
                else //Use the loaded driver info.
                {
                    // Reuses the cached associatedDriver. copyDriverDetails does nothing if it is
                    // null.
                    copyDriverDetails();
                }
            }
            else //Use the driver information that the user has provided.
            {
                // A non-blank driver name means the bean already holds driver data, either copied
                // from the fetch or entered on the edit screen, so that data is shown as it is.
                driverNameText.setText(serviceBean.getDriverName());
                driverEmailText.setText(serviceBean.getDriverEmail());
                driverPhoneText.setText(serviceBean.getDriverPhoneNumber());
            }
        }
        else //Hide the driver details view.
        {
            // Non-admin users never see or fetch the driver section. For DRIVER users the Next
            // handler copies their own contact details into the driver fields.
            driverDetailsLayout.setVisibility(View.GONE);
        }

        //Set the drop off preference.
        if(dropPrefId != -1)
        {
            // Checking the button fires the checked-change listener from onCreateView, which
            // stores the id again and sets the visibility of the pick-up text.
            dropOffRadioGroup.check(dropPrefId);
        }

        // A pick-up time applies only to the drop-off option. Any other choice hides the pick-up
        // text.
        if(dropPrefId == R.id.ss_drop_pref_drop_off)
        {
            pickUpPrefText.setVisibility(View.VISIBLE);

            //Set the pickup preference if the drop off preference is also selected.
            if(pickUpPrefIndex >= 0)
            {
                // Restores the text of the previously picked option from its saved position.
                pickUpPrefText.setText((CharSequence) pickUpOptions.get(pickUpPrefIndex));
            }
        }
        else
        {
            pickUpPrefText.setVisibility(View.GONE);
        }

        // Restores comments that onPause saved when the view was torn down.
        if(!AppUtils.isBlankString(serviceBean.getComments()))
        {
            commentsInput.setText(serviceBean.getComments());
        }

        // The limit is 500 characters. For example, 120 existing characters show 380 remaining and
        // the dark colour.
        updateCommentCount(500 - commentsInput.getText().toString().length());
    }

    @Override
    public String getFragmentTag() {
        return "ScheduleServiceContactDetailsFragment";
    }

    @Override
    public String getServiceName() {
        return "ScheduleService";
    }

    @Override
    public void onClass(Class value)
    {
        // Called with null from onResume so that the maintenance helper is initialized before this
        // screen is used. The argument is not read.
        if(!MaintenanceAccessHelper.isInitialized())
        {
            MaintenanceAccessHelper.initialize();
        }
    }

    @Override
    public void onClick(View view) {
        // Both edit buttons open the same screen with the shared bean. IS_PRIMARY_CONTACT selects
        // whether the user's own details or the driver's are edited.
        if(view.getId() == R.id.ss_my_contact_edit_btn) //Changing phone and email for current user.
        {
            ScheduleServiceContactEditFragment fragment = new ScheduleServiceContactEditFragment();

            Bundle bundle = new Bundle();
            bundle.putSerializable("SERVICE_ENTRY_USER_DATA", serviceBean);
            bundle.putBoolean("IS_PRIMARY_CONTACT", true);
            fragment.setArguments(bundle);

            AppNavigator.getInstance().openFragment(fragment);
        }
        else if(view.getId() == R.id.ss_contact_driver_edit_btn) //Changing phone and email for driver.
        {
            ScheduleServiceContactEditFragment fragment = new ScheduleServiceContactEditFragment();

            Bundle bundle = new Bundle();
            bundle.putSerializable("SERVICE_ENTRY_USER_DATA", serviceBean);
            bundle.putBoolean("IS_PRIMARY_CONTACT", false);
            fragment.setArguments(bundle);

            AppNavigator.getInstance().openFragment(fragment);
        }
        else if(view.getId() == R.id.ss_contact_my_details_info_btn)
        {
            AppNavigator.getInstance().showInfoDialog(R.string.ss_my_contact_info_title, R.string.ss_my_contact_info_text);
        }
        else if(view.getId() == R.id.ss_contact_driver_details_info_btn)
        {
            AppNavigator.getInstance().showInfoDialog(R.string.ss_driver_contact_info_title, R.string.ss_driver_contact_info_text);
        }
        else if(view.getId() == R.id.ss_pick_up_vehicle_time_pref)
        {
            // The picker is given a default item only when the saved position lies inside the
            // options list. Otherwise it opens with null selected.
            String defaultText = null;
            if(pickUpPrefIndex >=0 && pickUpPrefIndex < pickUpOptions.size())
            {
                defaultText = (String) pickUpOptions.get(pickUpPrefIndex);
            }

            pickerDialog = BottomSheetPicker.newBuilder(view.getContext())
                    .setTitle(R.string.ss_pick_up_pref_label)
                    .setItems(pickUpOptions)
                    .setGravity(17)
                    .setSelectedItem(defaultText)
                    .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                        @Override
                        public void onSelected(List selections)
                        {
                            if(selections != null && !selections.isEmpty())
                            {
                                // Maps the chosen text back to its position so that initViews can
                                // restore it later.
                                pickUpPrefIndex = pickUpOptions.indexOf(selections.get(0));
                                pickUpPrefText.setText((CharSequence) pickUpOptions.get(pickUpPrefIndex));
                            }
                        }
                    }).show();
        }
        else if(view.getId() == R.id.ss_contact_details_next_btn)
        {
            // Checks run in the order name, email, phone. The first blank field gets an error and
            // focus, and nothing is sent.
            if(AppUtils.isBlankString(serviceBean.getFullName()))
            {
                myNameText.setError(getString(R.string.ss_contact_error_empty_name));
                myNameText.requestFocus();
                return;
            }

            if(AppUtils.isBlankString(serviceBean.getEmail()))
            {
                myEmailText.setError(getString(R.string.ss_contact_error_empty_email));
                myEmailText.requestFocus();
                return;
            }

            if(AppUtils.isBlankString(serviceBean.getCellPhone()))
            {
                myPhoneText.setError(getString(R.string.ss_contact_error_empty_phone));
                myPhoneText.requestFocus();
                return;
            }

            // Maps the checked radio id to a label resource. Any other id, including -1, keeps the
            // "none" text.
            int resId = -1;
            String dropPref = getString(R.string.ss_drop_pref_none);

            switch(dropPrefId)
            {
                case R.id.ss_drop_pref_drop_off:
                    resId = R.string.ss_drop_pref_drop_off;
                    break;
                case R.id.ss_drop_pref_wait_in_store:
                    resId = R.string.ss_drop_pref_wait_in_store;
                    break;
            }

            if(resId != -1)
            {
                dropPref = getString(resId);
            }

            // Builds text such as "label: drop-off text, pick-up label: time". The pick-up part is
            // added only when drop-off is checked.
            StringBuilder dropOffPref = new StringBuilder(getString(R.string.ss_drop_off_pref_label));
            dropOffPref.append(": ");
            dropOffPref.append(dropPref);

            if(dropPrefId == R.id.ss_drop_pref_drop_off)
            {
                // A blank pick-up text sends the "none" pick-up string instead of an empty value.
                String pickUpTime = AppUtils.isBlankString(pickUpPrefText.getText().toString()) ? getString(R.string.ss_pickup_pref_none) :
                        pickUpPrefText.getText().toString().trim();

                dropOffPref.append(", ");
                dropOffPref.append(getString(R.string.ss_pick_up_pref_label));
                dropOffPref.append(": ");
                dropOffPref.append(pickUpTime);
            }

            serviceBean.setPreferenceForCarDropOff(dropOffPref.toString());
            // Stored trimmed here, while onPause stores the text untrimmed.
            serviceBean.setComments(commentsInput.getText().toString().trim());

            //Driver information is set from the primary contact information if the current user is a driver.
            if (UserManager.getUserType() == UserType.DRIVER)
            {
                serviceBean.setDriverFirstName(serviceBean.getFirstName());
                serviceBean.setDriverLastName(serviceBean.getLastName());
                serviceBean.setDriverEmail(serviceBean.getEmail());
                serviceBean.setDriverPhoneNumber(serviceBean.getCellPhone());
            }

            // If phone number has +1- prefix strip it out
            if(serviceBean.getCellPhone().startsWith("+1-")){
            	serviceBean.setCellPhone(serviceBean.getCellPhone().substring((serviceBean.getCellPhone().indexOf('-')) + 1));
            }
            // Blocks the screen until the appointment handler dismisses it.
            AppNavigator.getInstance().showProgressDialog(R.string.ss_appointment_request_progress);

            appointmentCommTask = new ScheduleServiceAppointmentCommTask(serviceBean, new CommunicationHandler() {
                @Override
                public void handleMessage(Message msg) {

                    AppNavigator.getInstance().dismissProgress();
                    switch (msg.what) {
                        case 0:
                            // On failure the error text is taken from the message and the user
                            // stays on this screen.
                            AppNavigator.getInstance().showErrorDialog(getString(R.string.error), AppUtils.getErrorMessage(msg));
                            break;
                        case 1:
                            ScheduleServiceSuccessFragment fragment = new ScheduleServiceSuccessFragment();

                            Bundle bundle = new Bundle();

                            // On success the success screen receives the history bean returned by
                            // the task, not the request bean.
                            bundle.putSerializable("SERVICE_ENTRY_USER_DATA", appointmentCommTask.getScheduleServiceHistoryBean());
                            fragment.setArguments(bundle);

                            AppNavigator.getInstance().openFragment(fragment);
                            break;
                    }
                }
            });

            // Submission starts only when the task is added to the service queue.
            CommunicationService.getInstance().addTask(appointmentCommTask);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            // Uses the same key that the edit and success screens use to pass beans.
            serviceBean = (ScheduleServiceBean) getArguments().getSerializable("SERVICE_ENTRY_USER_DATA");
        }

        driverInfoLoaded = false;
        // Loaded once per instance. Positions in this list are what pickUpPrefIndex refers to.
        pickUpOptions = Arrays.asList(getResources().getStringArray(R.array.ss_pickup_time_preferences));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data) {

        final View baseView = inflater.inflate(R.layout.ss_contact_details, container, false);

        //Retrieve the views.
        StepBar stepBar = (StepBar) baseView.findViewById(R.id.ss_step_bar);
        scrollView = (ScrollView) baseView.findViewById(R.id.ss_contact_details_scroll_view);

        myNameText = (TextView) baseView.findViewById(R.id.ss_contact_my_name);
        myEmailText = (TextView) baseView.findViewById(R.id.ss_contact_my_email);
        myPhoneText = (TextView) baseView.findViewById(R.id.ss_contact_my_phone);

        driverDetailsLayout = baseView.findViewById(R.id.ss_contact_driver_details_layout);
        driverNameText = (TextView) baseView.findViewById(R.id.ss_contact_driver_name);
        driverEmailText = (TextView) baseView.findViewById(R.id.ss_contact_driver_email);
        driverPhoneText = (TextView) baseView.findViewById(R.id.ss_contact_driver_phone);

        dropOffRadioGroup = (RadioGroup) baseView.findViewById(R.id.ss_drop_pref_radiogroup);
        pickUpPrefText = (TextView) baseView.findViewById(R.id.ss_pick_up_vehicle_time_pref);
        // Hidden by default. initViews or the radio listener shows it when drop-off is chosen.
        pickUpPrefText.setVisibility(View.GONE);

        commentsInput = (EditText) baseView.findViewById(R.id.ss_contact_comments);
        commentsCountText = (TextView) baseView.findViewById(R.id.ss_contact_comments_count);

        //Attach listeners for click events for views.
        baseView.findViewById(R.id.ss_my_contact_edit_btn).setOnClickListener(this);
        baseView.findViewById(R.id.ss_contact_driver_edit_btn).setOnClickListener(this);
        baseView.findViewById(R.id.ss_contact_my_details_info_btn).setOnClickListener(this);
        baseView.findViewById(R.id.ss_contact_driver_details_info_btn).setOnClickListener(this);
        baseView.findViewById(R.id.ss_contact_details_next_btn).setOnClickListener(this);

        pickUpPrefText.setOnClickListener(this);

        //Attach listener for change in selection of the drop off vehicle radio group.
        dropOffRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Saved so that initViews and the Next handler can use the choice after the view
                // is rebuilt.
                dropPrefId = checkedId;

                if(checkedId == R.id.ss_drop_pref_drop_off)
                {
                    pickUpPrefText.setVisibility(View.VISIBLE);
                }
                else
                {
                    pickUpPrefText.setVisibility(View.GONE);
                }
            }
        });

        //Attach text watcher to the comments field
        commentsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called on every edit, so the remaining count always matches the current length.
                updateCommentCount(500 - s.length());

                //Scroll the scrollview to the bottom when the comments change.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isResumed())
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 100);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Runs after every view is found and every listener is attached, so restoring the radio
        // check also runs the listener.
        initViews();
        // The six step-bar arrays are joined in order 1 to 6 into one array for the step bar.
        int[] stepBar1 = getResources().getIntArray(R.array.step_bar_1);
        int[] stepBar2 = getResources().getIntArray(R.array.step_bar_2);
        int[] stepBar3 = getResources().getIntArray(R.array.step_bar_3);
        int[] stepBar4 = getResources().getIntArray(R.array.step_bar_4);
        int[] stepBar5 = getResources().getIntArray(R.array.step_bar_5);
        int[] stepBar6 = getResources().getIntArray(R.array.step_bar_6);

        int[] fullStepBar = ArrayUtils.addAll(ArrayUtils.addAll(ArrayUtils.addAll(ArrayUtils.addAll(ArrayUtils.addAll(stepBar1, stepBar2),
                stepBar3), stepBar4), stepBar5), stepBar6);

        // The step bar is configured from the joined array built above.
        stepBar.setStepInfo(new StepBar.Info(6, 6,
                fullStepBar));

        return baseView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismisses any picker still open so it does not outlive the view it was created for.
        if(pickerDialog != null)
        {
            pickerDialog.dismiss();
            pickerDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the untrimmed comments so initViews can restore them when the view is recreated.
        serviceBean.setComments(commentsInput.getText().toString());
        // Matches the addCallback in onResume, so the fragment receives callbacks only while it is
        // resumed.
        CommunicationService.getInstance().removeCallback(this);

        if(pickerDialog != null)
        {
            // The picker is closed on pause as well, and the field is cleared so onDestroyView
            // will not dismiss it a second time.
            pickerDialog.dismiss();
            pickerDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes sure the maintenance helper is initialized on every resume, before the fragment
        // registers for callbacks.
        onClass(null);
        CommunicationService.getInstance().addCallback(this);
    }

    @Override
    protected String getScreenTitle() {
        // The title is read from app resources through the application context.
        return BaseApplication.getAppContext().getString(R.string.schedule_service_title);
    }
}
