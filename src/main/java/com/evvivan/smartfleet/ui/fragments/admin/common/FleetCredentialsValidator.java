package com.evvivan.smartfleet.ui.fragments.admin.common;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.admin.PasswordRuleValue;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Fleet credentials rules validator.
 * Used for validation of username, password and PIN rules
 */
public class FleetCredentialsValidator
{
	/**
	 * Stays empty when no policy JSON is stored. Values are read under "minChar", "maxChar",
	 * "caseSensitive", "numeric" and "specialChar", each cast to PasswordRuleValue.
	 */
	private HashMap rules = new HashMap();
	private final int pinLength;

	public FleetCredentialsValidator()
	{
		// The policy is read once here, so settings changed after construction are not seen by
		// this instance.
		String rulesJson = AppSettings.getInstance().getString("password.validation.policy", null);
		if (!AppUtils.isBlankString(rulesJson))
		{
			Type type = new TypeToken<HashMap<String, PasswordRuleValue>>() {}.getType();
			rules = new Gson().fromJson(rulesJson, type);
		}

		// Falls back to 4 when the setting is absent. The same value drives the exact length check
		// and the count shown in the messages.
		pinLength = AppSettings.getInstance().getInt("mobile.app.pin.login.digits", 4);
	}

	/**
	 * The stored value applies only when the rule is present and enabled, otherwise 20 is used.
	 * The value is narrowed with an int cast.
	 */
	public int getMaxPasswordLength()
	{
		int maxPasswordLength = 20; // default
		PasswordRuleValue ruleValue = (PasswordRuleValue) rules.get("maxChar");
		if (ruleValue != null && ruleValue.enabled)
		{
			maxPasswordLength = (int)ruleValue.value;
		}

		return maxPasswordLength;
	}

	public int getPinLength()
	{
		return pinLength;
	}

	/**
	 * Check confirm password rule for view
	 * @param pwd
	 * @param confirmPwd
	 * @param errorInfoView
	 */
	public void checkConfirmPassword(String pwd, String confirmPwd, TextView errorInfoView)
	{
		// pwd must not be null. Two empty strings count as a match and hide the error view.
		if (!pwd.equals(confirmPwd))
		{
			errorInfoView.setVisibility(View.VISIBLE);
			errorInfoView.setText(BaseApplication.getAppContext().getString(R.string.driver_confirm_password_error_subtext_match));
		}
		else
		{
			errorInfoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Check confirm PIN rule for view
	 * @param pwd
	 * @param confirmPwd
	 * @param errorInfoView
	 */
	public void checkConfirmPin(String pwd, String confirmPwd, TextView errorInfoView)
	{
		// pwd must not be null, and equal strings hide the error view.
		if (!pwd.equals(confirmPwd))
		{
			errorInfoView.setVisibility(View.VISIBLE);
			errorInfoView.setText(BaseApplication.getAppContext().getString(R.string.driver_confirm_pin_error_subtext_match));
		}
		else
		{
			errorInfoView.setVisibility(View.GONE);
		}
	}

	// Spannable text passed in errorInfoView
	public boolean validatePassword(String password, TextView errorInfoView)
	{
		// true means at least one rule failed. Every rule is evaluated without returning early, so
		// the view lists all checked rules, each red or green.
		boolean invalid = false;
		// Null or empty input clears the view and reports valid, so an untouched field shows no
		// rule list.
		if (password != null && !password.isEmpty())
		{
			SpannableStringBuilder builder = new SpannableStringBuilder();

			// Same default and lookup as getPasswordError, so the rule list and the submit-time
			// error agree only while both stay in step.
			int minLength = 4; // default
			PasswordRuleValue ruleValue = (PasswordRuleValue) rules.get("minChar");
			if (ruleValue != null && ruleValue.enabled)
			{
				minLength = (int)ruleValue.value;
			}

			// Check min char rule
			String minCharErrorText = String.format(BaseApplication.getAppContext().getString(R.string.driver_password_error_subtext_min_char), minLength);

			SpannableString minCharErrorStr = new SpannableString(minCharErrorText);
			if (password.length() < minLength)
			{
				invalid = true;
				int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_red);
				minCharErrorStr.setSpan(new ForegroundColorSpan(color), 0, minCharErrorStr.length(), 0);
			}
			else
			{
				int color = ContextCompat.getColor(BaseApplication.getAppContext(),R.color.text_color_green);
				minCharErrorStr.setSpan(new ForegroundColorSpan(color), 0, minCharErrorStr.length(), 0);
			}
			builder.append(minCharErrorStr);

			// Check max char rule
			int maxLength = getMaxPasswordLength();

			String maxCharErrorText = String.format(BaseApplication.getAppContext().getString(R.string.driver_password_error_subtext_max_char), maxLength);
			SpannableString maxCharErrorStr = new SpannableString(maxCharErrorText);
			if (password.length() > maxLength)
			{
				invalid = true;
				int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_red);
				maxCharErrorStr.setSpan(new ForegroundColorSpan(color), 0, maxCharErrorStr.length(), 0);
			}
			else
			{
				int color = ContextCompat.getColor(BaseApplication.getAppContext(),R.color.text_color_green);
				maxCharErrorStr.setSpan(new ForegroundColorSpan(color), 0, maxCharErrorStr.length(), 0);
			}
			builder.append(maxCharErrorStr);


			// Check space rule
			String noSpaceErrorText = BaseApplication.getAppContext().getString(R.string.driver_password_error_subtext_no_space);
			SpannableString noSpaceErrorStr = new SpannableString(noSpaceErrorText);
			if (password.contains(" "))
			{
				invalid = true;
				int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_red);
				// Coloring starts at offset 3, so the first three characters of these messages
				// keep the view's default color. Every message colored this way must be at least
				// three characters long or setSpan throws. The length messages are colored from
				// offset 0.
				noSpaceErrorStr.setSpan(new ForegroundColorSpan(color), 3, noSpaceErrorStr.length(), 0);
			}
			else
			{
				int color = ContextCompat.getColor(BaseApplication.getAppContext(),R.color.text_color_green);
				noSpaceErrorStr.setSpan(new ForegroundColorSpan(color), 3, noSpaceErrorStr.length(), 0);
			}
			builder.append(noSpaceErrorStr);


			// Set upper / lower case rules
			ruleValue = (PasswordRuleValue) rules.get("caseSensitive");
			if (ruleValue != null && ruleValue.enabled)
			{
				// Upper case needed
				String messageText = BaseApplication.getAppContext().getString(R.string.driver_password_error_subtext_upper_case);
				SpannableString errorStr = new SpannableString(messageText);
				// The lookahead with find() succeeds if any ASCII capital appears anywhere, and
				// accented capitals such as "É" do not count. "abc1" fails and "aBc1" passes.
				if (!Pattern.compile("(?=.*[A-Z])").matcher(password).find())
				{
					invalid = true;
					int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_red);
					errorStr.setSpan(new ForegroundColorSpan(color), 3, errorStr.length(), 0);
				}
				else
				{
					int color = ContextCompat.getColor(BaseApplication.getAppContext(),R.color.text_color_green);
					errorStr.setSpan(new ForegroundColorSpan(color), 3, errorStr.length(), 0);
				}
				builder.append(errorStr);

				// lower case needed
				messageText = BaseApplication.getAppContext().getString(R.string.driver_password_error_subtext_lower_case);
				errorStr = new SpannableString(messageText);
				if (!Pattern.compile("(?=.*[a-z])").matcher(password).find())
				{
					invalid = true;
					int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_red);
					errorStr.setSpan(new ForegroundColorSpan(color), 3, errorStr.length(), 0);
				}
				else
				{
					int color = ContextCompat.getColor(BaseApplication.getAppContext(),R.color.text_color_green);
					errorStr.setSpan(new ForegroundColorSpan(color), 3, errorStr.length(), 0);
				}
				builder.append(errorStr);
			}

			// Set numeric rule
			ruleValue = (PasswordRuleValue) rules.get("numeric");
			if (ruleValue != null && ruleValue.enabled)
			{
				// Digits needed
				String messageText = BaseApplication.getAppContext().getString(R.string.driver_password_error_subtext_digit);
				SpannableString errorStr = new SpannableString(messageText);
				if (!Pattern.compile("(?=.*\\d)").matcher(password).find())
				{
					invalid = true;
					int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_red);
					errorStr.setSpan(new ForegroundColorSpan(color), 3, errorStr.length(), 0);
				}
				else
				{
					int color = ContextCompat.getColor(BaseApplication.getAppContext(),R.color.text_color_green);
					errorStr.setSpan(new ForegroundColorSpan(color), 3, errorStr.length(), 0);
				}
				builder.append(errorStr);
			}

			// Set special character rule
			ruleValue = (PasswordRuleValue) rules.get("specialChar");
			// Unlike getPasswordError, the allowed-character test here only runs when the
			// special-character rule is enabled.
			if (ruleValue != null && ruleValue.enabled)
			{
				// Special character needed
				String messageText = BaseApplication.getAppContext().getString(R.string.driver_password_error_subtext_special_char);
				// Two tests run here. The password needs at least one character from the special
				// set, and nothing may be left after removing all runs of allowed characters.
				// "Ab1!" leaves "" and passes, "Ab1!é" leaves "é" and fails, and "Ab1" fails the
				// first test.
				SpannableString errorStr = new SpannableString(messageText);
				// Valid characters are a-zA-Z0-9 plus any from [-@#_.!$%+/^?:,~\[\](){} (Space follow after)]. Space is not considered as special char, though valid. If password contains spaces, space rule fails
				if (!Pattern.compile("(?=.*[-@#_.!$%+/^?:,~*\\[\\](){}])").matcher(password).find() ||
						!password.replaceAll("[a-zA-Z0-9-@#_.!$%+/^?:,~*\\[\\](){} ]+", "").isEmpty())
				{
					invalid = true;
					int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_red);
					errorStr.setSpan(new ForegroundColorSpan(color), 3, errorStr.length(), 0);
				}
				else
				{
					int color = ContextCompat.getColor(BaseApplication.getAppContext(),R.color.text_color_green);
					errorStr.setSpan(new ForegroundColorSpan(color), 3, errorStr.length(), 0);
				}
				builder.append(errorStr);
			}

			// The builder only holds rules that were checked, so disabled case, numeric or special
			// rules are left out of the list rather than shown green.
			errorInfoView.setText(builder, TextView.BufferType.SPANNABLE);
		}
		else
		{
			errorInfoView.setText(null, TextView.BufferType.SPANNABLE);
		}

		return invalid;
	}

	public boolean validatePin(String pin, TextView errorInfoView)
	{
		// Unlike validatePassword, pin must not be null, and an empty pin is reported as the wrong
		// length.
		boolean invalid = false;
		String messageText = BaseApplication.getAppContext().getString(R.string.driver_pin_error_subtext_char_count);

		messageText = String.format(messageText, pinLength);

		SpannableString errorStr = new SpannableString(messageText);
		// Only the character count is checked. With pinLength 4, "123" and "12345" are red and
		// "abcd" is green.
		if (pin.length() != pinLength)
		{
			invalid = true;
			int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_red);
			errorStr.setSpan(new ForegroundColorSpan(color), 0, errorStr.length(), 0);
		}
		else
		{
			int color = ContextCompat.getColor(BaseApplication.getAppContext(),R.color.text_color_green);
			errorStr.setSpan(new ForegroundColorSpan(color), 0, errorStr.length(), 0);
		}

		// The view is made visible even when the PIN passes.
		errorInfoView.setVisibility(View.VISIBLE);
		errorInfoView.setText(errorStr, TextView.BufferType.SPANNABLE);

		return invalid;
	}

	// Spannable text passed in errorInfoView
	public boolean validateUsername(String username, TextView errorInfoView)
	{
		// username must not be null. Empty input is not special-cased and shows the rule list with
		// the length rule red.
		boolean invalid = false;

		SpannableStringBuilder builder = new SpannableStringBuilder();

		// Check min char rule
		SpannableString errorStr = new SpannableString(BaseApplication.getAppContext().getString(R.string.driver_username_error_subtext_min_char));
		if (username.length() < 6)
		{
			invalid = true;
			int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_red);
			errorStr.setSpan(new ForegroundColorSpan(color), 0, errorStr.length(), 0);
		}
		else
		{
			int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_green);
			errorStr.setSpan(new ForegroundColorSpan(color), 0, errorStr.length(), 0);
		}
		builder.append(errorStr);

		// Check space rule
		errorStr = new SpannableString(BaseApplication.getAppContext().getString(R.string.driver_username_error_subtext_no_space));
		if (username.contains(" "))
		{
			invalid = true;
			int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_red);
			errorStr.setSpan(new ForegroundColorSpan(color), 3, errorStr.length(), 0);
		}
		else
		{
			int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_green);
			errorStr.setSpan(new ForegroundColorSpan(color), 3, errorStr.length(), 0);
		}
		builder.append(errorStr);

		// Check username starts with
		errorStr = new SpannableString(BaseApplication.getAppContext().getString(R.string.driver_username_error_subtext_start_char));
		// An empty username skips this test and shows green here, but the length rule still turns
		// red. Character.isAlphabetic accepts any Unicode letter, such as "é".
		if (!username.isEmpty() && !Character.isAlphabetic(username.charAt(0)))
		{
			invalid = true;
			int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_red);
			errorStr.setSpan(new ForegroundColorSpan(color), 3, errorStr.length(), 0);
		}
		else
		{
			int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_green);
			errorStr.setSpan(new ForegroundColorSpan(color), 3, errorStr.length(), 0);
		}
		builder.append(errorStr);

		// Check adjacent characters rule
		errorStr = new SpannableString(BaseApplication.getAppContext().getString(R.string.driver_username_error_subtext_special_char));
		// This matches two or more consecutive characters from ". @ _ -". "a..b" and "a@_b" fail,
		// while "a.b_c" passes.
		if (Pattern.compile("([.@_-]){2,}").matcher(username).find())
		{
			invalid = true;
			int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_red);
			errorStr.setSpan(new ForegroundColorSpan(color), 3, errorStr.length(), 0);
		}
		else
		{
			int color = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_green);
			errorStr.setSpan(new ForegroundColorSpan(color), 3, errorStr.length(), 0);
		}
		builder.append(errorStr);

		errorInfoView.setText(builder, TextView.BufferType.SPANNABLE);

		return invalid;
	}

	/**
	 * Fleet Credentials Password validation
	 * @param password
	 * @param confirmPassword
	 * @return Validation error string (non-null) if the password fails to comply with server policy
	 */
	public String getPasswordError(String password, String confirmPassword)
	{
		// Checks run in a fixed order and the first failure returns, so only one message is
		// produced. A length failure hides every later problem.
		if (password != null && !password.isEmpty())
		{
			int minLength = 4; // default
			PasswordRuleValue ruleValue = (PasswordRuleValue) rules.get("minChar");
			if (ruleValue != null && ruleValue.enabled)
			{
				minLength = (int)ruleValue.value;
			}

			// Set upper / lower case rule
			ruleValue = (PasswordRuleValue) rules.get("caseSensitive");
			// Upper and lower case both come from the single caseSensitive rule, so they are
			// always required together.
			boolean upperCaseNeeded = (ruleValue != null && ruleValue.enabled);
			boolean lowerCaseNeeded = (ruleValue != null && ruleValue.enabled);

			// Set numeric rule
			ruleValue = (PasswordRuleValue) rules.get("numeric");
			boolean numericNeeded = (ruleValue != null && ruleValue.enabled);

			// Set special character rule
			ruleValue = (PasswordRuleValue) rules.get("specialChar");
			// specialCharNeeded only gates the presence test in check 6. The allowed-character
			// test there runs for every non-empty password, so with all other rules disabled
			// "abcdé" is still rejected.
			boolean specialCharNeeded = (ruleValue != null && ruleValue.enabled);

			// Check 1 : Minimum password length
			// Show error message
			if (password.length() < minLength)
			{
				return String.format(BaseApplication.getAppContext().getString(
						R.string.edit_driver_error_password_length), minLength);
			}
			else
			{
				// Check 2 : Space not allowed
				if (password.contains(" "))
				{
					return BaseApplication.getAppContext().getString(
							R.string.edit_driver_error_password_no_space);
				}

				// Check 3 : numeric rule
				if ((numericNeeded && (!Pattern.compile("(?=.*\\d)").matcher(password).find())))
				{
					return BaseApplication.getAppContext().getString(
							R.string.edit_driver_error_password_numeric_char);
				}

				// Check 4 : Upper case rule
				if (!Pattern.compile("(?=.*[A-Z])").matcher(password).find()
						&& upperCaseNeeded)
				{
					// Show error message
					return BaseApplication.getAppContext().getString(
							R.string.edit_driver_error_password_upper_case_char);
				}

				// Check 5 : Lower case rule
				if (!Pattern.compile("(?=.*[a-z])").matcher(password).find()
						&& lowerCaseNeeded)
				{
					// Show error message
					return BaseApplication.getAppContext().getString(
							R.string.edit_driver_error_password_lower_case_char);
				}

				// Check 6 : special character rule
				// Valid characters are a-zA-Z0-9 plus any from [-@#_.!$%+/^?:,~\[\](){} (Space follow after)]. Space is not considered as special char, though valid. If password contains spaces, space rule fails
				if ((specialCharNeeded && (!Pattern.compile("(?=.*[-@#_.!$%+/^?:,~*\\[\\](){}])").matcher(password).find())) ||
						!(password.replaceAll("[a-zA-Z0-9-@#_.!$%+/^?:,~*\\[\\](){} ]+", "").isEmpty()))
				{
					return BaseApplication.getAppContext().getString(R.string.edit_driver_error_password_special_character);
				}

				// Check 7 : Password and Confirm password should be equal
				// Show error message
				if (!password.equals(confirmPassword))
				{
					return BaseApplication.getAppContext().getString(
							R.string.edit_driver_error_password_no_match);
				}
			}
		}
		// Empty password with a non-empty confirmation does not match
		else if (confirmPassword != null && !confirmPassword.isEmpty())
		{
			return BaseApplication.getAppContext().getString(R.string.edit_driver_error_password_no_match);
		}

		// Also null when both password and confirmation are null or empty.
		return null;
	}

	/**
	 * Fleet Credentials PIN validation
	 * @param pin
	 * @param confirmPassword
	 * @return Validation error string, or null if the PIN is valid or empty
	 */
	public String getPinError(String pin, String confirmPassword)
	{
		// A blank PIN, as judged by AppUtils.isBlankString, yields no error. Length is checked
		// before the confirmation, so a mismatch is only reported once the length is right.
		String pinError = null;

		// Ignore empty optional PIN
		if (!AppUtils.isBlankString(pin))
		{
			// Check PIN - length
			if (pin.length() != pinLength)
			{
				pinError = String.format(BaseApplication.getAppContext().getString(R.string.driver_pin_error_subtext_char_count), pinLength);
			}
			else if (!pin.equals(confirmPassword))
			{
				// Check PIN - confirm PIN
				pinError = BaseApplication.getAppContext().getString(R.string.driver_confirm_pin_error_subtext_match);
			}
		}

		return pinError;
	}

	/**
	 * Fleet Credentials username validation
	 * @param username
	 * @return  Validation error string (non-null) if the username fails to comply with the rules
	 */
	public String getUsernameError(String username)
	{
		// Checks stop at the first failure. Here the start letter is tested before spaces, while
		// validateUsername shows all four rules at once.
		String usernameError = null;

		// A blank username gets the mandatory message before any other rule runs.
		if (AppUtils.isBlankString(username))
		{
			usernameError = BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_username);
		}
		else
		{
			// Check 1 : Should be at least 6 characters
			if (username.length() < 6)
			{
				// Show error message
				usernameError = BaseApplication.getAppContext().getString(
						R.string.edit_driver_error_username_length);
			}
			else
			{
				// Check 2 : Should start with an alphabet
				if (!Character.isAlphabetic(username.charAt(0)))
				{
					// Show error
					usernameError = BaseApplication.getAppContext().getString(
							R.string.edit_driver_error_username_begins_with);
				}
				else
				{
					// Check 3 : Space not permitted
					if (username.contains(" "))
					{
						// Show error message
						usernameError = BaseApplication.getAppContext().getString(
								R.string.edit_driver_error_username_no_space);
					}
					else
					{
						// Check 4 : Adjacent special characters not permitted
						// Adjacent characters should not both be in [.@_-]. It is ok to have . or @ or _ or -
						// repeat more than once, as long as they are not adjacent
						if (Pattern.compile("([.@_-]){2,}").matcher(username).find())
						{
							// Show error
							usernameError = BaseApplication.getAppContext().getString(
									R.string.edit_driver_error_username_special_char_placement);
						}
					}
				}
			}
		}

		return usernameError;
	}
}
