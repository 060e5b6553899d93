/*
 * Runs a vehicle creation wizard with three pages (info, device, fuel), plus a fourth for
 * additional info when the view model's flag is set. A ViewPager2 with swiping turned off holds
 * the pages, so only the action button (forward) and onReturnedToForeground (backward) move
 * between them. Each forward step copies the edited name into the view model's vehicle, runs the
 * current child page's validation and advances only when no errors come back. The last page calls
 * saveVehicle, which enqueues a CreateVehicleCommTask and branches on the reply: success, disabled
 * feature, a tag conflict retried once, or additional fields refused. The vehicle record lives in
 * a VehicleViewModel scoped to this fragment, and child pages are found by their index in the
 * child fragment list.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.create;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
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
import com.evvivan.smartfleet.communication.commTasks.trackee.CreateVehicleCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.vehicles.VehicleListFragment;
import com.evvivan.smartfleet.utility.EntityType;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.Utils;

import viewmodel.VehicleViewModel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Vehicle creating flow.
 */
public class CreateVehicleFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback {

    /**
     * Set in onCreate and cleared at the end of onCreateView, so only the first view creation
     * hides the progress indicator and resets the pager to page 0.
     */
    private boolean initializing = false;
    /**
     * Returned by isFullScreen; cleared when the feature-disabled dialog is shown and when the
     * user leaves the wizard from page 0.
     */
    private boolean featureEnabled = true;
    /**
     * Limits the tag-conflict resync in saveVehicle to one retry per submit; onSubmit resets it
     * and the successful tag fetch sets it.
     */
    private boolean tagRetried = false;

    /**
     * Holds the vehicle being built and the additional-info flag; created with this fragment as
     * owner in onCreate.
     */
    private VehicleViewModel viewModel;

    /**
     * Record read from the fragment arguments; handed to the view model and used to prefill the
     * name views.
     */
    private VehicleRecord vehicle;

    /**
     * Passed to CreateVehicleCommTask; both submit paths in onSubmit set it false, and it becomes
     * true only after the user confirms the additional-fields prompt.
     */
    private boolean includeAdditionalInfo;

    private View rootView;
    private ViewPager2 viewPager;

    private EditText nameEditText;

    private TextView actionButton;

    /**
     * Last dialog built by this fragment (validation errors or success); onDestroyView dismisses
     * it so it does not outlive the view.
     */
    private AppDialog dialog;

    /**
     * Step indicator for page 0; each step has an image, a text and connectors that onPageSelected
     * restyles as the current page changes.
     */
    private View firstIndicator;
    private ImageView firstIndicatorImage;
    private View firstRightConnector;
    private TextView firstIndicatorText;

    private View secondIndicator;
    private ImageView secondIndicatorImage;
    private View secondLeftConnector;
    private View secondRightConnector;
    private TextView secondIndicatorText;

    private View thirdIndicator;
    private ImageView thirdIndicatorImage;
    private View thirdLeftConnector;
    private View thirdRightConnector;
    private TextView thirdIndicatorText;

    /**
     * Fourth step, for additional info; onCreateView hides it together with the third right
     * connector when there is no additional info page.
     */
    private View fourthIndicator;
    private ImageView fourthIndicatorImage;
    private View fourthLeftConnector;
    private TextView fourthIndicatorText;

    /**
     * Read-only name row; hidden when the edit icon swaps in nameEditText.
     */
    private View nameViewContainer;

    /**
     * Returns page 3 by its index in the child fragment list, or null when the wizard has only
     * three pages. The offscreen limit in setupPager equals the page count, so every page stays
     * created and the index matches the page order.
     */
    private CreateVehicleAdditionalInfoFragment getAdditionalInfoFragment() {

        if (viewModel.hasAdditionalInfo()) {
            return (CreateVehicleAdditionalInfoFragment) getChildFragmentManager().getFragments().get(3);
        } else {
            return null;
        }
    }

    private CreateVehicleFuelFragment getFuelFragment() {
        return (CreateVehicleFuelFragment) getChildFragmentManager().getFragments().get(2);
    }

    private CreateVehicleDeviceFragment getDeviceFragment() {
        return (CreateVehicleDeviceFragment) getChildFragmentManager().getFragments().get(1);
    }

    private CreateVehicleInfoFragment getInfoFragment() {
        return (CreateVehicleInfoFragment) getChildFragmentManager().getFragments().get(0);
    }

    /**
     * Validates the name and the current page, then either shows the collected errors in one
     * dialog or moves to the next page; on the final page it saves instead. The trimmed name is
     * copied into the vehicle first so the name check and the save both see what was typed.
     */
    private void onSubmit() {
        tagRetried = false;
        viewModel.getVehicle().setTrackeeName(nameEditText.getText().toString().trim());

        ArrayList<String> errorList = new ArrayList<>();

        if (Utils.isBlankString(viewModel.getVehicle().getTrackeeName())) {
            // Name errors are inserted at index 0 so they lead the list; the page's own errors are
            // appended after them.
            errorList.add(0, BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_name));
        } else {
            // Accepts runs of non-space characters joined by single spaces. Since the name is
            // already trimmed, "Truck 12" passes, while "Truck  12" (two spaces) and "Truck\t12"
            // fail because only one literal space may sit between runs.
            Pattern spacePattern = Pattern.compile("^\\S+( \\S+)*$");
            Matcher spaceMatcher = spacePattern.matcher(viewModel.getVehicle().getTrackeeName());
            if (!spaceMatcher.matches()) {
                errorList.add(0, BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_name_space));
            }
        }

        // The name is checked on every step, so a name emptied after page 0 still blocks moving
        // forward from any later page.
        if (viewPager.getCurrentItem() == 0) {
            errorList.addAll(getInfoFragment().validateVehicleInfo());

            if (errorList.isEmpty()) {
                viewPager.setCurrentItem(1);
            } else {
                dialog = AdminViewUtils.buildErrorDialog(rootView.getContext(), errorList);
            }
        } else if (viewPager.getCurrentItem() == 1) {
            errorList.addAll(getDeviceFragment().collectErrors());

            if (errorList.isEmpty()) {
                viewPager.setCurrentItem(2);
            } else {
                dialog = AdminViewUtils.buildErrorDialog(rootView.getContext(), errorList);
            }
        } else if (viewPager.getCurrentItem() == 2) {
            // Fuel is the last page when there is no additional info, so with no errors it either
            // opens page 3 or saves straight away.
            errorList.addAll(getFuelFragment().validateAndSaveInputs());

            if (errorList.isEmpty()) {
                if (viewModel.hasAdditionalInfo()) {
                    viewPager.setCurrentItem(3);
                } else {
                    includeAdditionalInfo = false;
                    saveVehicle();
                }
            } else {
                dialog = AdminViewUtils.buildErrorDialog(rootView.getContext(), errorList);
            }
        } else {
            // This branch is reached only on page 3, which exists only when hasAdditionalInfo is
            // true, so getAdditionalInfoFragment does not return null here.
            errorList.addAll(getAdditionalInfoFragment().collectAdditionalInfo());

            if (errorList.isEmpty()) {
                includeAdditionalInfo = false;
                saveVehicle();
            } else {
                dialog = AdminViewUtils.buildErrorDialog(rootView.getContext(), errorList);
            }
        }
    }

    /**
     * Clearing featureEnabled makes isFullScreen return false. On OK the user is sent home when
     * lacking view permission, or when lacking create permission with no vehicle list on the
     * stack (else back to the list). In both cases, if admin features exist and the admin home is
     * on the stack, the user goes back to it instead.
     */
    private void showFeatureDisabled() {

        featureEnabled = false;
        AppNavigator.getInstance().showDialog(R.string.error, R.string.feature_disabled_error, R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (!SettingsCache.getInstance().getBoolean("VEHICLES_VIEW", false)) {
                            if (!AdminViewUtils.hasAdminFeatures() ||
                                    !AppNavigator.getInstance().isFragmentOnStack(AdminHomeFragment.class.getName())) {

                                AppNavigator.getInstance().navigateHome();
                            }
                        } else if (!SettingsCache.getInstance().getBoolean("VEHICLES_CREATE", false)) {
                            if (!AppNavigator.getInstance().isFragmentOnStack(VehicleListFragment.class.getName())) {
                                if (!AdminViewUtils.hasAdminFeatures() ||
                                        !AppNavigator.getInstance().isFragmentOnStack(AdminHomeFragment.class.getName())) {

                                    AppNavigator.getInstance().navigateHome();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Submits the view model's vehicle and handles the server reply. Without a network it shows an
     * error with the shared retry listener and returns before any progress is shown. Otherwise
     * progress stays visible until one of the reply branches below hides it or moves on to another
     * request.
     */
    private void saveVehicle() {

        if (!NetworkUtils.isConnected()) {
            AppNavigator.getInstance().showErrorDialog(R.string.no_network_msg, AppNavigator.retryListener);
            return;
        }

        AppNavigator.getInstance().showProgress("Saving vehicle details. Please wait.");

        CommunicationService.getInstance().enqueue(new CreateVehicleCommTask(viewModel.getVehicle(), includeAdditionalInfo, new
                CommunicationHandler() {
                    @Override
                    public void handleMessage(Message msg) {

                        // The trackee cache, and the tag cache when the vehicle carried tags, are
                        // reset before the attachment check, so they are invalidated even if this
                        // screen is already gone.
                        if (msg.what == 1) {
                            TrackeeManager.getInstance().resetTrackeeForSync();
                            if (!Utils.isBlankString(viewModel.getVehicle().vehicleTags)) {
                                TagManager.getInstance().resetForSync(EntityType.VEHICLE);
                            }
                            // Everything after this needs a live activity to inflate views and
                            // build dialogs.
                            if (getActivity() == null || isDetached()) {
                                return;
                            }
                            AppNavigator.getInstance().hideProgress();

                            AppDialog.Builder dialogBuilder = new AppDialog.Builder(getActivity());

                            // Reuses the location_disclaimer_prompt layout as a success notice by
                            // swapping in a tick image and the success text.
                            View v = LayoutInflater.from(getActivity()).inflate(R.layout.location_disclaimer_prompt, null);
                            ((AppCompatImageView) v.findViewById(R.id.ars_err_dialog_img)).setImageResource(R.drawable.ic_tick_large);
                            ((TextView) v.findViewById(R.id.ars_err_dialog_title)).setText(R.string.create_vehicle_update_success_msg);

                            dialogBuilder.setView(v);
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Bundle bundle = new Bundle();
                                    // Publishes isRefreshList=true under "refreshListRequestKey"
                                    // on the parent fragment manager so a listener there can
                                    // reload the list. If no vehicle list is on the stack the user
                                    // is sent home; otherwise this listener does no navigation.
                                    bundle.putBoolean("isRefreshList", true);
                                    getParentFragmentManager().setFragmentResult("refreshListRequestKey", bundle);
                                    if (!AppNavigator.getInstance().isFragmentOnStack(VehicleListFragment.class.getName())) {
                                        AppNavigator.getInstance().navigateHome();
                                    }
                                }
                            });

                            // Kept in the field so onDestroyView can dismiss it.
                            dialog = dialogBuilder.build();

                            return;
                        }

                        if (getActivity() == null || isDetached()) {
                            return;
                        }

                        // A 403 means the feature is off for this user; the same dialog as a
                        // failed permission check in onClass is shown.
                        if (CommunicationHandler.getErrorCode(msg) == 403) {
                            // feature disabled error
                            AppNavigator.getInstance().hideProgress();
                            showFeatureDisabled();
                            return;
                        } else if ((msg.obj instanceof CommunicationException) && "1017".equals(((CommunicationException)
                                msg.obj).errorCode)) {
                            // On the first tag conflict the tag cache is reset and refetched while
                            // progress stays visible. After a successful fetch the device page's
                            // collectErrors runs again, its result ignored, and the save is
                            // repeated with tagRetried set, so a second conflict goes to the else
                            // branch instead of looping.
                            if ("Tag already exists".equals(((CommunicationException) msg.obj).errorMessage)) {
                                // resync the tags and retry once.
                                if (!tagRetried) {
                                    TagManager.getInstance().resetForSync(EntityType.VEHICLE);
                                    TagManager.getInstance().fetchTags(new CommunicationHandler() {
                                        @Override
                                        public void handleMessage(Message message) {
                                            if (message.what == 1) {
                                                tagRetried = true;
                                                getDeviceFragment().collectErrors();
                                                saveVehicle();
                                            } else {
                                                AppNavigator.getInstance().hideProgress();
                                                String error = CommunicationHandler.getErrorMessage(message);
                                                // Messages that are blank or split into more than
                                                // three pieces on periods are replaced, first by the
                                                // original save error and then by the generic text.
                                                // For example, "A. B. C. D" splits into 4 pieces and
                                                // is replaced, while "A.B.C." gives 3 because split
                                                // drops trailing empty pieces, so it is kept.
                                                if (Utils.isBlankString(error) || (error.split("\\.").length > 3)) {
                                                    error = CommunicationHandler.getErrorMessage(msg);
                                                }

                                                if (Utils.isBlankString(error) || (error.split("\\.").length > 3)) {
                                                    error = BaseApplication.getAppContext().getString(R.string.create_vehicle_update_error_msg);
                                                }
                                                AppNavigator.getInstance().showMessage(BaseApplication.getInstance().getString(R.string.error), error);
                                            }
                                        }
                                    });
                                } else {
                                    // Second conflict in this submit: with no tags there is
                                    // nothing to list and the server's message or the edit-error
                                    // text is shown; otherwise the vehicle's tags are listed.
                                    AppNavigator.getInstance().hideProgress();
                                    if (viewModel.getVehicle().vehicleTags == null || Utils.isBlankString(viewModel.getVehicle().vehicleTags)) {
                                        String error = CommunicationHandler.getErrorMessage(msg);
                                        if (Utils.isBlankString(error)) {
                                            error = BaseApplication.getAppContext().getString(R.string.edit_vehicle_update_error_msg);
                                        }
                                        AppNavigator.getInstance().showMessage(BaseApplication.getInstance().getString(R.string.error), error);
                                    } else {
                                        // show dialog
                                        StringBuilder text = new StringBuilder();
                                        text.append("<ul>");
                                        // Tags are split on commas without trimming, so "bus, van"
                                        // yields "bus" and " van"; "bus,van" builds
                                        // "<ul><li>bus</li><li>van</li></ul>" before conversion to
                                        // bulleted text.
                                        String[] tags = viewModel.getVehicle().vehicleTags.split(",");
                                        for (String tag : tags) {
                                            text.append("<li>");
                                            text.append(tag);
                                            text.append("</li>");
                                        }
                                        text.append("</ul>");


                                        AppDialog.Builder builder = new AppDialog.Builder(getActivity());
                                        View view = LayoutInflater.from(getActivity()).inflate(R.layout.err_dialog_tag_exists,
                                                null);
                                        ((TextView) view.findViewById(R.id.tag_err_header)).setText(R.string
                                                .tag_type_mismatch_vehicle_header);
                                        ((TextView) view.findViewById(R.id.tag_err_footer)).setText(R.string
                                                .tag_type_mismatch_vehicle_footer);

                                        ((TextView) view.findViewById(R.id.tag_err_list)).setText(UiUtils.htmlToBulletedText(text.toString(), Color.parseColor("#0C0C0C")));

                                        builder.setTitle(R.string.error);
                                        builder.setCancelable(false);
                                        builder.setNegativeButton(R.string.ok, null);
                                        builder.setView(view);

                                        // This builder result is not stored in the dialog field,
                                        // so onDestroyView does not dismiss it.
                                        builder.build();
                                    }
                                }
                            } else if ("Trackee Additional Fields are not allowed".equals(((CommunicationException)
                                    msg.obj).errorMessage)) {
                                AppNavigator.getInstance().hideProgress();
                                AppNavigator.getInstance().showConfirmDialog(R.string.error, R.string
                                                .edit_vehicle_update_additional_info_error_msg, R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                includeAdditionalInfo = true;
                                                saveVehicle();
                                            }
                                        }, R.string.no, null);
                            } else {
                                // Any other 1017 message uses the same filtering as the branch
                                // below, without the second fallback to the original message.
                                AppNavigator.getInstance().hideProgress();
                                String error = CommunicationHandler.getErrorMessage(msg);
                                if (Utils.isBlankString(error) || (error.split("\\.").length > 3)) {
                                    error = BaseApplication.getAppContext().getString(R.string.create_vehicle_update_error_msg);
                                }
                                AppNavigator.getInstance().showMessage(BaseApplication.getInstance().getString(R.string.error), error);
                            }
                        } else {
                            // Other failures: the server message is shown unless it is blank or
                            // splits into more than three period-separated pieces, in which case
                            // the generic create error is used.
                            AppNavigator.getInstance().hideProgress();
                            String error = CommunicationHandler.getErrorMessage(msg);
                            if (Utils.isBlankString(error) || (error.split("\\.").length > 3)) {
                                error = BaseApplication.getAppContext().getString(R.string.create_vehicle_update_error_msg);
                            }
                            AppNavigator.getInstance().showMessage(BaseApplication.getInstance().getString(R.string.error), error);
                        }
                    }
                }));
    }

    /**
     * Calls initViews on each child page; the additional info page is included only when it
     * exists. onClass calls this after the permission check passes.
     */
    @Override
    public void initViews() {

        BaseFragment infoFrag = getInfoFragment();
        if (infoFrag != null) {
            infoFrag.initViews();
        }

        BaseFragment deviceFrag = getDeviceFragment();
        if (deviceFrag != null) {
            deviceFrag.initViews();
        }

        BaseFragment fuelFrag = getFuelFragment();
        if (fuelFrag != null) {
            fuelFrag.initViews();
        }

        BaseFragment additionalFrag = getAdditionalInfoFragment();

        if (additionalFrag != null) {
            additionalFrag.initViews();
        }
    }

    @Override
    public String getFragmentTag() {
        return "CreateVehicleFragment";
    }

    @Override
    public String getSectionName() {
        return "Admin";
    }

    /**
     * Both flags default to false, so settings that are missing from the cache count as denied and
     * lead to the feature-disabled dialog.
     */
    @Override
    public void onClass(Class clazz) {

        // both the view and the create permission are required
        if (SettingsCache.getInstance().getBoolean("VEHICLES_VIEW", false)) {
            if (SettingsCache.getInstance().getBoolean("VEHICLES_CREATE", false)) {
                initViews();
                return;
            }
        }

        showFeatureDisabled();
    }

    /**
     * Finds the pager and sets its offscreen limit to the page count (4 or 3) so all pages stay
     * created for the index lookups. User swiping is off, so only setCurrentItem calls in this
     * class change pages. The page callback is registered before the adapter is set, and the pager
     * moves to page 0 only when reset is true.
     */
    void setupPager(boolean reset) {

        viewPager = rootView.findViewById(R.id.create_vehicle_viewpager);
        if (viewModel.hasAdditionalInfo()) {
            viewPager.setOffscreenPageLimit(4);
        } else {
            viewPager.setOffscreenPageLimit(3);
        }

        viewPager.setUserInputEnabled(false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // The keyboard is hidden both while scrolling and on selection, because a page
                // change can leave focus in a field on the page that slides away.
                AppNavigator.getInstance().hideKeyboard();
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                AppNavigator.getInstance().hideKeyboard();

                // "Next" shows on every page except the last one: page 2 when there is no
                // additional info, page 3 when there is.
                if (position == 0 || position == 1) {
                    actionButton.setText(R.string.next);
                } else if (position == 2 && viewModel.hasAdditionalInfo()) {
                    actionButton.setText(R.string.next);
                } else {
                    actionButton.setText(R.string.vehicle_create_submit_btn);
                }

                // Steps before the current page get a check icon, a solid ring and a highlighted
                // right connector; the current step gets an empty ring, a highlighted left
                // connector and a highlighted text colour; later steps are disabled. For position
                // 2, steps one and two show checks, step three shows the ring with only its left
                // connector lit, and step four is disabled.
                if (position == 0) {
                    firstIndicatorImage.setImageDrawable(null);
                    firstIndicatorImage.setBackgroundResource(R.drawable.shape_ring_vehicle);
                    firstRightConnector.setBackgroundResource(R.color.text_color_disabled);
                    firstIndicatorText.setTextColor(Color.parseColor("#468800"));

                    secondIndicatorImage.setImageDrawable(null);
                    secondIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_disabled);
                    secondLeftConnector.setBackgroundResource(R.color.text_color_disabled);
                    secondRightConnector.setBackgroundResource(R.color.text_color_disabled);
                    secondIndicatorText.setTextColor(Color.parseColor("#D8D8D8"));

                    thirdIndicatorImage.setImageDrawable(null);
                    thirdIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_disabled);
                    thirdLeftConnector.setBackgroundResource(R.color.text_color_disabled);
                    thirdRightConnector.setBackgroundResource(R.color.text_color_disabled);
                    thirdIndicatorText.setTextColor(Color.parseColor("#D8D8D8"));

                    fourthIndicatorImage.setImageDrawable(null);
                    fourthIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_disabled);
                    fourthLeftConnector.setBackgroundResource(R.color.text_color_disabled);
                    fourthIndicatorText.setTextColor(Color.parseColor("#D8D8D8"));
                } else if (position == 1) {
                    firstIndicatorImage.setImageResource(R.drawable.ic_check);
                    firstIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_vehicle);
                    firstRightConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    firstIndicatorText.setTextColor(Color.parseColor("#468800"));

                    secondIndicatorImage.setImageDrawable(null);
                    secondIndicatorImage.setBackgroundResource(R.drawable.shape_ring_vehicle);
                    secondLeftConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    secondRightConnector.setBackgroundResource(R.color.text_color_disabled);
                    secondIndicatorText.setTextColor(Color.parseColor("#468800"));

                    thirdIndicatorImage.setImageDrawable(null);
                    thirdIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_disabled);
                    thirdLeftConnector.setBackgroundResource(R.color.text_color_disabled);
                    thirdRightConnector.setBackgroundResource(R.color.text_color_disabled);
                    thirdIndicatorText.setTextColor(Color.parseColor("#D8D8D8"));

                    fourthIndicatorImage.setImageDrawable(null);
                    fourthIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_disabled);
                    fourthLeftConnector.setBackgroundResource(R.color.text_color_disabled);
                    fourthIndicatorText.setTextColor(Color.parseColor("#D8D8D8"));
                } else if (position == 2) {
                    firstIndicatorImage.setImageResource(R.drawable.ic_check);
                    firstIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_vehicle);
                    firstRightConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    firstIndicatorText.setTextColor(Color.parseColor("#468800"));

                    secondIndicatorImage.setImageResource(R.drawable.ic_check);
                    secondIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_vehicle);
                    secondLeftConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    secondRightConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    secondIndicatorText.setTextColor(Color.parseColor("#468800"));

                    thirdIndicatorImage.setImageDrawable(null);
                    thirdIndicatorImage.setBackgroundResource(R.drawable.shape_ring_vehicle);
                    thirdLeftConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    thirdRightConnector.setBackgroundResource(R.color.text_color_disabled);
                    thirdIndicatorText.setTextColor(Color.parseColor("#468800"));

                    fourthIndicatorImage.setImageDrawable(null);
                    fourthIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_disabled);
                    fourthLeftConnector.setBackgroundResource(R.color.text_color_disabled);
                    fourthIndicatorText.setTextColor(Color.parseColor("#D8D8D8"));

                } else if (position == 3) {
                    firstIndicatorImage.setImageResource(R.drawable.ic_check);
                    firstIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_vehicle);
                    firstRightConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    firstIndicatorText.setTextColor(Color.parseColor("#468800"));

                    secondIndicatorImage.setImageResource(R.drawable.ic_check);
                    secondIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_vehicle);
                    secondLeftConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    secondRightConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    secondIndicatorText.setTextColor(Color.parseColor("#468800"));

                    thirdIndicatorImage.setImageResource(R.drawable.ic_check);
                    thirdIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_vehicle);
                    thirdLeftConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    thirdRightConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    thirdIndicatorText.setTextColor(Color.parseColor("#468800"));

                    fourthIndicatorImage.setImageDrawable(null);
                    fourthIndicatorImage.setBackgroundResource(R.drawable.shape_ring_vehicle);
                    fourthLeftConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    fourthIndicatorText.setTextColor(Color.parseColor("#468800"));
                }
            }
        });
        // The same hasAdditionalInfo flag decides the offscreen limit above, the indicator
        // visibility in onCreateView and the button text, so these settings stay consistent.
        viewPager.setAdapter(new VehicleInfoPagerAdapter(this, viewModel.hasAdditionalInfo()));

        if (reset) {
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * The keyboard is hidden first on any click; the edit-icon branch then shows it again on
     * purpose for the name field.
     */
    @Override
    public void onClick(View v) {

        AppNavigator.getInstance().hideKeyboard();

        if (v.getId() == R.id.create_vehicle_action_btn) {
            onSubmit();
        } else if (v.getId() == R.id.create_vehicle_name_edit) {
            // Swaps the read-only name row for the edit field, puts the caret after the last
            // character and asks for the soft keyboard.
            nameViewContainer.setVisibility(View.GONE);
            nameEditText.setVisibility(View.VISIBLE);
            nameEditText.requestFocus();
            nameEditText.setSelection(nameEditText.getText().length());
            InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Marks the first view creation as pending and loads the vehicle and the additional-info flag
     * from the arguments into the view model.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initializing = true;

        if (getArguments() != null) {
            vehicle = (VehicleRecord) getArguments().getSerializable("com.evvivan.smartfleet.CreateVehicleFragment.EXTRA_VEHICLE");
        }

        // setVehicle runs on every onCreate, so the view model's vehicle is replaced by the
        // argument record each time the fragment is created.
        viewModel = new ViewModelProvider(this).get(VehicleViewModel.class);
        viewModel.setVehicle(vehicle);
        viewModel.setAdditionalInfo(getArguments().getBoolean("com.evvivan.smartfleet.CreateVehicleFragment.ADDITIONAL_INFO_FLAG"));
    }

    /**
     * Inflates the layout, sets up the pager and binds the name views, step indicators and action
     * button. Only the first creation after onCreate hides progress and resets the pager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_vehicle, container, false);

        if (initializing) {
            AppNavigator.getInstance().hideProgress();
        }

        setupPager(initializing);

        nameViewContainer = rootView.findViewById(R.id.create_vehicle_name_view_container);

        ((TextView) rootView.findViewById(R.id.create_vehicle_name_view)).setText(vehicle.getTrackeeName());
        ((ImageView) rootView.findViewById(R.id.create_vehicle_name_edit)).setOnClickListener(this);

        nameEditText = rootView.findViewById(R.id.create_vehicle_name);
        // Caps the typed name at 35 characters; onSubmit then checks it for blanks and spacing.
        nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(35)});
        nameEditText.setText(vehicle.getTrackeeName());

        firstIndicator = rootView.findViewById(R.id.first_indicator);
        firstIndicatorImage = rootView.findViewById(R.id.first_indicator_image);
        firstRightConnector = rootView.findViewById(R.id.first_indicator_right_connector);
        firstIndicatorText = rootView.findViewById(R.id.first_indicator_textview);

        secondIndicator = rootView.findViewById(R.id.second_indicator);
        secondIndicatorImage = rootView.findViewById(R.id.second_indicator_image);
        secondLeftConnector = rootView.findViewById(R.id.second_indicator_left_connector);
        secondRightConnector = rootView.findViewById(R.id.second_indicator_right_connector);
        secondIndicatorText = rootView.findViewById(R.id.second_indicator_textview);

        thirdIndicator = rootView.findViewById(R.id.third_indicator);
        thirdIndicatorImage = rootView.findViewById(R.id.third_indicator_image);
        thirdLeftConnector = rootView.findViewById(R.id.third_indicator_left_connector);
        thirdRightConnector = rootView.findViewById(R.id.third_indicator_right_connector);
        thirdIndicatorText = rootView.findViewById(R.id.third_indicator_textview);

        fourthIndicator = rootView.findViewById(R.id.fourth_indicator);
        fourthIndicatorImage = rootView.findViewById(R.id.fourth_indicator_image);
        fourthLeftConnector = rootView.findViewById(R.id.fourth_indicator_left_connector);
        fourthIndicatorText = rootView.findViewById(R.id.fourth_indicator_textview);

        // Without additional info the fourth step and the connector leading to it are hidden, so
        // the indicator shows three steps.
        if (!viewModel.hasAdditionalInfo()) {
            fourthIndicator.setVisibility(View.GONE);
            thirdRightConnector.setVisibility(View.GONE);
        } else {
            fourthIndicator.setVisibility(View.VISIBLE);
            thirdRightConnector.setVisibility(View.VISIBLE);
        }

        actionButton = rootView.findViewById(R.id.create_vehicle_action_btn);
        actionButton.setOnClickListener(this);

        // Later view recreations in the same fragment instance skip the progress hiding and the
        // pager reset.
        initializing = false;

        return rootView;
    }

    /**
     * Dismisses the last stored dialog together with the view so it is not left attached to a
     * destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Registration is paired with onResume, so this fragment is a communication listener only
     * while it is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    public boolean isFullScreen() {
        return featureEnabled;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.vehicles);
    }

    /**
     * Steps the wizard back one page. The current page's collect or validate call runs first, its
     * errors ignored, and only the additional info page is null-checked. On page 0 the name and
     * info page are saved the same way, featureEnabled is cleared and the navigator goes back out
     * of the wizard.
     */
    @Override
    public void onReturnedToForeground() {

        if (viewPager.getCurrentItem() > 0) {
            if (viewPager.getCurrentItem() == 1) {
                getDeviceFragment().collectErrors();
            } else if (viewPager.getCurrentItem() == 2) {
                getFuelFragment().validateAndSaveInputs();
            } else if (viewPager.getCurrentItem() == 3) {
                if (getAdditionalInfoFragment() != null) {
                    getAdditionalInfoFragment().collectAdditionalInfo();
                }
            }
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            viewModel.getVehicle().setTrackeeName(nameEditText.getText().toString().trim());
            getInfoFragment().validateVehicleInfo();
            featureEnabled = false;
            AppNavigator.getInstance().goBack();
        }
    }
}
