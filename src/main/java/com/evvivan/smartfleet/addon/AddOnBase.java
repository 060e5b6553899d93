/*
 * Empty abstract base type; it declares no fields or methods.
 */
package com.evvivan.smartfleet.addon;

public abstract class AddOnBase
{
}
