package app.span;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the same feature settings for measuring and drawing, so measured widths match drawn glyphs.
 */
public final class FontFeatureSpan extends MetricAffectingSpan {
   private final String settings;

   public FontFeatureSpan(String settings) {
      this.settings = settings;
   }

   @Override
   public void updateDrawState(TextPaint tp) {
      tp.setFontFeatureSettings(this.settings);
   }

   @Override
   public void updateMeasureState(TextPaint tp) {
      tp.setFontFeatureSettings(this.settings);
   }
}
