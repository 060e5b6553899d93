/*
 * Enumerates the two view modes, DRIVER and LIVE_MAP, with no other state.
 */
package watson.assistant;

public enum ViewMode {
	DRIVER, LIVE_MAP
}
