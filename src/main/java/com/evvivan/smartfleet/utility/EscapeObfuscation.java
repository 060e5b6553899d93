package com.evvivan.smartfleet.utility;

/**
 * Marker for classes that should not be obfuscated.
 */
public interface EscapeObfuscation {
}
