/*
 * Token response holder; strings default to empty and expires_in to 0, and only name and
 * company_code may stay null.
 */
package com.meltatec.NSSA.model

/**
 * 获取token接口返回
 */
class LoginModel {
    var access_token: String = ""
    var refresh_token: String = ""
    var expires_in: Int = 0
    var user_id: String = ""
    var login_name: String = ""
    var login_type: String = ""
    var name: String? = null
    var company_code: String? = null
}
