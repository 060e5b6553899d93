/*
 * Builds a list picker inside a bottom sheet dialog and shows it. The Builder writes straight into
 * a picker's private fields, and build() calls buildView, which inflates the layout, wires the
 * adapter and listeners, and shows the dialog. Items come either from a fixed list or from a
 * SelectorSource. The source is asked to load when the list reaches its end, and it reports back
 * through onLoaded or onError. Search text is turned into visibleItems by filterItems, which also
 * re-checks the selected rows, and resizeSheet recomputes the sheet size whenever the content
 * changes. The three static fields are shared by every picker and are read by the sheet's slide
 * callback.
 */
package com.evvivan.framework.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import app.AppNavigator;
import app.AppStateListener;
import app.BaseApplication;
import app.fetch.SelectorItem;
import app.fetch.SelectorSource;
import app.res.values.DrawableResIds;
import app.res.values.ResColor;
import app.res.values.ResId;
import app.res.values.ResLayout;
import app.res.values.ResString;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows a list picker inside a bottom sheet dialog.
 */
public class BottomSheetPicker implements TextWatcher, ViewTreeObserver.OnGlobalLayoutListener, SelectorSource.Callback, AbsListView.OnScrollListener {
    /**
     * Maximum height of the sheet
     */
    static private int sheetMaxHeight;

    /**
     * Height given to the content panel
     */
    static private int headerHeight;

    /**
     * Top margin of the content panel
     */
    static private int sheetTopMargin;

    /**
     * Select mode
     */
    static public enum SelectMode {
        /**
         * User can select only one option
         */
        SINGLE_SELECT,
        /**
         * User can select more than one options
         */
        MULTI_SELECT
    }

    /**
     * List mode describes how the list items are displayed.
     */
    static public enum ListMode {
        /**
         * All values as selectable list items. i.e. users can pick any values ignoring values selected
         * in {@link Builder#selectItem(Object)} or {@link Builder#selectItems(List)}
         */
        ALL,
        /**
         * All values as selectable list items, but each item will have a {@code android.widget.CheckBox}.
         */
        ALL_WITH_CHECKBOX,
        /**
         * All list items are shown as disabled.
         */
        ALL_INVERTED,
        /**
         * All list items are shown as disabled. These items will have a {@code android.widget.CheckBox}.
         */
        ALL_INVERTED_WITH_CHECKBOX,
        /**
         * Only items which are passed using {@link Builder#selectItem(Object)} or {@link Builder#selectItems(List)}
         * are available as selectable items in list. Others will be disabled.
         */
        CHECKED,
        /**
         * Only items which are not passed using {@link Builder#selectItem(Object)} or {@link Builder#selectItems(List)}
         * are available as selectable items in list. Others will be disabled.
         */
        UNCHECKED,
        /**
         * All list items are disabled i.e. nothing is selectable.
         */
        NONE,
        /**
         * Items are shown as plain information rows without dividers or check boxes.
         */
        PLAIN_INFO,
        /**
         * Only items which are passed using {@link Builder#setCustomIndexes(List)} are available as selectable items
         * in list. Others will be disabled
         */
        CUSTOM_INDEXES,
        /**
         * Only items which are passed using {@link Builder#setCustomIndexes(List)} are available as selectable items
         * in list. Others will be disabled. These items will have a CheckBox.
         */
        CUSTOM_INDEXES_CHECKBOX,
        /**
         * All items except ones which are passed using {@link Builder#setCustomIndexes(List)} are available as
         * selectable items in list. Others will be disabled
         */
        CUSTOM_INDEXES_INVERTED,
        /**
         * All items except ones which are passed using {@link Builder#setCustomIndexes(List)} are available as
         * selectable items in list. Others will be disabled. There items will have a CheckBox
         */
        CUSTOM_INDEXES_INVERTED_CHECKBOX
    }

    /**
     * Get the usable screen size for the supplied context
     *
     * @param context context to get screen metrics
     * @return screen width and usable screen height
     */
    public static Point getScreenSize(Context context) {
        // getMetrics gives the app's usable area, while getRealMetrics, called below on the same
        // object, gives the full display. The width and the first height must therefore be read
        // before that second call overwrites them.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;

        int realHeight = displayMetrics.heightPixels;

        // After this call displayMetrics holds the full display size. realHeight still holds the
        // smaller height that getMetrics reported.
        display.getRealMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;

        int statusBarHeight = getStatusBarHeight(context);
        int navigationBarHeight = getNavigationBarHeight(context);

        // The display height minus the app height decides the result. If the gap is 0 or equals
        // the navigation bar height, the status bar height is also subtracted; any other gap
        // returns the app height unchanged. Example: display 2400, app 2280, bar 120 gives a gap
        // of 120, so with a status bar of 80 the result is 2200. A gap of 200 would return 2280.
        int heightDiff = screenHeight - realHeight;
        if (heightDiff != 0 && heightDiff != navigationBarHeight) {
            heightDiff = realHeight;

        } else {
            heightDiff = realHeight - statusBarHeight;
        }

        return new Point(screenWidth, heightDiff);
    }

    /**
     * Get the height of the system navigation bar
     *
     * @return The height of the navigation bar (or 0 if no navigation bar)
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no such dimension, so such devices report
        // a height of 0.
        int navigationBarId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (navigationBarId > 0) {
            return resources.getDimensionPixelSize(navigationBarId);
        }
        return 0;
    }

    /**
     * Get the height of the system status bar.
     *
     * @return The height of the status bar (in pixels)
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Same lookup as the navigation bar helper; a missing platform dimension yields 0.
        int statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId > 0) {
            return resources.getDimensionPixelSize(statusBarId);
        }
        return 0;
    }

    /**
     * Adapter over visibleItems whose row state comes from listMode, initialSelected and
     * customIndexes. isEnabled decides clicks and getView repeats the same rules for styling, so a
     * change to one must be mirrored in the other.
     */
    private class ItemAdapter extends BaseAdapter {
        @Override
        public boolean areAllItemsEnabled() {
            // Only the two ALL modes report every row enabled, which lets ListView treat all rows
            // as clickable. Every other mode goes through isEnabled for each position.
            return listMode == ListMode.ALL || listMode == ListMode.ALL_WITH_CHECKBOX;
        }

        @Override
        public int getCount() {
            // visibleItems stays null until items are set or loaded, so the list shows zero rows
            // instead of failing. getItem assumes a non-null list and an in-range position.
            return visibleItems == null ? 0 : visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // NONE disables every row, and the ALL modes enable every row without looking at the
            // item. Modes that none of the checks below match, including PLAIN_INFO and both
            // ALL_INVERTED modes, fall through to true.
            if (listMode == ListMode.NONE)
                return false;
            else if (listMode == ListMode.ALL || listMode == ListMode.ALL_WITH_CHECKBOX) {
                return true;
            }

            Object item = getItem(position);

            // UNCHECKED disables rows that were preselected. Example: items [A, B, C] with
            // initialSelected [B] leaves only B unclickable.
            if (listMode == ListMode.UNCHECKED && !initialSelected.isEmpty()) {
                if (initialSelected.contains(item)) {
                    return false;
                }
            }

            // CHECKED enables only preselected rows. With nothing preselected, every row is
            // disabled.
            if (listMode == ListMode.CHECKED) {
                if (initialSelected.isEmpty() || !initialSelected.contains(item)) {
                    return false;
                }
            }

            // customIndexes holds items, not positions, and is matched by equals through contains.
            // With customIndexes [B], CUSTOM_INDEXES enables only B and CUSTOM_INDEXES_INVERTED
            // disables only B.
            if ((listMode == ListMode.CUSTOM_INDEXES || listMode == ListMode.CUSTOM_INDEXES_CHECKBOX) &&
                    !customIndexes.contains(getItem(position))) {
                return false;
            } else if ((listMode == ListMode.CUSTOM_INDEXES_INVERTED || listMode == ListMode.CUSTOM_INDEXES_INVERTED_CHECKBOX)
                    && customIndexes.contains(getItem(position))) {
                return false;
            }

            return true;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a reused view arrives carrying the visibility, colors and
            // touch listener of another row. The inflated root must be a CheckedRelativeLayout for
            // the cast below.
            if (convertView == null) {
                convertView = LayoutInflater.from(dialog.getContext()).inflate(ResLayout.pickerItem, parent, false);

            }

            final CheckedRelativeLayout v = (CheckedRelativeLayout) convertView;

            final TextView textView = (TextView) convertView.findViewById(ResId.itemText);
            final ImageView icon = (ImageView) convertView.findViewById(ResId.itemIcon);
            final CheckBox cb = (CheckBox) convertView.findViewById(ResId.itemCheckbox);

            final Object item = getItem(position);

            boolean enabled;
            // In the ALL modes the row's enabled state is not set here. The checkbox variant also
            // forces the white background, the enabled text color and a toggling checkbox.
            if (listMode == ListMode.ALL || listMode == ListMode.ALL_WITH_CHECKBOX) {
                if (listMode == ListMode.ALL_WITH_CHECKBOX) {
                    cb.setVisibility(View.VISIBLE);
                    v.setBackgroundColor(Color.WHITE);
                    textView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), ResColor.textEnabled));
                    cb.setOnTouchListener(null);
                } else {
                    cb.setVisibility(View.GONE);
                }
            } else {
                // enabled is the negation of every disabling rule from isEnabled, with both
                // ALL_INVERTED modes also counted as disabled. Because && binds tighter than ||,
                // each custom index pair groups correctly without extra parentheses.
                enabled = !(listMode == ListMode.NONE ||
                        (listMode == ListMode.UNCHECKED && !initialSelected.isEmpty() && initialSelected.contains(item)) ||
                        (listMode == ListMode.CHECKED && (initialSelected.isEmpty() || !initialSelected.contains(item))) ||
                        (listMode == ListMode.CUSTOM_INDEXES || listMode == ListMode.CUSTOM_INDEXES_CHECKBOX) &&
                                !customIndexes.contains(getItem(position)) ||
                        (listMode == ListMode.CUSTOM_INDEXES_INVERTED || listMode == ListMode.CUSTOM_INDEXES_INVERTED_CHECKBOX) &&
                                customIndexes.contains(getItem(position)) ||
                        listMode == ListMode.ALL_INVERTED || listMode == ListMode.ALL_INVERTED_WITH_CHECKBOX);

                // PLAIN_INFO overrides the computed value, so its rows are always styled enabled
                // and activated.
                if (listMode == ListMode.PLAIN_INFO) {
                    v.setActivated(true);
                    enabled = true;
                }

                v.setEnabled(enabled);

                // The checkbox is hidden for NONE with no preselection, PLAIN_INFO,
                // CUSTOM_INDEXES, CUSTOM_INDEXES_INVERTED and ALL_INVERTED. It is shown for every
                // other mode, for example CHECKED, UNCHECKED, NONE with preselected items and the
                // *_CHECKBOX modes.
                if (listMode == ListMode.NONE && initialSelected.isEmpty()) {
                    cb.setVisibility(View.GONE);
                } else if (listMode == ListMode.PLAIN_INFO) {
                    cb.setVisibility(View.GONE);
                    // The vertical padding becomes a third of the left padding, so 24 px gives 8
                    // px top and bottom. The left value is kept, so rebinding a recycled row does
                    // not shrink it again.
                    int padding = convertView.getPaddingLeft();
                    convertView.setPadding(padding, padding / 3, padding, padding / 3);
                } else if (listMode == ListMode.CUSTOM_INDEXES || listMode == ListMode.CUSTOM_INDEXES_INVERTED ||
                        listMode == ListMode.ALL_INVERTED) {
                    cb.setVisibility(View.GONE);
                } else {
                    cb.setVisibility(View.VISIBLE);
                }

                if (enabled) {
                    v.setBackgroundColor(Color.WHITE);
                    textView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), ResColor.textEnabled));
                    cb.setOnTouchListener(null);
                } else {
                    v.setBackgroundResource(DrawableResIds.disabledItemBackground);
                    textView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), ResColor.textDisabled));
                    // A disabled row's checkbox consumes every touch so its checked state cannot
                    // toggle. The enabled branch clears this listener because rows are recycled.
                    cb.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            // to prevent toggle
                            // element check change
                            return true;
                        }
                    });
                }
            }

            // Typeface and gravity are applied on every bind. gravity defaults to Gravity.LEFT
            // unless the builder changed it, and TEXT_ALIGNMENT_GRAVITY makes the text follow it.
            textView.setTypeface(AppNavigator.getNavigator().getMediumTypeface());
            textView.setGravity(gravity);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);

            // A SelectorItem picks its icon from the first non-null source in this order: badge
            // count used as a resource id, drawable, uri, file, then title. The last three are
            // loaded with Glide.
            if (item instanceof SelectorItem) {
                SelectorItem si = (SelectorItem) item;
                textView.setText(si.getDescription());

                if (si.getBadgeCount() != null) {
                    icon.setImageResource(si.getBadgeCount());
                    icon.setVisibility(View.VISIBLE);
                } else if (si.getDrawable() != null) {
                    icon.setImageDrawable(si.getDrawable());
                    icon.setVisibility(View.VISIBLE);
                } else if (si.getUri() != null) {
                    Glide.with(BaseApplication.getAppContext()).load(si.getUri()).into(icon);
                    icon.setVisibility(View.VISIBLE);
                } else if (si.getFile() != null) {
                    Glide.with(BaseApplication.getAppContext()).load(si.getFile()).into(icon);
                    icon.setVisibility(View.VISIBLE);
                } else if (si.getTitle() != null) {
                    Glide.with(BaseApplication.getAppContext()).load(si.getTitle()).into(icon);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
            } else {
                // Other items are labelled by toString, the same text filterItems searches. The
                // picker-wide iconDrawable wins over iconResId, and 0 means no resource icon.
                textView.setText(item.toString());
                if (iconDrawable != null) {
                    icon.setImageDrawable(iconDrawable);
                    icon.setVisibility(View.VISIBLE);
                } else if (iconResId != 0) {
                    icon.setImageResource(iconResId);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
            }

            // The tint follows the row's drawable state. A checked row in ALL mode gets a white
            // icon while hovered or activated, and checkTint otherwise. A checkTint of Color.WHITE
            // clears the tint to null so the icon keeps its own colors.
            if (icon.getVisibility() == View.VISIBLE) {
                v.setOnDrawableStateChangeListener(new CheckedRelativeLayout.OnDrawableStateChangeListener() {
                    @Override
                    public void onDrawableStateChanged(boolean isChecked, boolean isFocused, boolean isPressed, boolean isHovered, boolean isActivated) {
                        if (isChecked && listMode == ListMode.ALL) {
                            if (isHovered || isActivated) {
                                ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(Color.WHITE));
                            } else {
                                if (checkTint == Color.WHITE) {
                                    ImageViewCompat.setImageTintList(icon, null);
                                } else {
                                    ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(checkTint));
                                }
                            }

                        } else {
                            if (checkTint == Color.WHITE) {
                                ImageViewCompat.setImageTintList(icon, null);
                            } else {
                                ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(checkTint));
                            }
                        }
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Runs resizeSheet again 200 ms later, after the loading views have been laid out and report
     * real heights. new Handler() binds to the calling thread's Looper, so this must be called
     * from a thread that has one.
     */
    private void postResize() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                resizeSheet(dialog, false);
            }
        }, 200);
    }

    /**
     * Scales by densityDpi/160 and rounds. Example: 10 dp at 480 dpi is 10 × 3 = 30 px.
     */
    private int dpToPx(int dp) {
        return Math.round((dp * (BaseApplication.getAppContext().getResources().getDisplayMetrics().densityDpi / 160f)));
    }

    /**
     * Both the cancel and dismiss listeners call this, so it can run twice for one close. Any
     * exception, such as one from a dead observer, is swallowed.
     */
    private void unregisterLayoutListener() {
        try {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } catch (Exception ignore) {

        }
    }

    private void buildView() {
        // When the app is not started, no view is inflated and the dialog is not shown, but
        // build() still returns the picker.
        if(!AppStateListener.isStarted()){
            return;
        }
        // Inflated without a parent because dialog.setContentView attaches it further down.
        contentView = LayoutInflater.from(dialog.getContext()).inflate(ResLayout.bottomSheetPicker, null);
        headerView= contentView.findViewById(ResId.header);

        customContainer = (LinearLayout) contentView.findViewById(ResId.customContainer);
        contentPanel = contentView.findViewById(ResId.contentPanel);

        confirmButton = (TextView) contentView.findViewById(ResId.confirmButton);
        confirmButton.setTypeface(AppNavigator.getNavigator().getRegularTypeface());
        loadingContainer = contentView.findViewById(ResId.loadingContainer);

        progressBar = (ProgressBar) contentView.findViewById(ResId.progressBar);
        loadMoreText = (TextView) contentView.findViewById(ResId.loadMoreText);

        // Replaces the regular typeface set a few lines above, so the confirm button ends up bold.
        confirmButton.setTypeface(AppNavigator.getNavigator().getBoldTypeface());

        searchBox = (EditText) contentView.findViewById(ResId.searchBox);
        searchBox.setTypeface(AppNavigator.getNavigator().getBoldTypeface());
        // The length limit applies only when positive. setFilters replaces any filters the layout
        // declared on the box.
        if (searchMaxLength > 0) {
            searchBox.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(searchMaxLength)});
        }
        // The picker is the TextWatcher, so afterTextChanged refilters the list on every edit.
        searchBox.addTextChangedListener(this);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only hides the keyboard, since filtering already happened as the
                // text changed. Returning true consumes the action; other actions return false and
                // keep default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        TextView emptyText = contentView.findViewById(ResId.emptyMessageView);
        // This message view is separate from emptyView, which afterTextChanged shows when a search
        // matches nothing. It is shown only when emptyMessage has text.
        if (TextUtils.isEmpty(emptyMessage)) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setTypeface(AppNavigator.getNavigator().getRegularTypeface());
            emptyText.setText(emptyMessage);
        }

        // A View can have only one parent, so a custom view that is already attached elsewhere
        // makes addView throw.
        if (customView != null) {
            customContainer.addView(customView);
        }

        statusText = (TextView) contentView.findViewById(ResId.statusText);
        statusText.setTypeface(AppNavigator.getNavigator().getMediumTypeface());

        // The message from setMessage or setTitle goes into statusText, which is visible only when
        // there are no items to list.
        if (!StringUtils2.isBlank(message)) {
            statusText.setText(message);
        }

        listContainer = contentView.findViewById(ResId.listContainer);
        listView = (ListView) contentView.findViewById(ResId.listView);
        emptyView = contentView.findViewById(ResId.emptyView);
        emptyView.setTypeface(AppNavigator.getNavigator().getRegularTypeface());

        // The adapter must exist before filterItems runs, because filterItems ends with
        // notifyDataSetChanged.
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        // The choice mode lets ListView keep the checked rows that filterItems sets from
        // selectedItems.
        if (selectMode == SelectMode.SINGLE_SELECT) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        // Even with dividers removed, resizeSheet still adds getDividerHeight for each measured
        // row.
        if (listMode == ListMode.PLAIN_INFO) {
            listView.setDivider(null);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes visibleItems directly because the adapter reads the same list
                // and the list has no header rows.
                Object item = visibleItems.get(position);
                // Single select replaces the selection, while multi select toggles the tapped
                // item. remove(Object) uses equals and removes the first match.
                if (selectMode == SelectMode.SINGLE_SELECT) {
                    selectedItems.clear();
                    selectedItems.add(item);
                } else {
                    if (selectedItems.contains(item)) {
                        selectedItems.remove(item);
                    } else {
                        selectedItems.add(item);
                    }
                }

                // The sheet commits on tap only in single select with no confirm button. The
                // listener receives the live selectedItems list, then the dialog closes. Example:
                // tapping row 3 passes [item 3] and dismisses.
                if (confirmButton.getVisibility() == View.GONE && selectMode == SelectMode.SINGLE_SELECT) {
                    if (selectionListener != null) {
                        selectionListener.onSelected(selectedItems);
                    }
                    dialog.dismiss();
                }
            }
        });

        // The confirm button appears only when confirmText was set. With an empty selection the
        // listener gets null instead of an empty list, and the dialog closes even when no listener
        // is set.
        if (confirmText != null) {
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setText(confirmText);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectionListener != null && !selectedItems.isEmpty()) {
                        if (selectMode == SelectMode.SINGLE_SELECT) {
                            selectionListener.onSelected(selectedItems);
                        } else {
                            selectionListener.onSelected(selectedItems);
                        }
                    } else if (selectionListener != null && selectedItems.isEmpty()) {
                        selectionListener.onSelected(null);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            confirmButton.setVisibility(View.GONE);
        }


        // There are three setups: a fixed item list; a data provider that needs loading or already
        // holds data; or neither, which leaves only the status message. Fixed items take priority
        // over a provider.
        if (allItems != null && !allItems.isEmpty()) {
            statusText.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);

            // A null query shows all items and checks the preselected rows.
            filterItems(null);

        } else if (dataProvider != null && (dataProvider.needsLoad() ||
                (dataProvider.getData() != null && !dataProvider.getData().isEmpty()))) {
            adapter = new ItemAdapter();
            listView.setAdapter(adapter);

            statusText.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);

            // With no provider data yet, the confirm button stays hidden until onLoaded shows it.
            // The first load starts in onScroll, which treats an empty list as scrolled to its end
            // because 0 + 0 equals 0.
            if (dataProvider.getData() == null || dataProvider.getData().isEmpty()) {
                confirmButton.setVisibility(View.GONE);

            } else {
                // Data the provider already holds is used directly as the full list.
                allItems = dataProvider.getData();
                visibleItems = allItems;

                filterItems(null);

                if (customView != null) {
                    customContainer.setVisibility(View.VISIBLE);
                } else {
                    customContainer.setVisibility(View.GONE);
                }
            }

        } else {
            // With nothing to show, the search box is hidden whatever searchEnabled says.
            searchBox.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        }

        // resizeSheet later shows or hides the search box again based on the list's size, so this
        // is only its starting state.
        searchBox.setHint(searchHint);
        if (!searchEnabled) {
            searchBox.setVisibility(View.GONE);
        }

        dialog.setContentView(contentView);
        // BottomSheetDialog.setCanceledOnTouchOutside(true) also turns cancelable back on when it
        // was off. By default both the back key and an outside tap cancel the sheet. When the
        // builder turned cancelable off, neither does.
        dialog.setCancelable(cancelable);

        dialog.setCanceledOnTouchOutside(cancelable);

        // Sizing happens on show, when the bottom sheet frame exists. The layout listener is added
        // only then and is removed again on cancel or dismiss.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                resizeSheet((BottomSheetDialog) dialog, true);

                contentView.getViewTreeObserver().addOnGlobalLayoutListener(BottomSheetPicker.this);
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                unregisterLayoutListener();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                unregisterLayoutListener();
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Adds up the heights of the visible parts and caps the total at the usable screen height
     * minus the action bar. It then sets the sheet height, the peek height and the content panel's
     * position at the bottom of the visible sheet. It runs on show, after loads and after delayed
     * resizes.
     */
    private void resizeSheet(BottomSheetDialog dialog, boolean firstTime) {
        // The frame does not exist until the dialog has content and is shown, so an early call
        // does nothing.
        FrameLayout bottomSheet = dialog.findViewById(ResId.design_bottom_sheet);
        if (bottomSheet == null) {
            return;
        }

        // The transparent background and 4 dp side margins are applied only on the first pass, so
        // later resizes don't reapply them.
        if (firstTime) {
            bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
            layoutParams.setMargins(dpToPx(4), 0, dpToPx(4), 0);
            bottomSheet.setLayoutParams(layoutParams);
        }

        // measure(0,0) passes UNSPECIFIED specs, giving the header's natural height. 10 dp of
        // padding is added on top.
        headerView.measure(0,0);

        int measuredHeight = headerView.getMeasuredHeight() + dpToPx(10);

        if (statusText.getVisibility() == View.VISIBLE) {
            statusText.measure(0, 0);

            measuredHeight = measuredHeight + statusText.getMeasuredHeight();
        }

        // The loading area adds 20 dp plus the current heights of its progress bar and text.
        // Before layout, getHeight is 0, so a text with content is estimated as two lines;
        // postResize later corrects this with real heights.
        if (loadingContainer.getVisibility() == View.VISIBLE) {
            measuredHeight = measuredHeight + dpToPx(20);
            if (progressBar.getVisibility() == View.VISIBLE) {
                measuredHeight = measuredHeight + progressBar.getHeight();
            }

            if (loadMoreText.getVisibility() == View.VISIBLE) {
                if (loadMoreText.getHeight() > 0) {
                    measuredHeight = measuredHeight + loadMoreText.getHeight();
                } else if (!TextUtils.isEmpty(loadMoreText.getText())) {
                    measuredHeight = measuredHeight + (2 * loadMoreText.getLineHeight());
                }
            }

        }

        // The laid-out height is used when available, otherwise a fresh unspecified measurement,
        // plus 10 dp either way.
        if (confirmButton.getVisibility() == View.VISIBLE) {
            if (confirmButton.getHeight() == 0) {
                confirmButton.measure(0, 0);
                measuredHeight = measuredHeight + confirmButton.getMeasuredHeight() + dpToPx(10);
            } else {
                measuredHeight = measuredHeight + confirmButton.getHeight() + dpToPx(10);
            }
        }

        // Example: a usable height of 2200 with an action bar of 168 leaves 2032 px for the sheet.
        Point p = getScreenSize(BaseApplication.getAppContext());
        int maxHeightAvailable = p.y - AppNavigator.getNavigator().getActionBarHeight();
        // There are three cases. A previous total that already reached the available height is
        // reused as is. 50 or more items take the full available height without measuring.
        // Otherwise each row is built through the adapter at the screen width minus 28 dp, and its
        // height plus the divider height is added, then 20 dp. Example at 3×: header 180 + 5 ×
        // (144 + 3) + 60 = 975 px.
        if (allItems != null && !allItems.isEmpty()) {
            if (measuredListHeight >= maxHeightAvailable) {
                measuredHeight = measuredListHeight;
            } else if (allItems.size() >= 50) {
                measuredHeight = maxHeightAvailable;
            } else {
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int widthSpec = View.MeasureSpec.makeMeasureSpec(AppNavigator.getNavigator().getScreenWidth() - dpToPx(28), View.MeasureSpec.EXACTLY);

                for (int i = 0; i < allItems.size(); i++) {
                    View view = adapter.getView(i, null, listView);
                    view.measure(widthSpec, heightSpec);

                    measuredHeight = measuredHeight + view.getMeasuredHeight() + listView.getDividerHeight();
                }
                measuredHeight = measuredHeight + dpToPx(20);
            }

            // The total here includes the header and buttons, not only the rows. Once it reaches
            // the available height, later resizes skip the row measuring.
            measuredListHeight = measuredHeight;
        }

        // Example: a total of 975 with 2032 available gives a sheet 975 px tall.
        int modHeight = Math.min(maxHeightAvailable, measuredHeight);

        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
        params.height = modHeight;
        bottomSheet.setLayoutParams(params);

        // The sheet peeks at its full height unless it holds 50 or more items or its content is
        // taller than the space. In that case it peeks at 70% of the space, 1422 of 2032, and the
        // search box appears if enabled. Short lists hide the search box even when search is
        // enabled.
        int peekHeight = modHeight;
        if ((allItems != null && allItems.size() >= 50) || measuredHeight > maxHeightAvailable) {
            peekHeight = (int) (maxHeightAvailable * 0.70);
            if (searchEnabled) {
                searchBox.setVisibility(View.VISIBLE);
            }
        } else {
            searchBox.setVisibility(View.GONE);
        }

        // The static values are shared by every picker, so the picker resized most recently sets
        // what any slide callback reads.
        sheetMaxHeight = modHeight;

        // Height of the content panel: 10 dp, plus 10 dp and the progress bar and text heights
        // when loading is shown, plus the confirm button and 30 dp. Example at 3×: 30 + 144 + 90 =
        // 264 px.
        headerHeight = dpToPx(10);
        if (loadingContainer.getVisibility() == View.VISIBLE) {
            headerHeight = headerHeight + dpToPx(10);

            if (progressBar.getVisibility() == View.VISIBLE) {
                headerHeight = headerHeight + progressBar.getHeight();
            }

            if (loadMoreText.getVisibility() == View.VISIBLE) {
                if (loadMoreText.getHeight() > 0) {
                    headerHeight = headerHeight + loadMoreText.getHeight();
                } else if (!TextUtils.isEmpty(loadMoreText.getText())) {
                    headerHeight = headerHeight + (2 * loadMoreText.getLineHeight());
                }
            }
        }


        if (confirmButton.getVisibility() == View.VISIBLE) {
            if (confirmButton.getHeight() == 0) {
                confirmButton.measure(0, 0);
                headerHeight = headerHeight + confirmButton.getMeasuredHeight() + dpToPx(30);
            } else {
                headerHeight = headerHeight + confirmButton.getHeight() + dpToPx(30);
            }
        }

        // sheetBehavior is created once per picker. Later resizes only call setPeekHeight with the new
        // peekHeight.
        if (sheetBehavior == null) {
            // The sheet starts collapsed at the peek height. Being hideable lets a drag down close
            // it, and collapsed stays a resting state between hidden and expanded.
            sheetBehavior = BottomSheetBehavior.from(bottomSheet);
            sheetBehavior.setPeekHeight(peekHeight);
            sheetBehavior.setSkipCollapsed(false);
            sheetBehavior.setHideable(true);
            sheetBehavior.setDraggable(true);
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

            sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(View view, float v) {
                    // The offset runs from 0 (collapsed) to 1 (expanded), and the margin moves the
                    // panel from sheetTopMargin to sheetMaxHeight − headerHeight so it stays at
                    // the bottom of the visible sheet. Example: 1158 + (2032 − 264 − 1158) × 0.5 =
                    // 1463. Negative offsets, while hiding, keep the collapsed margin.
                    if (v > 0) {
                        contentLayoutParams.topMargin = (int) (sheetTopMargin + ((sheetMaxHeight - headerHeight - sheetTopMargin) * v));
                    } else {
                        contentLayoutParams.topMargin = sheetTopMargin;
                    }
                    contentPanel.setLayoutParams(contentLayoutParams);
                }

                @Override
                public void onStateChanged(View view, int i) {

                }
            });
        } else {
            sheetBehavior.setPeekHeight(peekHeight);
        }

        // The panel sits at the bottom of the visible part. Once expanded, after the first pass,
        // that is the full sheet height, so 2032 − 264 = 1768. Otherwise it is the peek height, so
        // 1422 − 264 = 1158.
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED && !firstTime) {
            sheetTopMargin = modHeight - headerHeight;
        } else {
            sheetTopMargin = peekHeight - headerHeight;
        }

        // These params are kept in a field because the slide callback mutates and reapplies them.
        // They are set here before any slide can happen.
        contentLayoutParams = (ConstraintLayout.LayoutParams) contentPanel.getLayoutParams();
        contentLayoutParams.topMargin = sheetTopMargin;
        contentLayoutParams.height = headerHeight;
        contentPanel.setLayoutParams(contentLayoutParams);
    }

    /**
     * Matches the query as a lowercase substring of each item's toString from allItems, using
     * Locale.US. A null or blank query makes visibleItems the allItems list itself. It then
     * re-checks selected rows, may scroll, and always notifies the adapter.
     */
    private void filterItems(Editable editable) {
        // The size is taken before the swap so that a shrinking result can send the list back to
        // the top.
        int oldSize = (visibleItems != null) ? visibleItems.size() : 0;

        if (editable != null && !StringUtils2.isBlank(editable.toString())) {
            List results = new ArrayList();

            for (Object item : allItems) {
                // Example: "ber" matches both "Berlin" and "Alberta".
                if (item.toString().toLowerCase(Locale.US).contains(editable.toString().toLowerCase(Locale.US))) {
                    results.add(item);
                }
            }
            visibleItems = results;
        } else {
            visibleItems = allItems;
        }

        // Positions shift after filtering, so old checks are cleared and re-derived, but only when
        // something is selected. Selected items that the filter hides stay in selectedItems
        // unchecked.
        if (!selectedItems.isEmpty()) {
            listView.clearChoices();

            int minKeyItem = -1;
            for (Object item : selectedItems) {
                // indexOf uses equals on the filtered list, so a checked position always refers to
                // the current rows.
                int index = visibleItems.indexOf(item);
                if (index >= 0 && index < listView.getAdapter().getCount()) {
                    listView.setItemChecked(index, true);
                    if (minKeyItem == -1 || minKeyItem > index) {
                        minKeyItem = index;
                    }

                    // Single select stops at the first selected item found in the current rows.
                    if (selectMode == SelectMode.SINGLE_SELECT) {
                        break;
                    }
                }
            }

            // The scroll to the first checked row runs once per setting of loadingMore, and
            // onLoaded clears it. With a provider, the position must be greater than
            // dataProvider.getViewType(). Example: with no provider and a selection at index 12,
            // the list scrolls there 100 ms later with a 100 px top offset.
            if (minKeyItem >= 0 && minKeyItem < adapter.getCount() && (dataProvider == null ||
                    minKeyItem > dataProvider.getViewType()) && !loadingMore) {
                loadingMore = true;
                final int position = minKeyItem;
                listView.postDelayed(new Runnable() {
                    public void run() {
                        listView.smoothScrollToPositionFromTop(position, 100);
                    }
                }, 100);
            } else if (visibleItems != null && visibleItems.size() < oldSize) {
                listView.postDelayed(new Runnable() {
                    public void run() {
                        listView.smoothScrollToPositionFromTop(0, 0);
                    }
                }, 100);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Get a new <code>BottomSheetPicker.Builder</code> instance
     *
     * @param context Context
     * @return Builder
     */
    static public Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Hide the picker if shown
     */
    public void dismiss() {
        // The dismiss listener set in buildView then unregisters the layout listener and notifies
        // dismissListener.
        dialog.dismiss();
    }

    /**
     * Returns the items class set on the builder
     *
     * @return items class.
     */
    public Class getItemClass() {
        return itemClass;
    }

    /**
     * Called by the SelectorSource after a load. It clears loadingMore so the scroll to the
     * selection can happen again, and takes the provider's getData as the whole list. It then
     * shows either the list or the status text, reapplies the current search text and resizes at
     * once.
     */
    @Override
    public void onLoaded() {
        loadingMore = false;
        if (customView != null) {
            customContainer.setVisibility(View.VISIBLE);
        } else {
            customContainer.setVisibility(View.GONE);
        }

        // Without an adapter, buildView never finished, so there are no list views to update.
        if (adapter == null || dataProvider == null) {
            return;
        }

        allItems = dataProvider.getData();
        loadingContainer.setVisibility(View.GONE);

        if (allItems == null || allItems.isEmpty()) {
            statusText.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        } else {
            statusText.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);

            if (confirmText != null) {
                confirmButton.setVisibility(View.VISIBLE);
            }

            // The current query is kept, so newly loaded items are filtered the same way as the
            // rows already shown.
            filterItems(searchBox.getText());
        }

        resizeSheet(dialog, false);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * The empty view tracks the result of each filter, so a query that matches nothing shows it.
     */
    public void afterTextChanged(Editable editable) {
        filterItems(editable);
        if (visibleItems.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * On a failed load the progress bar is hidden and the provider's error text is shown. Tapping
     * that text retries with the loading message and calls the same callback. The delayed resize
     * lets the new text's height count.
     */
    @Override
    public void onError() {
        if (customView != null) {
            customContainer.setVisibility(View.VISIBLE);
        } else {
            customContainer.setVisibility(View.GONE);
        }

        loadingContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        loadMoreText.setText(dataProvider.getErrorMessage());

        loadMoreText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The retry runs the same sequence as onScroll's load branch, and the picker stays
                // the callback.
                if (dataProvider != null) {
                    loadingContainer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    loadMoreText.setVisibility(View.VISIBLE);
                    loadMoreText.setText(dataProvider.getLoadingMessage());

                    dataProvider.load(BottomSheetPicker.this);
                    postResize();
                }
            }
        });

        postResize();
    }


    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Compares the root height with the visible window frame. When more than 300 px are covered,
     * the sheet is expanded once per covering, and keyboardVisible blocks repeats until the gap
     * closes. Errors, for example when sheetBehavior was never created, are logged instead of
     * thrown.
     */
    @Override
    public void onGlobalLayout() {
        try {
            Rect r = new Rect();
            contentView.getWindowVisibleDisplayFrame(r);

            int screenHeight = contentView.getRootView().getHeight();
            // Example: root 2400 with visible frame 0..1500 gives 900, which is above 300, so the
            // sheet expands.
            int keypadHeight = screenHeight - (r.bottom - r.top);
            if (keypadHeight > 300) {
                if (!keyboardVisible) {
                    keyboardVisible = true;
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            } else {
                keyboardVisible = false;
            }
        } catch (Exception e) {
            FileLogger.error("BottomSheetDialogWidget", "Error in onGlobalLayout.", e);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    /**
     * Acts only when the last row is visible and a provider exists. Example: first 10, visible 5,
     * total 15 means the end is reached. An empty list is ignored while the provider already holds
     * data that the adapter doesn't show yet.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem + visibleItemCount != totalItemCount || dataProvider == null ||
                (totalItemCount == 0 && dataProvider.getData() != null && !dataProvider.getData().isEmpty())) {
            return;
        }

        // When nothing more is needed, the loading area is hidden once the progress bar is not
        // GONE. When more is needed, the loading message shows and load starts with this picker as
        // callback, then the sheet is resized after a delay.
        if (!dataProvider.needsLoad()) {
            if (progressBar.getVisibility() != View.GONE) {
                loadingContainer.setVisibility(View.GONE);
                resizeSheet(dialog, false);
            }
        } else {
            loadingContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            loadMoreText.setText(dataProvider.getLoadingMessage());

            dataProvider.load(BottomSheetPicker.this);
            postResize();
        }
    }

    /**
     * Listener to get whenever a {@code BottomSheetPicker} is dismissed
     */
    public interface DismissListener {
        /**
         * Will be called when {@code BottomSheetPicker} is dismissed.
         */
        void onDismiss();
    }

    /**
     * Listener to get whenever a item is selected in {@code BottomSheetPicker}
     */
    public interface SelectionListener<T> {
        /**
         * Will be called when user clicks on any item in {@code BottomSheetPicker}
         *
         * @param items The selected items
         */
        void onSelected(List<T> items);

    }

    /**
     * Builder class to help creating a instance of {@code BottomSheetPicker}
     */
    public static class Builder {
        /**
         * The picker and its dialog exist as soon as the builder does. buildView reads most
         * settings only once, so setters should run before build().
         */
        private final BottomSheetPicker picker;
        private final Context context;

        /**
         * Creates a new Builder object using specified {@code Context}
         *
         * @param c Context used to show the picker
         */
        public Builder(Context c) {
            context = c;
            // Search is on by default, with a hint taken from resources. setSearchEnabled(false)
            // turns it off.
            picker = new BottomSheetPicker(c);
            picker.searchEnabled = true;
            picker.searchHint = c.getString(ResString.searchHint);
        }

        /**
         * Text for sheet update/confirm button
         *
         * @param resId string resource id for setting sheet text
         * @return Builder instance
         */
        public Builder setConfirmText(int resId) {
            // The string is resolved now, using the builder's context.
            picker.confirmText = context.getString(resId);
            return this;
        }


        /**
         * Sets the items class
         *
         * @param itemClass items class
         * @return Builder instance
         */
        public Builder setItemClass(Class itemClass) {
            picker.itemClass = itemClass;
            return this;
        }

        /**
         * Sets the gravity of list item displayed in {@code BottomSheetPicker}
         *
         * @param gravity new gravity to set
         * @return Builder instance
         */
        public Builder setGravity(int gravity) {
            picker.gravity = gravity;
            return this;
        }

        /**
         * Set a custom {@link View} which will be shown on top of items list.
         *
         * @param view a custom view to be used as header
         * @return instance of Builder
         */
        public Builder setCustomView(View view) {
            // A view with a parent elsewhere can't be added by buildView; see the note there.
            picker.customView = view;
            return this;
        }

        /**
         * items to be shown in {@code BottomSheetPicker}
         *
         * @param items items to show
         * @return Builder instance
         */
        public Builder setItems(List items) {
            // Both lists start as the same instance; filtering later assigns new lists to
            // visibleItems and leaves this one as passed.
            picker.allItems = items;
            picker.visibleItems = items;
            return this;
        }

        /**
         * Sets the data source which is used to fetch items.
         *
         * @param ds data source instance
         * @return instance of the Builder
         */
        public Builder setDataProvider(SelectorSource ds) {
            // If fixed items are also set, buildView uses them and the provider is not used for
            // the first fill.
            picker.dataProvider = ds;
            return this;
        }

        /**
         * Items used by the custom index list modes
         *
         * @param indexes list of items
         * @return Builder instance
         */
        public Builder setCustomIndexes(List indexes) {
            if (indexes != null) {
                // Repeated calls add to the list. The entries are compared with list items by
                // equals, not used as positions.
                picker.customIndexes.addAll(indexes);
            }
            return this;
        }

        /**
         * List mode
         *
         * @param listMode mode
         * @return Builder instance
         */
        public Builder setListMode(ListMode listMode) {
            picker.listMode = listMode;
            return this;
        }

        /**
         * Set a selection listener for {@code BottomSheetPicker}.
         *
         * @param selectionListener listener to set to get results
         * @return instance of the Builder
         */
        public Builder setSelectionListener(SelectionListener selectionListener) {
            // The listener receives the live selectedItems list, or null when the confirm button
            // is pressed with nothing selected.
            picker.selectionListener = selectionListener;
            return this;
        }

        /**
         * Set a text message to show when there are no items to show
         *
         * @param msg message to set
         * @return instance of the Builder
         */
        public Builder setMessage(String msg) {
            // Shown in the status text when there are no items; a blank message keeps the layout's
            // own text.
            picker.message = msg;
            return this;
        }

        /**
         * Set a dismiss listener for {@code BottomSheetPicker}.
         *
         * @param l listener to set
         * @return instance of the Builder
         */
        public Builder setDismissListener(DismissListener l) {
            picker.dismissListener = l;
            return this;
        }

        /**
         * Enable/disable search feature in {@code BottomSheetPicker}
         *
         * @param enabled indicates whether the filter should be enabled or not
         * @return instance of Builder
         */
        public Builder setSearchEnabled(boolean enabled) {
            // When enabled, resizeSheet still shows the search box only for 50 or more items or
            // content taller than the screen.
            picker.searchEnabled = enabled;
            return this;
        }

        /**
         * Instruct that the item should be selected once the {@code BottomSheetPicker} is shown
         *
         * @param item item to select
         * @return instance of Builder
         */
        public Builder selectItem(Object item) {
            if (item != null) {
                // selectedItems changes with taps, while initialSelected stays fixed for the
                // CHECKED, UNCHECKED and NONE rules. Adding the same item twice stores it twice in
                // both.
                picker.selectedItems.add(item);
                picker.initialSelected.add(item);
            }
            return this;
        }

        /**
         * Instruct that the items should be selected once the {@code BottomSheetPicker} is shown
         *
         * @param items items to select
         * @return instance of Builder
         */
        public Builder selectItems(List items) {
            if (items != null) {
                picker.selectedItems.addAll(items);
                // Same as selectItem for each element; a null list is ignored.
                picker.initialSelected.addAll(items);
            }
            return this;
        }

        /**
         * Builds and shows the {@code BottomSheetPicker}
         *
         * @return instance of BottomSheetPicker
         */
        public BottomSheetPicker build() {
            // Shows the dialog right away unless the app is not started.
            picker.buildView();

            return picker;
        }

        /**
         * Message shown in the picker's message view
         *
         * @param stringResourceId resource id for message to show
         * @return Builder instance
         */
        public Builder setEmptyMessage(int stringResourceId) {
            picker.emptyMessage = context.getString(stringResourceId);
            return this;
        }

        /**
         * Message shown in the picker's message view
         *
         * @param message message to show
         * @return Builder instance
         */
        public Builder setEmptyMessage(String message) {
            picker.emptyMessage = message;
            return this;
        }

        /**
         * Select mode
         *
         * @param selectMode the new select mode
         * @return Builder object
         */
        public Builder setSelectMode(SelectMode selectMode) {
            picker.selectMode = selectMode;
            return this;
        }

        // Other names the callers use for the setters above.
        public Builder setTitle(int resId) { return setMessage(context.getString(resId)); }
        /**
         * Title text goes to the same status message as setMessage.
         */
        public Builder setTitle(String title) { return setMessage(title); }
        public Builder setMessage(int resId) { return setMessage(context.getString(resId)); }
        public Builder title(int resId) { return setTitle(resId); }
        public Builder itemClass(Class itemClass) { return setItemClass(itemClass); }
        public Builder setDataSource(SelectorSource ds) { return setDataProvider(ds); }
        public Builder dataProvider(SelectorSource ds) { return setDataProvider(ds); }
        public Builder listener(SelectionListener l) { return setSelectionListener(l); }
        public Builder setListener(SelectionListener l) { return setSelectionListener(l); }
        public Builder setMode(ListMode listMode) { return setListMode(listMode); }
        public Builder listMode(ListMode listMode) { return setListMode(listMode); }
        public Builder setSelectionMode(SelectMode selectMode) { return setSelectMode(selectMode); }
        public Builder setButtonText(int resId) { return setConfirmText(resId); }
        public Builder setActionText(int resId) { return setConfirmText(resId); }
        public Builder setPositiveText(int resId) { return setConfirmText(resId); }
        public Builder setDoneText(int resId) { return setConfirmText(resId); }
        /**
         * Sets both item lists, exactly like setItems.
         */
        public Builder setVisibleItems(List items) { return setItems(items); }
        public Builder setPreselectedItems(List items) { return selectItems(items); }
        public Builder setCheckedItems(List items) { return selectItems(items); }
        public Builder emptyMessage(String message) { return setEmptyMessage(message); }
        /** A list selects its items, anything else selects itself. */
        public Builder setInitialSelected(Object item) { return item instanceof List ? selectItems((List) item) : selectItem(item); }
        public Builder setPreselectedItem(Object item) { return setInitialSelected(item); }
        public Builder setPreselected(Object item) { return setInitialSelected(item); }
        public Builder setSelected(Object item) { return setInitialSelected(item); }
        public Builder setSelectedItem(Object item) { return setInitialSelected(item); }
        public Builder selectedItem(Object item) { return setInitialSelected(item); }
        public Builder setSelectedItems(List items) { return selectItems(items); }
        public Builder setInitialItems(List items) { return selectItems(items); }
        /**
         * Builds and shows the dialog, the same as build().
         */
        public BottomSheetPicker show() { return build(); }
        /**
         * Applied in buildView only when greater than 0.
         */
        public Builder setMaxLength(int maxLength) { picker.searchMaxLength = maxLength; return this; }
        public Builder items(List items) { return setItems(items); }
        public Builder customIndexItems(List indexes) { return setCustomIndexes(indexes); }
        public Builder selectMode(SelectMode selectMode) { return setSelectMode(selectMode); }
        public Builder actionButton(int resId) { return setConfirmText(resId); }
        public Builder selectedItems(List items) { return selectItems(items); }
        /** Rows that can't be picked are shown as plain information. */
        public Builder selectable(boolean selectable) { return selectable ? this : setListMode(ListMode.PLAIN_INFO); }
        /**
         * The value is also applied to the dialog now. buildView applies it again, together with
         * cancel on outside touch.
         */
        public Builder setCancelable(boolean cancelable) { picker.cancelable = cancelable; picker.dialog.setCancelable(cancelable); return this; }
        public Builder setOnItemClickListener(SelectionListener l) { return setSelectionListener(l); }
    }

    /**
     * Same as newBuilder, like the two entry points below.
     */
    static public Builder with(Context context) { return newBuilder(context); }
    static public Builder create(Context context) { return newBuilder(context); }
    static public Builder builder(Context context) { return newBuilder(context); }

    /**
     * Stays null for fixed item lists; the load, scroll and error paths check it.
     */
    private SelectorSource dataProvider;
    /**
     * Created on the first successful resizeSheet; until then onGlobalLayout cannot expand the
     * sheet.
     */
    private BottomSheetBehavior sheetBehavior;
    private ConstraintLayout.LayoutParams contentLayoutParams;
    private TextView loadMoreText;
    private ProgressBar progressBar;
    private View loadingContainer;
    private View contentPanel;
    private View listContainer;
    private TextView confirmButton;
    private TextView emptyView;
    private SelectMode selectMode = SelectMode.SINGLE_SELECT;
    private ListMode listMode = ListMode.ALL;
    /**
     * Either allItems itself or a filtered copy. The adapter, tap handler and filterItems all
     * index into it.
     */
    private List visibleItems;
    private ItemAdapter adapter;

    /**
     * Set when filterItems schedules the scroll to the first checked row, so that scroll happens
     * once; onLoaded clears it.
     */
    private boolean loadingMore;
    private String emptyMessage;
    /**
     * Tracks whether onGlobalLayout last saw more than 300 px covered.
     */
    private boolean keyboardVisible;
    private LinearLayout customContainer;
    private View customView;

    private Class itemClass;
    /**
     * The last total height from resizeSheet, reused once it reaches the available height.
     */
    private int measuredListHeight;
    private boolean searchEnabled;
    private EditText searchBox;

    private int gravity = Gravity.LEFT;

    /**
     * The full unfiltered list, from setItems or the provider's getData.
     */
    private List allItems;
    private DismissListener dismissListener;
    private String confirmText;
    private TextView statusText;

    private SelectionListener selectionListener;
    private String message;

    /**
     * Changed by taps and preselection, and handed to the selection listener without a copy.
     */
    private final List selectedItems = new ArrayList();
    /**
     * Fixed after building; read only by the CHECKED, UNCHECKED and NONE row rules.
     */
    private final List initialSelected = new ArrayList();
    /**
     * Items, not positions, compared by equals for the CUSTOM_INDEXES modes.
     */
    private final List customIndexes = new ArrayList();
    private int iconResId;
    private Drawable iconDrawable;
    /**
     * Color.WHITE means no tint is applied to row icons.
     */
    private int checkTint = Color.WHITE;
    /**
     * Created in the constructor, so Builder.setCancelable can reach the dialog before build().
     */
    private final BottomSheetDialog dialog;
    private View contentView;
    private View headerView;
    private ListView listView;
    private String searchHint;
    /** Longest text the search box takes; 0 = no limit. */
    private int searchMaxLength;
    /**
     * When true, the back key and an outside tap both cancel the sheet.
     */
    private boolean cancelable = true;


    /**
     * Only the Builder creates pickers, through this constructor.
     */
    private BottomSheetPicker(Context context) {
        dialog = new BottomSheetDialog(context);
    }

}
