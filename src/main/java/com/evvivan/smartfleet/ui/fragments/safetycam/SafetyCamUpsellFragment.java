/*
 * Shows a SafetyCam sales screen with two actions: playing a built-in demo clip and submitting a
 * contact request for cameras. Tapping start opens a dialog prefilled with the current user's
 * email and phone, where the user picks a camera quantity; after local checks it sends the request
 * through SafetyCamVolleyTask with this fragment as callback. A successful reply stores a
 * preference flag and swaps the start button for a success panel, and onCreateView reads that flag
 * so the swap holds on later visits. While resumed the status bar is white; onPause restores the
 * primary dark color.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.volleyTasks.SafetyCamVolleyTask;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideoFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideos;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.EventType;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.CameraViewType;

/**
 * Fragment displayed to upsell safetycam
 *
 */
public class SafetyCamUpsellFragment extends FleetBaseFragment implements View.OnClickListener, VolleyCallback {

	/**
	 * Last dialog shown; kept so a second tap while it is open does nothing.
	 */
	private AppDialog upsellDialog;

	/**
	 * The start button and the success panel are always toggled opposite each other, by
	 * onCreateView and onResponse.
	 */
	private View startButton;

	private View successLayout;

	@Override
	protected String getScreenTitle() {
		return null;
	}

	@Override
	public String getScreenName() {
		return "SafetyCam";
	}

	@Override
	public boolean isBackStackEnabled() {
		return false;
	}

	@Override
	public String getFragmentTag() {
		return "SafetyCamUpsellFragment";
	}

	@Override
	public void initViews() {
	}

	@Override
	public void onError(VolleyError error) {

	}

	/**
	 * Both clickable views register this fragment as listener in onCreateView, so dispatch is by
	 * view id.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.safetycam_upsell_start) {
			showUpsellDialog();
		} else if (view.getId() == R.id.safetycam_upsell_watch_demo) {
			showDemoVideo();
		}
	}

	/**
	 * Without a network connection it shows an error message and opens nothing.
	 */
	private void showDemoVideo() {
		if (!NetworkUtils.isNetworkAvailable()) {
			AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.MESSAGE_TYPE_ERROR);
			return;
		}

		// Builds a sample record in memory; the id is the current time in milliseconds, so each
		// call gets a distinct id, while the event time is fixed.
		SafetyCamVideos video = new SafetyCamVideos();
		video.setEventVideoId(Long.toString(System.currentTimeMillis()));
		video.setVehicleName("RedF-150");
		video.setFirstName("Iron");
		video.setLastName("Man");
		video.setDisplayName("Hard Core Braking");
		video.setEventType(EventType.SC_HARD_CORE_BRAKING_MESSAGE.getValue());
		video.setAddress("100 Example Street, Springfield, 00000, USA");
		video.setEventTime(1563847583000L);
		// Both road-facing and driver-facing slots get a remote clip, so the player has two camera
		// views.
		video.setMediaSlot(CameraViewType.ROAD_FACING,
				"https://safetycam-demo.example/004_1563881778_A_1719240094_000001.mp4", null, null);

		video.setMediaSlot(CameraViewType.DRIVER_FACING,
				"https://safetycam-demo.example/004_1563881778_B_1719240094_000002.mp4", null, null);

		// The record travels serialized under SAFETY_CAM_VIDEO in the arguments of
		// SafetyCamVideoFragment.
		Bundle b = new Bundle();
		b.putSerializable("SAFETY_CAM_VIDEO", video);
		SafetyCamVideoFragment fragment = new SafetyCamVideoFragment();
		fragment.setArguments(b);
		AppNavigator.getInstance().showFragment(fragment, true);
	}

	private void showUpsellDialog() {

		// Guards run in order (no attached activity, a dialog already open, no network), and each
		// returns before any dialog is built.
		if (getActivity() == null) {
			return;
		}

		if (upsellDialog != null && upsellDialog.isShowing()) {
			return;
		}

		if (!NetworkUtils.isNetworkAvailable()) {
			AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.MESSAGE_TYPE_ERROR);
			return;
		}

		AppDialog.Builder b = new AppDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.safetycam_upsell_dialog, null);

		// Fields start filled from the current user's email and primary contact number, and the
		// user may edit them.
		final EditText email = (EditText) layout.findViewById(R.id.safetycam_upsell_email);
		email.setText(UserManager.getCurrentUser().email);

		final EditText phone = (EditText) layout.findViewById(R.id.safetycam_upsell_phone);
		phone.setText(UserManager.getCurrentUser().primaryContactNumber);

		final RadioGroup unitsGroup = (RadioGroup) layout.findViewById(R.id.cam_units_radigroup);
		RadioButton rb = (RadioButton) layout.findViewById(R.id.cam_units_one);
		rb.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
		rb = (RadioButton) layout.findViewById(R.id.cam_units_ten);
		rb.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
		rb = (RadioButton) layout.findViewById(R.id.cam_units_hundred);
		rb.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
		rb = (RadioButton) layout.findViewById(R.id.cam_units_thousand);
		rb.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));

		b.setView(layout);
		b.setTitle(R.string.safetycam_upsell_start_dialog_title);
		b.setCancelable(true);
		b.setCanceledOnTouchOutside(true);

		b.setNegativeButton(R.string.cancel, null);
		b.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Clears errors left by an earlier failed attempt before checking again.
				email.setError(null);
				phone.setError(null);
				// Maps the checked radio id to a quantity: the ten button gives 10, and with none
				// checked the count stays -1 and is sent as is.
				int camCount = -1;
				int val = unitsGroup.getCheckedRadioButtonId();
				if (val == R.id.cam_units_one) {
					camCount = 1;
				} else if (val == R.id.cam_units_ten) {
					camCount = 10;
				} else if (val == R.id.cam_units_hundred) {
					camCount = 100;
				} else if (val == R.id.cam_units_thousand) {
					camCount = 1000;
				}
				FileLogger.log("SafetyCamUpsell", "units count " + camCount);

				// Checks stop at the first failure, in order: empty email, email not matching
				// Patterns.EMAIL_ADDRESS, empty phone, phone not matching Patterns.PHONE. The
				// failing field gets an error and focus, and the method returns before dismissing
				// or sending.
				String emailDest = email.getText().toString();
				if (AppUtils.isEmpty(emailDest)) {
					email.setError(BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_empty_email));
					email.requestFocus();
					return;
				} else if (!Patterns.EMAIL_ADDRESS.matcher(emailDest).matches()) {
					email.setError(BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_invalid_email));
					email.requestFocus();
					return;
				}

				String phoneDest = phone.getText().toString();
				if (AppUtils.isEmpty(phoneDest)) {
					phone.setError(BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_empty_phone));
					phone.requestFocus();
					return;
				} else if (!Patterns.PHONE.matcher(phoneDest).matches()) {
					phone.setError(BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_invalid_phone));
					phone.requestFocus();
					return;
				}
				// Reached only when both fields pass; the reply comes back to onResponse or
				// onError of this fragment.
				dialog.dismiss();

				(new SafetyCamVolleyTask()).sendUpsellRequest(emailDest, phoneDest, camCount, SafetyCamVolleyTask.UpsellType.BUY_SAFETYCAM, SafetyCamUpsellFragment.this);
			}
		});

		if (upsellDialog != null && upsellDialog.isShowing()) {
			upsellDialog.dismiss();
		}
		// Keeps the shown dialog so the isShowing check at the top can block a duplicate.
		upsellDialog = b.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_safetycam_upsell, container, false);

		view.findViewById(R.id.safetycam_upsell_watch_demo).setOnClickListener(this);
		startButton = view.findViewById(R.id.safetycam_upsell_start);
		startButton.setOnClickListener(this);

		successLayout = view.findViewById(R.id.safetycam_upsell_success_layout);
		successLayout.setVisibility(View.GONE);

		// The flag written by onResponse decides the starting state, so after a successful submit
		// the start button stays hidden on later visits.
		if (AppPreferences.getInstance().getBoolean("SAFETY_CAM_UPSELL_KNOW_MORE_SUBMITTED", false)) {
			startButton.setVisibility(View.GONE);
			successLayout.setVisibility(View.VISIBLE);
		} else {
			startButton.setVisibility(View.VISIBLE);
			successLayout.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes the white status bar set in onResume when the screen leaves the foreground.
		AppNavigator.getInstance().getCurrentActivity().getWindow().setStatusBarColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_primary_dark));
	}

	@Override
	public void onResponse(Object response) {
		// The response body is ignored; any successful reply stores the flag and shows the success
		// panel at once.
		AppPreferences.getInstance().putBoolean("SAFETY_CAM_UPSELL_KNOW_MORE_SUBMITTED", true);
		successLayout.setVisibility(View.VISIBLE);
		startButton.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();

		AppNavigator.getInstance().getCurrentActivity().getWindow().setStatusBarColor(Color.WHITE);

	}
}
