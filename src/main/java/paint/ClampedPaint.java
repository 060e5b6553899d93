/*
 * Paint that clamps alpha to 0 to 255 and ignores text locale lists; constructors can set flags
 * and a PorterDuff transfer mode.
 */
package paint;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.LocaleList;

import com.airbnb.lottie.utils.MiscUtils;

public class ClampedPaint extends Paint {
    public ClampedPaint() {
    }

    public ClampedPaint(int flags) {
        super(flags);
    }

    public ClampedPaint(PorterDuff.Mode porterMode) {
        setXfermode(new PorterDuffXfermode(porterMode));
    }

    public ClampedPaint(int flags, PorterDuff.Mode porterMode) {
        super(flags);
        setXfermode(new PorterDuffXfermode(porterMode));
    }

    @Override // android.graphics.Paint
    public void setAlpha(int a) {
        int i = Build.VERSION.SDK_INT;
        // Below API 30 the clamped alpha is written into the color's top byte, keeping its RGB
        // bits; a = 300 turns 0x80112233 into 0xFF112233.
        if (i < 30) {
            int clampedValue = MiscUtils.clamp(a, 0, 255);
            int color = getColor();
            setColor((clampedValue << 24) | (color & 16777215));
            return;
        }
        super.setAlpha(MiscUtils.clamp(a, 0, 255));
    }

    @Override // android.graphics.Paint
    public void setTextLocales(LocaleList locales) {
    }
}
