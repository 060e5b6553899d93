/*
 * An EditText that reformats its own text on every keystroke and offers getters that strip the
 * formatting back out. The watcher added by each constructor removes symbols, dots, commas and
 * spaces from the text. It then reads the digits as cents (decimals mode) or as a whole number,
 * adds a prefix built from currency, spacing and delimiter, and writes the result back. The
 * setters only change fields read at the next edit, so they should be called before text is
 * entered.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyEditText extends EditTextWithCustomFont {

    /**
     * The last string the watcher wrote back into the view.
     */
    private String formattedText = "";

    private String currency = "";

    private String separator = ",";

    private Boolean spacing = false;
    private Boolean delimiter = false;
    private Boolean decimals = true;

    private View clearButton;

    /**
     * Compared with the formatted length to decide whether the cursor is shown. It limits input
     * only once setMaxLength installs a LengthFilter.
     */
    private int maxLength = 20;

    public CurrencyEditText(Context context) {
        super(context);
        addFormatWatcher();
    }

    public CurrencyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addFormatWatcher();
    }

    public CurrencyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addFormatWatcher();
    }

    /**
     * In decimals mode the dot stays as the decimal point. For example, "Rs. 12.50" with currency
     * "Rs" and the delimiter on becomes ".12.50", then "12.50", which reads as 12.5. Without
     * decimals every dot is dropped, so "1.234" reads as 1234.
     */
    public double getCleanDoubleValue() {
        if (getText() == null) {
            return 0d;
        }

        // Empty or unparseable text returns 0 in both branches.
        if (decimals) {
            String s = getText().toString()
                    .replaceAll("[$,]", "")
                    .replaceAll(currency, "")
                    .replaceAll("\\s+", "");
            // The delimiter puts a dot right after the currency. Removing it stops that dot from
            // being read as part of the number.
            if (delimiter && s.startsWith(".")) {
                s = s.substring(1);
            }

            double value = 0d;
            try {
                value = Double.parseDouble(s);
            } catch (NumberFormatException e) {

            }

            return value;
        } else {
            String s = getText().toString()
                    .replaceAll("[$,.]", "")
                    .replaceAll(currency, "")
                    .replaceAll("\\s+", "");

            double value = 0d;
            try {
                value = Double.parseDouble(s);
            } catch (NumberFormatException e) {

            }

            return value;
        }
    }

    public int getCleanIntValue() {
        if (getText() == null) {
            return 0;
        }

        if (decimals) {
            String s = getText().toString()
                    .replaceAll("[$,]", "")
                    .replaceAll(currency, "")
                    .replaceAll("\\s+", "");
            if (delimiter && s.startsWith(".")) {
                s = s.substring(1);
            }

            int value = 0;
            try {
                // Rounds half up, so "12.50" gives 13.
                value = (int) Math.round(Double.parseDouble(s));
            } catch (NumberFormatException e) {

            }

            return value;
        } else {
            String s = getText().toString()
                    .replaceAll("[$,.]", "")
                    .replaceAll(currency, "")
                    .replaceAll("\\s+", "");

            int value = 0;
            try {
                // Integer.parseInt fails above 2147483647, and that input returns 0.
                value = Integer.parseInt(s);
            } catch (NumberFormatException e) {

            }

            return value;
        }
    }

    /**
     * Returns null only when getText is null. Unlike the numeric getters, decimals mode keeps
     * whitespace and the delimiter dot, so "Rs. 12.50" returns ". 12.50".
     */
    public String getCleanStringValue() {
        if (getText() == null) {
            return null;
        }

        if (decimals) {
            return getText().toString()
                    .replaceAll("[$,]", "")
                    .replaceAll(currency, "");
        } else {
            return getText().toString()
                    .replaceAll("[$,.]", "")
                    .replaceAll(currency, "")
                    .replaceAll("\\s+", "");
        }
    }

    public void addFormatWatcher() {
        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Skips text that equals the last formatted output, so no work is done when
                // nothing new was typed.
                if (!s.toString().equals(formattedText)) {

                    // The watcher detaches itself during its own setText so that the write does
                    // not re-enter this callback. It is re-added at the end.
                    removeTextChangedListener(this);

                    // The digits are re-read from scratch on each keystroke. For example, typing
                    // "5" after "$1.23" gives "$1.235", which strips to "1235".
                    String cleanString = s.toString()
                            .replaceAll("[$,.]", "")
                            .replaceAll(currency, "")
                            .replaceAll("\\s+", "");

                    if (cleanString.length() != 0) {
                        try {
                            String currencyStr;
                            if (spacing) {
                                if (delimiter) {
                                    currencyStr = currency + ". ";
                                } else {
                                    currencyStr = currency + " ";
                                }
                            } else {
                                if (delimiter) {
                                    currencyStr = currency + ".";
                                } else {
                                    currencyStr = currency;
                                }
                            }

                            String formatted;
                            if (decimals) {
                                // The digits are treated as cents, so "1235" becomes 12.35. This
                                // is formatted with the default-locale currency format, and its
                                // symbol is swapped for currencyStr. With a US locale, currency
                                // "Rs", spacing and delimiter, the result is "Rs. 12.35".
                                double parsed = Double.parseDouble(cleanString);
                                formatted = NumberFormat.getCurrencyInstance()
                                        .format(parsed / 100d)
                                        .replace(NumberFormat.getCurrencyInstance().getCurrency().getSymbol(), currencyStr);
                            } else {
                                // Digits are grouped in US style, so "1234567" gives currencyStr
                                // plus "1,234,567". More than ten digits overflow int, and the
                                // caught exception leaves the typed text as it is.
                                int parsed = Integer.parseInt(cleanString);
                                formatted = currencyStr + NumberFormat.getNumberInstance(Locale.US).format(parsed);
                            }

                            formattedText = formatted;

                            // The separator replaces grouping commas only in whole-number mode.
                            // Decimals-mode output is written unchanged.
                            if (separator.equals(",") || decimals) {
                                setText(formatted);
                            } else {
                                setText(formatted.replaceAll(",", separator));
                            }

                            // Moves the cursor to the end while the text is shorter than
                            // maxLength. At or above that length the cursor is hidden.
                            if (formatted.length() < maxLength) {
                                setSelection(formatted.length());
                                setCursorVisible(true);
                            } else {
                                setCursorVisible(false);
                            }

                            if (clearButton != null) {
                                clearButton.setVisibility(View.VISIBLE);
                            }
                        } catch (NumberFormatException e) {

                        }
                    } else {
                        // When no digits are left, the text is not rewritten and the clear button
                        // is hidden.
                        setCursorVisible(true);
                        if (clearButton != null) {
                            clearButton.setVisibility(View.GONE);
                        }
                    }

                    addTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * A click sets empty text, which the watcher then handles by hiding this button.
     */
    public void setClearBtn(View clearButton) {
        this.clearButton = clearButton;

        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setText("");
                }
            });
        }
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setSpacing(boolean spacing) {
        this.spacing = spacing;
    }

    public void setDelimiter(boolean delimiter) {
        this.delimiter = delimiter;
    }

    public void setDecimals(boolean decimals) {
        this.decimals = decimals;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        // setFilters replaces any input filters set earlier with this single length limit.
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Used only in whole-number mode, where each grouping comma is replaced. For example, "."
     * turns "1,234,567" into "1.234.567".
     */
    public void setSeparator(String separator) {
        this.separator = separator;
    }

}
