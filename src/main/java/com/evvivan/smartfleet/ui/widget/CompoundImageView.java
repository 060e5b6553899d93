package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.BaseApplication;

import com.evvivan.smartfleet.R;

public class CompoundImageView extends AppCompatImageView {

    private String fsTag;
    private boolean selected = false;

    public CompoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getFSType() {
        return fsTag;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * pos indexes both type_images and type_fs_tags, so the two arrays must list entries in the
     * same order. The tag set here is the fs string, which getFSType returns.
     */
    public void setImageId(int pos) {
        Resources res = getResources();

        try (TypedArray images = res.obtainTypedArray(R.array.type_images)) {
            Drawable drawable = images.getDrawable(pos);

            setImageDrawable(drawable);

            if (drawable != null) {
                // Clears any filter left on the new drawable itself before it is shown.
                drawable.clearColorFilter();
            }
        }

        try (TypedArray images = res.obtainTypedArray(R.array.type_fs_tags)) {
            fsTag = images.getString(pos);
            setTag(fsTag);
        }
    }

    /**
     * This will set the selected state and an associated color filter for the image view which will change the
     * color of the image view. The filters needs to be removed explicitly when setting the image
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;

        if (selected) {
            setColorFilter(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent), PorterDuff.Mode.MULTIPLY);
        } else {
            clearColorFilter();
        }
    }
}
