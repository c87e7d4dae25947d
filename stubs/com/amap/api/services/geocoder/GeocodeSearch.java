// Stand-in for AMap search (com.amap.api.services.geocoder.GeocodeSearch), not served. Reverse geocoding hands on to
// Android's Geocoder on a background thread; the answer comes back on the main thread through OnGeocodeSearchListener
// with AMap's result codes (1000 = success, 1800 = lookup failed).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.List;
import java.util.Locale;

public class GeocodeSearch {
    public static final int CODE_SUCCESS = 1000;
    public static final int CODE_FAILURE = 1800;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Geocoder geocoder;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        geocoder = new Geocoder(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                Locale.getDefault());
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** Looks up the address at the query's point, with the nearby named places as pois. */
    private RegeocodeAddress lookUp(RegeocodeQuery query) throws Exception {
        LatLonPoint point = query.getPoint();
        List<Address> found = geocoder.getFromLocation(point.getLatitude(), point.getLongitude(), 5);
        if (found == null || found.isEmpty()) {
            return null;
        }
        RegeocodeAddress address = new RegeocodeAddress();
        Address first = found.get(0);
        StringBuilder line = new StringBuilder();
        for (int i = 0; i <= first.getMaxAddressLineIndex(); i++) {
            line.append(first.getAddressLine(i));
        }
        address.formatAddress = line.toString();
        address.province = nonNull(first.getAdminArea());
        address.city = nonNull(first.getLocality());
        address.district = nonNull(first.getSubLocality());
        // Nearby places come only from the feature names among the Geocoder's five or fewer
        // results, not from AMap's point-of-interest data.
        for (Address a : found) {
            if (a.getFeatureName() != null && a.hasLatitude() && a.hasLongitude()) {
                address.pois.add(new PoiItem(new LatLonPoint(a.getLatitude(), a.getLongitude()), a.getFeatureName()));
            }
        }
        return address;
    }

    /**
     * Each call runs on its own thread and reports only 1000 or 1800, while AMap uses further
     * codes for key, network and timeout errors.
     */
    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            RegeocodeAddress address = null;
            try {
                address = lookUp(query);
            } catch (Exception ignored) {
                // Reported below as a failed lookup.
            }
            final RegeocodeAddress answer = address;
            main.post(() -> {
                if (listener != null) {
                    listener.onRegeocodeSearched(answer == null ? null : new RegeocodeResult(query, answer),
                            answer == null ? CODE_FAILURE : CODE_SUCCESS);
                }
            });
        }).start();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
