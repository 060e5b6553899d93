/*
 * Backs a RecyclerView with one flat list that mixes category rows, equipment rows and a trailing
 * loading or error row. getItemViewType chooses one of five view kinds from each record's class
 * and, for categories, from how the record's id compares with the category currently shown.
 * onCreateViewHolder inflates one layout per kind, and onBindViewHolder fills it from the record.
 * Callers change the list through replaceItems, appendItems, addProgress and removeProgress.
 * setRetryListener, setErrorListener and showProgressError change the last EquipmentState in place
 * and rebind only that row, so the last item acts as the one loading slot.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentCategory;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentRecord;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentState;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.ConnectionStatus;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

public class EquipmentCategoryAdapter extends RecyclerView.Adapter {

    /**
     * Called by the try-again button that showLoadError sets up; it may stay null, and the click
     * then does nothing.
     */
    private EquipmentUiHelper.OnRetryListener retryListener;

    /**
     * Passed to EquipmentUiHelper.showNoNetworkState when showCallFailed runs with no network.
     */
    private EquipmentUiHelper.OnRetryListener errorListener;

    /**
     * The ordinals are the int view types, so getItemViewType, onCreateViewHolder and
     * ProgressViewHolder must all compare against ordinal(). PAGE_CATEGORY is drawn by
     * CategoryViewHolder and CATEGORY by SubCategoryViewHolder.
     */
    private enum ItemViewType {
        PAGE_CATEGORY, CATEGORY, EQUIPMENT, PROGRESS_NATIVE, PROGRESS_EVVIVAN
    }

    private final CategoryClickListener itemClickListener;

    /**
     * Holds EquipmentCategory, EtEquipment and EquipmentState records. getItemViewType casts any
     * other record to EquipmentState, so no other EquipmentRecord type may be added.
     */
    private final List items;

    /**
     * Set once to 60% of the screen height. Only a quarter of it is applied, as top padding on
     * loading rows near the top of the list. For example, a 2000 px screen gives 1200, and a
     * padding of 300.
     */
    private int topPadding;

    /**
     * The id of the category whose contents are listed, or null at the top level. Set only by
     * replaceItems, and read by getItemViewType and by the bind code for icons and status.
     */
    private String categoryId;

    /**
     * Used as the item count in the sub text of uncategorized and unassociated rows instead of the
     * category's own equipment count. Setting it does not rebind anything.
     */
    private int uncategorizedItemCount;

    /**
     * Holder for PAGE_CATEGORY rows, the header of the page. Its category id may be null.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        private final TextView categoryName;

        private final TextView subText;

        public CategoryViewHolder(final View itemView) {
            super(itemView);

            categoryName = itemView.findViewById(R.id.eq_category_name);
            subText = itemView.findViewById(R.id.eq_category_sub_text);
        }

    }

    /**
     * Holder for CATEGORY rows. getItemViewType gives this type only to categories with a non-null
     * id, and these rows open the category when clicked.
     */
    public static class SubCategoryViewHolder extends RecyclerView.ViewHolder {

        private final TextView categoryName;

        private final TextView subText;

        public SubCategoryViewHolder(final View itemView) {
            super(itemView);

            categoryName = itemView.findViewById(R.id.eq_category_name);
            subText = itemView.findViewById(R.id.eq_category_sub_text);
        }

    }

    public static class EquipmentViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;

        private final TextView status;

        private final TextView groupName;

        private final TextView trailerName;

        private final TextView dateTimeReported;

        private final TextView address;

        private final TextView associateBeaconButton;

        public EquipmentViewHolder(final View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.eq_name);
            status = itemView.findViewById(R.id.eq_status);
            groupName = itemView.findViewById(R.id.eq_group_name);
            trailerName = itemView.findViewById(R.id.eq_trailer_name);
            dateTimeReported = itemView.findViewById(R.id.eq_date_time_reported);
            address = itemView.findViewById(R.id.eq_address);
            associateBeaconButton = itemView.findViewById(R.id.eq_associate_beacon_btn);
        }

    }

    /**
     * The third setup flag is true only for PROGRESS_NATIVE, which is the view type of a flagged
     * EquipmentState.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {

        private final EmptyDataLayout progressLayout;

        public ProgressViewHolder(final View itemView, final int viewType) {
            super(itemView);

            progressLayout = itemView.findViewById(R.id.recycler_list_progress_layout);
            progressLayout.setup(R.drawable.load_more_server_error_ic, R.string.eq_server_error_title,
                    viewType == ItemViewType.PROGRESS_NATIVE.ordinal());
        }

    }

    public EquipmentCategoryAdapter(CategoryClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        this.items = new ArrayList<>();
        this.topPadding = (int) (AppNavigator.getInstance().getScreenHeight() * 0.60);
    }

    /**
     * getCompoundDrawables returns four slots: start, top, end and bottom. Empty slots are null
     * and are skipped. SRC_IN paints each drawable with the given color and keeps its alpha shape.
     */
    private void applyDrawableTint(TextView textView, int color) {

        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }

    }

    /**
     * Drawn for an active EquipmentState that is not flagged. It shows a global message, clears
     * the error text, and then lets EquipmentUiHelper show either the no-network state, which
     * retries through errorListener, or the server-error state, based on connectivity at bind
     * time.
     */
    private void showCallFailed(EmptyDataLayout progressLayout) {
        progressLayout.setVisibility(View.VISIBLE);
        int errorTextId = R.string.et_equipment_call_failed;
        AppNavigator.getInstance().showMessage(errorTextId);
        progressLayout.showErrorText("");
        progressLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        if (!NetworkUtils.isNetworkAvailable()) {
            EquipmentUiHelper.showNoNetworkState(progressLayout, errorListener);
        } else {
            EquipmentUiHelper.showServerErrorState(progressLayout);
        }
    }

    /**
     * Drawn for an active flagged EquipmentState. The image and message are chosen from network
     * availability at bind time, so a rebind after connectivity changes switches between the
     * network and server variants.
     */
    private void showLoadError(EmptyDataLayout progressLayout) {
        // set retry button styled
        progressLayout.setActionButtonStyled(R.string.eq_try_again_btn, R.color.eq_accent_dark_color,
                R.drawable.edit_text_rectangular_green_border_bg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (retryListener != null) {
                            retryListener.onRetry();
                        }
                    }
                });

        if (!NetworkUtils.isNetworkAvailable()) {
            // show no network error
            progressLayout.setErrorImage(R.drawable.load_more_network_error_ic);
            progressLayout.showErrorText(BaseApplication.getAppContext().getString(R.string.eq_no_network_msg));
        } else {
            progressLayout.setErrorImage(R.drawable.load_more_server_error_ic);
            // showing error message
            progressLayout.showErrorText(
                    BaseApplication.getAppContext().getString(R.string.eq_server_error_title));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Category rows with a null id are headers. At the top level (categoryId null) every
        // category with an id is a plain CATEGORY row. Inside a category, the row whose id equals
        // categoryId becomes the header, and its siblings stay CATEGORY. For example, with
        // categoryId "A", row A gives PAGE_CATEGORY and row B gives CATEGORY.
        EquipmentRecord record = (EquipmentRecord) items.get(position);
        if (record instanceof EquipmentCategory) {
            EquipmentCategory category = (EquipmentCategory) record;
            if (category.getCategoryId() == null) {
                return ItemViewType.PAGE_CATEGORY.ordinal();
            } else if (categoryId == null) {
                return ItemViewType.CATEGORY.ordinal();
            } else if (category.getCategoryId().equals(categoryId)) {
                return ItemViewType.PAGE_CATEGORY.ordinal();
            } else {
                return ItemViewType.CATEGORY.ordinal();
            }
        } else if (record instanceof EtEquipment) {
            return ItemViewType.EQUIPMENT.ordinal();
        } else {
            // Anything that is neither a category nor an equipment is treated as the loading row.
            // The flagged state selects the native progress type.
            EquipmentState state = (EquipmentState) record;
            if (state.isFlagged()) {
                return ItemViewType.PROGRESS_NATIVE.ordinal();
            } else {
                return ItemViewType.PROGRESS_EVVIVAN.ordinal();
            }
        }
    }

    /**
     * Removes the last item only if it is a loading row. After the removal, size() equals the old
     * index: with 5 items, index 4 is removed, size becomes 4, and notifyItemRemoved(4) is sent.
     * Call it only on a non-empty list, because the last element is read without a check.
     */
    public void removeProgress() {
        EquipmentRecord item = (EquipmentRecord) items.get(items.size() - 1);
        if (item instanceof EquipmentState) {
            items.remove(items.size() - 1);
            notifyItemRemoved(items.size());
        }
    }

    /**
     * positionStart is the size before the add. Appending 5 records to 10 reports the insertion of
     * positions 10 to 14. itemsList must be non-null.
     */
    public void appendItems(final List itemsList) {
        int positionStart = items.size();
        items.addAll(itemsList);
        notifyItemRangeInserted(positionStart, itemsList.size());
    }

    /**
     * categoryId is set before the refresh, so the rebind computes view types against the new
     * page. A null or empty list leaves the adapter empty.
     */
    public void replaceItems(String categoryId, final List itemsList) {
        this.categoryId = categoryId;
        items.clear();
        if (itemsList != null && !itemsList.isEmpty()) {
            items.addAll(itemsList);
        }
        notifyDataSetChanged();
    }

    public void setUncategorizedItemCount(int count) {
        uncategorizedItemCount = count;
    }

    /**
     * Marks the trailing loading row dirty and rebinds only that position. If the last item is not
     * an EquipmentState, nothing changes. The list must be non-empty.
     */
    public void showProgressError() {
        EquipmentRecord item = (EquipmentRecord) items.get(items.size() - 1);
        if (item instanceof EquipmentState) {
            ((EquipmentState) item).setDirty(true);
            notifyItemChanged(items.size() - 1);
        }
    }

    /**
     * Besides storing the listener, this marks the trailing state active, so its rebind shows the
     * error branch (showCallFailed when not flagged) instead of the spinner. The list must be
     * non-empty.
     */
    public void setErrorListener(EquipmentUiHelper.OnRetryListener errorListener) {
        this.errorListener = errorListener;
        EquipmentRecord item = (EquipmentRecord) items.get(items.size() - 1);
        if (item instanceof EquipmentState) {
            ((EquipmentState) item).setActive(true);
            notifyItemChanged(items.size() - 1);
        }
    }

    /**
     * Dispatches on the holder class that onCreateViewHolder built for this position's view type,
     * so each cast to a record type matches the branch.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof SubCategoryViewHolder) {
            SubCategoryViewHolder scVh = (SubCategoryViewHolder) holder;
            EquipmentCategory category = (EquipmentCategory) items.get(position);

            scVh.categoryName.setText(category.getName());

            // countChildren gives the number of subcategories and getEquipmentCount the number of
            // equipment items. Each feeds its own plural resource as both the quantity and the
            // format argument.
            int categories = category.countChildren();
            int equipments = category.getEquipmentCount();

            // set sub text
            String pluralCategory =
                    BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.et_cat_sub_text
                            , categories, categories);
            String pluralEquipment =
                    BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.et_cat_sub_item_text
                            , equipments, equipments);

            String pluralCompleteEquipment = pluralCategory + ", " + pluralEquipment;

            // With 2 subcategories and 5 items, both plural texts are joined with a comma. With 0
            // subcategories, only the item text is shown.
            scVh.subText.setText(categories != 0
                    ? pluralCompleteEquipment : pluralEquipment);

            // CATEGORY rows always have a non-null id here, so equals cannot hit null. INVISIBLE
            // hides the uncategorized row's sub text but keeps the row height.
            if (category.getCategoryId().equals("UNCATEGORIZED_CATEGORY_ID")) {
                scVh.subText.setVisibility(View.INVISIBLE);
            } else {
                scVh.subText.setVisibility(View.VISIBLE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onCategoryClick(category);
                    }
                }
            });

            // A blank parent id marks a top-level category, which gets the category icon. Any
            // other category gets the subcategory icon.
            if (AppUtils.isBlankString(category.getParentCategoryId())) {
                scVh.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_category_ic, 0, 0, 0);
            } else {
                scVh.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_sub_category_ic, 0, 0, 0);
            }
        } else if (holder instanceof CategoryViewHolder) {
            CategoryViewHolder cVh = (CategoryViewHolder) holder;
            EquipmentCategory category = (EquipmentCategory) items.get(position);

            // Header rows can carry a null id, hence the null checks. The uncategorized header
            // hides its name when the database holds no EquipmentCategory rows at all.
            if (category.getCategoryId() != null && category.getCategoryId().equals("UNCATEGORIZED_CATEGORY_ID")) {
                if (DatabaseManager.getInstance().getCount(EquipmentCategory.class, null) == 0) {
                    cVh.categoryName.setVisibility(View.GONE);
                } else if (category.getCategoryId() != null
                        && category.getCategoryId().equals("UNASSOCIATED_CATEGORY_ID")) {
                    cVh.categoryName.setVisibility(View.GONE);
                } else {
                    cVh.categoryName.setVisibility(View.VISIBLE);
                    cVh.categoryName.setText(category.getName());
                    // The icon depends on the adapter's page, not on the row: a blank categoryId
                    // means the top level.
                    if (AppUtils.isBlankString(categoryId)) {
                        cVh.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_category_ic, 0, 0, 0);
                    } else {
                        cVh.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_sub_category_ic, 0, 0, 0);
                    }
                }
            } else {
                // The unassociated header never shows its name. Every other header shows its name
                // and the icon for the page level.
                if (category.getCategoryId() != null
                        && category.getCategoryId().equals("UNASSOCIATED_CATEGORY_ID")) {
                    cVh.categoryName.setVisibility(View.GONE);
                } else {
                    cVh.categoryName.setVisibility(View.VISIBLE);
                    cVh.categoryName.setText(category.getName());
                    if (AppUtils.isBlankString(categoryId)) {
                        cVh.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_category_ic, 0, 0, 0);
                    } else {
                        cVh.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_sub_category_ic, 0, 0, 0);
                    }
                }
            }
            // There are three sub-text cases. Uncategorized and unassociated headers show only
            // uncategorizedItemCount. A header with another id shows its item count, prefixed by
            // the subcategory count when that count is non-zero. A header with a null id shows
            // only its subcategory count, using et_cat_text.
            int categories = category.countChildren();
            int equipments = category.getEquipmentCount();

            // set sub text
            String pluralCategory =
                    BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.et_cat_text
                            , categories, categories);
            String pluralEquipment;

            String completeText;
            if (category.getCategoryId() != null && (category.getCategoryId().equals("UNCATEGORIZED_CATEGORY_ID")
                    || category.getCategoryId().equals("UNASSOCIATED_CATEGORY_ID"))) {
                pluralEquipment =
                        BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.et_cat_sub_item_text
                                , uncategorizedItemCount, uncategorizedItemCount);
                completeText = pluralEquipment;

            } else if (category.getCategoryId() != null) {
                pluralEquipment =
                        BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.et_cat_sub_item_text
                                , equipments, equipments);
                completeText = (categories == 0
                        ? pluralEquipment : pluralCategory + ", " + pluralEquipment);
            } else {
                completeText = pluralCategory;
            }
            cVh.subText.setText(completeText);
        } else if (holder instanceof EquipmentViewHolder) {
            EquipmentViewHolder eVh = (EquipmentViewHolder) holder;
            EtEquipment equipment = (EtEquipment) items.get(position);

            // set equipment data
            eVh.name.setText(equipment.getName());
            eVh.groupName.setText(equipment.getGroupName());
            // Falls back from the current asset name to the asset name, and then to "N/A", so the
            // field is never left empty.
            eVh.trailerName.setText(!AppUtils.isBlankString(equipment.getCurrentAssetName())
                    ? equipment.getCurrentAssetName()
                    : (!AppUtils.isBlankString(equipment.getAssetName()) ? equipment.getAssetName() : "N/A"));

            // When there is no contact time, the view is hidden and its text cleared. Recycled
            // holders would otherwise keep the previous equipment's timestamp.
            Long lastContactedTime = equipment.getLastContactedTime();
            if (lastContactedTime != null) {
                eVh.dateTimeReported.setVisibility(View.VISIBLE);
                eVh.dateTimeReported.setText(
                        AppUtils.formatTimestamp(lastContactedTime.longValue(), true, " "));
            } else {
                eVh.dateTimeReported.setVisibility(View.GONE);
                eVh.dateTimeReported.setText(null);
            }

            // A blank address hides the view. A present one is shown and set, because each branch
            // must reset visibility on a recycled holder.
            if (AppUtils.isBlankString(equipment.getLastKnownAddress())) {
                eVh.address.setVisibility(View.GONE);
            } else {
                eVh.address.setVisibility(View.VISIBLE);
                eVh.address.setText(equipment.getLastKnownAddress());
            }

            ConnectionStatus custodyStatus = equipment.getCustodyStatus();

            // The label is the enum constant's name. Color and visibility are set separately
            // below.
            eVh.status.setText(custodyStatus.name());

            // The status badge is hidden when custody is unknown, when the unassociated category
            // is shown, or when the equipment has no BLE id. Only Dropped and With get a visible,
            // tinted badge, and any other status is hidden. INVISIBLE keeps the badge's space in
            // the layout.
            if (custodyStatus == ConnectionStatus.UNKNOWN
                    || "UNASSOCIATED_CATEGORY_ID".equals(categoryId)
                    || AppUtils.isBlankString(equipment.getBleId())) {
                eVh.status.setVisibility(View.INVISIBLE);
            } else if (custodyStatus == ConnectionStatus.Dropped) {
                eVh.status.setVisibility(View.VISIBLE);
                eVh.status.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(BaseApplication.getAppContext()
                                , R.color.eq_status_dropped_bg_color)));
                applyDrawableTint(eVh.status, ContextCompat.getColor(BaseApplication.getAppContext()
                        , R.color.eq_status_dropped_color));
                eVh.status.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext()
                        , R.color.eq_status_dropped_color));
            } else if (custodyStatus == ConnectionStatus.With) {
                eVh.status.setVisibility(View.VISIBLE);
                eVh.status.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(BaseApplication.getAppContext()
                                , R.color.eq_status_with_bg_color)));
                applyDrawableTint(eVh.status, ContextCompat.getColor(BaseApplication.getAppContext()
                        , R.color.eq_accent_color));
                eVh.status.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext()
                        , R.color.eq_accent_color));
            } else {
                eVh.status.setVisibility(View.INVISIBLE);
            }

            // The associate button appears only when the EQUIPMENT_BLE_ASSOCIATE setting is on
            // (default false) and the equipment has no BLE id yet.
            if (AppSettings.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false)
                    && AppUtils.isBlankString(equipment.getBleId())) {
                eVh.associateBeaconButton.setVisibility(View.VISIBLE);
            } else {
                eVh.associateBeaconButton.setVisibility(View.GONE);
            }

            // A new listener is set on each bind, so a recycled row always opens the equipment it
            // currently shows. The equipment is passed as a Serializable under KEY_EQUIPMENT.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_EQUIPMENT", equipment);

                    EquipmentDetailFragment fragment = new EquipmentDetailFragment();
                    fragment.setArguments(bundle);

                    AppNavigator.getInstance().showFragment(fragment);
                }
            });

            // Opens the scan screen for this equipment under KEY_EQUIPMENT_TO_PAIR, a key separate
            // from the one the detail screen uses.
            eVh.associateBeaconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_EQUIPMENT_TO_PAIR", equipment);

                    EquipmentScanFragment fragment = new EquipmentScanFragment();
                    fragment.setArguments(bundle);

                    AppNavigator.getInstance().showFragment(fragment);
                }
            });

        } else if (holder instanceof ProgressViewHolder) {
            // An active state shows an error with no padding: flagged states use showLoadError and
            // the others use showCallFailed. An inactive state shows the spinner. In the first
            // three positions the spinner is pushed down by topPadding/4, so it is not at the very
            // top of a nearly empty list.
            ProgressViewHolder pVh = (ProgressViewHolder) holder;
            EquipmentState state = (EquipmentState) items.get(position);
            if (state.isActive()) {
                pVh.progressLayout.setPadding(0, 0, 0, 0);
                if (state.isFlagged()) {
                    showLoadError(pVh.progressLayout);
                } else {
                    showCallFailed(pVh.progressLayout);
                }
            } else {
                if (position < 3) {
                    pVh.progressLayout.setPadding(0, topPadding / 4, 0, 0);
                } else {
                    pVh.progressLayout.setPadding(0, 0, 0, 0);
                }
                // The state's code is passed to the loading view. The padding is reset on both
                // branches because holders are reused.
                pVh.progressLayout.showLoading(state.getCode());
            }
        }

    }

    /**
     * Both progress types share the loading layout. The view type is handed to ProgressViewHolder,
     * which derives its native-style flag from it.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == ItemViewType.PAGE_CATEGORY.ordinal()) {
            // create page category view holder
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.et_category_item, parent, false);
            viewHolder = new CategoryViewHolder(view);
        } else if (viewType == ItemViewType.CATEGORY.ordinal()) {
            // create sub category view holder
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.et_sub_category_item, parent, false);
            viewHolder = new SubCategoryViewHolder(view);
        } else if (viewType == ItemViewType.EQUIPMENT.ordinal()) {
            // create equipment view holder
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.et_equipment_item, parent, false);
            viewHolder = new EquipmentViewHolder(view);
        } else {
            View view =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_loading_view, parent, false);
            viewHolder = new ProgressViewHolder(view, viewType);
        }

        return viewHolder;
    }

    /**
     * Mirrors setErrorListener. The listener is used by the try-again button of a flagged state,
     * and the trailing state is activated so it rebinds into its error view. The list must be
     * non-empty.
     */
    public void setRetryListener(EquipmentUiHelper.OnRetryListener retryListener) {
        this.retryListener = retryListener;
        EquipmentRecord item = (EquipmentRecord) items.get(items.size() - 1);
        if (item instanceof EquipmentState) {
            ((EquipmentState) item).setActive(true);
            notifyItemChanged(items.size() - 1);
        }
    }

    /**
     * Keeps at most one trailing loading row. If one already exists, it is reset to inactive
     * (loading) and rebound, and the passed object is not added. Otherwise the passed state is
     * appended. On an empty list it becomes position 0.
     */
    public void addProgress(EquipmentState progress) {
        if (!items.isEmpty()) {
            EquipmentRecord item = (EquipmentRecord) items.get(items.size() - 1);
            if (item instanceof EquipmentState) {
                ((EquipmentState) item).setActive(false);
                notifyItemChanged(items.size() - 1);
            } else {
                items.add(progress);
                notifyItemInserted(items.size() - 1);
            }
        } else {
            items.add(progress);
            notifyItemInserted(0);
        }
    }

    /**
     * Receives SubCategoryViewHolder row clicks together with the clicked category. The adapter
     * checks for a null listener before calling it.
     */
    public interface CategoryClickListener {
        void onCategoryClick(EquipmentCategory category);
    }

}
