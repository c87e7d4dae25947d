/*
 * Shows a confirmation screen for a QR-code login and sends the scanned result to the server
 * through the fast-login confirm call. The scanned result arrives in the launching intent's
 * extras, and the confirm button posts it. The cancel and exit controls both just finish the
 * activity. The outcome is reported only through toasts. Only a completed response closes the
 * screen; the failure, exception and error callbacks leave it open so the user can tap confirm
 * again.
 */
package com.meltatec.NSSA.activity

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.BaseModels
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.StatusBarUtils
import com.meltatec.NSSA.utlis.ToastUtils
import api.ApiClient
import api.ObservableTransformers

class QRLoginActivity:BaseActivity(){
    override fun getLayoutId(): Int {
        return R.layout.activity_qr_login
    }

    override fun initData() {
        StatusBarUtils.setStatusBarColor(this,R.color.status_text)
        StatusBarUtils.setStatusBarLightMode(this,true,false)
        findViewById<Button>(R.id.qr_login_confirm).setOnClickListener {//确认登录
            confirmLogin()
        }
        findViewById<TextView>(R.id.qr_login_cancel).setOnClickListener {//取消登录
            closeScreen()
        }
        findViewById<ImageView>(R.id.qr_login_exit).setOnClickListener {//取消登录
            closeScreen()
        }
    }
    private fun confirmLogin(){//确认登录
        // Reads the scanned payload that the launching screen stored under qrCodeResultKey. When
        // it is absent, the let block is skipped and tapping confirm does nothing at all.
        var data:String?=intent.extras?.getString(PrefKeys.qrCodeResultKey)

        data?.let {
            // requestState is set to 1 before the request and reset to 0 in each of the four
            // callbacks, so every exit path leaves it back at 0.
            ApiClient.requestState=1
            // BaseObserver dispatches the outcome to one of the four overrides below, and
            // applySchedulers receives this activity.
            ApiClient.getInstance().apiService.postFastLoginConfirm(data).compose(ObservableTransformers.applySchedulers( this)).subscribe(object : BaseObserver<BaseModels<Any?>>(presenter) {
                override fun onFailure(message: String?) {
                    ApiClient.requestState=0
                    ToastUtils.showShortFormattedToast(   resources.getString(R.string.login_failure))

                }

                override fun onException(reason: ExceptionReason?) {
                    ApiClient.requestState=0
                    ToastUtils.showShortFormattedToast(   resources.getString(R.string.login_failure))

                }

                override fun onSuccess(result: BaseModels<Any?>) {
                    ApiClient.requestState=0
                    // Only a response code of 200 counts as confirmed. Every other code shows the
                    // same failure text as a network error, and both branches then close the
                    // screen.
                    if(result!!.code==200){
                        ToastUtils.showShortFormattedToast(   resources.getString(R.string.login_success))

                    }else{
                        ToastUtils.showShortFormattedToast(   resources.getString(R.string.login_failure))

                    }
                    closeScreen()
                }

                override fun onError(e: Throwable) {
                    ApiClient.requestState=0
                    ToastUtils.showShortFormattedToast(   resources.getString(R.string.login_failure))

                }

            })
        }




    }
    private fun closeScreen(){//关闭扫码登录页面
        finish()
    }

    override fun initListener() {
    }
}
