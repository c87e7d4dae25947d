/*
 * Receives the QQ user-info reply requested by LoginActivity.loginWithQq; onComplete parses the
 * reply's string form into a QQUserInfoModel through a TypeToken, and the other callbacks have
 * empty bodies.
 */
package com.meltatec.NSSA.activity

import com.google.gson.reflect.TypeToken
import com.meltatec.NSSA.model.QQUserInfoModel
import com.meltatec.NSSA.utlis.GsonUtils

import qqsdk.QqCallback
import qqsdk.QqError

internal class QqUserInfoListener : QqCallback {

    override fun onComplete(response: Any?) {
        val type = object : TypeToken<QQUserInfoModel>() {

        }.type
        val qqUserInfoModel: QQUserInfoModel =
            GsonUtils.fromJsonType(response.toString(), type)
    }

    override fun onCancel() {

    }

    override fun onError(uiError: QqError?) {
    }

    override fun onWarning(code: Int) {

    }
}
