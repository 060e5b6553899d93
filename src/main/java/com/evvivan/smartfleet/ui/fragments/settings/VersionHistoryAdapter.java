/*
 * Feeds the release-notes list with one item per version. Each item shows the version name, its
 * date and a table with one dotted row per note. The three lists are parallel and indexed by
 * position. The count comes from the details list, so the names and dates lists must have at least
 * as many entries. Each note is HTML that is turned into styled text, linkified with its own
 * anchors kept, and made tappable.
 */
package com.evvivan.smartfleet.ui.fragments.settings;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.FontFace;

import java.util.List;

public class VersionHistoryAdapter extends BaseAdapter {

    /**
     * Each element is itself a List of HTML note strings for one version.
     */
    private final List versionDetails;
    private final List versionNames;
    private final List versionDates;

    VersionHistoryAdapter(List details, List names, List dates) {
        versionDetails = details;
        versionNames = names;
        versionDates = dates;
    }

    @Override
    public List getItem(int position) {
        // Returns that version's whole notes list, not a single note.
        return (List) versionDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return versionDetails.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Item views are recycled, and a reused view still holds the previous version's rows. That
        // is why the table is emptied below before it is refilled.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.version_history_layout, parent, false);
        }

        TableLayout table = (TableLayout) convertView.findViewById(R.id.tablelayout_version);
        table.removeAllViews();
        TextView name = (TextView) convertView.findViewById(R.id.version_name);
        name.setText((CharSequence) versionNames.get(position));

        TextView month = (TextView) convertView.findViewById(R.id.version_month);
        month.setText((CharSequence) versionDates.get(position));

        TableRow.LayoutParams rowlp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT, 1f);

        TableRow.LayoutParams dotslp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        TableRow.LayoutParams detailslp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT, 1f);

        final List details = (List)versionDetails.get(position);

        // Without a current activity the rows cannot be created, so the item shows only its name
        // and date.
        if (AppNavigator.getInstance().getCurrentActivity() == null)
            return convertView;

        for (int i = 0; i < details.size(); i++) {
            TableRow tr = new TableRow(AppNavigator.getInstance().getCurrentActivity());

            // The same padding is used for the gap after the dot and for the row's left and right
            // edges.
            int padding = (int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.version_history_text_padding);

            TextViewWithCustomFont dots = new TextViewWithCustomFont(AppNavigator.getInstance().getCurrentActivity());
            dots.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_light));
            dots.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseApplication.getAppContext().getResources().getDimension(R.dimen.version_history_details_text));
            dots.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA.getName()));
            dots.setPadding(0, 0, padding, 0);
            dots.setLayoutParams(dotslp);
            dots.setGravity(Gravity.LEFT);
            dots.setText(R.string.dot);

            TextViewWithCustomFont descTextView = new TextViewWithCustomFont(AppNavigator.getInstance().getCurrentActivity());
            descTextView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_light));
            descTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BaseApplication.getAppContext().getResources().getDimension(R.dimen.version_history_details_text));
            descTextView.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA.getName()));
            descTextView.setLayoutParams(detailslp);
            descTextView.setGravity(Gravity.CENTER_VERTICAL);
            Spannable note = new SpannableString(Html.fromHtml((String)details.get(i)));

            // Keeps the anchors from the HTML while adding auto-detected links such as web
            // addresses and phone numbers.
            addLinksKeepingSpans(note);
            descTextView.setText(note);
            // LinkMovementMethod makes the link spans respond to taps.
            descTextView.setMovementMethod(LinkMovementMethod.getInstance());

            tr.addView(dots);
            tr.addView(descTextView);
            tr.setPadding(padding, 0, padding, 0);
            tr.setLayoutParams(rowlp);

            table.addView(tr);
        }
        return convertView;
    }

    /**
     * Linkify.addLinks removes any URLSpans already on the text before adding its own, which would
     * drop the anchors from the HTML. So each span's start, end and flags are recorded first, and
     * the same span objects are set back afterwards. A note like "See <a>notes</a>" keeps its link
     * on "notes" even though that word matches no link pattern.
     */
    private static void addLinksKeepingSpans(Spannable text) {
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        int[] starts = new int[spans.length];
        int[] ends = new int[spans.length];
        int[] flags = new int[spans.length];
        for (int k = 0; k < spans.length; k++) {
            starts[k] = text.getSpanStart(spans[k]);
            ends[k] = text.getSpanEnd(spans[k]);
            flags[k] = text.getSpanFlags(spans[k]);
        }
        Linkify.addLinks(text, Linkify.ALL);
        for (int k = 0; k < spans.length; k++) {
            text.setSpan(spans[k], starts[k], ends[k], flags[k]);
        }
    }

}
