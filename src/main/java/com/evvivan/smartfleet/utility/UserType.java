package com.evvivan.smartfleet.utility;

import com.evvivan.smartfleet.R;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * User type for the mobile app user.
 *
 */
@AllArgsConstructor
public enum UserType {
	SUPER_USER(1, R.string.user_type_super_user),
	ADMIN(2, R.string.user_type_admin),
	WEB_ADMIN(3, R.string.user_type_web_admin),
	DRIVER(4, R.string.user_type_driver),
	RESELLER(5, R.string.user_type_reseller),
	WORKER(6, R.string.user_type_worker);
	/**
	 * The ID of the user type.
	 * <p>
	 * -- GETTER --
	 *
	 * @return the ID of the user type.
	 */
	@Getter
	private final int id;
	/**
	 * The text resource ID of the user type.
	 * <p>
	 * -- GETTER --
	 *
	 * @return the text resource of the user type.
	 */
	@Getter
	private final int textResId;

	/**
	 * Method to get the user type from the type ID.
	 *
	 * @param typeId The type ID.
	 *
	 * @return The {@link UserType} with passed ID or null.
	 */
	public static UserType fromId(int typeId) {

		// Ids start at 1, and nothing maps 0. This lookup and the ids on the constants must be
		// kept in step.
		switch (typeId) {
			case 1:
				return SUPER_USER;
			case 2:
				return ADMIN;
			case 3:
				return WEB_ADMIN;
			case 4:
				return DRIVER;
			case 5:
				return RESELLER;
			case 6:
				return WORKER;
		}
		// Any id other than 1 to 6, including 0 and negatives, returns null rather than a default
		// type.
		return null;
	}
}
