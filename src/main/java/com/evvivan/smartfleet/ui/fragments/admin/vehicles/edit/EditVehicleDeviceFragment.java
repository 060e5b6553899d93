/*
 * Shows a vehicle's device, driver, group and tags, either read-only or as editable fields,
 * depending on the editing flag of a VehicleEditViewModel shared with the parent fragment.
 * onCreate loads the vehicle and parses its stored tags into originalTags and a working copy,
 * selectedTags, which onCreateView and initViews then read. Bottom-sheet pickers and the tag
 * editor stage choices in viewModel.getFieldValues() under keys such as deviceId, serialNum,
 * userId, groupId and groupName. getValidationErrors turns the tag list into trackeeTagsAssociated
 * and trackeeTagsNames entries and reports a missing group or device. initViews redraws the screen
 * on every resume and every change of the editing flag.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.edit;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.dbobjects.Device;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.Tag;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.fragments.admin.GroupListDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.UsersBottomSheetDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.assets.create.IgnoreCasePredicate;
import com.evvivan.smartfleet.ui.fragments.admin.assets.create.CreateAssetDeviceFragment.TagNameMapper;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AppVariant;
import com.evvivan.smartfleet.utility.DeviceType2;
import com.evvivan.smartfleet.utility.EntityType;
import com.evvivan.smartfleet.utility.FontFamily;
import com.evvivan.smartfleet.utility.UserType;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.Chip;

import app.AppNavigator;
import app.BaseApplication;

import database.DatabaseManager;

import vehicle.select.DeviceSource;

import mapping.StringMapper;

import app.ui.filter.AutoCompleteAssetAdapter;
import app.ui.filter.VehicleDeviceMatcher;
import app.ui.filter.VehicleDeviceStringPredicate;
import app.ui.filter.VehicleDeviceValidator;
import app.ui.filter.VehicleFragmentPredicate;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own click listener for the device, driver, group and tag views; onClick
 * picks the picker to open from the view id.
 */
public class EditVehicleDeviceFragment extends FleetBaseFragment implements View.OnClickListener
{
	/**
	 * Pixel size of R.dimen.dp8, read in onCreate; initViews applies it as padding around the
	 * value views in edit mode and sets that padding to 0 in read-only mode.
	 */
	private int chipPadding;
	/**
	 * Last seen values of the DEVICES_VIEW, DRIVERS_VIEW and GROUPS_VIEW settings;
	 * refreshPickerIfFlagsChanged compares them with the current settings to decide whether to
	 * close an open picker.
	 */
	private boolean devicesViewFlag, driversViewFlag, groupsViewFlag;

	@Override
	public String getScreenName()
	{
		return "EditVehicleDeviceFragment";
	}

	@Override
	public String getModuleName()
	{
		return "Admin";
	}

	@Override
	public boolean isModal()
	{
		return true;
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.vehicles);
	}

	private TextView obdLabel, obdValueView, driverLabel, driverValueView, groupLabel, groupValueView, tagsLabel;
	private View tagsContainer;
	private FlexboxLayout tagsLayout;
	private AppCompatAutoCompleteTextView tagsEditor;

	/**
	 * Vehicle taken from the shared view model; its serial number, driver, group and vehicleTags
	 * fill the read-only view and also supply the "current" entry in each picker.
	 */
	private VehicleRecord trackee;
	/**
	 * Raw lists of tag-name Strings. originalTags is parsed from trackee.vehicleTags; selectedTags
	 * is a separate copy that chips, the editor and the tag picker change. Both are null when the
	 * vehicle has no stored tags.
	 */
	private List selectedTags, originalTags;

	/**
	 * obdPicker holds whichever device, driver or group picker was opened last, because all three
	 * open methods assign it; onPause and refreshPickerIfFlagsChanged rely on that. tagPicker
	 * holds the tag picker.
	 */
	private BottomSheetPicker obdPicker, tagPicker;
	/**
	 * Each provider is built on the first open of its picker and reused afterwards, with only its
	 * recent or preset items replaced.
	 */
	private DeviceSource obdPickerData;
	private GroupListDataProvider groupPickerData;
	private UsersBottomSheetDataProvider driverPickerData;

	/**
	 * Scoped to the parent fragment, so every fragment that asks the same parent for it gets this
	 * same instance and the same staged field values.
	 */
	private VehicleEditViewModel viewModel;
	/**
	 * Built once in onCreateView and shared by every removable chip.
	 */
	private View.OnClickListener chipCloseListener;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without a parent fragment there is no shared view model, and onCreate stops with every
		// field still unset.
		Fragment vehicleEditContainer = getParentFragment();
		if (vehicleEditContainer == null) {
			return;
		}

		// Initial snapshots for refreshPickerIfFlagsChanged.
		devicesViewFlag = AppSettings.getInstance().getBoolean("DEVICES_VIEW", false);
		driversViewFlag = AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false);
		groupsViewFlag = AppSettings.getInstance().getBoolean("GROUPS_VIEW", false);

		viewModel = new ViewModelProvider(vehicleEditContainer).get(VehicleEditViewModel.class);
		trackee = viewModel.getVehicle();

		// With no vehicle, no tags are parsed and no editing observer is registered.
		if(trackee == null) {
			return;
		}

		// split the stored tags into a sorted list
		if(!AppUtils.isBlankString(trackee.vehicleTags)) {
			// The vehicle keeps its tags in one '#'-separated string. Sorting runs before
			// VehicleDeviceValidator filters, so the pieces it keeps stay in natural String order,
			// which is case-sensitive ('B' sorts before 'a').
			originalTags = Arrays.stream(trackee.vehicleTags.split("#"))
					.sorted()
					.filter(new VehicleDeviceValidator())
					.collect(Collectors.toList());
			// A separate copy, so adding or removing chips never changes originalTags, which
			// renderTagChips and getValidationErrors compare against.
			selectedTags = new ArrayList<>(originalTags);
		}
		// Registered with this fragment as lifecycle owner; every change of the editing flag ends
		// in a full initViews redraw.
		viewModel.observeEditing(this, new Observer<Boolean>()
		{
			@Override
			public void onChanged(Boolean isEditing)
			{
				// When isEditing turns false, unsaved tag edits are dropped by restoring a copy of
				// originalTags before initViews redraws the screen.
				if(!isEditing) {
					if(selectedTags != null && originalTags != null)
						selectedTags = new ArrayList<>(originalTags);
				}
				initViews();
			}
		});

		chipPadding = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Binds the views and wires their clicks; initViews sets which ones are enabled.
		View fragmentView = inflater.inflate(R.layout.fragment_edit_vehicle_device, container, false);
		obdLabel = fragmentView.findViewById(R.id.edit_vehicle_device_obd_label);
		obdValueView = fragmentView.findViewById(R.id.edit_vehicle_device_obd);
		driverLabel = fragmentView.findViewById(R.id.edit_vehicle_device_driver_label);
		driverValueView = fragmentView.findViewById(R.id.edit_vehicle_device_driver);
		driverValueView.setOnClickListener(this);
		groupLabel = fragmentView.findViewById(R.id.edit_vehicle_device_group_label);
		groupValueView = fragmentView.findViewById(R.id.edit_vehicle_device_group);
		groupValueView.setOnClickListener(this);
		tagsLabel = fragmentView.findViewById(R.id.edit_vehicle_device_tag_label);
		tagsContainer = fragmentView.findViewById(R.id.edit_vehicle_device_tags_container);
		tagsLayout = fragmentView.findViewById(R.id.edit_vehicle_device_tags);
		tagsEditor = fragmentView.findViewById(R.id.edit_vehicle_device_tags_edit);
		// Caps typed tag names at 20 characters, the same upper limit the Done-key handler checks.
		tagsEditor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		obdValueView.setOnClickListener(this);
		// The container stays disabled until initViews enters edit mode.
		tagsContainer.setEnabled(false);
		// Tapping the chip area goes to onClick, which opens the tag picker.
		tagsLayout.setOnClickListener(EditVehicleDeviceFragment.this);
		
		// SafetyCam devices and the EVVIVAN_SURFSIGHT_STANDALONE base package hide the device row.
		boolean isSafetycamDevice = trackee.deviceType == DeviceType2.SAFETYCAM.getTypeConstant();
		// The stored subscribedBasePackage value, null when it is absent, is mapped through
		// AppVariant.fromValue and compared by identity with the enum constant.
		boolean hideObdName = (AppVariant.EVVIVAN_SURFSIGHT_STANDALONE == AppVariant.fromValue(AppSettings.getInstance()
				.getString("subscribedBasePackage", null)));
		if (isSafetycamDevice || hideObdName) {
			obdLabel.setVisibility(View.GONE);
			obdValueView.setVisibility(View.GONE);
		}
		else {
			obdLabel.setVisibility(View.VISIBLE);
			obdValueView.setVisibility(View.VISIBLE);
		}

		// Built only when null, so the same listener survives view recreation. Because it reads
		// the tagsLayout field when it runs, it always acts on the current layout.
		if(chipCloseListener == null) {
			chipCloseListener = view -> {
				AppNavigator.getInstance().hideKeyboard();
				Chip chip = (Chip) view;
				// The chip's text is the tag name, so remove drops the first exactly equal
				// (case-sensitive) String. Only this one chip view is removed; the other chips are
				// not redrawn.
				String tag = chip.getText().toString();
				selectedTags.remove(tag);
				tagsLayout.removeView(chip);
			};
		}

		return fragmentView;
	}

	// static forms of the tag checks
	public static boolean matchesSelectedTag(EditVehicleDeviceFragment fragment, String tag) {
		return fragment.hasSelectedTag(tag);
	}

	/**
	 * The arguments are swapped on purpose: s is the receiver. A null tag gives false, but s must
	 * not be null.
	 */
	private static boolean equalsIgnoreCase(String tag, String s) {
		return s.equalsIgnoreCase(tag);
	}

	private static boolean hasContent(String tag) {
		return !AppUtils.isBlankString(tag);
	}

	/**
	 * isNotBlank and hasValue both come down to !AppUtils.isBlankString through a private helper.
	 */
	public static boolean isNotBlank(String value) {
		return hasContent(value);
	}

	private static boolean hasText(String value) {
		return !AppUtils.isBlankString(value);
	}

	public static boolean hasValue(String value) {
		return hasText(value);
	}

	/**
	 * Runs second.equalsIgnoreCase(first), so second must be non-null.
	 */
	public static boolean isSameIgnoreCase(String first, String second) {
		return equalsIgnoreCase(first, second);
	}

	/**
	 * True when IgnoreCasePredicate matches any selected tag; selectedTags must be non-null.
	 */
	private boolean hasSelectedTag(String tag) {
		return selectedTags.stream()
				.anyMatch(new IgnoreCasePredicate(tag));
	}

	/**
	 * Rebuilds every chip from the list on each call. Blank entries are skipped, and a null
	 * listener gives chips that cannot be removed.
	 */
	private void renderTagChips(List tags, View.OnClickListener onClickListener) {
		tagsLayout.removeAllViews();

		if(tags == null || tags.isEmpty()) {
			return;
		}

		for(String tag: (List<String>) tags) {
			if(AppUtils.isBlankString(tag))
				continue;

			LayoutInflater layoutInflater = LayoutInflater.from(tagsLayout.getContext());

			// Inflated with attachToRoot false and added at the end of each pass, so the chips
			// appear in list order.
			Chip tagChip = (Chip) layoutInflater.inflate(R.layout.chip_email_reminder, tagsLayout, false);
			tagChip.setTypeface(FontLoader.load(FontFamily.PROXIMANOVA_BOLD.getName()));
			tagChip.setTextColor(Color.parseColor("#47586D"));
			tagChip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

			tagChip.setText(tag);
			// to disable/hide the chip close button
			if (onClickListener != null) {
				// With a listener, a chip can be removed when VEHICLE_TAG_UNASSIGN is on, when
				// there are no original tags, or when VehicleDeviceStringPredicate matches no
				// original tag against it. With unassign off, only tags added in this session can
				// be removed.
				if(AppSettings.getInstance().getBoolean("VEHICLE_TAG_UNASSIGN", false) || originalTags == null || originalTags.isEmpty() || originalTags.stream().noneMatch(new VehicleDeviceStringPredicate(tag))) {
					tagChip.setEnabled(true);
					tagChip.setCloseIconVisible(true);
					tagChip.setOnCloseIconClickListener(onClickListener);
				}
				else {
					tagChip.setEnabled(false);
					tagChip.setCloseIconVisible(false);
				}
			}
			else {
				tagChip.setEnabled(false);
				tagChip.setCloseIconVisible(false);
			}
			tagsLayout.addView(tagChip);
		}
	}

	/**
	 * Redraws on every resume, so the screen follows settings or editing-flag changes made while
	 * the fragment was paused.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		initViews();
	}

	@Override
	public void onPause()
	{
		// Closes both pickers and drops the references, so no bottom sheet stays open across a
		// pause and the next tap builds a new one.
		super.onPause();

		if(obdPicker != null) {
			obdPicker.dismiss();
			obdPicker = null;
		}
		if(tagPicker != null) {
			tagPicker.dismiss();
			tagPicker = null;
		}
	}

	@Override
	public void initViews()
	{
		// When viewModel.isEditing() is true the fields are editable and show staged values.
		// Otherwise the else branch shows the vehicle's stored values read-only.
		if(viewModel.isEditing()) {
			// Runs first, so a picker whose view setting changed closes before the fields are
			// redrawn.
			refreshPickerIfFlagsChanged();
			obdLabel.setEnabled(true);
			obdValueView.setEnabled(true);
			driverLabel.setEnabled(true);
			driverValueView.setEnabled(true);
			groupLabel.setEnabled(true);
			groupValueView.setEnabled(true);
			tagsLabel.setEnabled(true);
			tagsContainer.setEnabled(true);
			tagsLayout.setEnabled(true);
			tagsEditor.setEnabled(true);
			// Device and group labels switch to their mandatory wording while editing.
			obdLabel.setText(R.string.edit_vehicle_device_mandatory);
			groupLabel.setText(R.string.edit_vehicle_group_mandatory);

			obdValueView.setPadding(chipPadding, chipPadding, chipPadding, chipPadding);
			driverValueView.setPadding(chipPadding, chipPadding, chipPadding, chipPadding);
			groupValueView.setPadding(chipPadding, chipPadding, chipPadding, chipPadding);
			tagsContainer.setPadding(chipPadding, chipPadding, chipPadding, chipPadding);

			// Chips are drawn with close icons here; the branch below may redraw them read-only.
			renderTagChips(selectedTags, chipCloseListener);

			// When none of the three tag permissions is on, tags are locked for this edit: the
			// stored tag string is staged again, new names are dropped, selectedTags is reset to a
			// copy of originalTags (or null), the tag picker is closed, and the chips are redrawn
			// without close icons.
			if (!AppSettings.getInstance().getBoolean("TAGS_VEHICLE_TAG_VEHICLE", false) && !AppSettings.getInstance().getBoolean("TAGS_VEHICLE_CREATE_VEHICLE_TAG", false) && !AppSettings.getInstance().getBoolean("VEHICLE_TAG_UNASSIGN", false)) {

				viewModel.getFieldValues().put("trackeeTagsAssociated", trackee.vehicleTags);
				viewModel.getFieldValues().remove("trackeeTagsNames");

				selectedTags =  originalTags != null ? new ArrayList(originalTags) : null;
				if (tagPicker != null) {
					tagPicker.dismiss();
					tagPicker = null;
				}

				tagsLabel.setEnabled(false);
				tagsContainer.setEnabled(false);
				tagsLayout.setEnabled(false);
				tagsEditor.setEnabled(false);

				tagsLayout.setPadding(0, 0, 0, 0);
				renderTagChips(originalTags, null);
			} else if (!AppSettings.getInstance().getBoolean("TAGS_VEHICLE_CREATE_VEHICLE_TAG", false)) {
				tagsEditor.setFocusableInTouchMode(false);
				tagsEditor.setFocusable(false);
				tagsEditor.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						AppNavigator.getInstance().hideKeyboard();
						tagsLayout.performClick();
					}
				});
			} else {
				// Creating tags is allowed, so the editor takes typed names and shows suggestions.
				tagsEditor.setFocusableInTouchMode(true);
				tagsEditor.setFocusable(true);
				tagsEditor.setClickable(true);

				tagsEditor.setOnClickListener(null);
				tagsEditor.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
					{
						// Only the Done action is handled; any other action returns false, so the
						// default handling runs.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							AppNavigator.getInstance().hideKeyboard();
							// The limit counts chips, not list entries. With the default limit of
							// 5 and five chips shown, 5 + 1 > 5, so the name is rejected before
							// its text is checked.
							if (tagsLayout.getChildCount() + 1 > AppSettings.getInstance().getInt("tags.allowed.per.object", 5)) {
								tagsEditor.setText(null);
								tagsEditor.dismissDropDown();
								AppNavigator.getInstance().hideKeyboard();
								Context context = BaseApplication.getAppContext();
								AppNavigator.getInstance().showAlert(context.getString(R.string.error),
										String.format(Locale.US, context.getString(R.string.trips_tag_max_limit), AppSettings.getInstance().getInt("tags.allowed.per.object", 5)));
								return true;
							}

							// Checks run in this order: a blank name is ignored without an error,
							// then a length under 3 or over 20 is rejected, then the first
							// character must be an ASCII letter or a digit. For example "_ab"
							// fails the character check, while "7up" passes.
							String tagName = tagsEditor.getText().toString().trim();

							if (AppUtils.isBlankString(tagName)) {
								return true;
							}
							else if (tagName.length() < 3) {
								AppNavigator.getInstance().showResourceAlert(R.string.error, R.string.tag_name_min_length_err);
								return true;
							}
							else if (tagName.length() > 20) {
								AppNavigator.getInstance().showResourceAlert(R.string.error, R.string.tag_name_max_length_err);
								return true;
							}
							else if (!((tagName.charAt(0) >= 'A' && tagName.charAt(0) <= 'Z') || (tagName.charAt(0) >= 'a' && tagName.charAt(0) <= 'z')) && !TextUtils.isDigitsOnly(tagName.charAt(0) + "")) {
								AppNavigator.getInstance().showResourceAlert(R.string.error, R.string.tag_name_char_error);
								return true;
							}
							else {
								// Created on first use when the vehicle had no stored tags.
								if (selectedTags == null) {
									selectedTags = new ArrayList<>();
								}

								// A duplicate of an already selected name is dropped without any
								// message.
								boolean tagAlreadyExist = selectedTags.stream().anyMatch(new IgnoreCasePredicate(tagName));
								if (tagAlreadyExist) {
									return true;
								}

								// quotes doubled so the name stays a single SQL literal
								String escapedTagName = tagName.replace("'", "''");

								// COLLATE NOCASE makes the name match ignore ASCII case, so an
								// inactive tag spelled differently still blocks reuse of the name.
								long tagCount = DatabaseManager.getInstance()
										.count(Tag.class,
												"IS_ACTIVE= 0 AND NAME = '" + escapedTagName + "' COLLATE NOCASE");
								if(tagCount > 0) {
									AppNavigator.getInstance().showResourceAlert(R.string.error, R.string.tag_name_inactive_error);
									return true;
								}

								// Finds an existing vehicle-type tag with this name, whose stored
								// spelling is adopted below.
								ArrayList<Tag> tagRecords = DatabaseManager.getInstance().query(Tag.class,
										"TYPE='" + EntityType.VEHICLE
												.getTypeKey() + "'AND NAME = '" + escapedTagName
												+ "' COLLATE NOCASE");

								// A name used only by tags of another type is rejected. If the
								// name also exists as a vehicle tag, tagRecords is non-empty and
								// the name is accepted.
								long existingTagCount = DatabaseManager.getInstance().count(Tag.class, "TYPE!='" + EntityType.VEHICLE.getTypeKey() + "'AND NAME = '" + escapedTagName + "' COLLATE NOCASE");
								if (existingTagCount > 0 && tagRecords.isEmpty()) {
									AppNavigator.getInstance().showResourceAlert(R.string.error, R.string.tag_name_type_error_vehicle);
									return true;
								}

								if (tagRecords != null && !tagRecords.isEmpty()) {
									tagName = tagRecords.get(0).getName(); // get original picked from existing tag (edge-case: case sensitivity)
								}

								// The editor is cleared and the keyboard closed only after every
								// check has passed.
								tagsEditor.setText(null);
								tagsEditor.dismissDropDown();
								AppNavigator.getInstance().hideKeyboard();


								// The adapter's excluded list is updated right after the add, so
								// the new name stops appearing as a suggestion.
								selectedTags.add(tagName);
								((AutoCompleteAssetAdapter) tagsEditor.getAdapter()).setExcludedItems(selectedTags);
								renderTagChips(selectedTags, chipCloseListener);
							}
							return true;
						} 
						return false;
					}
				});

				// Suggestions come only from active vehicle-type tags. The adapter is given the
				// current selectedTags, the same list later passed to setExcludedItems.
				String columns = "TYPE='" + EntityType.VEHICLE.getTypeKey() + "' AND IS_ACTIVE=1";
				final AutoCompleteAssetAdapter tagsAdapter = new AutoCompleteAssetAdapter(tagsEditor, columns, selectedTags);
				tagsEditor.setAdapter(tagsAdapter);
				tagsEditor.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView adapterView, View view, int position, long id)
					{
						AppNavigator.getInstance().hideKeyboard();
						// The editor is cleared before the limit check, so a rejected pick also
						// loses its text.
						Object tag = adapterView.getItemAtPosition(position);
						tagsEditor.setText(null);
						tagsEditor.dismissDropDown();

						if (tagsLayout.getChildCount() + 1 > AppSettings.getInstance().getInt("tags.allowed.per.object", 5)) {
							Context context = BaseApplication.getAppContext();
							AppNavigator.getInstance().showAlert(context.getString(R.string.error),
									String.format(Locale.US, context.getString(R.string.trips_tag_max_limit), AppSettings.getInstance().getInt("tags.allowed.per.object", 5)));
							return;
						}

						if (selectedTags == null) {
							selectedTags = new ArrayList<>();
						}

						// Only Tag items add a name; the exclusions and chips are refreshed either
						// way.
						if (tag instanceof Tag) {
							selectedTags.add(((Tag) tag).getName());
						}
						tagsAdapter.setExcludedItems(selectedTags);
						renderTagChips(selectedTags, chipCloseListener);
					}
				});
			}
		}
		else {
			// Read-only mode closes any open picker, because its selection could no longer be
			// shown.
			if(obdPicker != null) {
				obdPicker.dismiss();
				obdPicker = null;
			}
			if(tagPicker != null) {
				tagPicker.dismiss();
				tagPicker = null;
			}
			obdLabel.setText(R.string.edit_vehicle_device);
			groupLabel.setText(R.string.edit_vehicle_group);
			obdValueView.setText(trackee.serialNumber);
			// A blank driver name is shown as the "no driver selected" text.
			driverValueView.setText(AppUtils.isBlankString(trackee.driverName) ? BaseApplication.getAppContext().getText(R.string.edit_vehicle_no_driver_selected) : trackee.driverName);
			groupValueView.setText(trackee.getGroupName());

			obdLabel.setEnabled(false);
			obdValueView.setEnabled(false);
			driverLabel.setEnabled(false);
			driverValueView.setEnabled(false);
			groupLabel.setEnabled(false);
			groupValueView.setEnabled(false);
			tagsLabel.setEnabled(false);
			tagsContainer.setEnabled(false);
			tagsLayout.setEnabled(false);
			tagsEditor.setEnabled(false);

			// Padding goes back to zero so the values read as plain text.
			obdValueView.setPadding(0, 0, 0, 0);
			driverValueView.setPadding(0, 0, 0, 0);
			groupValueView.setPadding(0, 0, 0, 0);
			tagsContainer.setPadding(0, 0, 0, 0);


			// The read-only branch re-parses stored tags through VehicleDeviceMatcher. With no
			// stored tags, selectedTags and originalTags become null.
			if(!AppUtils.isBlankString(trackee.vehicleTags)) {
				originalTags = Arrays.stream(trackee.vehicleTags.split("#"))
						.sorted()
						.filter(new VehicleDeviceMatcher())
						.collect(Collectors.toList());
				// Rebuilding from stored tags throws away any tag edits made during the editing
				// session that just ended.
				selectedTags = new ArrayList<>(originalTags);
			}
			else {
				originalTags = null;
				selectedTags = null;
			}
			renderTagChips(originalTags, null);
		}
		// Cleared in both modes, so half-typed text never survives a redraw.
		tagsEditor.setText(null);

		// The tag row is shown only when both TAGS_TAGS and TAGS_VEHICLE are on; otherwise it is
		// hidden and any tag picker is closed.
		if (AppSettings.getInstance().getBoolean("TAGS_TAGS", false) && AppSettings.getInstance().getBoolean("TAGS_VEHICLE", false)) {
			tagsLabel.setVisibility(View.VISIBLE);
			tagsContainer.setVisibility(View.VISIBLE);
		}
		else {
			if(tagPicker != null) {
				tagPicker.dismiss();
				tagPicker = null;
			}
			tagsLabel.setVisibility(View.GONE);
			tagsContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Before checking, this stages the tag field values as a side effect. It returns the error
	 * messages, and an empty list means the group and device are set.
	 */
	ArrayList getValidationErrors() {
		ArrayList<String> check = new ArrayList<>();

		// When selectedTags is null (no stored tags and nothing added), the tag field values are
		// left untouched.
		if(selectedTags != null) {
			// nothing selected and nothing was associated before.
			if(selectedTags.isEmpty() && (originalTags == null || originalTags.isEmpty())) {
				viewModel.getFieldValues().put("trackeeTagsAssociated", trackee.vehicleTags);
				viewModel.getFieldValues().remove("trackeeTagsNames");
			}
			// nothing selected, but was associated with some before.
			else if(selectedTags.isEmpty()) {
				viewModel.getFieldValues().put("trackeeTagsAssociated", "");
				viewModel.getFieldValues().remove("trackeeTagsNames");
			}
			else {
				// Example: original [a], selected [a, c, d], where c already exists as a vehicle
				// tag and d does not. Then assoc = [a, c] and unassoc = [d], and each is joined
				// with commas after mapping through StringMapper.
				ArrayList<String> assoc = new ArrayList<>();
				ArrayList<String> unassoc = new ArrayList<>();
				for (String tag : (List<String>) selectedTags) {
					// tags the vehicle had or that already exist for vehicles are associated, the rest are new names
					if (originalTags != null && originalTags.contains(tag) || TagManager.getInstance().hasTagNamed(tag, EntityType.VEHICLE.getTypeKey(), true)) {
						assoc.add(tag);
					} else {
						unassoc.add(tag);
					}
				}

				if(!assoc.isEmpty()) {
					viewModel.getFieldValues().put("trackeeTagsAssociated", assoc.stream()
							.map(new StringMapper()).collect(Collectors.joining(",")));
				}
				else if(originalTags != null && !originalTags.isEmpty()) {
					viewModel.getFieldValues().put("trackeeTagsAssociated", "");
				}

				if(!unassoc.isEmpty()) {
					viewModel.getFieldValues().put("trackeeTagsNames", unassoc.stream()
							.map(new StringMapper()).collect(Collectors.joining(",")));
				}
				else {
					viewModel.getFieldValues().remove("trackeeTagsNames");
				}
			}
		}

		// A staged groupId overrides the vehicle's own group, so a staged blank value is an error
		// even if the vehicle has a group. For example, staged "" with vehicle group "G1" gives an
		// error. The device check below follows the same rule.
		if(viewModel.getFieldValues().containsKey("groupId")) {
			if(AppUtils.isBlankString((String) viewModel.getFieldValues().get("groupId"))) {
				check.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_group));
			}
		}
		else if(AppUtils.isBlankString(viewModel.getVehicle().getGroupId())) {
			check.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_group));
		}
		if(viewModel.getFieldValues().containsKey("deviceId")) {
			if(AppUtils.isBlankString((String) viewModel.getFieldValues().get("deviceId"))) {
				check.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_device));
			}
		}
		else if(AppUtils.isBlankString(viewModel.getVehicle().getDeviceId())) {
			check.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_device));
		}
		return check;
	}

	/**
	 * The recent list starts with the staged device, included only if both deviceId and serialNum
	 * are non-blank, followed by the vehicle's current device unless Device.equals reports it as
	 * the staged one. The staged device is also preselected.
	 */
	private void openObdPicker(Context context) {
		if(obdPicker != null) {
			obdPicker.dismiss();
		}

		List recentObdSrc = new ArrayList();
		Device selectedItem = null;

		String deviceId = (String) viewModel.getFieldValues().get("deviceId");
		String serialNumber = (String) viewModel.getFieldValues().get("serialNum");
		if(!AppUtils.isBlankString(deviceId) && !AppUtils.isBlankString(serialNumber)) {
			selectedItem = new Device();
			selectedItem.deviceId = deviceId;
			selectedItem.serialNum = serialNumber;
			recentObdSrc.add(selectedItem);
		}

		// Also offer the vehicle's current device in the recent list.
		if(!AppUtils.isBlankString(viewModel.getVehicle().getDeviceId())) {
			Device device = new Device();
			device.deviceId = viewModel.getVehicle().getDeviceId();
			device.serialNum = viewModel.getVehicle().serialNumber;
			if(!device.equals(selectedItem))
				recentObdSrc.add(device);
		}

		if(obdPickerData == null)
			obdPickerData = new DeviceSource(DeviceType2.DATA_LOGGER, recentObdSrc);
		else
			obdPickerData.setItems(recentObdSrc);

		// The new picker replaces the previous one, which was dismissed at the top of this method.
		obdPicker = BottomSheetPicker.newBuilder(context)
									 .setItemClass(Device.class)
									 .setTitle(R.string.edit_vehicle_device)
									 .setDataProvider(obdPickerData)
									 .setSelectedItem(selectedItem)
									 .setSelectionListener(new BottomSheetPicker.SelectionListener() {
										 @Override
										 public void onSelected(List items) {
											 if(items != null && !items.isEmpty()) {
												 Device device = (Device) items.get(0);
												 viewModel.getFieldValues().put("deviceId", device.deviceId);
												 viewModel.getFieldValues().put("serialNum", device.serialNum);
												 obdValueView.setText(device.serialNum);
											 }
										 }
									 })
									 .show();
	}
	/**
	 * Builds the driver list the same way as the device list: staged driver first, then the
	 * vehicle's current driver, both marked as DRIVER users.
	 */
	private void openDriverPicker(Context context) {

		List recentDriversSrc = new ArrayList();
		UserInfo selectedUser = null;

		if (!AppUtils.isBlankString((String) viewModel.getFieldValues().get("userId"))) {
			selectedUser = new UserInfo();
			selectedUser.setId((String) viewModel.getFieldValues().get("userId"));
			selectedUser.setFullName((String) viewModel.getFieldValues().get("userName"));
			selectedUser.setUserTypeId(UserType.DRIVER.getId());
			recentDriversSrc.add(selectedUser);
		}

		// Also offer the vehicle's current driver in the recent list.
		if (!AppUtils.isBlankString(viewModel.getVehicle().driverId)) {
			UserInfo userInfo = new UserInfo();
			userInfo.setId(viewModel.getVehicle().driverId);
			userInfo.setFullName(viewModel.getVehicle().driverName);
			userInfo.setUserTypeId(UserType.DRIVER.getId());
			if (!userInfo.equals(selectedUser)) {
				recentDriversSrc.add(userInfo);
			}
		}

		UserInfo noDriver = null;

		// With DRIVERS_VIEW on, a pinned entry with id "-1" and userTypeId -1 lets the user pick
		// "no driver".
		if(AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false)) {
			noDriver = new UserInfo();
			noDriver.setId("-1");
			noDriver.setFullName(BaseApplication.getAppContext().getString(R.string.select));
			noDriver.userTypeId = -1;
		}

		if(driverPickerData == null)
			driverPickerData = new UsersBottomSheetDataProvider(UserInfo.UserScope.DRIVER, noDriver, recentDriversSrc);
		else {
			driverPickerData.setIncludedUsers(recentDriversSrc);
			driverPickerData.setPinnedUser(noDriver);
			driverPickerData.setOffset(0);
		}
		if(!AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false))
			driverPickerData.setPinnedUser(null);

		// Stored in obdPicker as well; refreshPickerIfFlagsChanged tells it apart by its UserInfo
		// item class.
		obdPicker = BottomSheetPicker.newBuilder(context)
				.setItemClass(UserInfo.class)
				.setTitle(R.string.edit_vehicle_driver)
				.setSelectedItem(selectedUser)
				.setDataProvider(driverPickerData)
				.setSelectionListener(new BottomSheetPicker.SelectionListener() {
					@Override
					public void onSelected(List items) {
						if (items != null && !items.isEmpty()) {
							UserInfo user = (UserInfo) items.get(0);
							// The -1 entry stages empty userId and userName instead of a real
							// user.
							if (user.userTypeId == -1) {
								viewModel.getFieldValues().put("userId", "");
								viewModel.getFieldValues().put("userName", "");
								driverValueView.setText(R.string.edit_vehicle_no_driver_selected);
							} else {
								viewModel.getFieldValues().put("userId", user.getId());
								viewModel.getFieldValues().put("userName", user.getFullName());
								driverValueView.setText(user.getFullName());
							}
						}
					}
				})
				.show();
	}

	/**
	 * Same pattern for groups: staged groupId and groupName first, then the vehicle's current
	 * group unless equal to it.
	 */
	private void openGroupPicker(Context context) {

		List recentGroupsSrc = new ArrayList();
		GroupInfo selectedItem = null;

		if(!AppUtils.isBlankString((String) viewModel.getFieldValues().get("groupId"))) {
			selectedItem = new GroupInfo();
			selectedItem.groupId = (String) viewModel.getFieldValues().get("groupId");
			selectedItem.groupName = (String) viewModel.getFieldValues().get("groupName");
			recentGroupsSrc.add(selectedItem);
		}
		// Also offer the vehicle's current group in the recent list.
		if(!AppUtils.isBlankString(viewModel.getVehicle().getGroupId())) {
			GroupInfo model = new GroupInfo();
			model.groupId = viewModel.getVehicle().getGroupId();
			model.groupName = viewModel.getVehicle().getGroupName();
			if(!model.equals(selectedItem))
				recentGroupsSrc.add(model);
		}


		if(groupPickerData == null)
			groupPickerData = new GroupListDataProvider(recentGroupsSrc);
		else
			groupPickerData.setPresetGroups(recentGroupsSrc);

		// Also stored in obdPicker, so closing or refreshing it covers the group picker too.
		obdPicker = BottomSheetPicker.newBuilder(context)
				.setItemClass(GroupInfo.class)
				.setTitle(R.string.edit_vehicle_group)
				.setSelectedItem(selectedItem)
				.setDataProvider(groupPickerData)
				.setSelectionListener(new BottomSheetPicker.SelectionListener() {
					@Override
					public void onSelected(List items) {
						if(items != null && !items.isEmpty()) {
							GroupInfo group = (GroupInfo) items.get(0);
							viewModel.getFieldValues().put("groupId", group.groupId);
							viewModel.getFieldValues().put("groupName", group.groupName);
							groupValueView.setText(group.groupName);
						}
					}
				})
											  .show();
	}

	private void openTagPicker(Context context)
	{
		// Choices are the names of active vehicle tags, plus any selected names not yet in the
		// database (names typed this session). They are sorted case-insensitively using Locale.US
		// lowercase.
		DatabaseManager databaseManager = DatabaseManager.getInstance();
		String criteria = "TYPE='" + EntityType.VEHICLE.getTypeKey() + "' AND IS_ACTIVE=1";

		List tags = (List) databaseManager.query(Tag.class, criteria).stream()
				.map(new TagNameMapper()).collect(Collectors.toList());

		if(selectedTags != null && !selectedTags.isEmpty()) {
			for (String tag : (List<String>) selectedTags) {
				if (!tags.contains(tag)) {
					tags.add(tag);
				}
			}
		}

		Collections.sort(tags, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.toLowerCase(Locale.US).compareTo(o2.toLowerCase(Locale.US));
			}
		});

		// Tag vehicle or create tag both count as adding. The list mode is NONE when neither
		// adding nor removing is allowed, INVERTED for add only, CUSTOM_INDEXES for remove only,
		// and ALL_WITH_CHECKBOX with originalTags when both are allowed.
		boolean isCreateTagsAssignVehicle = AppSettings.getInstance().getBoolean("TAGS_VEHICLE_TAG_VEHICLE", false);
		boolean addTag = isCreateTagsAssignVehicle || AppSettings.getInstance().getBoolean("TAGS_VEHICLE_CREATE_VEHICLE_TAG", false);
		boolean removeTag = AppSettings.getInstance().getBoolean("VEHICLE_TAG_UNASSIGN", false);

		BottomSheetPicker.ListMode listMode = BottomSheetPicker.ListMode.ALL_WITH_CHECKBOX;
		List initialCopy = originalTags;
		if (!addTag && !removeTag) {
			listMode = BottomSheetPicker.ListMode.NONE;
		}
		else if (!removeTag) {
			listMode = BottomSheetPicker.ListMode.CUSTOM_INDEXES_INVERTED_CHECKBOX;
			if (initialCopy != null && selectedTags != null) {
				// Add only: keeps the original tags that VehicleFragmentPredicate accepts, and
				// uses null when either list is missing.
				initialCopy = (List) initialCopy.stream()
						.filter(new VehicleFragmentPredicate(this))
						.collect(Collectors.toList());
			} else {
				initialCopy = null;
			}
		}
		else if (!addTag) {
			listMode = BottomSheetPicker.ListMode.CUSTOM_INDEXES_CHECKBOX;
			// if both are not null, merge the original and the selected tags
			if (initialCopy != null && selectedTags != null) {
				initialCopy = (List) Stream.concat(initialCopy.stream(), selectedTags.stream())
						.distinct()
						.collect(Collectors.toList());
			}
			else {
				// Remove only: when either list is null, the selected tags, which may also be
				// null, are used alone.
				initialCopy = selectedTags;
			}
		}

		// When there is no tag name at all, no picker is shown.
		if(!tags.isEmpty()) {
			tagPicker = BottomSheetPicker.newBuilder(context)
					.setItemClass(String.class)
					.setTitle(R.string.edit_vehicle_tags)
					.setItems(tags)
					.setListMode(listMode)
					.setInitialSelected(initialCopy)
					.setSelectMode(BottomSheetPicker.SelectMode.MULTI_SELECT)
					.setConfirmText(R.string.select)
					.setSelectedItems(selectedTags)
					.setSelectionListener(new BottomSheetPicker.SelectionListener() {
						@Override
						public void onSelected(List items) {
							if (items != null && !items.isEmpty()) {
								Context context = BaseApplication.getAppContext();
								// Example: with a limit of 5, confirming 6 names shows the alert
								// and leaves selectedTags unchanged. A valid pick replaces its
								// contents in place, keeping the same list object.
								if (items.size() <= AppSettings.getInstance().getInt("tags.allowed.per.object", 5)) {
									if (selectedTags == null)
										selectedTags = new ArrayList<>();
									selectedTags.clear();
									selectedTags.addAll(items);
								}
								else {
									AppNavigator.getInstance().showAlert(context.getString(R.string.error),
											String.format(Locale.US, context.getString(R.string.trips_tag_max_limit), AppSettings.getInstance().getInt("tags.allowed.per.object", 5)));
									return;
								}
							}
							else {
								// Confirming with nothing checked clears every selected tag.
								if (selectedTags != null)
									selectedTags.clear();
							}
							renderTagChips(selectedTags, chipCloseListener);
						}
					})
					.show();
		}
	}

	@Override
	public void onClick(View v)
	{
		// The keyboard is hidden first so the bottom sheet is not covered. In read-only mode these
		// views are disabled, so touches do not reach this method.
		AppNavigator.getInstance().hideKeyboard();
		if (v.getId() == R.id.edit_vehicle_device_driver) {
			openDriverPicker(v.getContext());
		}
		else if (v.getId() == R.id.edit_vehicle_device_group) {
			openGroupPicker(v.getContext());
		}
		else if (v.getId() == R.id.edit_vehicle_device_tags) {
			openTagPicker(v.getContext());
		}
		else if (v.getId() == R.id.edit_vehicle_device_obd) {
			openObdPicker(v.getContext());
		}
	}

	private void refreshPickerIfFlagsChanged() {
		// With no picker showing, the snapshots are not updated, so a later change is still
		// compared against the older values.
		if(obdPicker == null || !obdPicker.isShowing()) {
			return;
		}
		// Example: the driver picker is open and DRIVERS_VIEW changes from false to true; the next
		// edit-mode initViews dismisses it.
		if(Device.class.equals(obdPicker.getItemClass())) {
			if(devicesViewFlag != AppSettings.getInstance().getBoolean("DEVICES_VIEW", false)) {
				obdPicker.dismiss();
			}
		}
		else if(UserInfo.class.equals(obdPicker.getItemClass())){
			if(driversViewFlag != AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false)) {
				obdPicker.dismiss();
			}
		}
		else if(GroupInfo.class.equals(obdPicker.getItemClass())) {
			if(groupsViewFlag != AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
				obdPicker.dismiss();
			}
		}
		// Snapshots are refreshed after the comparison, so each change closes a picker only once.
		devicesViewFlag = AppSettings.getInstance().getBoolean("DEVICES_VIEW", false);
		driversViewFlag = AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false);
		groupsViewFlag = AppSettings.getInstance().getBoolean("GROUPS_VIEW", false);
	}
}
