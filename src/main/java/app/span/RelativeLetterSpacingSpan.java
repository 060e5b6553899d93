/*
 * Turns a spacing given in text-size units into em-based letter spacing by dividing it by the
 * effective text width, which is size times horizontal scale, in both the measure and draw passes.
 */
package app.span;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class RelativeLetterSpacingSpan extends MetricAffectingSpan {
   private final float spacing;

   public RelativeLetterSpacingSpan(float spacing) {
      this.spacing = spacing;
   }

   private final void applyRelativeSpacing(TextPaint tp) {
      float actualTextWidth = tp.getTextSize() * tp.getTextScaleX();
      // A zero size or scale leaves the spacing unchanged, which avoids dividing by zero. Spacing
      // 2 at size 20 and scale 1 gives 0.1 em.
      if (actualTextWidth != 0.0F) {
         tp.setLetterSpacing(this.spacing / actualTextWidth);
      }

   }

   @Override
   public void updateDrawState(TextPaint tp) {
      this.applyRelativeSpacing(tp);
   }

   @Override
   public void updateMeasureState(TextPaint tp) {
      this.applyRelativeSpacing(tp);
   }
}
