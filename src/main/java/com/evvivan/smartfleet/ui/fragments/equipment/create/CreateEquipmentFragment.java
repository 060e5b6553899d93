/*
 * Runs a three-page wizard that builds one new equipment record and submits it to a server.
 * onCreate fills an equipment object with a preselected category and group and gives it to a view
 * model. The pager pages are child fragments looked up by index. Next validates the current page
 * before moving on and submits only from the last page. On success the submit reply updates the
 * local category count and returns to the equipment list; otherwise server field errors are routed
 * onto the pages, and a step indicator is recolored on every page change.
 */
package com.evvivan.smartfleet.ui.fragments.equipment.create;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.evvivan.smartfleet.communication.commTasks.equipments.CreateEquipmentCommTask;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentCategory;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.ui.fragments.equipment.EquipmentHomeFragment;
import com.evvivan.smartfleet.ui.fragments.equipment.EquipmentUiHelper;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import database.DatabaseManager;

import app.equipment.picker.EquipmentViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Listens to both bottom buttons through onClick, and is a ClassCallback so the communication
 * service can call onClass while it is registered between onResume and onPause.
 */
public class CreateEquipmentFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback {

    private View rootView;
    private ViewPager2 viewPager;
    private TextView nextButton;
    private TextView cancelButton;
    /**
     * True from onCreate until the first onResume ends. It makes onCreateView dismiss the progress
     * dialog and open page 0, and it makes that first onResume skip the feature check.
     */
    private boolean isFirstLoad = false;
    private EquipmentViewModel viewModel;
    private AppDialog dialog;
    /**
     * Returned by isFullScreen. Cleared just before the wizard is left through back navigation or
     * through the feature-disabled dialog.
     */
    private boolean fullScreen = true;
    private TextViewWithCustomFont firstIndicatorImage;
    private View firstIndicatorRightConnector;
    private TextView firstIndicatorText;
    private TextViewWithCustomFont secondIndicatorImage;
    private View secondIndicatorLeftConnector;
    private View secondIndicatorRightConnector;
    private TextView secondIndicatorText;
    private TextViewWithCustomFont thirdIndicatorImage;
    private View thirdIndicatorLeftConnector;
    private TextView thirdIndicatorText;
    /**
     * Created in onCreate and given to the view model; onBackPressed and the success path read
     * this field directly.
     */
    private EtEquipment equipment;
    /**
     * Both values are set in onCreate. onBackPressed treats category and group as unchanged while
     * they still match these, so a preselection alone never triggers the discard prompt.
     */
    private GroupInfo defaultGroup = null;
    private EquipmentCategory selectedCategory = null;

    /**
     * Set once the last page passes local validation and a submit starts. Only after that does
     * updateIndicators run page validation and show error colors, because its checks short-circuit
     * on this flag.
     */
    private boolean submitAttempted = false;

    /**
     * Runs the delayed Next step on the main thread; onDestroyView clears its queue.
     */
    private Handler handler = new Handler();

    /**
     * These lookups depend on the child fragment list keeping page order: index 0 is identity, 1
     * is purchase and 2 is lifecycle. A page the pager has not created yet is null.
     */
    private CreateEquipmentIdentityFragment getIdentityFragment() {
        return (CreateEquipmentIdentityFragment) page(0);
    }

    private CreateEquipmentLifecycleFragment getLifecycleFragment() {
        return (CreateEquipmentLifecycleFragment) page(2);
    }

    private CreateEquipmentPurchaseFragment getPurchaseFragment() {
        return (CreateEquipmentPurchaseFragment) page(1);
    }

    /**
     * Shared lookup for the three getters above; it reads the child fragment list again on each
     * call.
     */
    private androidx.fragment.app.Fragment page(int index) {
        java.util.List<androidx.fragment.app.Fragment> pages = getChildFragmentManager().getFragments();
        // An index past the end of the list gives null instead of throwing, so page(2) is null
        // while the list holds only two fragments.
        return index < pages.size() ? pages.get(index) : null;
    }

    void setupPager(boolean isFirstTime) {
        viewPager = rootView.findViewById(R.id.create_equipment_viewpager);
        // With three pages, a limit of 2 keeps every page within range of whichever page is
        // current. Each child fragment is therefore kept once it is created instead of being
        // released when the user moves two pages away.
        viewPager.setOffscreenPageLimit(2);
        // Swiping is off, so pages change only through onNextPressed, onBackPressed and the submit
        // error handler. A page cannot be passed forward without its Next validation succeeding.
        viewPager.setUserInputEnabled(false);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // Closes the keyboard as soon as a transition starts, not only once the new page
                // is selected.
                AppNavigator.getInstance().hideKeyboard();
            }

            @Override
            public void onPageSelected(int position) {
                AppNavigator.getInstance().hideKeyboard();
                // Button labels follow the position: page 0 gets Next and Cancel, page 1 gets Next
                // and Back, and page 2 gets the create label and Back. Any other position falls
                // into the last branch.
                if (position == 0) {
                    nextButton.setText(R.string.next);
                    cancelButton.setText(R.string.cancel);
                } else if (position == 1) {
                    nextButton.setText(R.string.next);
                    cancelButton.setText(R.string.back);
                } else {
                    nextButton.setText(R.string.eq_create_equipment_btn);
                    cancelButton.setText(R.string.back);
                }
                updateIndicators(position);
            }
        });

        // The adapter is built with this fragment as its host; page() looks the pages up in this
        // fragment's child fragment manager.
        viewPager.setAdapter(new EquipmentFragmentAdapter(this));

        // Only a fresh creation jumps to page 0; a view rebuilt later leaves the current item to
        // the pager.
        if (isFirstTime) {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before either action, so the delayed Next check and the back flow
        // both start with it closed.
        AppNavigator.getInstance().hideKeyboard();
        if (v.getId() == R.id.create_equipment_action_btn_next) {
            onNextPressed();
        } else if (v.getId() == R.id.create_equipment_action_btn_cancel) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirstLoad = true;
        // The view model is scoped to this fragment and receives the equipment built in this
        // method, after the preselections below are applied.
        viewModel = new ViewModelProvider(this).get(EquipmentViewModel.class);
        equipment = new EtEquipment();
        // The category argument is optional; without it the equipment starts with no category.
        if (getArguments() != null) {
            // preselect the category passed by the caller
            if (getArguments().getSerializable("ARG_CATEGORY") != null) {
                selectedCategory = (EquipmentCategory) getArguments().getSerializable("ARG_CATEGORY");
                equipment.setCategoryId(selectedCategory.getCategoryId());
                equipment.setCategoryName(selectedCategory.getName());
            }
        }
        // preselect the default group, or else the first group by name
        ArrayList<GroupInfo> groupList = DatabaseManager.getInstance().query(GroupInfo.class, "GROUP_NAME='Default Group'");
        if (groupList.isEmpty()) {
            groupList = DatabaseManager.getInstance().queryOrdered(GroupInfo.class, null, "GROUP_NAME ASC", "1");
        }
        if (!groupList.isEmpty()) {
            defaultGroup = groupList.get(0);
            if (defaultGroup != null) {
                equipment.setGroupId(defaultGroup.groupId);
                equipment.setGroupName(defaultGroup.groupName);
            }
        }
        viewModel.setEquipment(equipment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_equipment, container, false);

        // dismiss any pending progress dialog
        if (isFirstLoad) {
            AppNavigator.getInstance().dismissProgress();
        }

        setupPager(isFirstLoad);

        firstIndicatorImage = rootView.findViewById(R.id.first_indicator_image);
        firstIndicatorRightConnector = rootView.findViewById(R.id.first_indicator_right_connector);
        firstIndicatorText = rootView.findViewById(R.id.first_indicator_textview);
        secondIndicatorImage = rootView.findViewById(R.id.second_indicator_image);
        secondIndicatorLeftConnector = rootView.findViewById(R.id.second_indicator_left_connector);
        secondIndicatorRightConnector = rootView.findViewById(R.id.second_indicator_right_connector);
        secondIndicatorText = rootView.findViewById(R.id.second_indicator_textview);
        thirdIndicatorImage = rootView.findViewById(R.id.third_indicator_image);
        thirdIndicatorLeftConnector = rootView.findViewById(R.id.third_indicator_left_connector);
        thirdIndicatorText = rootView.findViewById(R.id.third_indicator_textview);

        nextButton = rootView.findViewById(R.id.create_equipment_action_btn_next);
        cancelButton = rootView.findViewById(R.id.create_equipment_action_btn_cancel);

        // Both buttons route to onClick, which picks the action by view id.
        nextButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void initViews() {

        // Each page is refreshed only if the pager has already created it; missing pages are
        // skipped.
        BaseFragment identityFragment = getIdentityFragment();
        if (identityFragment != null) {
            identityFragment.initViews();
        }

        BaseFragment purchaseFragment = getPurchaseFragment();
        if (purchaseFragment != null) {
            purchaseFragment.initViews();
        }

        BaseFragment lifecycleFragment = getLifecycleFragment();
        if (lifecycleFragment != null) {
            lifecycleFragment.initViews();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping pending callbacks stops a queued Next step from running against this view after
        // it is gone. Any open dialog is closed as well.
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.eq_create_page_title);
    }

    @Override
    public String getScreenName() {
        return "CreateEquipmentFragment";
    }

    @Override
    public String getScreenCategory() {
        return "Equipment";
    }

    @Override
    public void onClass(Class className) {
        // Runs on every resume after the first, and from the communication service while
        // registered. If equipment views are disabled, the disabled dialog is shown instead of
        // refreshing the pages.
        if (!EquipmentUiHelper.areEquipmentViewsEnabled()) {
            showFeatureDisabledDialog();
        } else {
            initViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume, so the fragment is listed with the service only
        // while it is resumed.
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after onCreate skips the check. isFirstLoad is then cleared, so every
        // later resume runs onClass.
        if (!isFirstLoad) {
            onClass(null);
        }
        isFirstLoad = false;
        CommunicationService.getInstance().addListener(this);
    }

    private void onNextPressed() {
        AppNavigator.getInstance().hideKeyboard();
        // The page check runs 200 ms later on the main thread, after the keyboard hide request.
        // onDestroyView removes it if the view is destroyed first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // validate for current fragment
                if (viewPager.getCurrentItem() == 0) {
                    if (getIdentityFragment().validateInput(true)) {
                        viewPager.setCurrentItem(1);
                    }
                } else if (viewPager.getCurrentItem() == 1) {
                    if (getPurchaseFragment().validate(true)) {
                        viewPager.setCurrentItem(2);
                    }
                } else {
                    if (getLifecycleFragment() != null && getLifecycleFragment().validate(true)) {
                        // The flag is set before submitting so that later indicator updates, such
                        // as after an error moves the pager back, color the pages that fail.
                        submitAttempted = true;
                        // last page is valid, submit the equipment
                        submitEquipment();
                    }
                }
            }
        }, 200);
    }

    private void updateIndicators(int newPosition) {
        // While submitAttempted is false, the && stops before validateInput. No page is validated
        // and no error color appears before the first submit.
        boolean shouldValidateFirstPage = submitAttempted && !(getIdentityFragment().validateInput(true));
        // Colors follow one pattern: the current step has one color, earlier steps a second color
        // and later steps gray. Any step whose page fails validation after a submit attempt takes
        // the error color instead. For example, at position 1 after a submit where only the
        // purchase page fails, step one shows the passed color and step two the error color.
        if (newPosition == 0) {
            if (shouldValidateFirstPage) {
                // A step's right connector and the next step's left connector always share that
                // step's color, so the line between them reads as one.
                firstIndicatorImage.getBackground().setTint(Color.parseColor("#D70D2B"));
                firstIndicatorRightConnector.setBackgroundColor(Color.parseColor("#D70D2B"));
                firstIndicatorText.setTextColor(Color.parseColor("#D70D2B"));
                secondIndicatorLeftConnector.setBackgroundColor(Color.parseColor("#D70D2B"));
            } else {
                firstIndicatorImage.getBackground().setTint(Color.parseColor("#076AAD"));
                firstIndicatorRightConnector.setBackgroundColor(Color.parseColor("#076AAD"));
                firstIndicatorText.setTextColor(Color.parseColor("#076AAD"));
                secondIndicatorLeftConnector.setBackgroundColor(Color.parseColor("#076AAD"));
            }
            secondIndicatorImage.getBackground().setTint(Color.parseColor("#D8D8D8"));
            secondIndicatorRightConnector.setBackgroundColor(Color.parseColor("#D8D8D8"));
            secondIndicatorText.setTextColor(Color.parseColor("#595E6F"));
            thirdIndicatorImage.getBackground().setTint(Color.parseColor("#D8D8D8"));
            thirdIndicatorLeftConnector.setBackgroundColor(Color.parseColor("#D8D8D8"));
            thirdIndicatorText.setTextColor(Color.parseColor("#595E6F"));
        } else if (newPosition == 1) {
            // The third page is not validated at this position, since step three is always gray
            // here.
            boolean shouldValidateSecondPage = submitAttempted && !(getPurchaseFragment().validate(true));
            if (shouldValidateFirstPage) {
                firstIndicatorImage.getBackground().setTint(Color.parseColor("#D70D2B"));
                firstIndicatorRightConnector.setBackgroundColor(Color.parseColor("#D70D2B"));
                firstIndicatorText.setTextColor(Color.parseColor("#D70D2B"));
                secondIndicatorLeftConnector.setBackgroundColor(Color.parseColor("#D70D2B"));
            } else {
                firstIndicatorImage.getBackground().setTint(Color.parseColor("#4EBD20"));
                firstIndicatorRightConnector.setBackgroundColor(Color.parseColor("#4EBD20"));
                firstIndicatorText.setTextColor(Color.parseColor("#4EBD20"));
                secondIndicatorLeftConnector.setBackgroundColor(Color.parseColor("#4EBD20"));
            }
            if (shouldValidateSecondPage) {
                secondIndicatorImage.getBackground().setTint(Color.parseColor("#D70D2B"));
                secondIndicatorRightConnector.setBackgroundColor(Color.parseColor("#D70D2B"));
                secondIndicatorText.setTextColor(Color.parseColor("#D70D2B"));
                thirdIndicatorLeftConnector.setBackgroundColor(Color.parseColor("#D70D2B"));
            } else {
                secondIndicatorImage.getBackground().setTint(Color.parseColor("#076AAD"));
                secondIndicatorRightConnector.setBackgroundColor(Color.parseColor("#076AAD"));
                secondIndicatorText.setTextColor(Color.parseColor("#076AAD"));
                thirdIndicatorLeftConnector.setBackgroundColor(Color.parseColor("#076AAD"));
            }

            thirdIndicatorImage.getBackground().setTint(Color.parseColor("#D8D8D8"));
            thirdIndicatorText.setTextColor(Color.parseColor("#595E6F"));
        } else if (newPosition == 2) {
            boolean shouldValidateSecondPage = submitAttempted && !(getPurchaseFragment().validate(true));
            // Only the last position checks all three pages.
            boolean shouldValidateThirdPage = submitAttempted && !(getLifecycleFragment().validate(true));
            if (shouldValidateFirstPage) {
                firstIndicatorImage.getBackground().setTint(Color.parseColor("#D70D2B"));
                firstIndicatorRightConnector.setBackgroundColor(Color.parseColor("#D70D2B"));
                firstIndicatorText.setTextColor(Color.parseColor("#D70D2B"));
                secondIndicatorLeftConnector.setBackgroundColor(Color.parseColor("#D70D2B"));
            } else {
                firstIndicatorImage.getBackground().setTint(Color.parseColor("#4EBD20"));
                firstIndicatorRightConnector.setBackgroundColor(Color.parseColor("#4EBD20"));
                firstIndicatorText.setTextColor(Color.parseColor("#4EBD20"));
                secondIndicatorLeftConnector.setBackgroundColor(Color.parseColor("#4EBD20"));
            }
            if (shouldValidateSecondPage) {
                secondIndicatorImage.getBackground().setTint(Color.parseColor("#D70D2B"));
                secondIndicatorRightConnector.setBackgroundColor(Color.parseColor("#D70D2B"));
                secondIndicatorText.setTextColor(Color.parseColor("#D70D2B"));
                thirdIndicatorLeftConnector.setBackgroundColor(Color.parseColor("#D70D2B"));
            } else {
                secondIndicatorImage.getBackground().setTint(Color.parseColor("#4EBD20"));
                secondIndicatorRightConnector.setBackgroundColor(Color.parseColor("#4EBD20"));
                secondIndicatorText.setTextColor(Color.parseColor("#4EBD20"));
                thirdIndicatorLeftConnector.setBackgroundColor(Color.parseColor("#4EBD20"));
            }
            if (shouldValidateThirdPage) {
                thirdIndicatorImage.getBackground().setTint(Color.parseColor("#D70D2B"));
                thirdIndicatorText.setTextColor(Color.parseColor("#D70D2B"));
            } else {
                thirdIndicatorImage.getBackground().setTint(Color.parseColor("#076AAD"));
                thirdIndicatorText.setTextColor(Color.parseColor("#076AAD"));
            }
        }
    }

    private void showFeatureDisabledDialog() {
        // fullScreen is cleared as soon as the dialog opens, whichever way the user then leaves.
        fullScreen = false;
        dialog = new AppDialog.Builder(requireActivity())
                .setTitle(R.string.error)
                .setMessage(R.string.feature_disabled_error)
                .setNeutralButton(R.string.ok, (di, which) -> {
                    di.dismiss();

                    // The exit depends on the settings. With equipment viewing off, the user goes
                    // home. With viewing on but creation off, the list is asked to refresh and the
                    // stack pops back to it. With both on, the dialog only closes and the wizard
                    // stays.
                    if (!AppSettings.getInstance().getBoolean("EQUIPMENT_VIEW", false)) {
                        AppNavigator.getInstance().navigateHome();
                    } else if (!AppSettings.getInstance().getBoolean("EQUIPMENT_CREATE", false)) {
                        Bundle extras = new Bundle();
                        // A null name sends the same refresh request as the success path, but with
                        // no created equipment.
                        extras.putString("eqNameCreated", null);
                        getParentFragmentManager().setFragmentResult("refreshListRequestKey", extras);
                        AppNavigator.getInstance().popBackStackTo(EquipmentHomeFragment.class.getName());
                    }
                })
                .show();
    }

    private void submitEquipment() {
        // Without a network no progress dialog is shown and no request is queued; the user stays
        // on the last page and sees a message.
        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.MSG_TYPE_ERROR);
            return;
        }
        AppNavigator.getInstance().showProgress(R.string.create_equipment_submit_msg);

        // The task receives the view model's equipment. Each reply branch returns early if the
        // fragment has no activity or is detached, before touching any view.
        CommunicationService.getInstance().enqueue(new CreateEquipmentCommTask(viewModel.getEquipment(), new CommunicationHandler() {

            @Override
            public void handleMessage(Message msg) {
                // A what value of 1 is handled as success; every other value goes to the error
                // path.
                if (msg.what == 1) {
                    if (getActivity() == null || isDetached()) {
                        return;
                    }
                    // Raises the locally stored count of the equipment's category by one, for
                    // example from 4 to 5. Equipment without a category skips this step.
                    if (!AppUtils.isBlankString(viewModel.getEquipment().getCategoryId())) {
                        String activeCategoryId = viewModel.getEquipment().getCategoryId();
                        ArrayList<EquipmentCategory> categoryList = DatabaseManager.getInstance().query(EquipmentCategory.class, "CATEGORY_ID='" + activeCategoryId + "'");
                        ContentValues cv = new ContentValues();
                        cv.put("EQ_COUNT", categoryList.get(0).getEquipmentCount() + 1);
                        DatabaseManager.getInstance().update(EquipmentCategory.class, cv, "CATEGORY_ID='" + activeCategoryId + "'", null);
                    }
                    // CLOSE "loading..." dialog
                    AppNavigator.getInstance().dismissProgress();

                    // tell the list to refresh, passing the created equipment's name
                    Bundle extras = new Bundle();
                    // The name is read from the equipment field created in onCreate.
                    extras.putString("eqNameCreated", equipment.getName());
                    getParentFragmentManager().setFragmentResult("refreshListRequestKey", extras);

                    AppNavigator.getInstance().popBackStackTo(EquipmentHomeFragment.class.getName());
                } else {
                    if (getActivity() == null || isDetached()) {
                        return;
                    }

                    // On 403, creation is turned off in settings and a sync is requested before
                    // the disabled dialog opens. That dialog's OK button then leaves for home or
                    // the list, depending on EQUIPMENT_VIEW.
                    if (CommunicationHandler.getErrorCode(msg) == 403) { // Feature disabled
                        AppNavigator.getInstance().dismissProgress(); // CLOSE "loading..." dialog
                        AppSettings.getInstance().setBoolean("EQUIPMENT_CREATE", false);
                        CommunicationService.getInstance().requestImmediateSync();
                        showFeatureDisabledDialog();
                    } else {
                        AppNavigator.getInstance().dismissProgress(); // CLOSE "loading..." dialog
                        Object obj = msg.obj;
                        // Field errors are used only when the exception carries an error map; any
                        // other failure shows the general dialog.
                        if (obj instanceof CommunicationException && ((CommunicationException) obj).errorFields != null) {
                            HashMap<String, String> errFields = ((CommunicationException) obj).errorFields;
                            // Collects the index of each page that got at least one field error,
                            // so the pager can jump to the earliest one afterwards.
                            Set<Integer> targetFragmentSet = new HashSet<>();

                            // Each known server key shows its message on the matching field of its
                            // page. Unknown keys are ignored, and repeated page indexes collapse
                            // into one entry in the set.
                            for (String key : errFields.keySet()) {
                                switch (key) {
                                    case "AZGETEM-003":
                                        getIdentityFragment().showEquipmentNameError(R.string.create_equipment_error_invalid_name);
                                        targetFragmentSet.add(0);
                                        break;
                                    case "AZGETEM-017":
                                        getIdentityFragment().showGroupError(R.string.create_equipment_error_invalid_group);
                                        targetFragmentSet.add(0);
                                        break;
                                    case "AZGETEM-001":
                                        getIdentityFragment().showCategoryError(R.string.create_equipment_error_invalid_category);
                                        targetFragmentSet.add(0);
                                        break;
                                    case "AZGETEM-015":
                                        getIdentityFragment().showCategoryError(R.string.create_equipment_error_unknown_category);
                                        targetFragmentSet.add(0);
                                        break;
                                    case "AZGETEM-012":
                                        getPurchaseFragment().showWarrantyError(R.string.create_equipment_error_invalid_warranty_expiration);
                                        targetFragmentSet.add(1);
                                        break;
                                    case "AZGETEM-009":
                                        getPurchaseFragment().showPurchaseDateError(R.string.create_equipment_error_invalid_purchase_date);
                                        targetFragmentSet.add(1);
                                        break;
                                    case "AZGETEM-010":
                                        getLifecycleFragment().showInServiceError(R.string.create_equipment_error_invalid_in_service_date);
                                        targetFragmentSet.add(2);
                                        break;
                                    case "AZGETEM-011":
                                        getLifecycleFragment().showOutServiceError(R.string.create_equipment_error_invalid_out_service_expiration);
                                        targetFragmentSet.add(2);
                                        break;
                                    case "AZGETEM-014":
                                        getIdentityFragment().showEquipmentNameError(R.string.create_equipment_error_duplicate_name);
                                        targetFragmentSet.add(0);
                                        break;
                                    case "AZGETEM-022":
                                        getIdentityFragment().showMacError(R.string.create_equipment_error_unknown_beacon);
                                        targetFragmentSet.add(0);
                                        break;
                                    case "AZGETEM-013":
                                        getIdentityFragment().showMacError(R.string.create_equipment_error_paired_beacon);
                                        targetFragmentSet.add(0);
                                        break;
                                    default:
                                        if (errFields.isEmpty()) {
                                            showErrorDialog(msg);
                                            return;
                                        }
                                }
                            }
                            // When no key matched, for example a map holding only unknown keys,
                            // the general dialog is shown instead.
                            if (targetFragmentSet.isEmpty()) {
                                showErrorDialog(msg);
                                return;
                            }
                            // go to the first page that has an error
                            if (targetFragmentSet.contains(0)) {
                                viewPager.setCurrentItem(0);
                            } else if (targetFragmentSet.contains(1)) {
                                viewPager.setCurrentItem(1);
                            }
                        } else {
                            showErrorDialog(msg);
                        }
                    }
                }
            }
        }));
    }

    private void showErrorDialog(Message msg) {
        String message = CommunicationHandler.getErrorMessage(msg);
        // The server text is replaced by the generic message when it is blank or splits into more
        // than three parts on periods. For example, "Bad date. Retry." gives 2 parts and is kept,
        // while "A. B. C. D." gives 4 and is replaced.
        if (AppUtils.isBlankString(message) || message.split("\\.").length > 3) {
            message = BaseApplication.getAppContext().getString(R.string.create_equipment_error_msg);
        }
        // Kept in the dialog field so that onDestroyView can dismiss it.
        dialog = new AppDialog.Builder(requireActivity())
                .setTitle(R.string.error)
                .setMessageText(message)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    public void onBackPressed() {
        // On pages 1 and 2, Back validates the page with false and steps back one page. The result
        // is ignored, so moving backwards never requires the page to pass.
        if (viewPager.getCurrentItem() > 0) {
            if (viewPager.getCurrentItem() == 1) {
                getPurchaseFragment().validate(false);
            } else {
                if (getLifecycleFragment() != null) {
                    getLifecycleFragment().validate(false);
                }
            }
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            getIdentityFragment().validateInput(false);
            // Any entered text, price or service life counts as a change. Category and group count
            // only if they differ from the values preselected in onCreate. For example, a wizard
            // opened with a category, left on the default group and with nothing typed shows no
            // prompt and closes at once.
            if (!AppUtils.isBlankString(equipment.getName()) || !AppUtils.isBlankString(equipment.getAssetName())
                        || !AppUtils.isBlankString(equipment.getEquipmentTrackerSerialNum()) || !AppUtils.isBlankString(equipment.getMacAddress())
                        || !AppUtils.isBlankString(equipment.getBrand()) || !AppUtils.isBlankString(equipment.getModel())
                        || (!AppUtils.isBlankString(equipment.getCategoryId()) && (selectedCategory == null || !(selectedCategory.getCategoryId().equals(equipment.getCategoryId()))))
                        || (!AppUtils.isBlankString(equipment.getGroupId()) && (defaultGroup == null || !(defaultGroup.groupId.equals(equipment.getGroupId()))))
                        || !AppUtils.isBlankString(equipment.getPurchaseVendor()) || equipment.getPurchasePrice() != null
                        || !AppUtils.isBlankString(equipment.getPurchaseDate()) || !AppUtils.isBlankString(equipment.getWarrantyExp())
                        || !AppUtils.isBlankString(equipment.getInServiceDate()) || equipment.getEstServiceLife() != null
                        || !AppUtils.isBlankString(equipment.getOutServiceDate())) {

                // Confirming closes the wizard; Cancel keeps the user on page 0 with the entered
                // data.
                dialog = new AppDialog.Builder(requireActivity())
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.eq_create_discard_changes)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                fullScreen = false;
                                di.dismiss();
                                AppNavigator.getInstance().goBack();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                // Leaving without a prompt clears fullScreen the same way the confirm path does.
                fullScreen = false;
                AppNavigator.getInstance().goBack();
            }
        }
    }
}
