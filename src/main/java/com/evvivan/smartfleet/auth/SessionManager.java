package com.evvivan.smartfleet.auth;

/**
 * The session's user under the name that some screens use; every member is {@link UserManager}'s.
 */
public final class SessionManager extends UserManager {

    private SessionManager() {
    }
}
