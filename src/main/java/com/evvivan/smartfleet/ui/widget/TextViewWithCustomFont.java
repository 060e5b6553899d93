package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.AppNavigator;

/**
 * TextViewWithCustomFont is a text view in the app's regular font, once the fonts are set.
 */
public class TextViewWithCustomFont extends AppCompatTextView {

    public TextViewWithCustomFont(Context context) {
        super(context);
        applyFont();
    }

    public TextViewWithCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public TextViewWithCustomFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    private void applyFont() {
        Typeface typeface = AppNavigator.getInstance().getRegularTypeface();
        if (typeface != null && !isInEditMode()) {
            // The style of the view (bold, italic) is kept on the app's font.
            setTypeface(typeface, getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
        }
    }
}
