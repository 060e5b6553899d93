/*
 * Forces each line under the span to a fixed height of ceil(lineHeight) pixels and splits the
 * spare or missing space between top and bottom by topRatio. Metrics are computed once, from the
 * first line that reaches chooseHeight, and are reused after that. A line that starts at topOffset
 * can keep the font's ascent, and a line that ends at bottomOffset can keep the font's descent.
 * ascentDelta and descentDelta report how far those edges differ from the font's own metrics.
 */
package app.span;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public final class LineHeightAlignSpan implements LineHeightSpan {
   private final float lineHeight;
   private final int topOffset;
   private final int bottomOffset;
   private final boolean includeFontPadding;
   private final boolean topAlign;
   private final float topRatio;
   private int firstAscent;
   private int firstDescent;
   private int lastDescent;
   private int lastAscent;
   private int ascentDelta;
   private int descentDelta;

   public LineHeightAlignSpan(float lineHeight, int topOffset, int bottomOffset, boolean includeFontPadding, boolean topAlign, float topRatio) {
      this.lineHeight = lineHeight;
      this.topOffset = topOffset;
      this.bottomOffset = bottomOffset;
      this.includeFontPadding = includeFontPadding;
      this.topAlign = topAlign;
      this.topRatio = topRatio;
      // Integer.MIN_VALUE in firstAscent marks that metrics have not been computed yet.
      this.firstAscent = Integer.MIN_VALUE;
      this.firstDescent = Integer.MIN_VALUE;
      this.lastDescent = Integer.MIN_VALUE;
      this.lastAscent = Integer.MIN_VALUE;
      // Accepts only ratios in 0..1 or the sentinel -1, so values such as 1.5 or -0.5 throw at
      // construction.
      if (!(0.0F <= this.topRatio && this.topRatio <= 1.0F) && this.topRatio != -1.0F) {
         throw new IllegalStateException("topRatio should be in [0..1] range or -1");
      }
   }

   private final void computeMetrics(Paint.FontMetricsInt fm) {
      // Holds the font height, and spaceBelow is the spare space left in the rounded-up line
      // height.
      int spaceAbove = FontMetricsUtils.getHeight(fm);
      int lineHeightPx = (int)Math.ceil((double)this.lineHeight);
      int spaceBelow = lineHeightPx - spaceAbove;
      float ratio = this.topRatio;
      // A ratio of -1 takes the top share from the font's own ascent.
      if (ratio == -1.0F) {
         ratio = Math.abs((float)fm.ascent) / FontMetricsUtils.getHeight(fm);
      }
      // Spare space puts the (1 - ratio) share below the descent, while a shortfall takes the
      // ratio share from below. Font height 50, descent 10, line height 70 and ratio 0.5 leave 20
      // spare, 10 of it below, so descent becomes 20 and ascent 20 - 70 = -50.
      float extraSpace = spaceBelow <= 0 ? (float)Math.ceil((double)((float)spaceBelow * ratio)) : (float)Math.ceil((double)((float)spaceBelow * (1.0F - ratio)));
      int origDescent = fm.descent;
      this.lastDescent = (int)extraSpace + fm.descent;
      this.firstDescent = this.lastDescent - lineHeightPx;
      this.firstAscent = this.includeFontPadding ? fm.ascent : this.firstDescent;
      // With topAlign the last line keeps the font's original descent.
      this.lastAscent = this.topAlign ? origDescent : this.lastDescent;
      this.ascentDelta = fm.ascent - this.firstAscent;
      this.descentDelta = this.lastAscent - origDescent;
   }

   /**
    * The copy is a fresh instance, so it recomputes metrics on first use.
    */
   public final LineHeightAlignSpan copyWith(int top, int bottom, boolean hasFirstOrLastPadding) {
      return new LineHeightAlignSpan(this.lineHeight, top, bottom, hasFirstOrLastPadding, this.topAlign, this.topRatio);
   }

   public final int getAscentDelta() {
      return this.ascentDelta;
   }

   @Override
   public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
      if (FontMetricsUtils.getHeight(fm) > 0) {
         boolean hasFirstPadding = start == this.topOffset;
         boolean hasLastPadding = end == this.bottomOffset;
         // A line that is both first and last, with font padding and topAlign, keeps the font's
         // metrics unchanged.
         if (!hasFirstPadding || !hasLastPadding || !this.includeFontPadding || !this.topAlign) {
            // Cached from the first line seen, so later lines with different font metrics still
            // receive the same values.
            if (this.firstAscent == Integer.MIN_VALUE) {
               this.computeMetrics(fm);
            }

            fm.ascent = hasFirstPadding ? this.firstAscent : this.firstDescent;
            fm.descent = hasLastPadding ? this.lastAscent : this.lastDescent;
         }

      }
   }

   public final int getDescentDelta() {
      return this.descentDelta;
   }

   public final boolean isTopAlign() {
      return this.topAlign;
   }
}
