package app;

/**
 * The navigator under the name some screens use: its instance and constants are AppNavigator's.
 */
public final class AppServices extends AppNavigator {

    private AppServices() {
    }
}
