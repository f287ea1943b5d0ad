// Stand-in for Google Play services' AutocompletePrediction (play-services-places, which no registry serves): one
// suggested place, its id and its name.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {
    String getPlaceId();

    CharSequence getPrimaryText(CharacterStyle matchStyle);
}
