/*
 * Holds a numeric result code and an optional cause text, which toString renders on one line.
 */
package com.priratia.wqlib;

import android.text.TextUtils;

public class OperationResult {
    /**
     * Defaults to 1 when built with the no-argument constructor.
     */
    public int code = 1;
    public String cause = null;

    public OperationResult() {}

    public OperationResult(int code, String cause) {
        this.code = code;
        this.cause = cause;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Result: ").append(code);
        // A null or empty cause is left out of the text.
        if(!TextUtils.isEmpty(cause)) {
            builder.append("Cause: ").append(cause);
        }

        return builder.toString();
    }
}
