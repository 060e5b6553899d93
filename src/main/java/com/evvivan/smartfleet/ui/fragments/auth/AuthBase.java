/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

public abstract class AuthBase {

}
