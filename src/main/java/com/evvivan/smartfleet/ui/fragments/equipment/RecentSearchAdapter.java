/*
 * Shows recent search strings in a RecyclerView, each with a close button. Tapping a row reports
 * its adapter position to a RecentSearchListener. Tapping close removes the string from the
 * backing list first and then reports the removed position. The listener must be set before view
 * holders are created, since each holder keeps the listener it was created with.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;

import java.util.List;

public class RecentSearchAdapter extends RecyclerView.Adapter {

	public static class RecentSearchViewHolder extends RecyclerView.ViewHolder {
		TextView textView;

		View closeButton;

		public RecentSearchViewHolder(@NonNull View itemView, RecentSearchListener listener) {
			super(itemView);
			textView = itemView.findViewById(R.id.eq_search_recent_text);
			closeButton = itemView.findViewById(R.id.eq_search_recent_close_btn);

			// Taps are ignored when there is no listener or the holder has no position, as during
			// a layout change.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						int position = getAdapterPosition();
						if (position != RecyclerView.NO_POSITION) {
							listener.onItemSelected(position);
						}
					}
				}
			});
		}
	}

	public interface RecentSearchListener {

		void onItemSelected(int position);

		void onItemRemoved(int position);

	}

	/**
	 * Removal changes this list directly, so callers must pass a modifiable list.
	 */
	private List<String> items;

	private RecentSearchListener listener;

	@NonNull
	@Override
	public RecentSearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.eq_search_recent_item, parent, false);
		return new RecentSearchViewHolder(itemView, listener);
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	public void setItems(List<String> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void setListener(RecentSearchListener listener) {
		this.listener = listener;
	}

	/**
	 * A new close listener is set on each bind. It reads the position at click time, because the
	 * bound index can be out of date after removals.
	 */
	public void bindRecentItem(final RecentSearchViewHolder holder, int index) {
		holder.textView.setText(items.get(index));
		holder.closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileLogger.debug("Alex", "clicked item getBindingAdapterPosition " + holder.getBindingAdapterPosition());
				FileLogger.debug("Alex", "clicked item getAbsoluteAdapterPosition " + holder.getAbsoluteAdapterPosition());

				int position = holder.getBindingAdapterPosition();
				if (position == RecyclerView.NO_POSITION) {
					return;
				}
				// The item is removed before the listener is told, so the listener sees the
				// shortened list; for example, removing position 1 of [a, b, c] leaves [a, c].
				items.remove(position);
				if (listener != null) {
					listener.onItemRemoved(position);
				}
				// notifyDataSetChanged rebinds every row, so each row's index matches the
				// shortened list.
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindRecentItem((RecentSearchViewHolder) holder, position);
	}


}
