/*
 * Shows one stored vehicle, taken from the "VEHICLE" argument, as a name header over a tabbed
 * pager of child fragments, and lets a permitted user switch to edit mode, save changes or delete
 * the vehicle. The name field and the child tabs all write into one field-value map held by the
 * view model. Saving validates through each tab, compares that map with the stored record and
 * sends only the differing keys in an update task. Server error replies lead to a tag refresh and
 * retry, a retry without the additional details, or an error dialog. Button visibility follows two
 * permission settings and the view model's editing flag, and is recomputed on resume and after
 * every mode change.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.edit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.communication.commTasks.trackee.SaveTrackeeCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.communication.commTasks.trackee.UpdateTrackeeCommTask;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.widget.SlidingTabLayout2;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.EntityType;
import com.evvivan.smartfleet.utility.PopupHelper;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import database.DatabaseManager;

/**
 * Acts as the click listener for the four header buttons and as the class callback that
 * CommunicationService calls while the screen is resumed.
 */
public class EditVehicleFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback {

    /**
     * Editable name shown only in edit mode; collectChangedFields copies its trimmed text into the
     * field map under "name".
     */
    private EditText nameEdit;

    /**
     * Read-only name shown outside edit mode; the editing observer set up in onCreate shows it
     * again whenever editing stops.
     */
    private TextView nameLabel;

    /**
     * Holds the editing flag, the flag that enables the fourth tab, the unit settings and the
     * shared field-value map that every tab fills.
     */
    private VehicleEditViewModel viewModel;

    private View rootView;

    private View deleteButton;

    private View editButton;

    private View cancelButton;

    private View saveButton;

    /**
     * True only from onCreate until the end of the first onCreateView, so the progress indicator
     * is hidden and the pager reset to the first tab on the first view creation only.
     */
    private boolean initialLoad = false;

    /**
     * Stored record used as the baseline for every change comparison, and the object handed to the
     * delete task.
     */
    private VehicleRecord vehicle;

    private ViewPager2 viewPager;

    private SlidingTabLayout2 tabLayout;

    /**
     * Last dialog built by this screen; onDestroyView dismisses it so it cannot outlive the view.
     */
    private AppDialog dialog;

    /**
     * Set just before the resubmit that follows a tag refetch, so a second "Tag already exists"
     * reply reports the error instead of refetching again; each new save from the user resets it.
     */
    private boolean tagCreationRetry = false;

    /**
     * Set once the user agrees to drop the additional details, so a retry after a tag refetch
     * keeps leaving them out.
     */
    private boolean trackeeAdditionalInfoConfirmed = false;

    public EditVehicleFragment() {

    }

    /**
     * Used as a stream filter when comparing tag lists, to drop the empty tokens that split
     * leaves, for example between the two separators of "a##b".
     */
    public static boolean hasText(String value) {

        return isNotBlankValue(value);
    }

    /**
     * Second blank-token filter, applied to the comma-separated tag list from the form.
     */
    public static boolean hasValue(String value) {

        return isNotBlankText(value);
    }

    /**
     * The additional-info tab exists only when the view model's saving flag is set; otherwise this
     * returns null and every caller skips that tab.
     */
    private EditVehicleAdditionalInfoFragment getAdditionalInfoFragment() {

        if (viewModel.isSaving()) {
            // Relies on the fourth child fragment being the additional-info page.
            return (EditVehicleAdditionalInfoFragment) getChildFragmentManager().getFragments().get(3);
        }
        return null;
    }

    private EditVehicleFuelFragment getFuelFragment() {

        // Index-based lookup: the child list must hold at least three fragments, or get throws
        // IndexOutOfBoundsException, and the cast fails if page order changes.
        return (EditVehicleFuelFragment) getChildFragmentManager().getFragments().get(2);
    }

    private EditVehicleDeviceFragment getDeviceFragment() {

        // Same index rule as the other getters; position 1 must be the device page.
        return (EditVehicleDeviceFragment) getChildFragmentManager().getFragments().get(1);
    }

    private EditVehicleInfoFragment getInfoFragment() {

        // Position 0 must be the info page; collectChangedFields and initViews both depend on this
        // order.
        return (EditVehicleInfoFragment) getChildFragmentManager().getFragments().get(0);
    }

    private static boolean isNotBlankText(String value) {

        return !AppUtils.isBlankString(value);
    }

    private static boolean isNotBlankValue(String value) {

        return !AppUtils.isBlankString(value);
    }

    /**
     * Runs when Save is pressed: gathers and validates the changes, checks the network, and either
     * submits them directly or first asks the user to confirm changes that need a warning.
     */
    private void saveChanges() {

        // Validation on and additional details included, so a failing tab blocks the save.
        HashMap<String, Object> changes = collectChangedFields(true, false);

        // Null means validation failed and the error dialog has already been built, so there is
        // nothing more to do here.
        if (changes == null) {
            return;
        }

        if (changes.isEmpty()) // no major change
        {
            AppNavigator.getInstance().showDialog(R.string.info, R.string.edit_vehicle_update_no_change, R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });
            return;
        }
        // The network check comes after the no-change check, so a user with nothing to save gets
        // no network warning.
        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance()
                    .showErrorMessage(R.string.no_network_msg, AppNavigator.ERROR_TYPE_INFO);
            return;
        }

        // Changes to group, engine runtime or odometer need explicit confirmation through a
        // bulleted warning; any other change is submitted at once.
        if(changes.containsKey("groupId")
                || changes.containsKey("initialEngineRuntime")
                || changes.containsKey("odometerReading")){

            StringBuilder sb = new StringBuilder();

            sb.append(BaseApplication.getAppContext().getString(R.string.edit_vehicle_update_header));
            sb.append("<ul>");

            if(changes.containsKey("groupId")) {
                sb.append("<li>").append(BaseApplication.getAppContext().getString(R.string.edit_vehicle_group_msg)).append("</li>");
            }

            // When engine runtime and odometer both change they share a single bullet; an
            // odometer-only change adds a second bullet with the converted reading and its unit
            // label, so a stored 100.0 shown in MILES reads about 62.137.
            if(changes.containsKey("initialEngineRuntime") && changes.containsKey("odometerReading")) {
                sb.append("<li>").append(BaseApplication.getAppContext().getString(R.string.edit_vehicle_update_odo_engine_hour)).append("</li>");
            }else if(changes.containsKey("odometerReading")){
                sb.append("<li>").append(BaseApplication.getAppContext().getString(R.string.edit_vehicle_update_odo)).append("</li>");
                // The cast needs the field map to hold the odometer reading as a Double; the unit
                // label and the conversion both use the unit value kept in the view model.
                sb.append("<li>").append(String.format(BaseApplication.getAppContext().getString(R.string.edit_vehicle_odo_reading_message),
                        convertOdometerReading((Double)changes.get("odometerReading")), AppUtils.getDistanceUnitLabel(viewModel.getVehicleId()))).append("</li>");
            } else if(changes.containsKey("initialEngineRuntime")) {
                sb.append("<li>").append(BaseApplication.getAppContext().getString(R.string.edit_vehicle_update_engine_hour)).append("</li>");
            }

            sb.append("</ul>");

            AppDialog.Builder builder = new AppDialog.Builder(getActivity());
            // Reuses the shared prompt layout, swapping in a warning icon and a left-aligned
            // bulleted message built from the HTML list above.
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.location_disclaimer_prompt, null);

            AppCompatImageView errImageView = layout.findViewById(R.id.ars_err_dialog_img);
            errImageView.setImageResource(R.drawable.ars_ic_err);
            ImageViewCompat.setImageTintList(errImageView, ColorStateList.valueOf(Color.parseColor("#FDA70B")));

            TextView errTitleTextView = layout.findViewById(R.id.ars_err_dialog_title);
            errTitleTextView.setGravity(Gravity.LEFT);
            errTitleTextView.setText(PopupHelper.htmlToBulletedText(sb.toString(), Color.parseColor("#676E75")));

            builder.setView(layout);
            // Not cancelable, so only a button closes it; the negative button passes no listener
            // and nothing is sent.
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Both retry flags are cleared so this submission starts a new retry sequence
                    // with the same change map.
                    tagCreationRetry = false;
                    trackeeAdditionalInfoConfirmed = false;

                    submitUpdate(changes);
                }
            });

            dialog = builder.create();

        } else {
            // Same flag reset as the confirmed path, with the same change map submitted without a
            // prompt.
            tagCreationRetry = false;
            trackeeAdditionalInfoConfirmed = false;
            submitUpdate(changes);
        }
    }

    /**
     * Collects the edited values that differ from the stored vehicle.
     * Returns null when validation is requested and fails.
     */
    private HashMap<String, Object> collectChangedFields(boolean validate, boolean skipAdditionalInfo) {

        // The name is copied in before validation so the blank check, the spacing check and the
        // diff all see the current text.
        viewModel.getFieldValues().put("name", nameEdit.getText().toString().trim());

        ArrayList<String> validationError = new ArrayList<>();
        // Ends up as the lowest tab index with errors, because each later tab only sets it while
        // it is still null; the pager then opens that tab.
        Integer errorTab = null;
        EditVehicleInfoFragment infoFragment = getInfoFragment();
        if (infoFragment != null) {
            ArrayList<String> fieldErrors = infoFragment.validateInputs();
            if (fieldErrors != null && !fieldErrors.isEmpty()) {
                validationError.addAll(fieldErrors);
                errorTab = 0;
            }
        }

        EditVehicleDeviceFragment deviceFragment = getDeviceFragment();
        if (infoFragment != null) {
            // Device errors come from the device tab's own validation list and are merged into the
            // one error list.
            ArrayList<String> fieldErrors = deviceFragment.getValidationErrors();
            if (fieldErrors != null && !fieldErrors.isEmpty()) {
                validationError.addAll(fieldErrors);
                errorTab = errorTab == null ? 1 : errorTab;
            }
        }

        EditVehicleFuelFragment fuelFragment = getFuelFragment();
        if (fuelFragment != null) {
            ArrayList<String> fieldErrors = fuelFragment.validateInputs();
            if (fieldErrors != null && !fieldErrors.isEmpty()) {
                validationError.addAll(fieldErrors);
                errorTab = errorTab == null ? 2 : errorTab;
            }
        }

        EditVehicleAdditionalInfoFragment additionalInfoFragment = getAdditionalInfoFragment();
        if (additionalInfoFragment != null) {
            // The additional-info tab returns its errors from collectAdditionalInfo; it is skipped
            // entirely when that tab is disabled.
            ArrayList<String> fieldErrors = additionalInfoFragment.collectAdditionalInfo();
            if (fieldErrors != null && !fieldErrors.isEmpty()) {
                validationError.addAll(fieldErrors);
                errorTab = errorTab == null ? 3 : errorTab;
            }
        }

        //  validate and show errors if something is wrong
        if (validate) {
            // A name must be non-blank and made of non-space runs joined by single spaces: "Truck
            // 7" passes, while "Truck  7" fails the pattern below; leading and trailing spaces
            // were already trimmed.
            if (AppUtils.isBlankString((String) viewModel.getFieldValues().get("name"))) {
                validationError.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_name));
            } else if (!Pattern.compile("^\\S+( \\S+)*$").matcher((String) viewModel.getFieldValues().get("name")).matches()) {
                // Inserted at index 0 so the spacing error is listed first, whereas the blank-name
                // error is added at the end.
                validationError.add(0, BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_name_space));
            }

            if (!validationError.isEmpty()) {
                // Falls back to tab 0 when only the name failed, because the name sits in the
                // header rather than in any tab.
                final Integer finalErrorTab = errorTab == null ? 0 : errorTab;
                viewPager.setCurrentItem(finalErrorTab);
                dialog = AdminViewUtils.buildErrorDialog(AppNavigator.getInstance().getActivity(), validationError);
                // With validate false all tab errors are ignored and the diff is always computed,
                // which is how cancel and isFullScreen detect unsaved edits.
                return null;
            }
        }

        HashMap<String, Object> changes = new HashMap<>();
        HashMap<String, Object> fieldValues = viewModel.getFieldValues();

        // Compared without case, so changing only letter case, such as "truck" to "Truck", is not
        // sent as a change.
        if (!StringUtils.equalsIgnoreCase(vehicle.getName(), (String) fieldValues.get("name"))) {
            changes.put("name", fieldValues.get("name"));
        }

        if (!Objects.equals(vehicle.getMake(), fieldValues.get("make"))) {
            changes.put("make", fieldValues.get("make"));
        }

        if (!Objects.equals(vehicle.getModel(), fieldValues.get("model"))) {
            changes.put("model", fieldValues.get("model"));
        }

        if (!Objects.equals(vehicle.getYear(), fieldValues.get("year"))) {
            changes.put("year", fieldValues.get("year"));
        }

        if (!StringUtils.equalsIgnoreCase(vehicle.vin, (String) fieldValues.get("vin"))) {
            // A stored null and an entered empty string both count as blank, so that pair is not
            // reported as a change.
            if (AppUtils.isBlankString(vehicle.vin) && AppUtils.isBlankString((String) fieldValues.get("vin"))) {

            } else {
                changes.put("vin", fieldValues.get("vin"));
            }
        }

        if (!StringUtils.equalsIgnoreCase(vehicle.getLicensePlate(), (String) fieldValues.get("licensePlateno"))) {
            if (AppUtils.isBlankString(vehicle.getLicensePlate()) && AppUtils.isBlankString((String) fieldValues.get("licensePlateno"))) {

            } else {
                changes.put("licensePlateno", fieldValues.get("licensePlateno"));
            }
        }

        if (!Objects.equals(vehicle.vehicleTypeId, fieldValues.get("vehicleTypeId"))) {
            changes.put("vehicleTypeId", fieldValues.get("vehicleTypeId"));
        }

        if (!Objects.equals(vehicle.fuelTypeId, fieldValues.get("fuelTypeId"))) {
            changes.put("fuelTypeId", fieldValues.get("fuelTypeId"));
        }

        if (!Objects.equals(vehicle.fuelTankCapacity, fieldValues.get("fuelTankCapacity"))) {
            changes.put("fuelTankCapacity", fieldValues.get("fuelTankCapacity"));
        }

        // A changed engine runtime is sent under two keys holding the same value.
        if (!Objects.equals(vehicle.getInitialEngineRuntime(), fieldValues.get("initialEngineRuntime"))) {
            changes.put("initialEngineRuntime", fieldValues.get("initialEngineRuntime"));
            changes.put("engineRunTime", fieldValues.get("initialEngineRuntime"));
        }

        if (!Objects.equals(vehicle.costPerMile, fieldValues.get("costPerMile"))) {
            changes.put("costPerMile", fieldValues.get("costPerMile"));
        }

        // A changed odometer is sent under two keys, together with the current odoChoice value
        // from the field map.
        if (!Objects.equals(vehicle.getOdometerReading(), fieldValues.get("odometerReading"))) {
            changes.put("odometerReading", fieldValues.get("odometerReading"));
            changes.put("currentOdometerReading", fieldValues.get("odometerReading"));
            changes.put("odoChoice", fieldValues.get("odoChoice"));
        }

        // Driver id and driver name are always sent as a pair when either one differs.
        if (!Objects.equals(vehicle.driverId, fieldValues.get("userId")) || !Objects.equals(vehicle.driverName, fieldValues.get("userName"))) {
            changes.put("userId", fieldValues.get("userId"));
            changes.put("userName", fieldValues.get("userName"));
        }

        if (!Objects.equals(vehicle.getGroupId(), fieldValues.get("groupId"))) {
            changes.put("groupId", fieldValues.get("groupId"));
        }

        // New tag names are sent whenever the key is present, with no comparison against the
        // stored record.
        if(fieldValues.containsKey("trackeeTagsNames")){
            changes.put("trackeeTagsNames", fieldValues.get("trackeeTagsNames"));
        }

        if(fieldValues.containsKey("trackeeTagsAssociated")){
            if(fieldValues.get("trackeeTagsAssociated") != null) {
                // Stored tags are '#'-separated and form tags ','-separated; both are sorted and
                // cleared of blanks before comparing, so stored "b#a" and form "a,b" match and
                // nothing is sent. This comparison runs only when stored tags exist and no new tag
                // names are pending; otherwise any non-null value is sent.
                if (!AppUtils.isBlankString(vehicle.vehicleTags) && !fieldValues.containsKey("trackeeTagsNames")) {
                    List<String> vehicleTags = Arrays.stream(vehicle.vehicleTags.split("#")).sorted().filter(EditVehicleFragment::hasText).collect(Collectors.toList());
                    List<String> currentVehicleTags = Arrays.stream(((String) fieldValues.get("trackeeTagsAssociated"))
                            .split(",")).sorted().filter(EditVehicleFragment::hasValue).collect(Collectors.toList());

                    if (!vehicleTags.equals(currentVehicleTags)) {
                        changes.put("trackeeTagsAssociated", fieldValues.get("trackeeTagsAssociated"));
                    }
                } else {
                    changes.put("trackeeTagsAssociated", fieldValues.get("trackeeTagsAssociated"));
                }
            }
        }

        if (!Objects.equals(vehicle.getDeviceId(), fieldValues.get("deviceId"))) {
            changes.put("deviceId", fieldValues.get("deviceId"));
        }

        // Additional details are left out when the caller asks, as after the user agrees to drop
        // them, or when the record has none to compare with.
        if (skipAdditionalInfo || vehicle.trackeeDetails == null) {
            return changes;
        }

        if (!Objects.equals(vehicle.trackeeDetails.emissionDate, fieldValues.get("emissionDate"))) {
            // The raw field value is compared with the stored value, then passed to Joda's
            // DateTime(Object, zone) and sent as a UTC date string, so 0L would become
            // "1970-01-01"; a null value is sent as null to clear the date.
            changes.put("emissionDate", fieldValues.get("emissionDate") == null ? null : new DateTime(fieldValues.get("emissionDate"), DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
        }

        if (!Objects.equals(vehicle.trackeeDetails.registrationDate, fieldValues.get("registrationDate"))) {
            changes.put("registrationDate", fieldValues.get("registrationDate") == null ? null : new DateTime(fieldValues.get("registrationDate"), DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
        }

        if (!Objects.equals(vehicle.trackeeDetails.fireExtinguisherDate, fieldValues.get("fireExtinguisherDate"))) {
            changes.put("fireExtinguisherDate", fieldValues.get("fireExtinguisherDate") == null ? null : new DateTime(fieldValues.get("fireExtinguisherDate"), DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
        }

        if (!Objects.equals(vehicle.trackeeDetails.insuranceDate, fieldValues.get("insuranceDate"))) {
            changes.put("insuranceDate", fieldValues.get("insuranceDate") == null ? null : new DateTime(fieldValues.get("insuranceDate"), DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
        }

        if (!Objects.equals(vehicle.trackeeDetails.permitDate, fieldValues.get("permitDate"))) {
            changes.put("permitDate", fieldValues.get("permitDate") == null ? null : new DateTime(fieldValues.get("permitDate"), DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
        }

        if (!Objects.equals(vehicle.trackeeDetails.rtsiDocsDate, fieldValues.get("rtsiDocsDate"))) {
            changes.put("rtsiDocsDate", fieldValues.get("rtsiDocsDate") == null ? null : new DateTime(fieldValues.get("rtsiDocsDate"), DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
        }

        if (!Objects.equals(vehicle.trackeeDetails.roadTaxDate, fieldValues.get("roadTaxDate"))) {
            changes.put("roadTaxDate", fieldValues.get("roadTaxDate") == null ? null : new DateTime(fieldValues.get("roadTaxDate"), DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
        }

        if (!Objects.equals(vehicle.trackeeDetails.safetyTagsDate, fieldValues.get("safetyTagsDate"))) {
            changes.put("safetyTagsDate", fieldValues.get("safetyTagsDate") == null ? null : new DateTime(fieldValues.get("safetyTagsDate"), DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
        }

        if (!Objects.equals(vehicle.trackeeDetails.serviceDueDate, fieldValues.get("serviceDueDate"))) {
            changes.put("serviceDueDate", fieldValues.get("serviceDueDate") == null ? null : new DateTime(fieldValues.get("serviceDueDate"), DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
        }

        // Compared with plain equality and sent unconverted.
        if (!Objects.equals(vehicle.trackeeDetails.firstAidKit, fieldValues.get("firstAidKit"))) {
            changes.put("firstAidKit", fieldValues.get("firstAidKit"));
        }

        // Unlike the name, VIN and plate, these text fields are compared with case, so a case-only
        // edit is sent; the form key "others" maps to otherInfo.
        if (!StringUtils.equals(vehicle.trackeeDetails.otherInfo, (String) fieldValues.get("others"))) {
            if (AppUtils.isBlankString(vehicle.trackeeDetails.otherInfo) && AppUtils.isBlankString((String) fieldValues.get("others"))) {

            } else {
                changes.put("others", fieldValues.get("others"));
            }
        }

        // The form key "wex" maps to the stored fuelCardInfo; blank on both sides is not a change.
        if (!StringUtils.equals(vehicle.trackeeDetails.fuelCardInfo, (String) fieldValues.get("wex"))) {
            if (AppUtils.isBlankString(vehicle.trackeeDetails.fuelCardInfo) && AppUtils.isBlankString((String) fieldValues.get("wex"))) {

            } else {
                changes.put("wex", fieldValues.get("wex"));
            }
        }

        if (!StringUtils.equals(vehicle.trackeeDetails.tollDevice, (String) fieldValues.get("tollDevice"))) {
            if (AppUtils.isBlankString(vehicle.trackeeDetails.tollDevice) && AppUtils.isBlankString((String) fieldValues.get("tollDevice"))) {

            } else {
                changes.put("tollDevice", fieldValues.get("tollDevice"));
            }
        }

        // Kept as text here, not converted like the dates above.
        if (!StringUtils.equals(vehicle.trackeeDetails.lastMileageChange, (String) fieldValues.get("lastMileageChange"))) {
            if (AppUtils.isBlankString(vehicle.trackeeDetails.lastMileageChange) && AppUtils.isBlankString((String) fieldValues.get("lastMileageChange"))) {

            } else {
                changes.put("lastMileageChange", fieldValues.get("lastMileageChange"));
            }
        }

        return changes;
    }

    /**
     * Visibility depends on VEHICLES_EDIT and VEHICLES_DEACTIVATE, and isEditing means edit mode,
     * which the edit button starts. With neither permission, all buttons are hidden and edit mode
     * ends. With both, edit mode shows save and cancel, and view mode shows edit and delete. With
     * edit only, delete is never shown. With deactivate only, only delete is shown and edit mode
     * ends.
     */
    private void updateButtonVisibility() {

        boolean isEditing = viewModel.isEditing();

        if (!AppSettings.getInstance().getBoolean("VEHICLES_EDIT", false) && !AppSettings.getInstance()
                .getBoolean("VEHICLES_DEACTIVATE", false)) {
            editButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);

            // Stopping edit mode here also fires the editing observer, which brings the name label
            // back.
            viewModel.stopEditing();
        } else if (AppSettings.getInstance().getBoolean("VEHICLES_EDIT", false) && AppSettings.getInstance()
                .getBoolean("VEHICLES_DEACTIVATE", false)) {
            if (isEditing) {
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
            }
        } else if (AppSettings.getInstance().getBoolean("VEHICLES_EDIT", false)) {
            deleteButton.setVisibility(View.GONE);
            if (isEditing) {
                editButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
            }
        } else {

            // Edit mode is ended before hiding the buttons, so a user with delete permission only
            // can never stay in edit mode.
            viewModel.stopEditing();
            editButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the buttons and the views of every tab.
     */
    @Override
    public void initViews() {

        updateButtonVisibility();
        BaseFragment infoFragment = getInfoFragment();
        if (infoFragment != null) {
            infoFragment.initViews();
        }
        BaseFragment deviceFragment = getDeviceFragment();
        if (deviceFragment != null) {
            deviceFragment.initViews();
        }

        BaseFragment fuelFragment = getFuelFragment();
        if (fuelFragment != null) {
            fuelFragment.initViews();
        }
        // Null when the additional-info tab is disabled, so it is skipped.
        BaseFragment additionalInfoFragment = getAdditionalInfoFragment();
        if (additionalInfoFragment != null) {
            additionalInfoFragment.initViews();
        }

    }

    @Override
    public String getScreenName() {

        return "EditVehicleFragment";
    }

    @Override
    public String getSectionName() {

        return "Admin";
    }

    /**
     * CommunicationService calls this while the screen is registered in onResume; if VEHICLES_VIEW
     * has been turned off, the user is told and moved away, otherwise every tab is refreshed.
     */
    @Override
    public void onClass(Class classImpl) {

        if(!AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {

            AppNavigator.getInstance().dismissProgress();

            AppNavigator.getInstance().showDialog(R.string.error,
                    R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            // Goes home unless admin features exist and the admin home screen is
                            // already on the back stack, in which case dismissing the dialog
                            // leaves navigation unchanged.
                            if(!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance().isFragmentOnBackStack(AdminHomeFragment.class.getName())) {
                                AppNavigator.getInstance().navigateHome();
                            }
                        }
                    });
        }else{
        initViews();
        }
    }

    /**
     * Reads the unit stored through setVehicleId, which onCreate fills from the "distance"
     * setting: MILES multiplies by the factor below, KM returns the value unchanged, and any other
     * unit gives 0. A null argument throws on unboxing.
     */
    public double convertOdometerReading(Double odometerReading) {

        String unit = viewModel.getVehicleId();

        if ("MILES".equalsIgnoreCase(unit)) {
            return odometerReading * 0.62137119223733;
        }else if ("KM".equalsIgnoreCase(unit)){
            return odometerReading;
        }

        return 0;

    }

    void setupViewPager(boolean firstLoad) {

        viewPager = rootView.findViewById(R.id.vehicle_edit_viewpager);
        if (viewModel.isSaving()) {
            // With four tabs the limit keeps every page alive, so the index-based getters and
            // validation can reach all of them; with three tabs a limit of 3 does the same.
            viewPager.setOffscreenPageLimit(4);
        } else {
            viewPager.setOffscreenPageLimit(3);
        }
        // The keyboard is hidden while swiping and on selection, so it does not stay open over a
        // page that has no focused field.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                AppNavigator.getInstance().hideKeyboard();
            }

            @Override
            public void onPageSelected(int position) {

                super.onPageSelected(position);
                AppNavigator.getInstance().hideKeyboard();
            }
        });
        // The adapter gets the same saving flag, so the page count and the additional-info getter
        // agree.
        VehicleEditPagerAdapter adapter = new VehicleEditPagerAdapter(this, viewModel.isSaving());
        viewPager.setAdapter(adapter);

        tabLayout = rootView.findViewById(R.id.vehicle_edit_sliding_tabs);
        tabLayout.setCustomTabView(R.layout.sliding_tab_normal_view, R.id.tabs_textview);
        tabLayout.setViewPager(viewPager, adapter.getTabTitles());

        // Only the first creation resets to the first tab; a recreated view keeps whatever page
        // the pager restores.
        if(firstLoad){
            viewPager.setCurrentItem(0);
        }
    }

    void setupTabColorizer() {

        // The indicator is hidden and no dividers are drawn, so the two color callbacks take
        // effect only if those counts change.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout2.TabColorizer() {

            @Override
            public boolean isIndicatorVisible() {

                return false;
            }

            @ColorInt
            @Override
            public int getIndicatorColor(int position) {

                return ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_light);
            }

            @Override
            public int getTabCount() {

                return 3;
            }

            @ColorInt
            @Override
            public int getDividerColor(int position) {

                return ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_disabled);
            }

            @Override
            public int getDividerCount() {

                return 0;
            }
        });
    }

    /**
     * Shows progress and enqueues the update for this vehicle id; the handler treats what == 1 as
     * success and every other value as failure, then branches on the error code and server
     * message.
     */
    private void submitUpdate(HashMap<String, Object> changes) {

        AppNavigator.getInstance().showProgress("Saving vehicle details. Please wait.");
        CommunicationService.getInstance()
                .enqueue(new UpdateTrackeeCommTask(vehicle.getId(), changes, new CommunicationHandler() {
                    @Override
                    public void handleMessage(Message msg) {

                        if(msg.what == 1)
                        {
                            // Cache resets run before the detached check so local data is marked
                            // for resync even when the screen is gone; the tag cache is reset only
                            // when new tag names were sent.
                            TrackeeManager.getInstance().resetTrackeeForSync();

                            if(changes.containsKey("trackeeTagsNames")){
                                if (!AppUtils.isBlankString((String) changes.get("trackeeTagsNames"))) {
                                    TagManager.getInstance().resetForSync(EntityType.VEHICLE);
                                }
                            }

                            // UI work stops here if the fragment has no activity or is detached,
                            // since the dialog needs an activity.
                            if(getActivity() == null || isDetached())
                            {
                                return;
                            }

                            AppNavigator.getInstance().hideProgress();

                            AppDialog.Builder builder = new AppDialog.Builder(getActivity());
                            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.location_disclaimer_prompt, null);
                            AppCompatImageView errImageView = layout.findViewById(R.id.ars_err_dialog_img);
                            errImageView.setImageResource(R.drawable.ic_tick_large);

                            TextView errTitleTextView = layout.findViewById(R.id.ars_err_dialog_title);
                            errTitleTextView.setText(R.string.edit_vehicle_update_success_msg);

                            builder.setView(layout);
                            builder.setCancelable(false);
                            // OK leaves edit mode, posts a refresh request to the parent through
                            // the "refreshListRequestKey" result and pops this screen.
                            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    viewModel.stopEditing();
                                    Bundle result = new Bundle();
                                    result.putBoolean("isRefreshList", true);
                                    getParentFragmentManager().setFragmentResult("refreshListRequestKey", result);
                                    AppNavigator.getInstance().popBackStack();
                                }
                            });

                            dialog = builder.create();

                        }
                        else
                        {
                            if(getActivity() == null || isDetached())
                            {
                                return;
                            }

                            // A 403 reply shows the feature-disabled dialog; after it, the views
                            // are refreshed if VEHICLES_VIEW is still on, and otherwise the user
                            // is sent home.
                            if(CommunicationHandler.getErrorCode(msg) == 403)
                            {
                                AppNavigator.getInstance().hideProgress();
                                AppNavigator.getInstance().showDialog(R.string.error,
                                        R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                dialog.dismiss();

                                                if (AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {
                                                    initViews();
                                                } else if (AdminViewUtils.hasAdminFeatures() &&
                                                        !AppNavigator.getInstance().isFragmentOnBackStack(AdminHomeFragment.class.getName())) {
                                                    AppNavigator.getInstance().navigateHome();
                                                } else {
                                                    AppNavigator.getInstance().navigateHome();
                                                }
                                            }
                                        });
                                return;
                            }

                            // if trackee is missing
                            if(msg.obj instanceof CommunicationException && "1019".equals(((CommunicationException) msg.obj).errorCode))
                            {
                                AppNavigator.getInstance().hideProgress();
                                AppNavigator.getInstance().showDialog(R.string.error,
                                        R.string.edit_vehicle_trackee_not_found_err, R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // The trackee data is queued for sync, edit mode
                                                // ends and this screen is popped, since there is
                                                // nothing left to edit.
                                                TrackeeManager.getInstance().resetTrackeeForSync();
                                                dialog.dismiss();
                                                viewModel.stopEditing();
                                                AppNavigator.getInstance().popBackStack();

                                            }
                                        });
                                return;
                            }
                            // For code 1017 with "Tag already exists", the first reply triggers a
                            // tag refetch and one resubmit; a reply after that resubmit is shown
                            // to the user instead.
                            if(msg.obj instanceof CommunicationException && "1017".equals(((CommunicationException) msg.obj).errorCode)){
                                if("Tag already exists".equals(((CommunicationException) msg.obj).message)){

                                    if(tagCreationRetry){
                                        AppNavigator.getInstance().hideProgress();

                                        // When new tag names were part of the request, each
                                        // comma-separated name becomes one bullet in a tag-error
                                        // dialog, for example "a,b" gives two bullets.
                                        if(changes.get("trackeeTagsNames") != null && changes.get("trackeeTagsNames") instanceof String
                                                && !AppUtils.isBlankString(((String)changes.get("trackeeTagsNames"))) ) {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("<ul>");
                                            String[] tagsFailed = ((String) changes.get("trackeeTagsNames")).split(",");
                                            for(String tag : tagsFailed){
                                                sb.append("<li>").append(tag).append("</li>");
                                            }
                                            sb.append("</ul>");
                                            AppDialog.Builder builder = new AppDialog.Builder(getActivity());
                                            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.err_dialog_tag_exists, null);
                                            TextView tagErrorHeader = layout.findViewById(R.id.tag_err_header);
                                            tagErrorHeader.setText(R.string.tag_type_mismatch_vehicle_header);
                                            TextView tagErrMsg = layout.findViewById(R.id.tag_err_footer);
                                            tagErrMsg.setText(R.string.tag_type_mismatch_vehicle_footer);

                                            TextView tagErrorList = layout.findViewById(R.id.tag_err_list);
                                            tagErrorList.setText(PopupHelper.htmlToBulletedText(sb.toString(), Color.parseColor("#0C0C0C")));

                                            builder.setTitle(R.string.error);
                                            builder.setCancelable(false);
                                            builder.setNeutralButton(R.string.ok, null);
                                            builder.setView(layout);
                                            builder.create();
                                            return;
                                        }

                                        // Without tag names the server message is shown, or the
                                        // generic update error when that message is blank.
                                        String error = CommunicationHandler.getErrorMessage(msg);
                                        if(AppUtils.isBlankString(error)) {
                                            error = BaseApplication.getAppContext().getString(R.string.edit_vehicle_update_error_msg);
                                        }

                                        AppNavigator.getInstance().showMessage(BaseApplication.getInstance().getString(R.string.error), error);
                                    }
                                    else {

                                        // The vehicle tag cache is reset before fetching so the
                                        // fetch reloads it rather than reusing old data.
                                        TagManager.getInstance().resetForSync(EntityType.VEHICLE);
                                        TagManager.getInstance().fetchTags(new CommunicationHandler() {
                                            @Override
                                            public void handleMessage(Message msg1) {
                                                if (msg1.what == 1) {
                                                    tagCreationRetry = true;
                                                    // The map is collected again with validation,
                                                    // leaving out additional details when the user
                                                    // already agreed to drop them, and resubmitted with
                                                    // the retry flag set.
                                                    submitUpdate(collectChangedFields(true, trackeeAdditionalInfoConfirmed));
                                                } else {
                                                    AppNavigator.getInstance().hideProgress();
                                                    String error = CommunicationHandler.getErrorMessage(msg1);
                                                    // A server message that splits into more than three
                                                    // parts on '.' is replaced, first by the original
                                                    // failure's message and then by the generic text;
                                                    // "Connection failed. Try again." splits into two
                                                    // parts and is kept.
                                                    if(AppUtils.isBlankString(error) || error.split("\\.").length > 3) {
                                                        error = CommunicationHandler.getErrorMessage(msg);
                                                    }
                                                    if(AppUtils.isBlankString(error) || error.split("\\.").length > 3) {
                                                        error = BaseApplication.getAppContext().getString(R.string.edit_vehicle_update_error_msg);
                                                    }

                                                    AppNavigator.getInstance().showMessage(BaseApplication.getInstance().getString(R.string.error), error);
                                                }
                                            }
                                        });
                                    }
                                    return;
                                }
                                // When the server rejects additional fields, the user may resend
                                // without them; choosing No closes the dialog and sends nothing.
                                if("Trackee Additional Fields are not allowed".equals(((CommunicationException) msg.obj).message)) {

                                    AppNavigator.getInstance().hideProgress();
                                    AppNavigator.getInstance().showConfirmDialog(R.string.error,
                                            R.string.edit_vehicle_update_additional_info_error_msg, R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    dialog.dismiss();

                                                    trackeeAdditionalInfoConfirmed = true;

                                                    // Collected again with validation but without the
                                                    // additional details, so only the remaining changes
                                                    // are sent.
                                                    HashMap<String, Object> values = collectChangedFields(true, true);

                                                    if (values != null && !values.isEmpty()) {
                                                        submitUpdate(values);
                                                    } else {

                                                        // If nothing else changed, an info dialog closes the
                                                        // editor and pops this screen instead of sending an
                                                        // empty update.
                                                        AppNavigator.getInstance().showDialog(R.string.info, R.string.edit_vehicle_update_no_change, R.string.ok,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {

                                                                        viewModel.stopEditing();
                                                                        dialog.dismiss();
                                                                        AppNavigator.getInstance().popBackStack();
                                                                    }
                                                                });
                                                    }
                                                }
                                            }, R.string.no, null);
                                    return;
                                }
                            }

                            // Any other failure hides progress and shows the server message, using
                            // the same more-than-three-parts fallback to the generic text.
                            AppNavigator.getInstance().hideProgress();
                            String error = CommunicationHandler.getErrorMessage(msg);
                            if(AppUtils.isBlankString(error) || error.split("\\.").length > 3) {
                                error = BaseApplication.getAppContext().getString(R.string.edit_vehicle_update_error_msg);
                            }
                            AppNavigator.getInstance().showMessage(BaseApplication.getInstance().getString(R.string.error), error);
                        }
                    }
                }));

    }

    @Override
    public void onClick(View view) {

        // The keyboard is hidden first for every button, before the branch on which button was
        // pressed.
        AppNavigator.getInstance().hideKeyboard();

        if (view.getId() == R.id.vehicle_delete_btn) {
            // Delete asks for confirmation, checks the network only after the user confirms, then
            // sends the stored record through SaveTrackeeCommTask.
            AppNavigator.getInstance()
                    .showConfirmDialog(R.string.delete_vehicle_header, R.string.delete_vehicle_msg, R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    if (!NetworkUtils.isNetworkAvailable()) {
                                        AppNavigator.getInstance()
                                                .showToast(R.string.delete_vehicle_header,
                                                        R.string.no_network_operation_fail_msg);
                                        return;
                                    }

                                    AppNavigator.getInstance().showProgressMessage(R.string.delete_vehicle_progress);
                                    CommunicationService.getInstance()
                                            .enqueue(new SaveTrackeeCommTask(vehicle, new CommunicationHandler() {
                                                @Override
                                                public void handleMessage(Message msg) {

                                                    if(msg.what == 1)
                                                    {
                                                        // The local row is deleted before the detached
                                                        // check, so the local copy is removed even if the
                                                        // screen has already closed.
                                                        DatabaseManager.getInstance().delete(vehicle);
                                                        if(getActivity() == null || isDetached())
                                                        {
                                                            return;
                                                        }

                                                        AppNavigator.getInstance().hideProgress();
                                                        AppNavigator.getInstance().showDialog(R.string.delete_vehicle_header,
                                                                R.string.delete_vehicle_success, R.string.ok, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {

                                                                        dialog.dismiss();
                                                                        AppNavigator.getInstance().popBackStack();
                                                                    }
                                                                });
                                                    }
                                                    else
                                                    {
                                                        if(getActivity() == null || isDetached())
                                                        {
                                                            return;
                                                        }

                                                        AppNavigator.getInstance().hideProgress();
                                                        // Same 403 handling as in the update path: refresh
                                                        // if viewing is still allowed, otherwise go home.
                                                        if(CommunicationHandler.getErrorCode(msg) == 403)
                                                        {
                                                            AppNavigator.getInstance().showDialog(R.string.error,
                                                                    R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {

                                                                            dialog.dismiss();

                                                                            if (AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {
                                                                                initViews();
                                                                            } else if (AdminViewUtils.hasAdminFeatures() &&
                                                                                    !AppNavigator.getInstance().isFragmentOnBackStack(AdminHomeFragment.class.getName())) {
                                                                                AppNavigator.getInstance().navigateHome();
                                                                            } else {
                                                                                AppNavigator.getInstance().navigateHome();
                                                                            }
                                                                        }
                                                                    });
                                                            return;
                                                        }

                                                        // if trackee is missing
                                                        if(msg.obj instanceof CommunicationException && "404".equals(((CommunicationException) msg.obj).errorCode))
                                                        {
                                                            AppNavigator.getInstance().showDialog(R.string.error,
                                                                    R.string.edit_vehicle_trackee_not_found_err, R.string.ok, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {

                                                                            // Here a full trackee sync is queued, and the list
                                                                            // is asked to refresh before this screen is popped.
                                                                            TrackeeManager.getInstance().resetTrackeeForFullSync();
                                                                            dialog.dismiss();
                                                                            Bundle result = new Bundle();
                                                                            result.putBoolean("isRefreshList", true);
                                                                            getParentFragmentManager().setFragmentResult("refreshListRequestKey", result);
                                                                            AppNavigator.getInstance().popBackStack();
                                                                        }
                                                                    });
                                                            return;
                                                        }

                                                        // All other failures show a generic delete error
                                                        // dialog with no follow-up action.
                                                        AppNavigator.getInstance().showDialog(R.string.delete_vehicle_header, R.string.delete_vehicle_error,
                                                                R.string.ok, null);
                                                    }
                                                }
                                            }));
                                }
                            }, R.string.cancel, null);
        } else if (view.getId() == R.id.vehicle_edit_btn) {
            // startEditing enters edit mode. The visibility calls after updateButtonVisibility
            // override what it just set.
            viewModel.startEditing();
            nameLabel.setVisibility(View.GONE);
            // Each entry into edit mode resets the field to the stored name, so earlier unsaved
            // typing in the name field is discarded.
            nameEdit.setText(vehicle.getName());
            nameEdit.setVisibility(View.VISIBLE);
            updateButtonVisibility();
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);

        } else if (view.getId() == R.id.vehicle_edit_cancel_btn) {
            // Checked without validation, so cancel leaves at once when nothing differs from the
            // record and asks before discarding otherwise.
            HashMap<String, Object> changes = collectChangedFields(false, false);
            if (changes == null || changes.isEmpty()) {
                viewModel.stopEditing();
                nameLabel.setVisibility(View.VISIBLE);
                nameEdit.setVisibility(View.GONE);
                updateButtonVisibility();
                // Save and cancel are hidden after updateButtonVisibility so they stay hidden
                // whatever branch it took.
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            } else {
                AppNavigator.getInstance().showConfirmDialog(R.string.error, R.string.edit_vehicle_discard_changes,
                        R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Confirming the discard leaves edit mode; choosing Cancel keeps
                                // the user in edit mode with the edits intact.
                                viewModel.stopEditing();
                                nameLabel.setVisibility(View.VISIBLE);
                                nameEdit.setVisibility(View.GONE);
                                dialog.dismiss();
                                updateButtonVisibility();
                                saveButton.setVisibility(View.GONE);
                                cancelButton.setVisibility(View.GONE);
                            }
                        }, R.string.cancel, null);
            }
        } else if(view.getId() == R.id.vehicle_edit_save_btn) {
            saveChanges();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialLoad = true;
        // Arguments must be present and hold the record under "VEHICLE"; getArguments returning
        // null would throw here.
        Bundle bundle = getArguments();
        vehicle = (VehicleRecord) bundle.getSerializable("VEHICLE");
        viewModel = new ViewModelProvider(this).get(VehicleEditViewModel.class);
        // setVehicleId is given the distance unit setting, default MILES, which
        // convertOdometerReading and the unit label read back; setVehicleName is given the fuel
        // unit setting, default GALLONS.
        viewModel.setVehicleId(AppSettings.getInstance().getString("distance", "MILES"));
        viewModel.setVehicleName(AppSettings.getInstance()
                .getString("fuel", "GALLONS"));
        // This flag decides whether the fourth tab and its validation exist for this screen.
        viewModel.setSaving(AppSettings.getInstance().getBoolean("show.additional.trackee.columns", false));
        viewModel.setVehicle(vehicle);
        // The screen always opens in view mode; edit mode starts only through the edit button.
        viewModel.stopEditing();
        viewModel.observeEditing(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {

                // Only the switch to non-editing is handled here; entering edit mode changes the
                // name views in onClick instead.
                if (!aBoolean) {
                    nameLabel.setVisibility(View.VISIBLE);
                    nameEdit.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_edit_vehicle, container, false);
        // Progress is hidden only on the first creation; a view recreated later leaves it alone.
        if (initialLoad) {
            AppNavigator.getInstance().hideProgress();
        }
        // The pager and tab strip must be set up before setupTabColorizer, which uses the tab
        // layout found here.
        setupViewPager(initialLoad);
        setupTabColorizer();

        nameEdit = rootView.findViewById(R.id.vehicle_edit_name);
        // Names are limited to 35 characters at input time, on top of the blank and spacing checks
        // done on save.
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(35)});
        nameEdit.setText(vehicle.getName());

        nameLabel = rootView.findViewById(R.id.vehicle_view_name);
        nameLabel.setText(vehicle.getName());

        deleteButton = rootView.findViewById(R.id.vehicle_delete_btn);
        editButton = rootView.findViewById(R.id.vehicle_edit_btn);
        saveButton = rootView.findViewById(R.id.vehicle_edit_save_btn);
        cancelButton = rootView.findViewById(R.id.vehicle_edit_cancel_btn);

        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Cleared so a later view recreation skips the first-load steps.
        initialLoad = false;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses whichever dialog was built last, so it does not outlive the destroyed view.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        // Removing the listener here pairs with addListener in onResume, so onClass runs only
        // while the screen is in the foreground.
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Recomputed on resume because the permission settings may have changed while the screen
        // was paused.
        updateButtonVisibility();

        CommunicationService.getInstance().addListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The "VEHICLE_EDIT_MODE" argument opens the screen straight in edit mode, but only with
        // VEHICLES_EDIT, a visible edit button and editing not already on.
        if(getArguments().getBoolean("VEHICLE_EDIT_MODE", false)){
            if(AppSettings.getInstance().getBoolean("VEHICLES_EDIT", false)){

                if((editButton.getVisibility() == View.VISIBLE) && !viewModel.isEditing()){

                    // Clicks the edit button programmatically after 100 ms, so the same edit-entry
                    // steps run as for a tap.
                    editButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            editButton.callOnClick();
                        }
                    }, 100);
                }
            }
        }
    }

    @Override
    public boolean isFullScreen() {

        // True only with both view and edit permissions, while editing, and when unvalidated
        // collection finds at least one change; every other case returns false.
        if (AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false) &&
                AppSettings.getInstance().getBoolean("VEHICLES_EDIT", false)) {

            if (!viewModel.isEditing()) {
                return false;
            }

            HashMap<String, Object> changes = collectChangedFields(false, false);
            return changes != null && !changes.isEmpty();
        }

        return false;
    }

    @Override
    protected String getScreenTitle() {

        return BaseApplication.getAppContext().getString(R.string.vehicles);
    }

    @Override
    public void onReturnedToForeground() {

        // Always asks whether to discard; OK leaves edit mode and pops this screen, while Cancel
        // keeps the screen and its edits.
        AppNavigator.getInstance()
                .showConfirmDialog(R.string.error, R.string.edit_vehicle_discard_changes, R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                viewModel.stopEditing();
                                dialog.dismiss();
                                AppNavigator.getInstance().popBackStack();
                            }
                        }, R.string.cancel, null);
    }
}
