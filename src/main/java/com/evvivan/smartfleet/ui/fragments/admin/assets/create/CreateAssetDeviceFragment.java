/*
 * Lets the user edit the device, group, two extension slots and tags of an asset held in a view
 * model shared with the parent fragment. Each bottom-sheet picker writes its choice straight onto
 * the asset and its label. Filling a slot can open the next empty one, in the order device, group,
 * extension one, extension two. Tags live in one list of names shown as chips and are added by
 * typing, from autocomplete, or from a multi-select sheet. getValidationErrors writes them back
 * onto the asset as two JSON arrays and reports a missing group or device. Settings flags, re-read
 * on every resume, can hide the tag and extension sections and clear their values.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.create;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;
import app.ui.filter.AutoCompleteAssetAdapter;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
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
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.Chip;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import database.DatabaseManager;
import vehicle.select.DeviceSource;
import app.asset.AssetExtensionLoader;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Device, Group, Extensions and Tags fragment for edit asset
 *
 */
public class CreateAssetDeviceFragment extends FleetBaseFragment implements View.OnClickListener {

    /**
     * Taken from the parent fragment's scope, so this fragment and its parent edit the same asset
     * object; onCreate leaves it unset when there is no parent.
     */
    private AssetUsageViewModel viewModel;

    private TextView obdText, groupText, extensionOneLabel, extensionOneText, extensionTwoLabel, extensionTwoText, tagLabel;

    private View tagsContainer;

    private FlexboxLayout tagsLayout;

    private AppCompatAutoCompleteTextView tagsEditText;

    /**
     * currentDialog holds the most recent device, group or extension picker and tagsDialog the tag
     * multi-select; onPause dismisses and clears both.
     */
    private BottomSheetPicker currentDialog, tagsDialog;

    private DeviceSource deviceAdapter;

    private AssetExtensionLoader extensionAdapter;

    private GroupListDataProvider groupAdapter;

    /**
     * Cached setting flags; refreshDialogIfChanged compares them with the live settings to find
     * out which open picker has gone stale.
     */
    private boolean devicesViewEnabled, groupsViewEnabled, extensionViewEnabled;

    private OnClickListener tagRemoveListener;

    /**
     * Raw list of tag name strings, in the order they were added. The same object is handed to the
     * autocomplete adapter, so it is changed in place and not replaced wherever possible.
     */
    private List selectedTags;

    /**
     * Set once the asset's stored labels have been parsed. selectedTags outlives view recreation
     * in the same instance, so parsing again in onCreateView would add every stored tag a second
     * time.
     */
    private boolean storedTagsLoaded;

    @Override
    public String getTrackingName() {
        return "CreateAssetDeviceFragment";
    }

    @Override
    public String getModuleName() {
        return "Admin";
    }

    @Override
    public boolean isModal() {
        return true;
    }

    @Override
    protected String getScreenTitle() {

        return BaseApplication.getAppContext().getString(R.string.assets);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // With no parent there is no scope for the shared view model, so the flags and tag list
        // keep their defaults.
        if (getParentFragment() == null) {
            return;
        }

        // First reading of the flags; refreshDialogIfChanged reads them again on each resume.
        devicesViewEnabled = AppSettings.getInstance().getBoolean("DEVICES_VIEW", false);
        groupsViewEnabled = AppSettings.getInstance().getBoolean("GROUPS_VIEW", false);
        extensionViewEnabled = AppSettings.getInstance().getBoolean("ASSET_EXTENSION_VIEW", false);

        viewModel = new ViewModelProvider(getParentFragment()).get(AssetUsageViewModel.class);
        // onCreateView and the listeners rely on this list, so onCreate must run before the view
        // is built.
        selectedTags = new ArrayList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragment = inflater.inflate(R.layout.fragment_create_asset_device, container, false);

        obdText = fragment.findViewById(R.id.create_asset_device_obd);
        obdText.setOnClickListener(this);
        groupText = fragment.findViewById(R.id.create_asset_device_group);
        groupText.setOnClickListener(this);
        extensionOneLabel = fragment.findViewById(R.id.create_asset_device_extension_one_label);
        extensionOneText = fragment.findViewById(R.id.create_asset_device_extension_one);
        extensionOneText.setOnClickListener(this);
        extensionTwoLabel = fragment.findViewById(R.id.create_asset_device_extension_two_label);
        extensionTwoText = fragment.findViewById(R.id.create_asset_device_extension_two);
        extensionTwoText.setOnClickListener(this);
        tagLabel = fragment.findViewById(R.id.create_asset_device_tag_label);
        tagsContainer = fragment.findViewById(R.id.create_asset_device_tags_container);
        tagsLayout = fragment.findViewById(R.id.create_asset_device_tags);
        tagsEditText = fragment.findViewById(R.id.create_asset_device_tags_edit);

        // setting max length filter for assets tag
        tagsEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});

        // Tapping the chip area goes to onClick, which opens the multi-select sheet of existing
        // asset tags.
        tagsLayout.setOnClickListener(this);

        // populate existing tags
        if (!storedTagsLoaded && !AppUtils.isBlankString(viewModel.getAsset().displayLabel)) {
            // Known and new tags are held on the asset (displayLabel, secondaryLabel) as JSON string arrays. Blank entries are
            // dropped, and known tags come before new ones in the merged selection.
            List<String> knownTags = new Gson().fromJson(viewModel.getAsset().displayLabel, new TypeToken<List<String>>() {
            }.getType());
            // Only names that are not blank are kept, so an entry such as "" or "  " never becomes
            // a chip.
            if (!knownTags.isEmpty()) {
                selectedTags.addAll(knownTags.stream().filter(CreateAssetDeviceFragment::hasText)
                        .collect(Collectors.toList()));
            }
        }

        // Runs after the known tags, so new tags follow them in selectedTags.
        if (!storedTagsLoaded && !AppUtils.isBlankString(viewModel.getAsset().secondaryLabel)) {
            List<String> newTags = new Gson().fromJson(viewModel.getAsset().secondaryLabel, new TypeToken<List<String>>() {
            }.getType());
            if (!newTags.isEmpty()) {

                // hasValue applies the same non-blank test as hasText.
                selectedTags.addAll(newTags.stream().filter(CreateAssetDeviceFragment::hasValue)
                        .collect(Collectors.toList()));
            }
        }
        // Set even when both labels are blank, so a later edit that fills them is never parsed
        // into the list here.
        storedTagsLoaded = true;

        if (tagRemoveListener == null) {
            // Built once and reused by every showTags call. The chip's own text is removed from
            // selectedTags (the first equal string) and the chip view is taken out directly,
            // without redrawing the other chips.
            tagRemoveListener = new OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppNavigator.getInstance().hideKeyboard();
                    String s = ((Chip) v).getText().toString();
                    selectedTags.remove(s);
                    tagsLayout.removeView(v);
                }
            };
        }

        // add the tags to flexboxlayout
        showTags(selectedTags, tagRemoveListener);

        return fragment;
    }

    @Override
    public void onPause() {

        super.onPause();

        // Pickers are closed while the screen is paused. Clearing the fields keeps
        // refreshDialogIfChanged and the next onPause from touching dismissed sheets.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        if (tagsDialog != null) {
            tagsDialog.dismiss();
            tagsDialog = null;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // initViews runs on every resume, so settings changed on another screen take effect when
        // the user comes back.
        initViews();
    }

    @Override
    public void initViews() {

        // Must come before the visibility checks below, which read the extensionViewEnabled value
        // this call refreshes.
        refreshDialogIfChanged();

        tagsEditText.dismissDropDown();

        // The tag section is shown only when TAGS_TAGS and TAGS_ASSET are both on and at least one
        // of the assign and create-tag flags is on.
        if (AppSettings.getInstance().getBoolean("TAGS_TAGS", false) && AppSettings.getInstance().getBoolean("TAGS_ASSET", false)
                && (AppSettings.getInstance().getBoolean("TAGS_ASSET_ASSIGN", false) || AppSettings.getInstance().getBoolean("TAGS_ASSET_CREATE_ASSET_TAG", false))) {

            tagLabel.setVisibility(View.VISIBLE);
            tagsContainer.setVisibility(View.VISIBLE);

            // With assign rights but no create rights, typing is turned off. Tapping the field
            // forwards to the chip area, which opens the sheet of existing tags.
            if (!AppSettings.getInstance().getBoolean("TAGS_ASSET_CREATE_ASSET_TAG", false)) {

                tagsEditText.setFocusableInTouchMode(false);
                tagsEditText.setFocusable(false);
                tagsEditText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AppNavigator.getInstance().hideKeyboard();
                        tagsLayout.performClick();
                    }
                });
            } else {
                // With create rights the field takes free text; the Done key and autocomplete
                // picks add tags.
                tagsEditText.setFocusableInTouchMode(true);
                tagsEditText.setFocusable(true);
                tagsEditText.setClickable(true);
                tagsEditText.setOnClickListener(null);
                tagsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        // Only the Done action is handled here; any other action returns false and
                        // keeps its default behaviour.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            AppNavigator.getInstance().hideKeyboard();

                            // The limit counts the chips already shown. With the default of 5 and
                            // five chips, 5 + 1 = 6 > 5, so the text is cleared and the limit
                            // alert appears.
                            if (tagsLayout.getChildCount() + 1 > AppSettings.getInstance().getInt("tags.allowed.per.object", 5)) {

                                tagsEditText.setText(null);
                                tagsEditText.dismissDropDown();
                                AppNavigator.getInstance().hideKeyboard();
                                Context context = BaseApplication.getAppContext();
                                AppNavigator.getInstance()
                                        .showAlert(context.getString(R.string.error), String.format(Locale.US, context.getString(R.string.trips_tag_max_limit),
                                                AppSettings.getInstance().getInt("tags.allowed.per.object", 5)));
                            } else {

                                // The name is trimmed first. A blank name falls through to the
                                // final return true with no alert and no change.
                                String name = tagsEditText.getText().toString().trim();
                                if (!AppUtils.isBlankString(name)) {

                                    // Trimmed names must be 3 to 20 characters long; for example
                                    // "ab" is rejected and "abc" passes.
                                    if (name.length() < 3) {

                                        AppNavigator.getInstance().showAlert(R.string.error, R.string.tag_name_min_length_err);
                                    } else if (name.length() > 20) {

                                        AppNavigator.getInstance().showAlert(R.string.error, R.string.tag_name_max_length_err);
                                    } else if ((name.charAt(0) < 65 || name.charAt(0) > 90) && (name.charAt(0) < 97 || name.charAt(0) > 122) && !TextUtils
                                            .isDigitsOnly(name.charAt(0) + "")) {

                                        AppNavigator.getInstance().showAlert(R.string.error, R.string.tag_name_char_error);
                                    } else if (selectedTags.stream().anyMatch(new IgnoreCasePredicate(name))) {

                                        return true;
                                    } else if (DatabaseManager.getInstance().count(Tag.class, "IS_ACTIVE= 0 AND NAME = " + DatabaseUtils.sqlEscapeString(name)
                                            + " COLLATE NOCASE") > 0) {

                                        AppNavigator.getInstance().showAlert(R.string.error, R.string.tag_name_inactive_error);
                                    } else {

                                        // Finds asset-type tags with this name whether active or
                                        // not; the result decides the type check and the stored
                                        // casing below.
                                        List tagList = DatabaseManager.getInstance().queryList(Tag.class, "TYPE='" + EntityType.ASSET.getTypeKey() + "'"
                                                + "AND NAME = " + DatabaseUtils.sqlEscapeString(name) + " COLLATE NOCASE");

                                        // A name used only by tags of other entity types is
                                        // refused. If an asset tag with that name also exists, the
                                        // name is allowed.
                                        if (DatabaseManager.getInstance().count(Tag.class, "TYPE!='" + EntityType.ASSET.getTypeKey() + "'" + "AND NAME = "
                                                + DatabaseUtils.sqlEscapeString(name) + " COLLATE NOCASE") > 0 && tagList.isEmpty()) {

                                            AppNavigator.getInstance().showAlert(R.string.error, R.string.tag_name_type_error_asset);
                                        } else {

                                            // An existing asset tag supplies its stored casing:
                                            // typing "yard" when "Yard" exists adds "Yard". A new
                                            // name keeps the typed form.
                                            String selectedString = tagList != null && !tagList.isEmpty() ? ((Tag) tagList.get(0)).getName() : name;
                                            tagsEditText.setText(null);
                                            tagsEditText.dismissDropDown();
                                            AppNavigator.getInstance().hideKeyboard();
                                            selectedTags.add(selectedString);
                                            // showTags rebuilds every chip from selectedTags,
                                            // including the new one.
                                            showTags(selectedTags, tagRemoveListener);
                                        }
                                    }
                                    // Returning true consumes Done, so the keyboard does not go on
                                    // to its default action after a handled name.
                                    return true;
                                }
                            }
                            return true;
                        }

                        return false;
                    }
                });

                // Suggestions are limited to active asset tags. The adapter gets selectedTags so
                // that chosen names can be left out.
                String selection = "TYPE='" + EntityType.ASSET.getTypeKey() + "' AND IS_ACTIVE=1";
                AutoCompleteAssetAdapter adapter = new AutoCompleteAssetAdapter(tagsEditText, selection, selectedTags);
                tagsEditText.setAdapter(adapter);
                // The typed text is cleared before the limit check, so a refused pick still
                // empties the field.
                tagsEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id) {

                        AppNavigator.getInstance().hideKeyboard();
                        Object o = parent.getItemAtPosition(position);
                        tagsEditText.setText(null);
                        tagsEditText.dismissDropDown();

                        if (tagsLayout.getChildCount() + 1 > AppSettings.getInstance().getInt("tags.allowed.per.object", 5)) {

                            Context context = BaseApplication.getAppContext();
                            AppNavigator.getInstance()
                                    .showAlert(context.getString(R.string.error), String.format(Locale.US, context.getString(R.string.trips_tag_max_limit),
                                            AppSettings.getInstance().getInt("tags.allowed.per.object", 5)));
                        } else {

                            // Normally filled in onCreate; recreating the list here keeps the add
                            // below from failing.
                            if (selectedTags == null) {

                                selectedTags = new ArrayList();
                            }

                            // Only Tag items are added, and only when no selected name matches
                            // them in any casing.
                            if (o instanceof Tag && selectedTags.stream().noneMatch(new IgnoreCasePredicate(((Tag) o).getName()))) {
                                selectedTags.add(((Tag) o).getName());
                            }

                            // Passes the updated list again so the tag just picked drops out of
                            // later suggestions.
                            adapter.setExcludedItems(selectedTags);

                            showTags(selectedTags, tagRemoveListener);
                        }
                    }
                });
            }
        } else {

            // With tags turned off, the selection and both stored labels are cleared, so the asset
            // carries no tags. showTags(null, null) empties the chip layout.
            selectedTags.clear();
            viewModel.getAsset().displayLabel = null;
            viewModel.getAsset().secondaryLabel = null;
            if (tagsDialog != null) {

                tagsDialog.dismiss();
                tagsDialog = null;
            }
            tagLabel.setVisibility(View.GONE);
            tagsContainer.setVisibility(View.GONE);
            showTags(null, null);
        }

        // With extensions turned off, both slots are hidden and their ids and names are cleared on
        // the asset.
        if (!extensionViewEnabled) {

            extensionOneLabel.setVisibility(View.GONE);
            extensionOneText.setVisibility(View.GONE);
            extensionTwoLabel.setVisibility(View.GONE);
            extensionTwoText.setVisibility(View.GONE);

            viewModel.getAsset().setExtensionOneId(null);
            viewModel.getAsset().setExtensionOneName(null);
            viewModel.getAsset().setExtensionTwoId(null);
            viewModel.getAsset().setExtensionTwoName(null);
        } else {

            extensionOneLabel.setVisibility(View.VISIBLE);
            extensionOneText.setVisibility(View.VISIBLE);
            extensionTwoLabel.setVisibility(View.VISIBLE);
            extensionTwoText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This closes an open picker whose item type depends on a setting that has changed since the
     * flags were last read. The cached flags are re-read here each time, whether or not a picker
     * is showing.
     */
    private void refreshDialogIfChanged() {

        if (currentDialog != null && currentDialog.isShowing()) {

            // Only the picker whose item type matches the changed flag is closed. For example, an
            // open device picker closes when DEVICES_VIEW has flipped. The field itself keeps the
            // dismissed sheet.
            if (Device.class.equals(currentDialog.getItemClass()) && devicesViewEnabled != AppSettings.getInstance()
                    .getBoolean("DEVICES_VIEW", false)) {
                currentDialog.dismiss();
            } else if (GroupInfo.class.equals(currentDialog.getItemClass()) && groupsViewEnabled != AppSettings.getInstance()
                    .getBoolean("GROUPS_VIEW", false)) {
                currentDialog.dismiss();
            } else if (ExtensionInfo.class.equals(currentDialog.getItemClass()) && extensionViewEnabled != AppSettings.getInstance()
                    .getBoolean("ASSET_EXTENSION_VIEW", false)) {
                currentDialog.dismiss();
            }
        }

        devicesViewEnabled = AppSettings.getInstance().getBoolean("DEVICES_VIEW", false);
        groupsViewEnabled = AppSettings.getInstance().getBoolean("GROUPS_VIEW", false);
        extensionViewEnabled = AppSettings.getInstance().getBoolean("ASSET_EXTENSION_VIEW", false);
    }

    /**
     * Runs after onCreateView, so the labels exist; they are filled from the shared asset's
     * current names.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        obdText.setText(viewModel.getAsset().getDeviceName());
        groupText.setText(viewModel.getAsset().getGroupName());
        extensionOneText.setText(viewModel.getAsset().getExtensionOneName());
        extensionTwoText.setText(viewModel.getAsset().getExtensionTwoName());
    }

    /**
     * Besides collecting errors, this writes the selected tags back onto the asset, so tag edits
     * reach the asset only through this call. An empty result means the page is valid.
     */
    ArrayList<String> getValidationErrors() {

        ArrayList<String> errors = new ArrayList();

        if (selectedTags != null && !selectedTags.isEmpty()) {

            ArrayList<String> existingTags = new ArrayList();
            ArrayList<String> newTags = new ArrayList();
            Iterator iterator = selectedTags.iterator();
            String tagName;
            while (iterator.hasNext()) {
                tagName = (String) iterator.next();

                // Names TagManager reports as existing for the asset type go to the known list and
                // all others to the new list. With ["Yard","Dock"] and only Yard known,
                // displayLabel becomes ["Yard"] and secondaryLabel ["Dock"].
                if (TagManager.getInstance().hasTagNamed(tagName, EntityType.ASSET.getTypeKey(), true)) {
                    existingTags.add(tagName);
                } else {
                    newTags.add(tagName);
                }
            }

            if (!existingTags.isEmpty()) {
                // JSONArray over strings gives a JSON string array, the same form that
                // onCreateView parses back with Gson.
                viewModel.getAsset().displayLabel = new JSONArray(existingTags).toString();
            } else {
                // An empty half is stored as null, not as "[]", which the blank checks in
                // onCreateView then skip.
                viewModel.getAsset().displayLabel = null;
            }

            if (!newTags.isEmpty()) {
                viewModel.getAsset().secondaryLabel = new JSONArray(newTags).toString();
            } else {
                viewModel.getAsset().secondaryLabel = null;
            }
        } else {

            viewModel.getAsset().displayLabel = null;
            viewModel.getAsset().secondaryLabel = null;
        }

        // Group and device are both required; their messages are added in that order.
        if (AppUtils.isBlankString(viewModel.getAsset().getGroupId())) {

            errors.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_group));
        }

        if (AppUtils.isBlankString(viewModel.getAsset().getDeviceId())) {

            errors.add(BaseApplication.getAppContext().getString(R.string.edit_asset_mandatory_error_device));
        }

        return errors;
    }

    /**
     * The parameter hides the field. Every chip is removed and rebuilt from the given list, and
     * null or an empty list just leaves the layout empty. Blank names get no chip.
     */
    private void showTags(List selectedTags, OnClickListener listener) {

        tagsLayout.removeAllViews();
        if (selectedTags != null && !selectedTags.isEmpty()) {

            Chip chip;
            Iterator iterator = selectedTags.iterator();
            while (iterator.hasNext()) {

                String name = (String) iterator.next();

                if (AppUtils.isBlankString(name)) {
                    continue;
                }

                // Inflated without attaching, so the chip can be styled before it is added.
                chip = (Chip) LayoutInflater.from(tagsLayout.getContext()).inflate(R.layout.chip_email_reminder, tagsLayout, false);
                chip.setTypeface(FontLoader.loadTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
                chip.setTextColor(Color.parseColor("#47586D"));
                chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                chip.setText(name);
                chip.setCloseIconVisible(true);
                chip.setOnCloseIconClickListener(listener);
                tagsLayout.addView(chip);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // The keyboard is hidden before any picker opens, so the sheet is not covered by it.
        AppNavigator.getInstance().hideKeyboard();

        if (v.getId() == R.id.create_asset_device_group) {

            // show list of groups
            showGroupPicker(v.getContext());
        } else if (v.getId() == R.id.create_asset_device_obd) {

            // show list of devices
            showDevicePicker(v.getContext());
        } else if (v.getId() == R.id.create_asset_device_extension_one) {

            // show list of extensions
            showExtensionPicker(v.getContext(), true);
        } else if (v.getId() == R.id.create_asset_device_extension_two) {

            // show list of extensions
            showExtensionPicker(v.getContext(), false);
        } else if (v.getId() == R.id.create_asset_device_tags) {

            // Names of active asset tags only, mapped from Tag rows by TagNameMapper.
            List allTags = (List) (DatabaseManager.getInstance()
                    .queryList(Tag.class, "TYPE='" + EntityType.ASSET.getTypeKey() + "' AND IS_ACTIVE=1")).stream().map(new TagNameMapper())
                    .collect(Collectors.toList());

            if (selectedTags != null && !selectedTags.isEmpty()) {

                Iterator iterator = selectedTags.iterator();
                while (iterator.hasNext()) {

                    String selectedTag = (String) iterator.next();
                    // Selected names missing from the active list, such as new unsaved names, are
                    // appended so they still show as checked. contains is case-sensitive, so a
                    // selected "yard" next to a stored "Yard" gives two entries.
                    if (!allTags.contains(selectedTag)) {
                        allTags.add(selectedTag);
                    }
                }
            }

            // Sorted case-insensitively using Locale.US lowering; for example "alpha", "Beta",
            // "charlie".
            Collections.sort(allTags, new Comparator<String>() {
                @Override
                public int compare(String e1, String e2) {

                    return e1.toLowerCase(Locale.US).compareTo(e2.toLowerCase(Locale.US));
                }
            });

            // When there is neither an active tag nor a selected one, no sheet is built.
            if (!allTags.isEmpty()) {

                tagsDialog = BottomSheetPicker.newBuilder(v.getContext()).setMessage(R.string.edit_vehicle_tags).setSelectMode(BottomSheetPicker.SelectMode.MULTI_SELECT)
                        .setListMode(BottomSheetPicker.ListMode.ALL_WITH_CHECKBOX).setItems(allTags).setConfirmText(R.string.select).setSelectedItems(selectedTags)
                        .setSelectionListener(new BottomSheetPicker.SelectionListener() {

                            @Override
                            public void onSelected(List items) {

                                if (items != null && !items.isEmpty()) {

                                    // The limit applies to the whole chosen set. Going over it
                                    // shows the alert and returns before the old selection is
                                    // touched, so it stays as it was.
                                    if (items.size() > AppSettings.getInstance().getInt("tags.allowed.per.object", 5)) {

                                        Context context = BaseApplication.getAppContext();
                                        AppNavigator.getInstance()
                                                .showAlert(context.getString(R.string.error), String.format(Locale.US, context.getString(R.string.trips_tag_max_limit),
                                                        AppSettings.getInstance().getInt("tags.allowed.per.object", 5)));
                                        return;
                                    }

                                    // The list is replaced in place to keep the same object the
                                    // autocomplete adapter was given.
                                    selectedTags.clear();
                                    selectedTags.addAll(items);
                                } else if (selectedTags != null) {
                                    // Confirming with nothing checked clears every tag.
                                    selectedTags.clear();
                                }

                                showTags(selectedTags, tagRemoveListener);
                            }
                        }).build();
            }
        }
    }

    /**
     * The asset's current group, if any, is preset and marked as the first selection.
     */
    private void showGroupPicker(Context context) {

        List<GroupInfo> currentSelectedList = new ArrayList<>();
        GroupInfo selectedGroup = null;
        if (!AppUtils.isBlankString(viewModel.getAsset().getGroupId())) {
            selectedGroup = new GroupInfo();
            selectedGroup.groupId = viewModel.getAsset().getGroupId();
            selectedGroup.groupName = viewModel.getAsset().getGroupName();
            currentSelectedList.add(selectedGroup);
        }

        // The adapter is created once and reused; later opens only update its preset group.
        if (groupAdapter == null) {
            groupAdapter = new GroupListDataProvider(currentSelectedList);
        } else {
            groupAdapter.setPresetGroups(currentSelectedList);
        }

        currentDialog = BottomSheetPicker.newBuilder(context).setItemClass(GroupInfo.class).setMessage(R.string.edit_asset_group_select_label)
                .setInitialSelected(selectedGroup).setDataProvider(groupAdapter).setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(List items) {

                        if (items != null && !items.isEmpty()) {
                            GroupInfo groupInfo = (GroupInfo) items.get(0);
                            viewModel.getAsset().setGroupId(groupInfo.groupId);
                            viewModel.getAsset().setGroupName(groupInfo.groupName);
                            groupText.setText(groupInfo.groupName);

                            // Continues the chain: when extensions are on and slot one is empty,
                            // the slot one picker opens through onClick.
                            if (extensionViewEnabled && AppUtils.isBlankString(extensionOneText.getText().toString())) {
                                extensionOneText.performClick();
                            }
                        }
                    }
                }).build();
    }

    private void showDevicePicker(Context context) {

        // Any earlier picker is closed before currentDialog is replaced.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }

        List<Device> currentSelectedList = new ArrayList<>();
        Device selectedDevice = null;
        String deviceId = viewModel.getAsset().getDeviceId();
        String serialNum = viewModel.getAsset().getDeviceName();
        // A device is preset only when both its id and serial number are present.
        if (!AppUtils.isBlankString(deviceId) && !AppUtils.isBlankString(serialNum)) {
            selectedDevice = new Device();
            selectedDevice.deviceId = deviceId;
            selectedDevice.serialNum = serialNum;
            currentSelectedList.add(selectedDevice);
        }

        if (deviceAdapter == null) {
            // Built once with the ASSET_TRACKER type; later opens only replace the preset device.
            deviceAdapter = new DeviceSource(DeviceType2.ASSET_TRACKER, currentSelectedList);
        } else {
            deviceAdapter.setItems(currentSelectedList);
        }

        currentDialog = BottomSheetPicker.newBuilder(context).setItemClass(Device.class).setMessage(R.string.edit_asset_device_select_label).setDataProvider(deviceAdapter)
                .setInitialSelected(selectedDevice).setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(List items) {

                        if (items != null && !items.isEmpty()) {
                            Device device = (Device) items.get(0);
                            viewModel.getAsset().setDeviceId(device.deviceId);
                            viewModel.getAsset().setDeviceName(device.serialNum);
                            obdText.setText(device.serialNum);

                            // When no group is shown yet, choosing a device goes on to open the
                            // group picker.
                            if (AppUtils.isBlankString(groupText.getText().toString())) {
                                groupText.performClick();
                            }
                        }
                    }
                }).build();
    }

    /**
     * isExtensionOne chooses which slot of the asset is read and written.
     */
    private void showExtensionPicker(Context context, boolean isExtensionOne) {

        List<ExtensionInfo> currentSelectedList = new ArrayList<>();
        ExtensionInfo selectedExtension = null;
        if (isExtensionOne && !AppUtils.isBlankString(viewModel.getAsset().getExtensionOneId())) {

            selectedExtension = new ExtensionInfo();
            selectedExtension.setExtensionId(viewModel.getAsset().getExtensionOneId());
            selectedExtension.setExtensionName(viewModel.getAsset().getExtensionOneName());
            currentSelectedList.add(selectedExtension);
        } else if (!isExtensionOne && !AppUtils.isBlankString(viewModel.getAsset().getExtensionTwoId())) {
            selectedExtension = new ExtensionInfo();
            selectedExtension.setExtensionId(viewModel.getAsset().getExtensionTwoId());
            selectedExtension.setExtensionName(viewModel.getAsset().getExtensionTwoName());
            currentSelectedList.add(selectedExtension);
        }

        // When the extension setting is on, a placeholder labelled with the select string and id
        // "-1" lets the user clear the slot. It reaches the adapter only on the first call, when
        // the adapter is created.
        ExtensionInfo noAssetSelected = null;
        if (AppSettings.getInstance().getBoolean("ASSET_EXTENSION_VIEW", false)) {
            noAssetSelected = new ExtensionInfo();
            noAssetSelected.setExtensionName(BaseApplication.getAppContext().getString(R.string.select));
            noAssetSelected.setExtensionId("-1");
        }

        if (extensionAdapter == null) {
            extensionAdapter = new AssetExtensionLoader(noAssetSelected, currentSelectedList);
        } else {
            extensionAdapter.setAssets(currentSelectedList);
        }

        // The extension held by the other slot is excluded, so one extension cannot fill both
        // slots; if slot two holds id X, X is hidden when slot one is opened.
        if (isExtensionOne) {
            if (!AppUtils.isBlankString(viewModel.getAsset().getExtensionTwoId())) {

                ExtensionInfo excludedAsset = new ExtensionInfo();
                excludedAsset.setExtensionId(viewModel.getAsset().getExtensionTwoId());
                excludedAsset.setExtensionName(viewModel.getAsset().getExtensionTwoName());

                extensionAdapter.setExcludedAsset(excludedAsset);
            } else {

                extensionAdapter.setExcludedAsset(null);
            }
        } else if (!AppUtils.isBlankString(viewModel.getAsset().getExtensionOneId())) {

            ExtensionInfo excludedAsset = new ExtensionInfo();
            excludedAsset.setExtensionId(viewModel.getAsset().getExtensionOneId());
            excludedAsset.setExtensionName(viewModel.getAsset().getExtensionOneName());

            extensionAdapter.setExcludedAsset(excludedAsset);
        } else {

            extensionAdapter.setExcludedAsset(null);
        }

        currentDialog = BottomSheetPicker.newBuilder(context).setItemClass(ExtensionInfo.class).setMessage(isExtensionOne ? R.string.edit_asset_extension_one_label :
                R.string.edit_asset_extension_two_label).setDataProvider(extensionAdapter).setInitialSelected(selectedExtension)
                .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(List items) {

                        if (items != null && !items.isEmpty()) {
                            ExtensionInfo extensionInfo = (ExtensionInfo) items.get(0);

                            // Picking the "-1" placeholder clears the slot's id, name and label.
                            if ("-1".equals(extensionInfo.getExtensionId())) {
                                if (isExtensionOne) {
                                    viewModel.getAsset().setExtensionOneId(null);
                                    viewModel.getAsset().setExtensionOneName(null);
                                    extensionOneText.setText(null);
                                } else {
                                    viewModel.getAsset().setExtensionTwoId(null);
                                    viewModel.getAsset().setExtensionTwoName(null);
                                    extensionTwoText.setText(null);
                                }
                            } else {
                                if (isExtensionOne) {
                                    viewModel.getAsset().setExtensionOneId(extensionInfo.getExtensionId());
                                    viewModel.getAsset().setExtensionOneName(extensionInfo.getExtensionName());
                                    extensionOneText.setText(extensionInfo.getExtensionName());

                                    // After slot one is set, the slot two picker opens if that
                                    // slot is still empty; slot two starts no further step.
                                    if (AppUtils.isBlankString(extensionTwoText.getText().toString())) {
                                        extensionTwoText.performClick();
                                    }
                                } else {
                                    viewModel.getAsset().setExtensionTwoId(extensionInfo.getExtensionId());
                                    viewModel.getAsset().setExtensionTwoName(extensionInfo.getExtensionName());
                                    extensionTwoText.setText(extensionInfo.getExtensionName());
                                }
                            }
                        }
                    }
                }).build();
    }

    /**
     * Case-insensitive match against a fixed name; test calls equalsIgnoreCase on its argument, so
     * the tested string must not be null.
     */
    public static class IgnoreCasePredicate implements Predicate<String> {

        private String name;

        public IgnoreCasePredicate(String name) {
            this.name = name;
        }

        @Override
        public boolean test(String s) {
            return s.equalsIgnoreCase(name);
        }
    }

    /**
     * Property mapper function to get the tag name
     */
    public static class TagNameMapper implements Function {
        /**
         * Casts each item to Tag, so it serves only streams of Tag rows, such as the query result
         * in onClick.
         */
        @Override
        public Object apply(Object o) {

            return ((Tag) o).getName();
        }
    }

    /**
     * Stream filter for known tags parsed from displayLabel: true only for a string that is not
     * blank.
     */
    static boolean hasText(String text) {
        return !AppUtils.isBlankString(text);
    }

    /**
     * Stream filter for new tags parsed from secondaryLabel; it applies the same non-blank test as
     * hasText.
     */
    static boolean hasValue(String value) {
        return !AppUtils.isBlankString(value);
    }
}
