/*
 * Turns a row into a two-way swipe control. Dragging right slides a left-side back view in behind
 * the row, dragging left slides in a right-side back view, and the row fades as it moves. On
 * release, a drag past half the width or a fast matching fling calls onDismissLeft or
 * onDismissRight with this listener, whose show...DoneAnimation and show...CancelAnimation methods
 * complete or undo the swipe. A release that barely moved calls onClick. The touched view is
 * remembered in swipeView, so those animation methods need onTouch to have run first. Each back
 * view rests one view width off-screen on its own side.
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

import com.evvivan.framework.util.FileLogger;

public class SwipeListViewActionListener implements View.OnTouchListener
{
	private int viewWidth = 1;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;

	private float downX;
	private float downY;
	private boolean isSwiping;
	private VelocityTracker velocityTracker;
	private Rect hitRect;

	/**
	 * Either back view may be null, which stops the row from moving toward the side it would show.
	 */
	private final View leftBackView;
	private final View rightBackView;
	private final SwipeActionCallback callback;

	private float dragOffset;
	private int slopOffset;

	private View swipeView;

	private boolean canSwipeRight = true;
	private boolean canSwipeLeft = true;

	// Shared across instances so only one row tracks a pointer at a time
	private static int activePointerId = -1;

	public SwipeListViewActionListener(final Context context, final View leftBackView, final View rightBackView, final SwipeActionCallback callback)
	{
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		// A fling needs at least half the platform's maximum velocity.
		minFlingVelocity = maxFlingVelocity / 2;
		this.leftBackView = leftBackView;
		this.rightBackView = rightBackView;
		this.callback = callback;

		FileLogger.debug("SwipeListviewActionListener", "constructor minFlingVelocity " + minFlingVelocity);
		FileLogger.debug("SwipeListviewActionListener", "constructor maxFlingVelocity " + maxFlingVelocity);
	}

	public void setCanSwipeRight(boolean canSwipeRight)
	{
		this.canSwipeRight = canSwipeRight;
	}

	public void setCanSwipeLeft(boolean canSwipeLeft)
	{
		this.canSwipeLeft = canSwipeLeft;
	}

	/**
	 * Returns the row and the right back view to rest over 500 ms, with no callback.
	 */
	public void showRightCancelAnimation()
	{
		FileLogger.debug("SwipeListviewActionListener", "showSwipeLeftCancelAnimation ");
		swipeView.animate().translationX(0).alpha(1).setDuration(500).setListener(null);
		if (rightBackView != null)
		{
			rightBackView.animate().translationX(viewWidth).setDuration(500).setListener(null);
		}
	}

	/**
	 * Finishes a leftward swipe in 250 ms: the row slides out to the left while the right back
	 * view covers it. At the end the back view is hidden and both views are reset, then the given
	 * listener is called with a null Animator.
	 */
	public void showRightDoneAnimation(final AnimatorListenerAdapter listener)
	{
		FileLogger.debug("SwipeListviewActionListener", "showSwipeLeftDoneAnimation ");
		swipeView.animate().translationX(-viewWidth).alpha(1).setDuration(250).setListener(null);
		if (rightBackView != null)
		{
			rightBackView.animate().translationX(0).setDuration(250).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(final Animator animation)
				{
					rightBackView.setVisibility(View.GONE);
					rightBackView.setTranslationX(viewWidth);
					swipeView.setTranslationX(0);
					if (listener != null)
					{
						listener.onAnimationEnd(null);
					}
				}
			});
		}
	}

	public void showLeftCancelAnimation()
	{
		FileLogger.debug("SwipeListviewActionListener", "showSwipeLeftCancelAnimation ");
		swipeView.animate().translationX(0).alpha(1).setDuration(500).setListener(null);
		if (leftBackView != null)
		{
			leftBackView.animate().translationX(-viewWidth).setDuration(500).setListener(null);
		}
	}

	/**
	 * Mirror of showRightDoneAnimation for a rightward swipe, using the left back view.
	 */
	public void showLeftDoneAnimation(final AnimatorListenerAdapter listener)
	{
		FileLogger.debug("SwipeListviewActionListener", "showSwipeLeftDoneAnimation ");
		swipeView.animate().translationX(viewWidth).alpha(1).setDuration(250).setListener(null);
		if (leftBackView != null)
		{
			leftBackView.animate().translationX(0).setDuration(250).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(final Animator animation)
				{
					leftBackView.setVisibility(View.GONE);
					leftBackView.setTranslationX(-viewWidth);
					swipeView.setTranslationX(0);
					if (listener != null)
					{
						listener.onAnimationEnd(null);
					}
				}
			});
		}
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event)
	{
		swipeView = v;

		// Shifts the event by the current drag so local coordinates ignore the view's translation;
		// dragOffset is 0 outside a swipe.
		event.offsetLocation(dragOffset, 0);

		if (viewWidth < 2)
		{
			View view = v;
			viewWidth = view.getWidth();
			Rect hitRect = new Rect();
			this.hitRect = hitRect;
			view.getHitRect(hitRect);
		}

		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			{
				final int pointerIndex = event.getActionIndex();
				final int pointerId = event.getPointerId(pointerIndex);
				// Only one pointer is tracked across all instances. A second ACTION_DOWN returns
				// false, so this view gets no more events from that gesture.
				if (activePointerId == -1)
				{
					activePointerId = pointerId;
					downX = event.getRawX();
					downY = event.getRawY();
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
					return true;
				}
				else
				{
					return false;
				}
			}

			case MotionEvent.ACTION_MOVE:
				if (velocityTracker == null || !(canSwipeLeft || canSwipeRight))
				{
					break;
				}

				final int pointerIndex = event.getActionIndex();
				final int pointerId = event.getPointerId(pointerIndex);
				if (activePointerId != pointerId)
				{
					break;
				}

				velocityTracker.addMovement(event);

				float deltaX = event.getRawX() - downX;
				float deltaY = event.getRawY() - downY;

				// While horizontal movement dominates, the parent may not intercept, so the list
				// does not scroll in the middle of a swipe; once vertical movement dominates, the
				// parent can take the gesture back.
				v.getParent().requestDisallowInterceptTouchEvent(Math.abs(deltaX) > Math.abs(deltaY));

				// A drag toward a disabled side is ignored before it can become a swipe.
				if (deltaX > 0 && !canSwipeRight || deltaX < 0 && !canSwipeLeft)
				{
					break;
				}

				if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2)
				{
					isSwiping = true;
					slopOffset = deltaX > 0 ? touchSlop : -touchSlop;
				}

				if (deltaX > 0 && leftBackView == null || deltaX < 0 && rightBackView == null)
				{
					break;
				}

				if (isSwiping)
				{
					dragOffset = deltaX;
					v.setTranslationX(deltaX - slopOffset);
					v.setAlpha(Math.max(0f, Math.min(1f, 1f - Math.abs(deltaX) / viewWidth)));

					if (dragOffset > 0)
					{
						// Back views move with the row, one width behind it: width 400, slop 8 and
						// deltaX 100 put the row at 92 and the left back view at -308, so its
						// right edge meets the row's left edge.
						leftBackView.setTranslationX(deltaX - slopOffset - viewWidth);
						leftBackView.setVisibility(View.VISIBLE);
					}
					else
					{
						rightBackView.setTranslationX(deltaX - slopOffset + viewWidth);
						rightBackView.setVisibility(View.VISIBLE);
					}
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
				// Cleared first, even when there is no tracker, so a new gesture can start on any
				// row.
				activePointerId = -1;
				if (velocityTracker == null)
				{
					break;
				}
				// Without isSwiping, only moves of 10 px or more in any direction count as a
				// gesture. Anything else is a click.
				if (isSwiping || Math.abs(event.getRawX() - downX) >= 10 || Math.abs(event.getRawY() - downY) >= 10)
				{
					deltaX = event.getRawX() - downX;
					velocityTracker.addMovement(event);
					velocityTracker.computeCurrentVelocity(1000);
					float absVelocityX = Math.abs(velocityTracker.getXVelocity());
					float absVelocityY = Math.abs(velocityTracker.getYVelocity());

					FileLogger.debug("SwipeListviewActionListener", "up deltaX " + deltaX);
					FileLogger.debug("SwipeListviewActionListener", "up viewWidth " + viewWidth);
					FileLogger.debug("SwipeListviewActionListener", "up absVelocityX " + absVelocityX);

					boolean dismiss = false;
					boolean dismissRight = false;

					if (Math.abs(deltaX) > viewWidth / 2.0 && isSwiping)
					{
						dismiss = true;
						dismissRight = deltaX > 0;
						FileLogger.debug("SwipeListviewActionListener", "up dismiss success dismissRight " + dismissRight);
					}
					else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity && absVelocityY < absVelocityX && isSwiping)
					{
						dismiss = (velocityTracker.getXVelocity() < 0) == (deltaX < 0);
						dismissRight = velocityTracker.getXVelocity() > 0;
						FileLogger.debug("SwipeListviewActionListener", "up dismiss velocity success dismissRight " + dismissRight);
					}

					if (dismiss)
					{
						// A rightward dismissal reveals the left back view, hence onDismissLeft.
						// The callback is skipped when that side has no back view.
						if (dismissRight)
						{
							if (leftBackView != null)
							{
								callback.onDismissLeft(this);
							}
						}
						else
						{
							if (rightBackView != null)
							{
								callback.onDismissRight(this);
							}
						}
					}
					else
					{
						FileLogger.debug("SwipeListviewActionListener", "up cancel deltaX " + deltaX);
						// Not dismissed, so the row and both back views return to their resting
						// offsets.
						v.animate().translationX(0).alpha(1).setDuration(500).setListener(null);
						if (leftBackView != null)
						{
							leftBackView.animate().translationX(-viewWidth).setDuration(500).setListener(null);
						}
						if (rightBackView != null)
						{
							rightBackView.animate().translationX(viewWidth).setDuration(500).setListener(null);
						}
					}
					if (velocityTracker != null)
					{
						velocityTracker.recycle();
					}
					velocityTracker = null;
					downX = 0;
					downY = 0;
					dragOffset = 0;
					isSwiping = false;
				}
				else
				{
					FileLogger.debug("SwipeListviewActionListener", "up performClick");
					velocityTracker.recycle();
					velocityTracker = null;
					callback.onClick();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				FileLogger.debug("SwipeListviewActionListener", "cancel isSwiping " + isSwiping);
				activePointerId = -1;
				if (velocityTracker == null)
				{
					break;
				}

				// A cancelled swipe animates back like a failed release but makes no callback.
				if (isSwiping)
				{
					v.animate().translationX(0).alpha(1).setDuration(500).setListener(null);
					if (leftBackView != null)
					{
						leftBackView.animate().translationX(-viewWidth).setDuration(500).setListener(null);
					}
					if (rightBackView != null)
					{
						rightBackView.animate().translationX(viewWidth).setDuration(500).setListener(null);
					}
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

	public interface SwipeActionCallback
	{
		void onDismissLeft(final SwipeListViewActionListener listener);

		void onDismissRight(final SwipeListViewActionListener listener);

		void onClick();
	}
}
