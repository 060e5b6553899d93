package filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a number field within min..max while the user types: an edit that would give a number
 * above max, or text that is no number, is dropped. A number below min is kept while more digits
 * can still follow (it is shorter than max); the field's owner corrects what stays below min.
 */
public class MinMaxInputFilter implements InputFilter {

    private final int min;
    private final int max;

    public MinMaxInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            long value = Long.parseLong(result);
            if (value > max) {
                return "";
            }
            if (value < min && result.length() >= String.valueOf(max).length()) {
                return "";
            }
            return null;
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
