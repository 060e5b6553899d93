/*
 * Shifts the baseline of spanned text by a fraction of the font ascent, and applies the same shift
 * when measuring and when drawing so layout and rendering agree.
 */
package app.span;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class AscentScaleSpan extends MetricAffectingSpan {
   private final float scale;

   public AscentScaleSpan(float scale) {
      this.scale = scale;
   }

   @Override
   public void updateDrawState(TextPaint paint) {
      // Paint ascent is negative, so a positive scale raises the text: ascent -20 with scale 0.5
      // adds -10 to any existing shift.
      paint.baselineShift = (int)((float)Math.ceil((double)(paint.ascent() * this.scale)) + (float)paint.baselineShift);
   }

   @Override
   public void updateMeasureState(TextPaint paint) {
      paint.baselineShift = (int)((float)Math.ceil((double)(paint.ascent() * this.scale)) + (float)paint.baselineShift);
   }
}
