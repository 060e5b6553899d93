// Stand-in for the app's back end (not the real service): one area of the API (one class each).
package fleetserver;

/**
 * An area registers its endpoints on the router. Every public class named *Api in this package
 * with a no-argument constructor is found and registered at start, so a new area is a new file.
 */
public interface Area {
    void register(Router router, Store store, Sessions sessions);
}
