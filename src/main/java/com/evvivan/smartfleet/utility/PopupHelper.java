package com.evvivan.smartfleet.utility;

import android.text.SpannableStringBuilder;

/**
 * The UI helpers of {@link UiUtils} under the name popups and cards use.
 */
public class PopupHelper extends UiUtils {

    /**
     * HTML text with its list items as bullets of the given colour.
     */
    public static SpannableStringBuilder fromHtml(String html, int bulletColor) {
        return htmlToBulletedText(html, bulletColor);
    }
}
