/*
 * Collects an asset's basic details (type, identification, make, model, year, license plate) plus
 * its map marker colors and icon, working on an asset held in an AssetUsageViewModel shared with
 * the parent fragment. onCreate obtains the view model, onCreateView binds views and listeners,
 * and onViewCreated fills the views from the asset. Color and icon choices are written to the
 * asset at once, while the text fields are copied in only by validateFields, which also returns
 * the error messages. A custom icon image comes from the content picker, is decoded by Glide
 * through ImageLoadListener, and is shown by SetBitmapRunnable. The Next key and each color choice
 * open the next picker in turn: license, then background color, then text color, then the icon
 * picker.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.create;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.bumptech.glide.Glide;
import com.github.dhaval2404.colorpicker.model.ColorShape;
import com.github.dhaval2404.colorpicker.model.ColorSwatch;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.github.dhaval2404.colorpicker.listener.ColorListener;

import com.github.dhaval2404.colorpicker.MaterialColorPickerDialog;
import com.github.dhaval2404.colorpicker.ColorPickerDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * All clickable views share this one listener, and onClick branches on the view id.
 */
public class CreateAssetInfoFragment extends FleetBaseFragment implements View.OnClickListener {

	private EditText typeField;
	private EditText identificationField;
	private EditText makeField;
	private EditText modelField;
	private EditText yearField;
	private EditText licenseField;
	private ImageView bgColorImage;
	private ImageView textColorImage;
	private View iconContainer;
	private ImageView iconImage;
	private TextView iconText;
	private TextView resetButton;
	private View customIconContainer;
	/**
	 * Package-private so SetBitmapRunnable can update the custom icon name field and its preview.
	 */
	EditText customIconName;
	ImageView customIconPreview;
	private TextView customIconChooserInfo;
	private View customIconChooser;

	private BottomSheetPicker iconPickerDialog;
	private BottomSheetDialog colorPickerDialog;

	/**
	 * Package-private because ImageLoadListener stores the decoded bitmap into this view model's
	 * asset.
	 */
	AssetUsageViewModel viewModel;

	/**
	 * Registered as a field initializer because an activity result launcher must be registered
	 * before the fragment is started. GetContent hands back the chosen Uri, or null if the user
	 * cancels.
	 */
	ActivityResultLauncher<String> mediaPickerLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(),
			this::loadSelectedImage);

	/**
	 * Called from onCreateView once the fields are bound, since it attaches listeners to them.
	 */
	private void initEditorListeners() {
		// Setup additional processing for the field entries
		yearField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					// A year that parses to zero, such as "0" or "000", is cleared so zero is
					// never kept. Clearing fires this watcher again with empty text, which the
					// length check skips.
					if (Integer.parseInt(s.toString()) == 0) {
						yearField.setText("");
					}
				}
			}
		});

		licenseField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Next on the last text field starts the marker setup by opening the background
				// color picker.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					bgColorImage.performClick();
					AppNavigator.getNavigator().hideKeyboard();
					licenseField.clearFocus();
				}
				else if (actionId == EditorInfo.IME_ACTION_DONE) {
					AppNavigator.getNavigator().hideKeyboard();
					licenseField.clearFocus();
				}
				// Returning true consumes every editor action, so the default focus move never
				// runs.
				return true;
			}
		});

		customIconName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					// Next opens the image chooser only while no custom bitmap is loaded;
					// otherwise the consumed action does nothing.
					if (viewModel.getAsset().iconBitmap == null) {
						customIconChooser.performClick();
						AppNavigator.getNavigator().hideKeyboard();
						customIconName.clearFocus();
					}
				}
				else if (actionId == EditorInfo.IME_ACTION_DONE) {
					AppNavigator.getNavigator().hideKeyboard();
					customIconName.clearFocus();
				}
				return true;
			}
		});

		customIconName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// A typed custom icon name counts toward showing the reset button.
				updateResetVisibility();
			}
		});
	}

	/**
	 * Null arrives when the picker is cancelled. Otherwise Glide decodes the image off the UI
	 * thread to a center-cropped 20x20 bitmap. submit() starts the load, and the result or failure
	 * reaches ImageLoadListener.
	 */
	private void loadSelectedImage(Uri uri) {
		if (uri != null) {
			Glide.with(BaseApplication.getAppContext())
					.asBitmap()
					.load(uri)
					.centerCrop()
					.override(20, 20)
					.listener(new ImageLoadListener(CreateAssetInfoFragment.this))
					.submit()
			;
		}
		else {
			FileLogger.debug("CreateAssetInfoFragment", "No media selected");
		}
	}

	/**
	 * Show the reset button if there's a value for color / icon / custom icon for the asset.
	 */
	void updateResetVisibility() {
		final String bgColor = viewModel.getAsset().getBgColor();
		final String textColor = viewModel.getAsset().getColor();

		// White background and black text are the defaults, so they alone do not show the button;
		// "#ffffff" counts as default because the match ignores case. A visible custom icon
		// section shows the button even while its name and bitmap are still empty.
		if ((bgColor != null && !"#FFFFFF".equalsIgnoreCase(bgColor)) || (textColor != null && !"#000000".equalsIgnoreCase(textColor))
				|| !Utils.isBlankString(viewModel.getAsset().iconName)
				|| !Utils.isBlankString(viewModel.getAsset().iconUrl)
				|| !Utils.isBlankSequence(customIconName.getText())
				|| viewModel.getAsset().iconBitmap != null
				|| customIconContainer.getVisibility() != View.GONE
		) {
			resetButton.setVisibility(View.VISIBLE);
		}
		else {
			resetButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a bottom sheet with a hex field, a preview swatch, two library pickers and a save
	 * action, all reporting to the same listener. defaultHex must begin with '#' and parse as a
	 * color, since it is cut to its digits for the field and parsed for the preview.
	 */
	private void showColorPicker(String title, String defaultHex, ColorListener listener) {
		final View colorPickerView = getLayoutInflater().inflate(R.layout.color_picker_chooser, null);

		final TextView titleView = colorPickerView.findViewById(R.id.color_picker_title);
		final ImageView previewView = colorPickerView.findViewById(R.id.color_picker_hexcode_image);

		final EditText hexInput = colorPickerView.findViewById(R.id.color_picker_hexcode_input);
		hexInput.setText(defaultHex.substring(1));
		ImageViewCompat.setImageTintList(previewView, ColorStateList.valueOf(Color.parseColor(defaultHex)));

		final View paletteView = colorPickerView.findViewById(R.id.color_picker_palette_view);
		paletteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The sheet is closed before the library dialog opens, and the listener is passed
				// on, so a palette choice takes the same path as a typed code.
				colorPickerDialog.dismiss();
				new MaterialColorPickerDialog.Builder(view.getContext())
						.setTitle(R.string.color_palette_pick_color_label)
						.setColorShape(ColorShape.SQAURE)
						.setColorSwatch(ColorSwatch._300)
						.setDefaultColor(R.color.white)
						.setColorListener(listener)
						.show();
			}
		});

		final View schemeView = colorPickerView.findViewById(R.id.color_picker_scheme_view);
		schemeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				colorPickerDialog.dismiss();
				new ColorPickerDialog.Builder(view.getContext())
						.setTitle(R.string.color_palette_pick_color_label)
						.setColorShape(ColorShape.SQAURE)
						.setDefaultColor(R.color.white)
						.setColorListener(listener)
						.show();
			}
		});

		final View saveView = colorPickerView.findViewById(R.id.color_picker_hexcode_save);
		saveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String hex = hexInput.getText().toString();
				// Save takes exactly six hex digits and prefixes '#', so "FF8800" becomes
				// "#FF8800". It passes -1 as the index. Other input shows an error and keeps the
				// sheet open.
				if (hex.length() == 6 && hex.matches("[0-9a-fA-F]{6}")) {
					listener.onColorSelected(-1, "#" + hex);
					colorPickerDialog.dismiss();
				}
				else {
					AppNavigator.getNavigator().showErrorDialog(R.string.error, R.string.color_palette_invalid_color_code);
				}
			}
		});

		hexInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// The preview parses '#' plus the trimmed text only at 7 or 9 characters (6 or 8
				// hex digits); "FF8800" becomes "#FF8800". Any other length, or text that fails to
				// parse, shows black. Save still accepts only 6 digits.
				final String hex = "#" + editable.toString().trim();
				if (hex.length() == 7 || hex.length() == 9) {
					try {
						ImageViewCompat.setImageTintList(previewView, ColorStateList.valueOf(Color.parseColor(hex)));
					}
					catch (IllegalArgumentException e) {
						ImageViewCompat.setImageTintList(previewView, ColorStateList.valueOf(Color.parseColor("#000000")));
					}
				}
				else {
					ImageViewCompat.setImageTintList(previewView, ColorStateList.valueOf(Color.parseColor("#000000")));
				}
			}
		});

		// A new dialog replaces the field on every call; the click handlers above read the field
		// when clicked, so they dismiss this instance.
		colorPickerDialog = new BottomSheetDialog(AppNavigator.getNavigator().getActivity());

		titleView.setText(title);
		colorPickerDialog.setContentView(colorPickerView);
		colorPickerDialog.show();
	}

	/**
	 * Opens a single-select sheet listing the stock icons sorted by name, ignoring case. A
	 * "Select" entry goes first with sort order -1, and an "Other" entry goes last with -2; the
	 * handler tells these apart from real icons by those two numbers.
	 */
	private void showIconPicker(Context context) {
		final List<Trackee.VehicleIcon> vehicleIconList = Trackee.getVehicleIcons()
				.stream()
				.sorted(Comparator.comparing(Trackee.VehicleIcon::getIconName, String.CASE_INSENSITIVE_ORDER))
				.collect(Collectors.toList());

		vehicleIconList.add(0, new Trackee.VehicleIcon(BaseApplication.getAppContext().getString(R.string.select), null, false, -1));
		vehicleIconList.add(new Trackee.VehicleIcon(BaseApplication.getAppContext().getString(R.string.other), null, false, -2));

		// With no custom name or bitmap, the initial choice is built from the asset's current icon
		// name and URL. Otherwise it is the trailing "Other" entry.
		Trackee.VehicleIcon defaultSelection = (Utils.isBlankString(viewModel.getAsset().cachedIconPath) && viewModel.getAsset().iconBitmap == null)
				? new Trackee.VehicleIcon(viewModel.getAsset().iconName, viewModel.getAsset().iconUrl, false)
				: vehicleIconList.get(vehicleIconList.size() - 1);

		iconPickerDialog = BottomSheetPicker.newBuilder(context)
				.setItemClass(Trackee.VehicleIcon.class)
				.setTitle(R.string.edit_asset_label_icon)
				.setItems(vehicleIconList)
				.setListMode(BottomSheetPicker.ListMode.ALL)
				.setSelectMode(BottomSheetPicker.SelectMode.SINGLE_SELECT)
				.setInitialSelected(defaultSelection)
				.setSelectionListener(new BottomSheetPicker.SelectionListener() {
					@Override
					public void onSelected(List selected) {
						// An empty or null selection leaves everything unchanged.
						if (selected != null && !selected.isEmpty()) {
							final Trackee.VehicleIcon vehicleIcon = (Trackee.VehicleIcon) selected.get(0);
							// "Select" clears both stock and custom icon state. It recycles the
							// custom bitmap before dropping it, so that bitmap must not be used
							// anywhere else afterwards.
							if (vehicleIcon.getSortOrder() == -1) {
								viewModel.getAsset().setIconName(null);
								viewModel.getAsset().setIconUrl(null);
								customIconContainer.setVisibility(View.GONE);
								customIconName.setText(null);
								customIconPreview.setImageDrawable(null);
								viewModel.getAsset().cachedIconPath = null;
								if (viewModel.getAsset().iconBitmap != null) {
									viewModel.getAsset().iconBitmap.recycle();
									viewModel.getAsset().iconBitmap = null;
								}
								iconImage.setImageDrawable(null);
								iconImage.setVisibility(View.GONE);
								iconText.setText(R.string.edit_asset_no_icon);
								iconText.getParent().requestChildFocus(iconText, iconText);
							}
							else if (vehicleIcon.getSortOrder() == -2) {
								iconText.setText(R.string.other);
								iconImage.setImageDrawable(null);
								iconImage.setVisibility(View.GONE);
								viewModel.getAsset().setIconName(null);
								viewModel.getAsset().setIconUrl(null);
								customIconContainer.setVisibility(View.VISIBLE);
								customIconChooserInfo.getParent().requestChildFocus(customIconChooserInfo, customIconChooserInfo);
								customIconName.requestFocus();
							}
							else {
								// A stock icon clears all custom icon state. Its path is stored as
								// the icon URL only for non-relative icons, so a relative icon
								// keeps whatever URL the asset already had.
								customIconContainer.setVisibility(View.GONE);
								customIconName.setText(null);
								customIconPreview.setImageDrawable(null);
								viewModel.getAsset().cachedIconPath = null;
								if (viewModel.getAsset().iconBitmap != null) {
									viewModel.getAsset().iconBitmap.recycle();
									viewModel.getAsset().iconBitmap = null;
								}
								viewModel.getAsset().setIconName(vehicleIcon.getIconName());
								if (!vehicleIcon.isRelative()) {
									viewModel.getAsset().setIconUrl(vehicleIcon.getIconPath());
								}
								iconText.setText(UiUtils.titleCase(vehicleIcon.getIconName()));
								iconImage.setVisibility(View.VISIBLE);
								Glide.with(BaseApplication.getAppContext())
										.load(vehicleIcon.getTitle())
										.into(iconImage);
								iconText.getParent().requestChildFocus(iconText, iconText);
							}
							// Every branch ends here so the reset button matches the new icon
							// state.
							updateResetVisibility();
						}
					}
				})
				.build();
	}

	@Override
	public void initViews() {
	}

	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.assets);
	}

	@Override
	public boolean isModal() {
		return true;
	}

	@Override
	public String getFragmentName() {
		return "CreateAssetInfoFragment";
	}

	@Override
	public String getFragmentGroup() {
		return "Admin";
	}

	/**
	 * Copies each non-blank field, trimmed, into the asset; a blank field leaves the asset's value
	 * as it was. Returns the error messages, and an empty list means valid. Only the type is
	 * required. When the custom section is visible, its untrimmed name is stored and both a name
	 * and a bitmap are required, so a blank type plus a missing custom bitmap gives two errors.
	 */
	ArrayList validateFields() {
		final ArrayList errors = new ArrayList();

		if (!Utils.isBlankSequence(typeField.getText())) {
			viewModel.getAsset().setAssetNo(typeField.getText().toString().trim());
		}
		if (!Utils.isBlankSequence(identificationField.getText())) {
			viewModel.getAsset().setIdentification(identificationField.getText().toString().trim());
		}
		if (!Utils.isBlankSequence(makeField.getText())) {
			viewModel.getAsset().setMake(makeField.getText().toString().trim());
		}
		if (!Utils.isBlankSequence(modelField.getText())) {
			viewModel.getAsset().setModel(modelField.getText().toString().trim());
		}
		if (!Utils.isBlankSequence(yearField.getText())) {
			viewModel.getAsset().setYear(yearField.getText().toString().trim());
		}
		if (!Utils.isBlankSequence(licenseField.getText())) {
			viewModel.getAsset().setLicensePlateNo(licenseField.getText().toString().trim());
		}

		if (Utils.isBlankSequence(typeField.getText())) {
			errors.add(BaseApplication.getAppContext().getString(R.string.edit_asset_mandatory_error_type));
		}

		if (customIconContainer.getVisibility() == View.VISIBLE) {
			viewModel.getAsset().cachedIconPath = customIconName.getText().toString();
			if (Utils.isBlankString(viewModel.getAsset().cachedIconPath)) {
				errors.add(BaseApplication.getAppContext().getString(R.string.edit_asset_mandatory_error_custom_icon_name));
			}

			if (viewModel.getAsset().iconBitmap == null) {
				errors.add(BaseApplication.getAppContext().getString(R.string.edit_asset_mandatory_error_custom_icon));
			}
		}

		return errors;
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any click action, since most of them open a sheet or
		// dialog.
		AppNavigator.getNavigator().hideKeyboard();

		if (v.getId() == R.id.create_asset_info_icon_container) {
			showIconPicker(v.getContext());
		}
		else if (v.getId() == R.id.create_asset_info_map_icon_faq) {
			AppNavigator.getNavigator().showToast(R.string.edit_asset_label_map_icon_hint);
		}
		else if (v.getId() == R.id.create_asset_info_bg_color) {
			final String bgColor = viewModel.getAsset().getBgColor();
			// An unset background color starts the picker at white, matching the tint used in
			// onViewCreated.
			final String defaultHex = !Utils.isBlankString(bgColor) ? bgColor : "#FFFFFF";
			showColorPicker(getString(R.string.edit_group_select_bg_color_label), defaultHex, new ColorListener() {
				@Override
				public void onColorSelected(int i, String s) {
					viewModel.getAsset().setBgColor(s);
					// After a background color is chosen, the license field's action becomes Done,
					// so its Next no longer restarts the picker chain.
					licenseField.setImeOptions(EditorInfo.IME_ACTION_DONE);
					ImageViewCompat.setImageTintList(bgColorImage, ColorStateList.valueOf(Color.parseColor(s)));
					updateResetVisibility();
					// The text color picker is opened next in the chain.
					textColorImage.performClick();
				}
			});
		}
		else if (v.getId() == R.id.create_asset_info_text_color) {
			final String textColor = viewModel.getAsset().getColor();
			final String defaultHex = !Utils.isBlankString(textColor) ? textColor : "#000000";
			showColorPicker(getString(R.string.edit_group_select_text_color_label), defaultHex, new ColorListener() {
				@Override
				public void onColorSelected(int i, String s) {
					viewModel.getAsset().setColor(s);
					ImageViewCompat.setImageTintList(textColorImage, ColorStateList.valueOf(Color.parseColor(s)));
					updateResetVisibility();
					// The icon picker opens after the text color only while the asset has no stock
					// icon name.
					if (Utils.isBlankString(viewModel.getAsset().getIconName())) {
						iconContainer.performClick();
					}
				}
			});
		}
		else if (v.getId() == R.id.create_asset_info_reset_btn) {
			// Nulls both colors and shows the default white and black tints, the same fallbacks
			// onViewCreated uses for unset colors.
			viewModel.getAsset().setBgColor(null);
			viewModel.getAsset().setColor(null);
			ImageViewCompat.setImageTintList(bgColorImage, ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
			ImageViewCompat.setImageTintList(textColorImage, ColorStateList.valueOf(Color.parseColor("#000000")));

			// Clears stock and custom icon state the same way as the "Select" entry, recycling any
			// custom bitmap.
			viewModel.getAsset().setIconName(null);
			viewModel.getAsset().setIconUrl(null);
			viewModel.getAsset().cachedIconPath = null;
			if (viewModel.getAsset().iconBitmap != null) {
				viewModel.getAsset().iconBitmap.recycle();
				viewModel.getAsset().iconBitmap = null;
			}
			customIconName.setText(null);
			customIconPreview.setImageDrawable(null);
			iconImage.setImageDrawable(null);
			customIconContainer.setVisibility(View.GONE);
			iconImage.setVisibility(View.GONE);
			iconText.setText(R.string.edit_asset_no_icon);
			iconText.getParent().requestChildFocus(iconText, iconText);
			updateResetVisibility();
		}
		else if (v.getId() == R.id.create_asset_custom_icon_chooser) {
			// Limits the content picker to images; the result goes to loadSelectedImage.
			mediaPickerLauncher.launch("image/*");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a parent fragment the view model is never set, and every later method reads it,
		// so this fragment needs a parent.
		if (getParentFragment() == null) {
			return;
		}

		// Scoped to the parent so sibling fragments share the same asset being created.
		viewModel = new ViewModelProvider(getParentFragment()).get(AssetUsageViewModel.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_create_asset_info, container, false);

		typeField = rootView.findViewById(R.id.create_asset_info_type);
		identificationField = rootView.findViewById(R.id.create_asset_info_identification);
		makeField = rootView.findViewById(R.id.create_asset_info_make);
		modelField = rootView.findViewById(R.id.create_asset_info_model);
		yearField = rootView.findViewById(R.id.create_asset_info_year);
		licenseField = rootView.findViewById(R.id.create_asset_info_license);
		bgColorImage = rootView.findViewById(R.id.create_asset_info_bg_color);
		textColorImage = rootView.findViewById(R.id.create_asset_info_text_color);
		iconContainer = rootView.findViewById(R.id.create_asset_info_icon_container);
		iconImage = rootView.findViewById(R.id.create_asset_info_icon_img);
		iconText = rootView.findViewById(R.id.create_asset_info_icon_text);
		resetButton = rootView.findViewById(R.id.create_asset_info_reset_btn);
		customIconContainer = rootView.findViewById(R.id.create_asset_custom_icon_container);
		customIconName = rootView.findViewById(R.id.create_asset_custom_icon_name);
		customIconPreview = rootView.findViewById(R.id.create_asset_custom_icon_preview);
		customIconChooserInfo = rootView.findViewById(R.id.create_asset_custom_icon_chooser_info);
		customIconChooser = rootView.findViewById(R.id.create_asset_custom_icon_chooser);

		bgColorImage.setOnClickListener(this);
		textColorImage.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		customIconChooser.setOnClickListener(this);
		iconContainer.setOnClickListener(this);

		rootView.findViewById(R.id.create_asset_info_map_icon_faq).setOnClickListener(this);

		initEditorListeners();

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The icon sheet is closed and released when the fragment pauses; a later click builds a
		// new one.
		if (iconPickerDialog != null) {
			iconPickerDialog.dismiss();
			iconPickerDialog = null;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Fills the text fields from the asset, so returning to this step shows what
		// validateFields saved earlier.
		typeField.setText(viewModel.getAsset().getAssetNo());
		identificationField.setText(viewModel.getAsset().getIdentification());
		makeField.setText(viewModel.getAsset().getMake());
		modelField.setText(viewModel.getAsset().getModel());
		yearField.setText(viewModel.getAsset().getYear());
		licenseField.setText(viewModel.getAsset().getLicensePlateNo());

		final String savedBgColor = viewModel.getAsset().getBgColor();
		// Unset colors fall back to white background and black text before parsing.
		final String bgColor = Utils.isBlankString(savedBgColor) ? "#FFFFFF" : savedBgColor;
		ImageViewCompat.setImageTintList(bgColorImage, ColorStateList.valueOf(Color.parseColor(bgColor)));
		final String savedTextColor = viewModel.getAsset().getColor();
		final String textColor = Utils.isBlankString(savedTextColor) ? "#000000" : savedTextColor;
		ImageViewCompat.setImageTintList(textColorImage, ColorStateList.valueOf(Color.parseColor(textColor)));

		// A custom name or bitmap takes priority over any stock icon and reopens the custom
		// section with both restored.
		if ((!Utils.isBlankString(viewModel.getAsset().cachedIconPath)) || (viewModel.getAsset().iconBitmap != null)) {
			iconImage.setVisibility(View.GONE);
			customIconContainer.setVisibility(View.VISIBLE);
			iconText.setText(R.string.other);
			customIconName.setText(viewModel.getAsset().cachedIconPath);
			customIconPreview.setImageBitmap(viewModel.getAsset().iconBitmap);
		}
		else {
			if (Utils.isBlankString(viewModel.getAsset().getIconName())) {
				iconText.setText(R.string.edit_asset_no_icon);
			} else {
				iconText.setText(UiUtils.titleCase(viewModel.getAsset().getIconName()));
			}

			// With no custom icon, the image shows only when the asset resolves a non-blank URL;
			// otherwise it is hidden.
			final String url = viewModel.getAsset().resolveIconUrl();
			if (!Utils.isBlankString(url)) {
				iconImage.setVisibility(View.VISIBLE);
				Glide.with(BaseApplication.getAppContext())
						.load(url)
						.into(iconImage);
			} else {
				iconImage.setVisibility(View.GONE);
			}
		}

		// Run last, after all views reflect the asset, because it reads their state.
		updateResetVisibility();
	}
}
