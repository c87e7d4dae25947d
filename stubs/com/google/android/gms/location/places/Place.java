// Stand-in for Google Places (com.google.android.gms.location.places.Place, play-services-places), not served: a chosen
// place; the app reads its name.
package com.google.android.gms.location.places;

public interface Place {
    CharSequence getName();
}
