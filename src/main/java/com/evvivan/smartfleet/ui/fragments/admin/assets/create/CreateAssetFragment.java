/*
 * Runs a three-page wizard that creates an asset: basic info, then device, then usage, in a
 * ViewPager2 whose pages are child fragments. The name field sits above the pager and is checked
 * on every page. The action button validates the current page and either moves forward or, on the
 * last page, sends an AssetCreateCommTask with the view model's asset. saveAssetHandler then
 * handles the reply: on success it returns to the assets list; on a 403 it shows a
 * feature-disabled alert; on a "Tag already exists" error it refetches the tags and retries once.
 * The create screen is allowed only when both ASSETS_UPDATE and ASSETS_CREATE settings are true.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.create;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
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
import com.evvivan.smartfleet.communication.commTasks.trackee.AssetCreateCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.assets.AssetsListFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.EntityType;
import com.evvivan.smartfleet.utility.PopupHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment that creates an asset.
 */
public class CreateAssetFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback {

    private View rootView;

    private View nameViewContainer;

    private EditText nameEdit;

    private TextView actionButton;

    /**
     * True from onCreate until the first onCreateView finishes, so progress is hidden and the
     * pager is set to page 0 only for the first view, not when the view is rebuilt from the back
     * stack.
     */
    private boolean firstLoad = false;

    private ViewPager2 viewPager;

    private ImageView firstIndicatorImage;

    private View firstIndicatorRightConnector;

    private TextView firstIndicatorText, secondIndicatorText, thirdIndicatorText;

    private View firstIndicator, secondIndicator, thirdIndicator, secondIndicatorLeftConnector, thirdIndicatorLeftConnector, secondIndicatorRightConnector;

    private ImageView secondIndicatorImage, thirdIndicatorImage;

    /**
     * Asset read from the fragment arguments in onCreate; it seeds the view model and fills both
     * name widgets in onCreateView.
     */
    private Asset asset;

    /**
     * Last error or success dialog built here, kept so onDestroyView can dismiss it with the view.
     */
    private AppDialog dialog;

    /**
     * Returned by isFullScreen; cleared when the feature-disabled alert is shown or when the user
     * leaves from the first page.
     */
    private boolean backEnabled = true;

    // Set once the tags were fetched again after a "Tag already exists" error, so that a repeated
    // error is shown to the user instead of being retried.
    private boolean tagRegistered = false;

    /**
     * Child fragments are read by list position, so index 0, 1 and 2 must line up with pager pages
     * info, device and usage; the cast fails if the order differs.
     */
    private CreateAssetInfoFragment getInfoFragment() {
        return (CreateAssetInfoFragment) getChildFragmentManager().getFragments().get(0);
    }

    private CreateAssetDeviceFragment getDeviceFragment() {
        return (CreateAssetDeviceFragment) getChildFragmentManager().getFragments().get(1);
    }

    private CreateAssetUsageFragment getUsageFragment() {
        return (CreateAssetUsageFragment) getChildFragmentManager().getFragments().get(2);
    }

    /**
     * Scoped to this fragment through ViewModelProvider(this) and holds the asset that validation
     * fills in and saveAsset sends.
     */
    private AssetUsageViewModel viewModel;

    /**
     * Builds pages on demand by position: 0 is info, 1 is device, and any other position (only 2,
     * given the count of 3) is usage.
     */
    private static class CreateAssetPagerAdapter extends FragmentStateAdapter {

        CreateAssetPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                return new CreateAssetInfoFragment();
            } else if (position == 1) {
                return new CreateAssetDeviceFragment();
            } else {
                return new CreateAssetUsageFragment();
            }
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    /**
     * The name is stored trimmed into the view model before any check, and its errors are added on
     * every page, so a bad name blocks moving forward from any page. Name errors are inserted at
     * index 0 and the page's own errors are appended after them, so the dialog lists the name
     * problem first.
     */
    private void validateCurrentPage() {
        viewModel.getAsset().setName(nameEdit.getText().toString()
            .trim());
        ArrayList<String> errorMessages = new ArrayList<>();

        boolean valid = true;

        // Name must have only single space and cant start/end with spaces.
        if (AppUtils.isBlankString(viewModel.getAsset().getName())) {
            errorMessages.add(0, BaseApplication.getAppContext()
                .getString(R.string.edit_asset_mandatory_error_id));
            valid = false;
        } else {
            // After trimming, the pattern allows words separated by exactly one space: "Truck 7"
            // matches, "Truck  7" (two spaces) and "Truck\t7" do not.
            Pattern pattern = Pattern.compile("^\\S+( \\S+)*$");
            Matcher matcher = pattern.matcher(viewModel.getAsset().getName());
            if (!matcher.matches()) {
                errorMessages.add(0, BaseApplication.getAppContext()
                    .getString(R.string.edit_asset_mandatory_error_id_space));
                valid = false;
            }
        }
        // Page 0 and page 1 advance one page when valid; only page 2 leads to saving, so reaching
        // saveAsset needs all three pages validated in order.
        if (viewPager.getCurrentItem() == 0) {
            List<String> infoErrors = getInfoFragment().validateFields();
            if (!infoErrors.isEmpty()) {
                errorMessages.addAll(infoErrors);
                valid = false;
            }
            if (valid) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            } else {
                dialog = AdminViewUtils.buildErrorDialog(rootView.getContext(), errorMessages);
            }
        } else if (viewPager.getCurrentItem() == 1) {
            // The device page uses getValidationErrors rather than validateFields, and the same
            // call is repeated before a tag retry and when stepping back from page 1.
            List<String> deviceErrors = getDeviceFragment().getValidationErrors();
            if (!deviceErrors.isEmpty()) {
                errorMessages.addAll(deviceErrors);
                valid = false;
            }

            if (valid) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            } else {
                dialog = AdminViewUtils.buildErrorDialog(rootView.getContext(), errorMessages);
            }
        } else {
            // validateFields both stores the usage entries and returns their errors. An empty list
            // means the asset can be saved.
            List<String> usageErrors = getUsageFragment().validateFields();
            if (!usageErrors.isEmpty()) {
                errorMessages.addAll(usageErrors);
                valid = false;
            }
            if (valid) {
                saveAsset();
            } else {
                dialog = AdminViewUtils.buildErrorDialog(rootView.getContext(), errorMessages);
            }
        }
    }

    /**
     * Disables back by clearing backEnabled, then shows an alert whose OK button picks where to go
     * from the two settings. If ASSETS_UPDATE is false, it goes to the admin home when admin
     * features exist and that pop succeeds, and otherwise goes home. If only ASSETS_CREATE is
     * false, it tries the assets list, then the admin home, then home. If both settings are true,
     * OK only dismisses the alert.
     */
    private void showFeatureDisabledError() {
        backEnabled = false;
        AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (!AppSettings.getInstance().getBoolean("ASSETS_UPDATE", false)) {
                    if (!(AdminViewUtils.hasAdminFeatures() && AppNavigator.getInstance().popBackStackTo(AdminHomeFragment.class.getName()))) {
                        AppNavigator.getInstance().goHome();
                    }
                } else if (!AppSettings.getInstance().getBoolean("ASSETS_CREATE", false)) {
                    if (!(AppNavigator.getInstance().popBackStackTo(AssetsListFragment.class.getName())) && !(AdminViewUtils.hasAdminFeatures() && AppNavigator.getInstance().popBackStackTo(AdminHomeFragment.class.getName()))) {
                        AppNavigator.getInstance().goHome();
                    }
                }
            }
        });
    }


    /**
     * Receives the AssetCreateCommTask result: what == 1 means success, any other value is a
     * failure decoded from msg. Each UI branch first checks that the fragment still has an
     * activity and is not detached; progress shown by saveAsset is hidden in every branch except
     * the tag retry, which keeps it visible through the refetch.
     */
    private CommunicationHandler saveAssetHandler = new CommunicationHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Success: show the success message, its OK button goes back to the assets list.
                TrackeeManager.getInstance().resetTrackeeForSync();
                if (getActivity() != null && !isDetached()) {
                    AppNavigator.getInstance().hideProgress();
                    AppDialog.Builder builder = new AppDialog.Builder(getActivity());
                    View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.location_disclaimer_prompt, null);
                    ((AppCompatImageView) dialogLayout.findViewById(R.id.ars_err_dialog_img)).setImageResource(R.drawable.ic_tick_large);
                    ((TextView) dialogLayout.findViewById(R.id.ars_err_dialog_title)).setText(R.string.create_asset_success_msg);
                    builder.setView(dialogLayout);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppNavigator.getInstance().popBackStackTo(AssetsListFragment.class.getName());
                        }
                    });
                    // Kept in the field so the dialog is dismissed if the view is destroyed before
                    // OK is pressed.
                    dialog = builder.show();
                }
            } else if (getActivity() != null && !isDetached()) {

                int failureCode = CommunicationHandler.getErrorCode(msg);

                // A 403 is read as the create feature being turned off and routes to the same
                // alert and navigation as onClass.
                if (failureCode == 403) {
                    AppNavigator.getInstance().hideProgress();
                    showFeatureDisabledError();
                } else {
                    // Only this exact error code and message pair takes the tag path; every other
                    // failure falls to the generic message branch.
                    if (msg.obj instanceof CommunicationException && "1017".equals(((CommunicationException) msg.obj).errorCode) && "Tag already exists".equals(((CommunicationException) msg.obj).errorMessage)) {
                        // Second time the tag error arrives, after one refetch and retry, so it is
                        // shown instead of retried again.
                        if (tagRegistered) {
                            AppNavigator.getInstance().hideProgress();
                            // Display a popup listing the tags.
                            if (viewModel.getAsset().getAssetTags() != null && !AppUtils.isBlankString(viewModel.getAsset().getAssetTags())) {
                                StringBuilder builder = new StringBuilder();
                                builder.append("<ul>");
                                // Builds an HTML list from the comma-separated tags, for example
                                // "A1,B2" becomes "<ul><li>A1</li><li>B2</li></ul>", which
                                // PopupHelper turns into bulleted text.
                                String[] tokens = viewModel.getAsset().getAssetTags().split(",");
                                for (String token : tokens) {
                                    builder.append("<li>").append(token)
                                        .append("</li>");
                                }
                                builder.append("</ul>");

                                AppDialog.Builder appDialogBuilder = new AppDialog.Builder(getActivity());
                                View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.err_dialog_tag_exists, null);
                                ((TextView) dialogLayout.findViewById(R.id.tag_err_header)).setText(R.string.tag_type_mismatch_vehicle_header);
                                ((TextView) dialogLayout.findViewById(R.id.tag_err_footer)).setText(R.string.tag_type_mismatch_vehicle_footer);
                                ((TextView) dialogLayout.findViewById(R.id.tag_err_list)).setText(PopupHelper.htmlToBulletedText(builder.toString(), Color.parseColor("#0C0C0C")));

                                appDialogBuilder.setTitle(R.string.error);
                                appDialogBuilder.setCancelable(false);
                                appDialogBuilder.setNegativeButton(R.string.ok, null);
                                appDialogBuilder.setView(dialogLayout);
                                appDialogBuilder.show();
                            } else {
                                // With no tags on the asset, it falls back to the server message,
                                // or to the edit-vehicle error string when that message is blank.
                                String errorMsg = CommunicationHandler.getErrorMessage(msg);
                                if (AppUtils.isBlankString(errorMsg)) {
                                    errorMsg = BaseApplication.getAppContext().getString(R.string.edit_vehicle_update_error_msg);
                                }
                                AppNavigator.getInstance().showMessageDialog(BaseApplication.getInstance().getString(R.string.error), errorMsg);
                            }
                        } else {
                            // First tag error: the vehicle tag cache is reset and refetched, and
                            // the save is sent again only if the fetch succeeds.
                            TagManager.getInstance().resetForSync(EntityType.VEHICLE);
                            // get the tags again and then retry the trackee operation.
                            TagManager.getInstance().fetchTags(new CommunicationHandler() {
                                @Override
                                public void handleMessage(Message tagMsg) {
                                    if (getActivity() == null || isDetached()) {
                                        // The screen was left during the fetch, so nothing is
                                        // resubmitted or shown, and its progress goes.
                                        AppNavigator.getInstance().hideProgress();
                                    } else if (tagMsg.what == 1) {
                                        // Set before resubmitting so that a repeat of the same
                                        // error on the retry shows the tag popup instead of
                                        // looping.
                                        tagRegistered = true;

                                        // The returned error list is ignored here; the call is
                                        // repeated before the retry, as on the normal path from
                                        // page 1, then saveAsset resends the view model's asset.
                                        getDeviceFragment().getValidationErrors();
                                        saveAsset();
                                    } else {
                                        AppNavigator.getInstance().hideProgress();
                                        String errorMsg = CommunicationHandler.getErrorMessage(tagMsg);
                                        // A message that splits into more than three pieces on
                                        // periods is treated as unsuitable: "A. B. C. D." gives
                                        // four pieces and is replaced, while "One. Two. Three."
                                        // gives three, since split drops the trailing empty piece,
                                        // and is kept. The tag-fetch message is tried first, then
                                        // the original save message, then the generic string.
                                        if (AppUtils.isBlankString(errorMsg) || errorMsg.split("\\.").length > 3) {
                                            errorMsg = CommunicationHandler.getErrorMessage(msg);
                                        }
                                        if (AppUtils.isBlankString(errorMsg) || errorMsg.split("\\.").length > 3) {
                                            errorMsg = BaseApplication.getAppContext().getString(R.string.create_vehicle_update_error_msg);
                                        }
                                        AppNavigator.getInstance().showMessageDialog(BaseApplication.getInstance().getString(R.string.error),
                                            errorMsg);
                                    }
                                }
                            });
                        }
                    } else {
                        AppNavigator.getInstance().hideProgress();
                        String errorMsg = CommunicationHandler.getErrorMessage(msg);
                        // Same period-count rule as the tag path: blank or over three sentence
                        // pieces falls back to the create-asset error string.
                        if (AppUtils.isBlankString(errorMsg) || errorMsg.split("\\.").length > 3) {
                            errorMsg = BaseApplication.getAppContext().getString(R.string.create_asset_error_msg);
                        }
                        AppNavigator.getInstance().showMessageDialog(BaseApplication.getInstance().getString(R.string.error),
                            errorMsg);
                    }
                }

            }
        }
    };

    /**
     * Without a network, only a short toast is shown and nothing is queued or put in progress;
     * otherwise progress stays up until saveAssetHandler hides it.
     */
    private void saveAsset() {
        if (NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showProgress("Saving asset details. Please wait.");
            CommunicationService.getInstance().enqueue(new AssetCreateCommTask(viewModel.getAsset(), saveAssetHandler));
        } else {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.TOAST_SHORT);
        }
    }

    /**
     * Asks each page to initialise its views; it is reached from onClass once creation is allowed.
     */
    @Override
    public void initViews() {
        BaseFragment infoFragment = getInfoFragment();
        if (infoFragment != null) {
            infoFragment.initViews();
        }

        BaseFragment deviceFragment = getDeviceFragment();
        if (deviceFragment != null) {
            deviceFragment.initViews();
        }

        BaseFragment usageFragment = getUsageFragment();
        if (usageFragment != null) {
            usageFragment.initViews();
        }
    }

    @Override
    public String getTrackingName() {
        return "CreateAssetFragment";
    }

    @Override
    public String getSectionName() {
        return "Admin";
    }

    /**
     * Both settings must be true to set up the pages; if either is false, the feature-disabled
     * alert is shown instead.
     */
    @Override
    public void onClass(Class objClass) {
        // check if asset create is allowed for this user.
        if (AppSettings.getInstance().getBoolean("ASSETS_UPDATE", false) && AppSettings.getInstance().getBoolean("ASSETS_CREATE", false)) {
            initViews();
        } else {
            showFeatureDisabledError();
        }
    }

    /**
     * Offscreen limit 3 covers all three pages, so every page fragment can be created and kept,
     * which the index-based child lookups rely on. Swiping is off, so pages change only through
     * the action button and onReturnedToForeground. The callback is registered before the adapter
     * is set, so the first page selection also updates the button and indicators.
     */
    void setupViewPager(boolean startAtInfo) {
        viewPager = rootView.findViewById(R.id.create_asset_viewpager);
        viewPager.setOffscreenPageLimit(3);
        // disable swiping.
        viewPager.setUserInputEnabled(false);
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
                // Show correct action button label depending on the selected page.
                if (position == 0 || position == 1) {
                    actionButton.setText(R.string.next);
                } else {
                    actionButton.setText(R.string.asset_create_submit_btn);
                }
                // Each step indicator has three looks: the current step gets the outlined ring,
                // finished steps get a check on a solid ring with a highlighted connector, and
                // later steps get the disabled ring and grey text. Every branch sets all three
                // indicators, so moving back one page undoes the previous state.
                if (position == 0) {
                    firstIndicatorImage.setImageDrawable(null);
                    firstIndicatorImage.setBackgroundResource(R.drawable.shape_ring_vehicle);
                    firstIndicatorRightConnector.setBackgroundResource(R.color.text_color_disabled);
                    firstIndicatorText.setTextColor(Color.parseColor("#468800"));

                    secondIndicatorImage.setImageDrawable(null);
                    secondIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_disabled);
                    secondIndicatorLeftConnector.setBackgroundResource(R.color.text_color_disabled);
                    secondIndicatorRightConnector.setBackgroundResource(R.color.text_color_disabled);
                    secondIndicatorText.setTextColor(Color.parseColor("#D8D8D8"));

                    thirdIndicatorImage.setImageDrawable(null);
                    thirdIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_disabled);
                    thirdIndicatorLeftConnector.setBackgroundResource(R.color.text_color_disabled);
                    thirdIndicatorText.setTextColor(Color.parseColor("#D8D8D8"));
                } else if (position == 1) {
                    firstIndicatorImage.setImageResource(R.drawable.ic_check);
                    firstIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_vehicle);
                    firstIndicatorRightConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    firstIndicatorText.setTextColor(Color.parseColor("#468800"));

                    secondIndicatorImage.setImageDrawable(null);
                    secondIndicatorImage.setBackgroundResource(R.drawable.shape_ring_vehicle);
                    secondIndicatorLeftConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    secondIndicatorRightConnector.setBackgroundResource(R.color.text_color_disabled);
                    secondIndicatorText.setTextColor(Color.parseColor("#468800"));

                    thirdIndicatorImage.setImageDrawable(null);
                    thirdIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_disabled);
                    thirdIndicatorLeftConnector.setBackgroundResource(R.color.text_color_disabled);
                    thirdIndicatorText.setTextColor(Color.parseColor("#D8D8D8"));

                } else if (position == 2) {
                    firstIndicatorImage.setImageResource(R.drawable.ic_check);
                    firstIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_vehicle);
                    firstIndicatorRightConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    firstIndicatorText.setTextColor(Color.parseColor("#468800"));

                    secondIndicatorImage.setImageResource(R.drawable.ic_check);
                    secondIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_vehicle);
                    secondIndicatorLeftConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    secondIndicatorRightConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    secondIndicatorText.setTextColor(Color.parseColor("#468800"));

                    thirdIndicatorImage.setImageDrawable(null);
                    thirdIndicatorImage.setBackgroundResource(R.drawable.shape_ring_vehicle);
                    thirdIndicatorLeftConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    thirdIndicatorText.setTextColor(Color.parseColor("#468800"));
                }
            }
        });
        viewPager.setAdapter(new CreateAssetPagerAdapter(this));
        // Only true for the first view, so a rebuilt view does not force the pager back to the
        // info page.
        if (startAtInfo) {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onClick(View v) {
        AppNavigator.getInstance().hideKeyboard();
        // The action button validates the current page, while the pencil image swaps the read-only
        // name view for the EditText.
        if (v.getId() == R.id.create_asset_action_btn) {
            validateCurrentPage();
        } else if (v.getId() == R.id.create_asset_name_edit) {
            nameViewContainer.setVisibility(View.GONE);
            nameEdit.setVisibility(View.VISIBLE);
            nameEdit.requestFocus();
            // Puts the cursor after the existing text before the soft keyboard is asked for;
            // SHOW_IMPLICIT leaves it to the system whether the keyboard actually opens.
            nameEdit.setSelection(nameEdit.getText()
                .length());
            // show keyboard
            final InputMethodManager immgr = (InputMethodManager) BaseApplication.getInstance().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            immgr.showSoftInput(nameEdit,
                InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstLoad = true;
        // The arguments must be present and hold a serialized Asset under this key; otherwise this
        // throws, or the later asset.getName() calls fail.
        asset = (Asset) getArguments().getSerializable("com.evvivan.smartfleet.CreateAssetFragment.EXTRA_ASSET");
        viewModel = new ViewModelProvider(this).get(AssetUsageViewModel.class);
        viewModel.setAsset(asset);
        // Distance unit comes from the "distance" setting, with "MILES" used when it is unset.
        viewModel.setDistanceUnit(AppSettings.getInstance().getString("distance", "MILES"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_asset, container, false);
        // The first view hides any progress left from the screen that opened this one.
        if (firstLoad) {
            AppNavigator.getInstance().hideProgress();
        }
        // Called before the indicator and button fields are assigned below; this works only
        // because the page callback that uses them fires after this method returns.
        setupViewPager(firstLoad);

        nameViewContainer = rootView.findViewById(R.id.create_asset_name_view_container);
        ((TextView) rootView.findViewById(R.id.create_asset_name_view)).setText(asset.getName());
        ((ImageView) rootView.findViewById(R.id.create_asset_name_edit)).setOnClickListener(this);

        nameEdit = rootView.findViewById(R.id.create_asset_name);
        nameEdit.setText(asset.getName());

        firstIndicator = rootView.findViewById(R.id.first_indicator);
        firstIndicatorImage = rootView.findViewById(R.id.first_indicator_image);
        firstIndicatorRightConnector = rootView.findViewById(R.id.first_indicator_right_connector);
        firstIndicatorText = rootView.findViewById(R.id.first_indicator_textview);

        secondIndicator = rootView.findViewById(R.id.second_indicator);
        secondIndicatorImage = rootView.findViewById(R.id.second_indicator_image);
        secondIndicatorLeftConnector = rootView.findViewById(R.id.second_indicator_left_connector);
        secondIndicatorRightConnector = rootView.findViewById(R.id.second_indicator_right_connector);
        secondIndicatorText = rootView.findViewById(R.id.second_indicator_textview);

        thirdIndicator = rootView.findViewById(R.id.third_indicator);
        thirdIndicatorImage = rootView.findViewById(R.id.third_indicator_image);
        thirdIndicatorLeftConnector = rootView.findViewById(R.id.third_indicator_left_connector);
        thirdIndicatorText = rootView.findViewById(R.id.third_indicator_textview);

        actionButton = rootView.findViewById(R.id.create_asset_action_btn);
        actionButton.setOnClickListener(this);

        // Cleared so later view recreations skip the progress hide and the jump to page 0.
        firstLoad = false;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume so this fragment receives CommunicationService callbacks only while
        // it is resumed.
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    public boolean isFullScreen() {
        // Reports backEnabled, so the value turns false once the feature-disabled alert is shown
        // or the screen is left from page 0.
        return backEnabled;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.assets);
    }

    /**
     * Acts as back within the wizard. On pages 1 and 2, the page's validation runs only to store
     * its entries, its errors are ignored, and the pager steps back one page. On page 0, the
     * trimmed name and info fields are stored before leaving through goBack with backEnabled
     * cleared.
     */
    @Override
    public void onReturnedToForeground() {
        // Step back one page; on the first page keep the entered name and leave the screen.
        if (viewPager.getCurrentItem() > 0) {
            if (viewPager.getCurrentItem() == 1) {
                getDeviceFragment().getValidationErrors();
            } else if (viewPager.getCurrentItem() == 2) {
                getUsageFragment().validateFields();
            }
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            viewModel.getAsset().setName(nameEdit.getText()
                .toString()
                .trim());
            getInfoFragment().validateFields();
            backEnabled = false;
            AppNavigator.getInstance().goBack();
        }
    }

}
