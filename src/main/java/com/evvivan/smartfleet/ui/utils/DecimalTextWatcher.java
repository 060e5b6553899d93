/*
 * Reformats the field after each edit through format, ignoring the edit its own setText causes.
 * format strips the text to digits and points, splits at the first point, truncates both parts and
 * adds back grouping and prefix, so its own output formats to itself.
 */
package com.evvivan.smartfleet.ui.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Formats an amount field as it is typed: the prefix (a currency symbol, or none), at most
 * maxDigits whole digits, at most decimals digits after the point, and, unless turned off, the
 * whole part grouped by thousands ("$ 1,234.5"). Readers strip everything but digits and the
 * point before parsing.
 */
public class DecimalTextWatcher implements TextWatcher {

    private final TextView view;
    private final String prefix;
    private final int decimals;
    private final int maxDigits;
    private final boolean grouping;
    private boolean formatting;

    public DecimalTextWatcher(TextView view, String prefix, int decimals, int maxDigits) {
        this(view, prefix, decimals, maxDigits, true);
    }

    public DecimalTextWatcher(TextView view, String prefix, int decimals, int maxDigits, boolean grouping) {
        this.view = view;
        this.prefix = prefix == null ? "" : prefix;
        this.decimals = decimals;
        this.maxDigits = maxDigits;
        this.grouping = grouping;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        // Only a changed string is written back, and the flag blocks the nested call that setText
        // triggers.
        String formatted = format(s.toString());
        if (!formatted.equals(s.toString())) {
            formatting = true;
            view.setText(formatted);
            // The cursor goes to the end, since added or removed commas shift the typed position.
            if (view instanceof android.widget.EditText) {
                ((android.widget.EditText) view).setSelection(formatted.length());
            }
            formatting = false;
        }
    }

    String format(String text) {
        // Text without the prefix, such as after part of it is deleted, is stripped whole and the
        // prefix is added back on return.
        String plain = text.startsWith(prefix) ? text.substring(prefix.length()) : text;
        plain = plain.replaceAll("[^\\d.]", "");
        if (plain.isEmpty()) {
            return "";
        }
        int point = plain.indexOf('.');
        String whole = point < 0 ? plain : plain.substring(0, point);
        // Points after the first are dropped: "1.2.3" gives whole "1" and fraction "23". A
        // trailing point leaves an empty fraction, kept so "12." survives while typing.
        String fraction = point < 0 ? null : plain.substring(point + 1).replace(".", "");
        if (whole.length() > maxDigits) {
            whole = whole.substring(0, maxDigits);
        }
        if (fraction != null && fraction.length() > decimals) {
            fraction = fraction.substring(0, decimals);
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            // A comma goes before each digit that has a multiple of 3 digits after it: "12345" has
            // 3 after index 2, giving "12,345".
            if (grouping && i > 0 && (whole.length() - i) % 3 == 0) {
                out.append(',');
            }
            out.append(whole.charAt(i));
        }
        // With decimals 0, the point and fraction are dropped.
        if (fraction != null && decimals > 0) {
            out.append('.').append(fraction);
        }
        return prefix + out;
    }
}
