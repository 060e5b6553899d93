/*
 * Makes a row of ImageViews pulse by fading alpha from 1 to 0.5 and shrinking scale from 1 to 0.7,
 * then reversing without end. Each view starts later than the one before it, so the pulse travels
 * along the list. The constructor stores the views and the length of one half-cycle, and each
 * startPulse builds and starts a new AnimatorSet.
 */
package com.evvivan.sendbird.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import java.util.List;

public class PulseAnimator
{
    /**
     * Replaced on every startPulse call.
     */
    private AnimatorSet animatorSet;
    private final int duration;

    /**
     * Elements are cast to ImageView in startPulse, so any other type fails there.
     */
    List views;

    public PulseAnimator(List views, int duration)
    {
        this.views = views;
        this.duration = duration;
    }

    public void startPulse()
    {
        int delay = 0;
        this.animatorSet = new AnimatorSet();
        for (int i = 0; i < views.size(); i++)
        {
            ImageView view = (ImageView) views.get(i);
            ValueAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", new float[]{1f, 0.5f});
            ValueAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", new float[]{1f, 0.7f});
            ValueAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", new float[]{1f, 0.7f});
            alpha.setDuration((long) this.duration);
            alpha.setInterpolator(new AccelerateDecelerateInterpolator());
            alpha.setRepeatMode(ValueAnimator.REVERSE);
            alpha.setRepeatCount(ValueAnimator.INFINITE);
            scaleX.setDuration((long) this.duration);
            scaleX.setInterpolator(new AccelerateDecelerateInterpolator());
            scaleX.setRepeatMode(ValueAnimator.REVERSE);
            scaleX.setRepeatCount(ValueAnimator.INFINITE);
            scaleY.setDuration((long) this.duration);
            scaleY.setInterpolator(new AccelerateDecelerateInterpolator());
            scaleY.setRepeatMode(ValueAnimator.REVERSE);
            scaleY.setRepeatCount(ValueAnimator.INFINITE);
            // Only alpha carries the stagger delay, and the two scale animators are tied to it.
            this.animatorSet.play(alpha).after((long) delay);
            this.animatorSet.play(scaleX).with(alpha);
            this.animatorSet.play(scaleY).with(alpha);
            // This delay applies to the whole set, so every view waits an extra 500 ms before its
            // own offset begins.
            this.animatorSet.setStartDelay(500L);
            // Spreads the starts over one duration. For example, 3 views with duration 600 start
            // at 0, 300 and 600 ms. A single view gets 0, which also avoids dividing by zero.
            delay += views.size() > 1 ? this.duration / (views.size() - 1) : 0;
        }
        this.animatorSet.start();
    }
}
