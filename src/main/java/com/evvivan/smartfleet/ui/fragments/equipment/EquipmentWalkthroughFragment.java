/*
 * Runs an intro walkthrough for the equipment feature: a welcome page (index 0) followed by three
 * stepped pages. The texts and images of the stepped pages differ between admin roles (ADMIN,
 * WEB_ADMIN) and other users. pageIndex starts from the KEY_PAGE_INDEX argument, and onCreateView
 * renders that page. Each start press renders the next page and increments the index, until a
 * press on the last page replaces this fragment with EquipmentHomeFragment. Both buttons write
 * tutorial-shown flags to AppPreferences.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.widget.DotStepper;
import com.evvivan.smartfleet.utility.UserType;

public class EquipmentWalkthroughFragment extends FleetBaseFragment implements View.OnClickListener {

    private TextView titleText;
    private TextView descText;
    private TextView introduceText;
    private ImageView imageView;

    private TextView startButton;
    private TextView skipButton;

    private DotStepper stepper;

    /**
     * Index of the page on screen: 0 is the welcome page and 1 to 3 are the stepped pages. A start
     * press on page 3 navigates away and raises it to 4.
     */
    private int pageIndex = 0;

    @Override
    public void initViews() {

    }

    @Override
    public String getTrackingName() {
        return "";
    }

    @Override
    public String getCategoryName() {
        return "";
    }

    @Override
    public void onClick(View view) {
        // Skip on a stepped page marks the tile tutorial as shown and goes to
        // EquipmentHomeFragment. Skip on the welcome page marks only the dashboard tutorial and
        // pops back without opening home.
        if (view.getId() == R.id.eq_intro_btn_skip) {
            if (pageIndex > 0) {
                AppPreferences.getInstance().putBoolean("APP_EQUIPMENT_TILE_TUTORIAL_SHOWN", true);

                AppNavigator.getInstance().popFragment();
                AppNavigator.getInstance().addFragment(new EquipmentHomeFragment());
            } else {
                AppPreferences.getInstance().putBoolean("APP_EQUIPMENT_DASHBOARD_TUTORIAL_SHOWN", true);
                AppNavigator.getInstance().popFragment();
            }
        } else if (view.getId() == R.id.eq_intro_btn_start) {
            // These labels are set before showPage, which overwrites them for the page it renders.
            skipButton.setText(R.string.equipment_walkthrough_skip_all);
            startButton.setText(R.string.btn_continue);

            UserType role = UserManager.getUserRole();
            // Admins and other users follow the same page order, and the flag only selects the
            // texts and images. Starting from the welcome page, presses show pages 1, 2 and 3, and
            // the fourth press pops this fragment and adds EquipmentHomeFragment.
            if (role == UserType.ADMIN || role == UserType.WEB_ADMIN) {
                if (pageIndex == 0) {
                    showPage(1, true);
                } else if (pageIndex == 1) {
                    showPage(2, true);
                } else if (pageIndex == 2) {
                    showPage(3, true);
                } else {
                    AppNavigator.getInstance().popFragment();
                    AppNavigator.getInstance().addFragment(new EquipmentHomeFragment());
                }
            } else {
                if (pageIndex == 0) {
                    showPage(1, false);
                } else if (pageIndex == 1) {
                    showPage(2, false);
                } else if (pageIndex == 2) {
                    showPage(3, false);
                } else {
                    AppNavigator.getInstance().popFragment();
                    AppNavigator.getInstance().addFragment(new EquipmentHomeFragment());
                }
            }
            // Incremented after rendering, so it names the page just rendered.
            pageIndex++;

            // Every start press marks both tutorials as shown, so leaving partway through still
            // counts as seen.
            AppPreferences.getInstance().putBoolean("APP_EQUIPMENT_DASHBOARD_TUTORIAL_SHOWN", true);
            AppPreferences.getInstance().putBoolean("APP_EQUIPMENT_TILE_TUTORIAL_SHOWN", true);
        }
    }

    /**
     * Resolves both string resources, then highlights the word within the text.
     */
    private SpannableString getHighlightedText(int text, int word) {
        return highlightText(BaseApplication.getAppContext().getString(text),
                BaseApplication.getAppContext().getString(word));
    }

    /**
     * Colours and underlines word inside text with the accent colour. word is expected to occur in
     * text, and only its first occurrence is styled.
     */
    private SpannableString highlightText(String text, String word) {
        int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_accent_color);
        final ForegroundColorSpan fcs = new ForegroundColorSpan(color);
        final UnderlineSpan underlineSpan = new UnderlineSpan();
        TextPaint p = new TextPaint();
        p.setColor(color);
        underlineSpan.updateDrawState(p);
        int idx = text.indexOf(word);
        SpannableString result = new SpannableString(text);
        // Both spans cover idx up to idx + word.length() and are exclusive at each end, so text
        // inserted at either edge would not take the style.
        result.setSpan(fcs, idx, idx + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(underlineSpan, idx, idx + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Renders one page into the shared views. The parameter shadows the pageIndex field, so it
     * does not change which page onClick treats as current. Values other than 1, 2 and 3 fall
     * through to the default welcome page.
     */
    private void showPage(int pageIndex, boolean isAdmin) {
        startButton.setText(R.string.btn_continue);
        skipButton.setText(R.string.equipment_walkthrough_skip_all);
        // Reset first so that only the welcome page shows the introduce text and its own button
        // labels.
        introduceText.setVisibility(View.GONE);

        switch (pageIndex) {
            // Begin
            default:
                introduceText.setVisibility(View.VISIBLE);
                descText.setText(R.string.equipment_walkthrough_dashboard_desc);
                titleText.setText(
                        getHighlightedText(R.string.equipment_walkthrough_dashboard_title, R.string.equipment_walkthrough_dashboard_title_highlighted));

                imageView.setImageResource(R.drawable.eq_intro_initial);
                // getDimension gives the dp10 size in pixels as a float, which is truncated to int
                // for the padding.
                int padding = (int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.dp10);
                imageView.setPadding(padding, padding, padding, padding);

                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                startButton.setText(R.string.equipment_walkthrough_get_started);
                skipButton.setText(R.string.equipment_walkthrough_skip_now);

                // The welcome page hides the stepper, while stepped pages show step 1, 2 or 3 of
                // the three set in onCreateView.
                stepper.setVisibility(View.GONE);
                break;
            case 1:
                // Scanner card
                stepper.setStepNumber(1);
                stepper.setVisibility(View.VISIBLE);

                imageView.setImageResource(R.drawable.eq_intro_scan);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                if (isAdmin) {
                    descText.setText(R.string.equipment_walkthrough_admin_scanner_desc);
                    titleText.setText(
                            getHighlightedText(R.string.equipment_walkthrough_admin_scanner_title, R.string.equipment_walkthrough_admin_scanner_title_highlighted));
                } else {
                    descText.setText(R.string.equipment_walkthrough_driver_scanner_desc);
                    titleText.setText(
                            getHighlightedText(R.string.equipment_walkthrough_driver_scanner_title, R.string.equipment_walkthrough_driver_scanner_title_highlighted));

                }

                break;
            // Admins see equipment on step 2 and the map on step 3, and other users see the same
            // two in reverse order. The equipment image uses FIT_XY and the map image uses
            // FIT_CENTER.
            case 2:
                stepper.setStepNumber(2);
                stepper.setVisibility(View.VISIBLE);

                if (isAdmin) {
                    descText.setText(R.string.equipment_walkthrough_admin_eq_desc);
                    titleText.setText(
                            getHighlightedText(R.string.equipment_walkthrough_admin_eq_title, R.string.equipment_walkthrough_admin_eq_title_highlighted));
                    imageView.setImageResource(R.drawable.eq_intro_equipments);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    descText.setText(R.string.equipment_walkthrough_driver_map_desc);
                    titleText.setText(
                            getHighlightedText(R.string.equipment_walkthrough_driver_map_title, R.string.equipment_walkthrough_driver_map_title_highlighted));
                    imageView.setImageResource(R.drawable.eq_intro_map);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                break;
            case 3:
                stepper.setStepNumber(3);
                stepper.setVisibility(View.VISIBLE);

                if (isAdmin) {
                    descText.setText(R.string.equipment_walkthrough_admin_map_desc);
                    titleText.setText(
                            getHighlightedText(R.string.equipment_walkthrough_admin_map_title, R.string.equipment_walkthrough_admin_map_title_highlighted));
                    imageView.setImageResource(R.drawable.eq_intro_map);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    descText.setText(R.string.equipment_walkthrough_driver_eq_desc);
                    titleText.setText(
                            getHighlightedText(R.string.equipment_walkthrough_driver_eq_title, R.string.equipment_walkthrough_driver_eq_title_highlighted));
                    imageView.setImageResource(R.drawable.eq_intro_equipments);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            // Lets the walkthrough open at a given page; without the key it starts at the welcome
            // page.
            pageIndex = getArguments().getInt("KEY_PAGE_INDEX", 0);

            FileLogger.error("", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eqipment_intro, container, false);

        stepper = view.findViewById(R.id.eq_intro_stepper);
        // Three steps, matching pages 1 to 3.
        stepper.setTotalSteps(3);

        startButton = view.findViewById(R.id.eq_intro_btn_start);
        skipButton = view.findViewById(R.id.eq_intro_btn_skip);

        descText = view.findViewById(R.id.eq_intro_desc);

        titleText = view.findViewById(R.id.eq_intro_title);

        introduceText = view.findViewById(R.id.eq_intro_introduce_text);

        imageView = view.findViewById(R.id.eq_intro_image);

        UserType role = UserManager.getUserRole();
        // Renders the starting page, chosen by the current user role, before the button listeners
        // are attached.
        showPage(pageIndex, role == UserType.ADMIN || role == UserType.WEB_ADMIN);

        skipButton.setOnClickListener(this);
        startButton.setOnClickListener(this);

        return view;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.et_title);
    }
}
