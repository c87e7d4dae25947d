// Stand-in for AMap location (com.amap.api.location.AMapLocationClient), not served in a version with the privacy calls.
// It hands on to Android's LocationManager: startLocation asks every enabled provider for updates, and each fix comes
// back through AMapLocationListener as an AMapLocation (with the Geocoder's address when the option asks for one); a once
// option stops after the first fix. No permission or no provider gives an AMapLocation with AMap's error code.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private final Geocoder geocoder;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocation lastLocation;
    private boolean started;

    private final LocationListener systemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(this.context, Locale.getDefault());
    }

    /**
     * Privacy consent is not kept by this stub, so the client starts without it. The AMap SDK
     * refuses to create a client until consent has been recorded through these calls.
     */
    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    /**
     * The key is ignored here, since fixes come from LocationManager. AMap needs a valid key for
     * its location service.
     */
    public static void setApiKey(String key) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    /**
     * The option's location mode and purpose are not read here. Every enabled provider except the
     * passive one is asked, whereas AMap chooses its sources by mode.
     */
    public void startLocation() {
        List<String> providers = new ArrayList<>(locationManager.getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (providers.isEmpty()) {
            fail(AMapLocation.ERROR_CODE_FAILURE_NOWIFIANDAP, "no location provider is enabled");
            return;
        }
        try {
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, option.getInterval(), 0f, systemListener, Looper.getMainLooper());
            }
            started = true;
        } catch (SecurityException e) {
            fail(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "no location permission");
        }
    }

    public void stopLocation() {
        if (started) {
            locationManager.removeUpdates(systemListener);
            started = false;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    public AMapLocation getLastKnownLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null) {
                    return toAMapLocation(known);
                }
            }
        } catch (SecurityException ignored) {
        }
        return null;
    }

    private void deliver(Location location) {
        if (!option.isMockEnable() && location.isFromMockProvider()) {
            return;
        }
        if (option.isOnceLocation() || option.isOnceLocationLatest()) {
            stopLocation();
        }
        lastLocation = toAMapLocation(location);
        if (listener != null) {
            listener.onLocationChanged(lastLocation);
        }
    }

    private AMapLocation toAMapLocation(Location location) {
        AMapLocation result = new AMapLocation(location);
        if (option.isNeedAddress() && Geocoder.isPresent()) {
            try {
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    StringBuilder line = new StringBuilder();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        line.append(address.getAddressLine(i));
                    }
                    result.setAddress(line.toString());
                }
            } catch (Exception ignored) {
                // The fix is still reported, without an address, as AMap does when its address lookup fails.
            }
        }
        return result;
    }

    private void fail(int code, String info) {
        AMapLocation error = new AMapLocation(LocationManager.GPS_PROVIDER);
        error.setErrorCode(code);
        error.setErrorInfo(info);
        if (listener != null) {
            listener.onLocationChanged(error);
        }
    }
}
