/* Stand-in for the Places SDK (com.google.android.libraries.places:places, not served by the registry): an in-memory catalogue of places that autocomplete searches by name and address; only the members the app calls. */
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public class AutocompletePrediction {
    private final String placeId, primary, secondary;

    public AutocompletePrediction(String placeId, String primary, String secondary) { this.placeId = placeId; this.primary = primary; this.secondary = secondary; }

    public String getPlaceId() { return placeId; }
    public SpannableString getPrimaryText(CharacterStyle style) { return new SpannableString(primary); }
    public SpannableString getSecondaryText(CharacterStyle style) { return new SpannableString(secondary == null ? "" : secondary); }
    public SpannableString getFullText(CharacterStyle style) { return new SpannableString(secondary == null || secondary.isEmpty() ? primary : primary + ", " + secondary); }
}
