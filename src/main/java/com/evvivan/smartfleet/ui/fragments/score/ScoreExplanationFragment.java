/*
 * Builds a swipeable set of score cards that either explain each driving factor or give tips on
 * it, chosen by a LAUNCH_MODE argument read in onCreateView. onCreateView sets the heading and
 * builds an ordered list of card type codes. The list holds the factors that are always shown plus
 * those enabled in AppSettings, and it is handed to ScoreCardPagerAdapter, with a TabLayout linked
 * to the pager as its dot indicator. The adapter reads the shared launchMode field to pick each
 * card's layout, image, text and alignment, and tip descriptions come from string arrays formatted
 * by setBulletedText. The close button sends the user back through AppNavigator.
 */
package com.evvivan.smartfleet.ui.fragments.score;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppSettings;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Shows the factors considered when calculating the score as a pager of cards,
 * either as insights or as tips depending on the launch mode.
 */
public class ScoreExplanationFragment extends FleetBaseFragment
        implements View.OnClickListener
{
    /**
     * Card type codes; as private final ints initialized with literals they are compile-time
     * constants, so the adapter's switch can use them as case labels. Their values only identify a
     * card; the order the cards appear in comes from the list built in onCreateView, not from
     * these numbers.
     */
    private final int typeGeneral = 0;
    private final int typeBraking = 1;
    private final int typeAcceleration = 2;
    private final int typeSpeeding = 3;
    private final int typeIdling = 4;
    private final int typeSeatBelt = 5;
    private final int typeDistracted = 6;
    private final int typeCornering = 7;

    /**
     * Launch mode shared by the fragment and its adapter: 1 selects the insights strings and
     * layout, 2 the tips ones. It defaults to 1 without arguments and must be set before the
     * adapter inflates cards, which is why onCreateView reads it first.
     */
    private int launchMode = 1;

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.score_title);
    }

    @Override
    public boolean isBackStackEnabled()
    {
        return false;
    }

    @Override
    public void initViews()
    {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_score_explanation, container, false);

        if (getArguments() != null) {
            // A missing LAUNCH_MODE key also falls back to 1. A value other than 1 or 2 leaves the
            // heading unchanged here, while the adapter treats every value other than 1 like tips.
            launchMode = getArguments().getInt("LAUNCH_MODE", 1);
        }

        if (launchMode == 1) {
            TextView tv_insights_title = (TextView) rootView.findViewById(R.id.score_exp_title);
            tv_insights_title.setText(Html.fromHtml(getResources().getString(R.string.insights_title)));
        }
        else if (launchMode == 2) {
            TextView tv_insights_title = (TextView) rootView.findViewById(R.id.score_exp_title);
            tv_insights_title.setText(Html.fromHtml(getResources().getString(R.string.tips_title)));
        }

        ViewPager expViewPager = (ViewPager) rootView.findViewById(R.id.score_expn_viewpager);

        // General, braking and speeding always come first, then acceleration and idling unless
        // turned off, then distracted driving, cornering and seat belt only when turned on, since
        // their settings default to false. With every setting at its default the pager shows five
        // cards: general, braking, speeding, acceleration, idling.
        ArrayList<Integer> cards = new ArrayList<>();

        cards.add(typeGeneral);
        cards.add(typeBraking);
        cards.add(typeSpeeding);

        if (AppSettings.getInstance().getBoolean("enable.acceleration.weightage", true)) {
            cards.add(typeAcceleration);
        }

        if (AppSettings.getInstance().getBoolean("enable.idling.weightage", true)) {
            cards.add(typeIdling);
        }

        if (AppSettings.getInstance().getBoolean("enable.distracted.driving.weightage", false)) {
            cards.add(typeDistracted);
        }

        if (AppSettings.getInstance().getBoolean("enable.cornering.weightage", false)) {
            cards.add(typeCornering);
        }

        if (AppSettings.getInstance().getBoolean("enable.seatBelt.weightage", false)) {
            cards.add(typeSeatBelt);
        }
        expViewPager.setAdapter(new ScoreCardPagerAdapter(cards));

        TabLayout tabLayout = rootView.findViewById(R.id.score_expn_dots);
        // Passing true makes the TabLayout rebuild its tabs when the adapter changes; the tabs
        // serve as the page dots.
        tabLayout.setupWithViewPager(expViewPager, true);

        // This fragment is the click listener; onClick handles only this close button.
        rootView.findViewById(R.id.score_exp_close).setOnClickListener(this);
        return rootView;
    }

    @Override
    public String getFragmentName()
    {
        return "ScoreExplanationFragment";
    }

    @Override
    public String getPageName()
    {
        return "Score";
    }

    /**
     * Pages one card per entry of the list it is given; a card's content depends on the entry's
     * type code and on launchMode.
     */
    private class ScoreCardPagerAdapter extends PagerAdapter
    {

        /**
         * Raw list of Integer type codes in display order; a null list gives zero pages.
         */
        private final ArrayList cards;

        private ScoreCardPagerAdapter(final ArrayList cards)
        {
            this.cards = cards;
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position)
        {
            // Insight and tip cards use different layouts, but both must contain the image, title
            // and description views looked up below.
            View expCard;
            if (launchMode == 1) {
                expCard = LayoutInflater.from(getActivity())
                        .inflate(R.layout.score_explanation_card_layout, container, false);
            }
            else {
                expCard = LayoutInflater.from(getActivity())
                        .inflate(R.layout.score_tips_card_layout, container, false);
            }
            ImageView cardImage = expCard.findViewById(R.id.score_exp_card_img);
            TextView cardTitle = expCard.findViewById(R.id.score_exp_card_title);
            TextView cardDesc = expCard.findViewById(R.id.score_exp_card_desc);
            // The scrolling movement method lets a long description scroll inside the card.
            // Insight text is centered and tip text left-aligned for the bullet lists, except the
            // general tip card, which recenters it below.
            cardDesc.setMovementMethod(new ScrollingMovementMethod());
            if (launchMode == 1) {
                cardDesc.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            else {
                cardDesc.setGravity(Gravity.LEFT);
            }

            // The cast unboxes the Integer at this position. A code without a case leaves the card
            // as its layout inflates it.
            switch ((int) cards.get(position)) {
                case typeGeneral:
                    cardImage.setImageResource(R.drawable.ic_score_exp);

                    if (launchMode == 1) {
                        cardTitle.setText(Html.fromHtml(getString(R.string.insights_score_general_title)));
                        cardDesc.setText(Html.fromHtml(getString(R.string.insights_score_general_desc)));
                    }
                    else {
                        cardTitle.setText(Html.fromHtml(getString(R.string.tips_score_general_title)));
                        cardDesc.setText(Html.fromHtml(getString(R.string.tips_score_general_desc)));
                        cardDesc.setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                    break;
                // Acceleration, braking, speeding and cornering use separate images for insights
                // and tips, while idling, seat belt and distracted driving share one image across
                // both modes.
                case typeAcceleration:
                    if (launchMode == 1) {
                        cardImage.setImageResource(R.drawable.ic_insights_acceleration);
                        cardTitle.setText(Html.fromHtml(getString(R.string.insights_score_acceleration_title)));
                        cardDesc.setText(Html.fromHtml(getString(R.string.insights_score_acceleration_desc)));
                    }
                    else {
                        cardImage.setImageResource(R.drawable.ic_tips_acceleration);
                        cardTitle.setText(Html.fromHtml(getString(R.string.tips_score_acceleration_title)));
                        // Tip descriptions are bullet lists built from a string array rather than
                        // a single HTML string.
                        setBulletedText(cardDesc, R.array.tips_score_acceleration_desc_array);
                    }
                    break;
                case typeBraking:
                    if (launchMode == 1) {
                        cardImage.setImageResource(R.drawable.ic_insights_braking);
                        cardTitle.setText(Html.fromHtml(getString(R.string.insights_score_braking_title)));
                        cardDesc.setText(Html.fromHtml(getString(R.string.insights_score_braking_desc)));
                    }
                    else {
                        cardImage.setImageResource(R.drawable.ic_tips_braking);
                        cardTitle.setText(Html.fromHtml(getString(R.string.tips_score_braking_title)));
                        setBulletedText(cardDesc, R.array.tips_score_braking_desc_array);
                    }
                    break;
                case typeSpeeding:
                    if (launchMode == 1) {
                        cardImage.setImageResource(R.drawable.ic_insights_speeding);
                        cardTitle.setText(Html.fromHtml(getString(R.string.insights_score_speeding_title)));
                        cardDesc.setText(Html.fromHtml(getString(R.string.insights_score_speeding_desc)));
                    }
                    else {
                        cardImage.setImageResource(R.drawable.ic_tips_speeding);
                        cardTitle.setText(Html.fromHtml(getString(R.string.tips_score_speeding_title)));
                        setBulletedText(cardDesc, R.array.tips_score_speeding_desc_array);
                    }
                    break;
                case typeCornering:
                    if (launchMode == 1) {
                        cardImage.setImageResource(R.drawable.ic_insights_cornering);
                        cardTitle.setText(Html.fromHtml(getString(R.string.insights_score_cornering_title)));
                        cardDesc.setText(Html.fromHtml(getString(R.string.insights_score_cornering_desc)));
                    }
                    else {
                        cardImage.setImageResource(R.drawable.ic_tips_cornering);
                        cardTitle.setText(Html.fromHtml(getString(R.string.tips_score_cornering_title)));
                        setBulletedText(cardDesc, R.array.tips_score_cornering_desc_array);
                    }
                    break;
                case typeIdling:
                    cardImage.setImageResource(R.drawable.ic_insights_idling);
                    if (launchMode == 1) {
                        cardTitle.setText(Html.fromHtml(getString(R.string.insights_score_idling_title)));
                        cardDesc.setText(Html.fromHtml(getString(R.string.insights_score_idling_desc)));
                    }
                    else {
                        cardTitle.setText(Html.fromHtml(getString(R.string.tips_score_idling_title)));
                        setBulletedText(cardDesc, R.array.tips_score_idling_desc_array);
                    }
                    break;
                case typeSeatBelt:
                    cardImage.setImageResource(R.drawable.ic_insights_belt);
                    if (launchMode == 1) {
                        cardTitle.setText(Html.fromHtml(getString(R.string.insights_score_belt_title)));
                        cardDesc.setText(Html.fromHtml(getString(R.string.insights_score_belt_desc)));
                    }
                    else {
                        cardTitle.setText(Html.fromHtml(getString(R.string.tips_score_belt_title)));
                        setBulletedText(cardDesc, R.array.tips_score_belt_desc_array);
                    }
                    break;
                case typeDistracted:
                    cardImage.setImageResource(R.drawable.ic_insights_distracted);
                    if (launchMode == 1) {
                        cardTitle.setText(Html.fromHtml(getString(R.string.insights_score_distracted_title)));
                        cardDesc.setText(Html.fromHtml(getString(R.string.insights_score_distracted_desc)));
                    }
                    else {
                        cardTitle.setText(Html.fromHtml(getString(R.string.tips_score_distracted_title)));
                        setBulletedText(cardDesc, R.array.tips_score_distracted_desc_array);
                    }
                    break;
                default:
                    break;

            }

            // The card must be added to the container before it is returned; ViewPager then
            // matches it to its page through isViewFromObject.
            container.addView(expCard);
            return expCard;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position,
                @NonNull Object object)
        {
            // The object is the card view returned by instantiateItem, so removing it frees that
            // page.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
        {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public int getCount()
        {
            return cards == null ? 0 : cards.size();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the close button is registered with this listener; other ids fall through without
        // action.
        switch (v.getId()) {
            case R.id.score_exp_close:
                AppNavigator.getInstance().goBack();
                break;
        }
    }

    /**
     * Joins every string of the array into one text, each item parsed as HTML, prefixed by the dot
     * string and a space, and separated from the next by a blank line. For a two-item array A, B
     * the builder holds dot, " A", two newlines, dot, " B", two newlines, and the final two
     * newlines are then removed. An empty array leaves the builder empty, so the trim is skipped
     * and the view gets empty text.
     */
    private void setBulletedText(TextView view, int bulletedArray)
    {
        String[] arr = getResources().getStringArray(bulletedArray);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        for (String item : arr) {
            stringBuilder.append(getString(R.string.dot)).append(" ");
            stringBuilder.append(Html.fromHtml(item)).append('\n').append('\n');
        }
        if (stringBuilder.length() > 0) {
            stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
        }

        view.setText(stringBuilder.toString());
    }
}
