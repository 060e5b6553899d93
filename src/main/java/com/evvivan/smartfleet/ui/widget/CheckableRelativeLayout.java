/*
 * A RelativeLayout that keeps a checked flag and exposes it as the platform state_checked drawable
 * state, so drawable selectors can react to it. Each setChecked call, including toggle, is
 * reported to an optional listener.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    /**
     * Merged into the drawable state only while the layout is checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;

    private OnCheckStateChangeListener checkStateListener;

    public interface OnCheckStateChangeListener {
        void onCheckStateChanged(boolean checked);
    }

    public CheckableRelativeLayout(Context context) {
        this(context, null);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that state_checked can be merged into the returned array
        // without running out of room.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public void setChecked(boolean checked) {
        // Drawables are refreshed only on a real change of value, which avoids needless redraws.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }

        // The listener runs on every call, even when the value is unchanged. For example, calling
        // setChecked(true) twice notifies it twice.
        if (checkStateListener != null) {
            checkStateListener.onCheckStateChanged(checked);
        }
    }

    public void setOnCheckStateChangeListener(OnCheckStateChangeListener listener) {
        this.checkStateListener = listener;
    }

}
