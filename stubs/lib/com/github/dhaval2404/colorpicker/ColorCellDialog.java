/* Stand-in for the dhaval2404 color picker (com.github.dhaval2404:colorpicker, not served by the registry): a dialog of color cells that reports the picked color; only the members the app calls. */
package com.github.dhaval2404.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

import com.github.dhaval2404.colorpicker.listener.ColorListener;
import com.github.dhaval2404.colorpicker.model.ColorShape;

/** Shared by both pickers: shows the colors as cells and reports the tapped one. */
final class ColorCellDialog {
    private ColorCellDialog() { }

    static AlertDialog show(Context context, String title, String[] colors, ColorShape shape, String defaultColor, ColorListener listener) {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(5);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(title).setView(grid).setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = b.create();
        for (String hex : colors) {
            View cell = new View(context);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(shape == ColorShape.CIRCLE ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            bg.setColor(Color.parseColor(hex));
            if (hex.equalsIgnoreCase(defaultColor)) bg.setStroke(size / 12, Color.BLACK);
            cell.setBackground(bg);
            cell.setContentDescription(hex);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size; lp.height = size; lp.setMargins(size / 8, size / 8, size / 8, size / 8);
            cell.setLayoutParams(lp);
            // A tap closes the dialog and reports that color at once; the library instead marks
            // the tapped cell and reports the choice only when its positive button is pressed.
            cell.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) listener.onColorSelected(Color.parseColor(hex), hex);
            });
            grid.addView(cell);
        }
        dialog.show();
        return dialog;
    }

    static String hexOf(Context context, int colorRes) {
        return String.format("#%06x", context.getResources().getColor(colorRes, context.getTheme()) & 0xFFFFFF);
    }
}
