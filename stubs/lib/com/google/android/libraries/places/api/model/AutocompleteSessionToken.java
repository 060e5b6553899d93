/* Stand-in for the Places SDK (com.google.android.libraries.places:places, not served by the registry): an in-memory catalogue of places that autocomplete searches by name and address; only the members the app calls. */
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken {
    private final String id;

    private AutocompleteSessionToken(String id) { this.id = id; }
    public static AutocompleteSessionToken newInstance() { return new AutocompleteSessionToken(UUID.randomUUID().toString()); }
    @Override public String toString() { return id; }
}
