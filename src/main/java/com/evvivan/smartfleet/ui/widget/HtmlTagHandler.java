/*
 * Wraps the text of each li element, plus the newline that closes it, in a BulletSpan, so every
 * item sits on its own line.
 */
package com.evvivan.smartfleet.ui.widget;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

/**
 * Gives list items of HTML a BulletSpan where Html handles no lists itself (before API 24).
 */
public class HtmlTagHandler implements Html.TagHandler {
    /**
     * Stays -1 while no item is open, so a closing tag with no matching opening tag adds nothing.
     */
    private int itemStart = -1;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (!"li".equalsIgnoreCase(tag)) {
            return;
        }
        if (opening) {
            if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                output.append('\n');
            }
            // For two items A and B the output becomes A, newline, B, newline, with bullets over
            // 0..2 and 2..4; no newline is added before an item when the text is empty or already
            // ends in one.
            itemStart = output.length();
        } else if (itemStart >= 0) {
            output.append('\n');
            output.setSpan(new BulletSpan(), itemStart, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemStart = -1;
        }
    }
}
