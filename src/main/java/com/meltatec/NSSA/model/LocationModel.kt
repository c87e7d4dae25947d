/*
 * Location holder; the coordinates default to 0.0 and the name to null until set.
 */
package com.meltatec.NSSA.model

/**
 * 定位结果，转为json返回前端
 */
class LocationModel {
    var locationName: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
}
