// Stand-in for AMap search (com.amap.api.services.geocoder.RegeocodeAddress), not served: the address found for a point.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Found address; no setters, and formatAddress starts null, other strings empty.
 */
public class RegeocodeAddress {
    String formatAddress;
    String province = "";
    String city = "";
    String district = "";
    final List<PoiItem> pois = new ArrayList<>();

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public List<PoiItem> getPois() {
        return pois;
    }
}
