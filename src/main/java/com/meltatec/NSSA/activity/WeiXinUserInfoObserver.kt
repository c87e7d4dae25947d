package com.meltatec.NSSA.activity

import com.meltatec.NSSA.base.BaseObserver

import n8.a_2

class WeiXinUserInfoObserver(presenter: a_2) : BaseObserver<String>(presenter) {

    override fun onSuccess(result: String) {
    }

    override fun onFailure(message: String) {

    }

}
