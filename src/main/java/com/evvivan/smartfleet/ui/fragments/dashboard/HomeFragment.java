/*
 * Builds the dashboard grid of feature tiles for the signed-in user and hosts a hold-to-trigger
 * panic button. On each resume, and whenever the communication service calls back through onClass,
 * initViews rebuilds the tile list from the user's role, feature settings and stored preferences,
 * and updatePermissionAndPanicButtons refreshes the two floating buttons. Tapping a tile either
 * instantiates its target fragment class or hands its action to the navigator. Holding the panic
 * button starts GPS updates; after the hold delay, triggerPanicAlert enqueues a PanicAlertCommTask
 * whose result goes to PanicAlertHandler. Protected hooks let subclasses change the adapter, the
 * wide-grid column count and whether the permission and panic buttons appear.
 */
package com.evvivan.smartfleet.ui.fragments.dashboard;

import app.AppNavigator;
import app.BaseApplication;
import database.DatabaseManager;
import app.gps.GpsFix;
import app.gps.GpsListener;
import app.gps.GpsRequestHelper;
import app.home.HomeItemAdapter;
import app.ui.impact.ImpactFeedbackBanner;
import app.rating.AppRater;
import app.score.compare.ScoreHomeItem;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.ui.SBChatHomeFragment;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.alerts.PanicAlertCommTask;
import com.evvivan.smartfleet.dbobjects.AlertNotification;
import com.evvivan.smartfleet.dbobjects.DriverCoachingVideo;
import com.evvivan.smartfleet.dbobjects.ImpactEvent;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.alertNotifications.AlertCenterFragment;
import com.evvivan.smartfleet.ui.fragments.auth.PermissionsFragment;
import com.evvivan.smartfleet.ui.fragments.breadcrumb.BreadcrumbVehicleFragment;
import com.evvivan.smartfleet.ui.fragments.drivingdynamics.DriverTrainingEntryFragment;
import com.evvivan.smartfleet.ui.fragments.equipment.EquipmentHomeFragment;
import com.evvivan.smartfleet.ui.fragments.equipment.EquipmentUiHelper;
import com.evvivan.smartfleet.ui.fragments.equipment.EquipmentWalkthroughFragment;
import com.evvivan.smartfleet.ui.fragments.halloffame.HofEntryFragment;
import com.evvivan.smartfleet.ui.fragments.impactevents.ImpactEventFeedbackFragment;
import com.evvivan.smartfleet.ui.fragments.liveMaps.LiveMapFragment;
import com.evvivan.smartfleet.ui.fragments.orders.OrdersFragment;
import com.evvivan.smartfleet.ui.fragments.pair.PairingDashboard;
import com.evvivan.smartfleet.ui.fragments.reward.admin.AdminRewardsFragment;
import com.evvivan.smartfleet.ui.fragments.reward.driver.RewardsFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.SafetyCamLandingFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.SafetyCamUpsellFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.cloud.SaveVideoEntryFragment;
import com.evvivan.smartfleet.ui.fragments.score.admin.AdminScoreFragment;
import com.evvivan.smartfleet.ui.fragments.score.driver.ScoreFragment;
import com.evvivan.smartfleet.ui.fragments.settings.ProfileFragment;
import com.evvivan.smartfleet.ui.fragments.settings.SettingsFragment;
import com.evvivan.smartfleet.ui.fragments.trip.TripsFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.UtilitiesFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceHomeFragment;
import com.evvivan.smartfleet.ui.fragments.violation.ViolationDashboardFragment;
import com.evvivan.smartfleet.ui.fragments.work.WorkFragment;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.pojo.NavItem;
import com.evvivan.smartfleet.voiceAssist.view.VoiceAssistantFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own grid item-click, button-click, communication-callback and GPS listener,
 * so each registration of this instance has to be paired with a removal in the lifecycle methods
 * below.
 */
public class HomeFragment extends FleetBaseFragment implements AdapterView.OnItemClickListener, ClassCallback,
		View.OnClickListener, GpsListener {
	private static final String TAG = "HomeFragment";
	/**
	 * Created by createAdapter in onCreateView and filled by initViews; it stays null until the
	 * view exists, which onItemClick checks for.
	 */
	protected HomeItemAdapter adapter;
	/**
	 * Kept per fragment instance, so the non-forced update check runs at most once for each
	 * instance.
	 */
	private boolean updatePromptShown;

	/**
	 * Bound to the looper of the thread that constructs the fragment; used only to delay and
	 * cancel panicRunnable.
	 */
	private Handler handler = new Handler();
	/**
	 * Built lazily the first time the panic button is enabled and then reused, so removeCallbacks
	 * always targets the same object that postDelayed scheduled.
	 */
	private Runnable panicRunnable = null;
	/**
	 * Latest fix delivered to onLocation while registered with GpsRequestHelper; triggerPanicAlert
	 * sends it only if it is under 30 seconds old.
	 */
	private Location lastLocation = null;
	/**
	 * Set false on press and true once the finger leaves the button or lifts, so later MOVE and UP
	 * events of the same gesture do nothing.
	 */
	private boolean panicGestureCancelled;
	private View.OnTouchListener panicTouchListener;

	/**
	 * Held so that the snackbar's OK action and onStop can dismiss it; stays null until the first
	 * early release.
	 */
	private Snackbar panicHelpSnackbar;
	private GridView homeGrid;
	private FloatingActionButton permissionButton;
	private FloatingActionButton panicButton;
	private View topAnchorView;
	private FrameLayout impactEventsLayout;
	private TextView impactEventsCount;

	public HomeFragment() {
	}

	/**
	 * The permission button hides when every permission is granted or a subclass turns the feature
	 * off. A switch from visible to hidden is logged because it means permissions were changed
	 * outside the app. The panic button needs PANIC, SOFT_PANIC, the driver role and
	 * isPanicEnabled; when any of these is missing, it is only hidden.
	 */
	private void updatePermissionAndPanicButtons() {
		if (PermissionsFragment.hasAllPermissions() || !isPermissionEnabled()) {
			if (permissionButton.getVisibility() == View.VISIBLE) {
				FileLogger.debug(TAG,
						"checkPermissionButtonVisibility visibility changed to hidden because user modified permissions from Phone Settings");
				AppUtils.logMophoState(true);
			}
			permissionButton.hide();
		} else {
			permissionButton.show();
		}

		if (AppSettings.getInstance().getBoolean("PANIC", false) &&
				AppSettings.getInstance().getBoolean("SOFT_PANIC", false) &&
				UserManager.getUserRole() == UserType.DRIVER && isPanicEnabled()) {
			panicButton.show();
			// The runnable and listener are created once and reused on every refresh. This keeps
			// the object passed to postDelayed and removeCallbacks the same.
			if (panicRunnable == null) {
				panicRunnable = () -> triggerPanicAlert();
			}
			if (panicTouchListener == null) {
				panicTouchListener = new View.OnTouchListener() {
					// Set to the press time on ACTION_DOWN. ACTION_UP measures the hold against
					// this value to detect an early release.
					long lastReleaseTime = 0;

					/**
					 * Dismisses the help snackbar shown after releasing
					 * the panic button too early.
					 *
					 * @param v
					 * 	the clicked view
					 */
					private void dismissHelp(View v) {
						panicHelpSnackbar.dismiss();
					}

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							// Press: apply the pressed tint, arm the gesture, start GPS so a fresh
							// fix exists, and schedule the alert 5000 ms ahead. Returning true
							// keeps the MOVE and UP events of this gesture coming to this
							// listener.
							case MotionEvent.ACTION_DOWN:
								panicButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#800012")));
								panicGestureCancelled = false;
								// Start location updates so a recent fix is available for the alert
								GpsRequestHelper.getInstance().register(HomeFragment.this);
								handler.postDelayed(panicRunnable, 5000);
								lastReleaseTime = System.currentTimeMillis();
								return true;
							case MotionEvent.ACTION_MOVE:
								// Moving the finger off the button cancels the panic.
								if (!panicGestureCancelled) {
									// Create a rect at our button's location in pixels.
									Rect rect = new Rect();
									int[] rectCoords = new int[2];
									v.getDrawingRect(rect);
									v.getLocationOnScreen(rectCoords);
									rect.offset(rectCoords[0], rectCoords[1]);
									if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
										// Leaving the bounds cancels for the rest of the gesture:
										// the pending alert is removed and GPS updates stop.
										// Sliding back onto the button does not re-arm it.
										panicGestureCancelled = true;
										panicButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#CE0B24")));
										handler.removeCallbacks(panicRunnable);
										GpsRequestHelper.getInstance().unregister(HomeFragment.this);
									}
								}
								return true;
							case MotionEvent.ACTION_UP:
								// Only a gesture that is still armed gets here; if MOVE already
								// cancelled it, UP does nothing more.
								if (!panicGestureCancelled) {
									panicButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#CE0B24")));
									panicGestureCancelled = true;
									handler.removeCallbacks(panicRunnable);

									// If they let go of the button too early we give them some help on how to use the feature.
									if (lastReleaseTime > 0 && System.currentTimeMillis() - lastReleaseTime < 5000) {
										panicHelpSnackbar = Snackbar.make(panicButton,
												Html.fromHtml("<font color=\"#ffffff\">"
														+ BaseApplication.getAppContext().getString(R.string.panic_time_help_text) + "</font>"), Snackbar.LENGTH_LONG);
										panicHelpSnackbar.setAction(R.string.ok, v2 -> dismissHelp(v2)).show();
										GpsRequestHelper.getInstance().unregister(HomeFragment.this);
									}
								}

								return true;
							// Other touch actions are not consumed by this listener.
							default:
								return false;
						}

					}
				};
			}
			// Attached again on every refresh; it is the same instance each time, so its stored
			// press time carries over.
			panicButton.setOnTouchListener(panicTouchListener);
		} else {
			panicButton.hide();
		}
	}

	/**
	 * Returns the number of alerts newer than the stored last-seen time, or -1 when web
	 * notifications are off or none are newer. For example, last seen 1000 with rows at ALERT_TIME
	 * 1500 and 2000 gives 2; with none newer, the 0 becomes -1. Callers only add a badge for
	 * positive values.
	 */
	private int getUnseenAlertCount() {
		int count = -1;
		if (AppSettings.getInstance().getBoolean("WEB_NOTIFICATIONS", false)) {
			count = DatabaseManager.getInstance().count(AlertNotification.class, "ALERT_TIME > " +
					AppPreferences.getInstance().getLong("APP_ALERT_LAST_SEEN_TIME", 0));
		}

		if (count == 0) {
			count = -1;
		}

		return count;
	}

	//Equipment feature
	private NavItem buildEquipmentTile() {
		// The tile carries the new-text badge until its first tap. The first tap also opens the
		// walkthrough at page index 1 and records that it was shown, so later taps go straight to
		// EquipmentHomeFragment.
		String badgeText = null;

		if (!AppPreferences.getInstance().getBoolean("APP_EQUIPMENT_TILE_CLICKED", false)) {
			badgeText = BaseApplication.getAppContext().getString(R.string.new_text);
		}

		final NavItem tile = new NavItem(R.string.et_title, R.drawable.home_ic_et, -1, null, new Runnable() {
			@Override
			public void run() {
				// Recorded before navigating, so the next initViews rebuild drops the badge
				// however the walkthrough ends.
				AppPreferences.getInstance().setBoolean("APP_EQUIPMENT_TILE_CLICKED", true);
				if (!AppPreferences.getInstance().getBoolean("APP_EQUIPMENT_TILE_TUTORIAL_SHOWN", false)) {
					Bundle args = new Bundle();
					args.putInt("KEY_PAGE_INDEX", 1);
					EquipmentWalkthroughFragment equipmentWalkthroughFragment = new EquipmentWalkthroughFragment();
					equipmentWalkthroughFragment.setArguments(args);
					AppNavigator.getInstance().navigateTo(equipmentWalkthroughFragment);
					AppPreferences.getInstance().setBoolean("APP_EQUIPMENT_TILE_TUTORIAL_SHOWN", true);
				} else {
					AppNavigator.getInstance().navigateTo(new EquipmentHomeFragment());
				}
			}
		}, badgeText);
		tile.setBadgeCount(Color.rgb(28, 77, 14));
		tile.setPendingCount(-1);

		return tile;
	}

	/**
	 * Captures the summary flag chosen when the tile is built, so the same variant is used when it
	 * is tapped.
	 */
	private Runnable safetyCamRunnable(final boolean summary) {
		return () -> {
			openSafetyCam(summary);
		};
	}

	/**
	 * Returns a tile when camera controls exist (EVENT_VIDEOS plus SAFETYCAM or SURFSIGHT). For
	 * the summary variant only, it also returns one when the ad setting is on. Otherwise it
	 * returns null, which callers skip. Drivers pass false and admins pass true, so only admins
	 * can get an ad-only tile.
	 */
	private NavItem buildSafetyCamTile(boolean summary) {
		boolean showControls = AppSettings.getInstance().getBoolean("EVENT_VIDEOS", false) &&
				(AppSettings.getInstance().getBoolean("SAFETYCAM", false) ||
						AppSettings.getInstance().getBoolean("SURFSIGHT", false));
		boolean showAd = summary && AppSettings.getInstance().getBoolean("show.safetyCam.ad", false);

		if (showControls || showAd) {
			return new NavItem(R.string.home_item_title_safetycam, R.drawable.utils_ic_dash_cam, -1, null, safetyCamRunnable(summary));
		} else {
			return null;
		}
	}

	/**
	 * Driver-only tile. It needs EVENT_VIDEOS, then either REQUEST_VIDEOS with SAFETYCAM or
	 * SURFSIGHT_REQUESTED_VIDEOS with SURFSIGHT. Null means no tile.
	 */
	private NavItem buildSaveVideoTile() {
		if (UserManager.getUserRole() != UserType.DRIVER) {
			return null;
		}

		// The save video tile requires the EVENT_VIDEOS setting.
		if (!AppSettings.getInstance().getBoolean("EVENT_VIDEOS", false)) {
			return null;
		}

		if ((AppSettings.getInstance().getBoolean("REQUEST_VIDEOS", false) &&
				AppSettings.getInstance().getBoolean("SAFETYCAM", false)) ||
				(AppSettings.getInstance().getBoolean("SURFSIGHT_REQUESTED_VIDEOS", false) &&
						AppSettings.getInstance().getBoolean("SURFSIGHT", false))) {
			return new NavItem(R.string.home_item_save_video, R.drawable.utils_request_video, -1, null,
					SaveVideoEntryFragment.class);
		} else {
			return null;
		}
	}

	/**
	 * Score, chat and work tiles use actions instead of target classes, so the static open methods
	 * pick the fragment at tap time.
	 */
	private Runnable scoreRunnable() {
		return () -> openScore();
	}

	private Runnable chatRunnable() {
		return () -> openChat();
	}

	private Runnable workRunnable() {
		return () -> openWork();
	}

	/**
	 * Any of the first six settings shows the utilities tile for every role; the last five only
	 * count for drivers. For example, with only TRACKME on, this is true for a driver and false
	 * for an admin or worker.
	 */
	private boolean isUtilitiesVisible(UserType role) {
		if (AppSettings.getInstance().getBoolean("UTILITIES_FIND_IT_FORWARD", false) ||
				AppSettings.getInstance().getBoolean("APP_GALLERY", false) ||
				AppSettings.getInstance().getBoolean("SUBMIT_LEAD", false) ||
				AppSettings.getInstance().getBoolean("INSTALLATION_SELF_INSTALL", false) ||
				AppSettings.getInstance().getBoolean("ROADSIDE_ASSISTANCE", false) ||
				AppSettings.getInstance().getBoolean("FUEL_ENTRY_UTILITY", false)) {
			return true;
		}

		return role == UserType.DRIVER &&
				(AppSettings.getInstance().getBoolean("UTILITIES_WHERE_DID_I_PARK", false) ||
						AppSettings.getInstance().getBoolean("UTILITIES_VEHICLE_HEALTH", false) ||
						AppSettings.getInstance().getBoolean("TRACKME", false) ||
						AppSettings.getInstance().getBoolean("BATTERY_HEALTH", false) ||
						AppSettings.getInstance().getBoolean("ELOGS_UTILITY_VISTRACK", false));
	}

	private boolean isViolationVisible() {
		return (AppSettings.getInstance().getBoolean("VIOLATION_FIRST_MOVE_FORWARD", false) ||
				AppSettings.getInstance().getBoolean("VIOLATION_PSL", false));
	}

	/**
	 * Needs WORK plus at least one sub-feature; TIME_CARD alone does not count without
	 * TIME_CARD_CREATE.
	 */
	private boolean isWorkVisible() {
		return AppSettings.getInstance().getBoolean("WORK", false) &&
				((AppSettings.getInstance().getBoolean("TIME_CARD", false) &&
						AppSettings.getInstance().getBoolean("TIME_CARD_CREATE", false)) ||
						AppSettings.getInstance().getBoolean("FORMS_LITE", false) ||
						AppSettings.getInstance().getBoolean("JOB", false));
	}

	/**
	 * @see FleetBaseFragment#initViews()
	 */
	@Override
	public void initViews() {
		// Rebuilds the whole tile list on each call, so it can run repeatedly from onResume and
		// onClass. The order of the additions is the order of the grid.
		showPairingReminderOnce();

		ArrayList<NavItem> items = new ArrayList<>();
		// Without a fleet subscription, every role-based tile is skipped and only profile and
		// settings remain.
		if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false)) {
			UserType role = UserManager.getUserRole();
			if (role == UserType.DRIVER) {
				if (AppSettings.getInstance().getBoolean("SCORE", false)) {
					// -1 is the default when no score is stored and gives the plain score tile;
					// any stored score uses ScoreHomeItem instead.
					int latestScore = AppPreferences.getInstance().getInt("FLEET_SCORE_LATEST", -1);

					if (latestScore == -1) {
						items.add(new NavItem(R.string.home_item_title_score, R.drawable.home_ic_score, -1,
								"SCORE", scoreRunnable(), null));
					} else {
						items.add(new ScoreHomeItem(scoreRunnable()));
					}
				}

				if (AppSettings.getInstance().getBoolean("REWARDS_REWARDS", false)) {
					String badgeText = null;
					// The badge is the sum of the two stored counts. For example, 2 latest plus 1
					// processed shows "3"; a total of 0 leaves no badge.
					int badgeCount = AppPreferences.getInstance().getInt("REWARDS_COUNT_LATEST", 0) +
							AppPreferences.getInstance().getInt("REWARDS_COUNT_PROCESSED", 0);
					if (badgeCount > 0) {
						badgeText = Integer.toString(badgeCount);
					}

					items.add(new NavItem(R.string.home_item_title_rewards, R.drawable.home_ic_rewards, -1,
							"REWARDS_REWARDS", RewardsFragment.class, badgeText));
				}

				if (AppSettings.getInstance().getBoolean("TRIPS", false)) {
					items.add(new NavItem(R.string.home_item_title_trips, R.drawable.home_ic_trips, -1,
							"TRIPS", TripsFragment.class));
				}

				if (EquipmentUiHelper.areEquipmentViewsEnabled()) {
					items.add(buildEquipmentTile());
				}

				if (isWorkVisible()) {
					items.add(new NavItem(R.string.home_item_title_work, R.drawable.home_ic_work, -1, "WORK",
							workRunnable()));
				}

				NavItem saveVideoTile = buildSaveVideoTile();
				if (saveVideoTile != null) {
					items.add(saveVideoTile);
				}

				NavItem safetyCamItem = buildSafetyCamTile(false);
				if (safetyCamItem != null) {
					items.add(safetyCamItem);
				}

				if (isViolationVisible()) {
					items.add(new NavItem(R.string.home_item_title_violation, R.drawable.home_ic_violations, -1, null,
							ViolationDashboardFragment.class));
				}

				if (AppSettings.getInstance().getBoolean("MESSAGING_MOBILE", false)) {
					items.add(new NavItem(R.string.home_item_title_chat, R.drawable.home_ic_chat, -1,
							"MESSAGING_MOBILE", chatRunnable()));
				}

				if (isUtilitiesVisible(role)) {
					items.add(new NavItem(R.string.home_item_title_utils, R.drawable.home_ic_utils, -1, null,
							UtilitiesFragment.class));
				}

				if (AppUtils.isVehiclePairingEnabled()) {
					int pairingType;
					int icon;
					pairingType = AppUtils.getPairingType();
					if (pairingType == 0 || pairingType == 7 ||
							(pairingType == 1 &&
									AppPreferences.getInstance().getBoolean("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE", false))) {
						icon = R.drawable.home_ic_pairing;
					} else {
						// BT pairing
						icon = R.drawable.home_ic_pairing_bt;
					}
					items.add(new NavItem(R.string.pairing_dashboard_title, icon, -1, "VEHICLE_PAIRING",
							PairingDashboard.class));
				}

				if (MaintenanceAccessHelper.isAvailable()) {
					items.add(new NavItem(R.string.se_title, R.drawable.home_ic_maintenance, -1,
							"SERVICE_ENTRY", MaintenanceHomeFragment.class));
				}

				if (AppSettings.getInstance().getBoolean("DRIVER_COACHING", false)) {
					String badgeText = null;
					DatabaseManager dbManager = DatabaseManager.getInstance();
					// Counts coaching videos that have not been started (null or 'not started'
					// status) and have not expired, with the current time in milliseconds as the
					// cutoff.
					int badgeCount = dbManager.count(DriverCoachingVideo.class,
							"(STATUS IS NULL OR STATUS='not started') AND EXPIRY_TIME>" + System.currentTimeMillis());
					if (badgeCount > 0) {
						badgeText = Integer.toString(badgeCount);
					}

					items.add(new NavItem(R.string.dt_entry_title, R.drawable.home_ic_coaching, -1,
							"DRIVER_COACHING", DriverTrainingEntryFragment.class, badgeText));
				}

				if (AppSettings.getInstance().getBoolean("AFM_ASSISTANT", false)) {
					items.add(new NavItem(R.string.home_item_title_assistant,
							R.drawable.home_ic_assistant, -1, null, VoiceAssistantFragment.class));
				}

				if (AppSettings.getInstance().getBoolean("impact.feedback.enabled", false)) {
					// A null selection counts every stored impact event.
					int impactEventCount = DatabaseManager.getInstance().count(ImpactEvent.class, null);

					if (impactEventCount > 0) {
						// The preference defaults to true, so events show the banner at the top
						// anchor and hide the floating button. Once the preference is false, the
						// floating button shows the count instead.
						if (AppPreferences.getInstance().getBoolean("IMPACT_FEEDBACK_BANNER_IS_REQUIRED", true)) {
							ImpactFeedbackBanner.getInstance().showBanner(topAnchorView, impactEventCount);
							impactEventsLayout.setVisibility(View.GONE);
						} else {
							impactEventsCount.setText(String.format(Locale.US, "%d", impactEventCount));
							impactEventsLayout.setVisibility(View.VISIBLE);
						}
					} else {
						// With no events, the preference is reset, so the next batch of events
						// brings the banner back.
						AppPreferences.getInstance().setBoolean("IMPACT_FEEDBACK_BANNER_IS_REQUIRED", true);
						impactEventsLayout.setVisibility(View.GONE);
					}
				} else {
					// With the feature off, both the floating button and any banner are removed.
					impactEventsLayout.setVisibility(View.GONE);
					ImpactFeedbackBanner.getInstance().dismiss();
				}
			} else if (role == UserType.ADMIN || role == UserType.WEB_ADMIN) {
				if (AppSettings.getInstance().getBoolean("LIVE_MAPS", false)) {
					items.add(new NavItem(R.string.home_item_title_live_map, R.drawable.home_ic_live_status, -1,
							"LIVE_MAPS", LiveMapFragment.class));
				}

				if (AppSettings.getInstance().getBoolean("REPORTS_BREADCRUMB", false)) {
					items.add(new NavItem(R.string.home_item_title_breadcrumb, R.drawable.home_ic_breadcrumb, -1, null,
							BreadcrumbVehicleFragment.class));
				}

				if (EquipmentUiHelper.areEquipmentViewsEnabled()) {
					items.add(buildEquipmentTile());
				}

				if (AppSettings.getInstance().getBoolean("SCORE", false)) {
					items.add(new NavItem(R.string.home_item_title_score, R.drawable.home_ic_score, -1,
							"SCORE", scoreRunnable()));
				}

				if (AppSettings.getInstance().getBoolean("REWARDS_REWARDS", false)) {
					items.add(new NavItem(R.string.home_item_title_rewards, R.drawable.home_ic_admin_rewards, -1,
							"REWARDS_REWARDS", AdminRewardsFragment.class));
				}

				if (isWorkVisible()) {
					items.add(new NavItem(R.string.work_title, R.drawable.home_ic_work, -1,
							"WORK", workRunnable()));
				}

				NavItem scNavItem = buildSafetyCamTile(true);
				if (scNavItem != null) {
					items.add(scNavItem);
				}

				if (isViolationVisible()) {
					items.add(new NavItem(R.string.home_item_title_violation, R.drawable.home_ic_violations, -1, null,
							ViolationDashboardFragment.class));
				}

				if (AppSettings.getInstance().getBoolean("MESSAGING_MOBILE", false)) {
					items.add(new NavItem(R.string.home_item_title_chat, R.drawable.home_ic_chat, -1,
							"MESSAGING_MOBILE", chatRunnable()));
				}

				if (AppSettings.getInstance().getBoolean("REQUEST_NEW_DEVICES", false) ||
						AppSettings.getInstance().getBoolean("ADD_ON_LICENSES", false) ||
						AppSettings.getInstance().getBoolean("RMA_REQUEST", false)) {
					items.add(new NavItem(R.string.home_item_title_orders, R.drawable.home_ic_orders, -1,
							null, OrdersFragment.class));
				}

				if (isUtilitiesVisible(role)) {
					items.add(new NavItem(R.string.home_item_title_utils, R.drawable.home_ic_utils, -1,
							null, UtilitiesFragment.class));
				}

				if (MaintenanceAccessHelper.isAvailable()) {
					items.add(new NavItem(R.string.se_title, R.drawable.home_ic_maintenance, -1,
							"SERVICE_ENTRY", MaintenanceHomeFragment.class));
				}

				if (AdminViewUtils.hasAdminFeatures()) {
					items.add(new NavItem(R.string.admin_title, R.drawable.home_ic_admin, -1,
							null, AdminHomeFragment.class));
				}

			} else if (role == UserType.WORKER) {
				if (isUtilitiesVisible(role)) {
					items.add(new NavItem(R.string.home_item_title_utils, R.drawable.home_ic_utils, -1,
							null, UtilitiesFragment.class));
				}
			}

			if (AppSettings.getInstance().getBoolean("HALL_OF_FAME", false)) {
				items.add(new NavItem(R.string.hof_title, R.drawable.home_ic_hof, -1, null, HofEntryFragment.class));
			}

			// Include the Alerts menu item at the end (just above settings and profile)
			if (AppSettings.getInstance().getBoolean("WEB_NOTIFICATIONS", false)) {
				String badgeText = null;

				int unseenAlertCount = getUnseenAlertCount();

				if (unseenAlertCount > 0) {
					badgeText = Integer.toString(unseenAlertCount);
				}

				items.add(new NavItem(R.string.alert_center_title, R.drawable.home_ic_alert, -1, null, AlertCenterFragment.class, badgeText));
			}
		}

		// Every user gets these two tiles, subscribed or not, and they always come last.
		items.add(new NavItem(R.string.home_item_title_profile, R.drawable.home_ic_profile, -1, null, ProfileFragment.class));
		items.add(new NavItem(R.string.home_item_title_settings, R.drawable.home_ic_settings, -1, null, SettingsFragment.class));

		// if there are less than 7 items, make the grid two wide no matter what the screen size.
		if (items.size() < 7) {
			homeGrid.setNumColumns(2);
		} else {
			homeGrid.setNumColumns(getColumnCount());
		}

		// Replaces the adapter's items wholesale. The adapter comes from onCreateView, so this
		// must run after the view is created.
		adapter.setItems(items);
	}

	@Override
	public String getFragmentTag() {
		return TAG;
	}

	@Override
	public String getScreenName() {
		return "Dashboard";
	}

	/**
	 * Chooses the score screen by role at tap time; any other role gets no navigation.
	 */
	private static void openScore() {
		UserType role = UserManager.getUserRole();
		if (role == UserType.DRIVER) {
			AppNavigator.getInstance().navigateTo(new ScoreFragment());
		} else if (role == UserType.ADMIN || role == UserType.WEB_ADMIN) {
			AppNavigator.getInstance().navigateTo(new AdminScoreFragment());
		}
	}

	private static void openChat() {
		AppNavigator.getInstance().navigateTo(new SBChatHomeFragment());
	}

	private static void openWork() {
		AppNavigator.getInstance().navigateTo(new WorkFragment());
	}

	private static void dismissRatePrompt() {
		AppRater.showRatingDialog(false);
	}

	/**
	 * Clears the flag after showing the dialog, so the reward prompt is offered only once.
	 */
	private static void acceptRatePromptReward() {
		AppRater.showRatingDialog(true);
		AppPreferences.getInstance().setBoolean("APP_RATE_CAN_SHOW_REWARD_PROMPT", false);
	}


	/**
	 * Consumes multi-touch events and marks the grid pressed
	 * when a touch lands on an item.
	 */
	private boolean onGridTouch(View view, MotionEvent motionEvent) {
		// Returning true swallows the event, so the grid does not react to touches with two or
		// more fingers.
		if (motionEvent.getPointerCount() >= 2) {
			return true;
		}

		final int action = motionEvent.getAction();
		switch (action) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				// Uses the first pointer's coordinates, which are relative to the grid, as
				// pointToPosition expects.
				int x = (int) motionEvent.getX(0);
				int y = (int) motionEvent.getY(0);
				int position = homeGrid.pointToPosition(x, y);
				if (position == AdapterView.INVALID_POSITION) {
					return false;
				}

				// Falls through to return false, so GridView still runs its own press and click
				// handling.
				homeGrid.setPressed(true);
		}

		return false;
	}

	private void setGridTouchListener() {
		homeGrid.setOnTouchListener((view, motionEvent) -> onGridTouch(view, motionEvent));
	}

	@Override
	public void onClass(Class responseType) {
		initViews();
		updatePermissionAndPanicButtons();
	}

	/**
	 * Subclasses can override these hooks to hide the panic or permission button, supply another
	 * adapter or change the wide-grid column count.
	 */
	protected boolean isPanicEnabled() {
		return true;
	}

	protected boolean isPermissionEnabled() {
		return true;
	}

	protected HomeItemAdapter createAdapter() {
		return new HomeItemAdapter(null, true);
	}

	protected int getColumnCount() {
		return 3;
	}

	@Override
	public void onError(String errorMessage) {
	}

	@Override
	public void onLocation(Location location) {
		// The fix is only stored; triggerPanicAlert decides whether it is recent enough to send.
		lastLocation = location;
	}

	@Override
	public void onClick(View view) {
		// Both buttons route here because onCreateView sets this fragment as their click listener.
		if (view.getId() == R.id.home_btn_permission) {
			AppNavigator.getInstance().navigateTo(new PermissionsFragment());
		} else if (view.getId() == R.id.impact_events_btn) {
			AppNavigator.getInstance().navigateTo(new ImpactEventFeedbackFragment());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only binds views and wires listeners. Tile content and button visibility come from
		// onResume, so initViews replaces the column count set here.
		// updatePermissionAndPanicButtons attaches the panic button's touch listener later.
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		topAnchorView = view.findViewById(R.id.top_anchor);
		homeGrid = (GridView) view.findViewById(R.id.home_grid);
		impactEventsLayout = view.findViewById(R.id.impact_events_btn_layout);
		impactEventsCount = view.findViewById(R.id.impact_events_count);
		homeGrid.setOnItemClickListener(this);
		homeGrid.setNumColumns(getColumnCount());
		adapter = createAdapter();
		homeGrid.setAdapter(adapter);
		setGridTouchListener();
		permissionButton = view.findViewById(R.id.home_btn_permission);
		permissionButton.setOnClickListener(this);
		panicButton = view.findViewById(R.id.home_btn_panic);
		view.findViewById(R.id.impact_events_btn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops any GPS updates the panic gesture started and removes the impact banner, which is
		// anchored to topAnchorView.
		GpsRequestHelper.getInstance().unregister(this);
		ImpactFeedbackBanner.getInstance().dismiss();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		// Clicks that arrive before onCreateView has created the adapter are ignored.
		if (adapter == null) {
			return;
		}

		NavItem navItem = adapter.getItem(position);

		if (navItem.getTargetClass() != null) {
			try {
				// The target class is instantiated reflectively, so it needs an accessible
				// no-argument constructor and must be a FleetBaseFragment. Any failure is caught,
				// logged and shown as an error dialog.
				FleetBaseFragment fragment = (FleetBaseFragment) navItem.getTargetClass().newInstance();
				AppNavigator.getInstance().navigateTo(fragment);
			} catch (Exception e) {
				FileLogger.error(TAG, "Chat Registration Error ", e);
				AppNavigator.getInstance().showDialog(R.string.app_name, R.string.unexpected_error_msg, R.string.ok, null);
			}
		} else if (navItem.getAction() != null) {
			AppNavigator.getInstance().navigateToAction(navItem.getAction());
		} else {
			// A tile with neither a target class nor an action is treated as locked.
			AppNavigator.getInstance().showDialog(R.string.home_item_locked_title, R.string.home_item_locked_msg, R.string.ok, null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with addListener in onResume, so onClass never runs while the fragment is paused.
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Tiles and buttons are rebuilt on every resume so that settings and counts changed on
		// other screens show up.
		initViews();
		updatePermissionAndPanicButtons();
		CommunicationService.getInstance().addListener(this);

		// A version code above 186 means an app update is available.
		if (AppPreferences.getInstance().getInt("APP_UPDATED_VERSION_CODE", 0) > 186 &&
				HomeFragment.class.equals(this.getClass()) &&
				(AppPreferences.getInstance().getBoolean("APP_UPDATED_FORCE_FLAG", false) || !updatePromptShown)) {
			AppUtils.checkAppUpdate(false);
			updatePromptShown = true;
		} else if (AppRater.shouldPromptForRating()) {
			homeGrid.postDelayed(() -> dismissRatePrompt(), 100);
		} else if (AppPreferences.getInstance().getBoolean("APP_RATE_CAN_SHOW_REWARD_PROMPT", false)) {
			homeGrid.postDelayed(() -> acceptRatePromptReward(), 100);
		} else if (EquipmentUiHelper.areEquipmentViewsEnabled() &&
				!AppPreferences.getInstance().getBoolean("APP_EQUIPMENT_DASHBOARD_TUTORIAL_SHOWN", false)) {

			// Uses a different preference from the equipment tile's tutorial flag, so this
			// walkthrough and the tile's page-1 walkthrough are tracked separately.
			homeGrid.postDelayed(new Runnable() {
				@Override
				public void run() {
					AppNavigator.getInstance().navigateTo(new EquipmentWalkthroughFragment());
					AppPreferences.getInstance().setBoolean("APP_EQUIPMENT_DASHBOARD_TUTORIAL_SHOWN", true);

				}
			}, 100);
		}
	}

	@Override
	public void onStop() {
		// Cancels a pending hold so the alert cannot fire after the screen stops, restores the
		// resting tint and dismisses the help snackbar. GPS registration is released in
		// onDestroyView or along the alert path.
		super.onStop();

		if (panicHelpSnackbar != null) {
			panicHelpSnackbar.dismiss();
		}

		if (panicButton != null) {
			panicButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#CE0B24")));
		}

		handler.removeCallbacks(panicRunnable);
	}

	private void triggerPanicAlert() {
		// Runs on the handler after a 5000 ms hold. Each failing guard shows an alert and stops
		// GPS updates. The success path keeps GPS registered until PanicAlertHandler receives the
		// result.
		if (!NetworkUtils.isNetworkAvailable()) {
			AppNavigator.getInstance().showAlert(R.string.error, R.string.no_network_msg);
			GpsRequestHelper.getInstance().unregister(this);
		} else if (System.currentTimeMillis() - AppPreferences.getInstance().getLong("PANIC_CREATE_TIME", 0) < 300000 &&
				(!AppUtils.isBlankString(AppPreferences.getInstance().getString("ACTIVE_PANIC_ALERT_ID", null)) ||
						!AppUtils.isBlankString(AppPreferences.getInstance().getString("ACTIVE_PANIC_LOCATION_ID", null)))) {
			AppNavigator.getInstance().showAlert(R.string.error, R.string.panic_already_active);
			GpsRequestHelper.getInstance().unregister(this);
		} else {
			try {
				Vibrator v = (Vibrator) BaseApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
				// Vibrate for 500 milliseconds
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
				} else {
					//deprecated in API 26
					v.vibrate(500);
				}
			} catch (Exception ex) {
				// Vibration failures are only logged, so they never stop the alert from being
				// sent.
				FileLogger.error(TAG, "Error while vibrating the device.", ex);
			}

			AnalyticsUtils.getInstance().logEvent("MOBILE_PANIC_TRIGGERED");
			AppNavigator.getInstance().showProgress(R.string.panic_create_progress);

			final GpsFix gpsFix;
			// The stored fix is sent only when it is under 30000 ms old. For example, a fix 12 s
			// old is sent, while one 45 s old gives a null fix. Location.getTime is in epoch
			// milliseconds, like currentTimeMillis.
			if (lastLocation != null && System.currentTimeMillis() - lastLocation.getTime() < 30000) {
				gpsFix = new GpsFix(lastLocation);
			} else {
				gpsFix = null;
			}

			// The handler keeps this fragment so it can unregister it from GPS updates when the
			// request completes.
			CommunicationService.getInstance().enqueue(new PanicAlertCommTask(System.currentTimeMillis(), gpsFix, new PanicAlertHandler(this)));
		}
	}

	private void openSafetyCam(boolean summary) {
		// Repeats buildSafetyCamTile's checks at tap time. Full controls open the landing screen,
		// and EVENT_VIDEOS without a camera setting shows a disabled-feature dialog. The ad opens
		// the upsell only for the summary variant. If none of these apply, the tap does nothing.
		if (AppSettings.getInstance().getBoolean("EVENT_VIDEOS", false) &&
				(AppSettings.getInstance().getBoolean("SAFETYCAM", false) ||
						AppSettings.getInstance().getBoolean("SURFSIGHT", false))) {
			AppNavigator.getInstance().navigateTo(new SafetyCamLandingFragment());
		} else if (AppSettings.getInstance().getBoolean("EVENT_VIDEOS", false)) {
			AppNavigator.getInstance().showDialogWithIcon(
					ResourcesCompat.getDrawable(getResources(),
							R.drawable.ars_ic_err, null),
					null,
					getString(R.string.feature_disabled_error));

		} else if (summary && AppSettings.getInstance().getBoolean("show.safetyCam.ad", false)) {
			AppNavigator.getInstance().navigateTo(new SafetyCamUpsellFragment());
		}
	}

	@Override
	protected String getScreenTitle() {
		return getString(R.string.home_title);
	}
}
