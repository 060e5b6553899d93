/*
 * Renders one list row per Score, showing the rank with an ordinal suffix, the driver's name,
 * their profile picture and their fleet score. The constructor reads the settings once. It clamps
 * the decimal places and decides, for driver-role users only, whether other people's identities
 * are blurred. getView either reuses the recycled row or inflates a new one, then bindView
 * rewrites every field from the Score. setItems swaps the backing list and notifies the list.
 * getCount treats a null list as empty, so no rows are requested before the first setItems.
 */
package app.score.compare;

import android.graphics.BlurMaskFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.ui.utils.BlurTransformation;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.util.ArrayList;

public class CompareListAdapter extends BaseAdapter
{
    /**
     * Null until setItems is called. getCount then reports zero, so getItem is never reached with
     * a null list.
     */
    private ArrayList<Score> items;
    private int decimalPlaces;
    private BlurTransformation imageTransform;
    /**
     * Final and true only for a driver with the anonymity setting on. When it is false, blurFilter
     * and imageTransform stay null and are never used.
     */
    private final boolean anonymousIdentity;
    private BlurMaskFilter blurFilter;


    public CompareListAdapter()
    {
        // Capped at two places, so a setting of 3 or 5 becomes 2. Values of 2 or less, including
        // negatives, pass through unchanged.
        this.decimalPlaces = AppSettings.getInstance().getInt("display.score.decimalvalue", 0);
        if (decimalPlaces > 2) {
            decimalPlaces = 2;
        }
        // Any role other than driver always sees real names and pictures.
        if (UserManager.getUserRole() == UserType.DRIVER) {
            anonymousIdentity = AppSettings.getInstance().getBoolean("anonymous.driver.identity.enabled", false);
            if (anonymousIdentity) {
                blurFilter = new BlurMaskFilter((float) 16, BlurMaskFilter.Blur.NORMAL);
                imageTransform = new BlurTransformation(75, 3);
            }
        } else {
            anonymousIdentity = false;
        }

    }

    /**
     * Rows are recycled, so every branch below sets size, mask filter and image explicitly.
     * Otherwise a row could keep blur or styling left over from a previous Score.
     */
    public void bindView(View view, Score score)
    {

        TextView tvRank = view.findViewById(R.id.compare_list_view_rank);

        // The text shrinks as the rank gains digits. Ranks of 1000 or more all use the smallest
        // size.
        if (score.rank < 100) {
            tvRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        } else if (score.rank < 1000) {
            tvRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        } else {
            tvRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        // The rank digits stay full size, and the ordinal suffix string is appended at half size
        // and raised as a superscript.
        SpannableStringBuilder builder = new SpannableStringBuilder(score.rank + "");
        SpannableString suffix = new SpannableString(AppUtils.getOrdinalSuffix(score.rank));
        suffix.setSpan(new SuperscriptSpan(), 0, suffix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        suffix.setSpan(new RelativeSizeSpan(0.5f), 0, suffix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(suffix);

        tvRank.setText(builder);

        TextView tvName = view.findViewById(R.id.compare_user_name);
        // A space is added only after a non-null first name. First "Ann" with a null last name
        // gives "Ann " with a trailing space, and both null give an empty string.
        tvName.setText((score.firstName == null ? "" : score.firstName + " ") + (score.lastName == null ? "" : score.lastName));

        ImageView image = view.findViewById(R.id.compare_user_pic);
        // The placeholder is set first so that a recycled row does not show the previous driver's
        // picture while the new one loads.
        image.setImageResource(R.drawable.score_ic_nopic);
        // Other drivers' identities are blurred when anonymous mode is on
        if (!UserManager.getCurrentUser().userId.equalsIgnoreCase(score.userId) && anonymousIdentity) {
            tvName.getPaint().setMaskFilter(blurFilter);
            ProfilePicUtils.displayImageWithTransforms(image, score.profilePicture, R.drawable.score_ic_nopic, new CircleCrop(), imageTransform);
        } else {
            // The paint belongs to the recycled TextView, so a blur from an earlier row must be
            // cleared here.
            tvName.getPaint().setMaskFilter(null);
            ProfilePicUtils.displayImageWithTransforms(image, score.profilePicture, R.drawable.score_ic_nopic, new CircleCrop());
        }


        TextView tvScore = view.findViewById(R.id.compare_user_score);
        // The colour comes from the rounded score, so 84.5 rounds to 85 before the lookup. The
        // text itself keeps decimalPlaces.
        tvScore.setTextColor(AppUtils.getScoreColor((int) Math.round(score.fleetScore)));
        tvScore.setText(score.formatFleetScore(decimalPlaces));
    }

    @Override
    public Score getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int pos)
    {
        // The position doubles as the id, so ids are not stable across setItems.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated only when the list has no recycled view to hand over.
        if (convertView == null) {
            convertView = LayoutInflater.from(AppNavigator.getInstance().getContext())
                    .inflate(R.layout.compare_list_view, parent, false);
        }

        bindView(convertView, getItem(position));
        return convertView;
    }

    public void setItems(ArrayList<Score> items)
    {
        this.items = items;
        // Notifying makes the list re-read getCount and rebind the visible rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }
}
