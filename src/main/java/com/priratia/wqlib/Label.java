/*
 * Serializable holder for one public, mutable text string that is set at construction.
 */
package com.priratia.wqlib;

import java.io.Serializable;

public class Label implements Serializable {
    public String text;

    Label(String name) {
        this.text = name;
    }
}
