/* Stand-in for the dhaval2404 color picker (com.github.dhaval2404:colorpicker, not served by the registry): a dialog of color cells that reports the picked color; only the members the app calls. */
package com.github.dhaval2404.colorpicker;

import android.content.Context;

import com.github.dhaval2404.colorpicker.listener.ColorListener;
import com.github.dhaval2404.colorpicker.model.ColorShape;
import com.github.dhaval2404.colorpicker.model.ColorSwatch;

public class ColorPickerDialog {
    private ColorPickerDialog() { }

    public static class Builder {
        private final Context context;
        private String title = "Choose color";
        private ColorShape shape = ColorShape.CIRCLE;
        private String defaultColor = "";
        private ColorListener listener;
        private static final String[] SPECTRUM = spectrum();
        private static String[] spectrum() {
            String[] out = new String[25];
            for (int i = 0; i < 24; i++) out[i] = String.format("#%06x", android.graphics.Color.HSVToColor(new float[]{i * 15f, 0.75f, 0.95f}) & 0xFFFFFF);
            out[24] = "#ffffff";
            return out;
        }

        public Builder(Context context) { this.context = context; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setTitle(int titleRes) { this.title = context.getString(titleRes); return this; }
        public Builder setColorShape(ColorShape shape) { this.shape = shape; return this; }
        public Builder setDefaultColor(String hex) { this.defaultColor = hex == null ? "" : hex; return this; }
        public Builder setDefaultColor(int colorRes) { this.defaultColor = ColorCellDialog.hexOf(context, colorRes); return this; }
        public Builder setColorListener(ColorListener listener) { this.listener = listener; return this; }
        public void show() { ColorCellDialog.show(context, title, SPECTRUM, shape, defaultColor, listener); }
    }
}
