/*
 * Replaces the paint's typeface with a fixed one for spanned text. The measure and draw passes
 * both call the same helper, so text is measured with the face it is drawn in.
 */
package app.span;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class TypefaceSpan extends MetricAffectingSpan {
   private final Typeface typeface;

   public TypefaceSpan(Typeface typeface) {
      this.typeface = typeface;
   }

   private final void applyTypeface(Paint p) {
      p.setTypeface(this.typeface);
   }

   @Override
   public void updateDrawState(TextPaint paint) {
      this.applyTypeface(paint);
   }

   @Override
   public void updateMeasureState(TextPaint paint) {
      this.applyTypeface(paint);
   }
}
