/*
 * Builds one card page per Score for a swipeable pager, and adds one trailing "load data" page
 * while fewer scores are loaded than the fleet holds. The constructor reads the decimal-place and
 * anonymity settings as the list adapter does, with a slightly stronger name blur. Each page is
 * freshly inflated in instantiateItem and filled with the name, picture, rank over fleet size,
 * rounded fleet score and a subscore list, then added to the container. destroyItem removes it
 * again. Because getItemPosition always reports POSITION_NONE, every setItems makes the pager
 * discard and rebuild all its pages.
 */
package app.score.compare;

import android.graphics.BlurMaskFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.ui.fragments.score.driver.SubscoreAdapter;
import com.evvivan.smartfleet.ui.utils.BlurTransformation;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;

public class ComparePagerAdapter extends PagerAdapter
{
    private ArrayList<Score> items;
    /**
     * The total number of drivers. It is the denominator shown after each rank and decides whether
     * the extra load page exists.
     */
    private final int fleetSize;
    private int decimalPlaces;
    private BlurTransformation imageTransform;
    private final boolean anonymousIdentity;
    private BlurMaskFilter blurFilter;

    public ComparePagerAdapter(int fleetSize)
    {
        this.fleetSize = fleetSize;

        this.decimalPlaces = AppSettings.getInstance().getInt("display.score.decimalvalue", 0);
        if (decimalPlaces > 2) {
            decimalPlaces = 2;
        }
        if (UserManager.getUserRole() == UserType.DRIVER) {
            anonymousIdentity = AppSettings.getInstance().getBoolean("anonymous.driver.identity.enabled", false);
            if (anonymousIdentity) {
                // A radius of 18, larger than the 16 used in the list rows, because the page shows
                // the name bigger.
                blurFilter = new BlurMaskFilter((float) 18, BlurMaskFilter.Blur.NORMAL);
                imageTransform = new BlurTransformation(75, 3);
            }
        } else {
            anonymousIdentity = false;
        }
    }


    /**
     * Starts with the given list directly, and no change notification is sent here.
     */
    public ComparePagerAdapter(ArrayList<Score> items, int fleetSize)
    {
        this(fleetSize);
        this.items = items;

        this.decimalPlaces = AppSettings.getInstance().getInt("display.score.decimalvalue", 0);
        if (decimalPlaces > 2) {
            decimalPlaces = 2;
        }
    }

    /**
     * Rank 7 in a fleet of 120 gives "7/120", where "/120" is half size and in the light text
     * colour while the rank keeps the view's size and colour.
     */
    private static SpannableStringBuilder formatRank(int rank, int fleetSize)
    {

        SpannableStringBuilder builder = new SpannableStringBuilder(rank + "");
        RelativeSizeSpan spanSizeRank = new RelativeSizeSpan(0.5f);
        ForegroundColorSpan colorSpan =
                new ForegroundColorSpan(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_light));
        SpannableString rankTotal = new SpannableString("/" + fleetSize);
        rankTotal.setSpan(spanSizeRank, 0, rankTotal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        rankTotal.setSpan(colorSpan, 0, rankTotal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(rankTotal);
        return builder;
    }


    public void setItems(ArrayList<Score> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The object is the CardView returned by instantiateItem, which is also the key checked in
        // isViewFromObject.
        container.removeView((View) object);
    }

    @Override
    public int getCount()
    {
        if (items == null) {
            return 0;
        }
        // With a fleetSize of 50 and 20 loaded scores there are 21 pages, the last being the load
        // page. Once the list holds 50 or more, there is no extra page.
        if (fleetSize > items.size()) {
            return items.size() + 1;
        } else {
            return items.size();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object)
    {

        // Reporting every page as gone forces the pager to destroy and recreate all pages after
        // notifyDataSetChanged, so new scores never sit under stale cards.
        return PagerAdapter.POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {

        LayoutInflater inflater = LayoutInflater.from(AppNavigator.getInstance().getContext());
        CardView view = (CardView) inflater.inflate(R.layout.compare_page_view, container, false);

        // Only the extra page from getCount lands here. It is tagged "LOAD_DATA" so it can be
        // recognised, and its children are removed so it shows no score content.
        if (position > items.size() - 1) { // Load data item handling
            view.setTag("LOAD_DATA");
            view.removeAllViews();
        } else {
            view.setVisibility(View.VISIBLE);
            Score score = items.get(position);
            // A null score shows "--", and otherwise the score is rounded to a whole number, so
            // 72.6 shows "73". decimalPlaces is not used on this page.
            String fleetScore = score.fleetScore == null ? "--" : "" + Math.round(score.fleetScore);
            ImageView pic = view.findViewById(R.id.compare_page_view_pic);

            TextView tvName = view.findViewById(R.id.compare_page_view_name);
            tvName.setText((score.firstName == null ? "" : score.firstName + " ") + (score.lastName == null ? "" : score.lastName));

            // This is the same own-row check as the list, so a null userId is treated as another
            // driver.
            if (!UserManager.getCurrentUser().userId.equalsIgnoreCase(score.userId) && anonymousIdentity) {
                tvName.getPaint().setMaskFilter(blurFilter);
                // Only the blur transform is applied here, with no circle crop, unlike the list
                // rows.
                ProfilePicUtils.displayImageWithTransforms(pic, score.profilePicture, R.drawable.score_ic_nopic, imageTransform);
            } else {
                tvName.getPaint().setMaskFilter(null);
                ProfilePicUtils.displayImage(pic, score.profilePicture, R.drawable.score_ic_nopic);
            }

            TextView tvRank = view.findViewById(R.id.compare_page_view_rank);

            // A rank of 10000 or more matches no branch and keeps the size from the freshly
            // inflated layout.
            if (score.rank < 100) {
                tvRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
            } else if (score.rank < 1000) {
                tvRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 33);
            } else if (score.rank < 10000) {
                tvRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            }

            tvRank.setText(formatRank(score.rank, fleetSize));
            ((TextView) view.findViewById(R.id.compare_page_view_score_fleet)).setText(fleetScore);
            RecyclerView subscoreRecyclerView = view.findViewById(R.id.compare_subscore_recycler_view);
            // Each page is inflated anew, so its RecyclerView needs its own layout manager before
            // the adapter is set.
            subscoreRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
            // Subscores are added in a fixed order with type codes 1 to 7, and each one is skipped
            // when null. From acceleration onward each also needs its setting, where acceleration
            // and idling default to on and distracted driving, cornering and seat belt default to
            // off.
            ArrayList<SubscoreAdapter.Subscore> list = new ArrayList<>();
            if (score.brakingScore != null) {
                list.add(new SubscoreAdapter.Subscore(1, score.brakingScore));
            }
            if (score.speedingScore != null) {
                list.add(new SubscoreAdapter.Subscore(2, score.speedingScore));
            }
            if (score.accelerationScore != null && AppSettings.getInstance().getBoolean("enable.acceleration.weightage", true)) {
                list.add(new SubscoreAdapter.Subscore(3, score.accelerationScore));
            }
            if (score.idleScore != null && AppSettings.getInstance().getBoolean("enable.idling.weightage", true)) {
                list.add(new SubscoreAdapter.Subscore(4, score.idleScore));
            }
            if (score.distractedDrivingScore != null && AppSettings.getInstance().getBoolean("enable.distracted.driving.weightage", false)) {
                list.add(new SubscoreAdapter.Subscore(5, score.distractedDrivingScore));
            }

            if (score.corneringScore != null && AppSettings.getInstance().getBoolean("enable.cornering.weightage", false)) {
                list.add(new SubscoreAdapter.Subscore(6, score.corneringScore));
            }

            if (score.seatBeltScore != null && AppSettings.getInstance().getBoolean("enable.seatBelt.weightage", false)) {
                list.add(new SubscoreAdapter.Subscore(7, score.seatBeltScore));
            }

            // The compare variant binds to this page's cell ids and does not animate the bars.
            SubscoreAdapter subScoreAdapter = new CompareSubscoreAdapter(list);
            subscoreRecyclerView.setAdapter(subScoreAdapter);
        }
        // The page must be in the container before it is returned, because isViewFromObject and
        // destroyItem both work on this same view.
        container.addView(view);

        return view;
    }
}
