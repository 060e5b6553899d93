package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the cards of a {@link CardStackLayout} and keeps the deck's state: which cards are in
 * the deck, which one is selected (-1 for none) and whether taps on the cards are taken.
 */
public abstract class CardStackAdapter {

    protected final Context context;
    protected final CardStackLayout cardStackLayout;

    public CardStackAdapter(Context context, CardStackLayout cardStackLayout) {
        this.context = context;
        this.cardStackLayout = cardStackLayout;
    }

    /** The view of the card at the given position of the data. */
    public abstract View getView(int position, ViewGroup parent);

    /** The number of cards in the data. */
    public abstract int getCount();

    /** How many cards of the deck are drawn in the stack. */
    protected abstract int getStackSize();

    /** Builds the deck again from all the cards of the data and takes taps again. */
    public void reenableDeck() {
        cardStackLayout.reloadDeck(-1);
        cardStackLayout.setDeckEnabled(true);
    }

    /** Builds the deck again without the card at the given position; -1 keeps every card. */
    public void removeCardAt(int position) {
        cardStackLayout.reloadDeck(position);
        cardStackLayout.setDeckEnabled(true);
    }

    public void setDeckEnabled(boolean enabled) {
        cardStackLayout.setDeckEnabled(enabled);
    }

    /** The number of cards in the deck. */
    public int getCardCount() {
        return cardStackLayout.getCardCount();
    }

    /** The deck index of the selected card, or -1. */
    public int getSelectedPosition() {
        return cardStackLayout.getSelectedPosition();
    }

    public void clearSelection() {
        cardStackLayout.setSelectedPosition(-1);
    }
}
