/*
 * Renders a list of DTC statuses, one row each. Every row shows the code and a formatted date. The
 * description, priority and severity are optional and hidden when blank or null. Priority and
 * severity ids are mapped through DtcReportImportance and DtcSeverityLevel to a title and a text
 * colour. A "know more" tap opens a web search for the code through an ACTION_VIEW intent.
 */
package appointment;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.SSDtcStatus;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.DtcReportImportance;
import com.evvivan.smartfleet.utility.DtcSeverityLevel;

import app.AppNavigator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class DtcStatusAdapter extends BaseAdapter
{

    private final List<SSDtcStatus> dtcStatuses;

    public DtcStatusAdapter(List<SSDtcStatus> dtcStatuses)
    {
        this.dtcStatuses = dtcStatuses;
    }

    @Override
    public SSDtcStatus getItem(int position)
    {
        return dtcStatuses.get(position);
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty, so the list view shows no rows.
        return dtcStatuses == null ? 0 : dtcStatuses.size();
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Rows are recycled, which is why each optional view below is set to visible or gone
        // explicitly; otherwise a reused row could keep an earlier row's state.
        if (convertView == null)
            convertView = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.ss_dtc_list_item, parent, false);

        final SSDtcStatus status = getItem(position);
        ((TextView) convertView.findViewById(R.id.ss_dtc_code)).setText(status.getCode());
        ((TextView) convertView.findViewById(R.id.ss_dtc_date)).setText(AppUtils.formatTimestamp(status.getDateTime(), false, null));

        // The description view is hidden when blank, not only when null.
        if (AppUtils.isBlankString(status.getDescription()))
        {
            convertView.findViewById(R.id.ss_dtc_desc).setVisibility(View.GONE);
        }
        else
        {
            convertView.findViewById(R.id.ss_dtc_desc).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.ss_dtc_desc)).setText(status.getDescription());
        }
        if (status.getRepairImportance() == null)
        {
            convertView.findViewById(R.id.ss_dtc_priority).setVisibility(View.GONE);
        }
        else
        {
            convertView.findViewById(R.id.ss_dtc_priority).setVisibility(View.VISIBLE);
            // Maps the stored id to a level that supplies both the label and its colour.
            DtcReportImportance reportImportance = DtcReportImportance.fromId(status.getRepairImportance());
            ((TextView) convertView.findViewById(R.id.ss_dtc_priority)).setText(reportImportance.getTitle());
            ((TextView) convertView.findViewById(R.id.ss_dtc_priority)).setTextColor(reportImportance.getTextColor());
        }
        if (status.getSeverityLevel() == null)
        {
            convertView.findViewById(R.id.ss_dtc_difficulty).setVisibility(View.GONE);
        }
        else
        {
            convertView.findViewById(R.id.ss_dtc_difficulty).setVisibility(View.VISIBLE);
            // Same mapping pattern as priority, using the severity id.
            DtcSeverityLevel severityLevel = DtcSeverityLevel.fromId(status.getSeverityLevel());
            ((TextView) convertView.findViewById(R.id.ss_dtc_difficulty)).setText(severityLevel.getTitle());
            ((TextView) convertView.findViewById(R.id.ss_dtc_difficulty)).setTextColor(severityLevel.getTextColor());
        }

        // The listener is replaced on every bind, so a recycled row searches for its current code
        // rather than an earlier one.
        convertView.findViewById(R.id.ss_dtc_know_more).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // The query is "DTC Code " plus the code, URL-encoded; code P0301 gives
                    // q=DTC+Code+P0301, because spaces encode as plus signs.
                    v.getContext()
                     .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                             "http://www.google.com/search?q=" + URLEncoder.encode("DTC Code " + status.getCode(), "UTF-8"))));
                }
                catch (UnsupportedEncodingException ex)
                {
                    // Logs the code and shows a generic error dialog instead of opening the
                    // browser.
                    FileLogger.debug("ScheduleServiceDtcListAdapter", "unsupported encoding for " + status.getCode());
                    AppNavigator.getInstance().showMessageDialog(R.string.error, R.string.unexpected_error_msg);
                }
            }
        });

        return convertView;
    }
}
