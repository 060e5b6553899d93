package app;

/**
 * UI events of the app's activities that the navigator acts on.
 */
final class UiEvents {

    private UiEvents() {
    }

    /**
     * A screen host resumed: the navigator runs what waited for one.
     */
    static void onUiActivityResumed() {
        AppNavigator.getInstance().onUiActivityResumed();
    }
}
