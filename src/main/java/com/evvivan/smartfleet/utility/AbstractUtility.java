/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package com.evvivan.smartfleet.utility;

public abstract class AbstractUtility {
}
