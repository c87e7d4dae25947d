// Stand-in for AMap location (com.amap.api.location.AMapLocationListener), not served: the fix (or error) is reported here.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
