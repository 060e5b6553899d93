/* Stand-in for BubbleLayout (com.daasuu:BubbleLayout, not served by the registry): where the bubble's arrow points from. */
package com.daasuu.bl;

public enum ArrowDirection {
    LEFT, RIGHT, TOP, BOTTOM, LEFT_CENTER, RIGHT_CENTER, TOP_CENTER, BOTTOM_CENTER, TOP_RIGHT, BOTTOM_RIGHT
}
