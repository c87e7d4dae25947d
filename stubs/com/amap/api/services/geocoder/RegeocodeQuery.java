// Stand-in for AMap search (com.amap.api.services.geocoder.RegeocodeQuery), not served: the point to look up, the search
// radius in metres and the coordinate type.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint point;

    /** radius (metres) and latLonType are AMap's search settings; the Geocoder takes the point alone. */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
