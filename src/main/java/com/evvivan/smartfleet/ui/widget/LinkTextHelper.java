package com.evvivan.smartfleet.ui.widget;

import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Turns one part of a TextView's text into a link that runs a click listener.
 */
public final class LinkTextHelper {

    private LinkTextHelper() {
    }

    /**
     * Makes the first occurrence of linkText in the view's current text clickable; the text is left
     * as it is when it does not hold linkText.
     */
    public static void applyLink(TextView textView, String linkText, final boolean underline,
            final View.OnClickListener listener) {
        CharSequence text = textView.getText();
        int start = text.toString().indexOf(linkText);
        if (start < 0) {
            return;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(underline);
            }
        }, start, start + linkText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
