/*
 * Has the same shape as CodeItem, a ValueHolder with an int code and an optional payload, but here
 * only the payload has a public getter.
 */
package com.priratia.wqlib;

public class ValueItem extends ValueHolder {
    int code;
    Object payload;

    protected ValueItem() {
    }

    public Object getPayload() {
        return this.payload;
    }

    protected ValueItem(int value, int code) {
        super(value);
        this.code = code;
        this.payload = null;
    }

    protected ValueItem(int value, int code, Object payload) {
        super(value);
        this.code = code;
        this.payload = payload;
    }
}
