/*
 * Builds a developer screen with a numbered list of actions, one run per tapped row, and shows how
 * many bytes the app has received and sent. onCreateView fills a list of DevOptionItem entries,
 * each a label and a Runnable, and hands it to DevOptionsAdapter. onItemClick looks up the tapped
 * entry and runs its Runnable on the current activity's UI thread. Log upload goes through
 * sendLogs, which on older Android may first ask for storage permission and is called again from
 * onRequestPermissionsResult once both permissions are granted. onResume refreshes the byte totals
 * each time the screen comes back.
 */
package com.evvivan.smartfleet.ui.fragments.settings;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.RelativeSizeSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.mopho.MophoFacade;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.LogUploadService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.auth.LoginFragment;
import com.evvivan.smartfleet.ui.widget.ListViewFullyExpanded;

import java.util.ArrayList;

public class DevOptionsFragment extends FleetBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Assigned in onCreateView along with the list, so onItemClick can turn a tapped position back
     * into its DevOptionItem.
     */
    private DevOptionsAdapter adapter;

    /**
     * Formats a byte count as the number followed by a smaller unit, e.g. 1572864 becomes "1.5"
     * plus "MB" in some locales. Without a letter in the formatted text, the whole text is kept as
     * the number and no smaller unit is added.
     */
    private static SpannableStringBuilder formatDataSize(long size) {

        // Split the formatted size into the number and its unit, the unit is shown smaller.
        String result[] = Formatter.formatFileSize(BaseApplication.getAppContext(), size).split("(?=[A-Za-z])", 2);
        // The number part, e.g. "1.5" from "1.5 MB"; splitting before the first letter leaves a
        // trailing space, which trim removes.
        SpannableStringBuilder ssb = new SpannableStringBuilder(result[0].trim());

        // The unit is drawn at 40% of the number's text size.
        RelativeSizeSpan smallSpan = new RelativeSizeSpan(0.40f);

        // When the formatted text has no letter, split returns one element, so the unit is empty
        // and only the number is shown.
        SpannableString unitStr = new SpannableString(result.length > 1 ? result[1].trim() : "");
        unitStr.setSpan(smallSpan, 0, unitStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append(unitStr);
        return ssb;
    }

    @Override
    public void initViews() {

    }

    @Override
    public String getTrackingName() {
        return "DevOptionsFragment";
    }

    @Override
    public String getSectionName() {
        return "Settings";
    }

    /**
     * Bound in onCreateView and rewritten on every onResume.
     */
    private TextView receivedDataView;
    private TextView sentDataView;

    private View videoContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dev_options, container, false);

        receivedDataView = v.findViewById(R.id.settings_data_received_data);
        sentDataView = v.findViewById(R.id.settings_data_sent_data);
        videoContainer = v.findViewById(R.id.settings_data_video_container);

        final ListView listView = v.findViewById(R.id.dev_options_list);
        listView.setOnItemClickListener(this);

        // List order sets both the number shown in getView and the position onItemClick receives.
        ArrayList<DevOptionItem> itemList = new ArrayList<>();
        itemList.add(new DevOptionItem(R.string.dev_option_send_db, () -> sendLogs()));
        itemList.add(new DevOptionItem(R.string.dev_option_set_log_level, new Runnable() {
            @Override
            public void run() {

                AppDialog.Builder sd = new AppDialog.Builder(AppNavigator.getInstance().getCurrentActivity());
                sd.setCancelable(true);
                sd.setTitle(R.string.dev_option_set_log_level);
                sd.setNegativeButton(R.string.cancel, null);

                final ListViewFullyExpanded listView = new ListViewFullyExpanded(AppNavigator.getInstance().getCurrentActivity());
                listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                // Each enum constant becomes one row, so row i stands for options[i]; the OK
                // handler relies on this to turn checked positions back into values.
                final FileLogger.LogLevel[] options = FileLogger.LogLevel.values();

                listView.setAdapter(new ArrayAdapter<>(AppNavigator.getInstance().getCurrentActivity(),
                        R.layout.select_dialog_multichoice_material, options));

                for (int i = 0; i < options.length; i++) {
                    // A level starts checked only when all of its bits are set in the current
                    // mask. For example, value 2 with mask 3 gives 2 & 3 = 2, so it is checked;
                    // with mask 1 it gives 0, so it stays unchecked.
                    if ((options[i].getValue() & FileLogger.getInstance().getLogLevelMask()) == options[i].getValue()) {
                        listView.setItemChecked(i, true);
                    }
                }

                sd.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Starts at 0, so confirming with nothing checked stores an empty mask.
                        int logConfig = 0;
                        SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
                        if (checkedItemPositions != null) {
                            for (int i = 0; i < checkedItemPositions.size(); i++) {
                                // The array can also hold positions that were checked and then
                                // unchecked, stored with false, so only true entries count.
                                if (checkedItemPositions.valueAt(i)) {
                                    // Values are summed, so rows with values 1 and 4 give a mask
                                    // of 5.
                                    logConfig += options[checkedItemPositions.keyAt(i)].getValue();
                                }
                            }
                        }

                        FileLogger.getInstance().setLogLevelMask(logConfig);
                    }
                });

                sd.setView(listView);
                sd.show();
            }
        }));

        itemList.add(new DevOptionItem(R.string.dev_option_send_mopho_trip_data, new Runnable() {
            @Override
            public void run() {
                // Sends the recorded trip data from the current activity to a fixed debug
                // recipient.
                MophoFacade.getInstance(BaseApplication.getAppContext())
                        .sendTripData(AppNavigator.getInstance().getCurrentActivity(), "application_debug@fleet.example");
            }
        }));

        itemList.add(new DevOptionItem(R.string.dev_option_reset_data, new Runnable() {
            @Override
            public void run() {
                UserManager.resetUserData(true);
                AppNavigator.getInstance().clearBackStack();
                // Clear all back stacks and take to login screen.
                AppNavigator.getInstance().showFragment(new LoginFragment());
            }
        }));

        listView.setAdapter(adapter = new DevOptionsAdapter(itemList));

        return v;
    }

    @Override
    public void onItemClick(AdapterView parent, final View view, final int position, long id) {
        // Every entry built in onCreateView has an action; the null check only matters for an item
        // built with null.
        Runnable action = adapter.getItem(position).getAction();
        if (action != null) {
            // runOnUiThread runs the action at once when already on the UI thread, before this
            // method returns; otherwise it posts the action.
            AppNavigator.getInstance().getCurrentActivity().runOnUiThread(action);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Only 1112, the code sendLogs passes to PermissionUtils, is handled; any other code is
        // ignored.
        switch (requestCode) {
            // Storage permission request made by sendLogs()
            case 1112:
                // Empty arrays arrive when the permission request was interrupted; nothing is
                // retried then.
                if (permissions.length == 0 || grantResults.length == 0) {
                    return;
                }

                // Both storage permissions must be granted; a single denial leaves the upload
                // unstarted.
                boolean allPermissionsGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }

                if (allPermissionsGranted) {
                    // Re-enters sendLogs, which checks the permissions again before it uploads.
                    sendLogs();
                }
                break;

        }
    }

    /**
     * Method for sending log files
     */
    private void sendLogs() {
        // From Android 10 (Q) on, no storage permission is checked and the upload starts directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Passes this fragment and code 1112, the same code onRequestPermissionsResult waits
            // for; when this returns false the method stops without uploading.
            if (!PermissionUtils
                    .checkOrRequestPermissions(DevOptionsFragment.this,
                            1112,
                            R.string.permission_storage_explain, R.string.permission_storage_blocked,
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                FileLogger.warn("DevOptions", "Storage permission is missing.");
                return;
            }
        }

        LogUploadService.startUpload(BaseApplication.getAppContext(), null, true);
    }

    /**
     * Adapter over the fixed list built in onCreateView; each item id is simply its position.
     */
    private class DevOptionsAdapter extends BaseAdapter {

        private final ArrayList<DevOptionItem> items;

        DevOptionsAdapter(ArrayList<DevOptionItem> items) {
            this.items = items;
        }

        @Override
        public DevOptionItem getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows may be recycled, so the text is rewritten on every call; a reused row never
            // keeps an older label.
            if (convertView == null) {

                convertView = LayoutInflater.from(DevOptionsFragment.this.getActivity())
                        .inflate(R.layout.dev_options_list_item, parent, false);
            }
            int num = position + 1;
            StringBuilder optionText = new StringBuilder();
            // Single-digit numbers get a leading space so labels line up with two-digit ones:
            // position 0 gives " 1.  label" and position 9 gives "10.  label".
            if (num < 10) {
                optionText.append(" ");
            }

            optionText.append(num).append(".  ").append(getItem(position).getLabel());
            TextView tv = convertView.findViewById(R.id.dev_option_item_text);
            tv.setText(optionText);

            return convertView;
        }
    }

    /**
     * Pairs a label with its action; the label is read from its string resource once, when the
     * item is built, through the application context.
     */
    private static class DevOptionItem {

        private final String title;
        private final Runnable action;

        DevOptionItem(int titleResId, Runnable action) {
            this.title = BaseApplication.getAppContext().getString(titleResId);
            this.action = action;
        }

        public Runnable getAction() {
            return action;
        }

        String getLabel() {
            return title;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each total is the byte count TrafficStats reports for this app's uid plus a count stored
        // in preferences, which is 0 when nothing is stored.
        receivedDataView.setText(formatDataSize(
                TrafficStats.getUidRxBytes(android.os.Process.myUid()) + AppPreferences.getInstance().getLong(
                        "APP_DATA_BYTES_RECEIVED", 0L)));
        sentDataView.setText(formatDataSize(
                TrafficStats.getUidTxBytes(android.os.Process.myUid()) + AppPreferences.getInstance().getLong(
                        "APP_DATA_BYTES_UPLOADED", 0L)));
        // Hidden on every resume, whatever the layout set.
        videoContainer.setVisibility(View.GONE);
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.dev_option_title);
    }
}
