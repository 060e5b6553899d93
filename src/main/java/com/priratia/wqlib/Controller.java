package com.priratia.wqlib;

import android.content.Context;

/**
 * Controller
 *
 * Singleton that tracks whether the library has been initialized.
 */
public class Controller {
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static Controller instance = new Controller();

    protected boolean initialized = false;

    private Controller() {} // disallow instantiation

    public static Controller getInstance() {
        return instance;
    }

    /**
     * Only sets the flag and always returns 0, so repeated calls change nothing.
     */
    public int initialize(Context context) {
        initialized = true;

        return 0;
    }

    protected boolean isInitialized() {
        return initialized;
    }
}
