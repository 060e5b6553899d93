/*
 * Keeps one error's tag, message and throwable, unchanged after construction, in a serializable
 * value.
 */
package app.telematics2;

import java.io.Serializable;

/**
 * One error of the Bluetooth add-on, as handed to BluetoothManager.logError.
 */
public class BtErrorInfo implements Serializable {

    private final String tag;
    private final String message;
    private final Throwable throwable;

    /**
     * No argument is checked; any of the three may be null.
     */
    public BtErrorInfo(String tag, String message, Throwable throwable) {
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
