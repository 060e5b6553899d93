/*
 * Shows one equipment: its name, category, picture, a coloured status dot and a tab pager, plus a
 * more-options popup that offers beacon unpairing and deletion. The equipment arrives serialized
 * in the arguments and is kept in a package-visible field, which OptionClickListener and the
 * result handlers read and change before calling back into initViews to redraw. onCreateView fills
 * the fixed header once. initViews runs from onResume through onClass and from the handlers; it
 * rebuilds the tabs only when their count no longer suits the beacon state, and it refreshes the
 * button, dot and child pages. Popups and dialogs are dismissed on pause or teardown.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.viewpager2.widget.ViewPager2;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentCategory;
import com.evvivan.smartfleet.ui.widget.SlidingTabLayout2;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.ConnectionStatus;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;
import database.DatabaseManager;

/**
 * Fragment implementation for showing the details of an equipment.
 */

public class EquipmentDetailFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback {

    /**
     * Set from the arguments in onCreate and shared with the option and result handlers, which
     * read its id and name or clear its beacon fields.
     */
    EtEquipment equipment;
    /**
     * Spinner used as Glide's placeholder while the picture loads; it is started in onCreateView
     * and stopped in onDestroyView.
     */
    private CircularProgressDrawable refreshLayout;
    private ImageView profileImage;
    private ImageView statusImage;
    /**
     * Package-visible so UnassociateResultHandler can post its delayed success dialog on it.
     */
    ImageView moreOptionsButton;
    private TextView categoryText;
    private ViewPager2 viewPager;
    private SlidingTabLayout2 tabLayout;

    private EquipmentDetailPagerAdapter pagerAdapter;
    /**
     * Only one popup exists at a time: a new one dismisses and replaces the old one, and
     * OptionClickListener dismisses it after a pick.
     */
    PopupWindow optionsPopup;
    /**
     * True from onCreate until the start of the next onResume; setupTabs resets the pager to page
     * 0 only while it is true.
     */
    private boolean initialLoad = false;
    /**
     * Records at pause whether a beacon was attached. If it was false then and a beacon is present
     * at resume, a paired dialog is shown once. For example, if the screen pauses with no beacon
     * id and resumes with one, the dialog shows and the flag becomes true.
     */
    private boolean pairingNotified = true;
    /**
     * Holds the latest dialog opened for this screen, including those built by the delete
     * handlers, so teardown can dismiss it.
     */
    AppDialog activeDialog;

    /**
     * This message handler is used to receive the URL for the equipment image.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is cast to the URL string; a null or blank one leaves the current image in
            // place.
            String url = (String) msg.obj;
            if (!Utils.isBlankString(url)) {
                loadEquipmentImage(url);
            }
        }
    };

    /**
     * Uses the uncategorised label when there is no category id; otherwise it uses the name on the
     * equipment, and failing that the name from the first matching stored category row.
     */
    private void updateCategoryText() {
        if (Utils.isBlankString(equipment.getCategoryId())) {
            categoryText.setText(R.string.et_uncategorised_category_name);
        } else {
            if (!Utils.isBlankString(equipment.getCategoryName())) {
                categoryText.setText(equipment.getCategoryName());
            } else {
                DatabaseManager dbManager = DatabaseManager.getInstance();
                // Doubling single quotes keeps the id inside the quoted SQL literal, so x'y is
                // queried as x''y.
                String filterId = equipment.getCategoryId().replace("'", "''");

                ArrayList<EquipmentCategory> list = dbManager.query(EquipmentCategory.class,
                        "CATEGORY_ID='" + filterId + "'");
                // With no matching row, the text keeps whatever it already showed.
                if (list != null && !list.isEmpty()) {
                    categoryText.setText(list.get(0).getName());
                }
            }
        }
    }

    private void loadEquipmentImage(String url) {
        FileLogger.debug("EquipmentDetailFragment", "loadEquipmentImage");
        // Removes any tint so the loaded photo keeps its own colours.
        profileImage.setImageTintList(null);
        // Caches the transformed result on disk, skips the fade-in, and center-crops the image
        // with 16-pixel rounded corners.
        RequestOptions requestOptions = new RequestOptions()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .transform(new CenterCrop(), new RoundedCorners(16));

        // The equipment icon tinted grey is shown if loading fails; the spinner covers the time
        // before that.
        Drawable placeHolderDrawable = ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.et_equipment_ic);
        if (placeHolderDrawable != null) {
            placeHolderDrawable.setColorFilter(
                    new PorterDuffColorFilter(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_border_grey_color),
                            PorterDuff.Mode.SRC_IN));
        }

        Glide.with(BaseApplication.getAppContext()).load(new QueryStrippedUrl(url))
                .placeholder(refreshLayout)
                .error(placeHolderDrawable)
                .apply(requestOptions)
                .addListener(EquipmentImagePicker.createImageLoadListener(profileImage))
                .into(profileImage);
    }

    /**
     * This method loads the equipment profile picture, based on whether a URL is already available in the equipment
     * object or we need to fetch a pre-signed url to load an image.
     */
    private void loadProfilePicture() {
        // Nothing is loaded without a first media link. A non-blank source tag is used directly as
        // the URL; otherwise a pre-signed URL is fetched, and it arrives later through
        // messageHandler.
        if (!Utils.isBlankString(equipment.getFirstMediaLink())) {
            String sourceTag = equipment.getSourceTag();
            if (Utils.isBlankString(sourceTag)) {
                EquipmentImagePicker.fetchPreSignedUrl(equipment.getFirstMediaLink(), messageHandler);
            } else {
                loadEquipmentImage(sourceTag);
            }
        }
    }

    /**
     * This shows the popup menu containing the options to unassociate the beacon from the equipment and to delete
     * the equipment, as allowed by the settings.
     */
    private void showOptionsPopup() {
        if (getActivity() == null) {
            return;
        }

        // Rebuilt on each open, so the available options follow the current settings and role.
        // With neither condition met, the popup opens with an empty list.
        final ArrayList<String> options = new ArrayList<>();

        if (AppSettings.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false) && equipment.getBleId() != null) {
            options.add(BaseApplication.getAppContext().getString(R.string.equipment_unassociate_beacon));
        }

        if (AppSettings.getInstance().getBoolean("EQUIPMENT_DELETE", false) &&
                (UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN)) {
            options.add(BaseApplication.getAppContext().getString(R.string.equipment_delete_label));
        }

        if (optionsPopup != null) {
            optionsPopup.dismiss();
        }

        optionsPopup = new PopupWindow();
        optionsPopup.setBackgroundDrawable(ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.bg_popup_window_rounded));

        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(Color.WHITE);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));

        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public String getItem(int position) {
                return options.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getCount() {
                return options.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated only when no recycled view is offered.
                if (convertView == null) {
                    convertView = LayoutInflater.from(moreOptionsButton.getContext())
                            .inflate(R.layout.equipment_detail_options_cell, null, false);
                }
                TextView cellTxt = convertView.findViewById(R.id.cell_text);
                cellTxt.setText(getItem(position));

                ImageView imgView = convertView.findViewById(R.id.cell_img);
                // The icon is picked by comparing the row text with the delete label; every other
                // row gets the unpair icon.
                if (getString(R.string.equipment_delete_label).equals(getItem(position))) {
                    imgView.setImageResource(R.drawable.saved_card_delete_icon);
                } else {
                    imgView.setImageResource(R.drawable.eq_ic_unpair);
                }
                return convertView;
            }
        };

        listView.setAdapter(adapter);

        // The listener gets this same list, so a clicked position maps to the label shown in that
        // row.
        listView.setOnItemClickListener(new OptionClickListener(this, options));

        View view = LayoutInflater.from(moreOptionsButton.getContext()).inflate(R.layout.general_cell_item, null);
        final int specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(specWidth, specWidth);
        listView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        optionsPopup.setContentView(listView);
        // The width is fixed at the dp200 dimension, and the popup is shifted left of the button
        // by the dp100 dimension.
        optionsPopup.setWidth((int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.dp200));
        optionsPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touches plus focus let a tap elsewhere close the popup.
        optionsPopup.setOutsideTouchable(true);
        optionsPopup.setFocusable(true);
        optionsPopup.setClippingEnabled(true);
        optionsPopup.setTouchable(true);
        optionsPopup.setElevation(20);
        optionsPopup
                .showAsDropDown(moreOptionsButton, -(int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.dp100),
                        0);
    }

    @Override
    public void initViews() {
        // Tabs are built on the first call and rebuilt whenever the adapter's count no longer
        // matches the equipment. That means 2 items while it has neither a beacon id nor a
        // last-contact time, or 1 item while it has either. Otherwise the existing pager is kept.
        if (pagerAdapter == null) {
            setupTabs();
        } else {
            if (pagerAdapter.getItemCount() == 2 && Utils.isBlankString(equipment.getBleId()) &&
                    equipment.getLastContactedTime() == null) {
                setupTabs();
            } else if (pagerAdapter.getItemCount() == 1 &&
                    (!Utils.isBlankString(equipment.getBleId()) || equipment.getLastContactedTime() != null)) {
                setupTabs();
            }
        }

        // The button shows when at least one popup option could apply: deletion enabled for an
        // admin or web admin, or beacon association enabled with a non-blank beacon id.
        if ((AppSettings.getInstance().getBoolean("EQUIPMENT_DELETE", false) &&
                (UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN)) ||
                (AppSettings.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false) &&
                        !Utils.isBlankString(equipment.getBleId()))) {
            moreOptionsButton.setVisibility(View.VISIBLE);
        } else {
            moreOptionsButton.setVisibility(View.GONE);
        }

        ConnectionStatus status = equipment.getCustodyStatus();
        Drawable dot = ResourcesCompat.getDrawable(getResources(), R.drawable.circular_dot_white_border, null);

        // Dot colour: no beacon uses the neutral colour, With custody uses green, Dropped uses the
        // dropped colour, and any other status uses the neutral colour.
        if (dot instanceof GradientDrawable) {
            if (Utils.isBlankString(equipment.getBleId())) {
                ((GradientDrawable) dot).setColor(
                        ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_history_other_dot_color));
            } else if (status == ConnectionStatus.With) {
                ((GradientDrawable) dot).setColor(
                        ContextCompat.getColor(BaseApplication.getAppContext(), R.color.green_700));
            } else if (status == ConnectionStatus.Dropped) {
                ((GradientDrawable) dot).setColor(
                        ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_history_dropped_dot_color));
            } else {
                ((GradientDrawable) dot).setColor(
                        ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_history_other_dot_color));
            }
        }

        statusImage.setImageDrawable(dot);

        FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragments = fm.getFragments();

        // Refreshes at most the first two child fragments, which are cast to BaseFragment; any
        // other type in those positions would throw.
        if (!fragments.isEmpty()) {
            BaseFragment fragment = (BaseFragment) fragments.get(0);
            if (fragment != null) {
                fragment.initViews();
            }

            if (fragments.size() > 1) {
                fragment = (BaseFragment) fragments.get(1);
                if (fragment != null) {
                    fragment.initViews();
                }
            }
        }
    }

    @Override
    public String getFragmentName() {
        return "EquipmentDetailFragment";
    }

    @Override
    public String getFeatureName() {
        return "Equipment";
    }

    /**
     * Ignores the received class, and onResume calls it with null. When equipment views are
     * disabled, it shows the error instead of drawing.
     */
    @Override
    public void onClass(Class rcvdClass) {
        if (!EquipmentUiHelper.areEquipmentViewsEnabled()) {
            EquipmentUiHelper.showFeatureDisabledError(null);
        } else {
            initViews();
        }
    }

    void setupTabs() {
        // Keeps up to two pages on each side alive, so child fragments survive page switches and
        // can still be refreshed by initViews.
        viewPager.setOffscreenPageLimit(2);

        // A fresh adapter is built from the current equipment, and initViews compares its item
        // count on later calls.
        pagerAdapter = new EquipmentDetailPagerAdapter(this, equipment);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setCustomTabView(R.layout.eq_sliding_tab_normal_view, R.id.tabs_textview);
        tabLayout.setViewPager(viewPager, pagerAdapter.getTabTitles());

        tabLayout.setCustomTabColorizer(new SlidingTabLayout2.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_tab_color);
            }

            @Override
            public boolean isIndicatorVisible() {
                return false;
            }

            @Override
            public int getTabCount() {
                return 3;
            }

            @Override
            public int getDividerColor(int position) {
                return ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_disabled);
            }

            @Override
            public int getDividerCount() {
                return 0;
            }
        });

        // A single tab hides the strip and shows only the page.
        if (pagerAdapter.getTabTitles().size() == 1) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }

        if (initialLoad) {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onClick(View v) {
        // The more-options button opens the popup; the picture container opens the image screen
        // with the equipment under ARG_EQUIPMENT.
        if (v.getId() == R.id.equipment_details_more_options) {
            showOptionsPopup();
        } else if (v.getId() == R.id.equipment_profile_pic_container) {
            Bundle args = new Bundle();
            args.putSerializable("ARG_EQUIPMENT", equipment);

            EquipmentImageFragment fragment = new EquipmentImageFragment();
            fragment.setArguments(args);

            AppNavigator.getInstance().navigateTo(fragment);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialLoad = true;
        // API 33 and above use the typed getSerializable; older versions cast the untyped result.
        // requireArguments throws if no arguments were set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            equipment = requireArguments().getSerializable("KEY_EQUIPMENT", EtEquipment.class);
        } else {
            equipment = (EtEquipment) requireArguments().getSerializable("KEY_EQUIPMENT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equipment_detail, container, false);
        profileImage = view.findViewById(R.id.equipment_profile_pic);
        statusImage = view.findViewById(R.id.equipment_status);
        TextView nameTxt = view.findViewById(R.id.equipment_name);
        moreOptionsButton = view.findViewById(R.id.equipment_details_more_options);

        categoryText = view.findViewById(R.id.equipment_category_level);

        tabLayout = view.findViewById(R.id.eq_detail_sliding_tabs);
        viewPager = view.findViewById(R.id.eq_detail_viewpager);

        // The spinner is sized in dp and started here, before Glide uses it as the placeholder.
        refreshLayout = new CircularProgressDrawable(view.getContext());
        refreshLayout.setStrokeWidth(UiUtils.dpToPx(2));
        refreshLayout.setCenterRadius(UiUtils.dpToPx(5));
        refreshLayout.setBackgroundColor(Color.WHITE);
        refreshLayout.setColorSchemeColors(
                ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_light),
                ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent),
                ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_dark)
        );

        refreshLayout.start();

        // Name, category and picture are filled once per view; initViews later refreshes only the
        // tabs, button, dot and child pages.
        nameTxt.setText(equipment.getName());
        updateCategoryText();
        loadProfilePicture();

        moreOptionsButton.setOnClickListener(this);
        view.findViewById(R.id.equipment_profile_pic_container).setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Popup and dialog are cleared here as well as in onDestroyView; nulling the fields makes
        // the second pass do nothing.
        if (optionsPopup != null) {
            optionsPopup.dismiss();
            optionsPopup = null;
        }
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the adapter makes the next initViews, after the view is rebuilt, set the tabs
        // up again.
        pagerAdapter = null;
        if (refreshLayout != null) {
            // Stops the spinner's animation along with the view.
            refreshLayout.stop();
        }

        if (optionsPopup != null) {
            optionsPopup.dismiss();
            optionsPopup = null;
        }
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops receiving class callbacks while paused; onResume registers again.
        CommunicationService.getInstance().removeListener(this);
        // Snapshot for the paired-dialog check in onResume; true when a beacon id is present.
        pairingNotified = equipment != null && !Utils.isBlankString(equipment.getBleId());
        if (optionsPopup != null) {
            optionsPopup.dismiss();
            optionsPopup = null;
        }
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.et_equipment_history_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the first-load flag before redrawing, so setupTabs called from this path does not
        // reset the page.
        initialLoad = false;
        // Passing null runs the same enabled check and redraw as a class callback.
        onClass(null);
        CommunicationService.getInstance().addListener(this);

        if (!pairingNotified && equipment != null && !Utils.isBlankString(equipment.getBleId())) {
            // Posted 100 ms later on the pager; the flag is set to true only when the dialog is
            // actually shown.
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppNavigator.getInstance()
                            .showDialog(String.format(
                                            BaseApplication.getAppContext().getString(R.string.equipment_details_paired_success_title),
                                            equipment.getName()),
                                    String.format(
                                            BaseApplication.getAppContext().getString(R.string.equipment_details_paired_success_msg),
                                            equipment.getName()),
                                    AppNavigator.PAIRED);
                    pairingNotified = true;
                }
            }, 100);
        }
    }
}
