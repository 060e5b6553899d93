/*
 * Checked exception that carries an integer code, shown only by toString.
 */
package com.sendbird.android.db;

public class SendBirdDBException extends Exception {
    protected int code;

    @Override
    public String toString() {
        return "SendBirdDBException{" +
                "code=" + code +
                '}';
    }
}
