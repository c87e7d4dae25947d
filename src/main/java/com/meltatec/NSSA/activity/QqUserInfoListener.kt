package com.meltatec.NSSA.activity

import com.google.gson.reflect.TypeToken
import com.meltatec.NSSA.model.QQUserInfoModel
import com.meltatec.NSSA.utlis.GsonUtils

import g8.c_2
import g8.e_2

internal class QqUserInfoListener : c_2 {

    override fun c(`object`: Any?) {
        val type = object : TypeToken<QQUserInfoModel>() {

        }.type
        val qqUserInfoModel: QQUserInfoModel =
            GsonUtils.fromJson(`object`.toString(), type)
    }

    override fun onCancel() {

    }

    override fun b(uiError: e_2?) {
    }

    override fun a(code: Int) {

    }
}
