/*
 * Debounces autocomplete. The base view calls performFiltering as text changes, and this override
 * only shows the progress bar and reschedules a main-thread message. The handler then runs the
 * base filtering once AUTOCOMPLETE_DELAY passes with no new change. onFilterComplete hides the
 * progress bar and sets or clears the error text. dismissPopup and the ON_DESTROY observer both go
 * through cancelPendingSearch. The observer only runs after the owner adds this view to a
 * lifecycle.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * An autocomplete field that waits until the user stops typing (AUTOCOMPLETE_DELAY ms) before it
 * filters, shows a progress bar while the filter runs, and shows a message when nothing matches
 * (or the lookup failed). In search mode any typed text is enough to filter. Observing a
 * lifecycle, it drops a pending search when its owner is destroyed.
 */
public class TextInputAutoCompleteTextViewWithDelay extends TextInputAutoCompleteTextView implements LifecycleObserver {

    /**
     * Message code for the single pending filter, so removeMessages drops only these.
     */
    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final long AUTOCOMPLETE_DELAY = 750;

    private ProgressBar progressBar;
    private String emptyDataMessage;
    private boolean error;
    private boolean search;

    /**
     * Bound to the main looper, so the delayed filtering runs on the UI thread.
     */
    private final Handler delayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Calls the superclass's filtering directly; going through the override would only
            // schedule it again. arg1 carries the key code and obj the text.
            TextInputAutoCompleteTextViewWithDelay.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public TextInputAutoCompleteTextViewWithDelay(Context context) {
        super(context);
    }

    public TextInputAutoCompleteTextViewWithDelay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputAutoCompleteTextViewWithDelay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setEmptyDataMessage(String emptyDataMessage) {
        this.emptyDataMessage = emptyDataMessage;
    }

    /**
     * While set, a filter that finds results leaves the current error text in place instead of
     * clearing it.
     */
    public void setError(boolean error) {
        this.error = error;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    public void setDrawableTintColor(int color) {
        for (Drawable drawable : getCompoundDrawablesRelative()) {
            if (drawable != null) {
                drawable.mutate().setTint(color);
            }
        }
    }

    public void dismissPopup() {
        cancelPendingSearch();
        dismissDropDown();
    }

    public void cancelPendingSearch() {
        delayHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        // The progress bar is hidden because the dropped message will never reach
        // onFilterComplete.
        showProgress(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onOwnerDestroyed() {
        cancelPendingSearch();
    }

    @Override
    public boolean enoughToFilter() {
        // In search mode a single typed character is enough, whatever threshold the base view
        // uses.
        return search ? !TextUtils.isEmpty(getText()) : super.enoughToFilter();
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        showProgress(true);
        // Each change replaces the queued message, so typing "a" then "b" within 750 ms filters
        // only "ab", 750 ms after the last key.
        delayHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        delayHandler.sendMessageDelayed(delayHandler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text), AUTOCOMPLETE_DELAY);
    }

    @Override
    public void onFilterComplete(int count) {
        showProgress(false);
        super.onFilterComplete(count);
        // The empty message appears only for zero results, a non-empty message and a focused
        // field.
        if (count == 0 && !TextUtils.isEmpty(emptyDataMessage) && hasFocus()) {
            setError(emptyDataMessage);
        } else if (!error) {
            // The cast selects TextView's setError(CharSequence), not the boolean setter of this
            // class.
            setError((CharSequence) null);
        }
    }

    private void showProgress(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
