/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.view;

public abstract class AbstractSafetyCamItem
{
}
