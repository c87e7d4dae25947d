// Stand-in for AMap search (com.amap.api.services.geocoder.GeocodeResult), not served: the app only receives it (its
// forward-geocoding callback is empty).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
