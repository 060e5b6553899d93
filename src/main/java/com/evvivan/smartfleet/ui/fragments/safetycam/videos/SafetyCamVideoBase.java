/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos;

public abstract class SafetyCamVideoBase {
}
