/*
 * Reports connectivity and Wi-Fi details through the system ConnectivityManager and WifiManager.
 * getNetworkType classifies the active network as none, Wi-Fi, a mobile generation chosen by
 * subtype, or unknown.
 */
package com.meltatec.NSSA.utlis

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import com.meltatec.NSSA.MyApplication

/**
 * 网络状态
 */
object NetworkUtils {

    enum class NetworkType {
        NETWORK_WIFI, NETWORK_2G, NETWORK_3G, NETWORK_4G, NETWORK_UNKNOWN, NETWORK_NO
    }

    /**
     * Uses the application context from MyApplication, so it throws if that context is null.
     */
    private fun connectivityManager(): ConnectivityManager =
        MyApplication.getContext()!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @JvmStatic
    fun isNetworkAvailable(): Boolean {
        val info = connectivityManager().activeNetworkInfo
        return info != null && info.isConnected
    }

    @JvmStatic
    fun getNetworkType(): NetworkType {
        val info = connectivityManager().activeNetworkInfo
        // A network that exists but is not connected counts as NETWORK_NO, the same as no network
        // at all.
        if (info == null || !info.isConnected) return NetworkType.NETWORK_NO
        if (info.type == ConnectivityManager.TYPE_WIFI) return NetworkType.NETWORK_WIFI
        // Transports other than Wi-Fi and mobile, such as Ethernet, return NETWORK_UNKNOWN.
        if (info.type != ConnectivityManager.TYPE_MOBILE) return NetworkType.NETWORK_UNKNOWN
        return when (info.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN -> NetworkType.NETWORK_2G
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP -> NetworkType.NETWORK_3G
            // LTE is the only subtype mapped to 4G; NR and any other unlisted subtype fall through
            // to NETWORK_UNKNOWN.
            TelephonyManager.NETWORK_TYPE_LTE -> NetworkType.NETWORK_4G
            else -> NetworkType.NETWORK_UNKNOWN
        }
    }

    /**
     * The service is taken from the application context, so an Activity passed in is not held by
     * WifiManager.
     */
    private fun wifiManager(context: Context?): WifiManager =
        context!!.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** 当前 WiFi 名称（去掉两侧引号） */
    @JvmStatic
    fun getWifiSsid(context: Context?): String {
        // The SSID arrives wrapped in double quotes, so "Office" becomes Office; a null connection
        // gives an empty string.
        val ssid = wifiManager(context).connectionInfo?.ssid ?: ""
        return ssid.removeSurrounding("\"")
    }

    @JvmStatic
    fun getWifiBssid(context: Context?): String {
        return wifiManager(context).connectionInfo?.bssid ?: ""
    }
}
