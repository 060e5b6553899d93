package com.evvivan.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A Relative Layout that implements the Checkable interface.
 *
 */
public class CheckedRelativeLayout extends RelativeLayout implements Checkable
{

    /*
     * Specifies the state to be checked..
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    /*
     * Whether the layout is currently checked.
     */
    private boolean checked;
    /**
     * Listener notified when the drawable state changes. See {@link CheckedRelativeLayout#setOnDrawableStateChangeListener(OnDrawableStateChangeListener)}
     */
    private OnDrawableStateChangeListener drawableStateListener;

    public CheckedRelativeLayout(Context context)
    {
        this(context, null);
    }

    public CheckedRelativeLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CheckedRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /*
     * @see android.view.View#drawableStateChanged()
     */
    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        final int[] drawableState = getDrawableState();

        // Each flag is true only if its state appears in the current drawable state. The local
        // checked shadows the field and reflects the array, not isChecked().
        boolean enabled = false;
        boolean selected = false;
        boolean focused = false;
        boolean pressed = false;
        boolean checked = false;

        // check if state is enabled/pressed/etc.
        for (int i : drawableState)
        {
            if (i == android.R.attr.state_pressed)
            {
                pressed = true;
            }
            else if (i == android.R.attr.state_checked)
            {
                checked = true;
            }
            else if (i == android.R.attr.state_focused)
            {
                focused = true;
            }
            else if (i == android.R.attr.state_enabled)
            {
                enabled = true;
            }
            else if (i == android.R.attr.state_selected)
            {
                selected = true;
            }
        }

        // The listener is called on every drawable state change, even when none of the five flags
        // differ from the last call. With no listener the flags are discarded.
        if (drawableStateListener != null)
        {
            drawableStateListener.onDrawableStateChanged(enabled, selected, focused, pressed, checked);
        }

    }

    /*
     * @see android.widget.Checkable#isChecked()
     */
    @Override
    public boolean isChecked()
    {
        return checked;
    }

    /*
     * @see android.view.View#onCreateDrawableState(int)
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {

        // One extra slot is reserved for state_checked. mergeDrawableStates writes into this array
        // in place, so without the +1 a checked layout would have no room for its extra state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        // prepare the drawable state array
        if (isChecked())
        {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    /*
     * @see android.widget.Checkable#setChecked(boolean)
     */
    @Override
    public void setChecked(boolean checked)
    {

        // The drawable state is refreshed only on an actual change. Repeating the same value
        // causes no redraw and no listener callback.
        if (this.checked != checked)
        {
            this.checked = checked;
            refreshDrawableState();

        }
    }

    /*
     * @see android.widget.Checkable#toggle()
     */
    @Override
    public void toggle()
    {
        setChecked(!checked);
    }

    /**
     * An interface used to receive callbacks when the state of the drawable changes.
     */
    public interface OnDrawableStateChangeListener
    {

        /**
         * Called when the current state of the View changes.
         *
         */
        void onDrawableStateChanged(boolean enabled, boolean selected, boolean focused, boolean pressed, boolean checked);
    }

    /**
     * Listener type for check state changes; declares no callbacks.
     */
    public interface OnCheckStateChangeListener
    {
    }

    /**
     * Registers a callback to be invoked when the drawable state of the layout changes.
     */
    public void setOnDrawableStateChangeListener(OnDrawableStateChangeListener listener)
    {
        // Holds a single listener: a new one replaces the previous one, and null stops callbacks.
        drawableStateListener = listener;
    }

    /**
     * Does nothing; the listener is not kept.
     */
    public void setOnCheckStateChangeListener(OnCheckStateChangeListener listener)
    {

    }
}
