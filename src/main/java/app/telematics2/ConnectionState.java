/*
 * Lists connection states as plain constants, with no numeric codes or lookup.
 */
package app.telematics2;

public enum ConnectionState {
   NOT_INITIALIZED,
   OFF,
   IDLE,
   PASSIVE_SCANNING,
   SCANNING,
   DEVICE_FOUND,
   CONNECTING,
   CONNECTED,
   AUTHENTICATED,
   SHOW_TIME;
}
