/*
 * Decides which home-screen tiles the signed-in user sees, which fragment each tile opens, and
 * whether to open or back out of a saved landing tile. Each HomeTile constant pairs a tag string,
 * which is what the landing-tile preference stores, with a display name read from string
 * resources. isTileVisible combines the user role with flags from SettingsCache. getEnabledTiles
 * runs it over every constant, and getFragmentClass maps a tile and role to a fragment class or
 * null. loadLandingTile and removeLandingTile read the SETTINGS_DEFAULT_LANDING_TILE preference
 * and pass it through fromTag, isTileVisible and getFragmentClass, then either push that fragment
 * through AppNavigator or pop to the root once the tile is hidden. Every method is static and
 * reads shared singletons, so results follow whatever the settings cache and user role hold at
 * call time.
 */
package com.evvivan.smartfleet;

import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.ui.SBChatHomeFragment;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.alertNotifications.AlertCenterFragment;
import com.evvivan.smartfleet.ui.fragments.breadcrumb.BreadcrumbVehicleFragment;
import com.evvivan.smartfleet.ui.fragments.drivingdynamics.DriverTrainingEntryFragment;
import com.evvivan.smartfleet.ui.fragments.halloffame.HofEntryFragment;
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
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceHomeFragment;
import com.evvivan.smartfleet.ui.fragments.violation.ViolationDashboardFragment;
import com.evvivan.smartfleet.ui.fragments.work.WorkFragment;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.voiceAssist.view.VoiceAssistantFragment;

import app.AppNavigator;
import app.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Holds no state of its own; every answer is recomputed from SettingsCache, AppPreferences and
 * UserManager on each call.
 */
public class TileManager
{
    /**
     * Returns null for DASHBOARD, for SCORE when the role is neither DRIVER nor an admin type, and
     * for SAFETY_CAM when none of its branches applies, so callers must null-check before
     * instantiating. A null homeTile throws NullPointerException at the switch.
     */
    public static Class getFragmentClass(HomeTile homeTile, UserType userType)
    {
        switch(homeTile)
        {
            // DASHBOARD is the root screen, so it maps to no fragment and ends at the final return
            // null.
            case DASHBOARD :
                // do nothing
                break;
            case LIVE_MAPS :
                return LiveMapFragment.class;
            case BREADCRUMB :
                return BreadcrumbVehicleFragment.class;
            // One tile, two screens: DRIVER gets the driver view, ADMIN and WEB_ADMIN the admin
            // view, and any other role breaks out and gets null.
            case SCORE :
                if(userType == UserType.DRIVER)
                {
                    return ScoreFragment.class;
                }
                else if(userType == UserType.ADMIN || userType == UserType.WEB_ADMIN)
                {
                    return AdminScoreFragment.class;
                }
                break;
            case REWARDS :
                if(userType == UserType.DRIVER)
                {
                    return RewardsFragment.class;
                }
                else if(userType == UserType.ADMIN || userType == UserType.WEB_ADMIN)
                {
                    return AdminRewardsFragment.class;
                }
                // other roles fall through to the trips screen
            case TRIPS :
                return TripsFragment.class;
            case WORK :
                return WorkFragment.class;
            case SAVE_VIDEO :
                return SaveVideoEntryFragment.class;
            // The branch order matches the SAFETY_CAM case in isTileVisible, so this returns a
            // class exactly when that method shows the tile. As there, the role comes from
            // UserManager rather than the userType argument.
            case SAFETY_CAM :
                boolean showSafetyCamFlow = false;
                boolean showSafetyCamAd = false;

                // The full flow needs EVENT_VIDEOS plus at least one camera flag. For example,
                // EVENT_VIDEOS and SURFSIGHT true with SAFETYCAM false still opens the landing
                // screen.
                if(SettingsCache.getInstance().getBoolean("EVENT_VIDEOS", false) &&
                        (SettingsCache.getInstance().getBoolean("SAFETYCAM", false) ||
                                SettingsCache.getInstance().getBoolean("SURFSIGHT", false)))
                {
                    showSafetyCamFlow = true;
                }

                if (UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN) {
                    showSafetyCamAd = true;
                }

                // Example: EVENT_VIDEOS true while SAFETYCAM and SURFSIGHT are both false lands in
                // the empty middle branch. Even an admin with show.safetyCam.ad set then gets null
                // instead of the upsell.
                if(showSafetyCamFlow)
                {
                    return SafetyCamLandingFragment.class;
                }
                else if(SettingsCache.getInstance().getBoolean("EVENT_VIDEOS", false))
                {
                    //disabled for video events case, as safetycam and surfisight is not shown, but event videos present, hence safetycam tile hidden
                }
                else if(showSafetyCamAd && SettingsCache.getInstance().getBoolean("show.safetyCam.ad", false))
                {
                    return SafetyCamUpsellFragment.class;
                }
                break;
            case VIOLATION_EVENTS :
                return ViolationDashboardFragment.class;
            case MESSAGES :
                return  SBChatHomeFragment.class;
            case BUY_MORE :
                return OrdersFragment.class;
            case UTILITIES :
                return UtilitiesFragment.class;
            case PAIRING :
                return PairingDashboard.class;
            case MAINTENANCE :
                return MaintenanceHomeFragment.class;
            case ALERTS :
                return AlertCenterFragment.class;
            case ADMIN_DASHBOARD :
                return AdminHomeFragment.class;
            case DRIVER_COACHING :
                return DriverTrainingEntryFragment.class;
            case HALL_OF_FAME :
                return HofEntryFragment.class;
            case ASSISTANT :
                return VoiceAssistantFragment.class;
            case PROFILE :
                return ProfileFragment.class;
            case SETTINGS :
                return SettingsFragment.class;
        }

        // Reached by DASHBOARD and by the SCORE and SAFETY_CAM cases that break without a match.
        return null;
    }

    /**
     * Declaration order is the order getEnabledTiles returns tiles in, so reordering constants
     * reorders that list. A new constant needs matching cases in fromTag, isTileVisible and
     * getFragmentClass, or it maps to DASHBOARD, is treated as hidden, and has no fragment.
     */
    public enum HomeTile
    {
        DASHBOARD("AFM_DASHBOARD", R.string.home_screen_title),
        LIVE_MAPS("AFM_LIVE_MAPS", R.string.home_item_title_live_map),
        BREADCRUMB("AFM_BREADCRUMB", R.string.home_item_title_breadcrumb),
        SCORE("AFM_SCORE", R.string.home_item_title_score),
        REWARDS("AFM_REWARDS", R.string.home_item_title_rewards),
        TRIPS("AFM_TRIPS", R.string.home_item_title_trips),
        WORK("AFM_WORK", R.string.home_item_title_work),
        SAVE_VIDEO("AFM_SAVE_VIDEO", R.string.home_item_save_video),
        SAFETY_CAM("AFM_SAFETY_CAM", R.string.home_item_title_safetycam),
        VIOLATION_EVENTS("AFM_VIOLATION_EVENTS", R.string.home_item_title_violation),
        MESSAGES("AFM_MESSAGES", R.string.home_item_title_chat),
        BUY_MORE("AFM_BUY_MORE", R.string.home_item_title_orders),
        UTILITIES("AFM_UTILITIES", R.string.home_item_title_utils),
        PAIRING("AFM_PAIRING", R.string.pairing_dashboard_title),
        MAINTENANCE("AFM_MAINTENANCE", R.string.se_title),
        ADMIN_DASHBOARD("AFM_ADMIN_DASHBOARD", R.string.admin_title),
        DRIVER_COACHING("AFM_DRIVER_COACHING", R.string.dt_entry_title),
        ASSISTANT("AFM_ASSISTANT", R.string.home_item_title_assistant),
        HALL_OF_FAME("AFM_HALL_OF_FAME", R.string.hof_title),
        ALERTS("AFM_ALERTS", R.string.alert_center_title),
        PROFILE("AFM_PROFILE", R.string.home_item_title_profile),
        SETTINGS("AFM_SETTINGS", R.string.settings_title);

        /**
         * Key stored in the landing-tile preference and parsed back by fromTag. Renaming a value
         * makes previously stored settings fall back to DASHBOARD.
         */
        final String tileTag;
        /**
         * Resolved once, when the enum is initialized. The final field does not follow later
         * resource or locale changes.
         */
        final String tileName;

        HomeTile(String tag, int resId)
        {
            tileTag = tag;
            // All constants are built together when HomeTile is first used, so BaseApplication's
            // context must already exist by then. capitalizeFully lowercases each word and
            // capitalizes its first letter, so "live MAP" becomes "Live Map".
            tileName = WordUtils.capitalizeFully(BaseApplication.getAppContext().getString(resId));
        }

        public String getTileName()
        {
            return tileName;
        }

        public String getTileTag()
        {
            return tileTag;
        }

        /**
         * Inverse of getTileTag. An unrecognized tag maps to DASHBOARD instead of failing, while a
         * null tag throws NullPointerException, since switching on a null String does.
         */
        public static HomeTile fromTag(String tag)
        {
            switch(tag)
            {
                case "AFM_DASHBOARD" :
                    return DASHBOARD;
                case "AFM_LIVE_MAPS" :
                    return LIVE_MAPS;
                case "AFM_BREADCRUMB" :
                    return BREADCRUMB;
                case "AFM_SCORE" :
                    return SCORE;
                case "AFM_REWARDS" :
                    return REWARDS;
                case "AFM_TRIPS" :
                    return TRIPS;
                case "AFM_WORK" :
                    return WORK;
                case "AFM_SAVE_VIDEO" :
                    return SAVE_VIDEO;
                case "AFM_SAFETY_CAM" :
                    return SAFETY_CAM;
                case "AFM_VIOLATION_EVENTS" :
                    return VIOLATION_EVENTS;
                case "AFM_UTILITIES" :
                    return UTILITIES;
                case "AFM_BUY_MORE" :
                    return BUY_MORE;
                case "AFM_MESSAGES" :
                    return MESSAGES;
                case "AFM_PAIRING" :
                    return PAIRING;
                case "AFM_MAINTENANCE" :
                    return MAINTENANCE;
                case "AFM_ADMIN_DASHBOARD" :
                    return ADMIN_DASHBOARD;
                case "AFM_DRIVER_COACHING" :
                    return DRIVER_COACHING;
                case "AFM_HALL_OF_FAME" :
                    return HALL_OF_FAME;
                case "AFM_ASSISTANT" :
                    return ASSISTANT;
                case "AFM_ALERTS" :
                    return ALERTS;
                case "AFM_PROFILE" :
                    return PROFILE;
                case "AFM_SETTINGS" :
                    return SETTINGS;
                // Because of this fallback, an unrecognized stored tag behaves like no landing
                // tile. DASHBOARD is always visible and has no fragment class, so neither
                // loadLandingTile nor removeLandingTile acts on it.
                default:
                    return DASHBOARD;
            }
        }


        /**
         * Returns the display name, not the constant name, so anything that calls toString shows
         * the localized title. Use name() or getTileTag when a stable key is needed.
         */
        @Override
        public String toString()
        {
            return tileName;
        }
    }

    /**
     * Filters every HomeTile through isTileVisible for the current role, keeping declaration
     * order, into a raw List of HomeTile values. DASHBOARD, PROFILE and SETTINGS are visible
     * unconditionally, so the result always holds at least those three.
     */
    public static List getEnabledTiles()
    {
        UserType userType = UserManager.getUserRole();
        List enabledTiles = new ArrayList();
        HomeTile[] homeTiles = HomeTile.values();
        for(HomeTile homeTile : homeTiles)
        {
            if(isTileVisible(homeTile, userType))
            {
                enabledTiles.add(homeTile);
            }
        }

        return enabledTiles;
    }

    /**
     * Each case gates on role and then on SettingsCache flags, or on flags alone. Every flag read
     * defaults to false, so a setting missing from the cache hides its tile. SAVE_VIDEO,
     * SAFETY_CAM and UTILITIES take the role from UserManager rather than from the userType
     * argument.
     */
    public static boolean isTileVisible(HomeTile homeTile, UserType userType)
    {
        switch(homeTile)
        {
            // Shown whatever the role or settings.
            case DASHBOARD :
            case PROFILE :
            case SETTINGS :
                return true;
            // LIVE_MAPS and BREADCRUMB are admin-only: a DRIVER is rejected before its flag is
            // read.
            case LIVE_MAPS :
                if(userType != UserType.ADMIN && userType != UserType.WEB_ADMIN)
                {
                    return false;
                }
                return SettingsCache.getInstance().getBoolean("LIVE_MAPS",false);
            case BREADCRUMB :
                if(userType != UserType.ADMIN && userType != UserType.WEB_ADMIN)
                {
                    return false;
                }
                return SettingsCache.getInstance().getBoolean("REPORTS_BREADCRUMB", false);
            // SCORE and REWARDS check no role here; the role only chooses the fragment in
            // getFragmentClass.
            case SCORE :
                return SettingsCache.getInstance().getBoolean("SCORE", false);
            case REWARDS :
                return SettingsCache.getInstance().getBoolean("REWARDS_REWARDS", false);
            case TRIPS :
                if(userType != UserType.DRIVER)
                {
                    return false;
                }
                return SettingsCache.getInstance().getBoolean("TRIPS", false);
            // Needs WORK plus any one feature: TIME_CARD together with TIME_CARD_CREATE, or
            // FORMS_LITE, or JOB. Example: WORK and TIME_CARD true with TIME_CARD_CREATE,
            // FORMS_LITE and JOB false hides the tile.
            case WORK :
                return SettingsCache.getInstance().getBoolean("WORK", false) && (
                                (SettingsCache.getInstance().getBoolean("TIME_CARD", false) &&
                                        SettingsCache.getInstance().getBoolean("TIME_CARD_CREATE", false)) ||
                                        SettingsCache.getInstance().getBoolean("FORMS_LITE", false)
                                                || SettingsCache.getInstance().getBoolean("JOB", false)
                );
            // Driver-only and requires EVENT_VIDEOS. After that, a request flag must come with its
            // own camera flag: REQUEST_VIDEOS without SAFETYCAM is not enough, but
            // SURFSIGHT_REQUESTED_VIDEOS with SURFSIGHT is.
            case SAVE_VIDEO :
                if(UserManager.getUserRole() != UserType.DRIVER || !SettingsCache.getInstance().getBoolean("EVENT_VIDEOS", false))
                {
                    return false;
                }

                return (SettingsCache.getInstance().getBoolean("REQUEST_VIDEOS", false) &&
                        SettingsCache.getInstance().getBoolean("SAFETYCAM", false)) ||
                        (SettingsCache.getInstance().getBoolean("SURFSIGHT_REQUESTED_VIDEOS", false) &&
                                SettingsCache.getInstance().getBoolean("SURFSIGHT", false));
            // Shows the full flow for any role, or the ad for admins only.
            case SAFETY_CAM :
                boolean showSafetyCamFlow = false;
                boolean showSafetyCamAd = false;

                if(SettingsCache.getInstance().getBoolean("EVENT_VIDEOS", false) &&
                        (SettingsCache.getInstance().getBoolean("SAFETYCAM", false) ||
                                SettingsCache.getInstance().getBoolean("SURFSIGHT", false)))
                {
                    showSafetyCamFlow = true;
                }

                // The ad also requires EVENT_VIDEOS to be off. A fleet with event videos but
                // neither camera flag therefore sees no SAFETY_CAM tile at all, matching the empty
                // branch in getFragmentClass.
                if (UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN) {
                    showSafetyCamAd = !SettingsCache.getInstance().getBoolean("EVENT_VIDEOS", false) &&
                            SettingsCache.getInstance().getBoolean("show.safetyCam.ad", false);
                }

                return showSafetyCamFlow || showSafetyCamAd;
            case VIOLATION_EVENTS :
                return SettingsCache.getInstance().getBoolean("VIOLATION_FIRST_MOVE_FORWARD", false)||
                        SettingsCache.getInstance().getBoolean("VIOLATION_PSL", false);
            case MESSAGES :
                return SettingsCache.getInstance().getBoolean("MESSAGING_MOBILE", false);
            case BUY_MORE :
                if(userType != UserType.ADMIN && userType != UserType.WEB_ADMIN)
                {
                    return false;
                }
                // Admin-only; any one of the three ordering flags is enough.
                return SettingsCache.getInstance().getBoolean("REQUEST_NEW_DEVICES", false) ||
                        SettingsCache.getInstance().getBoolean("ADD_ON_LICENSES", false) ||
                        SettingsCache.getInstance().getBoolean("RMA_REQUEST", false);
            // Any of the first six flags shows the tile for every role, while the last five count
            // only for a DRIVER. Example: an admin whose only enabled flag is TRACKME does not see
            // the tile.
            case UTILITIES:
                return SettingsCache.getInstance().getBoolean("UTILITIES_FIND_IT_FORWARD", false) ||
                        SettingsCache.getInstance().getBoolean("APP_GALLERY", false) ||
                        SettingsCache.getInstance().getBoolean("SUBMIT_LEAD", false) ||
                        SettingsCache.getInstance().getBoolean("INSTALLATION_SELF_INSTALL", false) ||
                        SettingsCache.getInstance().getBoolean("ROADSIDE_ASSISTANCE", false) ||
                        SettingsCache.getInstance().getBoolean("FUEL_ENTRY_UTILITY", false) ||
                        (UserManager.getUserRole() == UserType.DRIVER &&
                                (SettingsCache.getInstance().getBoolean("UTILITIES_WHERE_DID_I_PARK", false) ||
                                        SettingsCache.getInstance().getBoolean("UTILITIES_VEHICLE_HEALTH", false) ||
                                        SettingsCache.getInstance().getBoolean("TRACKME", false) ||
                                        SettingsCache.getInstance().getBoolean("BATTERY_HEALTH", false) ||
                                        SettingsCache.getInstance().getBoolean("ELOGS_UTILITY_VISTRACK", false)
                                ));
            case PAIRING :
                if(userType != UserType.DRIVER)
                {
                    return false;
                }

                // A missing type.of.pairing setting defaults to 1, which is in the accepted set,
                // so VEHICLE_PAIRING alone decides. A stored 2 hides the tile even with
                // VEHICLE_PAIRING on.
                int typeOfPairing = SettingsCache.getInstance().getInt("type.of.pairing", 1);
                return SettingsCache.getInstance().getBoolean("VEHICLE_PAIRING", false) &&
                        (typeOfPairing == 0 || typeOfPairing == 1 || typeOfPairing == 3 || typeOfPairing == 7);
            // Two routes, either of which suffices. Service entries need SERVICE_ENTRY plus ADD or
            // VIEW, and appointments need SERVICE_APPOINTMENT plus CREATE or VIEW.
            // SERVICE_ENTRY_VIEW without SERVICE_ENTRY shows nothing.
            case MAINTENANCE :
                return (SettingsCache.getInstance().getBoolean("SERVICE_ENTRY", false) &&
                        (SettingsCache.getInstance().getBoolean("SERVICE_ENTRY_ADD", false) ||
                                SettingsCache.getInstance().getBoolean("SERVICE_ENTRY_VIEW", false))) ||
                        (SettingsCache.getInstance().getBoolean("SERVICE_APPOINTMENT", false) &&
                                (SettingsCache.getInstance().getBoolean("SERVICE_APPOINTMENT_CREATE", false) ||
                                        SettingsCache.getInstance().getBoolean("SERVICE_APPOINTMENT_VIEW", false)));
            // Role gate first, then AdminViewUtils decides from its own checks.
            case ADMIN_DASHBOARD :
                if(userType != UserType.ADMIN && userType != UserType.WEB_ADMIN)
                {
                    return false;
                }
                return AdminViewUtils.hasAdminFeatures();
            case DRIVER_COACHING:
                if(userType != UserType.DRIVER)
                {
                    return false;
                }
                return SettingsCache.getInstance().getBoolean("DRIVER_COACHING", false);
            case HALL_OF_FAME:
                return SettingsCache.getInstance().getBoolean("HALL_OF_FAME", false);
            case ASSISTANT :
                if(userType != UserType.DRIVER)
                {
                    return false;
                }
                // The settings key here is the same string as the tile's tag.
                return SettingsCache.getInstance().getBoolean("AFM_ASSISTANT", false);
            case ALERTS :
                return SettingsCache.getInstance().getBoolean("WEB_NOTIFICATIONS", false);
        }

        return false;
    }

    /**
     * Navigates to the saved landing tile's fragment only when a tile other than DASHBOARD is
     * stored, it is visible for the current role, and it has a fragment class. Each failed
     * condition ends the method without any navigation or log.
     */
    public static void loadLandingTile()
    {
        // An absent preference defaults to the DASHBOARD tag, which the next check treats as
        // having no landing tile.
        String defaultLandingTile = AppPreferences.getInstance().getString("SETTINGS_DEFAULT_LANDING_TILE", HomeTile.DASHBOARD.getTileTag());
        if(defaultLandingTile.equals(HomeTile.DASHBOARD.getTileTag()))
        {
            return;
        }

        UserType userType = UserManager.getUserRole();

        HomeTile homeTile = HomeTile.fromTag(defaultLandingTile);
        // The stored choice may name a tile that the current settings or role hide, so visibility
        // is checked before opening it.
        if(isTileVisible(homeTile, userType))
        {
            Class fragClass = getFragmentClass(homeTile, userType);
            // Null here covers cases such as SCORE for a role that is neither DRIVER nor an admin
            // type.
            if(fragClass != null)
            {
                try
                {
                    // Reflection needs an accessible no-argument constructor. Otherwise one of the
                    // two exceptions below is logged and navigation is skipped. The cast expects
                    // the class to extend BaseFragment.
                    BaseFragment fragment = (BaseFragment)fragClass.newInstance();
                    AppNavigator.getInstance().navigateTo(fragment);
                }
                catch(IllegalAccessException ie)
                {
                    FileLogger.error("TileManager", "loadLandingTile IllegalAccessException "+ie);
                }
                catch(InstantiationException ie)
                {
                    FileLogger.error("TileManager", "loadLandingTile InstantiationException "+ie);
                }
            }
        }
    }

    /**
     * Pops back to the root fragment when the configured landing tile is no longer visible
     * but its fragment is shown or on the back stack.
     */
    public static void removeLandingTile()
    {
        String defaultLandingTile = AppPreferences.getInstance().getString("SETTINGS_DEFAULT_LANDING_TILE", HomeTile.DASHBOARD.getTileTag());
        if(defaultLandingTile.equals(HomeTile.DASHBOARD.getTileTag()))
        {
            return;
        }

        UserType userType = UserManager.getUserRole();

        HomeTile homeTile = HomeTile.fromTag(defaultLandingTile);
        // The reverse of loadLandingTile: it acts only when the stored tile is now hidden, for
        // example after a settings refresh turned its flag off.
        if(!isTileVisible(homeTile, userType))
        {
            // A null class means there is no screen to look for, so nothing is popped.
            Class fragClass = getFragmentClass(homeTile, userType);
            if(fragClass != null)
            {
                if(AppNavigator.getInstance().getCurrentFragment() == null)
                {
                    // No fragment is in view, nothing to do.
                    return;
                }

                // The fragment on screen must be exactly fragClass, not a subclass, while the back
                // stack is searched by fully qualified class name. Either match triggers
                // popToRoot.
                if((AppNavigator.getInstance().getCurrentFragment().getClass().equals(fragClass)) ||
                        (AppNavigator.getInstance().isFragmentInBackStack(fragClass.getName())))
                {
                    // Go back to dashboard.
                    AppNavigator.getInstance().popToRoot();
                }
            }
        }
    }

}
