/*
 * Builds three equal circle views centred in the frame, hidden until started. Starting runs a
 * scale and a fade animator for every circle together, each looping every three seconds with
 * staggered delays; stopping ends them and hides the circles again.
 */
package com.evvivan.smartfleet.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Expanding, fading circles behind the scan screen while a device search runs.
 */
public class RippleBackground extends FrameLayout {

    private static final int RIPPLES = 3;
    private static final long DURATION_MS = 3000L;

    private final List<View> ripples = new ArrayList<>();
    /**
     * Non-null only between a start and a stop.
     */
    private AnimatorSet animator;

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each circle is a 160 dp square, and the frame's minimum height matches it so a whole
        // circle fits.
        int size = (int) (160 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < RIPPLES; i++) {
            View ripple = new RippleView(context);
            LayoutParams params = new LayoutParams(size, size, Gravity.CENTER);
            ripple.setVisibility(INVISIBLE);
            addView(ripple, params);
            ripples.add(ripple);
        }
        setMinimumHeight(size);
    }

    public void startRippleAnimation() {
        // A second start while running would stack another set of animators on the same views.
        if (isRippleAnimationRunning()) {
            return;
        }
        List<android.animation.Animator> animators = new ArrayList<>();
        for (int i = 0; i < ripples.size(); i++) {
            View ripple = ripples.get(i);
            ripple.setVisibility(VISIBLE);
            // Delays of 0, 1000 and 2000 ms spread the three circles evenly through one 3000 ms
            // cycle, so a new one starts every second.
            long delay = i * DURATION_MS / RIPPLES;
            animators.add(repeat(ObjectAnimator.ofFloat(ripple, "scaleX", 0.2f, 1f), delay));
            animators.add(repeat(ObjectAnimator.ofFloat(ripple, "scaleY", 0.2f, 1f), delay));
            animators.add(repeat(ObjectAnimator.ofFloat(ripple, "alpha", 1f, 0f), delay));
        }
        animator = new AnimatorSet();
        animator.playTogether(animators);
        animator.start();
    }

    public void stopRippleAnimation() {
        if (animator != null) {
            animator.end();
            animator = null;
        }
        // Hidden even when no animation ran, so a stop always leaves the circles invisible.
        for (View ripple : ripples) {
            ripple.setVisibility(INVISIBLE);
        }
    }

    public boolean isRippleAnimationRunning() {
        return animator != null && animator.isRunning();
    }

    private static ObjectAnimator repeat(ObjectAnimator anim, long delay) {
        // Each loop restarts from scale 0.2 and full opacity rather than reversing.
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.RESTART);
        anim.setDuration(DURATION_MS);
        anim.setStartDelay(delay);
        return anim;
    }

    private static class RippleView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        RippleView(Context context) {
            super(context);
            paint.setColor(Color.parseColor("#4D2196F3"));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The radius is half the smaller side, so the circle fills its 160 dp square; the
            // animated scale shrinks it about the view's centre.
            float r = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
        }
    }
}
