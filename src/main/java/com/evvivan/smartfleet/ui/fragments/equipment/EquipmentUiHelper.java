/*
 * Static helpers for the equipment screens build popups, dialogs and empty-state views, and check
 * settings flags and location permission. The sort popup and updateSortSelection both keep one of
 * the two sort rows selected, and a click on a row reports a SortType through
 * OnSortSelectedListener before the popup closes. The error-state methods fill a caller-supplied
 * EmptyDataLayout with an image, one action button, a title and a message. Each button goes either
 * to a retry listener or to AppServices navigation. Dialogs and the settings screen are reached
 * through the app-wide AppServices and BaseApplication singletons rather than through an activity
 * passed in.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.liveMaps.LegendAdapter;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UiUtils;
import app.AppDialog;
import app.AppServices;
import app.BaseApplication;

import java.util.ArrayList;

public class EquipmentUiHelper {

    /**
     * Called by the try-again button that showNoNetworkState installs.
     */
    public interface OnRetryListener {
        void onRetry();
    }

    /**
     * Called by the action button that showErrorState installs when it does not fall back to the
     * plain server-error state.
     */
    public interface OnErrorRetryListener {
        void onErrorRetry();
    }

    /**
     * Adds no methods, so any implementer is an OnRetryListener and can be passed straight to
     * showNoNetworkState.
     */
    public interface ErrorStateCallback extends OnRetryListener {
    }

    public interface RetryClickListener extends OnErrorRetryListener {
        void onRetryClicked();

        /**
         * Forwards to onRetryClicked, so implementers only write onRetryClicked and can still be
         * passed to showErrorState.
         */
        @Override
        default void onErrorRetry() {
            onRetryClicked();
        }
    }

    /**
     * Any value other than EVENT_TIME, null included, selects the distance row; for example
     * DISTANCE sets distance true and activity false. Both rows are looked up by id in the popup's
     * content view, so the popup must carry the et_sort_by_popup layout, as the one
     * createSortPopup builds does.
     */
    public static void updateSortSelection(PopupWindow popupWindow, SortType sortType) {
        if (sortType == SortType.EVENT_TIME) {
            popupWindow.getContentView().findViewById(R.id.eq_sort_by_activity).setSelected(true);
            popupWindow.getContentView().findViewById(R.id.eq_sort_by_distance).setSelected(false);
        } else {
            popupWindow.getContentView().findViewById(R.id.eq_sort_by_activity).setSelected(false);
            popupWindow.getContentView().findViewById(R.id.eq_sort_by_distance).setSelected(true);
        }
    }

    /**
     * Both click handlers capture the same popupWindow: each marks its own row, clears the other,
     * notifies sortListener if it is non-null, and then dismisses the popup, so one tap both
     * changes the sort and closes the menu.
     */
    public static PopupWindow createSortPopup(Activity activity, SortType selectedType, OnSortSelectedListener sortListener) {
        PopupWindow popupWindow = new PopupWindow();
        View popupView = LayoutInflater.from(activity).inflate(R.layout.et_sort_by_popup, null, false);
        TextView distanceView = popupView.findViewById(R.id.eq_sort_by_distance);
        TextView activityView = popupView.findViewById(R.id.eq_sort_by_activity);

        distanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                distanceView.setSelected(true);
                activityView.setSelected(false);
                if (sortListener != null) {
                    sortListener.onSortSelected(SortType.DISTANCE);
                }
                popupWindow.dismiss();
            }
        });

        activityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityView.setSelected(true);
                distanceView.setSelected(false);
                if (sortListener != null) {
                    sortListener.onSortSelected(SortType.EVENT_TIME);
                }
                popupWindow.dismiss();
            }
        });
        // Only DISTANCE selects the distance row here; EVENT_TIME or null selects the activity
        // row.
        if (selectedType == SortType.DISTANCE) {
            distanceView.setSelected(true);
        } else {
            activityView.setSelected(true);
        }
        popupWindow.setContentView(popupView);
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setClippingEnabled(false);
        popupWindow.setTouchable(true);
        // An empty background drawable, combined with the outside-touchable and focusable settings
        // above, lets a tap outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setElevation(10);
        return popupWindow;

    }

    /**
     * Builds a popup 200dp wide with a transparent background and 12dp elevation. Its list holds
     * three fixed entries (trailer, dropped equipment, your location), each an icon with a label.
     * A new popup is built on every call.
     */
    public static PopupWindow createLegendPopup(Activity activity) {
        PopupWindow popupWindow = new PopupWindow(activity);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);

        popupWindow.setWidth(UiUtils.dpToPx(200));
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setClippingEnabled(false);
        popupWindow.setTouchable(true);
        popupWindow.setElevation(UiUtils.dpToPx(12));

        ArrayList<LegendAdapter.LegendItem> items = new ArrayList<>();
        items.add(new LegendAdapter.LegendItem(R.drawable.et_map_trailer_ic, "Trailer Icon"));
        items.add(new LegendAdapter.LegendItem(R.drawable.et_map_dropped_loc_ic, "Dropped\nEquipment Icon"));
        items.add(new LegendAdapter.LegendItem(R.drawable.et_map_my_loc_ic, "Your location icon"));

        View popupView = LayoutInflater.from(activity).inflate(R.layout.eq_live_legend_prompt, null, false);
        ListView listView = popupView.findViewById(R.id.eq_legends_activity_list);
        LegendAdapter legendAdapter = new LegendAdapter();
        listView.setAdapter(legendAdapter);
        legendAdapter.setItems(items);
        popupWindow.setContentView(popupView);

        return popupWindow;
    }

    /**
     * Returns the same legend popup, built fresh on each call.
     */
    public static PopupWindow createMapInfoPopup(Activity activity) {
        return createLegendPopup(activity);
    }

    /**
     * The dialog is built on whichever activity AppServices reports as current. Because it is not
     * cancelable, back and outside taps do not close it, and the user must choose grant access or
     * ignore. The message is a centered 16sp TextView with 10dp margins on each side.
     */
    public static void showGpsNotFoundDialog(final DialogInterface.OnClickListener grantAccessResponse, DialogInterface.OnClickListener ignoreGrantAccessListener) {
        AppDialog.Builder builder = new AppDialog.Builder(AppServices.getInstance().getCurrentActivity());
        builder.setTitle(R.string.gps_not_found_err_title);
        builder.setPositiveButton(R.string.lm_location_grant_access, grantAccessResponse);
        builder.setNegativeButton(R.string.lm_location_ignore_now, ignoreGrantAccessListener);
        builder.setCancelable(false);
        TextView textView = new TextView(AppServices.getInstance().getCurrentActivity());
        textView.setLineSpacing(0, 1.2f);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(app.BaseApplication.getAppContext(), R.color.eq_text_color_light));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTypeface(FontLoader.getTypeface(FontFace.DM_SANS.getName()));
        textView.setText(R.string.gps_not_found_err_msg);

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(UiUtils.convertDpToPx(app.BaseApplication.getAppContext(), 10), 0,
            UiUtils.convertDpToPx(app.BaseApplication.getAppContext(), 10), 0);
        builder.setCustomView(textView, layoutParams);
        builder.show();
    }

    public static void showFeatureDisabledError(DialogInterface.OnClickListener listener) {
        // A null listener is replaced by one that dismisses the alert and navigates back, so
        // pressing OK also leaves the current screen.
        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    app.AppServices.getInstance().navigateBack();
                }
            };
        }
        app.AppServices.getInstance().showAlertDialog(R.string.error, R.string.feature_disabled_error, R
            .string.ok, listener);
    }

    public static void showNoNetworkState(EmptyDataLayout emptyDataLayout, EquipmentUiHelper.OnRetryListener retryListener) {
        emptyDataLayout.setVisibility(View.VISIBLE);
        emptyDataLayout.setErrorImage(R.drawable.et_no_network_img);
        // With a null retryListener the try-again button is still shown but does nothing when
        // tapped.
        emptyDataLayout.setActionButtonDefault(R.string.eq_try_again_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
        emptyDataLayout.showErrorRes(R.string.eq_no_network_title, R.string.eq_no_network_msg);
    }

    public static void showServerErrorState(EmptyDataLayout emptyDataLayout) {
        emptyDataLayout.setVisibility(View.VISIBLE);
        emptyDataLayout.setErrorImage(R.drawable.et_server_error_img);
        // The back-to-dashboard button calls navigateBack rather than retrying.
        emptyDataLayout.setActionButtonDefault(R.string.eq_back_to_dashboard_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.AppServices.getInstance().navigateBack();
            }
        });
        emptyDataLayout.showErrorRes(R.string.eq_server_error_title, R.string.eq_server_error_msg);
    }

    public static void showErrorState(EmptyDataLayout emptyDataLayout, String errorMsg, EquipmentUiHelper.OnErrorRetryListener errorRetryListener) {
        // Falls back to the plain server-error state only when errorMsg is blank by
        // AppUtils.isBlankString and there is no listener. For example ("", null) gives the back
        // button, while ("", listener) still takes the custom path with a blank-text button that
        // calls the listener.
        if (AppUtils.isBlankString(errorMsg) && errorRetryListener == null) {
            showServerErrorState(emptyDataLayout);
            return;
        }
        emptyDataLayout.setVisibility(View.VISIBLE);
        emptyDataLayout.setErrorImage(R.drawable.et_server_error_img);
        // errorMsg becomes the action button's text, not the body text; the title and message stay
        // the server-error strings set below.
        emptyDataLayout.setActionButtonSimple(errorMsg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errorRetryListener != null) {
                    errorRetryListener.onErrorRetry();
                }
            }
        });
        emptyDataLayout.showErrorRes(R.string.eq_server_error_title, R.string.eq_server_error_msg);
    }

    public static void openAppSettings() {
        // The package URI points the settings screen at this app's own details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", BaseApplication.getInstance().getAppPackageName(), null));
        // The activity is started from the application context rather than from an activity, and
        // Android requires FLAG_ACTIVITY_NEW_TASK for that.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getAppContext().startActivity(intent);
    }

    public static boolean areEquipmentViewsEnabled() {
        // Both flags must be true; a missing key counts as false, so the views are off until both
        // are stored as true.
        return AppSettings.getInstance().getBoolean("EQUIPMENT_VIEW", false) &&
            AppSettings.getInstance().getBoolean("CATEGORY_VIEW", false);
    }

    /**
     * Receives DISTANCE or EVENT_TIME when a row of the sort popup is tapped.
     */
    public interface OnSortSelectedListener {
        void onSortSelected(SortType sortType);
    }

    // Returns true when coarse location is granted; otherwise requests coarse location.
    public static boolean checkLocationPermission(final ActivityResultLauncher<String> launcher) {
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
        String[] permissionArray = permissions;
        int count = permissionArray.length;

        // At the first permission not granted, the loop asks for coarse location through the
        // launcher and returns false right away. The grant or denial arrives later in the
        // launcher's registered callback, so callers must continue from there rather than from
        // this return value.
        for (int index = 0; index < count; ++index) {
            if (!PermissionUtils.isGranted(permissionArray[index])) {
                launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
                return false;
            }
        }

        return true;
    }

    public enum SortType {
        /**
         * The labels are read from the application context when the enum class is first
         * initialized, so BaseApplication's context must exist by then. They stay fixed for the
         * life of the process, so a later locale change does not update them.
         */
        DISTANCE(BaseApplication.getAppContext().getString(R.string.et_sorty_by_distance)), EVENT_TIME(BaseApplication.getAppContext()
            .getString(R.string.et_sorty_by_activity));

        private final String text;

        SortType(String text) {
            this.text = text;
        }

        public static SortType fromOrdinal(int i) {
            // 0 maps to DISTANCE and every other value, e.g. 1, 7 or -1, maps to EVENT_TIME,
            // matching the declaration ordinals 0 and 1.
            if (i == 0) {
                return DISTANCE;
            } else {
                return EVENT_TIME;
            }
        }

        public String getText() {
            return text;
        }

    }
}
