/*
 * A long press on a registered handle starts a drag whose local state is the child itself, while a
 * background thread builds a better shadow and posts it back. One shared drag listener on every
 * registered child accepts only drags carrying a registered child and, on a drop onto a different
 * child, swaps the two and reports their new positions.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evvivan.framework.util.FileLogger;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * A LinearLayout whose registered children can be long-pressed by their handle and dropped on another registered
 * child: the two swap places and the OnViewSwapListener is told. A child showing a video (a SurfaceView draws
 * nothing into a drag shadow) carries a TagProvider under the custom bitmap key; the frame at its playback position
 * is then the drag shadow: the drag starts with the child itself as its shadow, and the frame, looked up off the UI
 * thread (its URL may be remote), replaces it while the drag lasts.
 */
public class DraggableLinearLayout extends LinearLayout {

    public interface OnViewSwapListener {
        void onViewSwapped(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    /**
     * Gives the video URL and the playback position (ms) of a child by its view id.
     */
    public interface TagProvider {
        String getUrl(int viewId);

        int getPosition(int viewId);
    }

    /**
     * Maps each registered child to its handle; the drag listener checks membership here, so drags
     * of a removed child are refused.
     */
    private final HashMap<View, View> draggableViews = new HashMap<>();

    private OnViewSwapListener swapListener;

    private int customBitmapKey;

    public DraggableLinearLayout(Context context) {
        super(context);
    }

    public DraggableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnViewSwapListener(OnViewSwapListener listener) {
        swapListener = listener;
    }

    /**
     * The tag key under which children keep their TagProvider.
     */
    public void setCustomBitmapKey(int key) {
        customBitmapKey = key;
    }

    public void setViewDraggable(final View view, View dragHandle) {
        draggableViews.put(view, dragHandle);
        dragHandle.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Started before startDragAndDrop, but its result is applied only through a post
                // to the view's thread, which runs after this long-press callback returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final DragShadowBuilder shadow = shadowFor(view);
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.updateDragShadow(shadow);
                            }
                        });
                    }
                }).start();
                // The dragged view is the local state the drag listener reads back; the clip data
                // only holds its id as text.
                return view.startDragAndDrop(ClipData.newPlainText("view", String.valueOf(view.getId())),
                        new DragShadowBuilder(view), view, 0);
            }
        });
        view.setOnDragListener(dragListener);
    }

    public void removeDraggableView(View view, View dragHandle) {
        draggableViews.remove(view);
        dragHandle.setOnLongClickListener(null);
        // Clearing the listener does not clear long-clickability, so it is turned off here as
        // well.
        dragHandle.setLongClickable(false);
        view.setOnDragListener(null);
    }

    private final OnDragListener dragListener = new OnDragListener() {
        @Override
        public boolean onDrag(View target, DragEvent event) {
            Object source = event.getLocalState();
            // Returning false for a foreign drag on its start event stops this view from getting
            // the rest of that drag.
            if (!(source instanceof View) || !draggableViews.containsKey(source)) {
                return false;
            }
            // Dropping a child on itself does nothing.
            if (event.getAction() == DragEvent.ACTION_DROP && source != target) {
                swap((View) source, target);
            }
            return true;
        }
    };

    private void swap(View first, View second) {
        int firstPosition = indexOfChild(first);
        int secondPosition = indexOfChild(second);
        if (firstPosition < 0 || secondPosition < 0) {
            return;
        }
        View low = firstPosition < secondPosition ? first : second;
        View high = low == first ? second : first;
        int lowIndex = Math.min(firstPosition, secondPosition);
        int highIndex = Math.max(firstPosition, secondPosition);
        // The higher index is removed first so the lower one stays valid. Swapping B at 1 and D at
        // 3 in A B C D: removing 3 then 1 leaves A C; adding D at 1 then B at 3 gives A D C B.
        removeViewAt(highIndex);
        removeViewAt(lowIndex);
        addView(high, lowIndex);
        addView(low, highIndex);
        if (swapListener != null) {
            // Positions are read after the swap, so first now reports the index second had before.
            swapListener.onViewSwapped(first, indexOfChild(first), second, indexOfChild(second));
        }
    }

    private DragShadowBuilder shadowFor(View view) {
        Bitmap frame = null;
        // A key of 0 counts as none set.
        Object tag = customBitmapKey != 0 ? view.getTag(customBitmapKey) : null;
        if (tag instanceof TagProvider && ((TagProvider) tag).getUrl(view.getId()) != null) {
            TagProvider provider = (TagProvider) tag;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                String url = provider.getUrl(view.getId());
                if (url.startsWith("http")) {
                    // Strings starting with http use the overload that takes headers, here empty;
                    // anything else goes to the path overload.
                    retriever.setDataSource(url, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(url);
                }
                // The position in ms becomes µs for the retriever, with negatives clamped to 0:
                // 1500 ms asks for the frame at 1,500,000 µs.
                frame = retriever.getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(Math.max(0, provider.getPosition(view.getId()))));
            } catch (Exception e) {
                // Any failure is only logged, and the plain view shadow is used instead.
                FileLogger.warn("DraggableLinearLayout", "No frame for the drag shadow.", e);
            } finally {
                try {
                    // Release errors are swallowed so they cannot replace the result or an earlier
                    // logged failure.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        if (frame == null) {
            return new DragShadowBuilder(view);
        }
        // Scaled to the view's size, but at least 1 by 1, since createScaledBitmap refuses a zero
        // size.
        final Bitmap bitmap = Bitmap.createScaledBitmap(frame, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), true);
        return new DragShadowBuilder(view) {
            @Override
            public void onProvideShadowMetrics(Point size, Point touch) {
                size.set(bitmap.getWidth(), bitmap.getHeight());
                // The touch point is the centre of the frame.
                touch.set(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            }

            @Override
            public void onDrawShadow(Canvas canvas) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        };
    }
}
