/*
 * Mutable holder for one int, settable directly through its public field.
 */
package com.priratia.wqlib;

public class ValueHolder {
    public int value;

    public ValueHolder() {}

    protected ValueHolder(int value) {
        this.value = value;
    }
}
