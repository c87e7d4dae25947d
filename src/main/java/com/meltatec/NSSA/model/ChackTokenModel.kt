/*
 * Holds the token expiry exp, which stays 0 when the response omits it.
 */
package com.meltatec.NSSA.model

/**
 * 校验token接口返回，exp为过期时间(秒)
 */
class ChackTokenModel {
    var exp: Long = 0
}
