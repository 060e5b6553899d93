/*
 * Shrinks the picture by the sampling factor and blurs it with two one-dimensional box-blur
 * passes, rows then columns, over one shared pixel array; the result stays at the reduced size.
 * The disk-cache key, equals and hashCode all depend on radius and sampling, so Glide caches each
 * setting apart.
 */
package com.evvivan.smartfleet.ui.utils;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide transformation that blurs a picture: scaled down by sampling, then a box blur of the given
 * radius (horizontal and vertical passes). Used to hide other drivers' faces.
 */
public class BlurTransformation extends BitmapTransformation {

    private static final String ID = "com.evvivan.smartfleet.ui.utils.BlurTransformation";

    private final int radius;
    private final int sampling;

    public BlurTransformation(int radius, int sampling) {
        this.radius = radius;
        // A sampling below 1 becomes 1, so the divisions in transform never divide by zero.
        this.sampling = Math.max(1, sampling);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = Math.max(1, toTransform.getWidth() / sampling);
        int height = Math.max(1, toTransform.getHeight() / sampling);
        // The copy is mutable, which the setPixels call at the end needs.
        Bitmap bitmap = Bitmap.createScaledBitmap(toTransform, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Radius in sampled pixels, at least 1 and at most the longer side: radius 10 with
        // sampling 4 gives 10 / 4 + 1 = 3.
        int r = Math.min(radius / sampling + 1, Math.max(width, height));
        boxBlur(pixels, width, height, r, true);
        boxBlur(pixels, width, height, r, false);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** One pass of a box blur along rows (horizontal) or columns, with a running sum per channel. */
    private static void boxBlur(int[] px, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int[] out = new int[len];
        for (int line = 0; line < lines; line++) {
            long a = 0, red = 0, g = 0, b = 0;
            int count = 0;
            // Starting r before the line fills the window before the first output; output i
            // averages the positions i - r to i + r that lie inside the line, so with r = 3
            // position 0 averages 0..3 (count 4) and position 10 averages 7..13 (count 7).
            for (int i = -r; i < len; i++) {
                int add = i + r;
                if (add < len) {
                    int c = px[index(line, add, w, horizontal)];
                    a += c >>> 24; red += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; count++;
                }
                int remove = i - r - 1;
                if (remove >= 0) {
                    int c = px[index(line, remove, w, horizontal)];
                    a -= c >>> 24; red -= (c >> 16) & 0xff; g -= (c >> 8) & 0xff; b -= c & 0xff; count--;
                }
                if (i >= 0) {
                    out[i] = (int) ((a / count) << 24 | (red / count) << 16 | (g / count) << 8 | (b / count));
                }
            }
            // Results are copied back only after the whole line is done, since removals read
            // earlier positions that in-place writes would already have blurred.
            for (int i = 0; i < len; i++) {
                px[index(line, i, w, horizontal)] = out[i];
            }
        }
    }

    private static int index(int line, int pos, int w, boolean horizontal) {
        return horizontal ? line * w + pos : pos * w + line;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + radius + sampling).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius
                && ((BlurTransformation) o).sampling == sampling;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + radius * 1000 + sampling * 10;
    }
}
