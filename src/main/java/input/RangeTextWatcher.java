package input;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a number field to whole numbers from min to max: an edit that leaves a value outside the
 * range (or no number) is undone and the previous text comes back. An empty field is allowed.
 */
public class RangeTextWatcher implements TextWatcher {

    private final EditText editText;
    private final long min;
    private final long max;
    private String previous = "";
    private boolean restoring;

    public RangeTextWatcher(EditText editText, long min, long max) {
        this.editText = editText;
        this.min = min;
        this.max = max;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!restoring) {
            previous = s.toString();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (restoring || s.length() == 0) {
            return;
        }
        if (!inRange(s.toString())) {
            restoring = true;
            editText.setText(previous);
            editText.setSelection(previous.length());
            restoring = false;
        }
    }

    private boolean inRange(String text) {
        try {
            long value = Long.parseLong(text.trim());
            return value >= min && value <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
