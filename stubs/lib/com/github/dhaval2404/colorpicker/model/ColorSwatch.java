/* Stand-in for the dhaval2404 color picker (com.github.dhaval2404:colorpicker, not served by the registry): a dialog of color cells that reports the picked color; only the members the app calls. */
package com.github.dhaval2404.colorpicker.model;

/** Material palette shades: each holds the shade of red, pink, purple, ... blue grey. */
public enum ColorSwatch {
    _300(new String[]{"#e57373", "#f06292", "#ba68c8", "#9575cd", "#7986cb", "#64b5f6", "#4fc3f7", "#4dd0e1", "#4db6ac",
            "#81c784", "#aed581", "#dce775", "#fff176", "#ffd54f", "#ffb74d", "#ff8a65", "#a1887f", "#e0e0e0", "#90a4ae"}),
    _500(new String[]{"#f44336", "#e91e63", "#9c27b0", "#673ab7", "#3f51b5", "#2196f3", "#03a9f4", "#00bcd4", "#009688",
            "#4caf50", "#8bc34a", "#cddc39", "#ffeb3b", "#ffc107", "#ff9800", "#ff5722", "#795548", "#9e9e9e", "#607d8b"});

    private final String[] colors;

    ColorSwatch(String[] colors) { this.colors = colors; }
    public String[] getColors() { return colors.clone(); }
}
