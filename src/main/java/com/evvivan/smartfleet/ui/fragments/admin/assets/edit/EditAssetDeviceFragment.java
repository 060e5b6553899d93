/*
 * Shows and edits the device, group, two extensions and tags of an asset, as a child screen of a
 * parent fragment that owns the shared EditAssetViewModel. Each picker writes the chosen id and
 * name into the view model's field map, and the field map is what later saving reads. Tags are
 * held in a working list that is shown as removable chips and changed through a picker, typed text
 * or autocomplete. initViews switches the layout between read-only and editable; it runs on resume
 * and whenever the view model's editing state changes. getValidationErrors turns the tag list into
 * field values and reports a missing group or device.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.edit;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.Device;
import com.evvivan.smartfleet.dbobjects.ExtensionInfo;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.Tag;
import com.evvivan.smartfleet.ui.fragments.admin.GroupListDataProvider;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.DeviceType2;
import com.evvivan.smartfleet.utility.EntityType;
import com.evvivan.smartfleet.utility.FontFace;
import app.AppNavigator;
import app.BaseApplication;
import database.DatabaseManager;
import vehicle.select.DeviceSource;
import app.asset.AssetExtensionLoader;
import app.ui.filter.AutoCompleteAssetAdapter;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Registered as the click listener for the device, group, extension and tag views, so every picker
 * opens through onClick.
 */
public class EditAssetDeviceFragment extends FleetBaseFragment implements View.OnClickListener {

    /**
     * Device list for the picker, created on first use and then reused, with only its preset
     * devices replaced on each opening.
     */
    private DeviceSource deviceSelection;

    /**
     * Group and extension sources follow the same rule: both extension slots share one loader, and
     * its asset list is swapped per opening.
     */
    private GroupListDataProvider groupSelection;
    private AssetExtensionLoader extensionSelection;

    private TextView groupText;
    private TextView extensionOneText;
    private TextView extensionTwoText;
    private TextView obdText;

    private EditAssetViewModel viewModel;

    /**
     * Snapshots of the view settings, taken in onCreate and after each refreshIfViewChanged call,
     * so a change can be noticed the next time initViews runs.
     */
    private boolean devicesViewEnabled;
    private boolean groupsViewEnabled;
    private boolean extensionViewEnabled;

    /**
     * Set once in onCreate from the view model; initViews and getValidationErrors read it without
     * a null check, so they depend on onCreate having found an asset.
     */
    private Asset asset;

    private TextView groupLabel;
    private TextView extensionOneLabel;
    private TextView extensionTwoLabel;
    private TextView obdLabel;

    /**
     * Shared by the device, group and extension pickers. showDevicePicker dismisses any picker
     * held here before replacing it, and refreshIfViewChanged tells them apart by item class.
     */
    private BottomSheetPicker selectionPicker;

    /**
     * Tag picker, kept apart from selectionPicker so that each can be dismissed on its own, for
     * example when tag privileges or visibility change.
     */
    private BottomSheetPicker tagsPicker;

    // Tags
    private TextView tagLabel;
    private View tagsContainer;
    private FlexboxLayout tagsLayout;
    private AppCompatAutoCompleteTextView tagsEdit;
    /**
     * Created once in onCreateView. It removes the clicked chip's text from selectedTags and the
     * chip from the layout, but not from assetTags.
     */
    private View.OnClickListener chipCloseListener;
    /**
     * Working tag names the user has chosen in this edit; null means the asset has no tags and
     * nothing has been picked yet.
     */
    private List<String> selectedTags;
    /**
     * Tags stored on the asset, parsed from its '#'-separated string, sorted and without blanks;
     * chips that match one of them are locked unless the unassign privilege is set.
     */
    private List<String> assetTags;
    /**
     * Pixel size of the dp8 dimension, used as inner padding for the fields in editable mode;
     * read-only mode sets the padding to zero.
     */
    private int paddingPx;

    @Override
    public String getSectionName() {
        return "Admin";
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.assets);
    }

    @Override
    public String getFragmentTag() {
        return "EditAssetDeviceFragment";
    }

    /**
     * Reported as modal to the base fragment.
     */
    @Override
    public boolean isModal() {
        return true;
    }

    /**
     * The keyboard is hidden first so the bottom sheet is not covered. The tags id belongs to
     * tagsLayout, so clicks forwarded from the tag edit box also land in the last branch.
     */
    @Override
    public void onClick(final View v) {
        AppNavigator.getInstance().hideKeyboard();
        if (v.getId() == R.id.edit_asset_device_group) {
            showGroupPicker(v.getContext());
        }
        else if (v.getId() == R.id.edit_asset_device_obd) {
            showDevicePicker(v.getContext());
        }
        else if (v.getId() == R.id.edit_asset_device_extension_one) {
            showExtensionPicker(v.getContext(), true);
        }
        else if (v.getId() == R.id.edit_asset_device_extension_two) {
            showExtensionPicker(v.getContext(), false);
        }
        else if (v.getId() == R.id.edit_asset_device_tags) {
            showTagPicker(v.getContext());
        }
    }

    /**
     * Opens the device picker with up to two preset entries. The first is the choice pending in
     * the field map, used only when both its id and its name are non-blank. The second is the
     * device saved on the asset, added if it does not equal the pending one. Choosing a device
     * stores its id and serial number and shows the serial.
     */
    private void showDevicePicker(Context context) {
        // Only one picker is kept in selectionPicker, so the previous one is closed before it is
        // replaced.
        if (selectionPicker != null) {
            selectionPicker.dismiss();
        }
        List<Device> addedDevices = new ArrayList<>();
        String oldDeviceId = (String) viewModel.getFieldValues().get("deviceId");
        String oldDeviceName = (String) viewModel.getFieldValues().get("deviceName");

        Device oldDevice = null;
        // A pending choice with an id but a blank name is skipped, so oldDevice stays null and
        // nothing is preselected.
        if (!AppUtils.isBlankString(oldDeviceId) && !AppUtils.isBlankString(oldDeviceName)) {
            oldDevice = new Device();
            oldDevice.deviceId = oldDeviceId;
            oldDevice.serialNum = oldDeviceName;
            addedDevices.add(oldDevice);
        }
        // The saved device is offered again after the user has picked another one, so the change
        // can be undone. Equality of the two is decided by Device.equals.
        if (!AppUtils.isBlankString(viewModel.getAsset().getDeviceId())) {
            Device oldDatabaseDevice = new Device();
            oldDatabaseDevice.deviceId = viewModel.getAsset().getDeviceId();
            oldDatabaseDevice.serialNum = viewModel.getAsset().getDeviceName();
            if (!oldDatabaseDevice.equals(oldDevice)) {
                addedDevices.add(oldDatabaseDevice);
            }
        }


        // The source is built once with the asset tracker type; later openings only reset its
        // preset items.
        if (deviceSelection == null) {
            deviceSelection = new DeviceSource(DeviceType2.ASSET_TRACKER, addedDevices);
        }
        else {
            deviceSelection.setItems(addedDevices);
        }
        // The preselected item is the pending choice, not the saved device, so it matches what
        // obdText is showing.
        selectionPicker = BottomSheetPicker.newBuilder(context)
                .setItemClass(Device.class)
                .setTitle(R.string.edit_asset_device_select_label)
                .setDataSource(deviceSelection)
                .setPreselectedItem(oldDevice)
                .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(final List selectedItems) {
                        // An empty or null selection leaves the field values and the text
                        // unchanged.
                        if ((selectedItems != null) && !selectedItems.isEmpty()) {
                            Device device = (Device) selectedItems.get(0);
                            viewModel.getFieldValues().put("deviceId", device.deviceId);
                            viewModel.getFieldValues().put("deviceName", device.serialNum);
                            obdText.setText(device.serialNum);
                        }
                    }
                })
                .show();
    }

    /**
     * Opens the picker for extension slot one (isFirst true) or slot two. Preset entries are the
     * slot's pending extension plus the asset's saved extension if they differ. The other slot's
     * pending extension is given to the loader as its excluded asset, and a pick is written back
     * to this slot's own field keys.
     */
    private void showExtensionPicker(Context context, final boolean isFirst) {
        List<ExtensionInfo> assetList = new ArrayList<>();
        ExtensionInfo oldAsset = null;
        // The pending extension needs only a non-blank id; its name may be blank or missing.
        if (isFirst) {
            if (!AppUtils.isBlankString((String) viewModel.getFieldValues().get("extension1Id"))) {
                oldAsset = new ExtensionInfo();
                oldAsset.setId((String) viewModel.getFieldValues().get("extension1Id"));
                oldAsset.setName((String) viewModel.getFieldValues().get("extension1Name"));
                assetList.add(oldAsset);
            }
        }
        else {
            if (!AppUtils.isBlankString((String) viewModel.getFieldValues().get("extension2Id"))) {
                oldAsset = new ExtensionInfo();
                oldAsset.setId((String) viewModel.getFieldValues().get("extension2Id"));
                oldAsset.setName((String) viewModel.getFieldValues().get("extension2Name"));
                assetList.add(oldAsset);
            }
        }

        // Same rule as for devices: the saved extension is added only if it does not equal the
        // pending one.
        if (isFirst) {
            if (!AppUtils.isBlankString(viewModel.getAsset().getExtension1Id())) {
                ExtensionInfo oldDatabaseAsset = new ExtensionInfo();
                oldDatabaseAsset.setId(viewModel.getAsset().getExtension1Id());
                oldDatabaseAsset.setName(viewModel.getAsset().getExtension1Name());
                if (!oldDatabaseAsset.equals(oldAsset)) {
                    assetList.add(oldDatabaseAsset);
                }
            }
        }
        else {
            if (!AppUtils.isBlankString(viewModel.getAsset().getExtension2Id())) {
                ExtensionInfo oldDatabaseAsset = new ExtensionInfo();
                oldDatabaseAsset.setId(viewModel.getAsset().getExtension2Id());
                oldDatabaseAsset.setName(viewModel.getAsset().getExtension2Name());
                if (!oldDatabaseAsset.equals(oldAsset)) {
                    assetList.add(oldDatabaseAsset);
                }
            }
        }

        // With ASSET_EXTENSION_VIEW on, a "Select" entry with id "-1" is made, and choosing it
        // clears the slot. It is passed only when the loader is first created; later openings keep
        // the loader built then.
        ExtensionInfo newAsset = null;
        if (AppSettings.getInstance().getBoolean("ASSET_EXTENSION_VIEW", false)) {
            newAsset = new ExtensionInfo();
            newAsset.setName(BaseApplication.getAppContext().getString(R.string.select));
            newAsset.setId("-1");
        }
        // One loader serves both slots, so its asset list and excluded asset are reset on every
        // opening. Otherwise values left over from the other slot would remain.
        if (extensionSelection == null) {
            extensionSelection = new AssetExtensionLoader(newAsset, assetList);
        }
        else {
            extensionSelection.setAssets(assetList);
        }

        // Example: opening slot one while slot two holds a pending id gives the loader slot two's
        // extension as excluded; with slot two blank, the excluded asset is reset to null.
        if (isFirst) {
            if (!AppUtils.isBlankString((String) viewModel.getFieldValues().get("extension2Id"))) {
                ExtensionInfo extensionTwo = new ExtensionInfo();
                extensionTwo.setId((String) viewModel.getFieldValues().get("extension2Id"));
                extensionTwo.setName((String) viewModel.getFieldValues().get("extension2Name"));
                extensionSelection.setExcludedAsset(extensionTwo);
            }
            else {
                extensionSelection.setExcludedAsset(null);
            }
        }
        else {
            if (!AppUtils.isBlankString((String) viewModel.getFieldValues().get("extension1Id"))) {
                ExtensionInfo extensionOne = new ExtensionInfo();
                extensionOne.setId((String) viewModel.getFieldValues().get("extension1Id"));
                extensionOne.setName((String) viewModel.getFieldValues().get("extension1Name"));
                extensionSelection.setExcludedAsset(extensionOne);
            }
            else {
                extensionSelection.setExcludedAsset(null);
            }
        }


        selectionPicker = BottomSheetPicker.newBuilder(context)
                .setItemClass(ExtensionInfo.class)
                .setTitle(isFirst ? R.string.edit_asset_extension_one_label : R.string.edit_asset_extension_two_label)
                .setDataSource(extensionSelection)
                .setPreselectedItem(oldAsset)
                .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(final List selectedItems) {
                        if ((selectedItems != null) && !selectedItems.isEmpty()) {
                            ExtensionInfo extensionInfo = (ExtensionInfo) selectedItems.get(0);
                            // The "-1" entry clears the slot by storing empty strings rather than
                            // removing the keys, so the field map still marks the slot as edited.
                            if ("-1".equals(extensionInfo.getId())) {
                                if (isFirst) {
                                    viewModel.getFieldValues().put("extension1Id", "");
                                    viewModel.getFieldValues().put("extension1Name", "");
                                    extensionOneText.setText(null);
                                }
                                else {
                                    viewModel.getFieldValues().put("extension2Id", "");
                                    viewModel.getFieldValues().put("extension2Name", "");
                                    extensionTwoText.setText(null);
                                }
                            }
                            else {
                                if (isFirst) {
                                    viewModel.getFieldValues().put("extension1Id", extensionInfo.getId());
                                    viewModel.getFieldValues().put("extension1Name", extensionInfo.getName());
                                    extensionOneText.setText(extensionInfo.getName());
                                }
                                else {
                                    viewModel.getFieldValues().put("extension2Id", extensionInfo.getId());
                                    viewModel.getFieldValues().put("extension2Name", extensionInfo.getName());
                                    extensionTwoText.setText(extensionInfo.getName());
                                }
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Closes an open picker whose backing view setting changed since the last snapshot. The
     * snapshots are updated on every call, whether or not a picker is showing.
     */
    private void refreshIfViewChanged() {
        if ((selectionPicker != null) && selectionPicker.isShowing()) {
            if (Device.class.equals(selectionPicker.getItemClass())) {
                if (devicesViewEnabled != AppSettings.getInstance().getBoolean("DEVICES_VIEW", false)) {
                    selectionPicker.dismiss();
                }
            }
            else if (GroupInfo.class.equals(selectionPicker.getItemClass())) {
                if (groupsViewEnabled != AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
                    selectionPicker.dismiss();
                }
            }
            else if (ExtensionInfo.class.equals(selectionPicker.getItemClass())) {
                if (extensionViewEnabled != AppSettings.getInstance().getBoolean("ASSET_EXTENSION_VIEW", false)) {
                    selectionPicker.dismiss();
                }
            }
        }
        // The snapshots are taken after the comparison above, so each setting change dismisses the
        // picker only once.
        devicesViewEnabled = AppSettings.getInstance().getBoolean("DEVICES_VIEW", false);
        groupsViewEnabled = AppSettings.getInstance().getBoolean("GROUPS_VIEW", false);
        extensionViewEnabled = AppSettings.getInstance().getBoolean("ASSET_EXTENSION_VIEW", false);
    }

    /**
     * Sets up state shared with the parent screen. Without a parent fragment, or when the view
     * model has no asset, it returns early and leaves viewModel or asset unset.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getParentFragment() == null) {
            return;
        }

        // The first snapshots, so the first refreshIfViewChanged call has something to compare
        // against.
        devicesViewEnabled = AppSettings.getInstance().getBoolean("DEVICES_VIEW", false);
        groupsViewEnabled = AppSettings.getInstance().getBoolean("GROUPS_VIEW", false);
        extensionViewEnabled = AppSettings.getInstance().getBoolean("ASSET_EXTENSION_VIEW", false);

        // The view model is scoped to the parent fragment, so the field values are shared with the
        // other edit pages and outlive this fragment's view.
        viewModel = new ViewModelProvider(getParentFragment()).get(EditAssetViewModel.class);
        asset = viewModel.getAsset();
        if (asset == null) {
            return;
        }

        // Example: "b#a##c" splits into b, a, empty, c; sorting and dropping blanks gives [a, b,
        // c]. selectedTags starts as a separate copy, so edits do not touch assetTags.
        if (!AppUtils.isBlankString(asset.getAssetTags())) {
            assetTags = Arrays.stream(asset.getAssetTags().split("#")).sorted()
                    .filter(s -> !AppUtils.isBlankString(s))
                    .collect(Collectors.toList());
            selectedTags = new ArrayList<>(assetTags);
        }
        // An untyped Observer is used and onChanged casts the value to Boolean, so the view model
        // must post Boolean values here.
        viewModel.observeEditing(this, new Observer() {
            public void handleEditing(final Boolean editing) {
                // When editing starts, the text fields are reset to the saved asset values.
                if (editing) {
                    extensionOneText.setText(asset.getExtension1Name());
                    extensionTwoText.setText(asset.getExtension2Name());
                    obdText.setText(asset.getDeviceName());
                    groupText.setText(asset.getGroupName());
                }
                else if (selectedTags != null && assetTags != null) {
                    selectedTags = new ArrayList<>(assetTags);
                }
                // Called on every change, so the layout follows the editing state even while the
                // fragment is already resumed.
                initViews();
            }

            @Override
            public void onChanged(Object value) {
                handleEditing((Boolean) value);
            }
        });
        // Resolved once here, because initViews runs often and needs the value each time.
        paddingPx = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Binds the views and sets listeners only; enabling, text and visibility are left to
        // initViews, which runs in onResume.
        View view = inflater.inflate(R.layout.fragment_edit_asset_device, container, false);

        obdLabel = view.findViewById(R.id.edit_asset_device_obd_label);
        obdText = view.findViewById(R.id.edit_asset_device_obd);
        obdText.setOnClickListener(this);

        groupLabel = view.findViewById(R.id.edit_asset_device_group_label);
        groupText = view.findViewById(R.id.edit_asset_device_group);
        groupText.setOnClickListener(this);

        extensionOneLabel = view.findViewById(R.id.edit_asset_device_extension_one_label);
        extensionOneText = view.findViewById(R.id.edit_asset_device_extension_one);
        extensionOneText.setOnClickListener(this);

        extensionTwoLabel = view.findViewById(R.id.edit_asset_device_extension_two_label);
        extensionTwoText = view.findViewById(R.id.edit_asset_device_extension_two);
        extensionTwoText.setOnClickListener(this);

        // Tags
        tagLabel = view.findViewById(R.id.edit_asset_device_tag_label);
        tagsContainer = view.findViewById(R.id.edit_asset_device_tags_container);
        tagsLayout = view.findViewById(R.id.edit_asset_device_tags);
        tagsEdit = view.findViewById(R.id.edit_asset_device_tags_edit);
        // Typed tag names are limited to 20 characters at input.
        tagsEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });

        // Starts disabled; initViews enables it only in editable mode.
        tagsContainer.setEnabled(false);
        tagsLayout.setOnClickListener(this);

        // The chip remove listener is built once and kept across view recreation; it uses the
        // current tagsLayout field when it runs.
        if (chipCloseListener == null) {
            chipCloseListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AppNavigator.getInstance().hideKeyboard();
                    Chip chip = (Chip) v;
                    String tag = chip.getText().toString();

                    // Removal matches the chip text exactly, as List.remove uses equals.
                    selectedTags.remove(tag);
                    tagsLayout.removeView(v);
                }
            };
        }
        return view;
    }

    /**
     * Both pickers are dismissed and dropped, so none stays open while paused and onResume starts
     * from a clean state.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (selectionPicker != null) {
            selectionPicker.dismiss();
            selectionPicker = null;
        }
        if (tagsPicker != null) {
            tagsPicker.dismiss();
            tagsPicker = null;
        }

    }

    /**
     * initViews redraws the whole screen on resume, so settings or privileges changed while paused
     * take effect.
     */
    @Override
    public void onResume() {
        super.onResume();
        initViews();
    }

    /**
     * Opens the group picker the same way as the device picker: the pending group from the field
     * map is preset and preselected, and the saved group is added if it differs. Unlike the device
     * case, only a non-blank group id is needed. A pick stores the group's id and name and shows
     * the name.
     */
    private void showGroupPicker(Context context) {
        List<GroupInfo> addedGroups = new ArrayList<>();
        GroupInfo oldGroup = null;
        if (!AppUtils.isBlankString((String) viewModel.getFieldValues().get("groupId"))) {
            oldGroup = new GroupInfo();
            oldGroup.groupId = (String) viewModel.getFieldValues().get("groupId");
            oldGroup.groupName = (String) viewModel.getFieldValues().get("groupName");
            addedGroups.add(oldGroup);
        }

        if (!AppUtils.isBlankString(viewModel.getAsset().getGroupId())) {
            GroupInfo oldDatabaseGroup = new GroupInfo();
            oldDatabaseGroup.groupId = viewModel.getAsset().getGroupId();
            oldDatabaseGroup.groupName = viewModel.getAsset().getGroupName();
            if (!oldDatabaseGroup.equals(oldGroup)) {
                addedGroups.add(oldDatabaseGroup);
            }
        }
        // The provider is created once and then only its preset groups are replaced.
        if (groupSelection == null) {
            groupSelection = new GroupListDataProvider(addedGroups);
        }
        else {
            groupSelection.setPresetGroups(addedGroups);
        }
        selectionPicker = BottomSheetPicker.newBuilder(context)
                .setItemClass(GroupInfo.class)
                .setTitle(R.string.edit_asset_group_select_label)
                .setPreselectedItem(oldGroup)
                .setDataSource(groupSelection)
                .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(final List selectedItems) {
                        if ((selectedItems != null) && !selectedItems.isEmpty()) {
                            GroupInfo group = (GroupInfo) selectedItems.get(0);
                            viewModel.getFieldValues().put("groupId", group.groupId);
                            viewModel.getFieldValues().put("groupName", group.groupName);
                            groupText.setText(group.groupName);
                        }
                    }
                })
                .show();
    }

    /**
     * Builds the tag list from active asset tags in the database plus any selected names not found
     * there, then opens a multi-select picker. The list mode and initially checked items depend on
     * the assign, create and unassign privileges. A confirmed selection replaces selectedTags and
     * redraws the chips.
     */
    private void showTagPicker(Context context) {
        List<Tag> tags = DatabaseManager.getInstance()
                .query(Tag.class, "TYPE='" + EntityType.ASSET.getTypeKey() + "' AND IS_ACTIVE=1");
        // Selected names that are not in the database, such as names just typed in, are added so
        // they still show up in the picker.
        List<String> tagsUI = tags.stream().map(Tag::getName).collect(Collectors.toList());
        if (selectedTags != null && !selectedTags.isEmpty()) {
            for (String selected : selectedTags) {
                // contains is case-sensitive, so "urgent" is added even if "Urgent" is already in
                // the list.
                if (!tagsUI.contains(selected)) {
                    tagsUI.add(selected);
                }
            }
        }
        // Sorted without regard to case, using the US locale so the ordering does not depend on
        // the device language.
        Collections.sort(tagsUI, (o1, o2) -> o1.toLowerCase(Locale.US).compareTo(o2.toLowerCase(Locale.US)));
        // Adding is allowed by either the assign or the create privilege; removing needs the
        // unassign privilege.
        boolean addPriv =
                AppSettings.getInstance().getBoolean("TAGS_ASSET_ASSIGN", false) || AppSettings.getInstance()
                        .getBoolean("TAGS_ASSET_CREATE_ASSET_TAG", false);
        boolean removePriv = AppSettings.getInstance().getBoolean("TAGS_ASSET_UNASSIGN", false);
        List<String> initialChecked = assetTags;
        BottomSheetPicker.ListMode listMode = BottomSheetPicker.ListMode.ALL_WITH_CHECKBOX;
        // With neither privilege the list mode is NONE; with both it stays ALL_WITH_CHECKBOX and
        // the checked items are the saved tags.
        if (!addPriv && !removePriv) {
            listMode = BottomSheetPicker.ListMode.NONE;
        }
        else if (!removePriv) {
            // Add-only. Example: saved [a, b] and selected [B, c] keep only b, since the match
            // ignores case.
            listMode = BottomSheetPicker.ListMode.CUSTOM_INDEXES_INVERTED_CHECKBOX;
            if (initialChecked != null && selectedTags != null) {
                // Keep only the assigned tags that are still selected
                initialChecked = initialChecked.stream()
                        .filter(tag -> selectedTags.stream().anyMatch(tag::equalsIgnoreCase))
                        .collect(Collectors.toList());
            }
            else {
                initialChecked = null;
            }
        }
        else if (!addPriv) {
            // Remove-only: saved and selected tags are joined. distinct is case-sensitive, so
            // saved [a] and selected [A] give [a, A].
            listMode = BottomSheetPicker.ListMode.CUSTOM_INDEXES_CHECKBOX;
            if (initialChecked != null && selectedTags != null) {
                initialChecked = Stream.concat(initialChecked.stream(), selectedTags.stream()).distinct()
                        .collect(Collectors.toList());
            }
            else {
                initialChecked = selectedTags;
            }
        }
        // With no tags to list, no picker opens.
        if (!tagsUI.isEmpty()) {

            tagsPicker = BottomSheetPicker.newBuilder(context).setItemClass(String.class)
                    .setTitle(R.string.edit_vehicle_tags).setItems(tagsUI)
                    .setListMode(listMode).setCheckedItems(initialChecked)
                    .setSelectMode(BottomSheetPicker.SelectMode.MULTI_SELECT).setActionText(R.string.select)
                    .setSelectedItems(selectedTags).setSelectionListener(new BottomSheetPicker.SelectionListener() {
                        @Override
                        public void onSelected(final List selectedItems) {
                            if ((selectedItems != null) && !selectedItems.isEmpty()) {
                                Context context = BaseApplication.getAppContext();
                                // The limit comes from tags.allowed.per.object, 5 by default.
                                // Selecting 6 shows an alert and returns before selectedTags is
                                // changed, so the previous chips stay.
                                if (selectedItems.size() > AppSettings.getInstance()
                                        .getInt("tags.allowed.per.object", 5)) {
                                    AppNavigator.getInstance().showAlert(context.getString(R.string.error),
                                            String.format(Locale.US, context.getString(R.string.trips_tag_max_limit),
                                                    AppSettings.getInstance()
                                                            .getInt("tags.allowed.per.object", 5)));
                                    return;
                                }

                                // The working list is filled in place, so the same list object
                                // stays in use.
                                if (selectedTags == null) {
                                    selectedTags = new ArrayList<>();
                                }
                                selectedTags.clear();
                                selectedTags.addAll(selectedItems);
                            }
                            else {
                                // Confirming with nothing selected clears the list but keeps it
                                // non-null; getValidationErrors treats an empty list as removing
                                // tags.
                                if (selectedTags != null) {
                                    selectedTags.clear();
                                }
                            }
                            renderTagChips(selectedTags, chipCloseListener);
                        }
                    }).show();
        }
    }

    /**
     * Redraws every chip from the given names, skipping blank ones. A chip gets a close icon only
     * when a remove listener is given and the tag is removable: the unassign privilege is set, no
     * tags are saved, or the name matches no saved tag regardless of case.
     */
    private void renderTagChips(List tagsAssociated, android.view.View.OnClickListener removeListener) {
        // All chips are removed first, so calling this twice in a row does not double them.
        tagsLayout.removeAllViews();
        if (tagsAssociated != null && !tagsAssociated.isEmpty()) {
            for (String tag : (List<String>) tagsAssociated) {
                if (AppUtils.isBlankString(tag)) {
                    continue;
                }
                Chip chipView =
                        (Chip) LayoutInflater.from(tagsLayout.getContext()).inflate(R.layout.chip_email_reminder,
                                tagsLayout, false);
                // Bold font, fixed colour and 16sp text are set in code on every chip.
                chipView.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
                chipView.setTextColor(Color.parseColor("#47586D"));
                chipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                chipView.setText(tag);
                if (removeListener != null) {
                    // Tags already assigned to the asset can only be removed with the unassign privilege
                    if (AppSettings.getInstance().getBoolean("TAGS_ASSET_UNASSIGN", false) || assetTags == null || assetTags
                            .isEmpty() || assetTags.stream().noneMatch(assigned -> assigned.equalsIgnoreCase(tag))) {
                        chipView.setEnabled(true);
                        chipView.setCloseIconVisible(true);
                        chipView.setOnCloseIconClickListener(removeListener);
                    }
                    else {
                        chipView.setEnabled(false);
                        chipView.setCloseIconVisible(false);
                    }
                }
                else {
                    chipView.setEnabled(false);
                    chipView.setCloseIconVisible(false);
                }
                tagsLayout.addView(chipView);
            }
        }
    }

    /**
     * Applies the current settings and editing state to every field. Editable mode enables the
     * pickers and, depending on the tag privileges, locks the tags, routes the edit box to the
     * picker, or allows typing with autocomplete. Read-only mode closes the pickers and shows the
     * saved values. Tag views are shown only when both tag settings are on.
     */
    @Override
    public void initViews() {
        // Must run before the extension check, since it updates extensionViewEnabled.
        refreshIfViewChanged();
        if (!extensionViewEnabled) {
            extensionOneLabel.setVisibility(View.GONE);
            extensionOneText.setVisibility(View.GONE);
            extensionTwoLabel.setVisibility(View.GONE);
            extensionTwoText.setVisibility(View.GONE);

            // Hidden extension fields are reset to the saved values, so a pick made before the
            // setting was turned off is not kept.
            viewModel.getFieldValues().put("extension1Id", asset.getExtension1Id());
            viewModel.getFieldValues().put("extension1Name", asset.getExtension1Name());
            viewModel.getFieldValues().put("extension2Id", asset.getExtension2Id());
            viewModel.getFieldValues().put("extension2Name", asset.getExtension2Name());
        }
        else {
            extensionOneLabel.setVisibility(View.VISIBLE);
            extensionOneText.setVisibility(View.VISIBLE);
            extensionTwoLabel.setVisibility(View.VISIBLE);
            extensionTwoText.setVisibility(View.VISIBLE);
        }
        // viewModel.isEditing decides which of the two modes is drawn.
        if (viewModel.isEditing()) {
            // Editable Mode
            obdLabel.setEnabled(true);
            obdText.setEnabled(true);
            groupLabel.setEnabled(true);
            groupText.setEnabled(true);
            extensionOneLabel.setEnabled(true);
            extensionOneText.setEnabled(true);
            extensionTwoLabel.setEnabled(true);
            extensionTwoText.setEnabled(true);
            tagLabel.setEnabled(true);
            tagsContainer.setEnabled(true);
            tagsLayout.setEnabled(true);
            tagsEdit.setEnabled(true);

            // The mandatory labels are used only in editable mode, matching the group and device
            // checks in getValidationErrors.
            obdLabel.setText(R.string.edit_asset_device_mandatory_label);
            groupLabel.setText(R.string.edit_vehicle_group_mandatory);

            obdText.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            groupText.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            extensionOneText.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            extensionTwoText.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            tagsContainer.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

            // The chips are drawn with remove icons first; the branch below draws them again when
            // no tag privilege is set.
            renderTagChips(selectedTags, chipCloseListener);
            // No tag privilege: tags go back to the saved string, any new-tag names are dropped,
            // the tag picker closes and chips are drawn read-only.
            if (!AppSettings.getInstance().getBoolean("TAGS_ASSET_ASSIGN", false) && !AppSettings.getInstance()
                    .getBoolean("TAGS_ASSET_CREATE_ASSET_TAG", false) && !AppSettings.getInstance()
                    .getBoolean("TAGS_ASSET_UNASSIGN", false)) {
                viewModel.getFieldValues().put("tagsAssociated", asset.getAssetTags());
                viewModel.getFieldValues().remove("assetTagsNames");
                if (assetTags != null) {
                    selectedTags = new ArrayList<>(assetTags);
                }
                else {
                    selectedTags = null;
                }
                if (tagsPicker != null) {
                    tagsPicker.dismiss();
                    tagsPicker = null;
                }
                tagLabel.setEnabled(false);
                tagsContainer.setEnabled(false);
                tagsLayout.setEnabled(false);
                tagsEdit.setEnabled(false);
                tagsLayout.setPadding(0, 0, 0, 0);
                renderTagChips(assetTags, null);
            }
            else if (!AppSettings.getInstance().getBoolean("TAGS_ASSET_CREATE_ASSET_TAG", false)) {
                // Assign without create: the edit box cannot take focus, and tapping it acts like
                // tapping the tag layout, which opens the picker.
                tagsEdit.setFocusableInTouchMode(false);
                tagsEdit.setFocusable(false);
                tagsEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AppNavigator.getInstance().hideKeyboard();
                        tagsLayout.performClick();
                    }
                });
            }
            else {
                // Create privilege: typing is allowed and any click listener left from the
                // assign-only setup is cleared.
                tagsEdit.setFocusableInTouchMode(true);
                tagsEdit.setFocusable(true);
                tagsEdit.setClickable(true);
                tagsEdit.setOnClickListener(null);

                tagsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                        // Only the Done action adds a tag; other actions return false, so the
                        // system handles them.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            AppNavigator.getInstance().hideKeyboard();
                            // The chip count stands for the number of tags. With 5 chips and a
                            // limit of 5, 6 exceeds it, so the input is cleared and an alert
                            // shows.
                            if (tagsLayout.getChildCount() + 1 > AppSettings.getInstance()
                                    .getInt("tags.allowed.per.object", 5)) {
                                tagsEdit.setText(null);
                                tagsEdit.dismissDropDown();
                                AppNavigator.getInstance().hideKeyboard();
                                Context context = BaseApplication.getAppContext();
                                AppNavigator.getInstance().showAlert(context.getString(R.string.error),
                                        String.format(Locale.US, context.getString(R.string.trips_tag_max_limit),
                                                AppSettings.getInstance()
                                                        .getInt("tags.allowed.per.object", 5)));
                                return true;
                            }
                            // Checks run in order: blank is ignored, then 3 to 20 characters, then
                            // the first character must be an ASCII letter or a digit. "ab" fails
                            // the length check and "#tag" fails the character check.
                            String val = tagsEdit.getText().toString().trim();
                            if (AppUtils.isBlankString(val)) {
                                return true;
                            }
                            else if (val.length() < 3) {
                                AppNavigator.getInstance().showMessageDialog(R.string.error, R.string.tag_name_min_length_err);
                                return true;
                            }
                            else if (val.length() > 20) {
                                AppNavigator.getInstance().showMessageDialog(R.string.error, R.string.tag_name_max_length_err);
                                return true;
                            }
                            else if (!(val.charAt(0) >= 'A' && val.charAt(0) <= 'Z') && !(val.charAt(0) >= 'a' && val
                                    .charAt(0) <= 'z') && !TextUtils.isDigitsOnly(val.charAt(0) + "")) {
                                AppNavigator.getInstance().showMessageDialog(R.string.error, R.string.tag_name_char_error);
                                return true;
                            }
                            else {
                                // A tag already selected under any case, such as "Urgent" against
                                // "urgent", is ignored without a message.
                                if (selectedTags == null) {
                                    selectedTags = new ArrayList<>();
                                }
                                if (selectedTags.stream().anyMatch(val::equalsIgnoreCase)) {
                                    return true;
                                }
                                // Quotes are doubled so the name stays a literal inside the SQL selection
                                String escapedVal = val.replace("'", "''");
                                // A name matching an inactive tag under any case is refused.
                                int inactiveTag = DatabaseManager.getInstance()
                                        .count(Tag.class, "IS_ACTIVE= 0 AND NAME = '" + escapedVal + "' COLLATE NOCASE");
                                if (inactiveTag > 0) {
                                    AppNavigator.getInstance().showMessageDialog(R.string.error, R.string.tag_name_inactive_error);
                                    return true;
                                }
                                // An asset tag with this name is looked up; if one exists, its
                                // stored spelling replaces the typed one.
                                List<Tag> existingTag = DatabaseManager.getInstance()
                                        .query(Tag.class, "TYPE='" + EntityType.ASSET
                                                .getTypeKey() + "'" + "AND NAME = '" + escapedVal + "' COLLATE NOCASE");
                                int otherObjExists = DatabaseManager.getInstance()
                                        .count(Tag.class, "TYPE!='" + EntityType.ASSET
                                                .getTypeKey() + "'" + "AND NAME = '" + escapedVal + "' COLLATE NOCASE");

                                // A name used only by tags of another entity type is refused; it
                                // is accepted when an asset tag with that name also exists.
                                if (otherObjExists > 0 && existingTag.isEmpty()) {
                                    AppNavigator.getInstance().showMessageDialog(R.string.error, R.string.tag_name_type_error_asset);
                                    return true;
                                }

                                if (existingTag != null && !existingTag.isEmpty()) {
                                    val = existingTag.get(0).getName();
                                }
                                tagsEdit.setText(null);
                                tagsEdit.dismissDropDown();
                                AppNavigator.getInstance().hideKeyboard();
                                // The name goes into the working list only; whether it is new or
                                // existing is decided later in getValidationErrors.
                                selectedTags.add(val);
                                renderTagChips(selectedTags, chipCloseListener);
                                return true;
                            }
                        }
                        return false;
                    }
                });

                // Suggestions come from active asset tags, and the current selection is passed so
                // the adapter can leave it out.
                String selection = "TYPE='" + EntityType.ASSET.getTypeKey() + "' AND IS_ACTIVE=1";
                AutoCompleteAssetAdapter adapter = new AutoCompleteAssetAdapter(tagsEdit, selection, selectedTags);
                tagsEdit.setAdapter(adapter);

                // The text is cleared and the dropdown closed before the limit check, so a refused
                // pick leaves the box empty as well.
                tagsEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
                        AppNavigator.getInstance().hideKeyboard();
                        Object selectedItem = parent.getItemAtPosition(position);
                        tagsEdit.setText(null);
                        tagsEdit.dismissDropDown();
                        if (tagsLayout.getChildCount() + 1 > AppSettings.getInstance()
                                .getInt("tags.allowed.per.object", 5)) {
                            Context context = BaseApplication.getAppContext();
                            AppNavigator.getInstance().showAlert(context.getString(R.string.error),
                                    String.format(Locale.US, context.getString(R.string.trips_tag_max_limit),
                                            AppSettings.getInstance()
                                                    .getInt("tags.allowed.per.object", 5)));
                            return;
                        }
                        if (selectedTags == null) {
                            selectedTags = new ArrayList<>();
                        }
                        // Only Tag items not already selected are added, and any other item just
                        // re-renders the chips.
                        if (selectedItem instanceof Tag && selectedTags.stream()
                                .noneMatch(s -> s.equalsIgnoreCase(((Tag) selectedItem).getName()))) {
                            selectedTags.add(((Tag) selectedItem).getName());
                        }
                        // The adapter's excluded items are refreshed, and the chips redrawn, after
                        // each pick.
                        adapter.setExcludedItems(selectedTags);
                        renderTagChips(selectedTags, chipCloseListener);
                    }
                });
            }
        }
        else {
            // Non-editable mode
            if (selectionPicker != null) {
                // Read-only mode: any open picker is closed, so no pending choice is applied after
                // editing ends.
                selectionPicker.dismiss();
                selectionPicker = null;
            }
            if (tagsPicker != null) {
                tagsPicker.dismiss();
                tagsPicker = null;
            }
            obdLabel.setText(R.string.edit_asset_device_label);
            groupLabel.setText(R.string.edit_vehicle_group);
            // Blank extension names show as "N/A" only in read-only mode; editable mode shows the
            // real value or nothing.
            extensionOneText
                    .setText(AppUtils.isBlankString(asset.getExtension1Name()) ? "N/A" : asset.getExtension1Name());
            extensionTwoText
                    .setText(AppUtils.isBlankString(asset.getExtension2Name()) ? "N/A" : asset.getExtension2Name());

            obdText.setText(asset.getDeviceName());
            groupText.setText(asset.getGroupName());
            // The saved tags are drawn without a remove listener, so no chip can be removed.
            renderTagChips(assetTags, null);

            obdLabel.setEnabled(false);
            obdText.setEnabled(false);
            groupLabel.setEnabled(false);
            groupText.setEnabled(false);
            extensionOneLabel.setEnabled(false);
            extensionOneText.setEnabled(false);
            extensionTwoLabel.setEnabled(false);
            extensionTwoText.setEnabled(false);
            tagLabel.setEnabled(false);
            tagsContainer.setEnabled(false);
            tagsLayout.setEnabled(false);
            tagsEdit.setEnabled(false);

            obdText.setPadding(0, 0, 0, 0);
            groupText.setPadding(0, 0, 0, 0);
            extensionOneText.setPadding(0, 0, 0, 0);
            extensionTwoText.setPadding(0, 0, 0, 0);
            tagsContainer.setPadding(0, 0, 0, 0);
            // The saved tags are parsed again from the asset, as it may have changed after a save.
            // The working list is reset to match them, or to null when there are none.
            if (!AppUtils.isBlankString(asset.getAssetTags())) {
                assetTags = Arrays.stream(asset.getAssetTags().split("#"))
                        .sorted().filter(s -> !AppUtils.isBlankString(s))
                        .collect(Collectors.toList());
                selectedTags = new ArrayList<>(assetTags);
            }
            else {
                selectedTags = null;
            }
        }
        // Text typed but not confirmed is dropped on every redraw.
        tagsEdit.setText(null);
        // Tags show only when both TAGS_TAGS and TAGS_ASSET are on; otherwise the views are hidden
        // and an open tag picker is closed.
        if (AppSettings.getInstance().getBoolean("TAGS_TAGS", false) && AppSettings.getInstance()
                .getBoolean("TAGS_ASSET", false)) {
            tagLabel.setVisibility(View.VISIBLE);
            tagsContainer.setVisibility(View.VISIBLE);
        }
        else {
            if (tagsPicker != null) {
                tagsPicker.dismiss();
                tagsPicker = null;
            }
            tagLabel.setVisibility(View.GONE);
            tagsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Called by other code before saving. First it writes the tag field values, then it returns
     * error messages for a missing group or device; an empty list means the page is valid. The tag
     * branch runs only when selectedTags is non-null, so a null list leaves the tag fields
     * untouched.
     */
    ArrayList getValidationErrors() {
        ArrayList list = new ArrayList();
        if (selectedTags != null) {

            // Nothing selected and nothing saved: tagsAssociated is set to the parsed saved
            // string, which is an empty list for a blank string and null when the asset has no
            // string.
            if ((selectedTags.isEmpty()) && (assetTags == null || assetTags.isEmpty())) {
                viewModel.getFieldValues().put("tagsAssociated",
                        asset.getAssetTags() != null ? Arrays.stream(asset.getAssetTags().split("#")).sorted()
                                .filter(s -> !AppUtils.isBlankString(s)).collect(Collectors.toList()) : null);
                viewModel.getFieldValues().remove("assetTagsNames");
            }
            else if (selectedTags.isEmpty()) {
                // Nothing selected but tags saved: an empty list is stored, which stands for
                // removing all tags.
                viewModel.getFieldValues().put("tagsAssociated", new ArrayList<>());
                viewModel.getFieldValues().remove("assetTagsNames");
            }
            else {
                // Example: saved [a] and selected [a, x] with no asset tag named x give
                // tagsAssociated [a] and assetTagsNames [x]. Matching against saved tags is
                // case-sensitive; otherwise TagManager decides whether the name is an existing
                // asset tag.
                List<String> oldTags = new ArrayList<>();
                List<String> newTags = new ArrayList<>();
                for (String s : selectedTags) {
                    if ((assetTags != null && assetTags.contains(s)) || TagManager.getInstance()
                            .hasTagNamed(s, EntityType.ASSET.getTypeKey(), true)) {
                        oldTags.add(s);
                    }
                    else {
                        newTags.add(s);
                    }
                }
                if (!oldTags.isEmpty()) {
                    viewModel.getFieldValues().put("tagsAssociated", oldTags);
                }
                else if (assetTags != null && !assetTags.isEmpty()) {
                    // Only new names are selected while tags were saved, so tagsAssociated is set
                    // to null.
                    viewModel.getFieldValues().put("tagsAssociated", null);
                }
                // assetTagsNames is present only when there are new names, so stale names from an
                // earlier call are cleared.
                if (!newTags.isEmpty()) {
                    viewModel.getFieldValues().put("assetTagsNames", newTags);
                }
                else {
                    viewModel.getFieldValues().remove("assetTagsNames");
                }
            }
        }
        // A group picked in this edit takes priority over the saved one, even when blank; only
        // without a pending key is the saved group id checked.
        if (viewModel.getFieldValues().containsKey("groupId")) {
            if (AppUtils.isBlankString((String) viewModel.getFieldValues().get("groupId"))) {
                list.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_group));
            }
        }
        else {
            if (AppUtils.isBlankString(viewModel.getAsset().getGroupId())) {
                list.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_group));
            }
        }

        // The device check follows the same rule: a pending deviceId key takes priority over the
        // saved device.
        if (viewModel.getFieldValues().containsKey("deviceId")) {
            if (AppUtils.isBlankString((String) viewModel.getFieldValues().get("deviceId"))) {
                list.add(BaseApplication.getAppContext()
                        .getString(R.string.edit_vehicle_mandatory_error_vehicle_device));
            }
        }
        else {
            if (AppUtils.isBlankString(viewModel.getAsset().getDeviceId())) {
                list.add(BaseApplication.getAppContext()
                        .getString(R.string.edit_vehicle_mandatory_error_vehicle_device));
            }
        }
        // Holds up to two messages, group first and then device.
        return list;
    }
}
