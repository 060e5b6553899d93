/*
 * Maps a k0_2 annotation to an Android TtsSpan. Only the m0_2 subtype is handled, and any other
 * type throws NoWhenBranchMatchedException.
 */
package app.text;

import android.text.style.TtsSpan;

import androidx.compose.ui.text.k0_2;
import androidx.compose.ui.text.m0_2;

import kotlin.NoWhenBranchMatchedException;

public abstract class TtsSpans {

    public static final TtsSpan toTtsSpan(k0_2 ttsAnnotation) {
        if (ttsAnnotation instanceof m0_2) {
            return TtsSpans.toVerbatimTtsSpan((m0_2) ttsAnnotation);
        }
        throw new NoWhenBranchMatchedException();
    }

    public static final TtsSpan toVerbatimTtsSpan(m0_2 verbatim) {
        // Builds a verbatim TtsSpan from the string returned by verbatim.a().
        return new TtsSpan.VerbatimBuilder(verbatim.a()).build();
    }
}
