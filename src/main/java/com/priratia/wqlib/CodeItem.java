/*
 * A ValueHolder subclass that adds an int code and an optional payload object; the two-argument
 * constructor sets the payload to null.
 */
package com.priratia.wqlib;

public class CodeItem extends ValueHolder {
    int code;
    Object payload;

    protected CodeItem() {
    }

    protected CodeItem(int value, int code) {
        super(value);
        this.code = code;
        this.payload = null;
    }

    protected CodeItem(int value, int code, Object payload) {
        super(value);
        this.code = code;
        this.payload = payload;
    }
}
