package app.gps;

/**
 * The breadcrumb writer that StitchThread flushes on each cycle. The app keeps its breadcrumb
 * points in the stitch records (DatabaseManager) and sends them through the communication
 * service, so this writer holds nothing of its own to write out.
 */
public final class BreadcrumbAdapter {

    private static BreadcrumbAdapter instance;

    private BreadcrumbAdapter() {
    }

    public static synchronized BreadcrumbAdapter getInstance() {
        if (instance == null) {
            instance = new BreadcrumbAdapter();
        }
        return instance;
    }

    public void flush() {
    }
}
