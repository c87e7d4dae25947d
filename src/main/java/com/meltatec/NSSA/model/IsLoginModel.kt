/*
 * Holder for the account-check response; every field stays null until it is populated.
 */
package com.meltatec.NSSA.model

/**
 * 登录前校验账号接口返回
 */
class IsLoginModel {
    var usercenterUrl: String? = null
    var id: String? = null
    var mobile: String? = null
}
