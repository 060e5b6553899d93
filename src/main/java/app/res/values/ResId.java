/*
 * Gathers the picker's view ids, including the sheet id from the Material library, into one
 * constants class, so picker code reads them without referring to the generated R classes
 * directly.
 */
package app.res.values;

import com.evvivan.smartfleet.R;

/**
 * View ids of the bottom sheet picker's layouts, under the names BottomSheetPicker uses.
 */
public final class ResId {
    /**
     * Each constant is read from the app's generated R class, so renaming or removing the id in a
     * layout stops this class from compiling until the name is changed here too.
     */
    public static final int header = R.id.bsp_header;
    public static final int customContainer = R.id.bsp_custom_container;
    public static final int contentPanel = R.id.bsp_content_panel;
    public static final int confirmButton = R.id.bsp_confirm_button;
    public static final int loadingContainer = R.id.bsp_loading_container;
    public static final int progressBar = R.id.bsp_progress_bar;
    public static final int loadMoreText = R.id.bsp_load_more_text;
    public static final int searchBox = R.id.bsp_search_box;
    public static final int emptyMessageView = R.id.bsp_empty_message;
    public static final int statusText = R.id.bsp_status_text;
    public static final int listContainer = R.id.bsp_list_container;
    public static final int listView = R.id.bsp_list_view;
    public static final int emptyView = R.id.bsp_empty_view;
    public static final int itemText = R.id.bsp_item_text;
    public static final int itemIcon = R.id.bsp_item_icon;
    public static final int itemCheckbox = R.id.bsp_item_checkbox;
    /** The sheet view of Material's BottomSheetDialog. */
    public static final int design_bottom_sheet = com.google.android.material.R.id.design_bottom_sheet;

    /**
     * Private constructor: the class only holds constants and is never instantiated.
     */
    private ResId() {
    }
}
