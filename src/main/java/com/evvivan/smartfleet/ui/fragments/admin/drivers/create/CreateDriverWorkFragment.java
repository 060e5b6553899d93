/*
 * Collects the work details for a new driver. These are role, vehicle, timezone, an optional
 * username, email, a password or PIN with live validation, tags, and PDF attachments. Every value
 * lands in the UserInfo of a DriverViewModel shared through the parent fragment: picker callbacks
 * write role, vehicle and timezone at once, and validateForm writes the rest while returning error
 * messages. Document rows are rebuilt from the view model's URL list, and upload events reach each
 * row through a map keyed by upload id. onCreate needs a parent fragment and must run before
 * onCreateView, which calls setupListeners and then initViews.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.create;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;
import app.attachment.DocumentSender;
import app.attachment.Sender;
import app.dataprovider.VehicleListProvider;
import database.DatabaseManager;
import app.ui.filter.AutoCompleteAssetAdapter;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserRoleLiteCommTask;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.dbobjects.Tag;
import com.evvivan.smartfleet.dbobjects.TimeZoneInfo;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.fragments.admin.RolesBottomSheetDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.TimezonesBottomSheetDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.assets.create.IgnoreCasePredicate;
import com.evvivan.smartfleet.ui.fragments.admin.assets.create.CreateAssetDeviceFragment.TagNameMapper;
import com.evvivan.smartfleet.ui.fragments.admin.common.FleetCredentialsValidator;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.BaseDriverViewModel;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.DocAttachmentView;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.DriverDocUploadService;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.EntityType;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.LoginMethod;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.VehicleType;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.Chip;

import java.util.stream.Collectors;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import viewmodel.DriverViewModel;

public class CreateDriverWorkFragment extends FleetBaseFragment implements View.OnClickListener {

	/**
	 * The role, vehicle or timezone bottom sheet opened last; refreshPermissionFlags may dismiss
	 * it and onPause dismisses and clears it.
	 */
	private BottomSheetPicker activePicker;

	/**
	 * Snapshots of the ROLES_VIEW and VEHICLES_VIEW settings, compared with the live values in
	 * refreshPermissionFlags to tell whether an open picker's permission changed.
	 */
	private boolean rolesViewFlag;
	private boolean vehiclesViewFlag;

	private TextView roleText;
	private TextView vehicleText;
	private TextView timezoneText;

	// bottom fill
	private EditText usernameInput;
	private TextView usernameErrorText;
	private EditText emailInput;
	private EditText passwordInput;
	private TextView passwordErrorText;
	private EditText confirmPasswordInput;
	private TextView confirmPasswordErrorText;

	private AppCompatAutoCompleteTextView tagsEdit;

	/**
	 * Read from UserManager in onCreate; EMAIL and PIN choose the input setup and validator calls,
	 * and any other value hides the password container and skips credential checks in
	 * validateForm.
	 */
	private LoginMethod credentialType;

	/**
	 * Created lazily on the first opening of each picker and reused afterwards, with their
	 * selected input refreshed on every opening.
	 */
	private RolesBottomSheetDataProvider roleSelection;
	private TimezonesBottomSheetDataProvider timezoneSelection;
	private VehicleListProvider vehicleSelection;
	private FleetCredentialsValidator credentialsValidator;

	private TextView tagLabel;
	private View tagsContainer;
	private FlexboxLayout tagsLayout;

	private LinearLayout documentsContainer;
	private ScrollView scrollView;

	private BottomSheetPicker tagPicker;
	/**
	 * Working list of tag name strings; onCreateView merges both UserInfo tag lists into it and
	 * validateForm splits it back into existing and new names.
	 */
	private List selectedTags;

	/**
	 * Scoped to the parent fragment, so this step reads and writes the same UserInfo and upload
	 * state as anything else using that parent's DriverViewModel.
	 */
	private DriverViewModel viewModel;

	private DocAttachmentView.DocAttachmentListener documentListener;
	/**
	 * Upload id to DocAttachmentView, so observeDocumentUploads can route progress to the right
	 * row; created lazily and cleared whenever the rows are rebuilt.
	 */
	private HashMap uploadViewsById;

	/**
	 * Built once in setupListeners and shared by every editable chip.
	 */
	private View.OnClickListener tagRemoveListener;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment; it
	 * only schedules the delayed scrolls to the bottom.
	 */
	private final Handler handler = new Handler();

	/**
	 * Adds one attachment row for docKey, looking up its transfer observer and file in the view
	 * model by the key path. With no observer the row is skipped, so the container can hold fewer
	 * rows than keys. The shown serial is 1-based, and the view is registered under the observer's
	 * id. State precedence: uploaded keys first, then pending keys resolved by live TransferState,
	 * then failed keys. A pending key in any other state keeps the view's default look.
	 */
	private void addDocumentRow(int serialNo, String docKey) {
		String keyPath = DriverDocUploadService.getInstance().buildKeyPath(docKey);
		TransferObserver transferObserver = viewModel.getTransferObservers().get(keyPath);
		if (transferObserver == null) {
			FileLogger.debug("CreateDriverWorkFragment",
					"addNewDocRow unexepected state where transferObserver is null");
			return;
		}

		TransferState state = transferObserver.getState();
		File file = viewModel.getUploadFiles().get(keyPath);

		DocAttachmentView addDocumentView = new DocAttachmentView(getContext(), serialNo + 1, docKey, file, documentListener);
		addDocumentView.setEditingEnabled(true);
		documentsContainer.addView(addDocumentView);
		if (uploadViewsById == null) {
			uploadViewsById = new HashMap();
		}

		// Registering by transfer id lets later upload events find this row.
		uploadViewsById.put(transferObserver.getId(), addDocumentView);

		// set view state
		if ((viewModel.getUploadedKeys() != null) && viewModel.getUploadedKeys().contains(keyPath)) {
			addDocumentView.setUploadSuccess();
		} else if ((viewModel.getPendingKeys() != null) && viewModel.getPendingKeys().contains(keyPath)) {
			if (state == TransferState.COMPLETED) {
				addDocumentView.setUploadSuccess();
			} else if ((state == TransferState.CANCELED) || (state == TransferState.FAILED)) {
				addDocumentView.setUploadFailed();
				// Multiplying before dividing keeps the percentage from truncating: 250 of 1000
				// bytes gives 250*100/1000 = 25, while dividing first would give 0.
				addDocumentView.setProgress((int) (transferObserver.getBytesTransferred() * 100 / transferObserver.getBytesTotal()));
			} else if (state == TransferState.IN_PROGRESS) {
				addDocumentView.setUploadingStarted();
				addDocumentView.setProgress((int) (transferObserver.getBytesTransferred() * 100 / transferObserver.getBytesTotal()));
			}
		} else if ((viewModel.getFailedKeys() != null) && viewModel.getFailedKeys().contains(keyPath)) {
			addDocumentView.setUploadFailed();
			addDocumentView.setProgress((int) (transferObserver.getBytesTransferred() * 100 / transferObserver.getBytesTotal()));
		}
	}

	/**
	 * Rebuilds every attachment row from docKeys, clearing the container and the id map first so
	 * old rows cannot receive events for reused ids. Null or empty input just leaves the list
	 * empty.
	 */
	private void createDocumentViews(List<String> docKeys) {

		FileLogger.debug("CreateDriverWorkFragment", "createDocumentView entered");

		documentsContainer.removeAllViews();
		if (uploadViewsById != null) {
			uploadViewsById.clear();
		}

		if ((docKeys != null) && !docKeys.isEmpty()) {
			for (int i = 0; i < docKeys.size(); i++) {
				addDocumentRow(i, docKeys.get(i));
				final int index = i;
				// One delayed task is posted per key, but only the task for the last index
				// scrolls. The 100 ms delay lets the new rows be laid out before scrolling to the
				// bottom.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (index == (docKeys.size() - 1)) {
							scrollView.fullScroll(View.FOCUS_DOWN);
						}
					}
				}, 100);
			}
		}

		FileLogger.debug("CreateDriverWorkFragment", "createDocumentView finished");
	}

	/**
	 * Redraws every chip from items, clearing the layout first, so null or empty input leaves no
	 * chips. Blank names are skipped. A null removeListener gives disabled chips without a close
	 * icon. Each chip is inflated against tagsLayout for its layout params but attached only by
	 * the addView below.
	 */
	private void showTagChips(List items, View.OnClickListener removeListener) {
		tagsLayout.removeAllViews();
		if ((items == null) || items.isEmpty()) {
			return;
		}
		for (Object item : items) {
			String tagName = (String) item;
			if (AppUtils.isBlankString(tagName)) {
				continue;
			}

			Chip chip = (Chip) LayoutInflater.from(tagsLayout.getContext())
					.inflate(R.layout.chip_email_reminder, tagsLayout, false);
			chip.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
			chip.setTextColor(Color.parseColor("#47586D"));
			chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			chip.setText(tagName);
			if (removeListener != null) {
				chip.setEnabled(true);
				chip.setCloseIconVisible(true);
				chip.setOnCloseIconClickListener(removeListener);
			} else {
				chip.setEnabled(false);
				chip.setCloseIconVisible(false);
			}

			tagsLayout.addView(chip);
		}
	}

	/**
	 * Dismisses an open role or vehicle picker when its view permission changed since the last
	 * snapshot, then takes a new snapshot. A timezone picker is never dismissed here, because its
	 * item class matches neither branch.
	 */
	private void refreshPermissionFlags() {
		if ((activePicker != null) && activePicker.isShowing()) {
			if (FleetUserRoleLiteCommTask.Role.class.equals(activePicker.getItemClass())) {
				if (rolesViewFlag != AppSettings.getInstance().getBoolean("ROLES_VIEW", false)) {
					activePicker.dismiss();
				}
			} else if (VehicleRecord.class.equals(activePicker.getItemClass())) {
				if (vehiclesViewFlag != AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {
					activePicker.dismiss();
				}
			}
		}

		rolesViewFlag = AppSettings.getInstance().getBoolean("ROLES_VIEW", false);
		vehiclesViewFlag = AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false);
	}

	/**
	 * Attaches the tag, document and credential listeners to the freshly inflated views. The
	 * username listeners exist only when display.username is on, and the password watcher depends
	 * on credentialType. Focus listeners show a field's error while it has focus and hide it on
	 * blur.
	 */
	private void setupListeners() {

		if (tagRemoveListener == null) {
			tagRemoveListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppNavigator.getInstance().hideKeyboard();

					// The chip's text is the tag name set in showTagChips, so removing by text
					// drops the matching entry; List.remove(Object) removes only the first equal
					// string.
					Chip chip = (Chip) v;
					String tagName = chip.getText().toString();
					selectedTags.remove(tagName);

					tagsLayout.removeView(v);
				}
			};
		}

		showTagChips(selectedTags, tagRemoveListener);

		if (documentListener == null) {
			documentListener = new DocAttachmentView.DocAttachmentListener() {
				@Override
				public void onDelete(DocAttachmentView view) {
					// The view model drops the document, then the row is removed and the rows
					// after it are renumbered. Deleting serial 2 of 4 (index 1) moves the former
					// rows 3 and 4 to indexes 1 and 2, which become serials 2 and 3.
					viewModel.removeDocument(view.getDocKey(), view.getUrl());
					int deletedViewIndex = documentsContainer.indexOfChild(view);
					documentsContainer.removeViewAt(deletedViewIndex);
					// update serial No of rest of views
					for (int i = deletedViewIndex; i < documentsContainer.getChildCount(); i++) {
						DocAttachmentView innerView = (DocAttachmentView) documentsContainer.getChildAt(i);
						innerView.setSerialNo(i + 1);
					}
				}

				@Override
				public void onOpen(String url) {
				}

				@Override
				public void onRetry(DocAttachmentView view) {
					// The old id mapping is dropped because the retry gets a new upload id. The
					// view model receives the zero-based index serialNo - 1, and its 999 event
					// then replaces this row at that index.
					uploadViewsById.remove(view.getUploadId());
					viewModel.retryUpload(view.getFileToUpload(), view.getSerialNo() - 1, view.getDocKey(), view.getUrl());
				}
			};
		}

		if (AppSettings.getInstance().getBoolean("display.username", false)) {
			usernameInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// The validator writes its message into usernameErrorText, and the text is
					// shown even when the message is empty.
					credentialsValidator.validateUsername(s.toString(), usernameErrorText);
					usernameErrorText.setVisibility(View.VISIBLE);
				}
			});

			usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						usernameErrorText.setVisibility(View.GONE);
					} else {
						credentialsValidator.validateUsername(usernameInput.getText().toString(),
								usernameErrorText);
						usernameErrorText.setVisibility(View.VISIBLE);
						// scrollToDescendant exists from API 29. Older versions use the error
						// text's on-screen Y position as the scroll offset.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							scrollView.scrollToDescendant(usernameErrorText);
						} else {
							int[] location = new int[2];
							usernameErrorText.getLocationOnScreen(location);
							scrollView.scrollTo(0, location[1]);
						}
					}
				}
			});
		}

		if (credentialType == LoginMethod.EMAIL) {
			// EMAIL mode validates on each edit and hides the error when the validator leaves it
			// blank. The confirmation is rechecked only when something has already been typed
			// there.
			passwordInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					credentialsValidator.validatePassword(s.toString(), passwordErrorText);
					passwordErrorText.setVisibility(View.VISIBLE);
					if (AppUtils.isBlankString(passwordErrorText.getText().toString())) {
						passwordErrorText.setVisibility(View.GONE);
					}
					if (!AppUtils.isBlankString(confirmPasswordInput.getText().toString())) {
						credentialsValidator.checkConfirmPassword(passwordInput.getText().toString(),
								confirmPasswordInput.getText().toString(), confirmPasswordErrorText);
					}
				}
			});
		} else if (credentialType == LoginMethod.PIN) {
			// PIN mode validates only non-blank input and leaves the error's visibility to the
			// focus listener.
			passwordInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (!AppUtils.isBlankString(s.toString())) {
						credentialsValidator.validatePin(s.toString(), passwordErrorText);
					}
					if (!AppUtils.isBlankString(confirmPasswordInput.getText().toString())) {
						credentialsValidator.checkConfirmPin(passwordInput.getText().toString(),
								confirmPasswordInput.getText().toString(), confirmPasswordErrorText);
					}
				}
			});
		}
		// Works for both login methods: on focus it validates with the matching validator, shows
		// only a non-blank error and scrolls to it; on blur it hides the error.
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					passwordErrorText.setVisibility(View.GONE);
				} else {
					if (credentialType == LoginMethod.EMAIL) {
						credentialsValidator.validatePassword(passwordInput.getText().toString(),
								passwordErrorText);
					} else if (credentialType == LoginMethod.PIN) {
						credentialsValidator.validatePin(passwordInput.getText().toString(),
								passwordErrorText);
					}
					passwordErrorText.setVisibility(View.VISIBLE);

					if (AppUtils.isBlankString(passwordErrorText.getText().toString())) {
						passwordErrorText.setVisibility(View.GONE);
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						scrollView.scrollToDescendant(passwordErrorText);
					} else {
						int[] location = new int[2];
						passwordErrorText.getLocationOnScreen(location);
						scrollView.scrollTo(0, location[1]);
					}
				}
			}
		});

		// Rechecks the match on every edit of the confirmation, using the validator that matches
		// credentialType; any other login method does nothing.
		confirmPasswordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (credentialType == LoginMethod.EMAIL) {
					credentialsValidator.checkConfirmPassword(passwordInput.getText().toString(),
							s.toString(), confirmPasswordErrorText);
				} else if (credentialType == LoginMethod.PIN) {
					credentialsValidator.checkConfirmPin(passwordInput.getText().toString(),
							s.toString(), confirmPasswordErrorText);
				}
			}
		});

		// Unlike the password field, focus gain here does not change the error's visibility; the
		// validator call is left to set the text, and blur hides it.
		confirmPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (credentialType == LoginMethod.EMAIL) {
						credentialsValidator.checkConfirmPassword(passwordInput.getText().toString(),
								confirmPasswordInput.getText().toString(), confirmPasswordErrorText);
					} else if (credentialType == LoginMethod.PIN) {
						credentialsValidator.checkConfirmPin(passwordInput.getText().toString(),
								confirmPasswordInput.getText().toString(), confirmPasswordErrorText);
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						scrollView.scrollToDescendant(confirmPasswordErrorText);
					} else {
						int[] location = new int[2];
						confirmPasswordErrorText.getLocationOnScreen(location);
						scrollView.scrollTo(0, location[1]);
					}
				} else {
					confirmPasswordErrorText.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Opens the system document picker limited to openable, local PDF files. The result returns to
	 * onActivityResult under request code 3001.
	 */
	private void openDocumentPicker() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		intent.setType("application/pdf");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf"});
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, 3001);
	}

	private void observeDocumentUploads() {
		// Registered in onCreate with this fragment as lifecycle owner. Status 999 announces a
		// started upload and carries the file and an index; every other status is compared with
		// TransferState ordinals and routed by upload id.
		viewModel.observeUploadEvents(this, new Observer<BaseDriverViewModel.UploadEvent>() {
			@Override
			public void onChanged(BaseDriverViewModel.UploadEvent uploadEvent) {
				FileLogger.debug("CreateDriverWorkFragment", "onChanged " + uploadEvent.status);
				Bundle data = uploadEvent.extras;
				int uploadId = data.getInt("id");
				String docKey = data.getString("docKey");
				FileLogger.debug("CreateDriverWorkFragment", "onChanged docKey " + docKey);
				if (uploadEvent.status == 999) {
					File file = (File) data.getSerializable("file");
					final int index = data.getInt("index");
					// if index is negative remove loading views and recreate all views from viewmodel lists
					if (index < 0) {
						createDocumentViews(viewModel.getDocumentUrls());
					} else {
						// show pending state
						final DocAttachmentView dav = new DocAttachmentView(getContext(), index + 1,
								DriverDocUploadService.getInstance().getBaseUrl() + "/" + docKey, file,
								documentListener);
						dav.setEditingEnabled(true);
						dav.setUploadingStarted();
						dav.setUploadId(uploadId);
						// Posted to the container's queue so the swap runs after this callback. It
						// replaces the row already at index, such as a retried one, with the
						// pending view.
						documentsContainer.post(new Runnable() {
							@Override
							public void run() {
								documentsContainer.removeViewAt(index);
								documentsContainer.addView(dav, index);
							}
						});

						if (uploadViewsById == null) {
							uploadViewsById = new HashMap();
						}
						// Registered right away, before the posted swap runs, so progress events
						// that arrive first still find the new view.
						uploadViewsById.put(uploadId, dav);
					}
				} else {
					// Events for ids with no registered view, such as ids dropped by a retry or a
					// rebuild, are ignored. The map must already exist, created by addDocumentRow
					// or by a 999 event.
					DocAttachmentView view = (DocAttachmentView) uploadViewsById.get(uploadId);
					if (view == null) {
						return;
					}

					if (uploadEvent.status == TransferState.COMPLETED.ordinal()) {
						view.setUploadSuccess();
					} else if (uploadEvent.status == TransferState.IN_PROGRESS.ordinal()) {
						view.setProgress(data.getInt("percent"));
					} else if ((uploadEvent.status == TransferState.CANCELED.ordinal()) || (uploadEvent.status == TransferState.FAILED.ordinal())) {
						view.setUploadFailed();
					}
				}
			}
		});
	}

	@Override
	public void initViews() {
		// Shows the tag section only when TAGS_TAGS and TAGS_DRIVER are on together with
		// TAGS_DRIVER_ASSIGN or TAGS_DRIVER_CREATE_DRIVER_TAG. With assign-only rights the field
		// is not typable, and a tap forwards to tagsLayout, whose click onClick maps to
		// showTagPicker. With create rights, typing and IME Done add a tag after validation, and
		// an autocomplete adapter suggests active driver tags. Otherwise every tag is cleared from
		// both the list and UserInfo.
		refreshPermissionFlags();
		tagsEdit.dismissDropDown();
		if (AppSettings.getInstance().getBoolean("TAGS_TAGS", false) && AppSettings.getInstance().getBoolean(
				"TAGS_DRIVER", false) && (AppSettings.getInstance().getBoolean("TAGS_DRIVER_ASSIGN", false) || AppSettings.getInstance().getBoolean("TAGS_DRIVER_CREATE_DRIVER_TAG", false))) {
			tagLabel.setVisibility(View.VISIBLE);
			tagsContainer.setVisibility(View.VISIBLE);

			if (!AppSettings.getInstance().getBoolean("TAGS_DRIVER_CREATE_DRIVER_TAG", false)) {
				tagsEdit.setFocusableInTouchMode(false);
				tagsEdit.setFocusable(false);
				tagsEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppNavigator.getInstance().hideKeyboard();
						tagsLayout.performClick();
					}
				});
			} else {
				tagsEdit.setFocusableInTouchMode(true);
				tagsEdit.setFocusable(true);
				tagsEdit.setClickable(true);
				tagsEdit.setOnClickListener(null);
				tagsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							AppNavigator.getInstance().hideKeyboard();
							// The limit counts chips already shown plus the new one; with the
							// default of 5 and five chips, 6 > 5 rejects the input.
							if (tagsLayout.getChildCount() + 1 > AppSettings.getInstance().getInt(
									"tags.allowed.per.object", 5)) {
								tagsEdit.setText(null);
								tagsEdit.dismissDropDown();
								AppNavigator.getInstance().hideKeyboard();

								Context context = BaseApplication.getAppContext();
								AppNavigator.getInstance().showAlert(context.getString(R.string.error), String.format(Locale.US,
										context.getString(R.string.trips_tag_max_limit),
										AppSettings.getInstance().getInt("tags.allowed.per.object", 5)));

								return true;
							}
							// The LengthFilter set in onCreateView already caps input at 20
							// characters, so the max-length check below only catches names at that
							// cap. After trimming, a name must be 3 to 20 characters long.
							final String tagName = tagsEdit.getText().toString().trim();
							if (AppUtils.isBlankString(tagName)) {
								return true;
							}

							if (tagName.length() < 3) {
								AppNavigator.getInstance().showAlertById(R.string.error, R.string.tag_name_min_length_err);
								return true;
							}

							if (tagName.length() > 20) {
								AppNavigator.getInstance().showAlertById(R.string.error, R.string.tag_name_max_length_err);
								return true;
							}

							// The first character must be an ASCII letter, or a digit as accepted
							// by TextUtils.isDigitsOnly, which uses Character.isDigit.
							if (!(((tagName.charAt(0) >= 'A') && (tagName.charAt(0) <= 'Z')) || ((tagName.charAt(
									0) >= 'a') && (tagName.charAt(0) <= 'z')) || TextUtils.isDigitsOnly(tagName.charAt(
									0) + ""))) {
								AppNavigator.getInstance().showAlertById(R.string.error, R.string.tag_name_char_error);
								return true;
							}

							// A name already selected, in any letter case, is dropped silently
							// while the field keeps its text.
							if (selectedTags.stream().anyMatch(new IgnoreCasePredicate(tagName))) {
								return true;
							}

							// quotes doubled so the name stays a literal inside the queries
							String escapedTagName = tagName.replace("'", "''");

							// check if deleted tag already exists
							if (DatabaseManager.getInstance().count(Tag.class, "IS_ACTIVE= 0 AND NAME = '" + escapedTagName + "' COLLATE NOCASE") > 0) {
								AppNavigator.getInstance().showAlertById(R.string.error, R.string.tag_name_inactive_error);
								return true;
							}

							// check if same tag exists for same type
							ArrayList<Tag> sameTypeTagList = DatabaseManager.getInstance().query(Tag.class, "TYPE='" + EntityType.DRIVER.getTypeKey() + "' AND NAME = '" + escapedTagName + "' COLLATE NOCASE");

							// check no other tag exists for other type
							int otherTypeTagCount = DatabaseManager.getInstance().count(Tag.class, "TYPE!='" + EntityType.DRIVER.getTypeKey() + "'AND NAME = '" + escapedTagName + "' COLLATE NOCASE");
							// A name used only by another entity type is rejected: "Dock" existing
							// only as an asset tag fails, while "Dock" also existing as a driver
							// tag passes and reuses that driver tag.
							if ((otherTypeTagCount > 0) && sameTypeTagList.isEmpty()) {
								AppNavigator.getInstance().showAlertById(R.string.error, R.string.tag_name_type_error_driver);
								return true;
							}

							String typedTag = tagName;
							if ((sameTypeTagList != null) && !sameTypeTagList.isEmpty()) {
								// update tag name to correct case
								typedTag = sameTypeTagList.get(0).getName();
							}

							tagsEdit.setText(null);
							tagsEdit.dismissDropDown();

							AppNavigator.getInstance().hideKeyboard();
							// add tag to list
							selectedTags.add(typedTag);
							showTagChips(selectedTags, tagRemoveListener);

							return true;
						}
						return false;
					}
				});

				// Suggestions come from active driver tags, with the current selection passed in
				// as items to exclude.
				String filter = "TYPE='" + EntityType.DRIVER.getTypeKey() + "' AND IS_ACTIVE=1";
				final AutoCompleteAssetAdapter adapter = new AutoCompleteAssetAdapter(tagsEdit, filter, selectedTags);
				tagsEdit.setAdapter(adapter);
				tagsEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View v, int position, long id) {
						AppNavigator.getInstance().hideKeyboard();
						Object selectedItem = parent.getItemAtPosition(position);
						tagsEdit.setText(null);
						tagsEdit.dismissDropDown();

						// The field is cleared before the limit check, so a rejected pick still
						// empties the input.
						if (tagsLayout.getChildCount() + 1 > AppSettings.getInstance().getInt(
								"tags.allowed.per.object", 5)) {
							Context context = BaseApplication.getAppContext();
							AppNavigator.getInstance().showAlert(context.getString(R.string.error), String.format(Locale.US,
									context.getString(R.string.trips_tag_max_limit),
									AppSettings.getInstance().getInt("tags.allowed.per.object", 5)));
							return;
						}
						if (selectedTags == null) {
							selectedTags = new ArrayList<>();
						}

						// Only Tag objects not already selected are added. The adapter then
						// excludes everything selected, so the pick leaves the suggestions.
						if (selectedItem instanceof Tag && selectedTags.stream()
								.noneMatch(new IgnoreCasePredicate(((Tag) selectedItem).getName()))) {
							selectedTags.add(((Tag) selectedItem).getName());
						}

						adapter.setExcludedItems(selectedTags);

						showTagChips(selectedTags, tagRemoveListener);
					}
				});
			}
		} else {
			// Tagging is off, so the tag list and both UserInfo tag lists are emptied, keeping
			// validateForm from submitting any tags, and an open tag picker is closed.
			selectedTags.clear();
			viewModel.getUserInfo().setUserTagsAssociated(null);
			viewModel.getUserInfo().setUserTagsNames(null);
			if (tagPicker != null) {
				tagPicker.dismiss();
				tagPicker = null;
			}
			tagLabel.setVisibility(View.GONE);
			tagsContainer.setVisibility(View.GONE);
			showTagChips(null, null);
		}

		// Attachment rows are rebuilt on every initViews call, which also attaches
		// documentListener to each row.
		createDocumentViews(viewModel.getDocumentUrls());
	}

	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.drivers);
	}

	@Override
	public String getScreenName() {
		// Fixed identifier of this screen, used alongside getModuleName.
		return "CreateDriverWorkFragment";
	}

	@Override
	public String getModuleName() {
		return "Admin";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		FileLogger.debug("CreateDriverWorkFragment", "onActivityResult requestCode " + requestCode);
		// Only the document picker's request code 3001 is handled; other results are ignored.
		if (requestCode == 3001) {

			// Scrolls to the bottom after one second whether or not a file was chosen, so the
			// attachment list stays in view.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			}, 1000);

			if (resultCode == Activity.RESULT_OK) {
				FileLogger.debug("CreateDriverWorkFragment", "Result ok");
				// A missing intent or a detached fragment ends handling silently, while a missing
				// URI or MIME type shows an error alert.
				if ((data == null) || (getContext() == null)) {
					return;
				}

				Uri uri = data.getData();
				if (uri == null) {
					AppNavigator.getInstance().showAlert(getContext().getString(R.string.error),
							getContext().getString(R.string.attachment_unknown_mimetype));
					return;
				}

				// The type comes from the content resolver, not the intent; an empty result means
				// the provider could not report one.
				String mimeType = getContext().getContentResolver().getType(data.getData());
				if (TextUtils.isEmpty(mimeType)) {
					AppNavigator.getInstance().showAlert(getContext().getString(R.string.error),
							getContext().getString(R.string.attachment_unknown_mimetype));
					return;
				}

				// This limit goes both to DocumentSender and into the size-exceeded message, so
				// the two always show the same number.
				int maxFileSize = 5;
				DocumentSender.sendDocumentFromUri(getContext(), data.getData(), mimeType, maxFileSize,
						new Sender.SenderCallback() {
							@Override
							public void onError(int errorCode, Uri origUri, File file) {

								if (getContext() == null) {
									return;
								}

								// Error code 1 gets the size message and code 2 the read-error
								// message; any other code is ignored without an alert.
								switch (errorCode) {
									case 1: {
										AppNavigator.getInstance().showAlert(
												BaseApplication.getAppContext().getString(
														R.string.edit_driver_attachments_file_size_exceed_title),
												String.format(
														BaseApplication.getAppContext().getString(
																R.string.edit_driver_attachments_file_size_exceed_msg),
														maxFileSize));
										break;
									}

									case 2: {
										AppNavigator.getInstance().showAlertById(R.string.error,
												R.string.edit_driver_attachments_file_read_error);
										break;
									}
								}
							}

							@Override
							public void onReady(Uri origUri, File file, String mimeType, String fileName) {
								// Index -1 makes the resulting 999 event rebuild every row instead
								// of replacing one.
								viewModel.uploadFile(file, -1);
							}
						});
			} else {
				FileLogger.debug("CreateDriverWorkFragment", "Result cancelled");
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id. R.id.create_driver_work_tags is tagsLayout, so tapping the chip
		// area opens the multi-select tag picker.
		if (v.getId() == R.id.create_driver_work_role) {
			showRolePicker(v.getContext());
		} else if (v.getId() == R.id.create_driver_work_vehicle) {
			showVehiclePicker(v.getContext());
		} else if (v.getId() == R.id.create_driver_work_timezone) {
			showTimezonePicker(v.getContext());
		} else if (v.getId() == R.id.create_driver_work_tags) {
			showTagPicker(v.getContext());
		} else if (v.getId() == R.id.create_driver_work_documents_choose) {
			// Before API 29 reading the chosen file needs READ_EXTERNAL_STORAGE; the request uses
			// code 301, handled in onRequestPermissionsResult, which opens the picker once access
			// is granted.
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && !PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 301);
			} else {
				openDocumentPicker();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a parent fragment, viewModel, selectedTags and credentialType stay unset, and
		// onCreateView and the other handlers depend on all three.
		if (getParentFragment() == null) {
			return;
		}

		rolesViewFlag = AppSettings.getInstance().getBoolean("ROLES_VIEW", false);
		vehiclesViewFlag = AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false);

		viewModel = new ViewModelProvider(getParentFragment()).get(DriverViewModel.class);
		credentialsValidator = new FleetCredentialsValidator();
		selectedTags = new ArrayList<>();

		credentialType = UserManager.getLoginMethod(LoginMethod.UNKNOWN);
		// Observing in onCreate ties the observer to the fragment's own lifecycle, not the view's,
		// so it is registered once per fragment instance.
		observeDocumentUploads();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Finds the views, fills them from the shared UserInfo, and configures the credential
		// inputs for credentialType before wiring the listeners.
		View rootView = inflater.inflate(R.layout.fragment_create_driver_work, container, false);

		scrollView = rootView.findViewById(R.id.create_driver_work_scroll_view);

		// top fill
		roleText = rootView.findViewById(R.id.create_driver_work_role);
		roleText.setOnClickListener(this);

		vehicleText = rootView.findViewById(R.id.create_driver_work_vehicle);
		vehicleText.setOnClickListener(this);

		timezoneText = rootView.findViewById(R.id.create_driver_work_timezone);
		timezoneText.setOnClickListener(this);

		// bottom fill
		final TextView usernameLabel = rootView.findViewById(R.id.create_driver_work_username_label);
		usernameInput = rootView.findViewById(R.id.create_driver_work_username);
		usernameErrorText = rootView.findViewById(R.id.create_driver_work_username_error_text);
		emailInput = rootView.findViewById(R.id.create_driver_work_email);

		View passwordContainer = rootView.findViewById(R.id.create_driver_password_container);
		final TextView passwordLabel = rootView.findViewById(R.id.create_driver_work_password_label);
		passwordInput = rootView.findViewById(R.id.create_driver_work_password);
		passwordErrorText = rootView.findViewById(R.id.create_driver_work_password_error_text);
		final TextView confirmPasswordLabel = rootView.findViewById(R.id.create_driver_work_confirm_password_label);
		confirmPasswordInput = rootView.findViewById(R.id.create_driver_work_confirm_password);
		confirmPasswordErrorText = rootView.findViewById(
				R.id.create_driver_work_confirm_password_error_text);

		tagLabel = rootView.findViewById(R.id.create_driver_work_tag_label);
		tagsContainer = rootView.findViewById(R.id.create_driver_work_tags_container);
		tagsLayout = rootView.findViewById(R.id.create_driver_work_tags);

		tagsEdit = rootView.findViewById(R.id.create_driver_work_tags_edit);
		tagsEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

		tagsLayout.setOnClickListener(this);

		TextView documentChooser = rootView.findViewById(R.id.create_driver_work_documents_choose);
		documentsContainer = rootView.findViewById(R.id.create_driver_work_documents_container);
		documentChooser.setOnClickListener(this);

		// Cleared first so a re-created view does not add the UserInfo tags twice. Existing and
		// new names merge back into one list, reversing the split done in validateForm.
		selectedTags.clear();
		List<String> tags = viewModel.getUserInfo().getUserTagsAssociated();
		if ((tags != null) && (tags.size() > 0)) {
			selectedTags.addAll(tags);
		}

		List<String> tagsNew = viewModel.getUserInfo().getUserTagsNames();
		if ((tagsNew != null) && (tagsNew.size() > 0)) {
			selectedTags.addAll(tagsNew);
		}

		UserInfo userInfo = viewModel.getUserInfo();
		roleText.setText(userInfo.getRoleName());
		vehicleText.setText(userInfo.getVehicleName());

		// A blank timezone id shows an empty field, which validateForm reports as missing.
		// Otherwise the view model turns the id into its display name.
		if (AppUtils.isBlankString(userInfo.getTimezone())) {
			timezoneText.setText(null);
		} else {
			timezoneText.setText(viewModel.getTimezoneName(userInfo.getTimezone()));
		}

		if (AppSettings.getInstance().getBoolean("display.username", false)) {
			usernameLabel.setVisibility(View.VISIBLE);
			usernameInput.setVisibility(View.VISIBLE);
		} else {
			usernameLabel.setVisibility(View.GONE);
			usernameInput.setVisibility(View.GONE);
		}

		usernameInput.setText(userInfo.getUsername());
		emailInput.setText(userInfo.getEmail());
		// EMAIL and PIN show the password pair with limits from the validator; any other login
		// method hides the whole container. setFilters replaces any filters from the layout.
		switch (credentialType) {
			case EMAIL: {
				passwordContainer.setVisibility(View.VISIBLE);

				passwordLabel.setText(R.string.password);
				confirmPasswordLabel.setText(R.string.confirm_password);
				passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
						credentialsValidator.getMaxPasswordLength())});
				passwordInput.setInputType(
						InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				confirmPasswordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
						credentialsValidator.getMaxPasswordLength())});
				confirmPasswordInput.setInputType(
						InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break;
			}
			case PIN: {
				passwordContainer.setVisibility(View.VISIBLE);

				passwordLabel.setText(R.string.pin_mandatory);
				confirmPasswordLabel.setText(R.string.confirm_pin_mandatory);

				passwordInput.setInputType(
						InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				// The DigitsKeyListener accepts only ASCII digits whatever the keyboard offers,
				// and the transformation masks the PIN, because setting a key listener can change
				// how the field is shown.
				passwordInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
				passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
						credentialsValidator.getPinLength())});

				confirmPasswordInput.setInputType(
						InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				confirmPasswordInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
				confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				confirmPasswordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
						credentialsValidator.getPinLength())});
				break;
			}
			default: {
				passwordContainer.setVisibility(View.GONE);
				break;
			}
		}

		// setupListeners must run before initViews so the document rows get their listener.
		// initViews may then clear selectedTags and redraw the chips to match the tag settings.
		setupListeners();
		initViews();

		FileLogger.debug("CreateDriverWorkFragment", "onCreateView finished");

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The shared view model is told to release its resources when this fragment is destroyed;
		// the validator reference is dropped afterwards.
		viewModel.release();
		credentialsValidator = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Open sheets are closed on pause and the fields nulled, so refreshPermissionFlags and
		// later calls see no stale picker.
		if (activePicker != null) {
			activePicker.dismiss();
			activePicker = null;
		}
		if (tagPicker != null) {
			tagPicker.dismiss();
			tagPicker = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		FileLogger.debug("CreateDriverWorkFragment", "onRequestPermissionsResult requestCode " + requestCode);
		// Only the storage request with code 301 is handled. On denial, if a rationale can still
		// be shown, an explanatory dialog appears. If the system will no longer ask, the dialog
		// instead offers the app-details settings screen.
		if (requestCode == 301) {
			if ((grantResults.length == 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
				if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					AppNavigator.getInstance().showSingleButtonDialog(R.string.app_name, R.string.permission_storage_explain,
							R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, true);
				} else {
					DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							BaseApplication.getAppContext().startActivity(i);
						}
					};
					AppNavigator.getInstance().showTwoButtonDialog(R.string.permission_screen_denied_title, R.string.permission_storage_blocked,
							R.string.ok, positiveClickListener, R.string.cancel, null, true);
				}
			} else {
				// Granted access goes straight on to the document picker.
				openDocumentPicker();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Builds a Role from the id and name in UserInfo so the picker can mark the current choice;
	 * with no role id, nothing is marked.
	 */
	private void showRolePicker(Context context) {

		FleetUserRoleLiteCommTask.Role selectedRole = null;
		List<FleetUserRoleLiteCommTask.Role> selectedRoles = new ArrayList<>();
		if (!AppUtils.isBlankString(viewModel.getUserInfo().getRoleId())) {
			selectedRole = new FleetUserRoleLiteCommTask.Role();
			selectedRole.setRoleId(viewModel.getUserInfo().getRoleId());
			selectedRole.setName(viewModel.getUserInfo().getRoleName());
			selectedRoles.add(selectedRole);
		}

		// The data provider survives between openings, and only its input roles are refreshed.
		if (roleSelection == null) {
			roleSelection = new RolesBottomSheetDataProvider(UserType.DRIVER, selectedRoles);
		} else {
			roleSelection.setInputRoles(selectedRoles);
		}

		activePicker = BottomSheetPicker.with(context).setItemClass(FleetUserRoleLiteCommTask.Role.class).setTitle(
				R.string.edit_driver_role_label).setDataProvider(roleSelection).setSelectedItem(selectedRole).setListener(
				new BottomSheetPicker.SelectionListener() {
					@Override
					public void onSelected(List selection) {
						if ((selection != null) && !selection.isEmpty()) {
							FleetUserRoleLiteCommTask.Role selectedItem = (FleetUserRoleLiteCommTask.Role) selection.get(0);
							roleText.setText(selectedItem.getName());
							viewModel.getUserInfo().setRoleId(selectedItem.getRoleId());
							viewModel.getUserInfo().setRoleName(selectedItem.getName());

							// Fill-in chain: after a role is chosen, a blank vehicle opens the
							// vehicle picker, which in turn opens the timezone picker, which then
							// focuses the first blank visible username or email field.
							if (AppUtils.isBlankString(vehicleText.getText().toString())) {
								vehicleText.performClick();
							}
						}
					}
				}).show();
	}

	/**
	 * Offers every active driver tag plus any selected name not in that list, such as a newly
	 * typed tag, sorted ignoring case through US-locale lowercasing. When the list is empty, no
	 * picker is shown.
	 */
	private void showTagPicker(Context context) {
		List<Tag> tagObjects = DatabaseManager.getInstance().query(Tag.class,
						"TYPE='" + EntityType.DRIVER.getTypeKey() + "' AND IS_ACTIVE=1");

		List<String> tagNames = (List<String>) tagObjects.stream().map(new TagNameMapper()).collect(
				Collectors.toList());

		if ((selectedTags != null) && !selectedTags.isEmpty()) {
			for (Object tag : selectedTags) {
				String tagName = (String) tag;
				if (!tagNames.contains(tagName)) {
					tagNames.add(tagName);
				}
			}
		}

		Collections.sort(tagNames, new Comparator<String>() {
			public int compareIgnoreCase(String str1, String str2) {
				return str1.toLowerCase(Locale.US).compareTo(str2.toLowerCase(Locale.US));
			}

			@Override
			public int compare(String str1, String str2) {
				return compareIgnoreCase(str1, str2);
			}
		});

		if (!tagNames.isEmpty()) {
			tagPicker = BottomSheetPicker.with(context).setItemClass(String.class).setTitle(R.string.edit_vehicle_tags).setItems(
					tagNames).setListMode(BottomSheetPicker.ListMode.ALL_WITH_CHECKBOX).setSelectionMode(
					BottomSheetPicker.SelectMode.MULTI_SELECT).setButtonText(R.string.done).setSelectedItems(selectedTags).setListener(
					new BottomSheetPicker.SelectionListener() {
						@Override
						public void onSelected(List selection) {
							if ((selection != null) && !selection.isEmpty()) {

								Context context = BaseApplication.getAppContext();
								// Over the limit, an alert is shown and the previous selection and
								// chips stay as they were, because the method returns before
								// redrawing.
								if (selection.size() > AppSettings.getInstance().getInt("tags.allowed.per.object",
										5)) {
									AppNavigator.getInstance().showAlert(context.getString(R.string.error), String.format(Locale.US,
											context.getString(R.string.trips_tag_max_limit),
											AppSettings.getInstance().getInt("tags.allowed.per.object", 5)));
									return;
								}

								selectedTags.clear();
								selectedTags.addAll(selection);
							} else {
								if (selectedTags != null) {
									selectedTags.clear();
								}
							}

							showTagChips(selectedTags, tagRemoveListener);
						}
					}).show();
		}
	}

	private void showTimezonePicker(Context context) {

		// Builds a TimeZoneInfo from the stored id and its display name so the picker can mark it;
		// a blank id marks nothing.
		String selectedValue = viewModel.getUserInfo().getTimezone();
		TimeZoneInfo selectedTimezone = null;
		if (!AppUtils.isBlankString(selectedValue)) {
			selectedTimezone = new TimeZoneInfo();
			selectedTimezone.setId(selectedValue);
			selectedTimezone.setDisplayName(viewModel.getTimezoneName(selectedValue));
		}

		if (timezoneSelection == null) {
			timezoneSelection = new TimezonesBottomSheetDataProvider(selectedTimezone);
		}

		timezoneSelection.setSelectedTimezone(selectedTimezone);

		activePicker = BottomSheetPicker.with(context).setTitle(R.string.edit_driver_timezone_label).setItemClass(
				TimeZoneInfo.class).setDataProvider(timezoneSelection).setSelectedItem(selectedTimezone).setListener(
				new BottomSheetPicker.SelectionListener() {
					@Override
					public void onSelected(List selection) {
						if ((selection != null) && !selection.isEmpty()) {
							TimeZoneInfo selectedItem = (TimeZoneInfo) selection.get(0);
							timezoneText.setText(selectedItem.getDisplayName());
							viewModel.getUserInfo().setTimezone(selectedItem.getId());

							// Moves focus to the first visible credential field still blank,
							// username before email.
							if ((usernameInput.getVisibility() == View.VISIBLE) && AppUtils.isBlankString(
									usernameInput.getText().toString())) {
								usernameInput.requestFocus();
							} else if ((emailInput.getVisibility() == View.VISIBLE) && AppUtils.isBlankString(
									emailInput.getText().toString())) {
								emailInput.requestFocus();
							}
						}
					}
				}).show();
	}

	private void showVehiclePicker(Context context) {
		// Builds a VehicleRecord from the stored id and name, typed as a car so the provider can
		// show it, and passes it as an extra vehicle.
		VehicleRecord selectedVehicleRecord = null;
		List<VehicleRecord> selectedVehicle = new ArrayList<>();
		if (!AppUtils.isBlankString(viewModel.getUserInfo().getVehicleId())) {
			selectedVehicleRecord = new VehicleRecord();
			selectedVehicleRecord.setVehicleId(viewModel.getUserInfo().getVehicleId());
			selectedVehicleRecord.setVehicleName(viewModel.getUserInfo().getVehicleName());
			selectedVehicleRecord.vehicleTypeId = VehicleType.CAR.getTypeConstant();
			selectedVehicle.add(selectedVehicleRecord);
		}

		if (vehicleSelection == null) {
			// The provider is created once with a "Select" entry whose id is "-1" and type -1;
			// choosing it means no vehicle.
			VehicleRecord vr = new VehicleRecord();
			vr.setVehicleId("-1");
			vr.setVehicleName(BaseApplication.getAppContext().getString(R.string.select));
			vr.vehicleTypeId = -1;
			vehicleSelection = new VehicleListProvider(vr, selectedVehicle, false);
		} else {
			vehicleSelection.setExtraVehicles(selectedVehicle);
		}

		activePicker = BottomSheetPicker.with(context).setItemClass(VehicleRecord.class).setTitle(
				R.string.edit_driver_vehicle_label).setSelectedItem(selectedVehicleRecord).setEmptyMessage(
				BaseApplication.getAppContext().getString(R.string.edit_driver_vehicle_list_empty)).setDataProvider(
				vehicleSelection).setListener(new BottomSheetPicker.SelectionListener() {
			@Override
			public void onSelected(List selection) {
				if ((selection != null) && !selection.isEmpty()) {
					VehicleRecord selectedItem = (VehicleRecord) selection.get(0);
					// Type -1 picks out the "Select" entry: UserInfo's vehicle is cleared and the
					// field shows the no-vehicle text, which is not blank.
					if (selectedItem.vehicleTypeId == -1) {
						viewModel.getUserInfo().setVehicleId(null);
						viewModel.getUserInfo().setVehicleName(null);
						vehicleText.setText(R.string.driver_list_no_vehicle);
					} else {
						viewModel.getUserInfo().setVehicleId(selectedItem.getVehicleId());
						viewModel.getUserInfo().setVehicleName(selectedItem.getVehicleName());
						vehicleText.setText(selectedItem.getVehicleName());
					}
					// Continues the fill-in chain to the timezone picker when no timezone is set
					// yet.
					if (AppUtils.isBlankString(timezoneText.getText().toString())) {
						timezoneText.performClick();
					}
				}
			}
		}).show();
	}

	@Override
	public boolean isModal() {
		return true;
	}

	/**
	 * Returns the error messages for the form, where an empty list means valid, and writes tags,
	 * email, username and credentials into UserInfo even when errors exist.
	 */
	ArrayList validateForm() {
		ArrayList<String> list = new ArrayList<>();

		if ((selectedTags != null) && !selectedTags.isEmpty()) {
			final ArrayList<String> existing = new ArrayList<>();
			final ArrayList<String> newTags = new ArrayList<>();
			for (Object tag : selectedTags) {
				String tagName = (String) tag;
				// Names already known as driver tags go to the associated list; all others are
				// sent as new tag names. An empty group is stored as null, not as an empty list.
				if (TagManager.getInstance().hasTagNamed(tagName, EntityType.DRIVER.getTypeKey(), true)) {
					existing.add(tagName);
				} else {
					newTags.add(tagName);
				}
			}

			if (!existing.isEmpty()) {
				viewModel.getUserInfo().setUserTagsAssociated(existing);
			} else {
				viewModel.getUserInfo().setUserTagsAssociated(null);
			}

			if (!newTags.isEmpty()) {
				viewModel.getUserInfo().setUserTagsNames(newTags);
			} else {
				viewModel.getUserInfo().setUserTagsNames(null);
			}
		} else {
			viewModel.getUserInfo().setUserTagsAssociated(null);
			viewModel.getUserInfo().setUserTagsNames(null);
		}

		// Role and timezone are judged by their displayed text, which the pickers and onCreateView
		// keep in line with UserInfo.
		if (AppUtils.isBlankString(roleText.getText().toString())) {
			list.add(BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_role));
		}

		if (AppUtils.isBlankString(timezoneText.getText().toString())) {
			list.add(BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_timezone));
		}

		String email = emailInput.getText().toString();
		// A non-blank email must match Patterns.EMAIL_ADDRESS. A blank one fails only under EMAIL
		// login with no username field and some password text, since the email then serves as the
		// username.
		if (!AppUtils.isBlankString(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			list.add(BaseApplication.getAppContext().getString(R.string.edit_driver_error_email_invalid));
		} else if (credentialType == LoginMethod.EMAIL && AppUtils.isBlankString(
				email) && !AppSettings.getInstance().getBoolean(
				"display.username", false) && (!AppUtils.isBlankString(
				passwordInput.getText().toString()) || !AppUtils.isBlankString(
				confirmPasswordInput.getText().toString()))) {
			list.add(BaseApplication.getAppContext().getString(R.string.edit_driver_error_email_invalid));
		}
		viewModel.getUserInfo().setEmail(email);

		if (AppSettings.getInstance().getBoolean("display.username", false)) {
			String username = usernameInput.getText().toString().trim();
			viewModel.getUserInfo().setUserName(username);
			String usernameValidationError = credentialsValidator.getUsernameError(username);
			if (!AppUtils.isBlankString(usernameValidationError)) {
				list.add(usernameValidationError);
			}
		} else {
			// With no username field, the untrimmed email is stored as the username.
			viewModel.getUserInfo().setUserName(email);
		}

		if (credentialType == LoginMethod.EMAIL) {
			String password = passwordInput.getText().toString();
			String confirmPassword = confirmPasswordInput.getText().toString();
			String error = credentialsValidator.getPasswordError(password, confirmPassword);
			if (!AppUtils.isBlankString(error)) {
				// A mismatch message from the validator is kept as is; every other password error
				// becomes the generic invalid-password message.
				if (error.equals(BaseApplication.getAppContext().getString(
						R.string.edit_driver_error_password_no_match))) {
					list.add(error);
				} else {
					list.add(BaseApplication.getAppContext().getString(R.string.edit_driver_invalid_password));
				}
			}
			viewModel.getUserInfo().setPassword(password);
		} else if (credentialType == LoginMethod.PIN) {
			String pin = passwordInput.getText().toString();
			String confirmPin = confirmPasswordInput.getText().toString();
			// A blank PIN reports only the mandatory-PIN error; a non-blank one goes to the
			// validator together with the confirmation.
			if (AppUtils.isBlankString(pin)) {
				list.add(BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_pin));
			} else {
				String error = credentialsValidator.getPinError(pin, confirmPin);
				if (!AppUtils.isBlankString(error)) {
					list.add(error);
				}
			}

			viewModel.getUserInfo().setPin(pin);
		}

		return list;
	}
}
