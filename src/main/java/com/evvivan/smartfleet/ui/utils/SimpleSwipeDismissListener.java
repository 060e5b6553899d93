/*
 * Lets the user drag a view sideways while it fades. Past half its width, or after a fast
 * horizontal fling in the drag's direction, it animates away and becomes GONE; otherwise it
 * springs back. Per-gesture state (start point, VelocityTracker, isSwiping, dragOffset) is set on
 * ACTION_DOWN and reset on ACTION_UP or ACTION_CANCEL. A tap that never became a swipe is passed
 * on as a click.
 */
package com.evvivan.smartfleet.ui.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class SimpleSwipeDismissListener implements View.OnTouchListener
{
	/**
	 * Starts at 1 so the first touch measures the real width; any value below 2 is measured again
	 * on the next touch.
	 */
	private int viewWidth = 1;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;

	private float downX;
	private float downY;
	private boolean isSwiping;
	private VelocityTracker velocityTracker;
	private Rect hitRect;

	private float dragOffset;
	private int slopOffset;

	private boolean swipeLocked;

	public SimpleSwipeDismissListener(final Context context)
	{
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		// The platform minimum is multiplied by 16, so only a fast flick counts as a dismissing
		// fling.
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event)
	{
		event.offsetLocation(dragOffset, 0);

		if (viewWidth < 2)
		{
			viewWidth = v.getWidth();
			hitRect = new Rect();
			v.getHitRect(hitRect);
		}

		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				if (swipeLocked)
				{
					return false;
				}
				else
				{
					downX = event.getRawX();
					downY = event.getRawY();
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
					return true;
				}
			case MotionEvent.ACTION_MOVE:
				if (velocityTracker == null || swipeLocked)
				{
					break;
				}

				velocityTracker.addMovement(event);

				float deltaX = event.getRawX() - downX;
				float deltaY = event.getRawY() - downY;

				// A swipe starts once horizontal travel passes the slop and vertical travel is
				// under half of it: with slop 8, deltaX 20 and deltaY 9 qualify. slopOffset stops
				// the view from jumping, so it sits at 12 px rather than 20.
				if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2)
				{
					isSwiping = true;
					slopOffset = deltaX > 0 ? touchSlop : -touchSlop;
				}

				if (isSwiping)
				{
					dragOffset = deltaX;
					v.setTranslationX(deltaX - slopOffset);
					// Alpha falls linearly with drag distance and is clamped to 0..1; a 100 px
					// drag on a 400 px view gives 0.75.
					v.setAlpha(Math.max(0f, Math.min(1f, 1f - Math.abs(deltaX) / viewWidth)));
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (velocityTracker == null)
				{
					break;
				}

				if (!isSwiping)
				{

					// hitRect is in the parent's coordinates, so its left and top are added to the
					// event's local position before the test.
					if (hitRect != null && hitRect.contains((int) event.getX() + hitRect.left, (int) event.getY() + hitRect.top))
					{
						v.performClick();
					}
				}

				deltaX = event.getRawX() - downX;
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				float absVelocityX = Math.abs(velocityTracker.getXVelocity());
				float absVelocityY = Math.abs(velocityTracker.getYVelocity());

				boolean dismiss = false;
				boolean dismissRight = false;

				if (Math.abs(deltaX) > viewWidth / 2 && isSwiping)
				{
					dismiss = true;
					dismissRight = deltaX > 0;
				}
				else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity && absVelocityY < absVelocityX && isSwiping)
				{
					// A fling dismisses only when its direction agrees with the net drag
					// direction.
					dismiss = (velocityTracker.getXVelocity() < 0) == (deltaX < 0);
					dismissRight = velocityTracker.getXVelocity() > 0;
				}

				if (dismiss)
				{
					// This is the time needed to cover the remaining width at the release speed:
					// width 400, drag 100 and 1500 px/s give 200 ms. It is capped at 500 ms. A
					// zero speed divides to infinity, which the cast and the cap turn into 500 ms.
					long duration = Math.max(0, (long) ((viewWidth - Math.abs(dragOffset)) / absVelocityX * 1000));
					v.animate().translationX(dismissRight ? viewWidth : -viewWidth).alpha(0).setDuration(Math.min(duration, 500)).setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							hideView(v);
						}
					});
				}
				else
				{
					v.animate().translationX(0).alpha(1).setDuration(500).setListener(null);
				}

				velocityTracker.recycle();
				velocityTracker = null;
				downX = 0;
				downY = 0;
				dragOffset = 0;
				isSwiping = false;

				break;
			case MotionEvent.ACTION_CANCEL:
				if (velocityTracker == null)
				{
					break;
				}

				if (isSwiping)
				{
					v.animate().translationX(0).alpha(1).setDuration(500).setListener(null);
				}

				velocityTracker.recycle();
				velocityTracker = null;
				downX = 0;
				downY = 0;
				dragOffset = 0;
				isSwiping = false;

				break;
		}

		return false;
	}

	private void hideView(final View v)
	{
		// Translation and alpha are restored after hiding, so the view looks normal if it is made
		// visible again.
		v.setVisibility(View.GONE);
		v.setTranslationX(0);
		v.setAlpha(1f);
	}
}
