/*
 * Shows and edits a driver's work details (role, vehicle, time zone, username, email, password or
 * PIN, tags and attached documents) inside a parent fragment whose EditDriverViewModel holds the
 * editing flag, an edit map of pending changes and all upload state. onCreate reads the driver
 * from that shared view model and registers observers for the editing flag and for upload events.
 * onCreateView binds the views, initViews lays them out for read-only or editing mode, and
 * setupListeners wires the field checks. Picker sheets and the tag entry box write chosen values
 * into the edit map, and validateForm copies the free-field values into it and returns the error
 * messages. Documents come from the system document picker, are uploaded through the view model
 * and are tracked per upload id, so progress events reach the right row.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.edit;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserRoleLiteCommTask;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserTimezoneListCommTask;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.dbobjects.Tag;
import com.evvivan.smartfleet.dbobjects.TimeZoneInfo;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.fragments.admin.RolesBottomSheetDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.TimezonesBottomSheetDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.assets.create.IgnoreCasePredicate;
import com.evvivan.smartfleet.ui.fragments.admin.assets.create.CreateAssetDeviceFragment.TagNameMapper;
import com.evvivan.smartfleet.ui.fragments.admin.common.FleetCredentialsValidator;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.BaseDriverViewModel;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.DocAttachmentView;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.DriverDocUploadService;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.EntityType;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.LoginMethod;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.VehicleType;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.Chip;

import app.AppNavigator;
import app.BaseApplication;
import app.attachment.DocumentSender;
import app.attachment.Sender;
import app.ui.filter.AutoCompleteAssetAdapter;
import database.DatabaseManager;
import app.dataprovider.PackageListProvider;
import app.dataprovider.VehicleListProvider;
import app.ui.predicates.BoundStringPredicate;
import app.ui.predicates.DriverEditPredicate;
import app.ui.predicates.TagExistsPredicate;
import app.ui.predicates.TagFilledPredicate;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EditDriverWorkFragment extends FleetBaseFragment implements View.OnClickListener
{

    /**
     * Main-looper handler with two jobs. It runs the delayed scroll runnables posted by
     * renderDocuments and onActivityResult, and it handles the what 1 result of
     * DriverDocUploadService.fetchPreSignedUrl, which the attachment listener's onOpen passes it.
     * For that result it checks, in order, that the file exists and that a pre-signed URL came
     * back, stopping with an error message at the first failure, and then opens the URL in a
     * viewer app.
     */
    private final Handler fileHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1) {
                // The loading indicator that onOpen showed is hidden before any check, so every
                // outcome, error or success, clears it.
                AppNavigator.getInstance().hideLoading();
                Bundle bundle = msg.getData();
                boolean fileExists = bundle.getBoolean("FILE_EXITS", false);
                if (!fileExists) {
                    AppNavigator.getInstance().showMessage(BaseApplication.getAppContext().getString(R.string.error), BaseApplication.getAppContext().getString(R.string.edit_driver_file_missing_msg));
                    return;
                }
                String preSignedURL = bundle.getString("PRE_SIGNED_URL");
                if (AppUtils.isBlankString(preSignedURL)) {
                    AppNavigator.getInstance().showMessage(BaseApplication.getAppContext().getString(R.string.error), BaseApplication.getAppContext().getString(R.string.edit_driver_attachments_file_read_error));
                    return;
                }
                String url = bundle.getString("KEY_ORIGINAL_URL", "");
                String extension = "";

                // The MIME type comes from the text after the last dot of the original URL: for
                // example, ".../license.pdf" gives "pdf" and so "application/pdf". Without a dot
                // the extension stays empty and the intent may carry no type.
                if (url.contains(".")) {
                    extension = url.substring(url.lastIndexOf('.') + 1);
                }
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(preSignedURL), mime);
                // With no app able to view the type, startActivity throws
                // ActivityNotFoundException, which becomes an error message instead of a crash.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AppNavigator.getInstance().showMessage(BaseApplication.getAppContext().getString(R.string.error), BaseApplication.getAppContext().getString(R.string.edit_driver_file_no_activity_msg));
                }
            }
        }
    };
    /**
     * Shared with the parent fragment and read directly by DriverStateObserver; it holds the
     * editing flag, the edit map of pending changes and all document upload state.
     */
    EditDriverViewModel viewModel;
    /**
     * Driver being shown, taken from the view model in onCreate; read-only mode and the tag reset
     * paths read its stored values.
     */
    UserInfo driver;
    /**
     * Tag names assigned when the driver was loaded, parsed from its '#'-separated tag string. It
     * is the baseline for deciding which chips may be removed and which selected names already
     * exist.
     */
    List originalTags;
    /**
     * Working list of tag names shown as chips. It is null when the driver had no tags and none
     * has been added, and it is reset to a copy of originalTags when editing ends.
     */
    List selectedTags;
    private TextView roleLabel;
    private TextView roleText;
    private TextView vehicleLabel;
    private TextView vehicleText;
    private TextView timezoneLabel;
    private TextView timezoneText;
    private TextView usernameLabel;
    private EditText usernameField;
    private TextView usernameError;
    private TextView emailLabel;
    private EditText emailField;
    private View passwordContainer;
    private TextView passwordLabel;
    private EditText passwordField;
    private TextView passwordError;
    private TextView confirmPasswordLabel;
    private EditText confirmPasswordField;
    private TextView confirmPasswordError;
    /**
     * Last result of the password or PIN check run by the text and focus listeners in
     * setupListeners.
     */
    private boolean credentialValid;
    private TextView tagLabel;
    private View tagsContainer;
    private FlexboxLayout tagsLayout;
    private AppCompatAutoCompleteTextView tagsEdit;
    private TextView documentsLabel;
    private TextView chooseDocumentButton;
    private TextView documentsInfo;
    private LinearLayout documentsContainer;
    private TextView viewMoreButton;
    private View packagesContainer;
    private ScrollView scrollView;
    private DocAttachmentView.DocAttachmentListener attachmentListener;
    /**
     * When false, the read-only document list shows only the first two rows; the view-more button
     * flips it.
     */
    private boolean attachmentsExpanded = false;
    /**
     * Maps an upload id to the row showing that upload, so upload events from the view model reach
     * the right DocAttachmentView. It is created lazily and emptied each time renderDocuments
     * rebuilds the list.
     */
    private HashMap uploadIdToViewMap;
    /**
     * The role, vehicle, time zone or packages sheet built most recently. Each show method
     * replaces it, and it is dismissed on pause, when editing ends, or when its view permission
     * changes.
     */
    private BottomSheetPicker pickerDialog;
    private RolesBottomSheetDataProvider roleAdapter;
    private TimezonesBottomSheetDataProvider timezoneAdapter;
    private VehicleListProvider vehicleAdapter;
    private FleetCredentialsValidator credentialsValidator;
    /**
     * ROLES_VIEW and VEHICLES_VIEW as last read, so refreshPickersOnFlagChange can tell when a
     * permission changed while a sheet was open.
     */
    private boolean rolesViewFlag;
    private boolean vehiclesViewFlag;
    /**
     * The dp8 dimension in pixels, used as padding around the value views in edit mode and
     * replaced by zero in read-only mode.
     */
    private int paddingPx;
    private BottomSheetPicker tagsPickerDialog;
    private PackageListProvider packageAdapter;
    /**
     * Login method read in onCreate. EMAIL and PIN decide how the password fields behave; any
     * other value hides the password section while editing.
     */
    private LoginMethod loginType;
    private View.OnClickListener tagRemoveListener;

    /**
     * Non-blank check behind isFilledRole; isPresent and isNotBlank below do the same for
     * isFilledTag and isFilledVehicle.
     */
    private static boolean isFilled(final String value)
    {
        return !AppUtils.isBlankString(value);
    }

    private static boolean isPresent(final String value)
    {
        return !AppUtils.isBlankString(value);
    }

    private static boolean isNotBlank(final String value)
    {
        return !AppUtils.isBlankString(value);
    }

    /**
     * Case-insensitive membership test against selectedTags using IgnoreCasePredicate. It needs
     * selectedTags to be non-null, and showTagsPicker builds a TagExistsPredicate from this
     * fragment only after checking that.
     */
    private boolean containsSelectedTag(String name)
    {
        IgnoreCasePredicate namePredicate = new IgnoreCasePredicate(name);
        return selectedTags.stream().anyMatch(namePredicate);
    }

    /**
     * Opens the system document picker limited to openable, local-only PDF files; the result
     * arrives in onActivityResult under request code 2001.
     */
    private void openDocumentPicker()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf"});
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 2001);
    }

    /**
     * Called when the view model has no cached name for a zone, after the caller has already shown
     * the fallback display name. A message with what 0 means the list request failed, and the
     * fallback is set again; what 1 sets the name that resolveTimeZoneName returns.
     */
    private void fetchTimezoneName(String timeZoneId)
    {
        FleetUserTimezoneListCommTask timezoneListTask = new FleetUserTimezoneListCommTask(new CommunicationHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what) {
                    case 0:
                        FileLogger.debug("EditDriverWorkFragment", "makeTimezoneCall api call failed");
                        timezoneText.setText(viewModel.getTimeZoneDisplayName(timeZoneId));
                        break;
                    case 1:
                        timezoneText.setText(viewModel.resolveTimeZoneName(timeZoneId));
                        break;
                    default:
                        break;
                }
            }
        });
        CommunicationService.getInstance().enqueue(timezoneListTask);
    }

    /**
     * Registers one observer, for this fragment's lifecycle, for every upload event the view model
     * reports. Status 999 marks an upload start and creates or replaces its row; any other status
     * is compared with TransferState ordinals and updates the row registered under the event's id.
     */
    private void observeUploads()
    {
        Observer<BaseDriverViewModel.UploadEvent> uploadStatusObserver = new Observer<BaseDriverViewModel.UploadEvent>()
        {
            @Override
            public void onChanged(BaseDriverViewModel.UploadEvent event)
            {
                FileLogger.debug("EditDriverWorkFragment", "onChanged " + event.status);
                Bundle bundle = event.extras;
                int uploadId = bundle.getInt("id");
                String docKey = bundle.getString("docKey");
                FileLogger.debug("EditDriverWorkFragment", "onChanged docKey " + docKey);
                // Status 999 is a start marker kept outside the TransferState ordinals tested
                // below.
                if (event.status == 999) { // upload started
                    int index = bundle.getInt("index");
                    // A negative index comes from a freshly picked file, since onActivityResult
                    // calls startUpload with -1, so the whole list is rebuilt from the view model.
                    // A non-negative index names a zero-based row, as with onRetry's serial number
                    // minus one, and only that row is swapped.
                    if (index < 0) {
                        renderDocuments(viewModel.getFileUrls(), viewModel.isEditing());
                    } else {
                        // The start event carries the local file, the document key, the upload id
                        // and the row position in its extras.
                        File file = (File) bundle.getSerializable("file");
                        // Rows for restarted uploads carry the full object URL (base URL, slash,
                        // key), while rows built by renderDocuments carry the bare key.
                        String url = DriverDocUploadService.getInstance().getBaseUrl() + "/" + docKey;
                        DocAttachmentView attachmentView = new DocAttachmentView(getContext(), index + 1, url, file, attachmentListener);
                        attachmentView.setEditingEnabled(true);
                        attachmentView.setUploadingStarted();
                        attachmentView.setUploadId(uploadId);
                        // The swap is posted to run later on the UI thread. It removes the old row
                        // at that position and inserts the new one there, so serial numbers stay
                        // in order.
                        documentsContainer.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                documentsContainer.removeViewAt(index);
                                documentsContainer.addView(attachmentView, index);
                            }
                        });
                        // The id is registered now rather than inside the posted runnable, so
                        // progress events that arrive before the swap already find the new view.
                        if (uploadIdToViewMap == null) {
                            uploadIdToViewMap = new HashMap();
                        }
                        uploadIdToViewMap.put(uploadId, attachmentView);
                    }
                } else {
                    // Events for ids not in the map are dropped, for example after renderDocuments
                    // cleared the map, or on a page rebuilt before it showed any upload.
                    DocAttachmentView attachmentView = uploadIdToViewMap == null ? null : (DocAttachmentView) uploadIdToViewMap.get(uploadId);
                    if (attachmentView == null) {
                        return;
                    }
                    // For example, COMPLETED marks success, IN_PROGRESS applies the "percent"
                    // extra such as 40, CANCELED and FAILED mark failure, and any other state
                    // leaves the row as it is.
                    if (event.status == TransferState.COMPLETED.ordinal()) {
                        attachmentView.setUploadSuccess();
                    } else if (event.status == TransferState.IN_PROGRESS.ordinal()) {
                        int progress = bundle.getInt("percent");
                        attachmentView.setProgress(progress);
                    } else if (event.status == TransferState.CANCELED.ordinal() || event.status == TransferState.FAILED.ordinal()) {
                        attachmentView.setUploadFailed();
                    }
                }
            }
        };
        viewModel.observeUploadStatus(this, uploadStatusObserver);
    }

    /**
     * Builds a non-selectable, plain-info sheet listing packages queried by the driver's id, with
     * an empty-state message. The adapter is created once and given the query again on each call,
     * and no listener is set because nothing can be chosen.
     */
    private void showPackagesPicker(Context context)
    {
        if (packageAdapter == null) {
            packageAdapter = new PackageListProvider();
        }
        packageAdapter.setQuery(driver.getId());
        this.pickerDialog = BottomSheetPicker.newBuilder(context)
                .listMode(BottomSheetPicker.ListMode.PLAIN_INFO)
                .title(R.string.edit_driver_packages_label)
                .dataProvider(packageAdapter)
                .emptyMessage(BaseApplication.getAppContext().getString(R.string.driver_empty_package_list))
                .selectable(false)
                .listener(null)
                .build();
    }

    /**
     * The candidate roles given to the adapter are the role pending in the edit map, if any,
     * followed by the driver's saved role when it differs. For example, saved R1 and edited R2
     * give [R2, R1], while both R1 give [R1]. The pending role is preselected, and a choice writes
     * its id and name into the edit map and into the label, whose text validateForm later requires
     * to be non-blank.
     */
    private void showRolePicker(Context context)
    {
        List<FleetUserRoleLiteCommTask.Role> inputRoles = new ArrayList();
        FleetUserRoleLiteCommTask.Role editRole = null;
        if (!AppUtils.isBlankString((String) viewModel.getEditMap().get("roleId"))) {
            editRole = new FleetUserRoleLiteCommTask.Role();
            editRole.setRoleId((String) viewModel.getEditMap().get("roleId"));
            editRole.setName((String) viewModel.getEditMap().get("roleName"));
            inputRoles.add(editRole);
        }

        if (!AppUtils.isBlankString(viewModel.getDriver().getRoleId())) {
            FleetUserRoleLiteCommTask.Role driverRole = new FleetUserRoleLiteCommTask.Role();
            driverRole.setRoleId(viewModel.getDriver().getRoleId());
            driverRole.setName(viewModel.getDriver().getRoleName());
            // With no pending role, editRole is null, so a saved role is always added; otherwise
            // the test uses Role.equals.
            if (!driverRole.equals(editRole)) {
                inputRoles.add(driverRole);
            }
        }

        // The adapter survives between openings; on reuse only its input roles are replaced.
        if (roleAdapter == null) {
            roleAdapter = new RolesBottomSheetDataProvider(UserType.DRIVER, inputRoles);
        } else {
            roleAdapter.setInputRoles(inputRoles);
        }

        this.pickerDialog = BottomSheetPicker.newBuilder(context)
                .itemClass(FleetUserRoleLiteCommTask.Role.class)
                .title(R.string.edit_driver_role_label)
                .selectedItem(editRole)
                .dataProvider(roleAdapter)
                .listener(new BottomSheetPicker.SelectionListener()
                {
                    @Override
                    public void onSelected(List items)
                    {
                        if (items == null || items.isEmpty()) {
                            return;
                        }
                        FleetUserRoleLiteCommTask.Role roleRecord = (FleetUserRoleLiteCommTask.Role) items.get(0);
                        roleText.setText(roleRecord.getName());
                        viewModel.getEditMap().put("roleId", roleRecord.getRoleId());
                        viewModel.getEditMap().put("roleName", roleRecord.getName());
                    }
                })
                .build();
    }

    /**
     * Compares two Strings for equality
     *
     * @param txt   the Left String
     * @param value the Right String
     * @return true if the Strings are equal, ignoring case considerations.
     */
    public static boolean isSameText(final String txt, final String value)
    {
        return textEqualsIgnoreCase(txt, value);
    }

    /**
     * Builds the multi-select tag sheet from the active driver tags in the local database plus any
     * selected names missing from them, sorted without regard to case. The permission settings
     * choose the list mode and which names get the custom checkbox handling, and a confirmed
     * choice replaces selectedTags and redraws the chips. With no names at all, no sheet is built.
     */
    private void showTagsPicker(Context context)
    {
        DatabaseManager dbMgr = DatabaseManager.getInstance();
        String tagType = EntityType.DRIVER.getTypeKey();
        List<Tag> tags = dbMgr.query(Tag.class, "TYPE='" + tagType + "' AND IS_ACTIVE=1");

        List<String> allDriverTags = (List<String>) tags.stream().map(new TagNameMapper()).collect(Collectors.toList());

        // Selected names absent from the active list, such as newly typed tags, are appended so
        // they still appear and stay checked.
        if (selectedTags != null && !selectedTags.isEmpty()) {
            for (String tmpTag : (List<String>) selectedTags) {
                if (!allDriverTags.contains(tmpTag)) {
                    allDriverTags.add(tmpTag);
                }
            }
        }

        // Names are compared lower-cased in Locale.US, so ["beta", "Alpha", "gamma"] becomes
        // ["Alpha", "beta", "gamma"].
        Collections.sort(allDriverTags, new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                return ((String) o1).toLowerCase(Locale.US).compareTo(((String) o2).toLowerCase(Locale.US));
            }
        });

        // Either the assign setting or the create setting enables assignment; unassigning has its
        // own setting.
        boolean canAssignTag = AppSettings.getInstance().getBoolean("TAGS_DRIVER_ASSIGN", false) || AppSettings.getInstance()
                .getBoolean("TAGS_DRIVER_CREATE_DRIVER_TAG", false);
        boolean canUnassignTag = AppSettings.getInstance().getBoolean("TAGS_DRIVER_UNASSIGN", false);

        // checkboxTags becomes the sheet's custom index items, and both rights together keep
        // ALL_WITH_CHECKBOX. Assign-only uses the inverted mode with the original tags that are
        // still selected: original [a, b] and selected [b, c] give [b]. Unassign-only uses the
        // union of original and selected without duplicates, giving [a, b, c] for the same lists.
        List<String> checkboxTags = originalTags;
        BottomSheetPicker.ListMode listMode = BottomSheetPicker.ListMode.ALL_WITH_CHECKBOX;
        // If unable to assign or unassign tag show just the list with no checkbox
        if (canAssignTag || canUnassignTag) {
            if (!canUnassignTag) {
                // Only assigning is allowed
                listMode = BottomSheetPicker.ListMode.CUSTOM_INDEXES_INVERTED_CHECKBOX;
                if (checkboxTags == null || selectedTags == null) {
                    checkboxTags = null;
                } else {
                    // Keeps only the original names that are still selected, through
                    // containsSelectedTag.
                    TagExistsPredicate inactiveTagsPredicate = new TagExistsPredicate(this);
                    checkboxTags = (List<String>) checkboxTags.stream().filter(inactiveTagsPredicate).collect(Collectors.toList());
                }
            } else if (!canAssignTag) {
                // Only unassigning is allowed
                listMode = BottomSheetPicker.ListMode.CUSTOM_INDEXES_CHECKBOX;
                if (checkboxTags != null && selectedTags != null) {
                    checkboxTags = (List<String>) Stream.concat(checkboxTags.stream(), selectedTags.stream())
                            .distinct().collect(Collectors.toList());
                } else {
                    checkboxTags = selectedTags;
                }
            }
        } else {
            listMode = BottomSheetPicker.ListMode.NONE;
        }

        // When the list is empty, no sheet is built and tagsPickerDialog keeps whatever it held.
        if (!allDriverTags.isEmpty()) {
            this.tagsPickerDialog = BottomSheetPicker.newBuilder(context)
                    .itemClass(String.class)
                    .title(R.string.edit_vehicle_tags)
                    .items(allDriverTags)
                    .listMode(listMode)
                    .customIndexItems(checkboxTags)
                    .selectMode(BottomSheetPicker.SelectMode.MULTI_SELECT)
                    .actionButton(R.string.done)
                    .selectedItems(selectedTags)
                    .listener(new BottomSheetPicker.SelectionListener()
                    {
                        @Override
                        public void onSelected(List items)
                        {
                            // Clear all selected tags when nothing is selected
                            if (items == null || items.isEmpty()) {
                                // selectedTags may still be null here; then there is nothing to
                                // clear and renderTagChips draws no chips.
                                if (selectedTags != null) {
                                    selectedTags.clear();
                                }
                                renderTagChips(selectedTags, tagRemoveListener);
                                return;
                            }

                            Context context = BaseApplication.getAppContext();
                            // The limit is the "tags.allowed.per.object" setting, 5 by default.
                            // Choosing 6 tags under the default shows the limit message and leaves
                            // the previous selection untouched.
                            if (items.size() > AppSettings.getInstance().getInt("tags.allowed.per.object", 5)) {
                                AppNavigator.getInstance()
                                        .showMessage(context.getString(R.string.error),
                                                String.format(Locale.US, context.getString(R.string.trips_tag_max_limit),
                                                        AppSettings.getInstance()
                                                                .getInt("tags.allowed.per.object", 5)));
                                return;
                            }
                            if (selectedTags == null) {
                                selectedTags = new ArrayList<>();
                            }
                            selectedTags.clear();
                            selectedTags.addAll(items);
                            renderTagChips(selectedTags, tagRemoveListener);
                        }
                    })
                    .build();
        }
    }

    public static boolean isFilledTag(final String value)
    {
        return isPresent(value);
    }

    /**
     * The pending "timeZone" id from the edit map, when set, becomes the preselected entry with a
     * resolved name. The adapter is created once, but its selection is refreshed on every call; a
     * choice stores the Java time zone id in the edit map and the name in the label.
     */
    private void showTimezonePicker(Context context)
    {
        TimeZoneInfo selectedTimeZone = null;
        String timeZone = (String) viewModel.getEditMap().get("timeZone");
        if (!AppUtils.isBlankString(timeZone)) {
            selectedTimeZone = new TimeZoneInfo();
            selectedTimeZone.setJavaTzId(timeZone);
            selectedTimeZone.setName(viewModel.resolveTimeZoneName(timeZone));
        }

        if (timezoneAdapter == null) {
            timezoneAdapter = new TimezonesBottomSheetDataProvider(selectedTimeZone);
        }

        timezoneAdapter.setSelectedTimezone(selectedTimeZone);

        this.pickerDialog = BottomSheetPicker.newBuilder(context)
                .title(R.string.edit_driver_timezone_label)
                .itemClass(TimeZoneInfo.class)
                .dataProvider(timezoneAdapter)
                .selectedItem(selectedTimeZone)
                .listener(new BottomSheetPicker.SelectionListener()
                {
                    @Override
                    public void onSelected(List items)
                    {
                        if (items == null || items.isEmpty()) {
                            return;
                        }
                        TimeZoneInfo timeZoneInfo = (TimeZoneInfo) items.get(0);
                        timezoneText.setText(timeZoneInfo.getName());
                        viewModel.getEditMap().put("timeZone", timeZoneInfo.getJavaTzId());
                    }
                })
                .build();
    }

    public static boolean isFilledRole(final String value)
    {
        return isFilled(value);
    }

    /**
     * The candidate vehicles are the one pending in the edit map, when it is a non-blank String,
     * and the driver's saved vehicle when it differs, both typed as cars. With VEHICLES_VIEW on, a
     * placeholder with id "-1" and type -1, labelled with the select text, is also given. Picking
     * it clears the assignment by storing an empty id and name and showing the no-vehicle text.
     */
    private void showVehiclePicker(Context context)
    {
        VehicleRecord selectedVehicle = null;
        List<VehicleRecord> extraVehicle = new ArrayList();
        Object vehicleIdCandidate = viewModel.getEditMap().get("vehicleId");
        // The instanceof test also rejects a missing or non-String value, which leaves nothing
        // preselected.
        if (vehicleIdCandidate instanceof String && !AppUtils.isBlankString(vehicleIdCandidate.toString())) {
            selectedVehicle = new VehicleRecord();
            selectedVehicle.setVehicleId(vehicleIdCandidate.toString());
            selectedVehicle.setVehicleName((String) viewModel.getEditMap().get("vehicleName"));
            selectedVehicle.vehicleTypeId = VehicleType.CAR.getTypeConstant();
            extraVehicle.add(selectedVehicle);
        }

        if (!AppUtils.isBlankString(viewModel.getDriver().getVehicleId())) {
            VehicleRecord driverVehicle = new VehicleRecord();
            driverVehicle.setVehicleId(viewModel.getDriver().getVehicleId());
            driverVehicle.setVehicleName(viewModel.getDriver().getVehicleName());
            driverVehicle.vehicleTypeId = VehicleType.CAR.getTypeConstant();
            if (!driverVehicle.equals(selectedVehicle)) {
                extraVehicle.add(driverVehicle);
            }
        }

        VehicleRecord noAssetVehicle = null;
        if (AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {
            noAssetVehicle = new VehicleRecord();
            noAssetVehicle.setVehicleId("-1");
            noAssetVehicle.setVehicleName(BaseApplication.getAppContext().getString(R.string.select));
            noAssetVehicle.vehicleTypeId = -1;
        }

        // A reused adapter receives the same extras and placeholder that a new one gets through
        // its constructor.
        if (vehicleAdapter == null) {
            vehicleAdapter = new VehicleListProvider(noAssetVehicle, extraVehicle, false);
        } else {
            vehicleAdapter.setExtraVehicles(extraVehicle);
            vehicleAdapter.setSelectedVehicle(noAssetVehicle);
        }

        this.pickerDialog = BottomSheetPicker.newBuilder(context)
                .itemClass(VehicleRecord.class)
                .title(R.string.edit_driver_vehicle_label)
                .selectedItem(selectedVehicle)
                .emptyMessage(BaseApplication.getAppContext().getString(R.string.edit_driver_vehicle_list_empty))
                .dataProvider(vehicleAdapter)
                .listener(new BottomSheetPicker.SelectionListener()
                {
                    @Override
                    public void onSelected(List items)
                    {
                        if (items == null || items.isEmpty()) {
                            return;
                        }
                        VehicleRecord vehicle = (VehicleRecord) items.get(0);
                        // Entries without a type id change nothing.
                        if (vehicle.vehicleTypeId == null) {
                            return;
                        }
                        if (vehicle.vehicleTypeId == -1) {
                            viewModel.getEditMap().put("vehicleId", "");
                            viewModel.getEditMap().put("vehicleName", "");
                            vehicleText.setText(R.string.driver_list_no_vehicle);
                        } else {
                            viewModel.getEditMap().put("vehicleId", vehicle.getVehicleId());
                            viewModel.getEditMap().put("vehicleName", vehicle.getVehicleName());
                            vehicleText.setText(vehicle.getVehicleName());
                        }
                    }
                })
                .build();
    }

    public static boolean isFilledVehicle(final String value)
    {
        return isNotBlank(value);
    }

    /**
     * Static entry to the private containsSelectedTag for code that holds the fragment, such as
     * the TagExistsPredicate built in showTagsPicker.
     */
    public static boolean tagExists(EditDriverWorkFragment instance, String name)
    {
        return instance.containsSelectedTag(name);
    }

    /**
     * Adds an editable row for a document uploaded in this session and sets its state from the
     * view model. It expects an observer for the document's key path and registers the row under
     * that observer's id, so later upload events reach it. Uploaded keys show success, pending
     * keys follow the live transfer state, and failed keys show failure with the percent reached.
     */
    private void addExistingDocRow(int i, String docKey)
    {
        String key = DriverDocUploadService.getInstance().buildKeyPath(docKey);
        TransferObserver observer = viewModel.getObservers().get(key);
        TransferState state = observer.getState();
        File fileToUpload = viewModel.getFiles().get(key);
        DocAttachmentView attachmentView = new DocAttachmentView(getContext(), i + 1, docKey, fileToUpload, attachmentListener);
        attachmentView.setEditingEnabled(true);
        documentsContainer.addView(attachmentView);

        if (uploadIdToViewMap == null) {
            uploadIdToViewMap = new HashMap();
        }
        uploadIdToViewMap.put(observer.getId(), attachmentView);

        // The lists are checked in the order uploaded, pending, failed, so a key in more than one
        // takes the first match, and a key in none leaves the row in its default state.
        if (viewModel.getUploadedKeys() != null && viewModel.getUploadedKeys().contains(key)) {
            attachmentView.setUploadSuccess();
        } else if (viewModel.getPendingKeys() != null && viewModel.getPendingKeys().contains(key)) {
            if (state == TransferState.COMPLETED) {
                attachmentView.setUploadSuccess();
            } else if (state == TransferState.CANCELED || state == TransferState.FAILED) {
                FileLogger.debug("EditDriverWorkFragment", "addNewDocRow, should never come to this ideally");
                attachmentView.setUploadFailed();
                // Percent is computed in long arithmetic before the cast: 250000 of 1000000 bytes
                // gives 25.
                attachmentView.setProgress((int) (observer.getBytesTransferred() * 100 / observer.getBytesTotal()));
            } else if (state == TransferState.IN_PROGRESS) {
                attachmentView.setUploadingStarted();
                int percent = (int) (observer.getBytesTransferred() * 100 / observer.getBytesTotal());
                attachmentView.setProgress(percent);
            }
        } else if (viewModel.getFailedKeys() != null && viewModel.getFailedKeys().contains(key)) {
            attachmentView.setUploadFailed();
            attachmentView.setProgress((int) (observer.getBytesTransferred() * 100 / observer.getBytesTotal()));
        }
    }

    /**
     * Rebuilds the document rows and forgets every upload id, so events for earlier rows are
     * dropped from then on. A read-only list goes through renderAttachmentList. While editing,
     * documents already saved on the driver get plain editable rows, and the rest go through
     * addExistingDocRow with their upload state.
     */
    private void renderDocuments(List<String> urls, boolean isEditable)
    {
        documentsContainer.removeAllViews();
        if (uploadIdToViewMap != null) {
            uploadIdToViewMap.clear();
        }
        // An empty list shows "N/A" only in read-only mode; an empty editable list adds no rows,
        // and view-more is hidden in both modes.
        if (urls == null || urls.isEmpty()) {
            if (!isEditable) {
                TextViewWithCustomFont attachmentText = new TextViewWithCustomFont(getActivity());
                Typeface tf = FontLoader.load(FontFace.PROXIMANOVA_BOLD.getName());
                attachmentText.setTypeface(tf);
                attachmentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                attachmentText.setText("N/A");
                documentsContainer.addView(attachmentText);
            }
            viewMoreButton.setVisibility(View.GONE);
        } else {
            if (!isEditable) {
                renderAttachmentList();
            } else {
                viewMoreButton.setVisibility(View.GONE);
                String userDocs = driver.getUserDocs();
                for (int i = 0; i < urls.size(); i++) {
                    String docKey = urls.get(i);
                    // Saved documents are found by a substring test on the driver's comma-joined
                    // document string; such rows get no local file and no upload tracking.
                    if (!AppUtils.isBlankString(userDocs) && userDocs.contains(docKey)) {
                        DocAttachmentView attachmentView = new DocAttachmentView(getContext(), i + 1, docKey, null, attachmentListener);
                        attachmentView.setEditingEnabled(true);
                        documentsContainer.addView(attachmentView);
                    } else {
                        final int index = i;
                        addExistingDocRow(i, docKey);
                        // Each new-upload row posts a 100 ms delayed check, and only the check for
                        // the last index scrolls the page to the bottom.
                        fileHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (index == urls.size() - 1) {
                                    scrollView.fullScroll(View.FOCUS_DOWN);
                                }
                            }
                        }, 100);
                    }
                }
            }
        }
        // The view-more button is wired on every render; a tap flips between the collapsed and the
        // full list and redraws it.
        viewMoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                attachmentsExpanded = !attachmentsExpanded;
                documentsContainer.removeAllViews();
                renderAttachmentList();
            }
        });
    }

    /**
     * Redraws the chips from the given names, skipping blank ones. With a remove listener, a chip
     * gets a close icon when unassigning is allowed, when there are no original tags, or when no
     * original tag satisfies BoundStringPredicate for it. Otherwise, and always without a
     * listener, chips are disabled with no close icon.
     */
    private void renderTagChips(List<String> tags, View.OnClickListener removeListener)
    {
        tagsLayout.removeAllViews();
        if (tags != null && !tags.isEmpty()) {
            for (String tag : tags) {
                if (AppUtils.isBlankString(tag)) {
                    continue;
                }
                Chip chip = (Chip) LayoutInflater.from(tagsLayout.getContext()).inflate(R.layout.chip_email_reminder, tagsLayout, false);
                final Typeface tf = FontLoader.load(FontFace.PROXIMANOVA_BOLD.getName());
                chip.setTypeface(tf);
                chip.setTextColor(Color.parseColor("#47586D"));
                chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                chip.setText(tag);
                if (removeListener != null) {
                    // Can be unassigned or we can remove non-existing tag
                    if (AppSettings.getInstance().getBoolean("TAGS_DRIVER_UNASSIGN", false) || originalTags == null
                            || originalTags.isEmpty() || originalTags.stream()
                            .noneMatch(new BoundStringPredicate(tag))) {
                        chip.setEnabled(true);
                        chip.setCloseIconVisible(true);
                        chip.setOnCloseIconClickListener(removeListener);
                    } else {
                        chip.setEnabled(false);
                        chip.setCloseIconVisible(false);
                    }
                } else {
                    chip.setEnabled(false);
                    chip.setCloseIconVisible(false);
                }
                tagsLayout.addView(chip);
            }
        }
    }

    private void refreshPickersOnFlagChange()
    {
        // Close an open role or vehicle picker whose view permission changed
        if (pickerDialog != null && pickerDialog.isShowing()) {
            if (FleetUserRoleLiteCommTask.Role.class.equals(pickerDialog.getItemClass()) && rolesViewFlag != AppSettings.getInstance()
                    .getBoolean("ROLES_VIEW", false)) {
                pickerDialog.dismiss();
            } else if (VehicleRecord.class.equals(pickerDialog.getItemClass()) && vehiclesViewFlag != AppSettings.getInstance()
                    .getBoolean("VEHICLES_VIEW", false)) {
                pickerDialog.dismiss();
            }
        }
        // The current values are stored so the next call compares against them; for example,
        // ROLES_VIEW going from true to false while the role sheet is open closes that sheet.
        rolesViewFlag = AppSettings.getInstance().getBoolean("ROLES_VIEW", false);
        vehiclesViewFlag = AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false);
    }

    /**
     * Read-only list, where count is the number of rows beyond the first two. For 5 documents
     * collapsed, rows 1 and 2 are added and the button shows the plural text for 3; expanded, all
     * 5 appear and it shows view-less. With 2 or fewer documents the button is hidden.
     */
    private void renderAttachmentList()
    {
        List<String> urls = viewModel.getFileUrls();

        int count = urls.size() - 2;
        if (count > 0) {
            viewMoreButton.setVisibility(View.VISIBLE);
            if (attachmentsExpanded) {
                viewMoreButton.setText(R.string.edit_driver_attachments_view_less);
            } else {
                String fmt = BaseApplication.getAppContext()
                        .getResources()
                        .getQuantityString(R.plurals.edit_driver_attachments_view_more, count, count);
                viewMoreButton.setText(fmt);
            }
        } else {
            viewMoreButton.setVisibility(View.GONE);
        }

        int i = 0;
        while (i < urls.size()) {
            DocAttachmentView attachmentView = new DocAttachmentView(getContext(), i + 1, urls.get(i), null, attachmentListener);
            attachmentView.setEditingEnabled(false);
            documentsContainer.addView(attachmentView);
            // The loop stops right after the second row (i == 1) unless the list is expanded.
            if (attachmentsExpanded || i != 1) {
                i++;
            } else {
                break;
            }
        }
    }

    /**
     * Creates the tag-removal and attachment listeners only once, keeping them in fields across
     * view rebuilds, and attaches field listeners to the current views on each call. Username
     * checks exist only with display.username on, the password watchers depend on loginType, and
     * the confirmation listeners are attached for every login type.
     */
    private void setupListeners()
    {
        if (tagRemoveListener == null) {
            tagRemoveListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppNavigator.getInstance().hideKeyboard();
                    // The chip's text is the tag name, so the name is removed from selectedTags by
                    // value and the chip view is dropped without redrawing the rest.
                    String name = ((Chip) v).getText().toString();
                    selectedTags.remove(name);
                    tagsLayout.removeView(v);
                }
            };
        }

        if (attachmentListener == null) {
            attachmentListener = new DocAttachmentView.DocAttachmentListener()
            {
                @Override
                public void onRetry(DocAttachmentView view)
                {
                    // The row's old upload id is unmapped so its later events are ignored; the
                    // retry gets the row's zero-based position, its serial number minus one.
                    uploadIdToViewMap.remove(view.getUploadId());
                    viewModel.retryUpload(view.getFileToUpload(), view.getSerialNo() - 1, view.getDocKey(), view.getUrl());
                }

                @Override
                public void onOpen(String filePath)
                {
                    // Shows a loading indicator, then fetchPreSignedUrl reports to fileHandler,
                    // which hides the indicator and opens the document.
                    AppNavigator.getInstance().showLoading(R.string.edit_driver_file_loading_msg);
                    DriverDocUploadService.getInstance().fetchPreSignedUrl(filePath, fileHandler);
                }

                @Override
                public void onDelete(DocAttachmentView view)
                {
                    // The view model drops the upload first. If the row is still in the container,
                    // it is removed and the rows after it are renumbered: deleting row 2 of 4
                    // leaves rows numbered 1, 2 and 3.
                    viewModel.removeUpload(view.getDocKey(), view.getUrl());
                    int attacmentViewIndex = documentsContainer.indexOfChild(view);
                    if (attacmentViewIndex == -1 || documentsContainer.getChildAt(attacmentViewIndex) == null) {
                        return;
                    }
                    documentsContainer.removeViewAt(attacmentViewIndex);
                    for (int i = attacmentViewIndex; i < documentsContainer.getChildCount(); i++) {
                        ((DocAttachmentView) documentsContainer.getChildAt(i)).setSerialNo(i + 1);
                    }
                }
            };
        }

        if (AppSettings.getInstance().getBoolean("display.username", false)) {
            usernameField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Errors show only while editing and while the field has focus. Out of edit
                    // mode, including when initViews sets the read-only text, the error stays
                    // hidden.
                    if (!viewModel.isEditing()) {
                        usernameError.setVisibility(View.GONE);
                    } else {
                        credentialsValidator.validateUsername(s.toString(), usernameError);
                        if (!usernameField.hasFocus()) {
                            usernameError.setVisibility(View.GONE);
                        } else {
                            usernameError.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if (!hasFocus) {
                        usernameError.setVisibility(View.GONE);
                    } else {
                        usernameError.setVisibility(View.VISIBLE);
                        credentialsValidator.validateUsername(usernameField.getText().toString(), usernameError);
                        // API 29 and later scroll straight to the error view; older versions use
                        // its on-screen Y position as the scroll offset.
                        if (Build.VERSION.SDK_INT >= 29) {
                            scrollView.scrollToDescendant(usernameError);
                        } else {
                            int[] location = new int[2];
                            usernameError.getLocationOnScreen(location);
                            scrollView.scrollTo(0, location[1]);
                        }
                    }
                }
            });
        }
        if (loginType == LoginMethod.EMAIL) {
            passwordField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // The error text decides visibility: the error is shown, then hidden again if
                    // the check left its text blank. The confirmation is checked again only once
                    // something has been typed there.
                    credentialValid = credentialsValidator.validatePassword(s.toString(), passwordError);
                    passwordError.setVisibility(View.VISIBLE);
                    if (AppUtils.isBlankString(passwordError.getText().toString())) {
                        passwordError.setVisibility(View.GONE);
                    }
                    if (!AppUtils.isBlankString(confirmPasswordField.getText().toString())) {
                        credentialsValidator
                                .checkConfirmPassword(passwordField.getText().toString(), confirmPasswordField.getText().toString(), confirmPasswordError);
                    }
                }
            });
        } else if (loginType == LoginMethod.PIN) {
            passwordField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {

                    // An empty PIN is not checked here; the confirm PIN is checked again just as
                    // in the password case.
                    if (!AppUtils.isBlankString(s.toString())) {
                        credentialValid = credentialsValidator.validatePin(s.toString(), passwordError);
                    }
                    if (!AppUtils.isBlankString(confirmPasswordField.getText().toString())) {
                        credentialsValidator.checkConfirmPin(passwordField.getText().toString(), confirmPasswordField.getText().toString(), confirmPasswordError);
                    }
                }
            });
        }

        // Gaining focus runs the check that matches loginType and shows any error text; losing
        // focus hides the error.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus) {
                    passwordError.setVisibility(View.GONE);
                } else {
                    if (loginType == LoginMethod.EMAIL) {
                        credentialValid = credentialsValidator.validatePassword(passwordField.getText().toString(), passwordError);
                    } else if (loginType == LoginMethod.PIN) {
                        credentialValid = credentialsValidator.validatePin(passwordField.getText().toString(), passwordError);
                    }
                    passwordError.setVisibility(View.VISIBLE);
                    if (AppUtils.isBlankString(passwordError.getText().toString())) {
                        passwordError.setVisibility(View.GONE);
                    }
                    if (Build.VERSION.SDK_INT >= 29) {
                        scrollView.scrollToDescendant(passwordError);
                    } else {
                        int[] location = new int[2];
                        passwordError.getLocationOnScreen(location);
                        scrollView.scrollTo(0, location[1]);
                    }
                }
            }
        });

        // Each confirmation edit is compared with the current password or PIN field, using the
        // checker that matches loginType.
        confirmPasswordField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (loginType == LoginMethod.EMAIL) {
                    credentialsValidator.checkConfirmPassword(passwordField.getText().toString(), s.toString(), confirmPasswordError);
                } else if (loginType == LoginMethod.PIN) {
                    credentialsValidator.checkConfirmPin(passwordField.getText().toString(), s.toString(), confirmPasswordError);
                }
            }
        });

        // On focus, the confirmation is checked and the page scrolls to its error view; on focus
        // loss, the error is hidden.
        confirmPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus) {
                    if (loginType == LoginMethod.EMAIL) {
                        credentialsValidator
                                .checkConfirmPassword(passwordField.getText().toString(), confirmPasswordField.getText().toString(), confirmPasswordError);
                    } else if (loginType == LoginMethod.PIN) {
                        credentialsValidator.checkConfirmPin(passwordField.getText().toString(), confirmPasswordField.getText().toString(), confirmPasswordError);
                    }
                    if (Build.VERSION.SDK_INT >= 29) {
                        scrollView.scrollToDescendant(confirmPasswordError);
                    } else {
                        int[] location = new int[2];
                        confirmPasswordError.getLocationOnScreen(location);
                        scrollView.scrollTo(0, location[1]);
                    }
                } else {
                    confirmPasswordError.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Compares two Strings for equality ignoring the case.
     *
     * @return true if they are text-equal ignoring case, false otherwise
     */
    private static boolean textEqualsIgnoreCase(final String txt, final String txt2)
    {
        // The second string is the receiver, so a null second argument throws NullPointerException
        // while a null first argument gives false; isSameText keeps this order.
        return txt2.equalsIgnoreCase(txt);
    }

    /**
     * Lays the page out for the current editing state; onCreateView calls it, and
     * DriverStateObserver calls it on every editing change. Editing enables fields, marks
     * mandatory labels, sets up password or PIN input, fills values from the edit map, applies the
     * tag rights and shows documents with their upload state. Read-only mode closes sheets,
     * disables fields, fills values from the driver with "N/A" for blanks, reloads tags and shows
     * the collapsed document list. Both modes end by clearing the tag box and applying the tag and
     * username visibility settings.
     */
    @Override
    public void initViews()
    {
        if (viewModel.isEditing()) {
            // Runs first, so a sheet opened under old permissions closes before the fields are
            // refreshed.
            refreshPickersOnFlagChange();
            roleLabel.setEnabled(true);
            roleText.setEnabled(true);
            vehicleLabel.setEnabled(true);
            vehicleText.setEnabled(true);
            timezoneLabel.setEnabled(true);
            timezoneText.setEnabled(true);
            usernameLabel.setEnabled(true);
            usernameField.setEnabled(true);
            emailLabel.setEnabled(true);
            emailField.setEnabled(true);
            roleLabel.setEnabled(true);
            roleText.setEnabled(true);
            tagLabel.setEnabled(true);
            tagsContainer.setEnabled(true);
            tagsLayout.setEnabled(true);
            tagsEdit.setEnabled(true);
            documentsLabel.setEnabled(true);
            chooseDocumentButton.setEnabled(true);
            chooseDocumentButton.setVisibility(View.VISIBLE);
            documentsInfo.setVisibility(View.VISIBLE);
            packagesContainer.setVisibility(View.GONE);

            roleLabel.setText(R.string.edit_driver_role_mandatory);
            timezoneLabel.setText(R.string.edit_driver_timezone_mandatory);
            usernameLabel.setText(R.string.edit_driver_username_mandatory);

            // EMAIL and PIN both show the password section; any other login method hides it.
            switch (loginType) {
                case EMAIL:
                    passwordContainer.setVisibility(View.VISIBLE);
                    passwordLabel.setText(R.string.password);
                    confirmPasswordLabel.setText(R.string.confirm_password);
                    // Password fields are capped at the checker's maximum length and use the
                    // password input type without suggestions.
                    passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(credentialsValidator.getMaxPasswordLength())});
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD |
                            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    confirmPasswordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(credentialsValidator.getMaxPasswordLength())});
                    confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD |
                            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    break;
                case PIN:
                    passwordContainer.setVisibility(View.VISIBLE);
                    passwordLabel.setText(R.string.pin);
                    confirmPasswordLabel.setText(R.string.confirm_pin);
                    passwordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    // PIN fields accept only the digits 0-9, mask the text and are capped at the
                    // checker's PIN length.
                    passwordField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(credentialsValidator.getPinLength())});
                    confirmPasswordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    confirmPasswordField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                    confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    confirmPasswordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(credentialsValidator.getPinLength())});
                    break;
                default:
                    passwordContainer.setVisibility(View.GONE);
                    break;
            }

            // Edit mode pads the value views by paddingPx on all sides; read-only mode sets the
            // padding to zero.
            roleText.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            vehicleText.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            timezoneText.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            usernameField.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            emailField.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            tagsContainer.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

            // A page rebuilt while editing (back from the crop screen) shows the edited role.
            roleText.setText((String) viewModel.getEditMap().get("roleName"));

            // A cached name is used directly. Otherwise the fallback display name is shown at once
            // and fetchTimezoneName may replace it. With no zone the label is cleared, which
            // validateForm reports as missing.
            String timeZone = (String) viewModel.getEditMap().get("timeZone");
            if (!AppUtils.isBlankString(timeZone)) {
                String displayName = viewModel.findTimeZoneName(timeZone);
                if (AppUtils.isBlankString(displayName)) {
                    timezoneText.setText(viewModel.getTimeZoneDisplayName(timeZone));
                    fetchTimezoneName(timeZone);
                } else {
                    timezoneText.setText(displayName);
                }
            } else {
                timezoneText.setText(null);
            }

            String username = (String) viewModel.getEditMap().get("userName");
            boolean isDummyUsername =
                    !AppUtils.isBlankString(username) && username.endsWith("placeholder.example") && Patterns.EMAIL_ADDRESS.matcher(username)
                            .matches();
            // A blank or generated username leaves the field empty in edit mode.
            usernameField.setText(AppUtils.isBlankString(username) || isDummyUsername ? null : username);
            emailField.setText((String) viewModel.getEditMap().get("email"));
            renderTagChips(selectedTags, tagRemoveListener);

            // Without any tag right, pending tag changes are discarded. The edit map gets the
            // driver's raw tag string and no new names, the selection returns to the originals,
            // the sheet closes, and the chips are drawn read-only.
            if (!AppSettings.getInstance().getBoolean("TAGS_DRIVER_ASSIGN", false) && !AppSettings.getInstance()
                    .getBoolean("TAGS_DRIVER_CREATE_DRIVER_TAG", false) && !AppSettings.getInstance()
                    .getBoolean("TAGS_DRIVER_UNASSIGN", false)) {
                viewModel.getEditMap().put("userTagsAssociated", driver.getTags());
                viewModel.getEditMap().remove("userTagsNames");

                if (originalTags != null) {
                    selectedTags = new ArrayList<>(originalTags);
                } else {
                    selectedTags = null;
                }
                if (tagsPickerDialog != null) {
                    tagsPickerDialog.dismiss();
                    tagsPickerDialog = null;
                }
                tagLabel.setEnabled(false);
                tagsContainer.setEnabled(false);
                tagsLayout.setEnabled(false);
                tagsEdit.setEnabled(false);
                tagsLayout.setPadding(0, 0, 0, 0);
                renderTagChips(originalTags, null);
            } else if (!AppSettings.getInstance().getBoolean("TAGS_DRIVER_CREATE_DRIVER_TAG", false)) {
                // Assign or unassign rights without the create right: the tag box takes no typing,
                // and a tap on it is passed to tagsLayout, whose click handler opens the tag
                // sheet.
                tagsEdit.setFocusableInTouchMode(false);
                tagsEdit.setFocusable(false);
                tagsEdit.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AppNavigator.getInstance().hideKeyboard();
                        tagsLayout.performClick();
                    }
                });
            } else {
                // With the create right, the box accepts typing, and either Done or a picked
                // suggestion adds a tag.
                tagsEdit.setFocusableInTouchMode(true);
                tagsEdit.setFocusable(true);
                tagsEdit.setClickable(true);
                tagsEdit.setOnClickListener(null);

                tagsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        // Only the IME Done action adds a tag; other actions return false so the
                        // system handles them.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            AppNavigator.getInstance().hideKeyboard();

                            // The chip count is the current tag count, so with 5 chips and the
                            // default limit of 5 a sixth tag (6 > 5) is refused and the box is
                            // cleared.
                            if (tagsLayout.getChildCount() + 1 > AppSettings.getInstance().getInt("tags.allowed.per.object", 5)) {
                                tagsEdit.setText(null);
                                tagsEdit.dismissDropDown();
                                AppNavigator.getInstance().hideKeyboard();
                                Context context = BaseApplication.getAppContext();
                                AppNavigator.getInstance()
                                        .showMessage(context.getString(R.string.error),
                                                String.format(Locale.US, context.getString(R.string.trips_tag_max_limit),
                                                        AppSettings.getInstance()
                                                                .getInt("tags.allowed.per.object", 5)));
                                return true;
                            }

                            // Input that is blank after trimming does nothing.
                            String tag = tagsEdit.getText().toString().trim();
                            if (AppUtils.isBlankString(tag)) {
                                return true;
                            }

                            // Names must be 3 to 20 characters after trimming, so "ab" is refused;
                            // the 20-character input filter set in onCreateView already caps
                            // typing.
                            if (tag.length() < 3) {
                                AppNavigator.getInstance().showMessage(R.string.error, R.string.tag_name_min_length_err);
                                return true;
                            }

                            if (tag.length() > 20) {
                                AppNavigator.getInstance().showMessage(R.string.error, R.string.tag_name_max_length_err);
                                return true;
                            }

                            // The first character must be an ASCII letter or a digit, so "9lives"
                            // passes and "_tag" is refused.
                            if (!((tag.charAt(0) >= 'A' && tag.charAt(0) <= 'Z') || (tag.charAt(0) >= 'a' && tag.charAt(0) <= 'z')) && !TextUtils
                                    .isDigitsOnly(tag.charAt(0) + "")) {
                                AppNavigator.getInstance().showMessage(R.string.error, R.string.tag_name_char_error);
                                return true;
                            }


                            // selectedTags is created on first use when the driver started with no
                            // tags.
                            if (selectedTags == null) {
                                selectedTags = new ArrayList<>();
                            }

                            // A name already selected in any case, such as "night" when "Night" is
                            // present, is ignored without a message and stays in the box.
                            if (selectedTags.stream().anyMatch(new IgnoreCasePredicate(tag))) {
                                return true;
                            }

                            // Quotes are doubled so the name stays a literal in the queries
                            String escapedTag = tag.replace("'", "''");

                            // An inactive tag with this name exists
                            DatabaseManager db = DatabaseManager.getInstance();
                            // This check ignores type, so an inactive tag of any entity type
                            // blocks the name, and NOCASE makes the match case-insensitive.
                            int inactiveCount = db.count(Tag.class, "IS_ACTIVE= 0 AND NAME = '" + escapedTag + "' COLLATE NOCASE");
                            if (inactiveCount > 0) {
                                AppNavigator.getInstance().showMessage(R.string.error, R.string.tag_name_inactive_error);
                                return true;
                            }

                            db = DatabaseManager.getInstance();
                            String tagType = EntityType.DRIVER.getTypeKey();
                            // tags holds the driver tags with this name and typMisMatchTagCount
                            // counts tags of other types with it, both case-insensitive. A name
                            // used only by other types is refused, while a name that also has a
                            // driver tag is accepted.
                            ArrayList<Tag> tags = db.query(Tag.class, "TYPE='" + tagType + "' AND NAME = '" + escapedTag + "' COLLATE NOCASE");
                            db = DatabaseManager.getInstance();
                            tagType = EntityType.DRIVER.getTypeKey();
                            int typMisMatchTagCount = db.count(Tag.class, "TYPE!='" + tagType + "'AND NAME = '" + escapedTag + "' COLLATE NOCASE");
                            // Tag with different type matches and driver tag does not exist so show error
                            if (typMisMatchTagCount > 0 && tags.isEmpty()) {
                                AppNavigator.getInstance().showMessage(R.string.error, R.string.tag_name_type_error_driver);
                                return true;
                            }

                            // Use the stored name when a driver tag matches
                            String tmp;
                            // For example, typing "north" when a driver tag "North" exists adds
                            // "North".
                            if (tags == null || tags.isEmpty()) {
                                tmp = tag;
                            } else {
                                tmp = tags.get(0).getName();
                            }

                            // Accepting a name clears the box and its dropdown before the chips
                            // are redrawn.
                            tagsEdit.setText(null);
                            tagsEdit.dismissDropDown();
                            AppNavigator.getInstance().hideKeyboard();
                            selectedTags.add(tmp);
                            renderTagChips(selectedTags, tagRemoveListener);
                            return true;
                        }
                        return false;
                    }
                });

                // Suggest active driver tags, excluding the selected ones
                String query = "TYPE='" + EntityType.DRIVER.getTypeKey() + "' AND IS_ACTIVE=1";
                // The adapter suggests active driver tags and is given selectedTags as the items
                // to exclude.
                AutoCompleteAssetAdapter suggestionAdapter = new AutoCompleteAssetAdapter(tagsEdit, query, selectedTags);

                tagsEdit.setAdapter(suggestionAdapter);

                tagsEdit.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        AppNavigator.getInstance().hideKeyboard();
                        Object assetObject = parent.getItemAtPosition(position);
                        tagsEdit.setText(null);
                        tagsEdit.dismissDropDown();

                        // This limit check runs after the box is cleared, so a refused pick leaves
                        // the box empty.
                        if (tagsLayout.getChildCount() + 1 > AppSettings.getInstance().getInt("tags.allowed.per.object", 5)) {
                            Context context = BaseApplication.getAppContext();
                            AppNavigator.getInstance()
                                    .showMessage(context.getString(R.string.error),
                                            String.format(Locale.US, context.getString(R.string.trips_tag_max_limit),
                                                    AppSettings.getInstance().getInt("tags.allowed.per.object", 5)));
                            return;
                        }

                        if (selectedTags == null) {
                            selectedTags = new ArrayList<>();
                        }

                        // Items that are not Tag objects, or already selected, add nothing, but the
                        // exclusions and chips are still refreshed.
                        if (assetObject instanceof Tag && selectedTags.stream()
                                .noneMatch(new IgnoreCasePredicate(((Tag) assetObject).getName()))) {
                            // Tag names are compared case-insensitively, as on the typed path.
                            selectedTags.add(((Tag) assetObject).getName());
                        }

                        // The adapter is given the updated selection as its exclusions.
                        suggestionAdapter.setExcludedItems(selectedTags);
                        renderTagChips(selectedTags, tagRemoveListener);
                    }
                });
            }
            renderDocuments(viewModel.getFileUrls(), true);
        } else {
            // Leaving edit mode closes and forgets both sheets.
            if (pickerDialog != null) {
                pickerDialog.dismiss();
                pickerDialog = null;
            }
            if (tagsPickerDialog != null) {
                tagsPickerDialog.dismiss();
                tagsPickerDialog = null;
            }
            roleLabel.setEnabled(false);
            roleText.setEnabled(false);
            vehicleLabel.setEnabled(false);
            vehicleText.setEnabled(false);
            timezoneLabel.setEnabled(false);
            timezoneText.setEnabled(false);
            usernameLabel.setEnabled(false);
            usernameField.setEnabled(false);
            emailLabel.setEnabled(false);
            emailField.setEnabled(false);
            roleLabel.setEnabled(false);
            roleText.setEnabled(false);
            tagLabel.setEnabled(false);
            tagsContainer.setEnabled(false);
            tagsLayout.setEnabled(false);
            tagsEdit.setEnabled(false);
            documentsLabel.setEnabled(false);
            chooseDocumentButton.setEnabled(false);
            chooseDocumentButton.setVisibility(View.GONE);
            documentsInfo.setVisibility(View.GONE);
            packagesContainer.setVisibility(View.VISIBLE);
            passwordContainer.setVisibility(View.GONE);

            roleLabel.setText(R.string.edit_driver_role_label);
            timezoneLabel.setText(R.string.edit_driver_timezone_label);
            usernameLabel.setText(R.string.login_username_hint);

            roleText.setPadding(0, 0, 0, 0);
            vehicleText.setPadding(0, 0, 0, 0);
            timezoneText.setPadding(0, 0, 0, 0);
            usernameField.setPadding(0, 0, 0, 0);
            emailField.setPadding(0, 0, 0, 0);
            tagsContainer.setPadding(0, 0, 0, 0);

            roleText.setText(driver.getRoleName());
            // Blank values fall back to the no-vehicle text, or to "N/A" in the lines below.
            vehicleText.setText(
                    AppUtils.isBlankString((driver.getVehicleName())) ? BaseApplication.getAppContext().getText(R.string.driver_list_no_vehicle) :
                            driver.getVehicleName());
            if (!AppUtils.isBlankString(driver.getTimeZone())) {
                String displayName = viewModel.findTimeZoneName(driver.getTimeZone());
                if (AppUtils.isBlankString(displayName)) {
                    timezoneText.setText(viewModel.getTimeZoneDisplayName(driver.getTimeZone()));
                    fetchTimezoneName(driver.getTimeZone());
                } else {
                    timezoneText.setText(displayName);
                }
            } else {
                timezoneText.setText("N/A");
            }
            // Same generated-username test as in edit mode, but the field shows "N/A" instead of
            // staying empty.
            boolean isDummyUsername =
                    !AppUtils.isBlankString(driver.getUserName()) && driver.getUserName().endsWith("placeholder.example") && Patterns.EMAIL_ADDRESS
                            .matcher(driver.getUserName())
                            .matches();
            usernameField.setText(
                    AppUtils.isBlankString(driver.getUserName()) || isDummyUsername ? "N/A" : driver.getUserName());
            emailField.setText(AppUtils.isBlankString(driver.getEmail()) ? "N/A" : driver.getEmail());
            renderTagChips(originalTags, null);
            // Tags are stored as one '#'-separated string: "west#East" sorts by plain String order
            // to ["East", "west"], keeps the entries TagFilledPredicate accepts, and becomes both
            // the original and the selected list. A blank string leaves originalTags as it was and
            // sets selectedTags to null.
            if (!AppUtils.isBlankString(driver.getTags())) {
                originalTags = (List) Arrays.stream(driver.getTags().split("#")).sorted().filter(new TagFilledPredicate()).collect(Collectors.toList());
                selectedTags = new ArrayList<>(originalTags);
            } else {
                selectedTags = null;
            }
            renderDocuments(viewModel.getFileUrls(), false);
        }

        tagsEdit.setText(null);

        // Tags show only when both TAGS_TAGS and TAGS_DRIVER are on. Otherwise the sheet is
        // closed, the edit map reverts to the driver's raw tag string without new names, and the
        // tag section is hidden.
        if (AppSettings.getInstance().getBoolean("TAGS_TAGS", false) && AppSettings.getInstance().getBoolean("TAGS_DRIVER", false)) {
            tagLabel.setVisibility(View.VISIBLE);
            tagsContainer.setVisibility(View.VISIBLE);
        } else {
            if (tagsPickerDialog != null) {
                tagsPickerDialog.dismiss();
                tagsPickerDialog = null;
            }
            viewModel.getEditMap().put("userTagsAssociated", driver.getTags());
            viewModel.getEditMap().remove("userTagsNames");
            tagLabel.setVisibility(View.GONE);
            tagsContainer.setVisibility(View.GONE);
        }

        // The username label and field appear only with display.username on, matching the listener
        // setup in setupListeners.
        if (AppSettings.getInstance().getBoolean("display.username", false)) {
            usernameLabel.setVisibility(View.VISIBLE);
            usernameField.setVisibility(View.VISIBLE);
        } else {
            usernameLabel.setVisibility(View.GONE);
            usernameField.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.drivers);
    }

    @Override
    public String getScreenName()
    {
        return "EditDriverWorkFragment";
    }

    @Override
    public String getModuleName()
    {
        return "Admin";
    }

    @Override
    public boolean isModal()
    {
        return true;
    }

    /**
     * Copies the free-field values into the edit map and returns the error messages; an empty list
     * means no problem was found. Tag keys are written first, then the role and time zone labels
     * are checked, then the username, the email and the password or PIN.
     */
    ArrayList validateForm()
    {
        // Messages are added in field order, role first.
        ArrayList<String> errors = new ArrayList<>();


        // Split the selected tags into already known tags and new tag names
        if (selectedTags != null) {
            // Tag keys change only when a selection exists and either list is non-empty. An
            // emptied selection, with original tags present, stores an empty associated list and
            // no new names.
            if (!selectedTags.isEmpty() || (originalTags != null && !originalTags.isEmpty())) {
                if (selectedTags.isEmpty()) {
                    viewModel.getEditMap().put("userTagsAssociated", new ArrayList<>());
                    viewModel.getEditMap().remove("userTagsNames");
                } else {
                    ArrayList<String> existingTags = new ArrayList<>();
                    ArrayList<String> nonExisting = new ArrayList<>();
                    // A name counts as existing when it was an original tag or TagManager has a
                    // driver tag with that name. For example, original [A] and selected [A, New],
                    // with New unknown, give userTagsAssociated [A] and userTagsNames [New].
                    for (String tmp : (List<String>) selectedTags) {
                        if ((originalTags != null && originalTags.contains(tmp)) || TagManager.getInstance()
                                .hasTagNamed(tmp, EntityType.DRIVER.getTypeKey(), true)) {
                            existingTags.add(tmp);
                        } else {
                            nonExisting.add(tmp);
                        }
                    }
                    if (!existingTags.isEmpty()) {
                        viewModel.getEditMap().put("userTagsAssociated", existingTags);
                    } else if (originalTags != null && !originalTags.isEmpty()) {
                        // With only new names selected and original tags present, the associated
                        // entry is set to null.
                        viewModel.getEditMap().put("userTagsAssociated", null);
                    }

                    if (!nonExisting.isEmpty()) {
                        viewModel.getEditMap().put("userTagsNames", nonExisting);
                    } else {
                        viewModel.getEditMap().remove("userTagsNames");
                    }
                }
            } else {
                // Neither list has anything, so the driver's raw tag string is kept.
                viewModel.getEditMap().put("userTagsAssociated", driver.getTags());
                viewModel.getEditMap().remove("userTagsNames");
            }
        }
        // Role and time zone are mandatory and are checked through the text their labels display.
        if (AppUtils.isBlankString(roleText.getText().toString())) {
            errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_role));
        }

        if (AppUtils.isBlankString(timezoneText.getText().toString())) {
            errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_timezone));
        }

        // Checked only when usernames are displayed; a valid name is stored trimmed.
        if (AppSettings.getInstance().getBoolean("display.username", false)) {
            String username = usernameField.getText().toString().trim();
            String usernameError = credentialsValidator.getUsernameError(username);
            if (AppUtils.isBlankString(usernameError)) {
                viewModel.getEditMap().put("userName", username);
            } else {
                // Add error message
                errors.add(usernameError);
            }
        }

        String email = emailField.getText().toString();

        // Email is optional: a blank value passes, a malformed address adds an error, and the raw
        // text is stored in the edit map in both cases.
        if (!AppUtils.isBlankString(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_error_email_invalid));
        }

        viewModel.getEditMap().put("email", email);

        if (loginType == LoginMethod.EMAIL) {
            String password = passwordField.getText().toString();
            String passErrMsg = credentialsValidator.getPasswordError(password, confirmPasswordField.getText().toString());
            if (AppUtils.isBlankString(passErrMsg)) {
                viewModel.getEditMap().put("password", password);
            } else {
                // A mismatch message is passed through as it is, and every other password problem
                // is reported with the generic invalid-password message; PIN errors below are
                // passed through unchanged.
                if (passErrMsg.equals(BaseApplication.getAppContext().getString(R.string.edit_driver_error_password_no_match))) {
                    errors.add(passErrMsg);
                } else {
                    errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_invalid_password));
                }
            }
        } else if (loginType == LoginMethod.PIN) {
            String pin = passwordField.getText().toString();
            String pinErr = credentialsValidator.getPinError(pin, confirmPasswordField.getText().toString());
            if (AppUtils.isBlankString(pinErr)) {
                viewModel.getEditMap().put("pin", pin);
            } else {
                errors.add(pinErr);
            }
        }

        return errors;
    }

    /**
     * Handles the document picker result only while editing. An OK result needs data, a context, a
     * URI and a known MIME type. The file is then handed to DocumentSender with a limit of 5, the
     * same number shown in the size message, and a ready file starts an upload at index -1, which
     * makes observeUploads rebuild the document list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        FileLogger.debug("EditDriverWorkFragment", "onActivityResult requestCode " + requestCode);
        if (!viewModel.isEditing()) {
            return;
        }
        if (requestCode == 2001) {
            // The one-second scroll to the bottom is posted before the result is checked, so it
            // also runs after a cancelled pick.
            fileHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }, 1000);
            if (resultCode == Activity.RESULT_OK) {
                FileLogger.debug("EditDriverWorkFragment", "Result ok");
                if (data == null || getContext() == null) {
                    return;
                }
                Uri uri = data.getData();
                if (uri == null) {
                    AppNavigator.getInstance()
                            .showMessage(getContext().getString(R.string.error), getContext().getString(R.string.attachment_unknown_mimetype));
                    return;
                }
                // The MIME type is read from the content resolver; an empty type stops with the
                // unknown-type message.
                String mimeType = getContext().getContentResolver().getType(uri);
                if (TextUtils.isEmpty(mimeType)) {
                    AppNavigator.getInstance()
                            .showMessage(getContext().getString(R.string.error), getContext().getString(R.string.attachment_unknown_mimetype));
                    return;
                }

                DocumentSender.sendDocumentFromUri(getContext(), uri, mimeType,
                        5,
                        new Sender.SenderCallback()
                        {
                            @Override
                            public void onError(int errCode, Uri fileUri, File file)
                            {
                                if (getContext() == null) {
                                    return;
                                }
                                // Code 1 shows the size-exceeded message and code 2 the read-error
                                // message; other codes show nothing.
                                switch (errCode) {
                                    case 1:
                                        AppNavigator.getInstance()
                                                .showMessage(BaseApplication.getAppContext().getString(R.string.edit_driver_attachments_file_size_exceed_title),
                                                        String.format(BaseApplication.getAppContext()
                                                                .getString(R.string.edit_driver_attachments_file_size_exceed_msg), 5));
                                        break;
                                    case 2:
                                        AppNavigator.getInstance().showMessage(R.string.error, R.string.edit_driver_attachments_file_read_error);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            @Override
                            public void onReady(Uri fileUri, File file, String formattedFileSize, String fileName)
                            {
                                viewModel.startUpload(file, -1);
                            }
                        });
            } else {
                FileLogger.debug("EditDriverWorkFragment", "Result cancelled");
            }
        }
    }

    /**
     * Routes taps from the role, vehicle and time zone fields, the tag area, the packages button
     * and the document button to their pickers.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.edit_driver_work_role) {
            showRolePicker(v.getContext());
        } else if (v.getId() == R.id.edit_driver_work_vehicle) {
            showVehiclePicker(v.getContext());
        } else if (v.getId() == R.id.edit_driver_work_timezone) {
            showTimezonePicker(v.getContext());
        } else if (v.getId() == R.id.edit_driver_work_tags) {
            showTagsPicker(v.getContext());
        } else if (v.getId() == R.id.edit_driver_work_packages_btn) {
            showPackagesPicker(v.getContext());
        } else if (v.getId() == R.id.edit_driver_work_documents_choose) {
            // Below API 29, reading storage needs READ_EXTERNAL_STORAGE, requested with code 201
            // and handled in onRequestPermissionsResult. A container already holding 10 rows shows
            // a limit message instead of the picker.
            if (Build.VERSION.SDK_INT < 29 && !PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
            } else {
                if (documentsContainer.getChildCount() == 10) {
                    AppNavigator.getInstance()
                            .showMessage(R.string.edit_driver_attachments_file_count_exceed_title,
                                    R.string.edit_driver_attachments_file_count_exceed_msg);
                } else {
                    openDocumentPicker();
                }
            }
        }
    }

    /**
     * Sets up state that outlives the view: permission flags, the shared view model, the driver,
     * the checker, the parsed tags and the saved document list, then the observers for the editing
     * state and for uploads. It stops early without a parent fragment or without a driver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getParentFragment() == null) {
            return;
        }

        rolesViewFlag = AppSettings.getInstance().getBoolean("ROLES_VIEW", false);
        vehiclesViewFlag = AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false);
        // Scoped to the parent fragment, so this page shares one EditDriverViewModel instance with
        // the parent and with any other fragment that asks in the same scope.
        viewModel = new ViewModelProvider(getParentFragment()).get(EditDriverViewModel.class);
        driver = viewModel.getDriver();
        if (driver == null) {
            return;
        }
        credentialsValidator = new FleetCredentialsValidator();
        // Parsed the same way as in read-only initViews; selectedTags starts as a copy, so edits
        // to the selection leave originalTags unchanged.
        if (!AppUtils.isBlankString(driver.getTags())) {
            originalTags = (List) Arrays.stream(driver.getTags().split("#")).sorted().filter(new TagFilledPredicate()).collect(Collectors.toList());
            selectedTags = new ArrayList<>(originalTags);
        }
        if (!AppUtils.isBlankString(driver.getUserDocs())) {
            // The driver's comma-separated documents are sorted and filtered by
            // DriverEditPredicate into the view model's uploaded list.
            viewModel.setUploadedDocs((List) Arrays.stream(driver.getUserDocs().split(",")).sorted().filter(new DriverEditPredicate()).collect(Collectors.toList()));
        }

        // DriverStateObserver resets tags and documents and calls initViews whenever the editing
        // flag changes.
        viewModel.observeEditingState(this, new DriverStateObserver(this));

        loginType = UserManager.getLoginMethod(LoginMethod.UNKNOWN);
        paddingPx = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);
        observeUploads();
    }

    /**
     * Binds every view, routes taps to onClick and caps tag typing at 20 characters. It calls
     * initViews before setupListeners, so the first text set on the new views does not fire the
     * watchers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FileLogger.debug("EditDriverWorkFragment", "onCreateView uploadIdToAttachmentViewMap " + uploadIdToViewMap);
        View view = inflater.inflate(R.layout.fragment_edit_driver_work, container, false);
        scrollView = view.findViewById(R.id.edit_driver_work_scroll_view);
        roleLabel = view.findViewById(R.id.edit_driver_work_role_label);
        roleText = view.findViewById(R.id.edit_driver_work_role);
        roleText.setOnClickListener(this);
        vehicleLabel = view.findViewById(R.id.edit_driver_work_vehicle_label);
        vehicleText = view.findViewById(R.id.edit_driver_work_vehicle);
        vehicleText.setOnClickListener(this);
        timezoneLabel = view.findViewById(R.id.edit_driver_work_timezone_label);
        timezoneText = view.findViewById(R.id.edit_driver_work_timezone);
        timezoneText.setOnClickListener(this);
        usernameLabel = view.findViewById(R.id.edit_driver_work_username_label);
        usernameField = view.findViewById(R.id.edit_driver_work_username);
        usernameError = view.findViewById(R.id.edit_driver_work_username_error_text);
        emailLabel = view.findViewById(R.id.edit_driver_work_email_label);
        emailField = view.findViewById(R.id.edit_driver_work_email);
        passwordContainer = view.findViewById(R.id.edit_driver_password_container);
        passwordLabel = view.findViewById(R.id.edit_driver_work_password_label);
        passwordField = view.findViewById(R.id.edit_driver_work_password);
        passwordError = view.findViewById(R.id.edit_driver_work_password_error_text);
        confirmPasswordLabel = view.findViewById(R.id.edit_driver_work_confirm_password_label);
        confirmPasswordField = view.findViewById(R.id.edit_driver_work_confirm_password);
        confirmPasswordError = view.findViewById(R.id.edit_driver_work_confirm_password_error_text);
        tagLabel = view.findViewById(R.id.edit_driver_work_tag_label);
        tagsContainer = view.findViewById(R.id.edit_driver_work_tags_container);
        tagsLayout = view.findViewById(R.id.edit_driver_work_tags);

        tagsEdit = view.findViewById(R.id.edit_driver_work_tags_edit);
        tagsEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        // The tag area starts disabled; initViews enables it in edit mode.
        tagsContainer.setEnabled(false);
        tagsLayout.setOnClickListener(this);
        documentsLabel = view.findViewById(R.id.edit_driver_work_documents_label);
        chooseDocumentButton = view.findViewById(R.id.edit_driver_work_documents_choose);
        documentsInfo = view.findViewById(R.id.edit_driver_work_documents_info);
        documentsContainer = view.findViewById(R.id.edit_driver_work_documents_container);
        viewMoreButton = view.findViewById(R.id.edit_driver_work_documents_view_more);
        chooseDocumentButton.setOnClickListener(this);
        packagesContainer = view.findViewById(R.id.edit_driver_work_packages_container);
        view.findViewById(R.id.edit_driver_work_packages_btn).setOnClickListener(this);
        initViews();
        setupListeners();
        return view;
    }

    /**
     * Asks the view model to cancel its work and drops the checker when the fragment is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        viewModel.cancelAll();
        credentialsValidator = null;
    }

    /**
     * Closes and forgets both sheets on pause, so neither stays open across a pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (pickerDialog != null) {
            pickerDialog.dismiss();
            pickerDialog = null;
        }
        if (tagsPickerDialog != null) {
            tagsPickerDialog.dismiss();
            tagsPickerDialog = null;
        }
    }

    /**
     * Request 201 comes from the document button. A grant opens the picker. A refusal with a
     * rationale shows an explanation; otherwise a dialog offers to open the application details
     * settings screen.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults)
    {
        FileLogger.debug("EditDriverWorkFragment", "onRequestPermissionsResult requestCode " + requestCode);
        if (requestCode == 201) {
            // An empty result array counts as a refusal.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openDocumentPicker();
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            dialog.dismiss();
                        }
                    };
                    AppNavigator.getInstance()
                            .showDialog(R.string.app_name, R.string.permission_storage_explain, R.string.ok, onClickListener, true);
                } else {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            dialog.dismiss();
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BaseApplication.getAppContext().startActivity(intent);
                        }
                    };
                    AppNavigator.getInstance()
                            .showDialogWithCancel(R.string.permission_screen_denied_title, R.string.permission_storage_blocked, R.string.ok,
                                    onClickListener, R.string.cancel,
                                    null, true);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

}
