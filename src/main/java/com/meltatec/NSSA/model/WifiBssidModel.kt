/*
 * Holder for the current Wi-Fi BSSID and SSID; both stay null until set.
 */
package com.meltatec.NSSA.model

/**
 * 当前wifi信息，转为json返回前端
 */
class WifiBssidModel {
    var BSSID: String? = null
    var SSID: String? = null
}
