/*
 * Drives a three-step (or two-step) form for creating a driver, with a shared name header and a
 * profile picture above a ViewPager2 whose child pages hold the rest of the fields. The action
 * button validates the current page and either advances the pager or starts the save path:
 * validateCurrentPage, then validateAndSave, then uploadPictureThenSubmit, then submitDriver. The
 * driver record lives in a DriverViewModel and the child pages read and write it. submitDriver's
 * handler branches on the server reply, re-fetching tags once, re-sending with additional info on
 * request, or showing an error. Lifecycle flags decide when permissions are rechecked, and the
 * back handling decides whether leaving needs a discard confirmation.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.create;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.viewpager2.widget.ViewPager2;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.DriverCreateFullCommTask;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.common.PermissionRequester;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.DriverListFragment;
import com.evvivan.smartfleet.utility.EntityType;
import com.evvivan.smartfleet.utility.PopupHelper;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.ProfilePicUploader;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import photo.ImageCapture;
import viewmodel.DriverViewModel;

/**
 * Listens to its own buttons as View.OnClickListener and is registered with CommunicationService
 * as a ClassCallback between onResume and onPause, so onClass can re-run the permission check.
 */
public class CreateDriverFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback {

	/**
	 * Driver from the fragment arguments, also handed to the view model. The picture URL is read
	 * and written on this reference directly, while names and validation go through
	 * viewModel.getDriver().
	 */
	private UserInfo driver;

	private TextView actionButton;

	private View nameEditLayout;

	private View nameViewContainer;

	private DriverViewModel viewModel;

	private PermissionRequester pictureSourceHelper;

	private AppDialog dialog;

	/**
	 * Spinning drawable used only as the Glide placeholder while the profile picture loads, not
	 * for a swipe-to-refresh view.
	 */
	private CircularProgressDrawable swipeRefresh;

	private ViewPager2 viewPager;

	private ImageView firstIndicatorImage, secondIndicatorImage, thirdIndicatorImage;

	private View firstIndicatorConnector, secondIndicatorLeftConnector, secondIndicatorRightConnector,
			thirdIndicatorConnector;

	private TextView firstIndicatorText, secondIndicatorText, thirdIndicatorText;

	private EditText firstNameEdit, lastNameEdit;

	/**
	 * True from onCreate until the first onResume. It lets the first view creation hide the
	 * progress, reset the pager to page 0 and skip the permission recheck on that resume.
	 */
	private boolean firstResume = false;

	/**
	 * Value returned by isFullScreen. It is set false before the screen navigates away or shows
	 * the feature-disabled dialog.
	 */
	private boolean allowBack = true;

	private View rootView, profilePicContainer;

	private ImageView profilePic;

	/**
	 * Main-thread handler used to re-enable the picture container after the tap debounce.
	 */
	private final Handler handler = new Handler();

	/**
	 * Remembers that the keyboard is already open, so the picture container is hidden once per
	 * opening rather than on every layout pass.
	 */
	private boolean keyboardShown;

	/**
	 * Kept so onDestroyView can remove the exact listener added in onCreateView.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	/**
	 * Set only after tags were re-fetched following a tag-exists reply. A second such reply then
	 * shows the tag list instead of fetching again, which stops an endless retry loop.
	 */
	private boolean tagsSynced = false;

	/**
	 * Passed to DriverCreateFullCommTask. It starts false for each save and becomes true only
	 * after the user agrees to retry when the server rejects additional fields.
	 */
	private boolean sendAdditionalInfo;

	/**
	 * Forwards initViews to each child page that exists. The additional-info page is asked only
	 * when the view model flag is on, because index 2 exists only then.
	 */
	@Override
	public void initViews() {
		CreateDriverBasicFragment basicFragment = getBasicFragment();
		if (basicFragment != null) {
			basicFragment.initViews();
		}
		CreateDriverWorkFragment workFragment = getWorkFragment();
		if (workFragment != null) {
			workFragment.initViews();
		}
		CreateDriverAdditionalInfoFragment additionalFragment = getAdditionalInfoFragment();
		if (additionalFragment != null) {
			additionalFragment.initViews();
		}
	}

	/**
	 * Looks the page up by position in the child fragment list, so it relies on the pager having
	 * created pages in order 0, 1, 2. It returns null when the form has no additional-info step.
	 */
	private CreateDriverAdditionalInfoFragment getAdditionalInfoFragment() {
		if (viewModel.isAdditionalInfo()) {
			return ((CreateDriverAdditionalInfoFragment) getChildFragmentManager().getFragments().get(2));
		}
		return null;
	}

	@Override
	public String getAnalyticsName() {
		return "CreateDriverFragment";
	}

	@Override
	public String getAnalyticsCategory() {
		return "Admin";
	}

	/**
	 * Creation needs both the DRIVERS_VIEW and DRIVERS_CREATE settings. If either one is off, the
	 * disabled-feature dialog appears instead of refreshing the pages.
	 */
	@Override
	public void onClass(Class klass) {
		if (AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false) && AppSettings.getInstance()
				.getBoolean("DRIVERS_CREATE", false)) {
			initViews();
		} else {
			showFeatureDisabledError();
		}
	}

	@Override
	public void onClick(View view) {
		AppNavigator.getInstance().dismissKeyboard();
		if (view.getId() == R.id.create_driver_action_btn) {
			validateCurrentPage();
		} else if (view.getId() == R.id.create_driver_name_edit) {
			nameViewContainer.setVisibility(View.GONE);
			nameEditLayout.setVisibility(View.VISIBLE);
			firstNameEdit.requestFocus();
			firstNameEdit.setSelection(firstNameEdit.getText().length());
			InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(firstNameEdit, InputMethodManager.SHOW_IMPLICIT);
		} else if (view.getId() == R.id.driver_profile_pic_container) {
			// Container is disabled for 500 ms so a double tap cannot launch two permission or
			// picture requests.
			profilePicContainer.setEnabled(false);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					profilePicContainer.setEnabled(true);
				}
			}, 500);
			pictureSourceHelper.requestPermissions();
		}
	}

	/**
	 * Missing, unreadable or null files fall back to the default driver icon, centered without
	 * cropping. Otherwise Glide loads the file center-cropped, and the listener from
	 * AdminViewUtils handles load results with the same icon.
	 */
	private void loadPictureFile(@Nullable File pic) {
		if (pic == null || !pic.exists() || !pic.canRead()) {
			profilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			profilePic.setImageResource(R.drawable.driver_ic);
			return;
		}

		Glide.with(BaseApplication.getAppContext()).load(pic).placeholder(swipeRefresh).centerCrop()
				.listener(AdminViewUtils.imageLoadListener(profilePic, R.drawable.driver_ic)).into(profilePic);
	}

	/**
	 * Same fallback and loading path as loadPictureFile, but for a remote URL. A blank or null URL
	 * shows the default icon.
	 */
	private void loadPictureUrl(@Nullable String picUrl) {
		if (AppUtils.isBlankString(picUrl)) {

			profilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			profilePic.setImageResource(R.drawable.driver_ic);
			return;
		}

		Glide.with(BaseApplication.getAppContext()).load(picUrl).placeholder(swipeRefresh).centerCrop()
				.listener(AdminViewUtils.imageLoadListener(profilePic, R.drawable.driver_ic))
				.into(profilePic);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks that the next view creation and resume are the first ones for this instance.
		firstResume = true;
		Bundle args = getArguments();
		if (args != null) {
			driver = (UserInfo) args.getSerializable("com.evvivan.smartfleet.CreateDriverFragment.EXTRA_USER");
		}
		// View model is scoped to this fragment, so the driver, page flags and upload state
		// survive view recreation while the fragment lives.
		viewModel = new ViewModelProvider(this).get(DriverViewModel.class);
		viewModel.setUser(driver);
		boolean mAdditionalInfo = getArguments().getBoolean("com.evvivan.smartfleet.CreateDriverFragment.ADDITIONAL_INFO_FLAG");
		viewModel.setAdditionalInfo(mAdditionalInfo);
		// Picture capture result: any previous local picture file (not a network URL) is deleted
		// before the new path is stored. That way only the latest captured file stays on disk, and
		// the new file is shown right away.
		pictureSourceHelper = new PermissionRequester(CreateDriverFragment.this, new ImageCapture.CaptureListener() {
			@Override
			public void onImageReady(final String mFinalPhotoPath) {
				String existingFilePath = driver.getProfilepicUrl();
				if (!AppUtils.isBlankString(existingFilePath)) {

					File existingFile = new File(existingFilePath);
					if (!URLUtil.isNetworkUrl(existingFilePath) && existingFile.exists()) {
						boolean isDeleted = existingFile.delete();
						FileLogger.debug("CreateDriverFragment", "onPictureCaptured existingFile path " + existingFilePath);
						FileLogger.debug("CreateDriverFragment", "onPictureCaptured existingFile isDeleted " + isDeleted);
					}
				}
				driver.setProfilepicUrl(mFinalPhotoPath);
				loadPictureFile(new File(mFinalPhotoPath));
			}

			@Override
			public void onError(String errorMessage) {

			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_create_driver, container, false);

		// Progress left on screen by the navigation into this screen is hidden only on the first
		// view creation.
		if (firstResume) {
			AppNavigator.getInstance().hideProgress();
		}

		swipeRefresh = new CircularProgressDrawable(getActivity());

		swipeRefresh.setStrokeWidth(PopupHelper.dpToPx(4));
		swipeRefresh.setCenterRadius(PopupHelper.dpToPx(20));
		swipeRefresh.setBackgroundColor(Color.WHITE);
		swipeRefresh.setColorSchemeColors(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_light),
				ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent),
				ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_dark));
		swipeRefresh.start();

		// Pager must be set up before the name and indicator views exist. Its page callback only
		// touches those views later, on page selection.
		setupViewPager(firstResume);
		profilePicContainer = rootView.findViewById(R.id.driver_profile_pic_container);
		profilePic = rootView.findViewById(R.id.driver_profile_pic);

		// A non-blank path that is not a network URL is a local capture and loads as a File.
		// Anything else, including blank, goes through the URL loader, which handles the blank
		// fallback.
		if (!AppUtils.isBlankString(driver.getProfilepicUrl()) && !URLUtil.isNetworkUrl(driver.getProfilepicUrl())) {
			loadPictureFile(new File(driver.getProfilepicUrl()));
		} else {
			loadPictureUrl(driver.getProfilepicUrl());
		}

		nameViewContainer = rootView.findViewById(R.id.create_driver_name_view_container);
		nameEditLayout = rootView.findViewById(R.id.create_driver_name_layout);

		TextView fullNameView = rootView.findViewById(R.id.create_driver_name_view);

		fullNameView.setText(driver.getFullName());

		ImageView nameEdit = rootView.findViewById(R.id.create_driver_name_edit);
		nameEdit.setOnClickListener(this);

		firstNameEdit = rootView.findViewById(R.id.create_driver_first_name);
		firstNameEdit.setText(driver.getFirstName());
		lastNameEdit = rootView.findViewById(R.id.create_driver_last_name);
		lastNameEdit.setText(driver.getLastName());

		firstIndicatorImage = rootView.findViewById(R.id.first_indicator_image);
		firstIndicatorConnector = rootView.findViewById(R.id.first_indicator_right_connector);
		firstIndicatorText = rootView.findViewById(R.id.first_indicator_textview);
		secondIndicatorImage = rootView.findViewById(R.id.second_indicator_image);
		secondIndicatorLeftConnector = rootView.findViewById(R.id.second_indicator_left_connector);
		secondIndicatorRightConnector = rootView.findViewById(R.id.second_indicator_right_connector);
		secondIndicatorText = rootView.findViewById(R.id.second_indicator_textview);
		View thirdIndicator = rootView.findViewById(R.id.third_indicator);
		thirdIndicatorImage = rootView.findViewById(R.id.third_indicator_image);
		thirdIndicatorConnector = rootView.findViewById(R.id.third_indicator_left_connector);
		thirdIndicatorText = rootView.findViewById(R.id.third_indicator_textview);

		// Without additional info the third step indicator and the connector leading to it are
		// hidden, leaving a two-step bar.
		if (!viewModel.isAdditionalInfo()) {
			thirdIndicator.setVisibility(View.GONE);
			secondIndicatorRightConnector.setVisibility(View.GONE);
		} else {
			thirdIndicator.setVisibility(View.VISIBLE);
			secondIndicatorRightConnector.setVisibility(View.VISIBLE);
		}

		actionButton = rootView.findViewById(R.id.create_driver_action_btn);
		actionButton.setOnClickListener(this);
		profilePicContainer.setOnClickListener(this);
		// get last state of keyboard
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Works only while resumed and attached, because the global layout callback can
				// fire during teardown when the activity is gone.
				if (isResumed() && getActivity() != null) {
					try {
						Rect r = new Rect();
						rootView.getWindowVisibleDisplayFrame(r);
						int screenHeight = rootView.getRootView().getHeight();

						// r.bottom is the position above soft keypad or device button.
						// if keypad is shown, the r.bottom is smaller than that before.
						int keypadHeight = screenHeight - (r.bottom - r.top);

						// A gap over 300 pixels is treated as an open keyboard. For example, a
						// 2000 px root with a visible frame from 0 to 1200 gives 800, which hides
						// the picture to make room. A gap of 100 gives keyboard closed.
						if (keypadHeight > 300) {
							// keyboard is opened
							if (!keyboardShown) {
								keyboardShown = true;
								profilePicContainer.setVisibility(View.GONE);
							}
						} else {
							keyboardShown = false;
							profilePicContainer.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						FileLogger.error("CreateDriverEntryFragment", "Error in onGlobalLayout.", e);
					}
				}
			}
		});
		return rootView;
	}

	/**
	 * Order of guards: network first, then an upload still running, then a failed upload. A failed
	 * upload asks whether to reset and retry before submitting again.
	 */
	private void validateAndSave() {
		if (!NetworkUtils.isConnected()) {
			AppNavigator.getInstance().showError(R.string.no_network_msg, AppNavigator.DEFAULT_TITLE);
			return;
		}
		if (viewModel.isUploadInProgress()) {
			AppNavigator.getInstance()
					.showErrorDialog(R.string.edit_driver_error_upload_progress_title,
							R.string.edit_driver_error_upload_progress_msg);
			return;
		}

		if (viewModel.isUploadFailed()) {
			AppNavigator.getInstance().showConfirmDialog(R.string.edit_driver_error_upload_failed_title,
					R.string.edit_driver_error_upload_failed_msg, R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							//reset state so we can start upload again
							viewModel.resetUploadState();
							uploadPictureThenSubmit();
						}
					}, R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
			return;
		}
		uploadPictureThenSubmit();
	}

	/**
	 * Positional lookup like getAdditionalInfoFragment. Index 0 is always the basic page, so no
	 * flag check is needed.
	 */
	private CreateDriverBasicFragment getBasicFragment() {
		return ((CreateDriverBasicFragment) getChildFragmentManager().getFragments().get(0));
	}

	private CreateDriverWorkFragment getWorkFragment() {
		return ((CreateDriverWorkFragment) getChildFragmentManager().getFragments().get(1));
	}

	private void validateCurrentPage() {
		// Each press starts a fresh save attempt, so a tag re-fetch from an earlier attempt does
		// not count.
		tagsSynced = false;
		// Trimmed names are copied into the view model on every press, whatever the page, so the
		// full name is always built from the latest edits.
		viewModel.getDriver().setFirstName(firstNameEdit.getText().toString().trim());
		viewModel.getDriver().setLastName(lastNameEdit.getText().toString().trim());
		viewModel.getDriver().setFullName(
				viewModel.getDriver().getFirstName() + " " + viewModel.getDriver().getLastName());

		ArrayList<String> errors = new ArrayList<>();
		// Both inserts go to index 0, so when both names are blank the last-name message ends up
		// first, followed by the first-name message. Page errors are appended after them.
		if (AppUtils.isBlankString(viewModel.getDriver().getFirstName())) {
			errors.add(0, BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_first_name));
		}
		if (AppUtils.isBlankString(viewModel.getDriver().getLastName())) {
			errors.add(0, BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_last_name));
		}

		// Page 0 advances to page 1 when clean. Page 1 advances to page 2 only when additional
		// info is enabled, otherwise it saves. Any other page saves once the additional-info page
		// has stored its details. Any error opens a dialog listing every message.
		if (viewPager.getCurrentItem() == 0) {
			CreateDriverBasicFragment fragment = getBasicFragment();
			ArrayList<String> basicErrors = fragment.validateInputs();
			errors.addAll(basicErrors);
			if (errors.isEmpty()) {
				viewPager.setCurrentItem(1);
			} else {
				dialog = AdminViewUtils.buildErrorDialog(rootView.getContext(), errors);
			}
		} else if (viewPager.getCurrentItem() == 1) {
			CreateDriverWorkFragment fragment = getWorkFragment();
			ArrayList<String> workErrors = fragment.validateForm();
			errors.addAll(workErrors);
			if (errors.isEmpty()) {
				if (viewModel.isAdditionalInfo()) {
					viewPager.setCurrentItem(2);
				} else {
					sendAdditionalInfo = false;
					validateAndSave();
				}
			} else {
				dialog = AdminViewUtils.buildErrorDialog(rootView.getContext(), errors);
			}
		} else {
			CreateDriverAdditionalInfoFragment fragment = getAdditionalInfoFragment();
			if (null != fragment) {
				// saveDetails both writes the additional fields into the model and returns their
				// errors. If the page lookup returns null, nothing is added.
				ArrayList<String> additionalInfoError = fragment.saveDetails();
				errors.addAll(additionalInfoError);
			}
			if (errors.isEmpty()) {
				sendAdditionalInfo = false;
				validateAndSave();
			} else {
				dialog = AdminViewUtils.buildErrorDialog(rootView.getContext(), errors);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Layout listener is removed before the view goes away, because it holds rootView and the
		// picture container and would keep firing on a stale tree.
		if (rootView != null && layoutListener != null) {
			rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			layoutListener = null;
		}
		super.onDestroyView();
		// Any error or success dialog still open is dismissed with the view, so it does not
		// outlive its window.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with addListener in onResume, so onClass callbacks arrive only while the screen
		// is in front.
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// After the first resume, every return to the screen re-checks the create and view
		// settings via onClass.
		if (!firstResume) {
			onClass(null);
		}
		firstResume = false;
		CommunicationService.getInstance().addListener(this);
	}

	private void showFeatureDisabledError() {
		// Back handling is turned off while the dialog decides where to go, so the screen is not
		// left through the normal back path meanwhile.
		allowBack = false;
		AppNavigator.getInstance().showDialog(R.string.error, R.string.feature_disabled_error, R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						// The screen goes back to a screen it can fall back to when one is
						// open, else closes. Without view rights, that is the admin home.
						// Without create rights, it is the driver list or the admin home.
						if (!AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false)) {
							// Navigates back only when the admin home cannot be used as the
							// landing screen, either because admin features are off or because it
							// is not open.
							if (!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance()
									.isFragmentOpen(AdminHomeFragment.class.getName())) {
								AppNavigator.getInstance().navigateBack();
							}
						} else if (!AppSettings.getInstance().getBoolean("DRIVERS_CREATE", false)) {
							if (!AppNavigator.getInstance().isFragmentOpen(DriverListFragment.class.getName()) && (
									!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance()
											.isFragmentOpen(AdminHomeFragment.class.getName()))) {
								AppNavigator.getInstance().navigateBack();
							}
						}
					}
				});
	}

	private void submitDriver() {
		// Sends the whole driver in one task. The handler runs on reply: what equal to 1 is
		// success, and anything else is read as an error from msg.
		CommunicationService.getInstance()
				.enqueue(new DriverCreateFullCommTask(viewModel.getDriver(), sendAdditionalInfo, new CommunicationHandler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == 1) {
							// Tag cache for drivers is marked for resync whenever the saved driver
							// had tags, before the detach check, so the reset still happens if the
							// screen is gone.
							if (viewModel.getDriver().getUserTagsNames() != null && !viewModel.getDriver().getUserTagsNames().isEmpty()) {
								TagManager.getInstance().resetForSync(EntityType.DRIVER);
							}
							if (getActivity() == null || isDetached()) {
								return;
							}
							AppNavigator.getInstance().hideProgress();
							AppDialog.Builder builder = new AppDialog.Builder(getActivity());
							View mDialogView = LayoutInflater.from(getActivity())
									.inflate(R.layout.location_disclaimer_prompt, null);
							((AppCompatImageView) mDialogView.findViewById(R.id.ars_err_dialog_img)).setImageResource(
									R.drawable.ic_tick_large);
							TextView title = mDialogView.findViewById(R.id.ars_err_dialog_title);

							title.setText(R.string.create_driver_update_success_msg);
							builder.setView(mDialogView);
							builder.setCancelable(false);

							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									// Clearing the view model state first keeps a later visit from
									// seeing this driver. The fragment result tells the list
									// screen to reload.
									viewModel.clearState();
									Bundle result = new Bundle();
									result.putBoolean("isRefreshList", true);
									getParentFragmentManager().setFragmentResult("refreshListRequestKey", result);
									// Back to the driver list, which the result bundle asks to
									// refresh.
									if (!AppNavigator.getInstance().isFragmentOpen(DriverListFragment.class.getName())) {
										AppNavigator.getInstance().navigateBack();
									}
								}
							});

							dialog = builder.show();
						} else {
							if (getActivity() == null || isDetached()) {
								return;
							}

							// A 403 is reported as a disabled feature rather than as a generic
							// failure.
							if (CommunicationHandler.getErrorCode(msg) == 403) {
								AppNavigator.getInstance().hideProgress();
								showFeatureDisabledError();
								return;
							}
							// Matches one exact error code and message pair for a tag clash. The
							// first time, tags are re-fetched and the save retried once. After
							// that, the clashing tag names are shown.
							if (msg.obj instanceof CommunicationException && "AZU003".equals(
									((CommunicationException) msg.obj).errorCode) && "Tag already exists".equals(
									((CommunicationException) msg.obj).errorMessage) ) {
								if (tagsSynced) {
									AppNavigator.getInstance().hideProgress();
									if (viewModel.getDriver().getUserTagsNames() != null && !viewModel.getDriver().getUserTagsNames().isEmpty()){

										// Tag names are wrapped as an HTML bulleted list. For
										// example, tags A and B become
										// <ul><li>A</li><li>B</li></ul>, and PopupHelper turns
										// that into styled bullet text.
										StringBuilder sb = new StringBuilder();
										sb.append("<ul>");
										for (String tagName : (List<String>) viewModel.getDriver().getUserTagsNames()) {
											sb.append("<li>");
											sb.append(tagName);
											sb.append("</li>");
										}
										sb.append("</ul>");

										AppDialog.Builder builder = new AppDialog.Builder(getActivity());
										View mDialogView = LayoutInflater.from(getActivity())
												.inflate(R.layout.err_dialog_tag_exists, null);
										((TextView) mDialogView.findViewById(R.id.tag_err_header)).setText(
												R.string.tag_type_mismatch_driver_header);
										((TextView) mDialogView.findViewById(R.id.tag_err_footer)).setText(
												R.string.tag_type_mismatch_driver_footer);
										((TextView) mDialogView.findViewById(R.id.tag_err_list)).setText(
												PopupHelper.htmlToBulletedText(sb.toString(), Color.parseColor("#0C0C0C")));
										builder.setTitle(R.string.error);
										builder.setCancelable(false);
										builder.setPositiveButton(R.string.ok, null);
										builder.setView(mDialogView);
										builder.show();
									}else{
										// Without tag names to list, the server message is shown,
										// or the standard update error when that message is blank.
										String mError = CommunicationHandler.getErrorMessage(msg);
										if (AppUtils.isBlankString(mError)) {
											mError = BaseApplication.getAppContext().getString(R.string.edit_driver_update_error_msg);
										}
										AppNavigator.getInstance()
												.showErrorMessage(BaseApplication.getInstance().getString(R.string.error), mError);
									}
								} else {
									// Tag cache is reset before fetching so fetchTags reloads from
									// the server rather than reusing the stale list.
									TagManager.getInstance().resetForSync(EntityType.DRIVER);
									TagManager.getInstance().fetchTags(new CommunicationHandler() {
										@Override
										public void handleMessage(Message msg2) {
											//Method called at successful/ failure of fetch tags.
											if (msg2.what == 1) {
												//Revalidate tags and save data.
												tagsSynced = true;
												// Re-running validateForm on the work page lets it
												// check the driver's tags against the fresh list
												// before the second submit. Its returned errors are
												// not used here.
												getWorkFragment().validateForm();
												submitDriver();
											} else {
												AppNavigator.getInstance().hideProgress();
												String mError = CommunicationHandler.getErrorMessage(msg2);
												// Fetch error text is dropped when blank or when
												// splitting on dots gives more than three parts. For
												// example, "a.b.c.d" gives four parts. The original
												// save error is tried next, then the fixed create
												// message.
												if (AppUtils.isBlankString(mError) || mError.split("\\.").length > 3) {
													mError = CommunicationHandler.getErrorMessage(msg);
												}
												if (AppUtils.isBlankString(mError) || mError.split("\\.").length > 3) {
													mError = BaseApplication.getAppContext()
															.getString(R.string.create_driver_update_error_msg);
												}
												AppNavigator.getInstance().showErrorMessage(
														BaseApplication.getInstance().getString(R.string.error), mError);
											}
										}
									});
								}
							} else if (msg.obj instanceof CommunicationException && "1017".equals(
									((CommunicationException) msg.obj).errorCode) && "Additional fields not allowed".equals(
									((CommunicationException) msg.obj).errorMessage)) {
								// Server rejected the additional fields. If the user agrees,
								// progress is shown again and the same driver is re-sent with
								// sendAdditionalInfo set to true. Declining just leaves the form
								// open.
								AppNavigator.getInstance().hideProgress();
								AppNavigator.getInstance().showConfirmDialog(R.string.error,
										R.string.edit_driver_update_additional_info_error_msg, R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												dialogInterface.dismiss();
												AppNavigator.getInstance()
														.showProgress(R.string.edit_driver_update_progress_msg);
												sendAdditionalInfo = true;
												submitDriver();
											}
										}, R.string.no, null);
							} else {
								AppNavigator.getInstance().hideProgress();
								String mError = CommunicationHandler.getErrorMessage(msg);
								// Same message filter as the fetch failure: blank text, or text
								// with more than three dot-separated parts, is swapped for the
								// fixed create error string.
								if (AppUtils.isBlankString(mError) || mError.split("\\.").length > 3) {
									mError = BaseApplication.getAppContext().getString(R.string.create_driver_update_error_msg);
								}
								AppNavigator.getInstance()
										.showErrorMessage(BaseApplication.getInstance().getString(R.string.error), mError);
							}
						}
					}
				}));
	}

	private void uploadPictureThenSubmit() {
		// Selected groups are stored as one comma-and-space joined string. For example, ["A", "B"]
		// becomes "A, B", and an empty or null list stores null.
		List<String> selectedDoc = viewModel.getSelectedGroups();
		if (selectedDoc != null && selectedDoc.size() >0){
			viewModel.getDriver().setUserDocs(String.join(", ", selectedDoc));
		} else {
			viewModel.getDriver().setUserDocs(null);
		}


		AppNavigator.getInstance().showProgress(R.string.edit_driver_update_progress_msg);
		// No picture, or one already on the remote bucket, needs no upload, so the driver is
		// submitted at once under the progress shown above.
		if (AppUtils.isBlankString(driver.getProfilepicUrl()) || driver.getProfilepicUrl()
				.startsWith("https://example-bucket.s3.")) {
			//Don't upload new profile pic
			submitDriver();
			return;
		}

		String profilepicDownloadUrl = driver.getProfilepicUrl();

		new ProfilePicUploader()
				.uploadProfilePic("AZ", profilepicDownloadUrl, new ProfilePicUploader.UploadCallback2() {
					// A failed upload hides progress and offers to save without the new picture.
					// Choosing yes shows progress again and submits with the current picture URL.
					@Override
					public void onFailure(Exception e) {
						AppNavigator.getInstance().hideProgress();
						AppNavigator.getInstance()
								.showConfirmDialog(R.string.error, R.string.driver_edit_pic_upload_error_msg_proceed,
										R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												dialogInterface.dismiss();
												AppNavigator.getInstance()
														.showProgress(
																R.string.edit_driver_update_progress_msg);
												submitDriver();
											}
										}, R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
									}
								});
					}

					@Override
					public void onSuccess(@Nullable String location) {
						// When the current URL points at the bucket, the object key is the text
						// after the host marker. The offset 15 equals that marker's length, so the
						// key starts right after it. The old object is deleted before the URL is
						// replaced with the new location.
						if (!AppUtils.isBlankString(driver.getProfilepicUrl()) && driver.getProfilepicUrl()
								.startsWith("https://example-bucket.s3.")) {
							String key = driver.getProfilepicUrl().substring(
									driver.getProfilepicUrl().indexOf(".amazonaws.com/") + 15);
							new ProfilePicUploader().deleteOldProfilePic(key, null);
						}
						driver.setProfilepicUrl(location);
						submitDriver();
					}
				});
	}

	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.drivers);
	}

	/**
	 * Builds the pager for two or three pages depending on the additional-info flag.
	 */
	void setupViewPager(boolean isFirstResume) {
		viewPager = rootView.findViewById(R.id.create_driver_viewpager);
		// Offscreen limit covers every page, so all child fragments are created and kept. The
		// positional lookups by index and the entered field values depend on that.
		if (viewModel.isAdditionalInfo()) {
			viewPager.setOffscreenPageLimit(3);
		} else {
			viewPager.setOffscreenPageLimit(2);
		}
		// Swiping is disabled, so pages change only through validateCurrentPage and
		// onReturnedToForeground, which validate or step back.
		viewPager.setUserInputEnabled(false);
		viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
				AppNavigator.getInstance().dismissKeyboard();

			}

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				AppNavigator.getInstance().dismissKeyboard();
				// Action button reads Next on page 0, and on page 1 when a third step follows.
				// Otherwise it reads submit, because the next press saves.
				if (position == 0) {
					actionButton.setText(R.string.next);
				} else if (position == 1 && viewModel.isAdditionalInfo()) {
					actionButton.setText(R.string.next);
				} else {
					actionButton.setText(R.string.driver_create_submit_btn);
				}
				// Each position fully repaints all three indicators. Steps before the current one
				// get a check, the current one a ring, and later ones a disabled ring and color,
				// so moving back resets steps that are now ahead.
				if (position == 0) {
					firstIndicatorImage.setImageDrawable(null);
					firstIndicatorImage.setBackgroundResource(R.drawable.shape_ring_vehicle);
					firstIndicatorConnector.setBackgroundResource(R.color.text_color_disabled);
					firstIndicatorText.setTextColor(Color.parseColor("#468800"));
					secondIndicatorImage.setImageDrawable(null);
					secondIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_disabled);
					secondIndicatorLeftConnector.setBackgroundResource(R.color.text_color_disabled);
					secondIndicatorRightConnector.setBackgroundResource(R.color.text_color_disabled);
					secondIndicatorText.setTextColor(Color.parseColor("#D8D8D8"));
					thirdIndicatorImage.setImageDrawable(null);
					thirdIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_disabled);
					thirdIndicatorConnector.setBackgroundResource(R.color.text_color_disabled);
					thirdIndicatorText.setTextColor(Color.parseColor("#D8D8D8"));
				} else if (position == 1) {
					firstIndicatorImage.setImageResource(R.drawable.ic_check);
					firstIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_vehicle);
					firstIndicatorConnector.setBackgroundResource(R.color.vehicle_indicator_color);
					firstIndicatorText.setTextColor(Color.parseColor("#468800"));
					secondIndicatorImage.setImageDrawable(null);
					secondIndicatorImage.setBackgroundResource(R.drawable.shape_ring_vehicle);
					secondIndicatorLeftConnector.setBackgroundResource(R.color.vehicle_indicator_color);
					secondIndicatorRightConnector.setBackgroundResource(R.color.text_color_disabled);
					secondIndicatorText.setTextColor(Color.parseColor("#468800"));
					thirdIndicatorImage.setImageDrawable(null);
					thirdIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_disabled);
					thirdIndicatorConnector.setBackgroundResource(R.color.text_color_disabled);
					thirdIndicatorText.setTextColor(Color.parseColor("#D8D8D8"));
				} else if (position == 2) {
					firstIndicatorImage.setImageResource(R.drawable.ic_check);
					firstIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_vehicle);
					firstIndicatorConnector.setBackgroundResource(R.color.vehicle_indicator_color);
					firstIndicatorText.setTextColor(Color.parseColor("#468800"));
					secondIndicatorImage.setImageResource(R.drawable.ic_check);
					secondIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_vehicle);
					secondIndicatorLeftConnector.setBackgroundResource(R.color.vehicle_indicator_color);
					secondIndicatorRightConnector.setBackgroundResource(R.color.vehicle_indicator_color);
					secondIndicatorText.setTextColor(Color.parseColor("#468800"));
					thirdIndicatorImage.setImageDrawable(null);
					thirdIndicatorImage.setBackgroundResource(R.drawable.shape_ring_vehicle);
					thirdIndicatorConnector.setBackgroundResource(R.color.vehicle_indicator_color);
					thirdIndicatorText.setTextColor(Color.parseColor("#468800"));
				}
			}
		});
		// Adapter is attached after the page callback is registered, so the first page selection
		// also styles the button and indicators.
		viewPager.setAdapter(new CreateDriverPagerAdapter(this, viewModel.isAdditionalInfo()));
		// Only the first creation forces page 0. A recreated view keeps the pager's own position.
		if (isFirstResume) {
			viewPager.setCurrentItem(0);
		}
	}

	@Override
	public void onReturnedToForeground() {
		// Back on a later page steps to the previous page instead of leaving.
		if(viewPager.getCurrentItem() > 0) {
			int leftPage = viewPager.getCurrentItem() - 1;
			viewPager.setCurrentItem(leftPage);
		} else {
			// On page 0, the latest names are copied into the model and the basic page is
			// validated, so its inputs are written into the driver before the emptiness check.
			viewModel.getDriver().setFirstName(firstNameEdit.getText().toString().trim());
			viewModel.getDriver().setLastName(lastNameEdit.getText().toString().trim());
			getBasicFragment().validateInputs();
			// Leaves without asking only when every driver field is blank, null or empty. A phone
			// number equal to "+1-" also counts as empty. Any entered value leads to a discard
			// confirmation instead.
			if (AppUtils.isBlankString(firstNameEdit.getText().toString()) && AppUtils.isBlankString(
					lastNameEdit.getText().toString()) && AppUtils.isBlankString(driver.getProfilepicUrl()) && (
					AppUtils.isBlankString(driver.getPrimaryContactNumber()) || "+1-".equals(
							driver.getPrimaryContactNumber())) && AppUtils.isBlankString(driver.getEmployeeId()) &&
					AppUtils.isBlankString(driver.getLicenseNumber()) && driver.getLicenseIssuedDate() == null &&
					driver.getLicenseExpiry() == null && AppUtils.isBlankString(driver.getLicenseIssuedState()) &&
					driver.getServiceHour() == null && AppUtils.isBlankString(driver.getRoleId()) && AppUtils.isBlankString(
					driver.getVehicleId()) && AppUtils.isBlankString(driver.getTimeZone()) && AppUtils.isBlankString(
					driver.getUserName()) && AppUtils.isBlankString(driver.getEmail()) && AppUtils.isBlankString(
					driver.getPassword()) && AppUtils.isBlankString(driver.getPin()) && (driver.getUserTagsAssociated() == null || driver.getUserTagsAssociated().isEmpty()) && (
					driver.getUserTagsNames() == null || driver.getUserTagsNames().isEmpty()) && AppUtils.isBlankString(
					driver.getUserDocs()) && driver.getMedicalTestStatus() == null && AppUtils.isBlankString(
					driver.getStatus()) && AppUtils.isBlankString(driver.getBloodGroup()) &&
					AppUtils.isBlankString(driver.getBadgeNumber()) && driver.getTotalExperience() == null && AppUtils.isBlankString(
					driver.getSafetyTrainings()) && driver.getDateOfBirth() == null && driver.getJoinedDate() == null &&
					driver.getResignedDate() == null && driver.getBadgeValidityDate() == null &&
					driver.getAge() == null && driver.getPoliceVerifiedDate() == null && driver.getDdcDate() == null) {
				allowBack = false;
				if (!AppNavigator.getInstance().isFragmentOpen(DriverListFragment.class.getName())) {
					AppNavigator.getInstance().navigateBack();
				}
			} else {
				AppNavigator.getInstance()
						.showConfirmDialog(R.string.error, R.string.edit_vehicle_discard_changes, R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// Discarding deletes a picture already uploaded to the
										// bucket, using the same key extraction as after an
										// upload. Then the view model changes are dropped and the
										// screen leaves.
										if (!AppUtils.isBlankString(driver.getProfilepicUrl()) && driver.getProfilepicUrl().startsWith("https://example-bucket.s3.")) {
											String key = driver.getProfilepicUrl().substring(driver.getProfilepicUrl().indexOf(".amazonaws.com/") + 15);
											new ProfilePicUploader().deleteOldProfilePic(key, null);
										}
										allowBack = false;
										dialogInterface.dismiss();
										viewModel.discardChanges();
										if (!AppNavigator.getInstance().isFragmentOpen(DriverListFragment.class.getName())) {
											AppNavigator.getInstance().navigateBack();
										}
									}
								}, R.string.cancel, null);
			}
		}
	}

	@Override
	public boolean isFullScreen() {
		return allowBack;
	}
}
