/*
 * Shows one entry of parallel typed-array resources. setImageId takes the drawable from
 * type_images and the label from type_names at the same index, puts the drawable on the side
 * chosen by imagePos, and stores the index as the view tag. setImagePos must be called before
 * setImageId, because the side is read only then.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.evvivan.smartfleet.R;

/**
 * Compound view with image and text.
 */

public class CompoundTextView extends AppCompatTextView {

    // 0 = left, 1 = top, 2 = right, 3 = bottom (index into the compound drawables)
    private int imagePos = 0;

    public CompoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompoundTextView(Context context) {
        super(context, null);
    }

    public void setImageId(int pos) {
        Drawable drawable;
        String text;

        Resources res = getResources();
        // Try-with-resources closes the TypedArray. The color filter is cleared so the icon shows
        // in its own colors.
        try (TypedArray images = res.obtainTypedArray(R.array.type_images)) {
            drawable = images.getDrawable(pos);
            if (drawable != null) {
                drawable.clearColorFilter();
            }
        }

        try (TypedArray names = res.obtainTypedArray(R.array.type_names)) {
            text = names.getString(pos);
        }

        // imagePos must be between 0 and 3. Any other value matches no case and then throws
        // ArrayIndexOutOfBoundsException at the getCompoundDrawables lookup below.
        switch (imagePos) {
            case 0:
                setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                break;
            case 2:
                setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            case 1:
                setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                break;
            case 3:
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                break;
        }

        // The tag is the Integer index itself, so setImageId(2) makes getTag() return 2.
        setTag(pos);
        setText(text);
        getCompoundDrawables()[imagePos].clearColorFilter();
    }

    /**
     * Takes effect only at the next setImageId call. A drawable already shown stays on its current
     * side.
     */
    public void setImagePos(int imagePos) {
        this.imagePos = imagePos;
    }

}
