/*
 * Hands the input method the hint of an enclosing TextInputLayout when the field has none of its
 * own. The AppCompat view first builds the connection and fills the EditorInfo. Only when that
 * connection exists and no hint was set does this walk up the parents to the nearest
 * TextInputLayout and copy its hint.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.google.android.material.textfield.TextInputLayout;

/**
 * An AutoCompleteTextView for use inside a TextInputLayout: the keyboard gets the layout's hint,
 * as a TextInputEditText does.
 */
public class TextInputAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public TextInputAutoCompleteTextView(Context context) {
        super(context);
    }

    public TextInputAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // A hint already present in outAttrs is kept, and with no connection there is no input
        // session to describe.
        if (connection != null && outAttrs.hintText == null) {
            // Climbs through every ancestor, so containers between the field and the layout do not
            // stop the search. The first TextInputLayout found wins.
            for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof TextInputLayout) {
                    outAttrs.hintText = ((TextInputLayout) parent).getHint();
                    break;
                }
            }
        }
        return connection;
    }
}
