package app.span;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets letter spacing in ems, replacing any value from an earlier span rather than adding to it.
 */
public final class LetterSpacingSpan extends MetricAffectingSpan {
   private final float spacing;

   public LetterSpacingSpan(float spacing) {
      this.spacing = spacing;
   }

   @Override
   public void updateDrawState(TextPaint tp) {
      tp.setLetterSpacing(this.spacing);
   }

   @Override
   public void updateMeasureState(TextPaint tp) {
      tp.setLetterSpacing(this.spacing);
   }
}
