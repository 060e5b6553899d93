/*
 * Computes horizontal offsets for ellipsized lines whose text overflows the layout. The left
 * offset applies to left-to-right paragraphs that start before x=0, and the right offset to
 * right-to-left paragraphs that end past the layout width. Each offset is 0 when the line is not
 * ellipsized or its condition does not hold. The $default variants fall back to the layout's
 * paint.
 */
package app.span;

import android.graphics.Paint;
import android.text.Layout;

import app.text.EllipsisUtils;

public abstract class EllipsisOffsets {
   public static final float getLeftEllipsisOffset(Layout $this$getLeftEllipsisOffset, int line, Paint paint) {
      float offsetX = 0.0F;
      float lineLeft = $this$getLeftEllipsisOffset.getLineLeft(line);
      if (EllipsisUtils.isEllipsized($this$getLeftEllipsisOffset, line) && $this$getLeftEllipsisOffset.getParagraphDirection(line) == 1 && lineLeft < 0.0F) {
         // Visible width runs from the line's left edge to the point where the ellipsis starts,
         // plus the measured ellipsis glyph.
         float lineWidth = $this$getLeftEllipsisOffset.getPrimaryHorizontal($this$getLeftEllipsisOffset.getLineStart(line) + $this$getLeftEllipsisOffset.getEllipsisStart(line)) - lineLeft + paint.measureText("…");
         Layout.Alignment alignment = $this$getLeftEllipsisOffset.getParagraphAlignment(line);
         if (alignment == Layout.Alignment.ALIGN_CENTER) {
            // Centered lines first undo the overhang and then center the visible run: lineLeft
            // -30, width 200 and visible width 160 give 30 + 20 = 50.
            offsetX = Math.abs(lineLeft) + ($this$getLeftEllipsisOffset.getWidth() - lineWidth) / (float)2;
         } else {
            // Other alignments push the visible run fully to the right edge, so the same numbers
            // give 30 + 40 = 70.
            offsetX = Math.abs(lineLeft) + ($this$getLeftEllipsisOffset.getWidth() - lineWidth);
         }
      }

      return offsetX;
   }

   // Falls back to the layout's own paint when bit 2 of the mask is set.
   public static float getLeftEllipsisOffset$default(Layout layout, int line, Paint paint, int mask, Object marker) {
      if ((mask & 2) != 0) {
         paint = layout.getPaint();
      }

      return getLeftEllipsisOffset(layout, line, paint);
   }

   public static final float getRightEllipsisOffset(Layout $this$getRightEllipsisOffset, int line, Paint paint) {
      float offsetX = 0.0F;
      if (EllipsisUtils.isEllipsized($this$getRightEllipsisOffset, line)) {
         int paragraphDirection = $this$getRightEllipsisOffset.getParagraphDirection(line);
         // Only a right-to-left paragraph whose right edge passes the layout width needs a shift.
         if (paragraphDirection == -1 && $this$getRightEllipsisOffset.getWidth() < $this$getRightEllipsisOffset.getLineRight(line)) {
            float ellipsisLeft = $this$getRightEllipsisOffset.getPrimaryHorizontal($this$getRightEllipsisOffset.getLineStart(line) + $this$getRightEllipsisOffset.getEllipsisStart(line));
            // Visible width runs from the ellipsis start to the line's right edge, plus the
            // ellipsis glyph.
            float lineWidth = $this$getRightEllipsisOffset.getLineRight(line) - ellipsisLeft + paint.measureText("…");
            Layout.Alignment alignment = $this$getRightEllipsisOffset.getParagraphAlignment(line);
            if (alignment == Layout.Alignment.ALIGN_CENTER) {
               // The result is negative, a leftward shift: width 200, lineRight 230 and visible
               // width 160 give -30 - 20 = -50 when centered.
               offsetX = ($this$getRightEllipsisOffset.getWidth() - $this$getRightEllipsisOffset.getLineRight(line)) - ($this$getRightEllipsisOffset.getWidth() - lineWidth) / (float)2;
            } else {
               // With other alignments the same numbers give -30 - 40 = -70.
               offsetX = ($this$getRightEllipsisOffset.getWidth() - $this$getRightEllipsisOffset.getLineRight(line)) - ($this$getRightEllipsisOffset.getWidth() - lineWidth);
            }
         }
      }

      return offsetX;
   }

   // Falls back to the layout's own paint when bit 2 of the mask is set.
   public static float getRightEllipsisOffset$default(Layout layout, int line, Paint paint, int mask, Object marker) {
      if ((mask & 2) != 0) {
         paint = layout.getPaint();
      }

      return getRightEllipsisOffset(layout, line, paint);
   }
}
