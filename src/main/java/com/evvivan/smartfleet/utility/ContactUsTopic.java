/*
 * Lists contact-us topics, each tied to a string resource whose text getName fetches through the
 * application context on every call.
 */
package com.evvivan.smartfleet.utility;

import androidx.annotation.NonNull;

import com.evvivan.smartfleet.R;

import app.BaseApplication;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum ContactUsTopic {

	PAIRING(R.string.contact_us_type_pairing),
	REWARDS(R.string.contact_us_type_rewards),
	SCORE(R.string.contact_us_type_score),
	DEVICE(R.string.contact_us_type_device),
	APP(R.string.contact_us_type_app),
	ROADSIDE(R.string.contact_us_type_roadside),
	FEEDBACK(R.string.contact_us_type_feedback),
	EQUIPMENT_TRACKING(R.string.contact_us_type_equipment);

	private final int topicNameRes;

	public String getName() {
		return BaseApplication.getAppContext().getString(topicNameRes);
	}

	@NonNull
	@Override
	public String toString() {
		// Any code that turns a topic into text gets the localized name, not the constant name.
		return getName();
	}
}
