/*
 * Formats phone number input against a mask in which '#' stands for a digit and any other
 * character is a literal. The constructor caps the field length at the mask length, and
 * onTextChanged reformats each change with the same steps as applyMask.
 */
package com.evvivan.smartfleet.utility;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Text watcher to sanitize phone numbers and format them as needed.
 *
 */
public class PhoneNumberFormatWatcher implements TextWatcher
{
	private final EditText editText;
	private final String mask;

	public PhoneNumberFormatWatcher(EditText editText, String mask)
	{
		this.editText = editText;
		this.mask = mask;
		int limit = mask.length();
		editText.setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(limit) });
	}

	public static String applyMask(String mask, String text)
	{
		// Non-digits are stripped first, then each mask literal is inserted at its position; with
		// mask "(###) ###-####", "5551234567" becomes "(555) 123-4567", while "555" becomes "(555"
		// because the loop stops at the end of the text.
		text = text.replaceAll("[^0-9]", "");
		StringBuilder maskedStringBuilder = new StringBuilder(text);
		for (int i = 0; i < maskedStringBuilder.length() && i < mask.length(); i++) {
			char c = mask.charAt(i);
			if (c != '#' && c != maskedStringBuilder.charAt(i)) {
				maskedStringBuilder.insert(i, c);
			}
		}
		return maskedStringBuilder.toString();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// Nothing to do
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		String formattedString = s.toString();
		formattedString = formattedString.replaceAll("[^0-9]", "");
		StringBuilder hexStringBuilder = new StringBuilder(formattedString);
		for (int i = 0; i < hexStringBuilder.length() && i < mask.length(); i++)
		{
			char c = mask.charAt(i);
			if (c != '#' && c != hexStringBuilder.charAt(i))
			{
				hexStringBuilder.insert(i, c);
			}
		}
		// Detaching first keeps setText from calling this method again on its own change.
		editText.removeTextChangedListener(this);
		editText.setText(hexStringBuilder);
		editText.setSelection(editText.getText().length());
		editText.addTextChangedListener(this);
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Nothing to do
	}
}
