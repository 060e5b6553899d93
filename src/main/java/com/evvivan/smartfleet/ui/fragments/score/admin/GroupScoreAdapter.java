/*
 * Shows groups as RecyclerView rows, each with its name, a pluralised driver count and its rounded
 * average score, and keeps at most one group expanded. Tapping a header toggles expandedPosition
 * and rebinds every row; the expanded row gets a new ChildScoreAdapter over that group's users in
 * a nested list. Clicks on those nested rows come back to onItemClick, which uses the child
 * adapter's group index to find the group and hands its users and the row position to the
 * GroupClickListener. The number of decimals is read from settings once, at construction.
 */
package com.evvivan.smartfleet.ui.fragments.score.admin;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.widget.ListViewFullyExpanded;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;

public class GroupScoreAdapter extends RecyclerView.Adapter implements AdapterView.OnItemClickListener
{
	private final ArrayList groups;
	private int               decimals;
	/**
	 * Adapter position of the expanded group, or -1 when every group is collapsed.
	 */
	private int expandedPosition = -1;

	/**
	 * Receives nested-row clicks; while it is unset those clicks are dropped.
	 */
	private GroupClickListener listener;
	private ChildTarget        childTarget;

	interface GroupClickListener
	{
		void onUserClick(ArrayList section, int position);
	}

	interface ChildTarget
	{
	}

	GroupScoreAdapter(ArrayList groups)
	{
		this.groups = groups;

		// The setting is capped at two decimals: 3 gives 2, while 0, 1 and 2 pass through
		// unchanged.
		int val = AppSettings.getInstance().getInt("display.score.decimalvalue", 0);
		if (val > 2)
		{
			decimals = 2;
		}
		else
		{
			decimals = val;
		}
	}

	/**
	 * Rounds to the nearest whole number, e.g. 87.5 gives "88".
	 */
	private SpannableString formatScore(double score, int decimals)
	{
		return new SpannableString("" + Math.round(score));
	}

	private void onHeaderClick(GroupViewHolder holder, View view)
	{
		// The position is read at click time because the lambda holds the holder and rows can move
		// after binding; a holder with no position reports -1, which collapses any expanded group.
		final int position = holder.getBindingAdapterPosition();

		toggleExpanded(position);
	}

	private void toggleExpanded(final int position)
	{
		// Tapping the open group closes it; tapping another moves the expansion there.
		if (expandedPosition == position)
		{
			expandedPosition = -1;
		}
		else
		{
			expandedPosition = position;
		}

		// Every row is rebound so the row that was open also redraws as collapsed.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return groups == null ? 0 : groups.size();
	}

	public void bindGroup(final GroupViewHolder holder, int position)
	{
		// Elements of the group list are GroupData.
		GroupData section = (GroupData) groups.get(position);

		holder.nameView.setText(section.name.trim());

		Resources res = BaseApplication.getAppContext().getResources();
		// The count is passed twice: once to pick the plural form, once to fill in the number.
		String text = res.getQuantityString(R.plurals.admin_score_group_driver_count, section.users.size(), section.users.size());
		holder.countView.setText(text);

		int score = (int) Math.round(section.averageScore);
		holder.scoreView.setTextColor(AppUtils.getScoreColor(score));
		holder.scoreView.setText(formatScore(section.averageScore, decimals));

		if (position == expandedPosition)
		{
			holder.arrowView.setImageResource(R.drawable.calendar_arrow_up);

			// A fresh child adapter is made on each bind of the expanded row, carrying this
			// position so onItemClick can find the group.
			ChildScoreAdapter childAdapter = new ChildScoreAdapter(section.users, position, decimals);
			holder.childList.setAdapter(childAdapter);
			holder.childList.setOnItemClickListener(this);

			holder.divider.setVisibility(View.VISIBLE);
			holder.childList.setVisibility(View.VISIBLE);
		}
		else
		{
			// A collapsed row only hides its list; any adapter set earlier stays attached.
			holder.arrowView.setImageResource(R.drawable.calendar_arrow_down);

			holder.divider.setVisibility(View.GONE);
			holder.childList.setVisibility(View.GONE);
		}

		// The listener is set on every bind, replacing the one from the holder's previous row.
		holder.header.setOnClickListener(view -> onHeaderClick(holder, view));
	}

	@Override
	public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		Context ctx = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(ctx);

		final View itemView;
		itemView = inflater.inflate(R.layout.admin_score_group_view, parent, false);

		return new GroupViewHolder(itemView);
	}

	void setListener(GroupClickListener listener)
	{
		this.listener = listener;
	}

	void setChildTarget(ChildTarget childTarget)
	{
		this.childTarget = childTarget;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder1, final int position)
	{
		bindGroup((GroupViewHolder) holder1, position);
	}

	@Override
	public void onItemClick(final AdapterView parent, final View view, final int position, final long id)
	{
		// Called whenever any of the children are clicked

		Adapter adapter = parent.getAdapter();
		// Only clicks from a nested group list are routed; the position is an index into that
		// group's users.
		if (adapter instanceof ChildScoreAdapter && listener != null)
		{
			int grpIndex = ((ChildScoreAdapter) adapter).getGroupIndex();
			GroupData section = (GroupData) groups.get(grpIndex);
			listener.onUserClick(section.users, position);
		}
	}

	/**
	 * One group row: its name, its average score and the Score list shown when it is expanded.
	 */
	static class GroupData
	{
		String name;
		String key;

		double averageScore;

		ArrayList users;
	}

	class GroupViewHolder extends RecyclerView.ViewHolder
	{
		View                  header;
		TextView              nameView;
		TextView              countView;
		TextView              scoreView;
		ImageView             arrowView;
		View                  divider;
		ListViewFullyExpanded childList;

		GroupViewHolder(final View itemView)
		{
			super(itemView);

			header = itemView.findViewById(R.id.admin_score_group_view);
			nameView = itemView.findViewById(R.id.admin_score_group_name);
			countView = itemView.findViewById(R.id.admin_score_group_count_label);
			scoreView = itemView.findViewById(R.id.admin_score_group_score);
			arrowView = itemView.findViewById(R.id.admin_score_expand_indicator);
			divider = itemView.findViewById(R.id.admin_score_group_divider);
			childList = itemView.findViewById(R.id.admin_score_group_expanded_list);
		}
	}
}
