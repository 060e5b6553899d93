package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that folds its content away towards an anchor line: foldFactor 0 shows it whole, 1
 * folds it flat. The anchor (0 = top, 1 = bottom) is the line the content folds to. foldFactor is
 * animated by name ("foldFactor") with ObjectAnimator.
 */
public class FoldingLayout extends FrameLayout {

    private float foldFactor;
    private float anchorFactor;

    public FoldingLayout(Context context) {
        super(context);
    }

    public FoldingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getFoldFactor() {
        return foldFactor;
    }

    public void setFoldFactor(float foldFactor) {
        this.foldFactor = Math.max(0f, Math.min(1f, foldFactor));
        applyFold();
    }

    public float getAnchorFactor() {
        return anchorFactor;
    }

    public void setAnchorFactor(float anchorFactor) {
        this.anchorFactor = Math.max(0f, Math.min(1f, anchorFactor));
        applyFold();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyFold();
    }

    private void applyFold() {
        setPivotY(getHeight() * anchorFactor);
        setScaleY(1f - foldFactor);
    }
}
