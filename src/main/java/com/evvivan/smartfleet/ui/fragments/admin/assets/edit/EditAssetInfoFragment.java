/*
 * Lets an admin view or edit one asset's details and map icon settings inside a parent fragment,
 * keeping pending edits in a field map on a view model shared with that parent. Each change of the
 * view model's editing flag refills the inputs from the asset when editing begins, then runs
 * initViews. initViews either enables the form or fills it read-only, with "N/A" for blank values.
 * The color pickers, the icon picker and the reset button write bgColor, color, iconName, iconUrl
 * and the custom-icon entries straight into that map, and each change ends with
 * refreshResetButton. A custom icon picked from the device is decoded by Glide off the UI thread,
 * handed to IconLoadListener and shown through IconApplyRunnable. validateInputs copies the text
 * inputs into the map and returns error messages for its caller.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.edit;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.ui.fragments.admin.assets.create.CaseInsensitiveKeyExtractor;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.bumptech.glide.Glide;
import com.github.dhaval2404.colorpicker.model.ColorShape;
import com.github.dhaval2404.colorpicker.model.ColorSwatch;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.github.dhaval2404.colorpicker.MaterialColorPickerDialog;
import com.github.dhaval2404.colorpicker.ColorPickerDialog;
import com.github.dhaval2404.colorpicker.listener.ColorListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Edit screen for an asset's details and map icon. The view model's editing flag switches the form
 * between editable (true) and read-only (false). All edits are written into the view model's field
 * map, which is shared through the parent fragment.
 */
public class EditAssetInfoFragment extends FleetBaseFragment implements View.OnClickListener
{
	private static final String TAG = "EditAssetInfoFragment";

	/**
	 * Package-private so IconLoadListener can put the decoded custom icon bitmap into its field
	 * map.
	 */
	EditAssetViewModel viewModel;
	private Asset asset;

	/**
	 * Pixel size of the dp8 dimension. Inputs get it as padding only while editing; read-only mode
	 * sets the padding to zero.
	 */
	private int iconPadding;
	private TextView typeLabel;
	private EditText typeInput;
	private TextView identificationLabel;
	private EditText identificationInput;
	private TextView imeiLabel;
	private EditText imeiInput;
	private TextView makeLabel;
	private EditText makeInput;
	private TextView modelLabel;
	private EditText modelInput;
	private TextView yearLabel;
	private EditText yearInput;
	private TextView licenseLabel;
	private EditText licenseInput;
	private TextView mapIconLabel;
	private TextView resetButton;
	private ImageView mapIconFaqButton;
	private TextView bgColorLabel;
	private ImageView bgColorImage;
	private TextView textColorLabel;
	private ImageView textColorImage;
	private TextView iconLabel;
	private View iconContainer;
	private ImageView iconImage;
	private TextView iconText;
	private View customIconContainer;
	private EditText customIconNameInput;
	/**
	 * Package-private so IconApplyRunnable can set the decoded bitmap on it from the UI thread.
	 */
	ImageView customIconPreview;
	private TextView customIconChooserInfo;


	/**
	 * Icon picker sheet currently built by showIconPicker, or null. It is kept so onPause and the
	 * switch to read-only can dismiss it.
	 */
	private BottomSheetPicker listPicker;
	/**
	 * Sheet most recently shown by showColorPicker. Its buttons dismiss it before opening a
	 * library dialog, or after a valid hex code is saved.
	 */
	private BottomSheetDialog colorSheet;

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.assets);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without a parent there is no owner for the shared view model, so setup stops here.
		if (getParentFragment() == null) return;

		// Scoping the view model to the parent fragment gives this fragment the same instance as
		// other fragments under that parent, and so the same asset and field map.
		viewModel = new ViewModelProvider(getParentFragment()).get(EditAssetViewModel.class);
		asset = viewModel.getAsset();
		viewModel.observeEditing(this, new Observer<Boolean>()
		{
			@Override
			public void onChanged(Boolean isEditing)
			{
				handleEditing(isEditing);
			}

			public void handleEditing(boolean isEditing)
			{

				// Blank asset values become null text so the inputs show empty. Make and model are
				// trimmed, and a stored year of "0" is shown as empty, which agrees with the year
				// watcher that clears zero.
				if (isEditing)
				{
					typeInput.setText(Utils.isBlankString(asset.getAssetNo()) ? null : asset.getAssetNo());
					identificationInput.setText(Utils.isBlankString(asset.getIdentification()) ? null : asset.getIdentification());
					imeiInput.setText(Utils.isBlankString(asset.getImei()) ? null : asset.getImei());
					makeInput.setText(Utils.isBlankString(asset.getMake()) ? null : asset.getMake().trim());
					modelInput.setText(Utils.isBlankString(asset.getModel()) ? null : asset.getModel().trim());
					yearInput.setText(Utils.isBlankString(asset.getYear()) || asset.getYear().equals("0") ? null : asset.getYear());
					licenseInput.setText(Utils.isBlankString(asset.getLicensePlateNo()) ? null : asset.getLicensePlateNo());
				}


				// Runs in both modes, so leaving edit mode puts the asset's read-only values back
				// over anything typed.
				initViews();
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_edit_asset_info, container, false);

		typeLabel = v.findViewById(R.id.edit_asset_info_type_label);
		typeInput = v.findViewById(R.id.edit_asset_info_type);
		identificationLabel = v.findViewById(R.id.edit_asset_info_identification_label);
		identificationInput = v.findViewById(R.id.edit_asset_info_identification);
		imeiLabel = v.findViewById(R.id.edit_asset_info_imei_label);
		imeiInput = v.findViewById(R.id.edit_asset_info_imei);
		makeLabel = v.findViewById(R.id.edit_asset_info_make_label);
		makeInput = v.findViewById(R.id.edit_asset_info_make);
		modelLabel = v.findViewById(R.id.edit_asset_info_model_label);
		modelInput = v.findViewById(R.id.edit_asset_info_model);
		yearLabel = v.findViewById(R.id.edit_asset_info_year_label);
		yearInput = v.findViewById(R.id.edit_asset_info_year);
		licenseLabel = v.findViewById(R.id.edit_asset_info_license_label);
		licenseInput = v.findViewById(R.id.edit_asset_info_license);
		mapIconLabel = v.findViewById(R.id.edit_asset_info_map_icon_label);
		resetButton = v.findViewById(R.id.edit_asset_info_reset_btn);
		resetButton.setOnClickListener(this);
		mapIconFaqButton = v.findViewById(R.id.edit_asset_info_map_icon_faq);
		mapIconFaqButton.setOnClickListener(this);
		bgColorLabel = v.findViewById(R.id.edit_asset_info_bg_color_label);
		bgColorImage = v.findViewById(R.id.edit_asset_info_bg_color);
		bgColorImage.setOnClickListener(this);
		textColorLabel = v.findViewById(R.id.edit_asset_info_text_color_label);
		textColorImage = v.findViewById(R.id.edit_asset_info_text_color);
		textColorImage.setOnClickListener(this);
		iconLabel = v.findViewById(R.id.edit_asset_info_icon_label);
		iconContainer = v.findViewById(R.id.edit_asset_info_icon_container);
		iconContainer.setOnClickListener(this);
		iconImage = v.findViewById(R.id.edit_asset_info_icon_img);
		iconText = v.findViewById(R.id.edit_asset_info_icon_text);
		customIconContainer = v.findViewById(R.id.edit_asset_custom_icon_container);
		customIconNameInput = v.findViewById(R.id.edit_asset_custom_icon_name);
		customIconPreview = v.findViewById(R.id.edit_asset_custom_icon_preview);
		customIconChooserInfo = v.findViewById(R.id.edit_asset_custom_icon_chooser_info);
		v.findViewById(R.id.edit_asset_custom_icon_chooser).setOnClickListener(this);
		// The watcher acts only while editing, so the "N/A" set in read-only mode is kept. Its
		// reset to "" fires the watcher again, but empty text counts as digits-only with length 0,
		// so that second pass changes nothing. Examples: "2019" stays, "00" parses to 0 and is
		// cleared, and "19a" is not digits-only and is cleared.
		yearInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// Clears the year unless it is a non-zero number
				if (viewModel.isEditing() && (editable == null || !TextUtils.isDigitsOnly(editable)
						|| editable.length() > 0 && Integer.parseInt(editable.toString()) == 0))
				{
					yearInput.setText("");
				}
			}
		});

		customIconNameInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				refreshResetButton();
			}
		});

		// Resolved once here because setPadding takes pixels, not dp.
		iconPadding = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);

		return v;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Dismissing and dropping the picker here means no sheet survives the pause;
		// showIconPicker builds a new one each time it runs.
		if (listPicker != null)
		{
			listPicker.dismiss();
			listPicker = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilds the form from the current editing flag and field map on every resume.
		initViews();
	}

	@Override
	public void initViews()
	{
		// Evaluated in both modes; while not editing, refreshResetButton always hides the button.
		refreshResetButton();

		// The IMEI row appears only in read-only mode. While editing it is hidden, and
		// validateInputs never writes it to the field map.
		if (viewModel.isEditing())
		{
			typeLabel.setEnabled(true);
			typeInput.setEnabled(true);
			identificationLabel.setEnabled(true);
			identificationInput.setEnabled(true);
			makeLabel.setEnabled(true);
			makeInput.setEnabled(true);
			modelLabel.setEnabled(true);
			modelInput.setEnabled(true);
			yearLabel.setEnabled(true);
			yearInput.setEnabled(true);
			licenseLabel.setEnabled(true);
			licenseInput.setEnabled(true);
			mapIconLabel.setEnabled(true);
			iconLabel.setEnabled(true);
			iconContainer.setEnabled(true);
			bgColorLabel.setEnabled(true);
			bgColorImage.setEnabled(true);
			textColorLabel.setEnabled(true);
			textColorImage.setEnabled(true);
			mapIconFaqButton.setVisibility(View.VISIBLE);
			imeiLabel.setVisibility(View.GONE);
			imeiInput.setVisibility(View.GONE);

			typeLabel.setText(R.string.edit_asset_label_type_mandatory);
			// The icon caption is chosen in order: a visible custom icon section gives "Other",
			// then a blank iconName gives the no-icon text, and otherwise the pending iconName is
			// shown in title case.
			if (customIconContainer.getVisibility() == View.VISIBLE)
			{
				iconText.setText(R.string.other);
			}
			else if (Utils.isBlankString((String) viewModel.getFieldValues().get("iconName")))
			{
				iconText.setText(R.string.edit_asset_no_icon);
			}
			else
			{
				iconText.setText(UiUtils.titleCase((String) viewModel.getFieldValues().get("iconName")));
			}

			typeInput.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
			identificationInput.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
			makeInput.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
			modelInput.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
			yearInput.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
			licenseInput.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
			iconContainer.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
		}
		else
		{
			// Read-only mode shows the saved asset rather than the field map. Each blank value
			// appears as "N/A", a year of "0" also appears as "N/A", and the swatches fall back to
			// a white background and black text.
			if (listPicker != null)
			{
				listPicker.dismiss();
				listPicker = null;
			}
			mapIconFaqButton.setVisibility(View.GONE);
			imeiLabel.setVisibility(View.VISIBLE);
			imeiInput.setVisibility(View.VISIBLE);
			customIconContainer.setVisibility(View.GONE);

			typeLabel.setText(R.string.edit_asset_label_type);
			typeInput.setText(Utils.isBlankString(asset.getAssetNo()) ? "N/A" : asset.getAssetNo());
			identificationInput.setText(Utils.isBlankString(asset.getIdentification()) ? "N/A" : asset.getIdentification());
			imeiInput.setText(Utils.isBlankString(asset.getImei()) ? "N/A" : asset.getImei());
			makeInput.setText(Utils.isBlankString(asset.getMake()) ? "N/A" : asset.getMake().trim());
			modelInput.setText(Utils.isBlankString(asset.getModel()) ? "N/A" : asset.getModel().trim());
			yearInput.setText(Utils.isBlankString(asset.getYear()) || asset.getYear().equals("0") ? "N/A" : asset.getYear());
			licenseInput.setText(Utils.isBlankString(asset.getLicensePlateNo()) ? "N/A" : asset.getLicensePlateNo());
			iconText.setText(Utils.isBlankString(asset.getIconName()) ? "N/A" : UiUtils.titleCase(asset.getIconName()));
			ImageViewCompat.setImageTintList(bgColorImage, ColorStateList.valueOf(Color.parseColor(
					Utils.isBlankString(asset.getBgColor()) ? "#FFFFFF" : asset.getBgColor())));
			ImageViewCompat.setImageTintList(textColorImage, ColorStateList.valueOf(Color.parseColor(
					Utils.isBlankString(asset.getColor()) ? "#000000" : asset.getColor())));

			typeLabel.setEnabled(false);
			typeInput.setEnabled(false);
			identificationLabel.setEnabled(false);
			identificationInput.setEnabled(false);
			imeiLabel.setEnabled(false);
			imeiInput.setEnabled(false);
			makeLabel.setEnabled(false);
			makeInput.setEnabled(false);
			modelLabel.setEnabled(false);
			modelInput.setEnabled(false);
			yearLabel.setEnabled(false);
			yearInput.setEnabled(false);
			licenseLabel.setEnabled(false);
			licenseInput.setEnabled(false);
			mapIconLabel.setEnabled(false);
			iconLabel.setEnabled(false);
			bgColorLabel.setEnabled(false);
			bgColorImage.setEnabled(false);
			textColorLabel.setEnabled(false);
			iconContainer.setEnabled(false);
			textColorImage.setEnabled(false);

			// Zero padding replaces the dp8 padding used in edit mode.
			typeInput.setPadding(0, 0, 0, 0);
			identificationInput.setPadding(0, 0, 0, 0);
			imeiInput.setPadding(0, 0, 0, 0);
			makeInput.setPadding(0, 0, 0, 0);
			modelInput.setPadding(0, 0, 0, 0);
			yearInput.setPadding(0, 0, 0, 0);
			licenseInput.setPadding(0, 0, 0, 0);
			iconContainer.setPadding(0, 0, 0, 0);
		}
	}

	@Override
	public String getScreenName()
	{
		return "EditAssetInfoFragment";
	}

	@Override
	public String getScreenCategory()
	{
		return "Admin";
	}

	@Override
	public boolean isModal()
	{
		return true;
	}

	@Override
	public void onClick(View view)
	{
		// The keyboard is hidden on every click, before any sheet, toast or chooser appears.
		AppNavigator.getInstance().hideKeyboard();
		if (view.getId() == R.id.edit_asset_info_icon_container)
		{
			showIconPicker();
		}
		else if (view.getId() == R.id.edit_asset_info_map_icon_faq)
		{
			AppNavigator.getInstance().showToast(R.string.edit_asset_label_map_icon_hint);
		}
		else if (view.getId() == R.id.edit_asset_info_bg_color)
		{
			// The picker opens on the pending value from the field map, falling back to white here
			// and to black for text. These are the same defaults that refreshResetButton treats as
			// unchanged.
			String color = (String) viewModel.getFieldValues().get("bgColor");
			if (Utils.isBlankString(color))
			{
				color = "#FFFFFF";
			}
			showColorPicker(
					getString(R.string.edit_group_select_bg_color_label),
					color,
					new ColorListener()
					{
						@Override
						public void onColorSelected(int dialogId, String color)
						{
							// The picked string is stored as the picker gives it, and parsed here
							// only to tint the swatch.
							viewModel.getFieldValues().put("bgColor", color);
							ImageViewCompat.setImageTintList(bgColorImage, ColorStateList.valueOf(Color.parseColor(color)));
							refreshResetButton();
						}
					});
		}
		else if (view.getId() == R.id.edit_asset_info_text_color)
		{
			String color = (String) viewModel.getFieldValues().get("color");
			if (Utils.isBlankString(color))
			{
				color = "#000000";
			}
			showColorPicker(
					getString(R.string.edit_group_select_text_color_label),
					color,
					new ColorListener()
					{
						@Override
						public void onColorSelected(int dialogId, String color)
						{
							viewModel.getFieldValues().put("color", color);
							ImageViewCompat.setImageTintList(textColorImage, ColorStateList.valueOf(Color.parseColor(color)));
							refreshResetButton();
						}
					});
		}
		else if (view.getId() == R.id.edit_asset_info_reset_btn)
		{
			// Reset restores the defaults that refreshResetButton compares against: white
			// background, black text, no preset icon and no custom icon.
			viewModel.getFieldValues().put("bgColor", "#FFFFFF");
			viewModel.getFieldValues().put("color", "#000000");
			viewModel.getFieldValues().put("iconName", "");
			viewModel.getFieldValues().put("iconUrl", "");
			ImageViewCompat.setImageTintList(bgColorImage, ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
			ImageViewCompat.setImageTintList(textColorImage, ColorStateList.valueOf(Color.parseColor("#000000")));
			iconImage.setImageDrawable(null);
			iconImage.setVisibility(View.GONE);
			iconText.setText(R.string.edit_asset_no_icon);
			customIconContainer.setVisibility(View.GONE);
			customIconNameInput.setText(null);
			// The preview is cleared before the bitmap below is recycled, so the recycled bitmap
			// is no longer set on that view.
			customIconPreview.setImageDrawable(null);
			viewModel.getFieldValues().remove("KEY_CUSTOM_ICON_NAME");
			if (viewModel.getFieldValues().get("vehicleIconFile") != null)
			{
				Bitmap bitmap = (Bitmap) viewModel.getFieldValues().get("vehicleIconFile");
				if (bitmap != null)
				{
					bitmap.recycle();
				}
				viewModel.getFieldValues().remove("vehicleIconFile");
			}
			refreshResetButton();
		}
		else if (view.getId() == R.id.edit_asset_custom_icon_chooser)
		{
			// Opens the system content chooser for any image type; the chosen Uri arrives in
			// loadCustomIcon.
			imagePickerLauncher.launch("image/*");
		}
	}

	// Shows the reset button only while editing and when any map icon setting differs from its default
	final void refreshResetButton()
	{
		boolean visible = false;
		String value = (String) viewModel.getFieldValues().get("bgColor");
		// The editing check guards the whole OR. While editing, the button shows if bgColor is set
		// and is not white, or color is set and is not black, or any icon entry or the custom
		// section is present. value is reassigned to color only when the bgColor test fails.
		// Example: bgColor "#ffffff", color "#000000", no icon entries and the custom section gone
		// leaves the button hidden, because the comparisons ignore case.
		if (viewModel.isEditing() && (value != null && !"#FFFFFF".equalsIgnoreCase(value)
				|| (value = (String) viewModel.getFieldValues().get("color")) != null
				&& !"#000000".equalsIgnoreCase(value) ||
				(!Utils.isBlankString((String) viewModel.getFieldValues().get("iconName"))
						|| !Utils.isBlankString((String) viewModel.getFieldValues().get("iconUrl"))
						|| viewModel.getFieldValues().get("vehicleIconFile") != null
						|| viewModel.getFieldValues().get("KEY_CUSTOM_ICON_NAME") != null
						|| customIconContainer.getVisibility() != View.GONE)))
		{
			visible = true;
		}

		if (visible)
		{
			resetButton.setVisibility(View.VISIBLE);
		}
		else
		{
			resetButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the trimmed text inputs into the field map under assetno, identification, make,
	 * model, year and licensePlateNo, writing "" for blanks. It returns the messages of failed
	 * checks, and an empty list means the input passed. Only the type input is always mandatory;
	 * the custom name and image are also required while the custom icon section is visible. Values
	 * are written to the map even when errors are returned.
	 */
	ArrayList<String> validateInputs()
	{
		ArrayList<String> errors = new ArrayList<>();
		String temp = typeInput.getText().toString().trim();
		if (Utils.isBlankString(temp))
		{
			errors.add(BaseApplication.getAppContext().getString(R.string.edit_asset_mandatory_error_type));
			viewModel.getFieldValues().put("assetno", "");
		}
		else
		{
			viewModel.getFieldValues().put("assetno", temp);
		}

		temp = identificationInput.getText().toString().trim();
		if (Utils.isBlankString(temp))
		{
			viewModel.getFieldValues().put("identification", "");
		}
		else
		{
			viewModel.getFieldValues().put("identification", temp);
		}

		temp = makeInput.getText().toString().trim();
		if (Utils.isBlankString(temp))
		{
			viewModel.getFieldValues().put("make", "");
		}
		else
		{
			viewModel.getFieldValues().put("make", temp);
		}

		temp = modelInput.getText().toString().trim();
		if (Utils.isBlankString(temp))
		{
			viewModel.getFieldValues().put("model", "");
		}
		else
		{
			viewModel.getFieldValues().put("model", temp);
		}

		temp = yearInput.getText().toString().trim();
		if (Utils.isBlankString(temp))
		{
			// A blank year stays "0" when the asset already stored "0", so clearing the field does
			// not turn a stored zero into an empty string; any other blank year becomes "".
			viewModel.getFieldValues().put("year",
					"0".equals(asset.getYear()) ? "0" : "");
		}
		else
		{
			viewModel.getFieldValues().put("year", temp);
		}

		temp = licenseInput.getText().toString().trim();

		if (Utils.isBlankString(temp))
		{
			viewModel.getFieldValues().put("licensePlateNo", "");
		}
		else
		{
			viewModel.getFieldValues().put("licensePlateNo", temp);
		}

		// The typed name is stored untrimmed whenever the custom section is visible. A non-blank
		// name and a decoded bitmap under vehicleIconFile are both required.
		if (customIconContainer.getVisibility() == View.VISIBLE)
		{
			viewModel.getFieldValues().put("KEY_CUSTOM_ICON_NAME", customIconNameInput.getText().toString());
			if (Utils.isBlankSequence(customIconNameInput.getText()))
			{
				errors.add(BaseApplication.getAppContext().getString(R.string.edit_asset_mandatory_error_custom_icon_name));
			}
			if (viewModel.getFieldValues().get("vehicleIconFile") == null)
			{
				errors.add(BaseApplication.getAppContext().getString(R.string.edit_asset_mandatory_error_custom_icon));
			}
		}

		return errors;
	}

	/**
	 * Shows a bottom sheet offering a palette dialog, a free color dialog and a hex code field,
	 * all of which report to colorSelectionListener. The leading character of color is dropped for
	 * the hex field and the whole string is parsed for the preview tint. Callers pass either a map
	 * value or the white or black default.
	 */
	private void showColorPicker(String title, String color, ColorListener colorSelectionListener)
	{
		View view = getLayoutInflater().inflate(R.layout.color_picker_chooser, null);
		TextView titleText = view.findViewById(R.id.color_picker_title);
		ImageView imageView = view.findViewById(R.id.color_picker_hexcode_image);
		final EditText input = view.findViewById(R.id.color_picker_hexcode_input);
		input.setText(color.substring(1));
		ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(Color.parseColor(color)));
		view.findViewById(R.id.color_picker_palette_view).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The sheet closes before the library dialog opens; that dialog then calls the
				// same listener directly.
				colorSheet.dismiss();
				new MaterialColorPickerDialog.Builder(view.getContext())
						.setTitle(R.string.color_palette_pick_color_label)
						.setColorShape(ColorShape.SQAURE)
						.setColorSwatch(ColorSwatch._300)
						.setDefaultColor(R.color.white)
						.setColorListener(colorSelectionListener)
						.show();
			}
		});

		view.findViewById(R.id.color_picker_scheme_view).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				colorSheet.dismiss();

				new ColorPickerDialog.Builder(view.getContext())
						.setTitle(R.string.color_palette_pick_color_label)
						.setColorShape(ColorShape.SQAURE)
						.setDefaultColor(R.color.white)
						.setColorListener(colorSelectionListener)
						.show();
			}
		});

		view.findViewById(R.id.color_picker_hexcode_save).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String color = input.getText().toString();
				// Only exactly six hex digits are accepted. For example, "1A2b3C" is sent as
				// "#1A2b3C" with dialog id -1. Anything else, including an eight-digit code with
				// alpha, shows an error alert and leaves the sheet open.
				if (color.length() == 6 && color.matches("[0-9a-fA-F]{6}"))
				{
					colorSelectionListener.onColorSelected(-1, "#" + color);
					colorSheet.dismiss();
				}
				else
				{
					AppNavigator.getInstance().showAlert(
							R.string.error,
							R.string.color_palette_invalid_color_code);
				}
			}
		});

		input.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// The preview tries codes of seven or nine characters, so both "#RRGGBB" and
				// "#AARRGGBB" tint it. Color.parseColor throws IllegalArgumentException for
				// non-hex text such as "#zzzzzz", which falls back to black, as does any other
				// length.
				String color = "#" + editable.toString().trim();
				if (color.length() == 7 || color.length() == 9)
				{
					try
					{
						ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(Color.parseColor(color)));
					}
					catch (IllegalArgumentException e)
					{
						ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(Color.parseColor(
								"#000000")));
					}
				}
				else
				{
					ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(Color.parseColor(
							"#000000")));
				}
			}
		});

		// Assigned before show, so the button handlers above, which run later, dismiss this sheet.
		colorSheet = new BottomSheetDialog(AppNavigator.getInstance().getContext());
		titleText.setText(title);
		colorSheet.setContentView(view);
		colorSheet.show();
	}

	private void showIconPicker()
	{
		// Preset icons are sorted case-insensitively by the key from CaseInsensitiveKeyExtractor.
		// Two sentinel entries then frame the list: "Select" first with sort order -1, and "Other"
		// last with sort order -2. The selection listener tells these apart by sort order alone.
		List<Trackee.VehicleIcon> icons = Trackee.getVehicleIcons().stream()
				.sorted(Comparator.comparing(new CaseInsensitiveKeyExtractor(), String.CASE_INSENSITIVE_ORDER))
				.collect(Collectors.toList());
		icons.add(0, new Trackee.VehicleIcon(BaseApplication.getAppContext().getString(R.string.select), null, false, -1));
		icons.add(new Trackee.VehicleIcon(BaseApplication.getAppContext().getString(R.string.other), null, false, -2));

		Trackee.VehicleIcon currentlySelect = null;
		// With no custom icon state, the picker preselects an entry built from the pending
		// iconName and iconUrl; otherwise the last entry, "Other", is preselected.
		if ((viewModel.getFieldValues().get("vehicleIconFile") == null) &&
				Utils.isBlankString((String) viewModel.getFieldValues().get("KEY_CUSTOM_ICON_NAME")) &&
				(customIconContainer.getVisibility() != View.VISIBLE))
		{
			currentlySelect = new Trackee.VehicleIcon((String) viewModel.getFieldValues().get("iconName"),
					(String) viewModel.getFieldValues().get("iconUrl"),
					false);
		}
		else
		{
			currentlySelect = icons.get(icons.size() - 1);
		}

		listPicker = BottomSheetPicker.newBuilder(yearLabel.getContext())
				.setItemClass(Trackee.VehicleIcon.class)
				.setTitle(R.string.edit_asset_label_icon)
				.setItems(icons)
				.setSelected(currentlySelect)
				.setSelectMode(BottomSheetPicker.SelectMode.SINGLE_SELECT)
				.setSelectionListener(new BottomSheetPicker.SelectionListener()
				{
					@Override
					public void onSelected(List selected)
					{
						if (selected != null && !selected.isEmpty())
						{
							Trackee.VehicleIcon selectedIcon = (Trackee.VehicleIcon) selected.get(0);
							// Sort order -1 ("Select") clears both the preset and the custom icon
							// state. The preview is cleared before any decoded bitmap is recycled.
							if (selectedIcon.getSortOrder() == -1)
							{
								viewModel.getFieldValues().put("iconName", "");
								viewModel.getFieldValues().put("iconUrl", "");
								customIconContainer.setVisibility(View.GONE);
								customIconNameInput.setText(null);
								customIconPreview.setImageDrawable(null);
								viewModel.getFieldValues().remove("KEY_CUSTOM_ICON_NAME");
								if (viewModel.getFieldValues().get("vehicleIconFile") != null)
								{
									Bitmap bitmap = (Bitmap) viewModel.getFieldValues().get("vehicleIconFile");
									if (bitmap != null)
									{
										bitmap.recycle();
									}
									viewModel.getFieldValues().remove("vehicleIconFile");
								}
								iconImage.setImageDrawable(null);
								iconImage.setVisibility(View.GONE);
								iconText.setText(R.string.edit_asset_no_icon);
								iconText.getParent().requestChildFocus(iconText, iconText);
							}
							else if (selectedIcon.getSortOrder() == -2)
							{
								iconText.setText(R.string.other);
								iconImage.setImageDrawable(null);
								iconImage.setVisibility(View.GONE);
								viewModel.getFieldValues().put("iconName", "");
								viewModel.getFieldValues().put("iconUrl", "");

								customIconContainer.setVisibility(View.VISIBLE);
								customIconChooserInfo.getParent().requestChildFocus(customIconChooserInfo, customIconChooserInfo);
							}
							else
							{
								// A preset icon replaces all custom icon state. iconUrl is written
								// only for non-relative icons, so for a relative icon the earlier
								// iconUrl stays in the map.
								viewModel.getFieldValues().put("iconName", selectedIcon.getIconName());
								if (!selectedIcon.isRelative())
								{
									viewModel.getFieldValues().put("iconUrl", selectedIcon.getIconPath());
								}
								iconText.setText(selectedIcon.getDescription());
								iconImage.setVisibility(View.VISIBLE);
								Glide.with(BaseApplication.getAppContext())
										.load(selectedIcon.getTitle()).into(iconImage);

								customIconContainer.setVisibility(View.GONE);
								customIconNameInput.setText(null);
								customIconPreview.setImageDrawable(null);
								viewModel.getFieldValues().remove("KEY_CUSTOM_ICON_NAME");
								if (viewModel.getFieldValues().get("vehicleIconFile") != null)
								{
									Bitmap bitmap = (Bitmap) viewModel.getFieldValues().get("vehicleIconFile");
									if (bitmap != null)
									{
										bitmap.recycle();
									}
									viewModel.getFieldValues().remove("vehicleIconFile");
								}
							}
							// Runs once after whichever branch handled the selection.
							refreshResetButton();
						}
					}
				})
				.show();
	}


	/**
	 * Receives the chooser's result; GetContent yields null when the user backs out, and that case
	 * is only logged. Glide decodes the image into a 20 by 20 center-cropped bitmap off the UI
	 * thread. Because submit is called without a target, IconLoadListener receives the result.
	 */
	private void loadCustomIcon(Uri uri)
	{
		if (uri != null)
		{
			Glide.with(BaseApplication.getAppContext())
					.asBitmap()
					.load(uri)
					.centerCrop()
					.override(20, 20)
					.listener(new IconLoadListener(this))
					.submit();
		}
		else
		{
			FileLogger.debug(TAG, "No media selected");
		}
	}


	/**
	 * Registered in a field initializer because activity result launchers must be registered
	 * before the fragment is started.
	 */
	ActivityResultLauncher<String> imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), this::loadCustomIcon);
}
