/*
 * Tracks the device's location at high accuracy through Google Play services and records each fix
 * on the shared GoogleMapInfoLocationModel. It stores latitude and longitude as strings, plus a
 * reverse-geocoded country and address. checkLocationSettings must run first: it creates the fused
 * client and asks whether the request can be met, and only on success calls startLocationUpdates.
 * Each result passes through the inner callback into resolveAddress. stopLocationUpdates
 * unregisters the same callback instance, so locationCallback should not be reassigned while
 * updates run.
 */
package com.meltatec.NSSA.utlis

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.os.Looper
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.meltatec.NSSA.MyApplication
import com.meltatec.NSSA.model.GoogleMapInfoLocationModel
import java.io.IOException
import java.util.Locale

class GoogleMapLocator {
    /**
     * Both intervals are 10000 ms, so fixes arrive about every 10 seconds and never faster. The
     * same request feeds both the settings check and the update registration.
     */
    val locationRequest = LocationRequest().apply {
        interval = 10000
        fastestInterval = 10000
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    /**
     * Stays null until checkLocationSettings runs, and the safe calls in startLocationUpdates and
     * stopLocationUpdates make both a no-op until then.
     */
    var fusedLocationClient: FusedLocationProviderClient? = null

    var locationCallback: LocationCallback = iLocationCallback()

    /**
     * Only lastLocation, the newest fix in the batch, is stored. success is set before the address
     * lookup, so a reader can see new coordinates while address still holds the previous value.
     */
    private inner class iLocationCallback : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            Log.i("google地图", "定位全部结果：po = $locationResult")
            Log.i("google地图", "定位位置结果：p1 = ${locationResult.locations}")
            GoogleMapInfoLocationModel.longitude = locationResult.lastLocation.longitude.toString()
            GoogleMapInfoLocationModel.latitude = locationResult.lastLocation.latitude.toString()
            GoogleMapInfoLocationModel.success = true
            resolveAddress(locationResult.lastLocation)
        }
    }

    /**
     * Asks for at most one address and, when one comes back, stores the country and the joined
     * address. getFromLocation blocks on lookup work, here on the thread that delivers the
     * callback. An empty list or an IOException writes nothing, so the model keeps its earlier
     * country and address.
     */
    fun resolveAddress(location: Location) {
        // 创建Geocoder对象
        val geocoder = Geocoder(MyApplication.getContext(), Locale.getDefault())
        try {
            // 获取地址信息
            val address = geocoder.getFromLocation(
                location.latitude,
                location.longitude,
                1
            )
            if (address.size > 0) {
                val addressObject = address[0]
                for (i in 0 until addressObject.maxAddressLineIndex) {
                    addressObject.getAddressLine(i)
                }
                addressObject.countryName
                GoogleMapInfoLocationModel.country = addressObject.countryName
                Log.i("location", "address.getCountryName()==" + addressObject.countryName)
                addressObject.adminArea
                Log.i("location", "address.getAdminArea()==" + addressObject.adminArea)
                addressObject.locality
                Log.i("location", "address.getLocality()==" + addressObject.locality)
                addressObject.subLocality
                Log.i("location", "address.getSubLocality()==" + addressObject.subLocality)
                addressObject.featureName
                Log.i("location", "address.getFeatureName()==" + addressObject.featureName)
                Log.i(
                    "google地图",
                    addressObject.countryName + addressObject.adminArea + addressObject.locality + addressObject.subLocality + addressObject.featureName
                )
                // The five parts are joined with no separator, e.g. country "Japan", admin area
                // "Tokyo", locality "Shibuya" give "JapanTokyoShibuya", followed by the
                // sub-locality and the feature name.
                GoogleMapInfoLocationModel.address =
                    addressObject.countryName + addressObject.adminArea + addressObject.locality + addressObject.subLocality + addressObject.featureName
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.i("google地图", "解析数据异常==$e")
        }
    }

    /**
     * Creates the fused client once and reuses it on later calls. The check is asynchronous: this
     * returns at once, and the listeners below run when the task finishes.
     */
    fun checkLocationSettings(context: Context) {
        if (fusedLocationClient == null) {
            fusedLocationClient = if (context is Activity) {
                LocationServices.getFusedLocationProviderClient(context)
            } else {
                LocationServices.getFusedLocationProviderClient(context)
            }
        }
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        val client: SettingsClient = if (context is Activity) {
            LocationServices.getSettingsClient(context)
        } else {
            LocationServices.getSettingsClient(context)
        }
        val task = client.checkLocationSettings(builder.build())

        task.addOnSuccessListener { response ->
            Log.i("google地图", "可以定位-----------------------------")
            startLocationUpdates()
        }
        task.addOnCompleteListener { response ->
            Log.i("google地图", "条件检测完成-----------------------------" + response.isSuccessful)
        }

        // Only ApiException failures are examined. For RESOLUTION_REQUIRED the settings dialog
        // needs an Activity; with any other context the failure is only logged. The dialog's
        // outcome goes to that Activity with request code 789, and nothing here starts updates
        // afterwards.
        task.addOnFailureListener { e ->
            Log.i("google地图", "不可定位---------------------------- " + e.message)
            if (e is ApiException) {
                when (e.statusCode) {
                    CommonStatusCodes.RESOLUTION_REQUIRED -> {
                        Log.i("google地图", "不满足定位要求，请求设置")
                        if (context is Activity) {
                            try {
                                // The cast and the launch sit in one try, so a failure in either
                                // is only logged.
                                val resolvable = e as ResolvableApiException
                                resolvable.startResolutionForResult(context, 789)
                            } catch (sendEx: Exception) {
                                Log.i("google地图", "PendingIntent无法执行请求。")
                            }
                        }
                    }
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        Log.i("google地图", "无法更改设置")
                    }
                }
            }
        }
    }

    /**
     * No permission check happens here, so the caller must already hold location permission.
     * Looper.myLooper() is the calling thread's looper; from the success listener that is the main
     * thread.
     */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        fusedLocationClient?.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.myLooper()
        )
    }

    /**
     * Leaves the fused client in place, so startLocationUpdates can register again without a new
     * settings check.
     */
    fun stopLocationUpdates() {
        fusedLocationClient?.removeLocationUpdates(locationCallback)
    }
}
