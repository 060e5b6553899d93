/*
 * Collects the identity part of a new equipment record and writes it into the EtEquipment held by
 * an EquipmentViewModel scoped to the parent fragment, so every step under that parent edits the
 * same object. Plain text fields (name, brand, model) are copied into the equipment only in
 * validateInput. The asset, beacon MAC, category and group fields open a BottomSheetPicker built
 * in onClick, and each picker's selection listener writes both the equipment and the visible text.
 * A beacon scanned on EquipmentScanFragment comes back through the "SCAN_RESULT" fragment result
 * registered in onCreate. Per-field error resource ids are set through the showXError methods,
 * cleared by valid selections or typing, and re-checked by validateInput.
 */
package com.evvivan.smartfleet.ui.fragments.equipment.create;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentCategory;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentSummary;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.ui.fragments.equipment.EquipmentScanFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.equipment.picker.AssetsBottomSheetDataProvider;
import app.equipment.picker.BeaconDataProvider;
import app.equipment.picker.EqCategoryDataProvider;
import app.equipment.picker.EquipmentViewModel;
import app.equipment.picker.GroupsDataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for entering the equipment identity on the equipment create screen.
 */

public class CreateEquipmentIdentityFragment extends FleetBaseFragment implements View.OnClickListener {
    /**
     * Doubles as the fragment name returned by getFragmentName and as the log tag.
     */
    private static final String TAG = "CreateEquipmentIdentityFragment";
    // ViewModel to share data between Fragments.
    private EquipmentViewModel equipmentViewModel;

    /**
     * The layouts carry the error messages; the tracker serial input has no layout because it is
     * only filled from the chosen asset.
     */
    private TextInputLayout equipmentNameLayout, assetNameLayout, categoryLayout, groupLayout, macAddressLayout;
    private TextInputEditText equipmentNameInput, assetNameInput, trackerSerialNoInput, macAddressInput, brandInput, modelInput, categoryInput, groupInput;

    /**
     * Set when a scan result arrives and consumed once in onResume to show the success
     * notification.
     */
    private boolean beaconScanned;
    private ScrollView scrollView;
    /**
     * Pending error string resources; null means no error. validateInput fails on any non-null
     * value and re-shows its message, so a picker or text change must reset it to null before the
     * field can pass.
     */
    private Integer macErrorRes;
    private Integer categoryErrorRes;
    private Integer groupErrorRes;
    private Integer equipmentNameErrorRes;
    /**
     * Snapshot of the AppSettings feature flags taken in onCreate and refreshed in
     * refreshViewFlags, which compares it with the current settings to detect a change.
     */
    private boolean assetsViewEnabled;
    private boolean bleBeaconViewEnabled;
    private boolean bleAssociateEnabled;
    private boolean groupsViewEnabled;
    /**
     * Data providers are created on the first open of each picker and reused afterwards, with only
     * their selected items replaced.
     */
    private AssetsBottomSheetDataProvider assetAdapter;
    private BeaconDataProvider beaconAdapter;
    private EqCategoryDataProvider categoryAdapter;
    private GroupsDataProvider groupAdapter;
    /**
     * The picker most recently built in onClick; onPause, the MAC branch of onClick and
     * refreshViewFlags dismiss it through this reference.
     */
    private BottomSheetPicker selectionDialog;
    /**
     * Monitor held only around setting the group text in onViewCreated.
     */
    private final Object lock = new Object();
    /**
     * Created and attached in onResume and detached in onPause, so at most one watcher is on the
     * name input at a time.
     */
    private TextWatcher nameWatcher;

    /**
     * Check if feature views has been enabled or not.
     */
    private void refreshViewFlags() {
        // Only an open picker is checked, and its item class tells which feature flag it depends
        // on. For example, if an asset picker is open and ASSETS_VIEW has changed from true to
        // false, the picker is dismissed.
        if(selectionDialog != null && selectionDialog.isShowing()) {
            if(Asset.class.equals(selectionDialog.getItemClass())) {
                if(assetsViewEnabled != AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
                    selectionDialog.dismiss();
                }
            } else if(GroupInfo.class.equals(selectionDialog.getItemClass())) {
                if(groupsViewEnabled != AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
                    selectionDialog.dismiss();
                }
            } else if(EquipmentSummary.class.equals(selectionDialog.getItemClass())) {
                // The beacon picker depends on two flags, so a change in either one closes it.
                if(bleBeaconViewEnabled != AppSettings.getInstance().getBoolean("BLE_BEACON_VIEW", false) || bleAssociateEnabled != AppSettings.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false)) {
                    selectionDialog.dismiss();
                }
            }
        }
        // The new values are stored only after the comparisons above; storing them first would
        // make every comparison equal and no picker would ever be closed.
        assetsViewEnabled = AppSettings.getInstance().getBoolean("ASSETS_VIEW", false);
        groupsViewEnabled = AppSettings.getInstance().getBoolean("GROUPS_VIEW", false);
        bleBeaconViewEnabled = AppSettings.getInstance().getBoolean("BLE_BEACON_VIEW", false);
        bleAssociateEnabled = AppSettings.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false);
    }

    /** Control the action when keyboard enter/done key is pressed. */
    private void setupEditorActions() {
        // Next on the equipment name opens the asset picker instead of moving focus to another
        // text field.
        equipmentNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if(i == EditorInfo.IME_ACTION_NEXT) {
                    // Next is handed to the asset field's input, which opens the asset picker,
                    // instead of moving focus to another text input.
                    assetNameInput.performClick();

                    // Hide key board after click() event.
                    AppNavigator.getInstance().hideKeyboard();
                    // Clearing focus keeps the name field from reclaiming the keyboard after the
                    // picker opens.
                    equipmentNameInput.clearFocus();
                }
                // Returning true consumes every editor action, including Done, so the default IME
                // focus handling never runs for this field.
                return true;
            }
        });

        // Next on the model field clicks the category layout rather than moving focus, then hides
        // the keyboard.
        modelInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if(i == EditorInfo.IME_ACTION_NEXT) {
                    categoryLayout.performClick();

                    // Hide key board after click() event.
                    AppNavigator.getInstance().hideKeyboard();
                    modelInput.clearFocus();
                }

                return true;
            }
        });
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public String getSectionName() {
        return "Equipment";
    }

    /**
     * Event handler for input fields.
     *
     * @param view View on which click action is performed.
     */
    @Override
    public void onClick(View view) {
        // The keyboard is hidden before any picker opens so it does not cover the bottom sheet.
        AppNavigator.getInstance().hideKeyboard();
        // Asset picker branch.
        if(view.getId() == R.id.create_eq_asset_name) {
            Asset rootItem = null;
            List<Asset> selectedItem = new ArrayList<>();
            // The current asset is rebuilt from the equipment's fields so the picker shows it as
            // selected; when the asset id is blank, rootItem stays null and the selected list is
            // empty.
            if(!AppUtils.isBlankString(equipmentViewModel.getEquipment().getAssetId())) {
                rootItem = new Asset();
                rootItem.setId(equipmentViewModel.getEquipment().getAssetId());
                rootItem.setName(equipmentViewModel.getEquipment().getAssetName());
                rootItem.setGroupId(equipmentViewModel.getEquipment().getAssetGroupId());
                rootItem.setGroupName(equipmentViewModel.getEquipment().getAssetGroupName());
                rootItem.setTrackerSerialNum(equipmentViewModel.getEquipment().getEquipmentTrackerSerialNum());
                selectedItem.add(rootItem);
            }
            // On the first open, the provider gets an extra "none" row with id "-1" labelled with
            // R.string.select; later opens only reset the selection, so the same row remains
            // available.
            if(assetAdapter == null) {
                Asset noneItem = new Asset();
                noneItem.setId("-1");
                noneItem.setName(BaseApplication.getAppContext().getString(R.string.select));
                assetAdapter = new AssetsBottomSheetDataProvider(noneItem, selectedItem);
            } else {
                assetAdapter.setSelectedItems(selectedItem);
            }
            // The item class given here is what refreshViewFlags inspects to tie this picker to
            // ASSETS_VIEW.
            selectionDialog = BottomSheetPicker.newBuilder(view.getContext())
                    .setItemClass(Asset.class)
                    .setMessage(getString(R.string.create_equipment_asset_select_label))
                    .selectItem(rootItem)
                    .setDataProvider(assetAdapter)
                    .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                        @Override
                        public void onSelected(List selectedItems) {
                            // Only the first selected item is used; an empty or null selection
                            // leaves everything unchanged.
                            if(selectedItems != null && !selectedItems.isEmpty()) {
                                Asset item = (Asset) selectedItems.get(0);
                                // Choosing the "-1" row clears all five asset fields on the
                                // equipment and empties both the asset name and tracker serial
                                // texts.
                                if("-1".equals(item.getId())) {
                                    equipmentViewModel.getEquipment().setAssetId(null);
                                    equipmentViewModel.getEquipment().setAssetName(null);
                                    equipmentViewModel.getEquipment().setAssetGroupId(null);
                                    equipmentViewModel.getEquipment().setAssetGroupName(null);
                                    equipmentViewModel.getEquipment().setEquipmentTrackerSerialNum(null);
                                    assetNameInput.setText("");
                                    trackerSerialNoInput.setText("");
                                } else {
                                    // A real asset copies its id, name, group and tracker serial
                                    // into the equipment; the tracker serial field mirrors the
                                    // asset's value.
                                    equipmentViewModel.getEquipment().setAssetId(item.getId());
                                    equipmentViewModel.getEquipment().setAssetName(item.getName());
                                    equipmentViewModel.getEquipment().setAssetGroupId(item.getGroupId());
                                    equipmentViewModel.getEquipment().setAssetGroupName(item.getGroupName());
                                    equipmentViewModel.getEquipment().setEquipmentTrackerSerialNum(item.getTrackerSerialNum());
                                    assetNameInput.setText(item.getName());
                                    trackerSerialNoInput.setText(item.getTrackerSerialNum());
                                }
                            }
                        }
                    }).build();

        } else if(view.getId() == R.id.create_eq_mac_address) {
            // This branch closes any previous picker before building a new one; the other branches
            // do not.
            if(selectionDialog != null) {
                selectionDialog.dismiss();
            }
            List<EquipmentSummary> data = new ArrayList<>();
            EquipmentSummary rootItem = null;
            // The current beacon is rebuilt only when a MAC address is set, so it can be shown as
            // the selected item.
            if(!AppUtils.isBlankString(equipmentViewModel.getEquipment().getMacAddress())) {
                rootItem = new EquipmentSummary();
                rootItem.bleId = equipmentViewModel.getEquipment().getBleId();
                rootItem.serialNumber = equipmentViewModel.getEquipment().getBleSerialNumber();
                rootItem.macAddress = equipmentViewModel.getEquipment().getMacAddress();
                data.add(rootItem);
            }
            if(beaconAdapter == null) {
                beaconAdapter = new BeaconDataProvider(data);
            } else {
                beaconAdapter.setSelectedItems(data);
            }

            // Read when the picker opens and captured as a final local, so the listener and list
            // mode keep the value from this moment even if the setting changes while the sheet is
            // open.
            boolean finalBleAssociateEnabled = AppSettings.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false);
            View headerView = null;
            String title = null;
            // When association is enabled, a header with a scan button replaces the text title.
            if(finalBleAssociateEnabled) {
                headerView = LayoutInflater.from(getContext()).inflate(R.layout.eq_create_beacon_selection_title_view, null, false);
                headerView.findViewById(R.id.scan_beacon_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The scan screen is opened in beacon result mode; its result comes back
                        // through the "SCAN_RESULT" listener registered in onCreate.
                        EquipmentScanFragment fragment = new EquipmentScanFragment();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IS_BEACON_RESULT_MODE", true);
                        fragment.setArguments(bundle);
                        AppNavigator.getInstance().showFragment(fragment);
                    }
                });
            } else {
                title = getString(R.string.eq_create_identity_select_beacon_mac_label);
            }
            // Title and header are mutually exclusive: exactly one of them is null, depending on
            // the association flag.
            selectionDialog = BottomSheetPicker.newBuilder(view.getContext())
                    .setItemClass(EquipmentSummary.class)
                    .setMessage(title)
                    .setCustomView(headerView)
                    .selectItem(rootItem)
                    .setDataProvider(beaconAdapter)
                    .setListMode(finalBleAssociateEnabled ? BottomSheetPicker.ListMode.ALL : BottomSheetPicker.ListMode.ALL_INVERTED)
                    .setSelectMode(BottomSheetPicker.SelectMode.SINGLE_SELECT)
                    .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                        @Override
                        public void onSelected(List selectedItems) {
                            if(selectedItems != null && !selectedItems.isEmpty()) {

                                // With association disabled, a selection changes nothing, so the
                                // picker only lists beacons.
                                if(finalBleAssociateEnabled) {
                                    EquipmentSummary item = (EquipmentSummary) selectedItems.get(0);
                                    equipmentViewModel.getEquipment().setBleId(item.bleId);
                                    equipmentViewModel.getEquipment().setMacAddress(item.macAddress);
                                    equipmentViewModel.getEquipment().setBleSerialNumber(item.serialNumber);
                                    macAddressInput.setText(item.macAddress);
                                    // Clearing the pending MAC error lets validateInput pass for
                                    // this field.
                                    macErrorRes = null;
                                    macAddressLayout.setError(null);
                                }
                            }
                        }
                    })
                    .build();
        } else if(view.getId() == R.id.create_eq_category) {
            List<EquipmentCategory> selectedItem = new ArrayList<>();
            EquipmentCategory rootItem = null;
            // The current category is rebuilt from the equipment only when a category id is set.
            if(!AppUtils.isBlankString(equipmentViewModel.getEquipment().getCategoryId())) {
                rootItem = new EquipmentCategory();
                rootItem.setCategoryId(equipmentViewModel.getEquipment().getCategoryId());
                rootItem.setName(equipmentViewModel.getEquipment().getCategoryName());
                selectedItem.add(rootItem);
            }
            if(categoryAdapter == null) {
                categoryAdapter = new EqCategoryDataProvider(selectedItem);
            } else {
                // A reused provider gets the new selection through setInputCategories instead of
                // being recreated.
                categoryAdapter.setInputCategories(selectedItem);
            }
            selectionDialog = BottomSheetPicker.newBuilder(view.getContext())
                    .setItemClass(EquipmentCategory.class)
                    .setMessage(getString(R.string.eq_create_identity_select_eq_category_label))
                    .selectItem(rootItem)
                    .setDataProvider(categoryAdapter)
                    .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                        @Override
                        public void onSelected(List selectedItems) {
                            if(selectedItems != null && !selectedItems.isEmpty()) {
                                EquipmentCategory item = (EquipmentCategory) selectedItems.get(0);
                                equipmentViewModel.getEquipment().setCategoryId(item.getCategoryId());
                                equipmentViewModel.getEquipment().setCategoryName(item.getName());
                                categoryInput.setText(item.getName());
                                // Picking any category clears a category error previously set
                                // through showCategoryError.
                                categoryErrorRes = null;
                                categoryLayout.setError(null);
                            }
                        }
                    }).build();
        } else if(view.getId() == R.id.create_eq_group) {
            List<GroupInfo> selectedItem = new ArrayList<>();
            GroupInfo rootItem = null;

            // The current group is rebuilt from the equipment only when a group id is set.
            if(!AppUtils.isBlankString(equipmentViewModel.getEquipment().getGroupId())) {
                rootItem = new GroupInfo();
                rootItem.groupId = equipmentViewModel.getEquipment().getGroupId();
                rootItem.groupName = equipmentViewModel.getEquipment().getGroupName();
                selectedItem.add(rootItem);
            }
            if(groupAdapter == null) {
                groupAdapter = new GroupsDataProvider(selectedItem);
            } else {
                groupAdapter.setInputGroups(selectedItem);
            }
            selectionDialog = BottomSheetPicker.newBuilder(view.getContext())
                    .setItemClass(GroupInfo.class)
                    .setMessage(getString(R.string.eq_create_identity_select_group_label))
                    .selectItem(rootItem)
                    .setDataProvider(groupAdapter)
                    .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                        @Override
                        public void onSelected(List selectedItems) {
                            if(selectedItems != null && !selectedItems.isEmpty()) {
                                groupLayout.setError("");
                                GroupInfo item = (GroupInfo) selectedItems.get(0);
                                equipmentViewModel.getEquipment().setGroupId(item.groupId);
                                equipmentViewModel.getEquipment().setGroupName(item.groupName);
                                groupInput.setText(item.groupName);
                                // Clearing the pending group error lets validateInput pass once
                                // the group text is non-blank.
                                groupErrorRes = null;
                                groupLayout.setError(null);
                            }
                        }
                    }).build();
        }
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.eq_create_page_title);
    }

    @Override
    public boolean isModal() {
        // Reports this screen as modal to the base fragment.
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a parent fragment there is no shared view model, so none of the setup below
        // runs.
        if(getParentFragment() == null) {
            return;
        }
        assetsViewEnabled = AppSettings.getInstance().getBoolean("ASSETS_VIEW", false);
        bleBeaconViewEnabled = AppSettings.getInstance().getBoolean("BLE_BEACON_VIEW", false);
        bleAssociateEnabled = AppSettings.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false);
        groupsViewEnabled = AppSettings.getInstance().getBoolean("GROUPS_VIEW", false);
        // Scoping the provider to the parent fragment returns the same EquipmentViewModel to every
        // child fragment of that parent.
        equipmentViewModel = new ViewModelProvider(getParentFragment()).get(EquipmentViewModel.class);

        // The listener is registered on the parent's parent FragmentManager with this fragment as
        // lifecycle owner, so androidx delivers the result only once this fragment is at least
        // started again.
        getParentFragment().getParentFragmentManager().setFragmentResultListener("SCAN_RESULT", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String s, Bundle bundle) {
                if("SCAN_RESULT".equals(s)) {
                    EquipmentSummary beaconInfo = null;
                    // API 33 and later use the typed getSerializable; older releases use the
                    // untyped call with a cast.
                    if (Build.VERSION.SDK_INT >= 33) {
                        beaconInfo = bundle.getSerializable("SCAN_RESULT", EquipmentSummary.class);
                    } else {
                        beaconInfo = (EquipmentSummary) bundle.getSerializable("SCAN_RESULT");
                    }
                    // A scanned beacon fills the same three equipment fields as a picker selection
                    // and clears the MAC error. It also sets beaconScanned so onResume can
                    // announce the scan.
                    if(beaconInfo != null) {
                        Logger.error(TAG, "Beacon scanned is : " + beaconInfo);
                        equipmentViewModel.getEquipment().setBleId(beaconInfo.bleId);
                        equipmentViewModel.getEquipment().setBleSerialNumber(beaconInfo.serialNumber);
                        equipmentViewModel.getEquipment().setMacAddress(beaconInfo.macAddress);
                        macAddressInput.setText(beaconInfo.macAddress);
                        macErrorRes = null;
                        macAddressLayout.setError(null);
                        beaconScanned = true;
                    } else {
                        Logger.error(TAG, "Beacon scanned is null.");
                    }
                }
            }
        });
    }

    /**
     * Initialize layout for fragment and its child views.
     *
     * @param inflater Layout inflater.
     * @param container ViewGroup on which fragment needs to be mounted.
     * @param savedInstanceState Saved State.
     * @return View for the fragment.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, as the fragment manager
        // attaches it.
        View view = inflater.inflate(R.layout.fragment_create_equipment_identity, container, false);

        scrollView = view.findViewById(R.id.create_eq_identity_scrollview);

        equipmentNameLayout = view.findViewById(R.id.create_eq_equipment_name_layout);
        equipmentNameInput = view.findViewById(R.id.create_eq_equipment_name);

        assetNameLayout = view.findViewById(R.id.create_eq_asset_name_layout);
        assetNameInput = view.findViewById(R.id.create_eq_asset_name);

        trackerSerialNoInput = view.findViewById(R.id.create_eq_tracker_serial_no);

        macAddressLayout = view.findViewById(R.id.create_eq_mac_address_layout);
        macAddressInput = view.findViewById(R.id.create_eq_mac_address);

        brandInput = view.findViewById(R.id.create_eq_brand);
        modelInput = view.findViewById(R.id.create_eq_model);
        categoryLayout = view.findViewById(R.id.create_eq_category_layout);
        categoryInput = view.findViewById(R.id.create_eq_category);
        groupLayout = view.findViewById(R.id.create_eq_group_layout);
        groupInput = view.findViewById(R.id.create_eq_group);

        // Only the four picker fields open dialogs on click; the other inputs are typed.
        assetNameInput.setOnClickListener(this);
        macAddressInput.setOnClickListener(this);
        categoryInput.setOnClickListener(this);
        groupInput.setOnClickListener(this);

        setupEditorActions();
        // This dereferences the view model, so onCreate must have found a parent fragment. The
        // name is restored here, and the remaining fields are restored in onViewCreated.
        equipmentNameInput.setText(equipmentViewModel.getEquipment().getName());

        return view;
    }

    /**
     * Re-reads the feature flags and closes an open picker whose feature changed.
     */
    @Override
    public void initViews() {
        // Rechecks the feature flags each time the base fragment asks for its views to be
        // initialised.
        refreshViewFlags();
    }

    /**
     * Display MAC Address error.
     *
     * @param errorResourceId Error/Warning String.
     */
    public void showMacError(@StringRes int errorResourceId) {
        // The resource id is stored as well as shown, so validateInput keeps failing and can
        // re-show this message until a beacon is selected or scanned.
        macErrorRes = errorResourceId;
        macAddressLayout.setError(BaseApplication.getAppContext().getString(errorResourceId));
    }

    /**
     * Display Equipment Category error.
     *
     * @param errorResourceId Error/Warning String.
     */
    public void showCategoryError(@StringRes int errorResourceId) {
        // Stored so validateInput keeps failing on category until a category is picked.
        categoryErrorRes = errorResourceId;
        categoryLayout.setError(BaseApplication.getAppContext().getString(errorResourceId));
    }

    /**
     * Display Group error.
     *
     * @param errorResourceId Error/Warning String.
     */
    public void showGroupError(@StringRes int errorResourceId) {
        // Stored so validateInput keeps failing on group until a group is picked.
        groupErrorRes = errorResourceId;
        groupLayout.setError(BaseApplication.getAppContext().getString(errorResourceId));
    }

    /**
     * Display EquipmentName error.
     *
     * @param errorResourceId Error/Warning String.
     */
    public void showEquipmentNameError(@StringRes int errorResourceId) {
        // Stored until the name watcher sees non-blank text and clears it.
        equipmentNameErrorRes = errorResourceId;
        equipmentNameLayout.setError(BaseApplication.getAppContext().getString(errorResourceId));
    }

    /**
     * Stores the typed values in the equipment and checks all inputs.
     * When {@code scroll} is set, errors are shown and the first invalid field is scrolled to.
     */
    boolean validateInput(boolean scroll) {

        // Null text is treated as an empty string, and each value is trimmed before use.
        String equipmentName = equipmentNameInput.getText() == null ? "" : equipmentNameInput.getText().toString().trim();
        String brand = brandInput.getText() == null ? "" : brandInput.getText().toString().trim();
        String model = modelInput.getText() == null ? "" : modelInput.getText().toString().trim();

        // The typed values are written to the equipment before any check, so they are saved even
        // when validation fails.
        equipmentViewModel.getEquipment().setName(equipmentName);
        equipmentViewModel.getEquipment().setBrand(brand);
        equipmentViewModel.getEquipment().setModel(model);
        boolean isvalid = true;

        // Equipment Name
        if(AppUtils.isBlankString(equipmentName)) {
            // Errors are shown and scrolled to only when scroll is set; otherwise only the result
            // is computed.
            if(scroll) {
                equipmentNameLayout.setError(BaseApplication.getAppContext().getString(R.string.eq_create_error_empty_equipment_name));
                scrollToView(equipmentNameLayout);
            }
            isvalid = false;
        } else if(equipmentNameErrorRes != null) {
            if(scroll) {
                equipmentNameLayout.setError(BaseApplication.getAppContext().getString(equipmentNameErrorRes));
                scrollToView(equipmentNameLayout);
            }
            isvalid = false;
        }

        // Group Name
        String groupName = groupInput.getText() == null ? "" : groupInput.getText().toString().trim();
        if(AppUtils.isBlankString(groupName)) {
            if(scroll) {
                groupLayout.setError(BaseApplication.getAppContext().getString(R.string.eq_create_error_empty_group_name));
                // Scrolling happens only while isvalid is still true, so the first failing field
                // wins. For example, with a blank name and a blank group, both errors are shown
                // but the view scrolls only to the name.
                if(isvalid) {
                    // The group field is reached by scrolling to the bottom of the form rather
                    // than by scrollToView.
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
            isvalid = false;
        } else if(groupErrorRes != null) {
            if(scroll) {
                groupLayout.setError(BaseApplication.getAppContext().getString(groupErrorRes));
                if(isvalid) {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
            isvalid = false;
        }

        // MAC Address
        if(macErrorRes != null) {
            if(scroll) {
                macAddressLayout.setError(BaseApplication.getAppContext().getString(macErrorRes));
                if(isvalid) {
                    scrollToView(macAddressLayout);
                }
            }
            isvalid = false;
        }

        // Category
        if(categoryErrorRes != null) {
            if(scroll) {
                categoryLayout.setError(BaseApplication.getAppContext().getString(categoryErrorRes));
                if(isvalid) {
                    scrollToView(categoryLayout);
                }
            }
            isvalid = false;
        }

        return isvalid;
    }

    /**
     * On API 29 and later, ScrollView.scrollToDescendant brings the view into sight. Earlier
     * releases scroll vertically to the view's on-screen Y coordinate.
     */
    private void scrollToView(View view) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            scrollView.scrollToDescendant(view);
        } else {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            scrollView.scrollTo(0, location[1]);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any open picker is closed and the reference dropped, so a dialog is not left over from
        // the paused screen.
        if(selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }
        // Detaching here pairs with the attach in onResume, so resuming never stacks a second
        // watcher.
        if(nameWatcher != null) {
            equipmentNameInput.removeTextChangedListener(nameWatcher);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is consumed at once so the notification shows once per scan. It is posted 100
        // ms later on the MAC input and stays for 5000 ms.
        if(beaconScanned) {
            beaconScanned = false;
            macAddressInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppNavigator.getInstance().showNotification(R.string.create_equipment_beacon_scan_success_title, R.string.create_equipment_beacon_scan_success_msg, AppNavigator.NOTIFICATION_TYPE_SUCCESS, 5000L);
                }
            }, 100);
        }

        // Attached after the fields have been filled in onCreateView and onViewCreated, so
        // restoring text does not fire it.
        nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-blank text clears any stored name error. Blank text shows the empty-name
                // message without setting equipmentNameErrorRes, because validateInput already
                // checks for a blank name itself.
                if(!AppUtils.isBlankString(editable.toString())) {
                    equipmentNameErrorRes = null;
                    equipmentNameLayout.setError(null);
                } else {
                    equipmentNameLayout.setError(getString(R.string.eq_create_error_empty_equipment_name));
                }
            }
        };
        equipmentNameInput.addTextChangedListener(nameWatcher);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Refills the picker and text fields from the shared equipment each time the view is
        // created, so values chosen earlier reappear when the view is rebuilt.
        EtEquipment equipment = equipmentViewModel.getEquipment();
        assetNameInput.setText(equipment.getAssetName());
        trackerSerialNoInput.setText(equipment.getEquipmentTrackerSerialNum());
        macAddressInput.setText(equipment.getMacAddress());
        brandInput.setText(equipment.getBrand());
        modelInput.setText(equipment.getModel());
        categoryInput.setText(equipment.getCategoryName());
        synchronized(lock) {
            groupInput.setText(equipment.getGroupName());
        }

    }
}
