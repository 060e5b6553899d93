/*
 * Static UI helpers for text casing, drawable recoloring, dp-to-pixel conversion, popup dimming,
 * view snapshots and HTML-to-bulleted text. Most of them read resources through the application
 * context; the two-argument dp helpers use the context passed in.
 */
package com.evvivan.smartfleet.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import app.BaseApplication;

import com.evvivan.smartfleet.ui.widget.CustomBulletSpan;
import com.evvivan.smartfleet.ui.widget.HtmlTagHandler;

import java.util.Arrays;
import java.util.stream.Collectors;

public class UiUtils {

    /**
     * Upper-cases the first character and lower-cases the rest, so "mcDONALD" becomes "Mcdonald";
     * the string must be non-empty.
     */
    public static String capitalize(final String line) {
        return capitalizeWord(line);
    }

    public static void setDrawableColor(Drawable drawable, int color) {
        if (drawable == null) {
            return;
        }

        // Mutating first keeps the color change from reaching other drawables loaded from the same
        // resource. Drawable types other than the three below are left unchanged.
        Drawable d = drawable.mutate();

        if (d instanceof ShapeDrawable) {
            ((ShapeDrawable) d).getPaint().setColor(color);
        } else if (d instanceof GradientDrawable) {
            ((GradientDrawable) d).setColor(color);
        } else if (d instanceof ColorDrawable) {
            ((ColorDrawable) d).setColor(color);
        }
    }

    public static int dpToPx(int dp) {
        // Scales by densityDpi/160 and then rounds. At 240 dpi, 3 dp gives 4.5 and rounds to 5,
        // whereas dpToPixels truncates the same value to 4.
        return Math.round(dp * (BaseApplication.getAppContext().getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static void dimBackground(PopupWindow popupWindow) {
        // Expects the popup to be showing, so that its root view is the popup window's top view
        // and carries WindowManager layout params.
        View container = popupWindow.getContentView().getRootView();
        Context context = popupWindow.getContentView().getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        // Adds the dim flag to the existing window flags, and re-applying the params dims the
        // content behind the popup at 0.6.
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = 0.6f;
        wm.updateViewLayout(container, p);
    }

    public static void dimBehind(PopupWindow popupWindow) {
        dimBackground(popupWindow);
    }

    public static int convertDpToPx(Context context, int dp) {
        return dpToPixels(context, dp);
    }

    public static int dpToPixels(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Bitmap viewToBitmap(View view, int width, int height) {
        // The bitmap takes the view's measured size, so the view must already be measured. The
        // width and height arguments only set the layout bounds used while drawing.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        view.layout(0, 0, width, height);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Return {@link Color#WHITE} or {@link Color#BLACK} based on the brightness intensity
     *
     * @param color An integer in the ARGB format.
     * @return Color black or white
     */
    public static int contrastingTextColor(int color) {
        // Calculate the perceptive luminance (aka luma) - human eye favors green color...
        double luma = ((0.299 * Color.red(color)) + (0.587 * Color.green(color)) + (0.114 * Color.blue(color))) / 255;

        // Return black for bright colors, white for dark colors
        return 1 - luma < 0.5 ? Color.BLACK : Color.WHITE;
    }

    public static Drawable getTintedDrawable(int resource, int color) {
        // The color argument is a color resource id, which is resolved here. If getDrawable yields
        // null, null is returned without any tint.
        Drawable d = ContextCompat.getDrawable(BaseApplication.getAppContext(), resource);

        int tint = ContextCompat.getColor(BaseApplication.getAppContext(), color);

        if (d != null) {
            d.mutate();
            // SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint.
            d.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

        return d;
    }

    public static SpannableStringBuilder htmlToBulletedText(String text, int bulletColor) {
        // API 24 and later parse in legacy mode; older versions rely on HtmlTagHandler instead.
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(text, null, new HtmlTagHandler());
        SpannableStringBuilder spb = new SpannableStringBuilder(spanned);

        // Remove end spacing
        while (spb.length() > 0 && spb.charAt(spb.length() - 1) == '\n') {
            spb.delete(spb.length() - 1, spb.length());
        }

        // get text bullets
        BulletSpan[] bulletSpans = spb.getSpans(0, spb.length(), BulletSpan.class);

        for (BulletSpan bulletSpan : bulletSpans) {
            // The spans were collected before the loop, so replacing them does not disturb
            // iteration. Each custom bullet covers exactly the range of the span it replaces.
            int start = spb.getSpanStart(bulletSpan);
            int end = spb.getSpanEnd(bulletSpan);

            // Remove the default bullet
            spb.removeSpan(bulletSpan);

            // Add custom bullet
            int indentSize = UiUtils.dpToPx(3);
            int leadingSize = UiUtils.dpToPx(8);

            // INCLUSIVE_EXCLUSIVE makes text inserted at the start of an item join its bullet,
            // while text inserted at its end does not.
            spb.setSpan(new CustomBulletSpan(indentSize, leadingSize, bulletColor), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return spb;
    }

    private static String capitalizeWord(String word) {
        String prefix = word.substring(0, 1);

        return prefix.toUpperCase() + word.substring(1).toLowerCase();
    }

    public static String titleCase(String sentence) {
        if (Utils.isBlankString(sentence)) {
            return sentence;
        }

        // Trims the input, splits it on runs of whitespace and rejoins the words with single
        // spaces, so "  hELLO   wORLD " becomes "Hello World". Blank input is returned as it is.
        return Arrays.stream(sentence.trim().split("\\s+"))
                .map(w -> UiUtils.capitalize(w)).collect(Collectors.joining(" "));
    }
}
