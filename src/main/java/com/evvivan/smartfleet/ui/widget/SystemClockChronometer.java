/*
 * Text view that shows the elapsed wall-clock time since a base as hours, minutes and seconds,
 * optionally wrapped in a format string. It ticks once a second through a main-thread handler that
 * reposts itself, but only while start() has been called and the window is visible. updateTicking
 * combines those two flags and starts or stops the message loop only when their combined state
 * changes.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;

import java.util.Formatter;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Chronometer text view that shows the wall-clock time elapsed since its base,
 * updated once per second while it is running and its window is visible.
 */
public class SystemClockChronometer extends AppCompatTextView {
    /**
     * Message what-code 2 marks the tick. Only these messages are removed when ticking stops.
     */
    private final Handler tickHandler;
    /**
     * Epoch milliseconds from System.currentTimeMillis, so a change of the device clock shifts the
     * shown duration.
     */
    private long base;
    private String format;
    /**
     * Created once, for the first non-null format, and reused by the Formatter on each update.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;
    private final Object[] formatArgs = new Object[1];
    /**
     * The locale the formatter was built for. If the default locale changes, the next update
     * builds a new formatter.
     */
    private Locale locale;
    private boolean formatErrorLogged;
    private boolean running;
    private boolean windowVisible;
    /**
     * Whether the tick loop is running. It is kept separate from running and windowVisible so
     * updateTicking acts only on transitions and never posts a second loop.
     */
    private boolean ticking;

    public interface OnChronometerTickListener {}

    public SystemClockChronometer(Context context) {
        this(context, null, 0);
    }

    public SystemClockChronometer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("WeakerAccess")
    public SystemClockChronometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each tick recomputes text from the current time and reposts 1000 ms after it is handled.
        // A late tick therefore still shows the correct elapsed time.
        tickHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message m) {
                if(ticking){
                    updateText(System.currentTimeMillis());
                    onTick();
                    sendMessageDelayed(Message.obtain(this, 2), 1000);
                }
            }
        };

        // Attribute index 0 is the format. When it is null, updateText shows the plain duration.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SystemClockChronometer, defStyle, 0);
        setFormat(attributes.getString(0));
        attributes.recycle();

        // The count starts from construction time until setBase is called.
        resetBase();
    }

    @SuppressWarnings("UnusedParameters")
    public void setOnChronometerTickListener(OnChronometerTickListener listener) {}

    public OnChronometerTickListener getOnChronometerTickListener(){
        return null;
    }

    /**
     * An empty package-private hook that is called on every tick and on setBase.
     */
    void onTick() {}

    public long getBase() {
        return base;
    }

    public String getFormat() {
        return format;
    }

    public void start() {
        running = true;
        updateTicking();
    }

    public void stop() {
        running = false;
        updateTicking();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        windowVisible = false;
        updateTicking();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        windowVisible = (visibility == View.VISIBLE);
        updateTicking();
    }

    public void setBase(long base) {
        this.base = base;
        onTick();
        // The text is refreshed at once, even when not ticking.
        updateText(System.currentTimeMillis());
    }

    public void setFormat(String format) {
        this.format = format;
        // The builder is sized only for the first format. Later formats reuse it, and the shown
        // text changes at the next update.
        if (format != null && formatBuilder == null)
            formatBuilder = new StringBuilder(format.length() * 2);
    }

    private void resetBase() {
        base = System.currentTimeMillis();
        updateText(base);
    }

    private void updateTicking() {
        // Both conditions are needed, so start() on a hidden window defers ticking until it
        // becomes visible.
        boolean tick = windowVisible && running;
        if (tick != ticking) {
            if (tick) {
                updateText(System.currentTimeMillis());
                onTick();
                tickHandler.sendMessageDelayed(Message.obtain(tickHandler, 2), 1000);
            }else{
                tickHandler.removeMessages(2);
            }
            ticking = tick;
        }
    }

    private synchronized void updateText(long now) {
        // The duration is rounded down to whole seconds. A base in the future gives a negative
        // count.
        long seconds = now - base;
        seconds /= 1000;
        String text = formatDuration(seconds);

        if (format != null) {
            Locale loc = Locale.getDefault();
            if (formatter == null || !loc.equals(locale)) {
                locale = loc;
                formatter = new Formatter(formatBuilder, loc);
            }
            formatBuilder.setLength(0);
            formatArgs[0] = text;
            try {
                formatter.format(format, formatArgs);
                text = formatBuilder.toString();
            }catch (IllegalFormatException ex) {
                if (!formatErrorLogged) {
                    FileLogger.warn("SystemClockChronometer", "Illegal format string: " + format);
                    formatErrorLogged = true;
                }
            }
        }
        setText(text);
    }

    /**
     * For example, 3725 seconds gives 1 hour, leaves 125, then 2 minutes and 5 seconds. The three
     * values fill the string resource's format.
     */
    private String formatDuration(long seconds) {
        long hours = 0;
        long minutes = 0;

        if (seconds >= 3600) {
            hours = seconds / 3600;
            seconds -= hours * 3600;
        }
        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds -= minutes * 60;
        }

        return String.format(getResources().getString(R.string.timecard_time_format),hours, minutes, seconds);
    }
}
