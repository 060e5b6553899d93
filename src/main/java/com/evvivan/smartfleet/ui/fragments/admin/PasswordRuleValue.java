/*
 * Holds one password rule as Gson reads it: the "enable" flag and the "value" number. Both are
 * boxed, so missing keys stay null.
 */
package com.evvivan.smartfleet.ui.fragments.admin;

import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.annotations.SerializedName;

public class PasswordRuleValue implements EscapeObfuscation {
    @SerializedName("enable")
    public Boolean enabled;
    @SerializedName("value")
    public Integer value;
}
