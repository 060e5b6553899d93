package com.evvivan.smartfleet.ui.fragments.admin;

import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.annotations.SerializedName;

/**
 * The password/PIN policy read from the "password.validation.policy" setting: a JSON map of rule name
 * ("minChar", "maxChar", "caseSensitive", "numeric", "specialChar") to {"enable": .., "value": ..}.
 */
public class PasswordRules implements EscapeObfuscation {

    /**
     * One rule. Boxed types, so a key missing from the JSON stays null, not false or 0.
     * (The same class as the stray file PasswordRules$RuleValue.java, whose name is this one's binary name.)
     */
    public static class RuleValue implements EscapeObfuscation {
        @SerializedName("enable")
        public Boolean enabled;
        @SerializedName("value")
        public Integer value;
    }
}
