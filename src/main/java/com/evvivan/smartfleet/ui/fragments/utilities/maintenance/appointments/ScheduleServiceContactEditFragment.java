/*
 * Edits one person on a scheduled service entry: the primary contact when the IS_PRIMARY_CONTACT
 * argument is true, otherwise the driver. onCreate reads the ScheduleServiceBean and the user's
 * role, and onCreateView binds the views and prefills them through initViews. The first touch on
 * the name field loads the user list. It first asks for a server sync through UserLiteCommTask if
 * one is due, then queries the local database and attaches an autocomplete adapter. Picking a
 * suggestion fills email and phone. Save validates name, email and phone, writes them into the
 * bean and navigates back.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.UserLiteCommTask;
import com.evvivan.smartfleet.dbobjects.UserLiteRecord;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create.UserAutoCompleteAdapter;
import com.evvivan.smartfleet.ui.widget.StepBar;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFamily;
import com.evvivan.smartfleet.utility.PopupHelper;
import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class ScheduleServiceContactEditFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback {

    private final static String CLASS_NAME = "ScheduleServiceContactEditFragment";
    /**
     * Must come from the arguments, because initViews and onClick dereference it with no null
     * check; save writes the edited values back into it.
     */
    private ScheduleServiceBean serviceEntryUserData;
    /**
     * Chooses which half of the bean is read and written, which phone rule applies, and, together
     * with isAdmin, which users are offered; defaults to false.
     */
    private boolean isPrimaryContact;
    /**
     * True only for ADMIN or WEB_ADMIN roles, as set in onCreate.
     */
    private boolean isAdmin;
    /**
     * Stays null until the first database load; the touch listener uses null to decide between
     * loading and just refreshing.
     */
    private ArrayList contactList;
    private UserAutoCompleteAdapter contactAdapter;
    /**
     * Stops a second sync from being enqueued while one is running; it is cleared in the response
     * handler or right after a local-only load.
     */
    private boolean isCallInProgress;
    /**
     * Last dropdown pick. Save accepts the typed name when it equals this record's display name,
     * and copies its first and last names into the bean.
     */
    private UserLiteRecord selectedContact;

    private TextView detailsLabel;
    private AppCompatAutoCompleteTextView contactNameView;
    private ProgressBar progressBar;
    private ImageView clearButton;
    private EditText emailEdit;
    private EditText countryCodeEdit;
    private EditText phoneNumberEdit;

    /**
     * Loads suggestions at most once at a time: either asynchronously after a server sync, or
     * straight from the database when AppUtils.isSyncDue reports no sync is needed.
     */
    private void loadContactNames(){
        Logger.debug(CLASS_NAME, "loadContactNames isCallInProgress: " + isCallInProgress);
        if(!isCallInProgress){
            isCallInProgress = true;
            boolean needSync = AppUtils.isSyncDue(UserManager.getUserName(null), ApiEndpoint.USER_LITE, UserLiteRecord.class, null);
            Logger.debug(CLASS_NAME, "userLite call required : " + needSync);
            if(needSync) {
                // Show progress bar
                progressBar.setVisibility(View.VISIBLE);
                // The clear button is hidden while the spinner shows, and the handler below
                // restores both views whatever the result.
                clearButton.setVisibility(View.GONE);
                CommunicationService.getInstance().enqueue(new UserLiteCommTask(new CommunicationHandler() {
                    public void handleMessage(Message msg) {
                        // Remove progress bar
                        progressBar.setVisibility(View.GONE);
                        clearButton.setVisibility(View.VISIBLE);
                        // what 1 means the records are available, so they are read from the
                        // database. what 0 shows a snackbar when offline, or an error dialog
                        // otherwise. Any other value only resets the views and the flag.
                        switch (msg.what) {
                            case 1:
                                loadContactNamesFromDb();
                                break;
                            case 0:
                                if (!NetworkUtils.isConnected()) {
                                    AppNavigator.getInstance().showSnackbar(contactNameView, getString(R.string.ss_no_network_msg));
                                } else {
                                    AppNavigator.getInstance().showErrorDialog(getString(R.string.error), AppUtils.getErrorFromMessage(msg));
                                }
                                break;
                        }
                        // Reset after every outcome. After a failure contactList stays null, so
                        // the next touch tries the load again.
                        isCallInProgress = false;
                    }
                }));
            }else{
                loadContactNamesFromDb();
                isCallInProgress = false;
            }
        }
    }

    /**
     * Admins editing the primary contact see ADMIN, WEB_ADMIN and DRIVER users ordered by
     * USER_TYPE; everyone else sees drivers only. A new adapter replaces the old one, and results
     * are refreshed against the text already typed.
     */
    private void loadContactNamesFromDb(){
        Logger.debug(CLASS_NAME, "loadContactNamesFromDb isAdmin: " + isPrimaryContact);
        if(isPrimaryContact && isAdmin) {
            contactList = database.DatabaseManager.getInstance().queryOrdered(UserLiteRecord.class, "USER_TYPE IN (" + UserType.ADMIN.getId() + "," + UserType.WEB_ADMIN.getId() + "," + UserType.DRIVER.getId() + ")", "USER_TYPE");
        }else{
            contactList = database.DatabaseManager.getInstance().query(UserLiteRecord.class, "USER_TYPE="+UserType.DRIVER.getId());
        }

        contactAdapter = new UserAutoCompleteAdapter(
                AppNavigator.getInstance().getCurrentActivity(), contactList);
        contactNameView.setAdapter(contactAdapter);
        refreshContactResults();
    }

    /**
     * Fills the country code and phone number fields from a "code-number" value,
     * defaulting the country code to +1.
     * @param cellPhone phone number, optionally prefixed with a country code and a hyphen
     */
    private void fillPhoneFields(String cellPhone){
        if(!AppUtils.isBlankString(cellPhone)) {
            // Split string with hyphen.
            String[] split = cellPhone.split("-", 2);
            // "+1-5551234" splits into "+1" and "5551234", and "+1-555-1234" into "+1" and
            // "555-1234".
            if(split.length == 2) {
                countryCodeEdit.setText(split[0]);
                phoneNumberEdit.setText(split[1]);
            }else if(!cellPhone.contains("-")){
                phoneNumberEdit.setText(cellPhone);
                // A bare number such as "5551234" is put under the default "+1" code.
                countryCodeEdit.setText("+1");
            }
        }else{
            countryCodeEdit.setText("+1");
        }
    }

    /**
     * Re-runs filtering with the current text so the dropdown shows matches right away on touch.
     */
    private void refreshContactResults() {
        Logger.debug(CLASS_NAME, "onContactNameRefresh");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contactNameView.refreshAutoCompleteResults();
        } else {
            // refreshAutoCompleteResults() is only available from API 29
            contactAdapter.getFilter().filter(contactNameView.getText());
        }
    }

    /**
     * Returns "code-number" when valid, "" when the driver's phone is left empty, and null after
     * setting an error on the failing field. Old errors are cleared first so a fixed field stops
     * showing one.
     */
    private String buildPhoneNumber(){
        countryCodeEdit.setError(null);
        phoneNumberEdit.setError(null);
        String phoneNo = null;
        if(AppUtils.isBlankString(countryCodeEdit.getText().toString()) && AppUtils.isBlankString(phoneNumberEdit.getText().toString())){
            // Phone is mandatory for the primary contact and optional for the driver.
            if(isPrimaryContact){
                phoneNumberEdit.setError(getString(R.string.ss_contact_error_empty_phone));
            }else{
                phoneNo = "";
            }
        }
        else if(AppUtils.isBlankString(phoneNumberEdit.getText().toString())){
            if(isPrimaryContact){
                phoneNumberEdit.setError(getString(R.string.ss_contact_error_empty_phone));
            }else{
                phoneNo = "";
            }
        }
        else if(AppUtils.isBlankString(countryCodeEdit.getText().toString())){
            countryCodeEdit.setError(getString(R.string.ss_contact_error_empty_country_code));
        }
        else if(!countryCodeEdit.getText().toString().trim().startsWith("+")){
            countryCodeEdit.setError(getString(R.string.ss_contact_error_invalid_country_code));
        }
        else {
            // For example, "+1" and "5551234" give "+1-5551234", which is then checked against
            // Patterns.PHONE.
            phoneNo = countryCodeEdit.getText().toString().trim() + "-" + phoneNumberEdit.getText().toString().trim();

            // Validate phone number.
            if(!Patterns.PHONE.matcher(phoneNo).matches()){
                countryCodeEdit.setError(getString(R.string.ss_contact_error_invalid_phone));
                phoneNumberEdit.setError(getString(R.string.ss_contact_error_invalid_phone));
                // Null tells onClick to stay on the screen.
                phoneNo = null;
            }
        }
        return phoneNo;
    }

    @Override
    public void initViews() {
        // Fields are prefilled only when a name is stored. With no name, email and both phone
        // fields stay empty, but the label is always set.
        if(isPrimaryContact){
            if(!AppUtils.isBlankString(serviceEntryUserData.getFullName())){
                contactNameView.setText(serviceEntryUserData.getFullName());
                emailEdit.setText(serviceEntryUserData.getEmail());
                fillPhoneFields(serviceEntryUserData.getCellPhone());
            }
            detailsLabel.setText(R.string.ss_contact_details_label);
        }else {
            if (!AppUtils.isBlankString(serviceEntryUserData.getDriverName())) {
                contactNameView.setText(serviceEntryUserData.getDriverName());
                emailEdit.setText(serviceEntryUserData.getDriverEmail());
                fillPhoneFields(serviceEntryUserData.getDriverPhoneNumber());
            }
            detailsLabel.setText(R.string.ss_driver_details_label);
        }
    }

    @Override
    public String getLogTag() {
        return CLASS_NAME;
    }

    @Override
    public String getModuleName() {
        return "ScheduleService";
    }

    @Override
    public void onClass(Class clazz) {
        // Runs from onResume with a null class as well as through the ClassCallback route, so the
        // helper is initialized before the screen is used.
        if (!MaintenanceAccessHelper.isInitialized()) {
            MaintenanceAccessHelper.initialize();
        }
    }

    @Override
    public void onClick(View v) {
        // Each save check returns early and leaves the screen open with an error shown, so the
        // bean changes only once all checks pass.
        if (v.getId() == R.id.ss_contact_cancel_btn) {
            AppNavigator.getInstance().goBack();
        } else if (v.getId() == R.id.ss_contact_save_btn) {
            // Validate Name.
            if((isPrimaryContact && serviceEntryUserData.getFullName().equals(contactNameView.getText().toString())) ||
                (!isPrimaryContact && serviceEntryUserData.getDriverName().equals(contactNameView.getText().toString()))){
                // Name is unchanged from the existing entry.
            } else if(selectedContact != null && selectedContact.getDisplayName().equals(contactNameView.getText().toString())){
                // Name was selected from the dropdown.
            } else{
                contactNameView.setError(getString(R.string.ss_contact_error_invalid_name));
                return;
            }

            // Validate Email.
            if(!Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText()).matches()){
                emailEdit.setError(getString(R.string.ss_contact_error_invalid_email));
                return;
            }

            // Validate Phone.
            String phoneNo = buildPhoneNumber();
            if(phoneNo == null) return;

            // Update service object.
            if(isPrimaryContact) {
                // First and last names change only through a dropdown pick; email and phone are
                // always overwritten.
                if(selectedContact != null){
                    serviceEntryUserData.setFirstName(selectedContact.firstName);
                    serviceEntryUserData.setLastName(selectedContact.lastName);
                }
                serviceEntryUserData.setEmail(emailEdit.getText().toString().trim());
                serviceEntryUserData.setCellPhone(phoneNo);
            }else{
                if(selectedContact != null){
                    serviceEntryUserData.setDriverFirstName(selectedContact.firstName);
                    serviceEntryUserData.setDriverLastName(selectedContact.lastName);
                }
                serviceEntryUserData.setDriverEmail(emailEdit.getText().toString().trim());
                serviceEntryUserData.setDriverPhoneNumber(phoneNo);
            }

            AppNavigator.getInstance().goBack();
        }else if (v.getId() == R.id.ss_contact_name_clear_btn) {
            // Only the name is cleared; email, phone and selectedContact keep their values.
            contactNameView.setText("");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the bean stays null and isPrimaryContact stays false.
        if(getArguments() != null) {
            serviceEntryUserData = (ScheduleServiceBean) getArguments().getSerializable("SERVICE_ENTRY_USER_DATA");
            isPrimaryContact = getArguments().getBoolean("IS_PRIMARY_CONTACT", false);
        }

        UserType userRole = UserManager.getUserRole();
        isAdmin = (userRole == UserType.ADMIN || userRole == UserType.WEB_ADMIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ss_contact_edit_details, container, false);
        StepBar stepBar = (StepBar) v.findViewById(R.id.ss_step_bar);

        detailsLabel = (TextView) v.findViewById(R.id.ss_contact_details_edit_label);
        contactNameView = (AppCompatAutoCompleteTextView) v.findViewById(R.id.ss_contact_name);
        // Places the suggestion popup 1 dp below the field.
        contactNameView.setDropDownVerticalOffset(PopupHelper.dpToPx(1));
        progressBar = (ProgressBar) v.findViewById(R.id.ss_contact_name_progress_bar);
        progressBar.setVisibility(View.GONE);
        clearButton = (ImageView) v.findViewById(R.id.ss_contact_name_clear_btn);
        clearButton.setVisibility(View.VISIBLE);
        contactNameView.setTypeface(FontLoader.getTypeface(FontFamily.PROXIMANOVA_SEMI_BOLD.getName()));
        emailEdit = (EditText) v.findViewById(R.id.ss_contact_email_id);
        countryCodeEdit = (EditText) v.findViewById(R.id.ss_contact_phone_country_code);
        phoneNumberEdit = (EditText) v.findViewById(R.id.ss_contact_phone_no);

        // The list is built lazily on ACTION_UP. Returning false lets the field still handle focus
        // and cursor placement.
        contactNameView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (contactList == null) {
                            loadContactNames();
                        } else {
                            refreshContactResults();
                        }
                        break;
                }
                return false;
            }
        });

        contactNameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from contactAdapter, so a click is only possible after
                // loadContactNamesFromDb has attached it.
                selectedContact = contactAdapter.getItem(position);
                contactNameView.setText(selectedContact.getDisplayName());
                emailEdit.setText(selectedContact.email);
                // Clears an earlier invalid-name error now that the name comes from the list.
                contactNameView.setError(null);
                fillPhoneFields(selectedContact.primaryPhoneNumber);
            }
        });

        v.findViewById(R.id.ss_contact_save_btn).setOnClickListener(this);
        v.findViewById(R.id.ss_contact_cancel_btn).setOnClickListener(this);
        clearButton.setOnClickListener(this);

        // Called after all view fields are bound, since it writes into them.
        initViews();

        int[] step1 = getResources().getIntArray(R.array.step_bar_1);
        int[] step2 = getResources().getIntArray(R.array.step_bar_2);
        int[] step3 = getResources().getIntArray(R.array.step_bar_3);
        int[] step4 = getResources().getIntArray(R.array.step_bar_4);
        int[] step5 = getResources().getIntArray(R.array.step_bar_5);
        int[] step6 = getResources().getIntArray(R.array.step_bar_6);

        // The six step arrays are concatenated in order step1 to step6 into one array for the step
        // bar.
        int[] stepBarInfo = ArrayUtils.addAll(step1, step2);
        stepBarInfo = ArrayUtils.addAll(stepBarInfo, step3);
        stepBarInfo = ArrayUtils.addAll(stepBarInfo, step4);
        stepBarInfo = ArrayUtils.addAll(stepBarInfo, step5);
        stepBarInfo = ArrayUtils.addAll(stepBarInfo, step6);

        stepBar.setStepInfo(new StepBar.Info(6, 6, stepBarInfo));
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the addListener in onResume, so the fragment is registered only while
        // resumed.
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the initialization check before registering as a listener.
        onClass(null);
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.schedule_service_title);
    }
}
