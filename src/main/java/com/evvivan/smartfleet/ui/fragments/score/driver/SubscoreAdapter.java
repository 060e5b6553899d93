/*
 * Feeds a RecyclerView with driving subscores, one row per Subscore. Each row shows an
 * icon-and-text label chosen from the subscore's type and a ScoreBar filled from its score.
 * onCreateViewHolder inflates the fixed cell layout and builds a holder that finds its label and
 * bar through the adapter's overridable id hooks. onBindViewHolder then passes the row's Subscore
 * to the holder's bind, and the animate flag and the click listener are shared by every row.
 */
package com.evvivan.smartfleet.ui.fragments.score.driver;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.widget.ScoreBar;

import java.util.List;

public class SubscoreAdapter extends RecyclerView.Adapter<SubscoreAdapter.SubscoreViewHolder> {

    /**
     * May be null, in which case getItemCount reports zero rows; setItems replaces the list and
     * rebinds everything.
     */
    private List<Subscore> items;
    /**
     * One listener serves every row and receives the row view rather than a position; it stays
     * unset when the one-argument constructor is used.
     */
    private View.OnClickListener clickListener;

    /**
     * Read at bind time, so a change through setAnimate only affects rows bound afterwards.
     */
    protected boolean animate = true;

    public SubscoreAdapter(List<Subscore> items) {
        this.items = items;
    }

    public SubscoreAdapter(List<Subscore> items, View.OnClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    /**
     * Called from the holder constructor, so a subclass can return another id, but it must be
     * found inside the same inflated cell layout because the layout itself is not overridable.
     */
    protected int getTextViewId() {
        return R.id.score_subscore_text;
    }

    protected int getBarViewId() {
        return R.id.score_subscore_bar;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    protected boolean isAnimate() {
        return animate;
    }

    @Override
    public void onBindViewHolder(SubscoreViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public SubscoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.score_subscore_list_cell, parent, false);
        return new SubscoreViewHolder(view, clickListener);
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public void setItems(List<Subscore> items) {
        this.items = items;
        // Signals a full data change, so every visible row is rebound rather than diffed.
        notifyDataSetChanged();
    }

    /**
     * Not static, so its constructor and bind can reach the adapter's id hooks and animate flag.
     */
    public class SubscoreViewHolder extends RecyclerView.ViewHolder {

        private final TextView label;
        private final ScoreBar bar;

        public SubscoreViewHolder(View v, View.OnClickListener clickListener) {
            super(v);
            label = v.findViewById(getTextViewId());
            bar = v.findViewById(getBarViewId());
            // A null listener leaves the row without a click handler instead of registering null.
            if(clickListener != null){
                v.setOnClickListener(clickListener);
            }
        }

        void bind(Subscore item) {
            // A type value outside the seven constants matches no case and leaves the label
            // untouched, so a recycled holder keeps the icon and text of the row it showed before.
            switch (item.type) {
                case Subscore.ACCELERATION:
                    label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_subscore_ic_accel, 0, 0, 0);
                    label.setText(R.string.score_subscore_accel);
                    break;
                case Subscore.BRAKING:
                    label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_subscore_ic_break, 0, 0, 0);
                    label.setText(R.string.score_subscore_break);
                    break;
                case Subscore.SPEEDING:
                    label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_subscore_ic_speed, 0, 0, 0);
                    label.setText(R.string.score_subscore_speeding);
                    break;
                case Subscore.CORNERING:
                    label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_subscore_ic_cornering, 0, 0, 0);
                    label.setText(R.string.score_subscore_cornering);
                    break;
                case Subscore.IDLING:
                    label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_subscore_ic_idle, 0, 0, 0);
                    label.setText(R.string.score_subscore_idling);
                    break;
                case Subscore.DISTRACTED:
                    label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_subscore_ic_distracted, 0, 0, 0);
                    label.setText(R.string.score_subscore_distracted);
                    break;
                case Subscore.SEAT_BELT:
                    label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_subscore_ic_seatbelt, 0, 0, 0);
                    label.setText(R.string.score_subscore_seatbelt);
                    break;
            }

            // Animated rows go through animateScore with a second argument of 100; otherwise the
            // bar is set straight to the value.
            if (isAnimate()) {
                bar.animateScore(item.score, 100);
            } else {
                bar.setScore(item.score);
            }
        }
    }

    public static class Subscore {
        private final int type;
        private final double score;

        public Subscore(int type, double score) {
            this.type = type;
            this.score = score;
        }

        /**
         * Type codes run from 1 to 7 and are matched in bind's switch; their declaration order
         * here differs from their numeric order.
         */
        public static final int ACCELERATION = 3;
        public static final int CORNERING = 6;
        public static final int SPEEDING = 2;
        public static final int BRAKING = 1;
        public static final int IDLING = 4;
        public static final int SEAT_BELT = 7;
        public static final int DISTRACTED = 5;
    }
}
