/*
 * Binds one group's scores as list rows: each row shows the rank with its ordinal suffix, the
 * person's name, a circular profile picture and the fleet score tinted by its rounded value. The
 * adapter keeps the index of its group so a listener on the list can map a clicked row back to
 * that group.
 */
package com.evvivan.smartfleet.ui.fragments.score.admin;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.utility.AppUtils;
import java.util.ArrayList;

public class ChildScoreAdapter extends BaseAdapter
{
	/**
	 * Elements are read back as Score; a null list counts as empty in getCount.
	 */
	private final ArrayList items;
	/**
	 * Position of the owning group in the group list, read back through getGroupIndex when a row
	 * is clicked.
	 */
	private final int groupIndex;
    private final int decimals;

	ChildScoreAdapter(ArrayList items, int index, int decimals)
	{
		this.items = items;
		this.groupIndex = index;
        this.decimals = decimals;
	}

	int getGroupIndex()
	{
		return groupIndex;
	}

	@Override
	public Score getItem(final int position)
	{
		return (Score) items.get(position);
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent)
	{
		// A recycled row is reused; only a missing one is inflated, using the current activity as
		// the inflater's context.
		if (view == null)
		{
			LayoutInflater inflater = LayoutInflater.from(AppNavigator.getInstance().getCurrentActivity());
			view = inflater.inflate(R.layout.admin_score_child_view, parent, false);
        }

		Score val = getItem(position);

		// The number comes first and the suffix from getOrdinalSuffix is appended as a half-size
		// superscript, so rank 3 shows "3" followed by a small raised suffix.
		final SpannableStringBuilder rankText = new SpannableStringBuilder(Integer.toString(val.rank));
		SpannableString span = new SpannableString(AppUtils.getOrdinalSuffix(val.rank));
		span.setSpan(new SuperscriptSpan(), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new RelativeSizeSpan(0.5f), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		rankText.append(span);

		((TextView) view.findViewById(R.id.admin_score_child_rank)).setText(rankText);

		// A missing first or last name is left out; with only a last name the text is just that
		// name, with only a first name a trailing space remains.
		String x = (val.firstName == null ? "" : (val.firstName + " "));
		x += (val.lastName == null ? "" : val.lastName);
		((TextView) view.findViewById(R.id.admin_score_child_name)).setText(x);

		ImageView picView = view.findViewById(R.id.admin_score_child_pic);
		// The placeholder is set before the picture is requested so a recycled row does not keep
		// the previous person's picture.
		picView.setImageResource(R.drawable.score_ic_nopic);
        ProfilePicUtils.displayImageWithTransforms(picView, val.profilePicture, R.drawable.score_ic_nopic,
            new CircleCrop());

		TextView scoreView = view.findViewById(R.id.admin_score_child_score);
		// The colour uses the score rounded to a whole number, e.g. 79.6 becomes 80, while the
		// text keeps the chosen decimals.
		scoreView.setTextColor(AppUtils.getScoreColor((int) Math.round(val.fleetScore)));
		scoreView.setText(val.formatFleetScore(decimals));

		return view;
	}
}
