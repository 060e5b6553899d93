/*
 * Extends AppCompatEditText so that two XML attributes, read in loadAttributes, pick a typeface
 * through FontFace and FontLoader and a tint color painted over every compound drawable. Each
 * override that replaces compound drawables calls applyDrawableTint afterwards, so drawables set
 * later in code are tinted too. Pre-IME key events can be handed to a KeyEventListener given to
 * setOnKeyEventListener.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.FontFace;

/**
 * EditTextWithCustomFont surfaces the Android TextView with new styling changes.
 */
public class EditTextWithCustomFont extends AppCompatEditText {

    private KeyEventListener keyEventListener;

    // The tint color stays null and is only used if a color is found from xml.
    private Integer tintColor = null;

    /**
     * Built without attributes, so no custom font or tint is applied.
     */
    public EditTextWithCustomFont(Context context) {
        super(context);
    }

    public EditTextWithCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The super constructor can set drawables from XML before tintColor is assigned, so
        // loadAttributes ends by tinting whatever drawables exist by then.
        loadAttributes(attrs, context);
    }

    public EditTextWithCustomFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadAttributes(attrs, context);
    }

    /**
     * Applies the tint color to all of edittext's drawables.
     *
     */
    private void applyDrawableTint() {
        try {
            if (tintColor != null) {
                for (Drawable drawable : getCompoundDrawables()) {
                    if (drawable != null) {
                        // SRC_IN keeps each drawable's shape and alpha but paints its pixels in
                        // the tint color.
                        drawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so changing drawables never throws from the tint
            // step.
            FileLogger.error(EditTextWithCustomFont.class.getSimpleName(), "Error setting drawable tint.");
        }
    }

    private void loadAttributes(AttributeSet attrs, Context context) {
        if (attrs == null || context == null) {
            return;
        }

        // try-with-resources closes the TypedArray once both attributes have been read.
        try (TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditTextWithCustomFont, 0, 0);) {

            // The attribute at styleable index 1 holds a font id; -1 when absent skips the font
            // step, and so does an id that FontFace or FontLoader cannot resolve.
            int indx = arr.getInt(1, -1);

            if (indx >= 0) {
                FontFace ff = FontFace.enumForId(indx);

                if (ff != null) {
                    Typeface typeFace = FontLoader.getTypeface(ff.getName());

                    if (typeFace != null) {
                        this.setTypeface(typeFace);
                    }
                }
            }

            // The color is read only when index 0 has a value, so otherwise tintColor stays null
            // and drawables stay untinted.
            if (arr.hasValue(0)) {
                tintColor = arr.getColor(0, -1);
            }

            applyDrawableTint();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // A set listener fully replaces the default handling, and its return value decides whether
        // the event is consumed.
        if (keyEventListener != null) {
            return keyEventListener.onKeyPreIme(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        applyDrawableTint(); // different drawables are set; so tint those new drawables.
    }

    @Override
    public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelative(start, top, end, bottom);
        applyDrawableTint();
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        applyDrawableTint();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        applyDrawableTint();
    }

    /**
     * Set key event listener for edittext view.
     *
     * @param keyEventListener KeyEventListener to set
     */
    public void setOnKeyEventListener(KeyEventListener keyEventListener) {
        this.keyEventListener = keyEventListener;
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        applyDrawableTint();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        applyDrawableTint();
    }

    /**
     * Interface for pre-IME key events on the edittext.
     */
    public interface KeyEventListener {

        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }
}
