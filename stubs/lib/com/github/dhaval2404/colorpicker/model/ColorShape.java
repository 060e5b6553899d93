/* Stand-in for the dhaval2404 color picker (com.github.dhaval2404:colorpicker, not served by the registry): a dialog of color cells that reports the picked color; only the members the app calls. */
package com.github.dhaval2404.colorpicker.model;

public enum ColorShape { CIRCLE, SQAURE }
