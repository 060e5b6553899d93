/*
 * Runs the first step of creating an asset. The user enters a name; it is trimmed, capped at 50
 * characters and checked for emptiness, then set on an Asset that is handed to CreateAssetFragment
 * in its arguments bundle. The Asset is built once in onCreate and outlives view recreation. While
 * resumed, the fragment is registered with CommunicationService, and onClass re-checks the
 * ASSETS_VIEW and ASSETS_CREATE settings, routing the user away if either is off.
 * onReturnedToForeground leaves at once when nothing has been entered, and otherwise asks before
 * discarding.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.create;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.assets.AssetsListFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateAssetEntryFragment extends FleetBaseFragment implements ClassCallback
{
    /**
     * Created in onCreate with an empty ExtensionLite. It is the object later passed on to
     * CreateAssetFragment.
     */
    private Asset asset;
    
    private EditText nameInput;

    /**
     * Set to false once the screen is being left or the feature is found disabled. isFullScreen
     * reports this value.
     */
    private boolean enabled = true;
    /**
     * Kept so onDestroyView can dismiss a validation dialog that is still showing.
     */
    private AppDialog errorDialog;
    
    @Override
    public void initViews()
    {
    }

    @Override
    public String getScreenName()
    {
        return "CreateAssetEntryFragment";
    }

    @Override
    public String getSectionName()
    {
        return "Admin";
    }

    @Override
    public void onClass(final Class classDef)
    {
        // Both settings default to false, so a missing setting counts as disabled. Example:
        // ASSETS_VIEW true and ASSETS_CREATE false shows the alert, and its click falls to the
        // else-if branch.
        if (!AppSettings.getInstance().getBoolean("ASSETS_VIEW", false) || !AppSettings.getInstance().getBoolean("ASSETS_CREATE", false))
        {
            enabled = false;
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, final int which)
                {
                    dialog.dismiss();
                    // ASSETS_VIEW is tested first because without it the assets list is no valid
                    // target. The code tries the admin home, if available, and then the app home.
                    if ((!AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)))
                    {
                        if (AdminViewUtils.isAdminHomeAvailable() && AppNavigator.getInstance().popToFragment(AdminHomeFragment.class.getName()))
                        {
                            return;
                        }
                        AppNavigator.getInstance().navigateToHome();
                    }
                    else if (!AppSettings.getInstance().getBoolean("ASSETS_CREATE", false))
                    {
                        // With view rights but no create rights, the code prefers the assets list,
                        // then the admin home, then the app home. A false return from
                        // popToFragment moves on to the next choice.
                        if (AppNavigator.getInstance().popToFragment(AssetsListFragment.class.getName()))
                        {
                            return;
                        }
                        if (AdminViewUtils.isAdminHomeAvailable() && AppNavigator.getInstance().popToFragment(AdminHomeFragment.class.getName()))
                        {
                            return;
                        }
                        AppNavigator.getInstance().navigateToHome();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView. When the view is rebuilt, the text field is
        // refilled only with the name last stored by the action button.
        asset = new Asset();
        asset.setExtension(new Asset.ExtensionLite());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_create_asset_entry, container, false);

        nameInput = (EditText) rootView.findViewById(R.id.create_asset_name);
        nameInput.setText(asset.getName());
        // LengthFilter caps typed or pasted text at 50 characters.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(50);
        nameInput.setFilters(FilterArray);

        View actionButton = rootView.findViewById(R.id.create_asset_action_btn);
        actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Trimming makes a whitespace-only name count as empty in the check below. The
                // name is stored on the asset even when validation then fails.
                asset.setName(nameInput.getText().toString().trim());

                List<String> errorList = new ArrayList<String>();

                if (AppUtils.isNullOrEmpty(asset.getName()))
                {
                    errorList.add(BaseApplication.getAppContext().getString(R.string.edit_asset_mandatory_error_id));
                }

                // A list is used so that any number of messages can go in one dialog. Only the
                // empty-name check adds to it here.
                if (!errorList.isEmpty())
                {
                    errorDialog = AdminViewUtils.showErrorDialog(v.getContext(), errorList);
                }
                else
                {
                    final Bundle bundle = new Bundle();
                    // The asset travels to the next step under this key. CreateAssetFragment is
                    // then pushed with addFragment.
                    bundle.putSerializable("com.evvivan.smartfleet.CreateAssetFragment.EXTRA_ASSET", asset);
                    final CreateAssetFragment assetFragment = new CreateAssetFragment();
                    assetFragment.setArguments(bundle);

                    AppNavigator.getInstance().addFragment(assetFragment);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Dismissing here keeps the dialog from outliving the view it was shown for.
        if (errorDialog != null)
        {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with register in onResume, so onClass callbacks arrive only while the fragment is
        // resumed.
        CommunicationService.getInstance().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Focuses the name field on every resume and asks for the soft keyboard without forcing
        // it.
        nameInput.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) BaseApplication.getInstance().getApplicationContext()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
        
        CommunicationService.getInstance().register(this);
    }

    @Override
    public boolean isFullScreen()
    {
        return enabled;
    }


    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.assets);
    }

    @Override
    public void onReturnedToForeground()
    {
        // Leave right away when nothing has been entered, otherwise ask before discarding the input.
        if (AppUtils.isNullOrEmpty(nameInput.getText().toString()) && AppUtils.isNullOrEmpty(asset.getName()) && AppUtils.isNullOrEmpty(asset.getMake())
                && AppUtils.isNullOrEmpty(asset.getModel()) && AppUtils.isNullOrEmpty(asset.getIdentification()) && AppUtils.isNullOrEmpty(asset.getYear())
                && AppUtils.isNullOrEmpty(asset.getAssetNo()) && AppUtils.isNullOrEmpty(asset.getColor()) && AppUtils.isNullOrEmpty(asset.getAssetTags())
                && asset.getLastMaintenanceDate() == null && asset.getNextMaintenanceDate() == null && asset.getGroupId() == null)
        {
            // Cleared before goBack so isFullScreen reports false while the screen is left.
            enabled = false;
            AppNavigator.getInstance().goBack();
        }
        else
        {
            // Only the OK button has a handler that leaves. Cancel passes null, so the dialog
            // closes and the input stays.
            AppNavigator.getInstance().showConfirmDialog(R.string.error, R.string.edit_vehicle_discard_changes, R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            // Same order as the direct exit: clear enabled, then dismiss the
                            // dialog and go back.
                            enabled = false;
                            dialog.dismiss();
                            AppNavigator.getInstance().goBack();
                        }
                    }, R.string.cancel, null);
        }
    }

}
