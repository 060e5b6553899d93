package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the cards of a {@link CardStackAdapter} as a stack: the first cards of the deck (as many
 * as the adapter's stack size) overlap, each a little below the one before. A tap on a card
 * selects it, and the selected card is shown alone; a tap on the selected card shows the stack
 * again.
 */
public class CardStackLayout extends FrameLayout {

    private static final int CARD_OFFSET_DP = 48;

    private CardStackAdapter adapter;
    private final List<View> cards = new ArrayList<>();
    private int selectedPosition = -1;
    private boolean deckEnabled = true;

    public CardStackLayout(Context context) {
        super(context);
    }

    public CardStackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardStackLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(CardStackAdapter adapter) {
        this.adapter = adapter;
        reloadDeck(-1);
    }

    /** Builds the deck from the adapter's cards, leaving out the given data position (-1: none). */
    void reloadDeck(int skippedPosition) {
        removeAllViews();
        cards.clear();
        selectedPosition = -1;
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            if (i == skippedPosition) {
                continue;
            }
            final View card = adapter.getView(i, this);
            card.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!deckEnabled) {
                        return;
                    }
                    int index = cards.indexOf(card);
                    setSelectedPosition(index == selectedPosition ? -1 : index);
                }
            });
            cards.add(card);
        }
        // Later cards are added first so the first card of the deck is drawn on top.
        for (int i = cards.size() - 1; i >= 0; i--) {
            addView(cards.get(i));
        }
        layoutCards();
    }

    void setDeckEnabled(boolean enabled) {
        deckEnabled = enabled;
    }

    int getCardCount() {
        return cards.size();
    }

    int getSelectedPosition() {
        return selectedPosition;
    }

    void setSelectedPosition(int position) {
        selectedPosition = position >= 0 && position < cards.size() ? position : -1;
        layoutCards();
    }

    private void layoutCards() {
        int offset = (int) (CARD_OFFSET_DP * getResources().getDisplayMetrics().density);
        int stackSize = adapter != null ? adapter.getStackSize() : 0;
        for (int i = 0; i < cards.size(); i++) {
            View card = cards.get(i);
            boolean visible = selectedPosition == -1 ? i < stackSize : i == selectedPosition;
            card.setVisibility(visible ? VISIBLE : GONE);
            // The top card sits lowest, so the upper edges of the cards behind it show above it.
            int depth = Math.min(stackSize, cards.size()) - 1 - i;
            card.setTranslationY(selectedPosition == -1 ? Math.max(depth, 0) * offset : 0);
        }
        requestLayout();
    }
}
