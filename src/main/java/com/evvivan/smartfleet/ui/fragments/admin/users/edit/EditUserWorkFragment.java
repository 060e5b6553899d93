/*
 * Shows and edits a user's role, groups, time zone, username, email and password inside a parent
 * fragment, switching between a read-only layout and an editable one. onCreate gets the view model
 * scoped to the parent fragment and re-runs initViews whenever the editing state changes, and
 * onResume runs initViews too. The role and time zone pickers and the group sheet write chosen
 * values straight into the view model's field map, and initViews reads from that map, falling back
 * to the stored user. Text typed into the fields reaches the map only through
 * collectValidationErrors, which copies valid values and returns messages for the rest. Pickers
 * open as bottom sheets and are closed on pause, on leaving edit mode, or when a view flag they
 * depend on changes.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users.edit;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserRoleLiteCommTask;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserTimezoneListCommTask;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.TimeZoneInfo;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.ui.fragments.admin.common.FleetCredentialsValidator;
import com.evvivan.smartfleet.ui.fragments.admin.RolesBottomSheetDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.TimezonesBottomSheetDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.GroupsBottomSheetDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.users.GroupSelectionBottomSheet;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;

import app.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Work-details page of the user edit flow. Edits live in the shared view model's field map under
 * "roleId", "roleName", "groupIds", "timeZone", "email", "userName" and "password". Fields stay
 * read-only until the view model reports editing.
 */
public class EditUserWorkFragment extends FleetBaseFragment implements View.OnClickListener, GroupSelectionBottomSheet.GroupSelectionListener
{
	private static final String LOG_TAG = "EditUserWorkFragment";

	private UserEditViewModel viewModel;
	/**
	 * The validate and check calls take the error TextView to update, and the watchers read that
	 * view's text or visibility afterwards. collectValidationErrors instead uses the get...Error
	 * calls, which return a message where null or empty means valid.
	 */
	private FleetCredentialsValidator credentialsValidator;
	/**
	 * The stored user as held by the view model. Read-only mode redisplays its values, and it is
	 * the fallback for role and groups when the map has none.
	 */
	private UserInfo user;
	/**
	 * The currently open picker, of whichever kind. Opening a role or time zone picker dismisses
	 * the previous one first, and refreshIfViewFlagsChanged tells the kinds apart by their item
	 * class.
	 */
	private BottomSheetPicker selectionDialog;
	/**
	 * The last group sheet created. It is kept after dismissal, with only its listener cleared, so
	 * checks on it also test its dialog.
	 */
	private GroupSelectionBottomSheet groupSheet;

	// ui
	private TextView roleLabelView;
	private TextView roleView;
	private TextView groupLabelView;
	private TextView groupView;
	private TextView groupShowMoreView;
	private TextView timezoneLabelView;
	private TextView timezoneView;
	private TextView usernameLabelView;
	private EditText usernameEdit;
	private TextView usernameErrorView;
	private TextView emailLabelView;
	private EditText emailEdit;
	private TextView passwordLabelView;
	private EditText passwordEdit;
	private TextView passwordErrorView;
	private TextView confirmPasswordLabelView;
	private EditText confirmPasswordEdit;
	private TextView confirmPasswordErrorView;
	private View passwordContainer;
	private ScrollView scrollView;

	/**
	 * Padding in pixels from a dimension resource. It is applied to each input in edit mode and
	 * replaced by zero in read-only mode.
	 */
	private int paddingPx;

	/**
	 * Each data provider is created on the first tap that needs it and is then reused, with its
	 * input or selection replaced on every later open.
	 */
	private RolesBottomSheetDataProvider roleAdapter;
	private TimezonesBottomSheetDataProvider timezoneAdapter;
	private GroupsBottomSheetDataProvider groupAdapter;
	/**
	 * Snapshots of the ROLES_VIEW and GROUPS_VIEW settings, taken in onCreate and renewed by
	 * refreshIfViewFlagsChanged, which compares them with the current settings to detect a change.
	 */
	private boolean rolesViewEnabled;
	private boolean groupsViewEnabled;

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.admin_users_title);
	}

	@Override
	public boolean isModal()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without a parent there is no owner for the shared view model, so setup stops here and
		// viewModel, user and the validator stay null.
		if (null == getParentFragment())
		{
			return;
		}

		rolesViewEnabled = AppSettings.getInstance().getBoolean("ROLES_VIEW", false);
		groupsViewEnabled = AppSettings.getInstance().getBoolean("GROUPS_VIEW", false);

		// Scoping to the parent fragment makes ViewModelProvider return the same instance to any
		// other fragment that asks with that parent, so the field map is shared with it.
		viewModel = new ViewModelProvider(getParentFragment()).get(UserEditViewModel.class);
		user = viewModel.getUser();
		credentialsValidator = new FleetCredentialsValidator();
		// Redraws the page each time the editing state changes, switching between the read-only and
		// editable layouts.
		viewModel.observeEditing(this, isEditing -> {
			initViews();
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_edit_user_work, container, false);

		scrollView = view.findViewById(R.id.edit_user_work_scroll_view);
		roleLabelView = view.findViewById(R.id.edit_user_work_role_label);
		roleView = view.findViewById(R.id.edit_user_work_role);
		groupLabelView = view.findViewById(R.id.edit_user_work_group_label);
		groupView = view.findViewById(R.id.edit_user_work_group);
		groupShowMoreView = view.findViewById(R.id.edit_user_work_group_show_more);
		timezoneLabelView = view.findViewById(R.id.edit_user_work_timezone_label);
		timezoneView = view.findViewById(R.id.edit_user_work_timezone);
		usernameLabelView = view.findViewById(R.id.edit_user_work_username_label);
		usernameEdit = view.findViewById(R.id.edit_user_work_username);
		usernameErrorView = view.findViewById(R.id.edit_user_work_username_error_text);
		emailLabelView = view.findViewById(R.id.edit_user_basic_user_email_label);
		emailEdit = view.findViewById(R.id.edit_user_basic_user_email);
		passwordContainer = view.findViewById(R.id.edit_user_password_container);
		passwordLabelView = view.findViewById(R.id.edit_user_work_password_label);
		passwordEdit = view.findViewById(R.id.edit_user_work_password);
		passwordErrorView = view.findViewById(R.id.edit_user_work_password_error_text);
		confirmPasswordLabelView = view.findViewById(R.id.edit_user_work_confirm_password_label);
		confirmPasswordEdit = view.findViewById(R.id.edit_user_work_confirm_password);
		confirmPasswordErrorView = view.findViewById(R.id.edit_user_work_confirm_password_error_text);

		paddingPx = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);

		// The username row appears only once the view model reports submitted. setUpFieldListeners
		// applies the same test before attaching the username watcher.
		if (!viewModel.getSubmitted())
		{
			usernameLabelView.setVisibility(View.GONE);
			usernameEdit.setVisibility(View.GONE);
		}

		// Worker accounts get no group row and a role that cannot be clicked. Other types get
		// click handlers for the role, the groups and the show-more link, although initViews later
		// removes the role handler for admins.
		if (user.getUserTypeId() == UserType.WORKER.getId())
		{
			groupLabelView.setVisibility(View.GONE);
			groupView.setVisibility(View.GONE);
			roleView.setClickable(false);
		}
		else
		{
			groupLabelView.setVisibility(View.VISIBLE);
			groupView.setVisibility(View.VISIBLE);
			roleView.setOnClickListener(this);
			groupView.setOnClickListener(this);
			groupShowMoreView.setOnClickListener(this);
		}

		// The time zone can be picked for every user type.
		timezoneView.setOnClickListener(this);

		// Listeners are attached once per created view. initViews only toggles their fields'
		// enabled state and never adds listeners again.
		setUpFieldListeners();
		return view;
	}

	private void setUpFieldListeners()
	{
		if (viewModel.getSubmitted())
		{
			// The username is validated only when its row is shown, and only while editing.
			usernameEdit.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{

				}

				@Override
				public void afterTextChanged(Editable s)
				{
					// Before the view model is editing, the username error stays hidden and is not
					// computed.
					if (!viewModel.isEditing())
					{
						usernameErrorView.setVisibility(View.GONE);
						return;
					}

					// The validator refreshes the message on every change. The message stays
					// visible only while the field has focus, so a change made while another field
					// is focused leaves it hidden.
					credentialsValidator.validateUsername(s.toString(), usernameErrorView);

					if (usernameEdit.hasFocus())
					{
						usernameErrorView.setVisibility(View.VISIBLE);
					}
					else
					{
						usernameErrorView.setVisibility(View.GONE);
					}
				}
			});
			// Gaining focus revalidates and scrolls the error into view, and losing focus hides
			// it.
			usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (!hasFocus)
					{
						usernameErrorView.setVisibility(View.GONE);
					}
					else
					{
						usernameErrorView.setVisibility(View.VISIBLE);

						credentialsValidator.validateUsername(usernameEdit.getText().toString(), usernameErrorView);

						// ScrollView.scrollToDescendant exists only from Android 10 (API 29).
						// Older versions instead scroll to the error view's on-screen y
						// coordinate.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						{
							scrollView.scrollToDescendant(usernameErrorView);
						}
						else
						{
							int[] location = new int[2];
							usernameErrorView.getLocationOnScreen(location);
							scrollView.scrollTo(0, location[1]);
						}
					}
				}
			});
		}

		passwordEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Validation runs only while the field is focused, so text set from code on an
				// unfocused field leaves the error untouched.
				if (!passwordEdit.hasFocus())
				{
					return;
				}

				credentialsValidator.validatePassword(s.toString(), passwordErrorView);

				// The row is made visible and then hidden again if the validator left no message
				// text, so it shows exactly when there is text.
				passwordErrorView.setVisibility(View.VISIBLE);

				if (AppUtils.isNullOrEmpty(passwordErrorView.getText().toString()))
				{
					passwordErrorView.setVisibility(View.GONE);
				}

				// A changed password can turn an existing confirmation into a match or a mismatch,
				// so the confirmation is rechecked whenever it has text.
				if (!AppUtils.isNullOrEmpty(confirmPasswordEdit.getText().toString()))
				{
					credentialsValidator.checkConfirmPassword(passwordEdit.getText().toString(), confirmPasswordEdit.getText().toString(), confirmPasswordErrorView);
				}
			}
		});
		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					passwordErrorView.setVisibility(View.GONE);
				}
				else
				{
					credentialsValidator.validatePassword(passwordEdit.getText().toString(), passwordErrorView);

					passwordErrorView.setVisibility(View.VISIBLE);

					if (AppUtils.isNullOrEmpty(passwordErrorView.getText().toString()))
					{
						passwordErrorView.setVisibility(View.GONE);
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					{
						scrollView.scrollToDescendant(passwordErrorView);
					}
					else
					{
						int[] location = new int[2];
						passwordErrorView.getLocationOnScreen(location);
						scrollView.scrollTo(0, location[1]);
					}
				}
			}
		});
		confirmPasswordEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (!confirmPasswordEdit.hasFocus())
				{
					return;
				}

				// Visibility is read after the check, so the page scrolls only when the check left
				// the mismatch error showing.
				credentialsValidator.checkConfirmPassword(passwordEdit.getText().toString(), s.toString(), confirmPasswordErrorView);

				if (confirmPasswordErrorView.getVisibility() == View.VISIBLE)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					{
						scrollView.scrollToDescendant(confirmPasswordErrorView);
					}
					else
					{
						int[] location = new int[2];
						confirmPasswordErrorView.getLocationOnScreen(location);
						scrollView.scrollTo(0, location[1]);
					}
				}
			}
		});
		confirmPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Focusing rechecks the pair and scrolls to its error row. Leaving the field hides
				// that row.
				if (hasFocus)
				{
					credentialsValidator.checkConfirmPassword(passwordEdit.getText().toString(), confirmPasswordEdit.getText().toString(), confirmPasswordErrorView);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					{
						scrollView.scrollToDescendant(confirmPasswordErrorView);
					}
					else
					{
						int[] location = new int[2];
						confirmPasswordErrorView.getLocationOnScreen(location);
						scrollView.scrollTo(0, location[1]);
					}
				}
				else
				{
					confirmPasswordErrorView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Converts a sheet result into the GroupRef form stored under groupIds, keeping only the id
	 * and the name.
	 */
	private static UserInfo.GroupRef createGroupItem(GroupInfo groupInfo)
	{
		return new UserInfo.GroupRef(groupInfo.groupId, groupInfo.groupName);
	}

	/**
	 * Closes an open picker whose list depends on a view flag that changed since the last
	 * snapshot, then takes a new snapshot. For example, a role picker opened while ROLES_VIEW read
	 * false is dismissed on the first call after the setting reads true. Time zone pickers are
	 * never closed here, and the group sheet is checked only when no picker is showing.
	 */
	private void refreshIfViewFlagsChanged()
	{
		if (selectionDialog != null && selectionDialog.isShowing())
		{
			if (FleetUserRoleLiteCommTask.Role.class.equals(selectionDialog.getItemClass()))
			{
				if (rolesViewEnabled != AppSettings.getInstance().getBoolean("ROLES_VIEW", false))
				{
					selectionDialog.dismiss();
				}
			}
			else if (UserInfo.GroupRef.class.equals(selectionDialog.getItemClass()))
			{
				if (groupsViewEnabled != AppSettings.getInstance().getBoolean("GROUPS_VIEW", false))
				{
					selectionDialog.dismiss();
				}
			}
		}
		else if (groupSheet != null && groupSheet.getDialog() != null && groupSheet.getDialog().isShowing())
		{
			if (groupsViewEnabled != AppSettings.getInstance().getBoolean("GROUPS_VIEW", false))
			{
				groupSheet.dismiss();
			}
		}
		// Update the saved flags
		rolesViewEnabled = AppSettings.getInstance().getBoolean("ROLES_VIEW", false);
		groupsViewEnabled = AppSettings.getInstance().getBoolean("GROUPS_VIEW", false);
	}

	@Override
	public void initViews()
	{
		// The chosen role is shown only when both its id and its name are in the map. Otherwise
		// the stored user's role name is shown.
		if (AppUtils.isNullOrEmpty((String) viewModel.getUserFields().get("roleId")) ||
		 AppUtils.isNullOrEmpty((String) viewModel.getUserFields().get("roleName")))
		{
			roleView.setText(user.getRoleName());
		}
		else
		{
			roleView.setText((String) viewModel.getUserFields().get("roleName"));
		}


		String tzId = (String) viewModel.getUserFields().get("timeZone");
		// If an id has no cached display name, a default name is shown at once and a lookup is
		// started that replaces it later. An empty id clears the label.
		if (!AppUtils.isNullOrEmpty(tzId))
		{
			String tzDisplayName = viewModel.findTimezoneDisplayName(tzId);
			if (AppUtils.isNullOrEmpty(tzDisplayName))
			{
				timezoneView.setText(viewModel.getDefaultTimezoneName(tzId));
				loadTimezoneDisplayName(tzId);
			}
			else
			{
				timezoneView.setText(tzDisplayName);
			}
		}
		else
		{
			timezoneView.setText(null);
		}

		List<UserInfo.GroupRef> groupIds;
		// With GROUPS_VIEW on, the groups come from the map and may be null. Otherwise each call
		// overwrites groupIds in the map with the stored user's groups, replacing any earlier map
		// value.
		if (AppSettings.getInstance().getBoolean("GROUPS_VIEW", false))
		{
			groupIds = (List<UserInfo.GroupRef>) viewModel.getUserFields().get("groupIds");
		}
		else
		{
			groupIds = user.getGroupIdsAndNames();
			viewModel.getUserFields().put("groupIds", user.getGroupIdsAndNames());
		}

		if (viewModel.isEditing())
		{
			// This runs only on the editing path, because the read-only path below dismisses every
			// picker anyway.
			refreshIfViewFlagsChanged();
			passwordContainer.setVisibility(View.VISIBLE);

			roleLabelView.setEnabled(true);
			roleView.setEnabled(true);

			// Admins see their role in a disabled colour and lose the role click handler. The
			// handler is set again only when onCreateView runs, so it stays removed for the rest
			// of this view's life.
			if (user.getUserTypeId() == UserType.ADMIN.getId())
			{
				roleView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.btn_color_disabled));
				roleView.setOnClickListener(null);
			}

			groupLabelView.setEnabled(true);
			groupView.setEnabled(true);
			timezoneLabelView.setEnabled(true);
			timezoneView.setEnabled(true);
			usernameLabelView.setEnabled(true);
			usernameEdit.setEnabled(true);
			emailLabelView.setEnabled(true);
			emailEdit.setEnabled(true);

			passwordLabelView.setEnabled(true);
			passwordEdit.setEnabled(true);
			confirmPasswordLabelView.setEnabled(true);
			confirmPasswordEdit.setEnabled(true);

			roleLabelView.setText(R.string.user_name_edit_role_mandatory);
			groupLabelView.setText(R.string.user_name_edit_group_mandatory);
			timezoneLabelView.setText(R.string.user_name_edit_timezone_mandatory);
			usernameLabelView.setText(R.string.user_name_edit_username_mandatory);
			emailLabelView.setText(R.string.user_name_edit_email_mandatory);

			passwordLabelView.setText(R.string.password);
			confirmPasswordLabelView.setText(R.string.confirm_password);

			// Both password fields cap input at the validator's maximum length and use password
			// input with suggestions turned off.
			passwordEdit.setFilters(new InputFilter[]{
			new InputFilter.LengthFilter(credentialsValidator.getMaxPasswordLength())
			});
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			confirmPasswordEdit.setFilters(new InputFilter[]{
			new InputFilter.LengthFilter(credentialsValidator.getMaxPasswordLength())
			});
			confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			// Editable inputs get the padding, and the read-only path sets it back to zero.
			roleView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
			groupView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
			timezoneView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
			usernameEdit.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
			emailEdit.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
			passwordEdit.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
			confirmPasswordEdit.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

			// In edit mode all group names sit on one line, separated by commas, and the show-more
			// link is hidden.
			groupShowMoreView.setVisibility(View.GONE);
			groupView.setSingleLine(true);

			if (user.getUserTypeId() == UserType.WORKER.getId())
			{
				roleView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_light));
			}

			if (groupIds != null)
			{
				// Sorting is in place, by name lower-cased with Locale.US, so the order ignores
				// case and does not depend on the device language. With GROUPS_VIEW on, this
				// reorders the list held in the map.
				Collections.sort(groupIds, new Comparator<UserInfo.GroupRef>()
				{
					public int compareByName(UserInfo.GroupRef lhs, UserInfo.GroupRef rhs)
					{
						return lhs.getName().toLowerCase(Locale.US).compareTo(rhs.getName().toLowerCase(Locale.US));
					}

					@Override
					public int compare(UserInfo.GroupRef lhs, UserInfo.GroupRef rhs)
					{
						return compareByName(lhs, rhs);
					}
				});
				String groupNames = groupIds.stream()
				 .map(UserInfo.GroupRef::getName)
				 .collect(Collectors.joining(","));
				groupView.setText(groupNames);
			}
		}
		else
		{
			// Leaving edit mode closes any open picker. The group sheet's listener is cleared
			// before it is dismissed, so the sheet no longer reports selections to this page.
			if (selectionDialog != null)
			{
				selectionDialog.dismiss();
				selectionDialog = null;
			}

			if (groupSheet != null)
			{
				groupSheet.setListener(null);
				groupSheet.dismiss();
			}
			groupShowMoreView.setVisibility(View.GONE);
			passwordContainer.setVisibility(View.GONE);

			roleLabelView.setEnabled(false);
			roleView.setEnabled(false);

			roleView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_dusk));
			groupLabelView.setEnabled(false);
			groupView.setEnabled(false);
			timezoneLabelView.setEnabled(false);
			timezoneView.setEnabled(false);
			usernameLabelView.setEnabled(false);
			usernameEdit.setEnabled(false);
			emailLabelView.setEnabled(false);
			emailEdit.setEnabled(false);

			passwordLabelView.setEnabled(false);
			passwordEdit.setEnabled(false);
			confirmPasswordLabelView.setEnabled(false);
			confirmPasswordEdit.setEnabled(false);

			roleLabelView.setText(R.string.user_name_edit_role);
			groupLabelView.setText(R.string.user_name_edit_group);
			timezoneLabelView.setText(R.string.user_name_edit_timezone);
			usernameLabelView.setText(R.string.user_name_edit_username);
			emailLabelView.setText(R.string.user_name_edit_email);
			passwordLabelView.setText(R.string.user_name_edit_password);
			confirmPasswordLabelView.setText(R.string.user_name_edit_confirm_password);

			roleView.setPadding(0, 0, 0, 0);
			groupView.setPadding(0, 0, 0, 0);
			timezoneView.setPadding(0, 0, 0, 0);
			usernameEdit.setPadding(0, 0, 0, 0);
			emailEdit.setPadding(0, 0, 0, 0);
			passwordEdit.setPadding(0, 0, 0, 0);
			confirmPasswordEdit.setPadding(0, 0, 0, 0);

			// Role, username and email are reloaded from the stored user, which discards unsaved
			// text in those views. The field map is left as it is.
			roleView.setText(user.getRoleName());
			usernameEdit.setText(user.getUserName());
			emailEdit.setText(user.getEmail());

			groupView.setSingleLine(false);
			// The link appears when the stored user has more than four groups.
			if (user.getGroupIdsAndNames() != null && user.getGroupIdsAndNames().size() > 4)
			{
				groupShowMoreView.setVisibility(View.VISIBLE);
			}

			roleView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_dusk));

			if (groupIds == null)
			{
				return;
			}

			Collections.sort(groupIds, new Comparator<UserInfo.GroupRef>()
			{
				public int compareByName(UserInfo.GroupRef lhs, UserInfo.GroupRef rhs)
				{
					return lhs.getName().toLowerCase(Locale.US).compareTo(rhs.getName().toLowerCase(Locale.US));
				}

				@Override
				public int compare(UserInfo.GroupRef lhs, UserInfo.GroupRef rhs)
				{
					return compareByName(lhs, rhs);
				}
			});

			// At most four names are listed, each but the last followed by a comma and a line
			// break. For example, six groups list the first four names and the link below reads a
			// count of 2. Two groups list both names, and the loop breaks after the second.
			StringBuilder groupNames = new StringBuilder();
			for (int i = 0; i < groupIds.size(); i++)
			{
				if (i < 4)
				{
					groupNames.append(groupIds.get(i).getName());
					if (i < groupIds.size() - 1 && i < 3)
					{
						groupNames.append(",\n");
					}
					else
					{
						break;
					}
				}
			}

			groupView.setText(groupNames);

			// The show-more text is formatted with the number of groups beyond the fourth.
			if (groupIds.size() > 4)
			{
				groupShowMoreView.setText(String.format(BaseApplication.getAppContext().getString(R.string.user_name_edit_group_show_more), groupIds.size() - 4));
			}
		}
	}

	@Override
	public String getLogTag()
	{
		return LOG_TAG;
	}

	@Override
	public String getModuleName()
	{
		return "Admin";
	}

	/**
	 * Redraws on each resume so the page reflects the current map and editing state.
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
		super.onPause();
		// Open pickers are closed so none outlives the paused page. groupSheet keeps its
		// reference, with only its listener cleared.
		if (selectionDialog != null)
		{
			selectionDialog.dismiss();
			selectionDialog = null;
		}
		if (groupSheet != null)
		{
			groupSheet.setListener(null);
			groupSheet.dismiss();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The validator is released here, so the watchers must not fire after destroy.
		credentialsValidator = null;
	}

	/**
	 * Checks every field and returns messages for the user, an empty list when everything passes.
	 * As it goes, it copies into the field map the email every time, the trimmed username when its
	 * row is shown and valid, and the password when valid. Role, groups and time zone are read
	 * from the map, because only the pickers set them.
	 */
	ArrayList<String> collectValidationErrors()
	{
		ArrayList<String> validationErrors = new ArrayList<>();
		String value;

		if (AppUtils.isNullOrEmpty((String) viewModel.getUserFields().get("roleId")))
		{
			validationErrors.add(BaseApplication.getAppContext().getString(R.string.user_edit_err_invalid_role));
		}

		// Worker accounts need no group.
		if (viewModel.getUser().getUserTypeId() != UserType.WORKER.getId())
		{
			List<UserInfo.GroupRef> groupIds = (List<UserInfo.GroupRef>) viewModel.getUserFields().get("groupIds");
			if (groupIds == null || groupIds.isEmpty())
			{
				validationErrors.add(BaseApplication.getAppContext().getString(R.string.user_edit_err_invalid_group));
			}
		}

		if (AppUtils.isNullOrEmpty((String) viewModel.getUserFields().get("timeZone")))
		{
			validationErrors.add(BaseApplication.getAppContext().getString(R.string.user_edit_err_invalid_timezone));
		}

		value = emailEdit.getText().toString();
		if (AppUtils.isNullOrEmpty(value) || !Patterns.EMAIL_ADDRESS.matcher(value).matches())
		{
			validationErrors.add(BaseApplication.getAppContext().getString(R.string.user_edit_err_invalid_email));
		}
		// The email is stored even when invalid, so after a call the map always holds the latest
		// typed email.
		viewModel.getUserFields().put("email", value);

		// The username is checked and stored only when its row is shown, matching the rule in
		// onCreateView.
		if (viewModel.getSubmitted())
		{
			value = usernameEdit.getText().toString().trim();

			String error = credentialsValidator.getUsernameError(value);
			if (AppUtils.isNullOrEmpty(error))
			{
				viewModel.getUserFields().put("userName", usernameEdit.getText().toString().trim());
			}
			else
			{
				validationErrors.add(error);
			}
		}

		value = passwordEdit.getText().toString();

		// getPasswordError checks both fields together, and the password is stored only when it
		// returns no message.
		String error = credentialsValidator.getPasswordError(value, confirmPasswordEdit.getText().toString());

		if (AppUtils.isNullOrEmpty(error))
		{
			viewModel.getUserFields().put("password", passwordEdit.getText().toString());
		}
		else
		{
			// The mismatch message is passed through unchanged. Every other password message is
			// replaced by one generic invalid-password message.
			if (error.equals(BaseApplication.getAppContext().getString(R.string.edit_driver_error_password_no_match)))
			{
				validationErrors.add(error);
			}
			else
			{
				validationErrors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_invalid_password));
			}
		}

		return validationErrors;
	}

	/**
	 * Dispatches taps by view id to the role picker, the group choosers, the time zone picker or
	 * the read-only group list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.edit_user_work_role)
		{
			if (selectionDialog != null)
			{
				selectionDialog.dismiss();
			}

			// The picker input is the current map choice, followed by the stored role when
			// Role.equals finds the two different. For example, stored R1 with chosen R2 gives
			// [R2, R1]. With no choice the input is [R1] and nothing is preselected.
			FleetUserRoleLiteCommTask.Role current = null;
			List<FleetUserRoleLiteCommTask.Role> input = new ArrayList<>();
			if (!AppUtils.isNullOrEmpty((String) viewModel.getUserFields().get("roleId")))
			{
				current = new FleetUserRoleLiteCommTask.Role();
				current.setRoleId((String) viewModel.getUserFields().get("roleId"));
				current.setName((String) viewModel.getUserFields().get("roleName"));
				input.add(current);
			}

			if (!AppUtils.isNullOrEmpty(viewModel.getUser().getRoleId()))
			{
				FleetUserRoleLiteCommTask.Role role = new FleetUserRoleLiteCommTask.Role();
				role.setRoleId(viewModel.getUser().getRoleId());
				role.setName(viewModel.getUser().getRoleName());

				if (!role.equals(current))
				{
					input.add(role);
				}
			}

			// The provider is built with the user type on first use. Later opens only replace its
			// input roles.
			if (roleAdapter == null)
			{
				roleAdapter = new RolesBottomSheetDataProvider(UserType.fromId(viewModel.getUser().getUserTypeId()), input);
			}
			else
			{
				roleAdapter.setInputRoles(input);
			}

			selectionDialog = BottomSheetPicker.newBuilder(v.getContext())
			 .setItemClass(FleetUserRoleLiteCommTask.Role.class)
			 .setTitle(R.string.user_name_edit_role)
			 .setSelectedItem(current)
			 .setDataProvider(roleAdapter)
			 .setSelectionListener(new BottomSheetPicker.SelectionListener()
			 {
				 @Override
				 public void onSelected(List items)
				 {
					 // An empty or null selection keeps the previous role.
					 if (items == null || items.isEmpty())
					 {
						 return;
					 }

					 FleetUserRoleLiteCommTask.Role role = (FleetUserRoleLiteCommTask.Role) items.get(0);
					 // The id and name are written together, because initViews shows the chosen
					 // name only when both are present.
					 viewModel.getUserFields().put("roleId", role.getRoleId());
					 viewModel.getUserFields().put("roleName", role.getName());
					 roleView.setText(role.getName());
				 }
			 })
			 .show();
		}
		else if (v.getId() == R.id.edit_user_work_group)
		{
			// Group taps do nothing until editing. Admins see a read-only list. Otherwise
			// GROUPS_VIEW chooses the group sheet over the picker.
			if (!viewModel.isEditing())
			{
				return;
			}
			// Admins cannot change groups and get the read-only list instead.
			if (UserType.fromId(user.userTypeId) == UserType.ADMIN)
			{
				showGroupInfoDialog(v.getContext());
				return;
			}
			if (!AppSettings.getInstance().getBoolean("GROUPS_VIEW", false))
			{
				showGroupSelectionDialog(v.getContext());
			}
			else
			{
				showGroupSelectionSheet();
			}
		}
		else if (v.getId() == R.id.edit_user_work_timezone)
		{
			if (selectionDialog != null)
			{
				selectionDialog.dismiss();
			}

			// The current zone is rebuilt from the map's Java time zone id, named by the cached
			// display name or else by the default name.
			TimeZoneInfo current = null;
			String javaTzId = (String) viewModel.getUserFields().get("timeZone");
			if (!AppUtils.isNullOrEmpty(javaTzId))
			{
				current = new TimeZoneInfo();
				current.setJavaTzId(javaTzId);

				String tzDisplayName = viewModel.findTimezoneDisplayName(javaTzId);
				if (AppUtils.isNullOrEmpty(tzDisplayName))
				{
					current.setName(viewModel.getDefaultTimezoneName(javaTzId));
				}
				else
				{
					current.setName(tzDisplayName);
				}
			}

			// The provider keeps the zone passed at creation, so the selection is set again on
			// every open to follow later changes.
			if (timezoneAdapter == null)
			{
				timezoneAdapter = new TimezonesBottomSheetDataProvider(current);
			}
			timezoneAdapter.setSelectedTimezone(current);

			selectionDialog = BottomSheetPicker.newBuilder(v.getContext())
			 .setItemClass(TimeZoneInfo.class)
			 .setTitle(R.string.user_name_edit_timezone)
			 .setSelectedItem(current)
			 .setDataProvider(timezoneAdapter)
			 .setSelectionListener(new BottomSheetPicker.SelectionListener()
			 {
				 @Override
				 public void onSelected(List items)
				 {
					 if (items == null || items.isEmpty())
					 {
						 return;
					 }

					 TimeZoneInfo tz = (TimeZoneInfo) items.get(0);
					 // The map stores the Java time zone id, while the label shows the zone's
					 // name.
					 viewModel.getUserFields().put("timeZone", tz.getJavaTzId());
					 timezoneView.setText(tz.getName());
				 }
			 })
			 .show();
		}
		else if (v.getId() == R.id.edit_user_work_group_show_more)
		{
			// The show-more link opens the read-only group list for every user type.
			showGroupInfoDialog(v.getContext());
		}
	}

	/**
	 * Asks the communication service for the time zone list and updates the label when the reply
	 * arrives on the handler.
	 */
	private void loadTimezoneDisplayName(String tzId)
	{
		FleetUserTimezoneListCommTask task = new FleetUserTimezoneListCommTask(new CommunicationHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// The reply is dropped if the map's time zone changed since the request, so a slow
				// reply cannot overwrite a newer choice.
				if (!tzId.equals(viewModel.getUserFields().get("timeZone")))
				{
					return;
				}
				// A what of 1 looks the name up again through the view model, falling back to the
				// default name. A what of 0 logs the failure and shows the default. Any other
				// value changes nothing.
				switch (msg.what)
				{
					case 1:
						String tzDisplayName = viewModel.findTimezoneDisplayName(tzId);
						if (AppUtils.isNullOrEmpty(tzDisplayName))
						{
							timezoneView.setText(viewModel.getDefaultTimezoneName(tzId));
						}
						else
						{
							timezoneView.setText(tzDisplayName);
						}
						break;
					case 0:
						FileLogger.debug(LOG_TAG, "makeTimezoneCall api call failed");
						timezoneView.setText(viewModel.getDefaultTimezoneName(tzId));
						break;
				}
			}
		});
		CommunicationService.getInstance().enqueue(task);
	}

	/**
	 * Required by the sheet listener interface. This page needs no action when the sheet becomes
	 * ready or is dismissed.
	 */
	@Override
	public void onSheetReady()
	{

	}

	@Override
	public void onSheetDismissed()
	{

	}

	/**
	 * Builds the final group list from the sheet's result plus the entries of its selected-group
	 * map, whose keys become group ids. Those entries are appended to the list passed in, changing
	 * it in place unless it was null. For example, result [B] with map {id1: A} stores [A, B]
	 * after sorting. An empty result stores null, which collectValidationErrors reports as a
	 * missing group for non-workers.
	 */
	@Override
	public void onGroupsSelected(List<GroupInfo> selectedGroups)
	{
		Map<String, UserInfo.GroupRef> nonVisiblePreSelectedItems = groupSheet.getSelectedGroupMap();
		if (null != nonVisiblePreSelectedItems && nonVisiblePreSelectedItems.size() > 0)
		{
			FileLogger.debug(LOG_TAG, "onGroupsSelected nonVisiblePreSelectedItems size " + nonVisiblePreSelectedItems.size());
			if (selectedGroups == null)
			{
				selectedGroups = new ArrayList<>();
			}
			for (Map.Entry<String, UserInfo.GroupRef> entry : nonVisiblePreSelectedItems.entrySet())
			{
				GroupInfo info = new GroupInfo();
				info.groupId = entry.getKey();
				info.groupName = entry.getValue().getName();
				selectedGroups.add(info);
			}
		}
		if (selectedGroups == null || selectedGroups.isEmpty())
		{
			viewModel.getUserFields().put("groupIds", null);
			groupView.setText(null);
		}
		else
		{
			Collections.sort(selectedGroups, new Comparator<GroupInfo>()
			{
				public int compareByName(GroupInfo lhs, GroupInfo rhs)
				{
					return lhs.groupName.toLowerCase(Locale.US).compareTo(rhs.groupName.toLowerCase(Locale.US));
				}

				@Override
				public int compare(GroupInfo lhs, GroupInfo rhs)
				{
					return compareByName(lhs, rhs);
				}
			});
			// The map receives GroupRef items in the sorted order, and the label joins their names
			// with commas on one line.
			viewModel.getUserFields().put("groupIds", selectedGroups.stream().map(EditUserWorkFragment::createGroupItem).collect(Collectors.toList()));
			groupView.setSingleLine(true);
			String groupNames = selectedGroups.stream()
			 .map(groupInfo -> groupInfo.groupName)
			 .collect(Collectors.joining(","));
			groupView.setText(groupNames);
		}
	}

	/**
	 * Opens a multi-select picker seeded from the stored user's groups rather than the map. It has
	 * no selection listener, so nothing here writes its choices back. It is kept in
	 * selectionDialog so flag changes and pause can close it.
	 */
	private void showGroupSelectionDialog(Context context)
	{
		List<UserInfo.GroupRef> current = user.getGroupIdsAndNames();
		if (groupAdapter == null)
		{
			groupAdapter = new GroupsBottomSheetDataProvider(current);
		}
		else
		{
			groupAdapter.setSourceGroups(current);
		}

		selectionDialog = BottomSheetPicker.newBuilder(context)
		 .setItemClass(UserInfo.GroupRef.class)
		 .setTitle(R.string.select_groups_title)
		 .setDataProvider(groupAdapter)
		 .setListMode(BottomSheetPicker.ListMode.CUSTOM_INDEXES_INVERTED_CHECKBOX)
		 .setPreselectedItems(current)
		 .setCustomIndexes(current)
		 .setSelectMode(BottomSheetPicker.SelectMode.MULTI_SELECT)
		 .show();
	}

	/**
	 * Shows the map's groups as a read-only list, sorting that list in place by name first. A null
	 * or empty list is passed on unchanged.
	 */
	private void showGroupInfoDialog(Context context)
	{
		List<UserInfo.GroupRef> current = (List<UserInfo.GroupRef>) viewModel.getUserFields().get("groupIds");
		if (current != null && !current.isEmpty())
		{
			Collections.sort(current, new Comparator<UserInfo.GroupRef>()
			{
				public int compareByName(UserInfo.GroupRef lhs, UserInfo.GroupRef rhs)
				{
					return lhs.getName().toLowerCase(Locale.US).compareTo(rhs.getName().toLowerCase(Locale.US));
				}

				@Override
				public int compare(UserInfo.GroupRef lhs, UserInfo.GroupRef rhs)
				{
					return compareByName(lhs, rhs);
				}
			});
		}

		selectionDialog = BottomSheetPicker.newBuilder(context)
		 .setItemClass(UserInfo.GroupRef.class)
		 .setListMode(BottomSheetPicker.ListMode.PLAIN_INFO)
		 .setTitle(R.string.user_name_edit_group)
		 .setItems(current)
		 .setSelectionListener(null)
		 .show();
	}

	/**
	 * Replaces any previous sheet with a new one in apply mode, preselected with the map's groups
	 * when present, and shows it on the parent fragment manager under the tag GroupSelection. Its
	 * results arrive in onGroupsSelected.
	 */
	private void showGroupSelectionSheet()
	{
		if (groupSheet != null)
		{
			groupSheet.dismiss();
		}
		groupSheet = new GroupSelectionBottomSheet();
		groupSheet.setListener(this);
		groupSheet.setApplyMode(true);
		List<UserInfo.GroupRef> preSelectedItems = (List<UserInfo.GroupRef>) viewModel.getUserFields().get("groupIds");
		if (preSelectedItems != null)
		{
			groupSheet.setSelectedGroups(preSelectedItems);
		}
		groupSheet.show(getParentFragmentManager(), "GroupSelection");
	}

}
