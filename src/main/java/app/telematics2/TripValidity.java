package app.telematics2;

/**
 * There are no explicit codes, so name() and ordinal() are the only identity, and reordering
 * changes ordinals.
 */
public enum TripValidity {
   VALID,
   STORED_FIX,
   INVALID,
   UNKNOWN;
}
