/*
 * Wraps the AndroidX biometric library for weak-class biometrics. One static call reports whether
 * the device can authenticate, and the other shows a system prompt hosted by a fragment and hands
 * the outcome to the caller's callback.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;

public class BiometricHelper {

	/**
	 * Returns the raw BiometricManager result code, such as BIOMETRIC_SUCCESS or
	 * BIOMETRIC_ERROR_NONE_ENROLLED, and logs it; callers compare it against those constants.
	 */
	public static int getBiometricStatus() {
		int status =
				BiometricManager.from(BaseApplication.getAppContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
		FileLogger.debug("BiometricUtils", "Current Status is : " + status);
		return status;
	}

	public static void authenticate(Fragment from, BiometricPrompt.AuthenticationCallback callback) {
		// The prompt needs a live fragment host, so a detached or departing fragment only logs and
		// returns, and the callback is never called.
		if (from.isDetached() || from.isRemoving()) {
			FileLogger.error("BiometricUtils", "Fragment is either detached or getting removed.");
			return;
		}
		// The negative button text is required because device credentials are not among the
		// allowed authenticators; without it build() throws.
		BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(
				BaseApplication.getAppContext().getString(R.string.login_biometric_system_title)).setConfirmationRequired(false).setDescription(
				BaseApplication.getAppContext().getString(R.string.login_biometric_system_desc)).setAllowedAuthenticators(
				BiometricManager.Authenticators.BIOMETRIC_WEAK).setNegativeButtonText(
				BaseApplication.getAppContext().getString(R.string.cancel)).build();

		BiometricPrompt bioMetricPrompt = new BiometricPrompt(from, callback);

		bioMetricPrompt.authenticate(promptInfo);
	}
}
