package core;

import android.content.Context;

import app.BaseApplication;

/**
 * The application context under the name some screens use.
 */
public final class ContextHolder {

    private ContextHolder() {
    }

    public static Context getContext() {
        return BaseApplication.getAppContext();
    }
}
