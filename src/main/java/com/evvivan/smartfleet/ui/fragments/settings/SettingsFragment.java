/*
 * Builds the settings screen, where each control writes its choice to AppPreferences as soon as
 * the user changes it. onCreateView inflates the layout, fills the spinners and switches from
 * stored values and then calls setUpListeners to attach the change handlers. initViews runs on
 * every onResume, and on each CommunicationService event while the fragment is resumed. It
 * rebuilds the compare-type choices and shows or hides sections by user role and AppSettings
 * flags. onDestroyView compares the final compare-type and averaging-period selections with the
 * values captured at creation, and on a difference it clears cached score data and requests a
 * sync.
 */
package com.evvivan.smartfleet.ui.fragments.settings;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.TileManager;
import com.evvivan.smartfleet.addon.AddOnCommunicator;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.LandingTileCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.AppUpdateFetcher;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.dbobjects.ScoreTrend;
import com.evvivan.smartfleet.ui.fragments.auth.BiometricHelper;
import com.evvivan.smartfleet.ui.fragments.utilities.fif.PoiCategoryAdapter;
import com.evvivan.smartfleet.ui.widget.ExpandableGridView;
import com.evvivan.smartfleet.ui.widget.ListViewFullyExpanded;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AveragingPeriod;
import com.evvivan.smartfleet.utility.FontFamily;
import com.evvivan.smartfleet.utility.SearchRadiusOptions;
import com.evvivan.smartfleet.utility.TripMetric;
import com.evvivan.smartfleet.utility.UserType;
import org.joda.time.DateTime;
import database.DatabaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registers itself with CommunicationService as a ClassCallback only between onResume and onPause,
 * so server events refresh the section visibility only while the screen is shown.
 */
public class SettingsFragment extends FleetBaseFragment implements ClassCallback {

  /**
   * Row holding the biometric login switch, shown only when biometrics report status 0 and a
   * password is stored.
   */
  private View loginScreenView;

  /**
   * Checked only when biometric login is both enabled and enrolled in preferences; its listener is
   * detached while callbacks reset it.
   */
  private SwitchCompat biometricLoginSwitch;

  /**
   * Averaging period read from preferences in onCreateView; onDestroyView compares it with the
   * spinner's final item to detect a change.
   */
  private AveragingPeriod avgScorePeriod;
  private Spinner averagingPeriodSpinner;

  /**
   * Starts at -1 in onCreateView as "not captured yet"; the first initViews stores the initial
   * compare selection here so onDestroyView can compare against it.
   */
  private int compareTypeIndex;
  private View compareTypeSection;
  private Spinner compareTypeSpinner;
  /**
   * Value of "score.compare.type" from AppSettings: 0 offers group and company, 1 offers only
   * group, and any other value offers only company.
   */
  private int compareType;

  private TextView dateFormatDesc;
  private Spinner dateFormatSpinner;
  /**
   * Fixed-size list from Arrays.asList, so the separator handlers can replace entries in place
   * with set() but nothing can be added or removed.
   */
  private List dateFormatOptions;

  private TextView dateSeparatorDesc;
  private Spinner dateSeparatorSpinner;
  /**
   * Separator choices loaded from resources, indexed by spinner position.
   */
  private List dateSeparatorOptions;

  private TextView fifRadiusTitle;
  private Spinner fifRadiusSpinner;
  private View fifSection;
  /**
   * Six slot views for quick search categories, filled by refreshQuickItems in list order.
   */
  private View[] fifQuickItemViews;

  private SwitchCompat mapTypeSwitch;
  private SwitchCompat mapThemeSwitch;
  private Button mapThemeChooseButton;
  private Spinner navigationTypeSpinner;
  /**
   * Display names of the navigation providers; spinner positions index into this list when the
   * choice is stored.
   */
  private ArrayList navigationProviders;
  private SwitchCompat panicHardwareSwitch;
  private View panicSection;
  /**
   * Kept in a field so the biometric prompt callbacks can detach and then reattach the same
   * listener around their setChecked calls.
   */
  private CompoundButton.OnCheckedChangeListener biometricListener;

  private View rootView;

  private Button rateAppButton;

  private View scorePreferenceView;
  private SwitchCompat timeFormatSwitch;
  private TextView timeFormatDesc;

  private Spinner landingScreenSpinner;

  private View tripDetailsView;
  private SwitchCompat tripCombineSwitch;
  private View tripSection;
  private View appDetailsView;

  /**
   * Time of the last counted tap on the app details, or -1 when no tap sequence is in progress;
   * used with tapCount to detect five quick taps.
   */
  private long lastTapTime = -1;
  private int tapCount = 0;

  private Button versionHistoryButton;
  private Button updateCheckButton;

  /**
   * Refreshes what may change while the screen is open: the compare-type choices and which
   * sections are visible. Called from onResume and onClass. On a first pass with stored flag true
   * and compareType 0, the spinner gets two options, selects index 0 and compareTypeIndex becomes
   * 0. Later passes leave compareTypeIndex alone, so it keeps the value from when the view was
   * created.
   */
  @Override
  public void initViews() {
    // Stored flag true maps to the group entry at index 0 and false to company at index 1; this
    // only holds for the two-option case below.
    int selectedCompareIndex = AppPreferences.getInstance().getBoolean("SETTINGS_COMPARE_WITH_GROUP", true) ? 0 : 1;
    compareType = AppSettings.getInstance().getInt("score.compare.type", 0);
    String[] options;
    if (compareType == 0) {
      options = new String[] {
          BaseApplication.getAppContext().getString(R.string.settings_compare_type_group),
          BaseApplication.getAppContext().getString(R.string.settings_compare_type_company)
      };
    } else if (compareType == 1) {
      // With one option the only valid index is 0, whatever the stored flag says.
      options = new String[] { BaseApplication.getAppContext().getString(R.string.settings_compare_type_group) };
      selectedCompareIndex = 0;
    } else {
      options = new String[] { BaseApplication.getAppContext().getString(R.string.settings_compare_type_company) };
      selectedCompareIndex = 0;
    }

    ArrayAdapter<String> compareAdapter = new ArrayAdapter<>(BaseApplication.getAppContext(), R.layout.settings_spinner_text, options);
    compareTypeSpinner.setAdapter(compareAdapter);
    // Passing false only turns off the selection animation; the spinner still reports the
    // selection to the listener installed in setUpListeners.
    compareTypeSpinner.setSelection(selectedCompareIndex, false);
    if (compareTypeIndex == -1) {
      compareTypeIndex = selectedCompareIndex;
    }
    // A single option can't be changed, so the spinner is disabled rather than hidden.
    compareTypeSpinner.setEnabled(options.length != 1);

    if (scorePreferenceView != null) {
      if (AppSettings.getInstance().getBoolean("SCORE", false)) {
        scorePreferenceView.setVisibility(View.VISIBLE);
      } else {
        scorePreferenceView.setVisibility(View.GONE);
      }
    }

    if (tripSection != null) {
      // Admins and web admins always see the trip section; drivers see it only when the TRIPS
      // feature flag is on.
      if (UserManager.getUserRole() == UserType.ADMIN
          || UserManager.getUserRole() == UserType.WEB_ADMIN
          || (UserManager.getUserRole() == UserType.DRIVER
          && AppSettings.getInstance().getBoolean("TRIPS", false))) {
        tripSection.setVisibility(View.VISIBLE);
      } else {
        tripSection.setVisibility(View.GONE);
      }

      // A stored metric that is now disabled is removed, so the next read falls back to the
      // default id. For example, a disabled id under FIELD_TWO is removed and the read below
      // returns metric 1.
      if (!TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_ONE", 0)).isEnabled()) {
        AppPreferences.getInstance().remove("TRIP_SUMMARY_DEFAULT_FIELD_ONE");
      }
      if (!TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_TWO", 1)).isEnabled()) {
        AppPreferences.getInstance().remove("TRIP_SUMMARY_DEFAULT_FIELD_TWO");
      }
      if (!TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_THREE", 2)).isEnabled()) {
        AppPreferences.getInstance().remove("TRIP_SUMMARY_DEFAULT_FIELD_THREE");
      }

      // These labels are read after the cleanup above, so they never show a disabled metric that
      // was stored earlier.
      TextView tripDataOne = tripSection.findViewById(R.id.settings_trip_details_data_one);
      tripDataOne.setText(TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_ONE", 0)).toString());

      TextView tripDataTwo = tripSection.findViewById(R.id.settings_trip_details_data_two);
      tripDataTwo.setText(TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_TWO", 1)).toString());

      TextView tripDataThree = tripSection.findViewById(R.id.settings_trip_details_data_three);
      tripDataThree.setText(TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_THREE", 2)).toString());
    }

    if (compareTypeSection != null) {
      // The compare option applies only to drivers whose company allows comparison; the divider
      // inside the score section follows the same rule, so no stray divider stays when the row is
      // hidden.
      if (UserManager.getUserRole() == UserType.DRIVER
          && AppSettings.getInstance().getBoolean("SCORE_ALLOW_COMPARE", false)) {
        compareTypeSection.setVisibility(View.VISIBLE);

        if (scorePreferenceView != null) {
          scorePreferenceView.findViewById(R.id.settings_compare_type_divider).setVisibility(View.VISIBLE);
        }
      } else {
        compareTypeSection.setVisibility(View.GONE);

        if (scorePreferenceView != null) {
          scorePreferenceView.findViewById(R.id.settings_compare_type_divider).setVisibility(View.GONE);
        }
      }
    }

    if (fifSection != null) {
      // Only a case-insensitive "KM" gives kilometres; anything else, including the default
      // "MILES", gives the mile unit in the title.
      if ("KM".equalsIgnoreCase(AppSettings.getInstance().getString("distance", "MILES"))) {
        fifRadiusTitle.setText(String.format(BaseApplication.getAppContext().getString(R.string.settings_fif_search_radius_title), "km"));
      } else {
        fifRadiusTitle.setText(String.format(BaseApplication.getAppContext().getString(R.string.settings_fif_search_radius_title), "mi"));
      }

      // Runs before the visibility check, so the slots are current even while the section is
      // hidden.
      refreshQuickItems();

      if (AppSettings.getInstance().getBoolean("UTILITIES_FIND_IT_FORWARD", false)) {
        fifSection.setVisibility(View.VISIBLE);
      } else {
        fifSection.setVisibility(View.GONE);
      }
    }

    // Panic settings need both panic flags on and a driver role.
    if (AppSettings.getInstance().getBoolean("PANIC", false)
        && AppSettings.getInstance().getBoolean("SOFT_PANIC", false)
        && UserManager.getUserRole() == UserType.DRIVER) {
      panicSection.setVisibility(View.VISIBLE);
    } else {
      panicSection.setVisibility(View.GONE);
    }

    // Any nonzero biometric status, or a blank stored password, hides the biometric login row.
    if (BiometricHelper.getBiometricStatus() != 0
        || AppUtils.isBlankString(UserManager.getUserPassword())) {
      loginScreenView.setVisibility(View.GONE);
    } else {
      loginScreenView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public String getFragmentTag() {
    return "SettingsFragment";
  }

  @Override
  protected String getTitle() {
    return getString(R.string.settings_title);
  }

  @Override
  public String getScreenName() {
    return "Settings";
  }

  /**
   * Ignores which event arrived and re-runs initViews, so settings pushed from the server can show
   * or hide sections while the screen is open.
   */
  @Override
  public void onClass(Class event) {
    initViews();
  }

  /**
   * Looks up every view first, because initViews, the listeners and onDestroyView all use these
   * fields. Then it loads each control's stored value before setUpListeners attaches the handlers.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_settings, container, false);

    appDetailsView = rootView.findViewById(R.id.settings_app_details);
    tripSection = rootView.findViewById(R.id.settings_trip);
    scorePreferenceView = rootView.findViewById(R.id.settings_score_preference);
    compareTypeSection = rootView.findViewById(R.id.settings_compare_type);
    fifSection = rootView.findViewById(R.id.settings_fif);
    panicSection = rootView.findViewById(R.id.settings_panic);

    // Six fixed slots; refreshQuickItems fills at most six categories.
    fifQuickItemViews = new View[6];
    fifQuickItemViews[0] = rootView.findViewById(R.id.settings_fif_quick_items_1);
    fifQuickItemViews[1] = rootView.findViewById(R.id.settings_fif_quick_items_2);
    fifQuickItemViews[2] = rootView.findViewById(R.id.settings_fif_quick_items_3);
    fifQuickItemViews[3] = rootView.findViewById(R.id.settings_fif_quick_items_4);
    fifQuickItemViews[4] = rootView.findViewById(R.id.settings_fif_quick_items_5);
    fifQuickItemViews[5] = rootView.findViewById(R.id.settings_fif_quick_items_6);

    TextView version = rootView.findViewById(R.id.settings_app_version);
    versionHistoryButton = rootView.findViewById(R.id.version_history);
    rateAppButton = rootView.findViewById(R.id.rate_app_btn);
    updateCheckButton = rootView.findViewById(R.id.update_check_btn);
    landingScreenSpinner = rootView.findViewById(R.id.settings_landing_screen_spinner);
    averagingPeriodSpinner = rootView.findViewById(R.id.settings_averaging_period_spinner);
    compareTypeSpinner = rootView.findViewById(R.id.settings_compare_type_spinner);
    dateFormatDesc = rootView.findViewById(R.id.settings_date_format_desc);
    dateFormatSpinner = rootView.findViewById(R.id.settings_date_format_spinner);
    dateSeparatorDesc = rootView.findViewById(R.id.settings_date_separator_desc);
    dateSeparatorSpinner = rootView.findViewById(R.id.settings_date_separator_spinner);
    timeFormatSwitch = rootView.findViewById(R.id.settings_time_format_switch);
    timeFormatDesc = rootView.findViewById(R.id.settings_time_format_desc);
    tripDetailsView = rootView.findViewById(R.id.settings_trip_details);
    tripCombineSwitch = rootView.findViewById(R.id.settings_trip_combine_switch);
    mapTypeSwitch = rootView.findViewById(R.id.settings_map_type_switch);
    mapThemeSwitch = rootView.findViewById(R.id.settings_map_theme_switch);
    mapThemeChooseButton = rootView.findViewById(R.id.settings_map_theme_choose);
    navigationTypeSpinner = rootView.findViewById(R.id.settings_map_navigation_type);
    panicHardwareSwitch = rootView.findViewById(R.id.settings_panic_hardware_switch);
    fifRadiusTitle = rootView.findViewById(R.id.settings_fif_radius_title);
    fifRadiusSpinner = rootView.findViewById(R.id.settings_fif_radius_spinner);
    loginScreenView = rootView.findViewById(R.id.settings_login_screen);
    biometricLoginSwitch = rootView.findViewById(R.id.settings_biometric_login_switch);

    versionHistoryButton.setTypeface(FontLoader.getTypeface(FontFamily.PROXIMANOVA_SEMI_BOLD.getName()));
    rateAppButton.setTypeface(FontLoader.getTypeface(FontFamily.PROXIMANOVA_SEMI_BOLD.getName()));
    updateCheckButton.setTypeface(FontLoader.getTypeface(FontFamily.PROXIMANOVA_SEMI_BOLD.getName()));
    mapThemeChooseButton.setTypeface(FontLoader.getTypeface(FontFamily.PROXIMANOVA_SEMI_BOLD.getName()));

    version.setText(String.format(getString(R.string.settings_app_version), "6.4.1 b487"));

    // The landing choices are the enabled tiles. A stored tile that is no longer enabled gives
    // indexOf -1, which Math.max below turns into the first tile.
    List installedTiles = TileManager.getEnabledTiles();
    ArrayAdapter screenAdapter = new ArrayAdapter<>(requireActivity(), R.layout.settings_spinner_text, installedTiles);
    landingScreenSpinner.setAdapter(screenAdapter);
    int selectedIndex = installedTiles.indexOf(
        TileManager.HomeTile.fromTag(AppPreferences.getInstance().getString("SETTINGS_DEFAULT_LANDING_TILE", TileManager.HomeTile.DASHBOARD.getTileTag())));
    landingScreenSpinner.setSelection(Math.max(selectedIndex, 0));

    // The adapter holds AveragingPeriod.values() in declaration order, so an ordinal is the
    // matching spinner position.
    ArrayAdapter<AveragingPeriod> periodAdapter = new ArrayAdapter<>(requireActivity(), R.layout.settings_spinner_text, AveragingPeriod.values());
    averagingPeriodSpinner.setAdapter(periodAdapter);
    // Preferences store the period's avgPeriod() number, not its ordinal; valueOf maps that number
    // back to the constant.
    avgScorePeriod = AveragingPeriod.valueOf(AppPreferences.getInstance().getInt("SETTINGS_AVG_SCORE_PERIOD", AveragingPeriod.WEEKELY.avgPeriod()));
    averagingPeriodSpinner.setSelection(avgScorePeriod.ordinal(), false);

    // Reset on every view creation, so a recreated view starts its compare-change check again.
    compareTypeIndex = -1;

    TextView compareTitle = rootView.findViewById(R.id.settings_compare_type_label);
    if (UserManager.getUserRole() == UserType.DRIVER) {
      // Drivers and other roles get different label text for the same spinner.
      compareTitle.setText(R.string.settings_compae_type_title);
    } else {
      compareTitle.setText(R.string.settings_compae_type_title_admin);
    }

    // Resource patterns use '-' as the separator. When another separator is stored, each pattern
    // is rewritten, so "dd-MMM-yyyy" with "/" becomes "dd/MMM/yyyy", matching the stored format
    // for the indexOf below.
    dateFormatOptions = Arrays.asList(getResources().getStringArray(R.array.date_format_options));
    String suffix = AppPreferences.getInstance().getString("APP_SETTINGS_DATE_SEPARATOR", "-");
    if (!suffix.equals("-")) {
      for (int i = 0; i < dateFormatOptions.size(); i++) {
        dateFormatOptions.set(i, ((String) dateFormatOptions.get(i)).replace("-", suffix));
      }
    }
    ArrayAdapter dateAdapter = new ArrayAdapter<>(requireActivity(), R.layout.settings_spinner_text, dateFormatOptions);
    dateFormatSpinner.setAdapter(dateAdapter);
    // With nothing stored, the null lookup gives -1 and the first pattern is used for both the
    // selection and the preview.
    int selectedDateFormat = dateFormatOptions.indexOf(AppPreferences.getInstance().getString("SETTINGS_DATE_FORMAT", null));
    dateFormatSpinner.setSelection((selectedDateFormat == -1) ? 0 : selectedDateFormat, false);
    // Preview of today's date in the selected pattern.
    dateFormatDesc.setText(AppUtils.formatDateWith(new DateTime(), (String) dateFormatOptions.get(selectedDateFormat == -1 ? 0 : selectedDateFormat)));

    dateSeparatorOptions = Arrays.asList(getResources().getStringArray(R.array.date_separator_options));
    ArrayAdapter dateSeparatorAdapter = new ArrayAdapter<>(requireActivity(), R.layout.settings_spinner_text, dateSeparatorOptions);
    dateSeparatorSpinner.setAdapter(dateSeparatorAdapter);
    // A missing or unknown separator also falls back to index 0.
    int selectedDateSeparator = dateSeparatorOptions.indexOf(AppPreferences.getInstance().getString("APP_SETTINGS_DATE_SEPARATOR", null));
    dateSeparatorSpinner.setSelection((selectedDateSeparator == -1) ? 0 : selectedDateSeparator, false);
    // Shows today's date in the stored format, with "dd-MMM-yyyy" when none is stored.
    dateSeparatorDesc.setText(AppUtils.formatDateWith(new DateTime(), AppPreferences.getInstance().getString("SETTINGS_DATE_FORMAT", "dd-MMM-yyyy")));

    // The switch starts from the stored flag; its preview below shows the current time.
    timeFormatSwitch.setChecked(AppPreferences.getInstance().getBoolean("SETTINGS_USE_24H_TIME_FORMAT", false));
    timeFormatDesc.setText(AppUtils.formatTimeLocal(System.currentTimeMillis()));

    mapTypeSwitch.setChecked(AppPreferences.getInstance().getBoolean("SETTINGS_SHOW_SATELLITE_MAP", false));

    // Automatic theme is the default; the manual theme button is shown only when automatic is off.
    if (AppPreferences.getInstance().getBoolean("SETTINGS_MAP_THEME_AUTOMATIC", true)) {
      mapThemeSwitch.setChecked(true);
      mapThemeChooseButton.setVisibility(View.GONE);
    } else {
      mapThemeSwitch.setChecked(false);
      mapThemeChooseButton.setVisibility(View.VISIBLE);
    }

    // The first provider is always present; the second is added only when its app package is
    // installed, so positions differ between devices.
    navigationProviders = new ArrayList();
    navigationProviders.add("Google");
    if (AppUtils.isPackageInstalled("com.waze")) {
      navigationProviders.add("Waze");
    }
    ArrayAdapter navigationAdapter = new ArrayAdapter<>(requireActivity(), R.layout.settings_spinner_text, navigationProviders);
    navigationTypeSpinner.setAdapter(navigationAdapter);
    // The stored name is matched against the display names. A name not in the list, such as a
    // provider whose app was removed, selects the first entry.
    int selectedNavigationProvider = navigationProviders.indexOf(AppPreferences.getInstance().getString("SETTINGS_NAV_PROVIDER", "GOOGLE"));
    navigationTypeSpinner.setSelection(selectedNavigationProvider == -1 || selectedNavigationProvider >= navigationProviders.size() ? 0
        : selectedNavigationProvider);

    tripCombineSwitch.setChecked(AppPreferences.getInstance().getBoolean("APP_COMBINE_SHORT_TRIPS", false));

    // The radius spinner stores a position, not a distance, so FIF_SEARCH_RADIUS_INDEX depends on
    // the order of SearchRadiusOptions.OPTIONS.
    ArrayAdapter fifRadiusAdapter = new ArrayAdapter<>(requireActivity(), R.layout.settings_spinner_text, SearchRadiusOptions.OPTIONS);
    fifRadiusSpinner.setAdapter(fifRadiusAdapter);
    fifRadiusSpinner.setSelection(AppPreferences.getInstance().getInt("FIF_SEARCH_RADIUS_INDEX", 1));

    panicHardwareSwitch.setChecked(AppPreferences.getInstance().getBoolean("PANIC_HARDWARE_TRIGGER_ENABLED", true));

    // Shown as on only when biometric login is enabled (default true) and enrollment has finished
    // (default false), so a new install shows it off.
    biometricLoginSwitch.setChecked(AppPreferences.getInstance().getBoolean("APP_LOGIN_ENABLE_BIOMETRIC", true) && AppPreferences.getInstance().getBoolean("APP_LOGIN_BIOMETRIC_ENROLLED", false));

    // Listeners are attached after the initial values are set, so those setChecked calls don't
    // fire the handlers.
    setUpListeners();

    return rootView;
  }

  /**
   * Runs the score cache cleanup once, when the view is torn down, instead of on every spinner
   * change. Cached scores are tied to the compare type and the averaging period, so a change to
   * either clears them. For example, changing only the period deletes Score rows, removes
   * FLEET_SCORE_LATEST and requests a sync, but keeps ScoreTrend rows.
   */
  @Override
  public void onDestroyView() {
    // Becomes true only when Score rows were deleted; the sync request below depends on it.
    boolean commit = false;

    // Cached scores are stale once the comparison or the averaging period changed.
    if ((compareTypeIndex != compareTypeSpinner.getSelectedItemPosition())
        || (!avgScorePeriod.equals(averagingPeriodSpinner.getSelectedItem()))) {
      DatabaseManager.getInstance().delete(Score.class, null);
      commit = true;
    }

    // Trend data depends only on the compare type, so a period change alone keeps it.
    if (compareTypeIndex != compareTypeSpinner.getSelectedItemPosition()) {
      DatabaseManager.getInstance().delete(ScoreTrend.class, null);
    }

    // The latest fleet score is removed only for a period change.
    if (!avgScorePeriod.equals(averagingPeriodSpinner.getSelectedItem())) {
      AppPreferences.getInstance().remove("FLEET_SCORE_LATEST");
    }

    if (commit) {
      CommunicationService.getInstance().requestImmediateSync();
    }

    // The super call comes last, so the spinners are still readable during the checks above.
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Pairs with addListener in onResume, so events arriving in the background don't call
    // initViews.
    CommunicationService.getInstance().removeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs before the listener is added, so the visibility is current before events can start
    // updating it.
    initViews();

    CommunicationService.getInstance().addListener(this);
  }

  /**
   * Runs on the update button. Without a network it shows an alert and returns before any request
   * is made. Otherwise a progress dialog stays up until one of the two callbacks hides it.
   */
  private void checkForUpdates() {
    if (!NetworkUtils.isNetworkAvailable()) {
      AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.no_network_msg);
      return;
    }

    AppNavigator.getInstance().showProgressDialog(R.string.settings_update_check_progress);
    // Passes true to requestVersionCheck; each callback hides the progress dialog first, so it
    // can't be left on screen.
    new AppUpdateFetcher().requestVersionCheck(true, new VolleyCallback() {
      @Override
      public void onError(VolleyError error) {
        AppNavigator.getInstance().hideProgressDialog();
        AppNavigator.getInstance().showMessageDialog(R.string.unexpected_error_msg);
      }

      @Override
      public void onResponse(Object response) {
        AppNavigator.getInstance().hideProgressDialog();

        // For subscribed fleets with any of the three add-on features, the add-on check runs
        // first. When it returns true the app update check is skipped.
        if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false)
            && (AppSettings.getInstance().getBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false)
            || AppSettings.getInstance().getBoolean("AFM_DRIVE_SAFE_DERIVED", false) || AppSettings.getInstance().getBoolean("PHONE_MONITOR_LOCKING_DERIVED", false))) {
          if (AddOnCommunicator.checkAddOnState()) {
            return;
          }
        }

        // Also reached when the add-on check returns false or the add-on conditions don't hold.
        AppUtils.checkAppUpdate(true);
      }
    });
  }

  /**
   * Fills the six quick-item slots from the saved place categories, where each category value
   * indexes the type_images drawable array. With four saved categories, slots 0 to 3 show their
   * icons and slots 4 and 5 are hidden. Called from initViews and after the quick-items dialog
   * saves.
   */
  private void refreshQuickItems() {
    // try-with-resources closes the TypedArray when the loop ends.
    try (TypedArray typedArray = BaseApplication.getAppContext().getResources().obtainTypedArray(R.array.type_images)) {
      List<Integer> categories = AppUtils.getPlaceCategories();
      // Loops over all six slots, so slots from a longer earlier list are hidden when the list
      // gets shorter.
      for (int i = 0; i < 6; ++i) {
        if (i < categories.size()) {
          ((ImageView) fifQuickItemViews[i].findViewById(R.id.fif_poi_ic)).setImageDrawable(
              typedArray.getDrawable(categories.get(i)));
          fifQuickItemViews[i].setVisibility(View.VISIBLE);
        } else {
          fifQuickItemViews[i].setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Attaches a handler to each control. Most handlers write the new value straight to
   * AppPreferences, so leaving the screen needs no save step. Must run after onCreateView has
   * assigned the view fields.
   */
  private void setUpListeners() {
    // Five quick taps on the app details open the developer PIN prompt.
    appDetailsView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A tap counts toward the sequence only within 500 ms of the previous counted tap; a
        // slower tap restarts at 1. Taps at 0, 300, 600, 900 and 1200 ms reach 5 and open the
        // prompt.
        if (lastTapTime > 0 && (System.currentTimeMillis() - lastTapTime) <= 500) {
          tapCount++;
        } else {
          tapCount = 1;
        }

        // The counters are reset before the dialog opens, so a new sequence of five taps is needed
        // to open it again.
        if (tapCount >= 5) {
          lastTapTime = -1;
          tapCount = 0;

          AppDialog.Builder builder = new AppDialog.Builder(getActivity());
          builder
              .setCancelable(false)
              .setTitle(R.string.dev_secret_pin_title)
              .setNegativeButton(R.string.dev_secret_pin_cancel, null);

          // The field masks input as a password and accepts at most 10 characters.
          final EditText pinInput = new EditText(getActivity());
          pinInput.setTypeface(FontLoader.getTypeface(FontFamily.PROXIMANOVA.getName()));
          pinInput.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color));
          pinInput.setMinEms(50);
          pinInput.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
          pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          pinInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
          pinInput.setHint(R.string.dev_secret_pin_hint);
          builder.setView(pinInput);

          // A match with the PIN in AppSettings cancels the dialog and opens developer options; a
          // mismatch does nothing in this handler.
          builder.setPositiveButton(R.string.dev_secret_pin_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (AppSettings.getInstance().getString("dev.secret.pin", "DEV_PIN").equals(pinInput.getText().toString())) {
                dialog.cancel();
                AppNavigator.getInstance().addFragment(new DevOptionsFragment());
              }
            }
          });

          builder.show();
        } else {
          // Updated only below five taps; at five the reset above sets it to -1 instead.
          lastTapTime = System.currentTimeMillis();
        }
      }
    });

    versionHistoryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppNavigator.getInstance().addFragment(new VersionHistoryFragment());
      }
    });

    // Marks the app as rated as soon as the store is opened, whether or not the user leaves a
    // rating.
    rateAppButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppUtils.openPlayStore(requireActivity(), requireContext().getPackageName());
        AppPreferences.getInstance().putBoolean("APP_RATED", true);
      }
    });

    updateCheckButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        checkForUpdates();
      }
    });

    landingScreenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The adapter holds HomeTile items, so the chosen item's tag is stored and also sent to
        // the server through an enqueued LandingTileCommTask.
        String tileTag = ((TileManager.HomeTile) parent.getAdapter().getItem(position)).getTileTag();

        AppPreferences.getInstance().putString("SETTINGS_DEFAULT_LANDING_TILE", tileTag);

        CommunicationService.getInstance().enqueue(new LandingTileCommTask(tileTag));
      }

      @Override
      public void onNothingSelected(AdapterView parent) {
      }
    });

    averagingPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Stores the period's avgPeriod() number, which is the form onCreateView reads back with
        // valueOf.
        int avgPeriod = ((AveragingPeriod) parent.getAdapter().getItem(position)).avgPeriod();
        AppPreferences.getInstance().putInt("SETTINGS_AVG_SCORE_PERIOD", avgPeriod);
      }

      @Override
      public void onNothingSelected(AdapterView parent) {
      }
    });

    compareTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // This mirrors the options built in initViews. With one option the stored flag is
        // fixed by compareType, not by position.
        if (compareType == 0) {
          AppPreferences.getInstance().putBoolean("SETTINGS_COMPARE_WITH_GROUP", position == 0);
        } else if (compareType == 1) {
          AppPreferences.getInstance().putBoolean("SETTINGS_COMPARE_WITH_GROUP", true);
        } else {
          AppPreferences.getInstance().putBoolean("SETTINGS_COMPARE_WITH_GROUP", false);
        }
      }

      @Override
      public void onNothingSelected(AdapterView parent) {
      }
    });

    dateFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Stores the pattern with the current separator already in it, and refreshes both previews
        // with it.
        AppPreferences.getInstance().putString("SETTINGS_DATE_FORMAT", (String) dateFormatOptions.get(position));
        dateFormatDesc.setText(AppUtils.formatDateWith(new DateTime(), (String) dateFormatOptions.get(position)));
        dateSeparatorDesc.setText(AppUtils.formatDateWith(new DateTime(), (String) dateFormatOptions.get(position)));
      }

      @Override
      public void onNothingSelected(AdapterView parent) {
      }
    });

    // Changing the separator rewrites the stored format and every option, then rebuilds the format
    // spinner so its entries and selection use the new separator. For example, going from "-" to
    // "/" turns a stored "dd-MMM-yyyy" into "dd/MMM/yyyy" and selects that entry.
    dateSeparatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        String oldDateSeperator = AppPreferences.getInstance().getString("APP_SETTINGS_DATE_SEPARATOR", "-");
        String newDateSeperator = (String) dateSeparatorOptions.get(position);

        // A report for the separator already stored, such as the one that follows the initial
        // setSelection, returns here without changes.
        if (oldDateSeperator.equals(newDateSeperator)) {
          return;
        }

        // Every occurrence of the old separator in the stored format is replaced; falls back to
        // "dd-MMM-yyyy" when nothing is stored.
        String dateFormat = AppPreferences.getInstance().getString("SETTINGS_DATE_FORMAT", "dd-MMM-yyyy");
        dateFormat = dateFormat.replace(oldDateSeperator, newDateSeperator);

        AppPreferences.getInstance().putString("APP_SETTINGS_DATE_SEPARATOR", newDateSeperator);
        AppPreferences.getInstance().putString("SETTINGS_DATE_FORMAT", dateFormat);
        dateSeparatorDesc.setText(AppUtils.formatDateWith(new DateTime(), dateFormat));
        dateFormatDesc.setText(AppUtils.formatDateWith(new DateTime(), dateFormat));

        // Changes the list in place, which the fixed-size Arrays.asList list allows.
        for (int i = 0; i < dateFormatOptions.size(); i++) {
          dateFormatOptions.set(i, ((String) dateFormatOptions.get(i)).replace(oldDateSeperator, newDateSeperator));
        }

        // A new adapter forces the spinner to show the rewritten strings.
        ArrayAdapter dateAdapter = new ArrayAdapter<>(requireActivity(), R.layout.settings_spinner_text, dateFormatOptions);
        dateFormatSpinner.setAdapter(dateAdapter);

        // Reselects the stored format; -1 falls back to the first pattern.
        int currentDateFormat = dateFormatOptions.indexOf(dateFormat);
        dateFormatSpinner.setSelection((currentDateFormat == -1) ? 0 : currentDateFormat, false);
      }

      @Override
      public void onNothingSelected(AdapterView parent) {
      }
    });

    timeFormatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The preference is written before the preview is rebuilt, so the preview is produced
        // after the new value is stored.
        AppPreferences.getInstance().putBoolean("SETTINGS_USE_24H_TIME_FORMAT", isChecked);
        timeFormatDesc.setText(AppUtils.formatTimeLocal(System.currentTimeMillis()));
      }
    });

    // Opens a multi-choice list of enabled trip metrics, sorted by display text. Saving requires
    // exactly three checked; fewer or more shows a message and nothing is stored.
    tripDetailsView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        AppDialog.Builder builder = new AppDialog.Builder(getActivity());
        builder.setCancelable(false).setNegativeButton(R.string.cancel, null);

        final ArrayList list = new ArrayList();
        for (TripMetric m : TripMetric.values()) {
          if (m.isEnabled()) {
            list.add(m);
          }
        }

        // Sorting by toString sets the list positions that the saved fields are later mapped from.
        Collections.sort(list, new Comparator<TripMetric>() {
          @Override
          public int compare(TripMetric lhs, TripMetric rhs) {
            return lhs.toString().compareTo(rhs.toString());
          }
        });

        final ListViewFullyExpanded listView = new ListViewFullyExpanded(getActivity());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(AppNavigator.getInstance().getCurrentActivity(), android.R.layout.simple_list_item_multiple_choice, list));

        // Pre-checks the three stored metrics by their index in the sorted list.
        listView.setItemChecked(list.indexOf(TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_ONE", 0))), true);
        listView.setItemChecked(list.indexOf(TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_TWO", 1))), true);
        listView.setItemChecked(list.indexOf(TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_THREE", 2))), true);
        builder.setView(listView);

        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (listView.getCheckedItemCount() == 3) {
              int index = 0;
              SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
              // Checked positions come back in ascending order, so the fields follow list order,
              // not the order they were picked. With positions 5, 1 and 3 checked, field one gets
              // position 1, field two 3 and field three 5.
              for (int i = 0; i < checkedItemPositions.size(); ++i) {
                // Entries whose value is false are skipped; index moves on only for checked items,
                // so exactly three writes happen.
                if (checkedItemPositions.valueAt(i)) {
                  TripMetric tm = (TripMetric) list.get(checkedItemPositions.keyAt(i));
                  switch (index) {
                  case 0:
                    AppPreferences.getInstance().putInt("TRIP_SUMMARY_DEFAULT_FIELD_ONE", tm.getEventId());
                    index++;
                    break;
                  case 1:
                    AppPreferences.getInstance().putInt("TRIP_SUMMARY_DEFAULT_FIELD_TWO", tm.getEventId());
                    index++;
                    break;
                  case 2:
                    AppPreferences.getInstance().putInt("TRIP_SUMMARY_DEFAULT_FIELD_THREE", tm.getEventId());
                    index++;
                    break;
                  }
                }
              }

              // Looked up through rootView and re-read from preferences, so the labels show what
              // was just saved.
              TextView tripDataOne = rootView.findViewById(R.id.settings_trip_details_data_one);
              tripDataOne.setText(TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_ONE", 0))
                  .toString());

              TextView tripDataTwo = rootView.findViewById(R.id.settings_trip_details_data_two);
              tripDataTwo.setText(TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_TWO", 1))
                  .toString());

              TextView tripDataThree = rootView.findViewById(R.id.settings_trip_details_data_three);
              tripDataThree.setText(TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_THREE", 2))
                  .toString());

              dialog.dismiss();
            } else if (listView.getCheckedItemCount() < 3) {
              Toast.makeText(getActivity(), "You need to select minimum 3 items.",
                  Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(getActivity(), "You can select maximum 3 items.", Toast.LENGTH_SHORT)
                  .show();
            }
          }
        });
        builder.show();
      }
    });

    tripCombineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.getInstance().putBoolean("APP_COMBINE_SHORT_TRIPS", isChecked);
      }
    });

    mapTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.getInstance().putBoolean("SETTINGS_SHOW_SATELLITE_MAP", isChecked);
      }
    });

    mapThemeChooseButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        AppNavigator.getInstance().addFragment(new MapSettingsFragment());
      }
    });

    mapThemeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          AppPreferences.getInstance().putBoolean("SETTINGS_MAP_THEME_AUTOMATIC", true);
          mapThemeChooseButton.setVisibility(View.GONE);
        } else {
          AppPreferences.getInstance().putBoolean("SETTINGS_MAP_THEME_AUTOMATIC", false);
          mapThemeChooseButton.setVisibility(View.VISIBLE);
        }
      }
    });

    navigationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        AppPreferences.getInstance().putString("SETTINGS_NAV_PROVIDER", (String) navigationProviders.get(position));
      }

      @Override
      public void onNothingSelected(AdapterView parent) {
      }
    });

    fifRadiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        AppPreferences.getInstance().putInt("FIF_SEARCH_RADIUS_INDEX", position);
      }

      @Override
      public void onNothingSelected(AdapterView parent) {
      }
    });

    // Opens a three-column grid of place categories, starting from the saved selection. Tapping
    // toggles a category, and the grid redraws only when toggleSelection returns true.
    rootView.findViewById(R.id.settings_fif_quick_items).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        final PoiCategoryAdapter adapter = new PoiCategoryAdapter();
        adapter.setSelectedPositions(AppUtils.getPlaceCategories());

        ExpandableGridView gridView = new ExpandableGridView(getActivity());
        gridView.setExpanded(true);
        gridView.setGravity(Gravity.CENTER);
        gridView.setNumColumns(3);
        gridView.setVerticalSpacing(5);
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter.toggleSelection(position)) {
              adapter.notifyDataSetChanged();
            }
          }
        });

        AppDialog.Builder builder = new AppDialog.Builder(getActivity());
        builder.setView(gridView).setTitle(R.string.settings_fif_qs_popup_title).setCancelable(false);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Saves only when between two and six categories are chosen, which keeps the list
            // within the six quick-item slots; otherwise it shows an error and saves nothing.
            if ((adapter.getSelectedPositions().size() < 2)
                || (adapter.getSelectedPositions().size() > 6)) {
              Toast.makeText(getActivity(), R.string.settings_fif_qs_popup_err, Toast.LENGTH_SHORT)
                  .show();
            } else {
              AppUtils.savePlaceCategories(adapter.getSelectedPositions());
              // Saves first, so refreshQuickItems reads the new categories.
              refreshQuickItems();
              dialog.cancel();
            }
          }
        });
        builder.show();
      }
    });

    panicHardwareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.getInstance().putBoolean("PANIC_HARDWARE_TRIGGER_ENABLED", isChecked);
      }
    });

    // Writes the enabled flag on every change, then enrolls or unenrolls only when a password is
    // stored. Turning it off while enrolled removes the enrollment and flags the password to be
    // cleared on logout. Turning it on while not enrolled shows the biometric prompt, but only
    // when the biometric status is 0.
    biometricListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.getInstance().putBoolean("APP_LOGIN_ENABLE_BIOMETRIC", isChecked);

        // With no stored password only the enabled flag changes; enrollment is untouched.
        if (AppUtils.isBlankString(UserManager.getUserPassword())) {
          return;
        }

        if (!isChecked && AppPreferences.getInstance().getBoolean("APP_LOGIN_BIOMETRIC_ENROLLED", false)) {
          AppPreferences.getInstance().putBoolean("APP_LOGIN_CLEAR_PASSWORD_ON_LOGOUT", true);
          AppPreferences.getInstance().putBoolean("APP_LOGIN_BIOMETRIC_ENROLLED", false);
        } else if (isChecked && !AppPreferences.getInstance().getBoolean("APP_LOGIN_BIOMETRIC_ENROLLED", false)) {
          if (BiometricHelper.getBiometricStatus() == 0) {
            // The prompt callbacks decide enrollment. Each detaches the listener before setChecked
            // and reattaches it afterward, so the programmatic switch change doesn't run this
            // listener again.
            BiometricHelper.authenticate(SettingsFragment.this, new BiometricPrompt.AuthenticationCallback() {
              @Override
              public void onAuthenticationError(int errorCode, CharSequence errString) {
                // On an error the switch is turned off and enrollment is removed, leaving the user
                // not enrolled.
                biometricLoginSwitch.setOnCheckedChangeListener(null);
                biometricLoginSwitch.setChecked(false);
                AppPreferences.getInstance().remove("APP_LOGIN_BIOMETRIC_ENROLLED");
                biometricLoginSwitch.setOnCheckedChangeListener(biometricListener);
              }

              @Override
              public void onAuthenticationFailed() {
                biometricLoginSwitch.setOnCheckedChangeListener(null);
                biometricLoginSwitch.setChecked(false);
                AppPreferences.getInstance().remove("APP_LOGIN_BIOMETRIC_ENROLLED");
                biometricLoginSwitch.setOnCheckedChangeListener(biometricListener);
              }

              @Override
              public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // On success the user is enrolled, the password is kept on logout and the switch
                // is confirmed as on.
                AppPreferences.getInstance().putBoolean("APP_LOGIN_CLEAR_PASSWORD_ON_LOGOUT", false);
                AppPreferences.getInstance().putBoolean("APP_LOGIN_BIOMETRIC_ENROLLED", true);
                biometricLoginSwitch.setOnCheckedChangeListener(null);
                biometricLoginSwitch.setChecked(true);
                biometricLoginSwitch.setOnCheckedChangeListener(biometricListener);
              }
            });
          }
        }
      }
    };

    // The same instance kept in the field, so the prompt callbacks can reattach it after detaching
    // it.
    biometricLoginSwitch.setOnCheckedChangeListener(biometricListener);
  }

}
