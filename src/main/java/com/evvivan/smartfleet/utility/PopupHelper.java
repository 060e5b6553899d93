package com.evvivan.smartfleet.utility;

import android.text.Html;
import android.text.Spanned;

/**
 * The UI helpers of {@link UiUtils} under the name popups and cards use, with HTML text.
 */
public class PopupHelper extends UiUtils {

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
