/*
 * Keeps the bounds and both selections as doubles and converts them to the caller's number type
 * only on the way out, using the class of the last value passed in. Drawing and touch share one
 * mapping between values and x positions, inset by twice the thumb radius on each side. A press
 * picks a thumb, every later event moves it until release, and each move rounds to a whole number
 * and keeps min at or below max.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with two thumbs that selects a range of whole numbers between an absolute minimum
 * and maximum (0 to 24 unless set). Each thumb shows its value, formatted by the value formatter.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface ValueFormatter {
        String format(Number value);
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private double absoluteMin = 0;
    private double absoluteMax = 24;
    private double selectedMin = 0;
    private double selectedMax = 24;
    /**
     * Set from the class of the last value given; it decides the boxed type the getters and labels
     * return.
     */
    private Class<? extends Number> numberType = Integer.class;
    private ValueFormatter valueFormatter;

    /** The thumb being dragged: 0 none, 1 minimum, 2 maximum. */
    private int pressedThumb;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(4 * density);
        rangePaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        rangePaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setRangeValues(T min, T max) {
        numberType = min.getClass();
        absoluteMin = min.doubleValue();
        absoluteMax = max.doubleValue();
        // The selected minimum is clamped first so the maximum can then be clamped against its new
        // value.
        selectedMin = clamp(selectedMin, absoluteMin, absoluteMax);
        selectedMax = clamp(selectedMax, selectedMin, absoluteMax);
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        numberType = value.getClass();
        // Kept between the lower bound and the current maximum, so the thumbs never cross.
        selectedMin = clamp(value.doubleValue(), absoluteMin, selectedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        numberType = value.getClass();
        selectedMax = clamp(value.doubleValue(), selectedMin, absoluteMax);
        invalidate();
    }

    public T getSelectedMinValue() {
        return toNumber(selectedMin);
    }

    public T getSelectedMaxValue() {
        return toNumber(selectedMax);
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private T toNumber(double value) {
        // Long and Integer results are rounded, while Double and Float keep fractions; any other
        // class falls back to Integer.
        long rounded = Math.round(value);
        if (numberType == Long.class) {
            return (T) Long.valueOf(rounded);
        } else if (numberType == Double.class) {
            return (T) Double.valueOf(value);
        } else if (numberType == Float.class) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Integer.valueOf((int) rounded);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private float thumbRadius() {
        return 10 * getResources().getDisplayMetrics().density;
    }

    private float valueToX(double value) {
        float padding = thumbRadius() * 2;
        double span = absoluteMax - absoluteMin;
        // Equal bounds put every value at the left end instead of dividing by zero.
        double fraction = span == 0 ? 0 : (value - absoluteMin) / span;
        // At density 2 the radius is 20 px and the padding 40; on a 440 px view the track spans
        // 360 px, so value 6 of 0..24 sits at 40 + 0.25 * 360 = 130.
        return (float) (padding + fraction * (getWidth() - 2 * padding));
    }

    private double xToValue(float x) {
        float padding = thumbRadius() * 2;
        float width = getWidth() - 2 * padding;
        // Touches beyond either end are clamped to the bound; x 130 in the example above maps back
        // to 6.
        double fraction = width <= 0 ? 0 : clamp((x - padding) / width, 0, 1);
        // Rounded to a whole number, so dragging snaps to whole values even when numberType is
        // Double or Float.
        return Math.round(absoluteMin + fraction * (absoluteMax - absoluteMin));
    }

    private String label(double value) {
        T number = toNumber(value);
        return valueFormatter != null ? valueFormatter.format(number) : String.valueOf(number);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Two text heights leave room for the labels above the thumbs and a margin below them.
        int height = (int) (thumbRadius() * 2 + textPaint.getTextSize() * 2 + getPaddingTop() + getPaddingBottom());
        // Width takes whatever the parent offers, falling back to the suggested minimum when the
        // spec is unspecified.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line sits half a text height below the label baselines plus one thumb radius, so the
        // thumbs clear the text.
        float lineY = getPaddingTop() + textPaint.getTextSize() * 1.5f + thumbRadius();
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        canvas.drawLine(valueToX(absoluteMin), lineY, valueToX(absoluteMax), lineY, linePaint);
        canvas.drawLine(minX, lineY, maxX, lineY, rangePaint);
        canvas.drawCircle(minX, lineY, thumbRadius(), thumbPaint);
        canvas.drawCircle(maxX, lineY, thumbRadius(), thumbPaint);
        float textY = getPaddingTop() + textPaint.getTextSize();
        canvas.drawText(label(selectedMin), minX, textY, textPaint);
        canvas.drawText(label(selectedMax), maxX, textY, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a tie the one that can still move toward the touch.
                float toMin = Math.abs(x - valueToX(selectedMin));
                float toMax = Math.abs(x - valueToX(selectedMax));
                if (toMin < toMax || (toMin == toMax && x < valueToX(selectedMin))) {
                    pressedThumb = 1;
                } else {
                    pressedThumb = 2;
                }
                // Stops a scrolling parent from taking over the drag; this is released again on up
                // or cancel.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The pressed thumb jumps to the touch point straight away.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel also take the last position before the thumb is let go.
                moveThumb(x);
                pressedThumb = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(float x) {
        double value = xToValue(x);
        // With pressedThumb 0 nothing changes, but the view is still redrawn.
        if (pressedThumb == 1) {
            selectedMin = clamp(value, absoluteMin, selectedMax);
        } else if (pressedThumb == 2) {
            selectedMax = clamp(value, selectedMin, absoluteMax);
        }
        invalidate();
    }
}
