/*
 * Shows a list of text entries in a RecyclerView, one eq_search_action_item row per entry, and
 * reports taps by adapter position. Items are held as a raw List and cast to CharSequence when a
 * row is bound. The click listener is handed to each view holder when that holder is created, so
 * it must be set before rows are first built.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.smartfleet.R;

import java.util.List;

public class SearchActionAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        void onItemClick(int position);

    }

    /**
     * The adapter keeps the given list itself; the count and rows read it live, so changes to it
     * need a notify call to show.
     */
    private final List items;
    private OnItemClickListener itemClickListener;

    public SearchActionAdapter(List itemList) {
        items = itemList;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void bindItem(SearchActionAdapter.SearchActionViewHolder holder, int position) {
        // Each element must be a CharSequence, String included, or this cast throws
        // ClassCastException.
        CharSequence item = (CharSequence) items.get(position);
        holder.label.setText(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SearchActionAdapter.SearchActionViewHolder) holder, position);
    }

    @Override
    public SearchActionAdapter.SearchActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.eq_search_action_item, parent, false);
        // Passes the listener current at creation time; a later setItemClickListener call does not
        // reach holders already made.
        return new SearchActionAdapter.SearchActionViewHolder(view, itemClickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class SearchActionViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        public SearchActionViewHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            label = itemView.findViewById(R.id.eq_search_action_text_view);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        // The position is NO_POSITION while the item is removed or awaiting
                        // layout, and such taps are dropped.
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position);
                        }
                    }
                }
            });
        }
    }
}
