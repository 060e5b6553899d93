package core;

import app.AppNavigator;

/**
 * The navigator under the name some screens use.
 */
public final class UiManager {

    private UiManager() {
    }

    public static AppNavigator getInstance() {
        return AppNavigator.getInstance();
    }
}
