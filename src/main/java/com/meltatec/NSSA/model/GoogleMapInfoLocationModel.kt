/*
 * Shared mutable holder of the latest location; success is false and the fields are empty until
 * set.
 */
package com.meltatec.NSSA.model

/**
 * 谷歌定位最近一次的结果
 */
object GoogleMapInfoLocationModel {
    var longitude: String = ""
    var latitude: String = ""
    var success: Boolean = false
    var country: String? = null
    var address: String = ""
}
