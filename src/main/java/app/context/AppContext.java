package app.context;

import android.content.Context;

import app.BaseApplication;

/**
 * The application context under the name some screens use.
 */
public final class AppContext {

    private AppContext() {
    }

    public static Context getContext() {
        return BaseApplication.getAppContext();
    }
}
