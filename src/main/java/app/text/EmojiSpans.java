/*
 * For each range in a list, calls c0_2.a on the range's a() value and then removes every j_2 span
 * found between its b() and c() positions.
 */
package app.text;

import android.text.Spannable;

import androidx.appcompat.app.c0_2;
import androidx.compose.ui.text.w_2;
import androidx.compose.ui.text.d_2.c_2;
import androidx.emoji2.text.j_2;

import span.SpanContext;

import java.util.List;

public abstract class EmojiSpans {

    // Removes the spans found in the range.
    private static void removeEmojiSpans(
        Spannable spannable, w_2 textParams, int start, int end,
        SpanContext spanContext)
    {
        // getSpans returns spans that overlap start..end, so a span only partly inside the range
        // is removed whole.
        j_2[] spans = spannable.getSpans(start, end, j_2.class);
        for (j_2 currentSpan : spans) {
            spannable.removeSpan(currentSpan);
        }
    }


    public static final void applyEmojiSpans(
        Spannable spannable, List<c_2> spanRanges, SpanContext spanContext)
    {
        int i = 0;
        // The list size is read once, before the loop starts.
        for (int size = spanRanges.size(); i < size; i++) {
            c_2 spanRange = spanRanges.get(i);
            c0_2.a(spanRange.a());
            removeEmojiSpans(spannable, null, spanRange.b(), spanRange.c(), spanContext);
        }
    }
}
