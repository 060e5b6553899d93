/*
 * Adds a horizontal skew on top of whatever skew the paint already has, in both measuring and
 * drawing, so nested skew spans accumulate.
 */
package app.span;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class SkewXSpan extends MetricAffectingSpan {
   private final float skew;

   public SkewXSpan(float skew) {
      this.skew = skew;
   }

   @Override
   public void updateDrawState(TextPaint paint) {
      paint.setTextSkewX(this.skew + paint.getTextSkewX());
   }

   @Override
   public void updateMeasureState(TextPaint paint) {
      paint.setTextSkewX(this.skew + paint.getTextSkewX());
   }
}
