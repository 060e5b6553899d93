package com.evvivan.framework.util;

/**
 * Options of a header message: the code of what it reports, with its kind or its look.
 */
public class HeaderOptions {
    private final int code;
    private final HeaderType type;
    private final HeaderStyle style;

    public HeaderOptions(int code, HeaderType type) {
        this.code = code;
        this.type = type;
        this.style = HeaderStyle.DEFAULT;
    }

    public HeaderOptions(int code, HeaderStyle style) {
        this.code = code;
        this.type = null;
        this.style = style;
    }

    public int getCode() {
        return code;
    }

    public HeaderType getType() {
        return type;
    }

    public HeaderStyle getStyle() {
        return style;
    }
}
