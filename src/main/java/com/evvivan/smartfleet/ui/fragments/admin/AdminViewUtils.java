/*
 * Static helpers shared by the admin screens. One is a Glide listener that switches an ImageView
 * between a fallback icon and the loaded image. Another is a permission check that mirrors the
 * tile rules of the admin home screen. There is also a fixed tab colorizer and a builder for a
 * bulleted list of errors in a dialog. The alias methods at the end only delegate to these
 * helpers.
 */
package com.evvivan.smartfleet.ui.fragments.admin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.widget.SlidingTabLayout2;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppVariant;
import com.evvivan.smartfleet.utility.UiUtils;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.AppDialog;
import app.BaseApplication;

import java.util.ArrayList;

public class AdminViewUtils {

    /**
     * Scale type depends on the outcome. A failed load shows defaultRes centred inside, and a
     * finished load is fitted to the view. Both callbacks return false, so Glide still goes on
     * with its normal update of the target.
     */
    public static RequestListener<Drawable> imageLoadListener(ImageView imageView, int defaultRes) {
        return new RequestListener<Drawable>() {
            @Override public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                  boolean isFirstResource) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setImageResource(defaultRes);
                return false;
            }

            @Override public boolean onResourceReady(Drawable resource, Object model,
                                                     Target<Drawable> target, DataSource dataSource,
                                                     boolean isFirstResource) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                return false;
            }
        };
    }

    /**
     * Check for permission to view any admin feature.
     *
     * @return {@code true} if user have permission to
     * view Drivers, Vehicles, Groups, Assets or Users; {@code false} otherwise.
     */
    public static boolean hasAdminFeatures() {
        // Gives the same yes/no as "would the admin home grid list at least one tile". The package
        // checks here match AdminHomeFragment, so a change to one must be made in the other as
        // well. For example, the assets package with only DRIVERS_VIEW true returns false.
        if (AppVariant.fromValue(AppSettings.getInstance().getString("subscribedBasePackage",
                null)) != AppVariant.EVVIVAN_ASSETS) {
            if (AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {
                return true;
            }
            if (AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false)) {
                return true;
            }
        }
        // Users and groups count whatever the subscribed package.
        if (AppSettings.getInstance().getBoolean("USERS_VIEW", false)) {
            return true;
        }
        if (AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            return true;
        }
        // Assets counts unless the package is standalone Surfsight.
        if (AppVariant.fromValue(AppSettings.getInstance().getString("subscribedBasePackage",
                null)) != AppVariant.EVVIVAN_SURFSIGHT_STANDALONE) {
            if (AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
                return true;
            }
        }
        return false;
    }

    public static void applyTabColors(SlidingTabLayout2 tabLayout) {
        // Colours come from the application context, not the tab layout's. The indicator is
        // reported invisible and no dividers are counted, so the divider colour is returned but
        // has nothing to draw.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout2.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(BaseApplication.getAppContext(), R.color
                        .color_accent_light);
            }

            @Override
            public boolean isIndicatorVisible() {
                return false;
            }

            @Override
            public int getTabCount() {
                // The colorizer reports three tabs whatever the layout actually holds.
                return 3;
            }

            @Override
            public int getDividerColor(int position) {
                return ContextCompat.getColor(BaseApplication.getAppContext(), R.color
                        .text_color_disabled);
            }

            @Override
            public int getDividerCount() {
                return 0;
            }
        });
    }

    /**
     * Shows the dialog and returns it, or returns null for an empty list. Messages go in as raw
     * HTML list items, so markup inside a message is interpreted. For ["Name", "VIN"] the text is
     * the mandatory-field heading, then "<ul><li>Name</li><li>VIN</li></ul>", rendered as bullets.
     */
    public static AppDialog buildErrorDialog(Context context, java.util.List<String> messages) {
        // An empty list shows nothing and returns null, so callers must check for null. A null
        // list throws here, because isEmpty is called on it.
        if (!messages.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder
                    .append(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_msg));
            stringBuilder.append("<ul>");
            for (String msg : messages) {
                stringBuilder.append("<li>");
                stringBuilder.append(msg);
                stringBuilder.append("</li>");
            }
            stringBuilder.append("</ul>");
            AppDialog.Builder builder = new AppDialog.Builder(context);
            // Inflated with no parent, since the dialog builder hosts the view through setView
            // below.
            View v = LayoutInflater.from(context).inflate(R.layout.location_disclaimer_prompt, null);
            AppCompatImageView imageView = v.findViewById(R.id.ars_err_dialog_img);
            imageView.setImageResource(R.drawable.ars_ic_err);
            TextView tv = v.findViewById(R.id.ars_err_dialog_title);
            // Left alignment keeps the heading and the bullet items aligned, instead of the
            // layout's own gravity.
            tv.setGravity(Gravity.LEFT);
            // The HTML built above is turned into styled text here, using a fixed grey colour
            // passed as a hex string.
            CharSequence span = UiUtils.htmlToBulletedText(stringBuilder.toString(), Color.parseColor("#676E75"));
            tv.setText(span);
            builder.setView(v);
            builder.setCancelable(true);
            // No listener is attached to OK.
            builder.setPositiveButton(R.string.ok, null);
            return builder.show();
        }
        return null;
    }

    // Other names the callers use for the members above.
    public static boolean isAdminHomeAvailable() { return hasAdminFeatures(); }
    public static boolean isAdminHomeEnabled() { return hasAdminFeatures(); }
    public static boolean isAdminModuleEnabled() { return hasAdminFeatures(); }
    public static void styleTabs(SlidingTabLayout2 tabLayout) { applyTabColors(tabLayout); }
    public static AppDialog showErrorDialog(Context context, java.util.List<String> messages) { return buildErrorDialog(context, messages); }
}
