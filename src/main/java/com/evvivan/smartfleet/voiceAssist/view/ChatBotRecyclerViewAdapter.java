/*
 * Renders a chat-bot conversation in a RecyclerView, turning each BotMessage into one of seven
 * cell kinds chosen by its view type: plain text, score wheel, subscore list, event pie chart,
 * static map, contact card and leaderboard. getItemViewType reads the type from the message.
 * onCreateViewHolder inflates the matching layout and sizes it from the list width.
 * onBindViewHolder hands off to bindMessage, which fills the shared date and text views and then
 * the type-specific content, often parsed from the message's data item. setAlignment puts only
 * plain text cells from the user on the right, and taps on most cells open a related screen
 * through AppNavigator.
 */
package com.evvivan.smartfleet.voiceAssist.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;
import app.BaseApplication;

import app.chat.bot.BotMessage;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.dbobjects.ScoreTrend;
import com.evvivan.smartfleet.ui.fragments.score.driver.CompareFragment;
import com.evvivan.smartfleet.ui.fragments.score.driver.ScoreFragment;
import com.evvivan.smartfleet.ui.fragments.score.driver.ScoreTrendsFragment;
import com.evvivan.smartfleet.ui.fragments.score.driver.SubscoreAdapter;
import com.evvivan.smartfleet.ui.fragments.settings.ContactUsFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.wherezat.WherezatFragment;
import com.evvivan.smartfleet.ui.widget.ListViewFullyExpanded;
import com.evvivan.smartfleet.ui.widget.ProgressWheel;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFamily;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import app.score.compare.CompareListAdapter;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Uses the raw RecyclerView.Adapter type, so onBindViewHolder receives a plain ViewHolder and
 * casts it to BaseViewHolder; every holder built in onCreateViewHolder extends that base.
 */
public class ChatBotRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference from the constructor, so addMessage and clearMessages change the caller's
     * list. Every element must be a BotMessage, since getItemViewType and bindMessage cast without
     * checking. A null list makes getItemCount report 0 and clearMessages do nothing.
     */
    private final List messages;

    /**
     * Default cell for any view type without a dedicated layout; the maxWidth it receives has
     * already had the cell padding subtracted in onCreateViewHolder.
     */
    public class MessageViewHolder extends BaseViewHolder {

        MessageViewHolder(View view, int maxWidth) {
            super(view);
            messageText.setMaxWidth(maxWidth);
        }
    }

    /**
     * Cell for view type 6: a message, a tappable contact-us label and an optional phone line, all
     * capped at the same padded width.
     */
    public class ContactViewHolder extends BaseViewHolder {

        TextView contactUsLabel;
        TextView phoneNumberLabel;

        ContactViewHolder(View view, int maxWidth) {
            super(view);

            contactUsLabel = (TextView) view.findViewById(R.id.write_to_evvivan);
            phoneNumberLabel = (TextView) view.findViewById(R.id.phone_number);

            messageText.setMaxWidth(maxWidth);
            contactUsLabel.setMaxWidth(maxWidth);
            phoneNumberLabel.setMaxWidth(maxWidth);

        }

    }

    /**
     * Cell for view type 2: the score shown as a progress wheel inside a square card whose side is
     * maxWidth, e.g. 600 px wide and 600 px high. A tap anywhere on the item opens ScoreFragment.
     */
    public class ScoreViewHolder extends BaseViewHolder implements View.OnClickListener {

        ProgressWheel progressWheel;

        ScoreViewHolder(View view, int maxWidth) {
            super(view);

            progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);

            ViewGroup.LayoutParams params = contentWithBackground.getLayoutParams();
            params.width = maxWidth;
            params.height = maxWidth;
            contentWithBackground.setLayoutParams(params);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            AppNavigator.getInstance().showFragment(new ScoreFragment());
        }
    }

    /**
     * Cell for view type 3: a nested vertical list of subscores. Only the card width is fixed, so
     * its height follows the rows; the list's adapter is replaced on every bind.
     */
    public class ScoreDetailsViewHolder extends BaseViewHolder implements View.OnClickListener {

        RecyclerView subscoreList;

        ScoreDetailsViewHolder(View view, int maxWidth) {
            super(view);

            subscoreList = (RecyclerView)view.findViewById(R.id.subscore_recycler_view);
            subscoreList.setLayoutManager(new LinearLayoutManager(AppNavigator.getInstance().getContext()));

            ViewGroup.LayoutParams params = contentWithBackground.getLayoutParams();
            params.width = maxWidth;
            contentWithBackground.setLayoutParams(params);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            AppNavigator.getInstance().showFragment(new ScoreFragment());
        }
    }

    /**
     * Cell for view type 4: a pie of driving events or an empty-state label in its place. The card
     * is 1.2 times as tall as it is wide, e.g. maxWidth 600 gives 600 x 720 px.
     */
    public class ScoreTrendsViewHolder extends BaseViewHolder implements View.OnClickListener {

        private final PieChart pieChart;
        private final TextView emptyLabel;

        ScoreTrendsViewHolder(View view, int maxWidth) {
            super(view);

            pieChart = view.findViewById(R.id.chatbot_trends_events_pie);
            emptyLabel = view.findViewById(R.id.chatbot_trends_events_pie_empty_label);

            ViewGroup.LayoutParams params = contentWithBackground.getLayoutParams();
            params.width = maxWidth;
            params.height = (int) ((double) maxWidth * 1.2);
            contentWithBackground.setLayoutParams(params);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            AppNavigator.getInstance().showFragment(new ScoreTrendsFragment());
        }
    }

    /**
     * Cell for view type 5: a static map image of a coordinate pair taken from the message's data
     * item.
     */
    public class LocationViewHolder extends BaseViewHolder {

        /**
         * Card width saved at creation; bindMessage uses it as the requested map width in pixels
         * and derives the height from it.
         */
        int mapWidth;

        ImageView mapImage;

        TextView locationText;

        ContentLoadingProgressBar progressBar;

        LocationViewHolder(View view, int maxWidth) {
            super(view);

            mapWidth = maxWidth;
            mapImage = (ImageView)view.findViewById(R.id.chatbot_location_image);
            locationText = (TextView)view.findViewById(R.id.chatbot_location_text);
            progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.chatbot_location_progress);

            ViewGroup.LayoutParams params = contentWithBackground.getLayoutParams();
            params.width = maxWidth;
            contentWithBackground.setLayoutParams(params);
        }

    }

    /**
     * Cell for view type 7: a fully expanded list of scores parsed from the message.
     */
    public class LeaderboardViewHolder extends BaseViewHolder {

        ListViewFullyExpanded leaderboardList;

        LeaderboardViewHolder(View view, int maxWidth) {
            super(view);

            leaderboardList = (ListViewFullyExpanded)view.findViewById(R.id.chatbot_leaderboard_expanded_list);

            ViewGroup.LayoutParams params = contentWithBackground.getLayoutParams();
            params.width = maxWidth;
            contentWithBackground.setLayoutParams(params);

            // A row tap and a tap on the card both open CompareFragment; which row was tapped is
            // not used.
            leaderboardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView,
                                        View view, int pos, long id) {
                    AppNavigator.getInstance().showFragment(new CompareFragment());
                }
            });

            contentWithBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppNavigator.getInstance().showFragment(new CompareFragment());
                }
            });
        }
    }

    /**
     * Views every cell layout shares. Each layout inflated in onCreateViewHolder must contain
     * these four ids, because bindMessage writes the date and message text on every holder and
     * setAlignment changes the layout params of three of them.
     */
    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        /**
         * setAlignment casts its layout params to RelativeLayout.LayoutParams, so in each layout
         * this view's parent must be a RelativeLayout.
         */
        protected final LinearLayout contentLayout;

        /**
         * Subclasses fix this card's size; for text cells setAlignment also swaps its background
         * and casts its params to LinearLayout.LayoutParams.
         */
        protected final LinearLayout contentWithBackground;

        /**
         * Its layout params are cast to LinearLayout.LayoutParams in setAlignment, so its parent
         * must be a LinearLayout; the same holds for dateTimeInfo.
         */
        protected final TextView messageText;

        protected final TextView dateTimeInfo;

        BaseViewHolder(View itemView) {
            super(itemView);

            contentLayout = (LinearLayout) itemView.findViewById(R.id.content);

            contentWithBackground = (LinearLayout) itemView.findViewById(R.id.contentWithBackground);

            dateTimeInfo = (TextView) itemView.findViewById(R.id.txtDateTimeInfo);

            messageText = (TextView) itemView.findViewById(R.id.txtMessage);
        }
    }

    /**
     * Stores the list as given; a null list is tolerated by getItemCount and clearMessages.
     */
    ChatBotRecyclerViewAdapter(List messages) {
        this.messages = messages;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();

        int minWidth = context.getResources().getDimensionPixelSize(R.dimen.chat_bot_min_cell_size);
        // Cell padding is subtracted from the width only for text and contact cells, whose caps
        // apply to text views rather than to the card.
        int cellPadding = context.getResources().getDimensionPixelSize(R.dimen.chat_bot_cell_padding);
        // cells take 60% of the list width, but never less than the minimum cell size
        int maxWidth = (int) (parent.getWidth()*0.6);
        // For example a 1000 px wide list gives 600 px. Before the parent is laid out its width is
        // 0, so the minimum cell size is used instead.
        if (maxWidth < minWidth) {
            maxWidth = minWidth;
        }

        BaseViewHolder baseViewHolder;

        // The cases match the numbers returned by BotMessage.getViewType; any value outside 2 to 7
        // falls to the plain text cell.
        switch (viewType) {

            case 2:
                baseViewHolder = new ScoreViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_bot_list_item_score_view, parent, false), maxWidth);
                break;

            case 3:
                baseViewHolder = new ScoreDetailsViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_bot_list_item_score_details_view, parent, false), maxWidth);
                break;

            case 4:
                baseViewHolder = new ScoreTrendsViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_bot_list_item_score_trends_view, parent, false), maxWidth);
                break;

            case 5:
                baseViewHolder = new LocationViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_bot_list_item_location_view, parent, false), maxWidth);
                break;

            case 6:
                baseViewHolder = new ContactViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_bot_list_item_contact_us, parent, false), maxWidth - cellPadding);
                break;

            case 7:
                baseViewHolder = new LeaderboardViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_bot_list_item_leaderboard_view, parent, false), maxWidth);
                break;

            default:
                baseViewHolder = new MessageViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_bot_list_item_text, parent, false), maxWidth - cellPadding);
                break;
        }

        return baseViewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Casts without a check; the returned number picks the holder class in onCreateViewHolder.
        BotMessage message = (BotMessage) messages.get(position);

        return message.getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, which only builds BaseViewHolder subclasses,
        // so this cast holds.
        bindMessage((BaseViewHolder) holder, position);
    }

    /**
     * Appends to the shared list without calling any notify method, so the RecyclerView shows the
     * new row only after one is called.
     */
    public void addMessage(BotMessage message) {
        messages.add(message);
    }

    /**
     * Empties the caller's list in place; like addMessage, it signals no change to the
     * RecyclerView.
     */
    public void clearMessages() {
        if (messages != null) {
            messages.clear();
        }
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    /**
     * Fills the holder for one position: first the date and message text common to all cells, then
     * a branch picked by the holder's runtime class. The score, subscore, trend, location and
     * leaderboard branches each read message.getDataItem() and expect their own format: a number,
     * a JSON array, or a comma-separated coordinate pair.
     */
    public void bindMessage(BaseViewHolder holder, int position) {

        BotMessage message = (BotMessage) messages.get(position);

        // Formats the epoch millis in Joda's default time zone with US month names, e.g. Mar-05
        // 14:30.
        holder.dateTimeInfo.setText(new DateTime(message.getDatetimeMillis()).toString("MMM-dd HH:mm", Locale.US));
        holder.messageText.setText(message.getMessage());

        if (holder instanceof MessageViewHolder) {
            // Only the exact string "true" marks a user message and right-aligns it; any other
            // value aligns left.
            setAlignment(holder, message.getIsMe().equals("true"));

        } else if (holder instanceof ScoreViewHolder) {

            ScoreViewHolder scoreViewHolder = (ScoreViewHolder)holder;

            // The data item is parsed as a decimal and truncated toward zero, e.g. "87.9" becomes
            // 87; a non-numeric string makes parseDouble throw NumberFormatException.
            int score = (int) Double.parseDouble(message.getDataItem());

            setAlignment(holder, false);

            scoreViewHolder.progressWheel.setProgress(score);

        } else if (holder instanceof ScoreDetailsViewHolder) {

            ScoreDetailsViewHolder scoreDetailsViewHolder = (ScoreDetailsViewHolder)holder;

            setAlignment(holder, false);

            // A new adapter is built on each bind with animation turned off; taps on its rows open
            // ScoreFragment, the same screen as a tap on the cell.
            SubscoreAdapter subscoreAdapter = new SubscoreAdapter(null,  new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    AppNavigator.getInstance().showFragment(new ScoreFragment());
                }
            });
            subscoreAdapter.setAnimate(false);
            scoreDetailsViewHolder.subscoreList.setAdapter(subscoreAdapter);

            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<SubscoreAdapter.Subscore>>(){}.getType();
            // The data item must be a JSON array of subscore objects; getAsJsonArray throws
            // IllegalStateException for any other JSON shape.
            ArrayList<SubscoreAdapter.Subscore> subscores = gson.fromJson(JsonParser.parseString(message.getDataItem()).getAsJsonArray(), listType);

            subscoreAdapter.setItems(subscores);

        } else if (holder instanceof ScoreTrendsViewHolder) {

            ScoreTrendsViewHolder scoreTrendsViewHolder = (ScoreTrendsViewHolder) holder;
            setAlignment(holder, false);

            // Create the Pie for the chart
            Gson gson = new Gson();

            Type listType = new TypeToken<ArrayList<ScoreTrend>>(){}.getType();

            // Same rule as the subscores: the data item must be a JSON array, here of ScoreTrend
            // objects.
            ArrayList<ScoreTrend> trendList = gson.fromJson(JsonParser.parseString(message.getDataItem()).getAsJsonArray(), listType);


            // Color order must match the slice order built below: braking, speeding, then each
            // optional category whose setting is on, so each slice lines up with its own color.
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.trends_pie_braking));
            colors.add(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.trends_pie_speeding));

            // The same three setting keys decide below whether a category counts toward drawing
            // the pie and whether it gets a slice.
            if (AppSettings.getInstance().getBoolean("enable.acceleration.weightage", false)) {
                colors.add(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.trends_pie_acceleration));
            }

            if (AppSettings.getInstance().getBoolean("enable.distracted.driving.weightage", false)) {
                colors.add(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.trends_pie_distraction));
            }

            if (AppSettings.getInstance().getBoolean("enable.cornering.weightage", false)) {
                colors.add(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.trends_pie_cornering));
            }

            // Now build pie chart

            Description description = new Description();
            // An empty description text keeps the chart from drawing a description label.
            description.setText("");
            scoreTrendsViewHolder.pieChart.setDescription(description);
            scoreTrendsViewHolder.pieChart.setDrawEntryLabels(false);
            // PAINT_INFO styles the chart's info text, which the chart draws when it has no data.
            Paint paint = scoreTrendsViewHolder.pieChart.getPaint(Chart.PAINT_INFO);
            paint.setColor(Color.BLACK);
            paint.setTypeface(FontLoader.getTypeface(FontFamily.PROXIMANOVA.getName()));

            // An empty or null trend list clears the chart and hides the empty label.
            if (trendList != null && !trendList.isEmpty()) {
                // There is some data, so gather it together (maybe multiple days). On this we only gather the
                // various events
                PieData pieData = null;
                // Both ends of the range use the user's date format preference, falling back to
                // dd-MMM-yyyy, printed in UTC with US month names.
                String format = AppPreferences.getInstance().getString("SETTINGS_DATE_FORMAT", "dd-MMM-yyyy");
                // The last list element is taken as the oldest day and so gives the start of the
                // range; the first element, the newest day, gives the end.
                String trendBeginString = new DateTime(trendList.get(trendList.size() - 1).date, DateTimeZone.UTC).toString(format, Locale.US);
                String trendEndString = new DateTime(trendList.get(0).date, DateTimeZone.UTC).toString(format, Locale.US);


                // prepareNewDay is true only before the first pass and after the final index, so
                // every day in the list is summed into one set of totals and one pie.
                boolean prepareNewDay = true;
                ArrayList<PieEntry> pieEntries = null;
                int totalBrakes = 0, totalSpeeding = 0, totalAccel = 0, totalDistracted = 0, totalCornering = 0;

                // The trends list should be in sorted order from newest to oldest
                for (int i = trendList.size() - 1; i >= 0; i--) {

                    // Totals are reset only here, so counts accumulate across all days until i
                    // reaches 0.
                    if (prepareNewDay) {
                        pieEntries = new ArrayList<>();

                        prepareNewDay = false;
                        totalBrakes = totalSpeeding = totalAccel = totalDistracted = totalCornering = 0;
                    }

                    ScoreTrend trend = trendList.get(i);

                    // Null counts add nothing. Example: two days with braking 2 and 3 and speeding
                    // 0 and 1 give totalBrakes 5 and totalSpeeding 1.
                    totalBrakes += trend.brakingCount == null ? 0 : trend.brakingCount;
                    totalSpeeding += trend.speedingCount == null ? 0 : trend.speedingCount;
                    totalAccel += trend.hardAccelerationCount == null ? 0 : trend.hardAccelerationCount;
                    totalDistracted += trend.distractedDrivingCount == null ? 0 : trend.distractedDrivingCount;
                    totalCornering += trend.corneringCount == null ? 0 : trend.corneringCount;

                    // Only the final pass, at index 0, builds the pie; earlier passes just
                    // accumulate.
                    if (i == 0) {
                        // End of days, so do we build the PieData
                        if (totalBrakes > 0 || totalSpeeding > 0
                                || (totalAccel > 0 && AppSettings.getInstance().getBoolean("enable.acceleration.weightage", false))
                                || (totalDistracted > 0 && AppSettings.getInstance().getBoolean("enable.distracted.driving.weightage", false))
                                || (totalCornering > 0 && AppSettings.getInstance().getBoolean("enable.cornering.weightage", false))) {
                            // A pie is built when there is any braking or speeding event, or when
                            // an optional category has events and its setting is on; counts of
                            // disabled categories are ignored. Inside, braking and speeding slices
                            // are added even at 0, and each enabled category adds one slice in the
                            // same order as colors.
                            pieEntries.add(new PieEntry(totalBrakes, BaseApplication.getAppContext().getString(R.string.score_subscore_break)));
                            pieEntries.add(new PieEntry(totalSpeeding, BaseApplication.getAppContext().getString(R.string.score_subscore_speeding)));

                            if (AppSettings
                                    .getInstance()
                                    .getBoolean("enable.acceleration.weightage", false)) {
                                pieEntries.add(new PieEntry(totalAccel, BaseApplication.getAppContext().getString(R.string.score_subscore_accel)));
                            }

                            if (AppSettings
                                    .getInstance()
                                    .getBoolean("enable.distracted.driving.weightage", false)) {
                                pieEntries.add(new PieEntry(totalDistracted, BaseApplication.getAppContext().getString(R.string.score_subscore_distracted)));
                            }

                            if (AppSettings
                                    .getInstance()
                                    .getBoolean("enable.cornering.weightage", false)) {
                                pieEntries.add(new PieEntry(totalCornering, BaseApplication.getAppContext().getString(R.string.score_subscore_cornering)));
                            }

                            PieDataSet pieDataSet = new PieDataSet(pieEntries, "");

                            // A 3-unit gap separates slices, and a selection shift of 0 keeps a
                            // highlighted slice from moving out of the pie.
                            pieDataSet.setSliceSpace(3f);
                            pieDataSet.setSelectionShift(0);
                            pieDataSet.setColors(colors);
                            pieDataSet.setValueTextSize(13f);
                            pieDataSet.setValueTextColor(Color.WHITE);
                            pieDataSet.setValueTypeface(FontLoader.getTypeface(FontFamily.PROXIMANOVA_SEMI_BOLD.getName()));
                            pieDataSet.setValueFormatter(new ValueFormatter() {
                                @Override
                                public String getFormattedValue(float value) {

                                    // Zero-valued slices show no number; others print as whole
                                    // numbers with no decimals, e.g. 5.0 shows as 5.
                                    if (value == 0) {
                                        return "";
                                    }

                                    DecimalFormat mFormat = new DecimalFormat("######");
                                    return mFormat.format(value);
                                }

                            });

                            pieData = new PieData(pieDataSet);
                        }

                        prepareNewDay = true;
                    }

                    // These display steps are inside the loop and run on every pass. pieData stays
                    // null until index 0 is handled, so the last pass sets the chart's final
                    // state. highlightValue(null, true) clears any highlight left on this recycled
                    // chart.
                    scoreTrendsViewHolder.pieChart.highlightValue(null, true);

                    // Set the center text to be the date range
                    if (trendBeginString != null && trendEndString != null) {
                        // The center text reads the start date, " to ", then the end date, both in
                        // the format chosen above.
                        scoreTrendsViewHolder.pieChart.setCenterText(trendBeginString + " to " + trendEndString);
                    }

                    if (pieData != null) {
                        // We do have pie data, so set the pie data and show the chart
                        scoreTrendsViewHolder.pieChart.setTouchEnabled(true);
                        // The listener returns true for every event, so the chart's own touch
                        // handling never receives them; lifting the finger opens
                        // ScoreTrendsFragment.
                        scoreTrendsViewHolder.pieChart.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    AppNavigator.getInstance().showFragment(new ScoreTrendsFragment());
                                }
                                return true;
                            }
                        });

                        scoreTrendsViewHolder.pieChart.setData(pieData);
                        scoreTrendsViewHolder.pieChart.setVisibility(View.VISIBLE);
                        scoreTrendsViewHolder.emptyLabel.setVisibility(View.GONE);
                    } else {
                        // The pie has no events, so show the empty text
                        scoreTrendsViewHolder.pieChart.setTouchEnabled(false);
                        // With trend days but no countable events, the chart is cleared and hidden
                        // and the label names the period instead.
                        scoreTrendsViewHolder.pieChart.clear();
                        scoreTrendsViewHolder.pieChart.setVisibility(View.GONE);
                        scoreTrendsViewHolder.emptyLabel.setVisibility(View.VISIBLE);
                        // Equal start and end strings mean a single day, which gets its own
                        // wording; otherwise the label names both ends.
                        if (trendEndString.equals(trendBeginString)) {
                            scoreTrendsViewHolder.emptyLabel.setText(String.format(BaseApplication.getAppContext().getString(R.string.score_trends_events_empty_day), trendBeginString));
                        } else {
                            scoreTrendsViewHolder.emptyLabel.setText(String.format(BaseApplication.getAppContext().getString(R.string.score_trends_events_empty_day_range),
                                    trendBeginString, trendEndString));
                        }
                    }
                }
            } else {
                scoreTrendsViewHolder.pieChart.setTouchEnabled(false);
                scoreTrendsViewHolder.pieChart.clear();
                // Blank center text removes any date range left from an earlier binding of this
                // recycled holder.
                scoreTrendsViewHolder.pieChart.setCenterText("");
                scoreTrendsViewHolder.pieChart.setVisibility(View.VISIBLE);
                scoreTrendsViewHolder.emptyLabel.setVisibility(View.GONE);
            }

        } else if (holder instanceof LocationViewHolder) {

            LocationViewHolder locationViewHolder = (LocationViewHolder)holder;

            setAlignment(holder, false);

            // With a null data item the location views are left as they were.
            if (message.getDataItem() != null) {

                // Expects two comma-separated coordinates; both parts are trimmed and used for the
                // map center and for the red marker. A string with no comma throws
                // ArrayIndexOutOfBoundsException at locstr[1].
                String[] locstr = message.getDataItem().split(",");
                locationViewHolder.locationText.setLinksClickable(false);

                // The map image, the location text and the whole content area each open
                // WherezatFragment.
                locationViewHolder.mapImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppNavigator.getInstance().showFragment(new WherezatFragment());
                    }
                });

                locationViewHolder.locationText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppNavigator.getInstance().showFragment(new WherezatFragment());
                    }
                });

                locationViewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppNavigator.getInstance().showFragment(new WherezatFragment());
                    }

                });

                // The map height is the width divided by the golden ratio, about 1.618, rounded: a
                // 600 px width gives 371 px.
                final double PHI = (Math.sqrt(5) + 1) / 2;

                int mapWidth = locationViewHolder.mapWidth;
                int mapHeight = (int)Math.round(mapWidth/PHI);

                FileLogger.debug("ChatBotRecyclerViewAdapter", "onBindView LocationHolder mapWidth " + mapWidth + " , mapHeight " + mapHeight);

                // Google Static Maps request at zoom 16 and scale 2; %7C is the URL-encoded "|"
                // separating the marker style from its position, and the key comes from
                // AppUtils.getApiKey.
                String imageUrl = "https://maps.googleapis.com/maps/api/staticmap?zoom=16&maptype=roadmap&scale=2&center=" + locstr[0].trim() + "," + locstr[1].trim() + "&markers=color:red%7C" + locstr[0].trim() + "," + locstr[1].trim() + "&size="+mapWidth + "x" + mapHeight + "&key=" + AppUtils.getApiKey("com.google.android.geo.API_KEY");

                // The URL is stored in the text view, but that view is hidden together with the
                // progress bar, leaving only the map image visible.
                locationViewHolder.locationText.setText(imageUrl);
                locationViewHolder.locationText.setVisibility(View.GONE);
                locationViewHolder.progressBar.setVisibility(View.GONE);

                locationViewHolder.mapImage.setVisibility(View.VISIBLE);

                // Loads the URL into the map image, passing the trips_no_map drawable as the last
                // argument.
                ImageUtils.loadImageSimple(AppNavigator.getInstance().getContext(), imageUrl, locationViewHolder.mapImage, ContextCompat.getDrawable(AppNavigator.getInstance().getContext(), R.drawable.trips_no_map));
            }

        } else if (holder instanceof ContactViewHolder) {
            ContactViewHolder contactViewHolder = (ContactViewHolder)holder;
            setAlignment(holder, false);

            // The data item holds the phone number shown on the contact card.
            String phoneNumber = message.getDataItem();

            contactViewHolder.contactUsLabel.setText(BaseApplication.getAppContext().getString(R.string.profile_misc_contact_us));
            contactViewHolder.contactUsLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppNavigator.getInstance().showFragment(new ContactUsFragment());
                }

            });

            // A null or empty number hides the phone line; otherwise the number fills the
            // chatbot_contact_us_call format string.
            if (TextUtils.isEmpty(phoneNumber)) {
                contactViewHolder.phoneNumberLabel.setVisibility(View.GONE);
            } else {
                contactViewHolder.phoneNumberLabel.setVisibility(View.VISIBLE);
                contactViewHolder.phoneNumberLabel.setText(String.format(BaseApplication.getAppContext().getString(R.string.chatbot_contact_us_call), phoneNumber));
            }
        }  else if (holder instanceof LeaderboardViewHolder) {

            LeaderboardViewHolder leaderboardViewHolder = (LeaderboardViewHolder)holder;

            setAlignment(holder, false);

            // A new CompareListAdapter is built on each bind and filled with the Score objects
            // parsed from the data item, which must be a JSON array.
            CompareListAdapter compareAdapter = new CompareListAdapter();

            leaderboardViewHolder.messageText.setText(message.getMessage());
            leaderboardViewHolder.leaderboardList.setAdapter(compareAdapter);

            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<Score>>(){}.getType();
            ArrayList<Score> scores = gson.fromJson(JsonParser.parseString(message.getDataItem()).getAsJsonArray(), listType);

            compareAdapter.setItems(scores);

        }
    }

    /**
     * Places a cell: isMe true moves the bubble, text and date to the right with the outgoing
     * background, false moves them left. Passing true for a holder that is not a MessageViewHolder
     * throws ClassCastException; bindMessage passes false for every other cell type.
     */
    private void setAlignment(BaseViewHolder holder, boolean isMe) {
        if (isMe) {

            MessageViewHolder messageViewHolder = (MessageViewHolder)holder;

            // Message Layout
            messageViewHolder.contentWithBackground.setBackgroundResource(R.drawable.chatbot_out_msg_bg);
            LinearLayout.LayoutParams layoutParameters = (LinearLayout.LayoutParams) messageViewHolder.contentWithBackground
                    .getLayoutParams();
            layoutParameters.gravity = Gravity.RIGHT;
            messageViewHolder.contentWithBackground.setLayoutParams(layoutParameters);

            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) messageViewHolder.contentLayout.getLayoutParams();
            // Passing 0 removes ALIGN_PARENT_LEFT before ALIGN_PARENT_RIGHT is added; holders are
            // recycled, so these params may still carry the rule set by an earlier bind.
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            messageViewHolder.contentLayout.setLayoutParams(relativeLayoutParams);

            // For text
            LinearLayout.LayoutParams txtLayoutParams = (LinearLayout.LayoutParams) messageViewHolder.messageText.getLayoutParams();
            txtLayoutParams.gravity = Gravity.RIGHT;
            messageViewHolder.messageText.setLayoutParams(txtLayoutParams);

            // for date info
            LinearLayout.LayoutParams dateInfoLayoutParams = (LinearLayout.LayoutParams) messageViewHolder.dateTimeInfo.getLayoutParams();
            dateInfoLayoutParams.gravity = Gravity.RIGHT;
            messageViewHolder.dateTimeInfo.setLayoutParams(dateInfoLayoutParams);

        } else {

            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();
            // Mirror of the right-aligned case: the right rule is removed first so a recycled text
            // holder that showed a user message does not keep both rules.
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.contentLayout.setLayoutParams(relativeLayoutParams);

            // For text
            LinearLayout.LayoutParams txtLayoutParams = (LinearLayout.LayoutParams) holder.messageText.getLayoutParams();
            txtLayoutParams.gravity = Gravity.LEFT;
            holder.messageText.setLayoutParams(txtLayoutParams);

            // for date info
            LinearLayout.LayoutParams dateInfoLayoutParams = (LinearLayout.LayoutParams) holder.dateTimeInfo.getLayoutParams();
            dateInfoLayoutParams.gravity = Gravity.LEFT;
            holder.dateTimeInfo.setLayoutParams(dateInfoLayoutParams);

            // Only text cells get the incoming background and left gravity on the card; other cell
            // types keep the card their layout defines.
            if (holder instanceof MessageViewHolder) {
                MessageViewHolder messageViewHolder = (MessageViewHolder)holder;
                // Message Layout
                messageViewHolder.contentWithBackground.setBackgroundResource(R.drawable.chatbot_in_msg_bg);
                LinearLayout.LayoutParams layoutParameters = (LinearLayout.LayoutParams) messageViewHolder.contentWithBackground
                        .getLayoutParams();
                layoutParameters.gravity = Gravity.LEFT;
                messageViewHolder.contentWithBackground.setLayoutParams(layoutParameters);
            }

        }


    }
}
