/*
 * Receives the WeiXin user-info reply of LoginActivity.requestWeiXinUserInfo as a string; both
 * callbacks have empty bodies.
 */
package com.meltatec.NSSA.activity

import com.meltatec.NSSA.base.BaseObserver

import mvp.Presenter

class WeiXinUserInfoObserver(presenter: Presenter) : BaseObserver<String>(presenter) {

    override fun onSuccess(result: String) {
    }

    override fun onFailure(message: String) {

    }

}
