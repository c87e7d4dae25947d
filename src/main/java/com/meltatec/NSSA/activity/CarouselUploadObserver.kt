/*
 * Reports the outcome of an image upload started from a WebViewActivity. On a 200 response it
 * builds a JSON object from the returned key, URL and id, and passes it in a one-element array to
 * the JavaScript function named by ApiClient.pendingCallback. It then clears that callback name
 * and ApiClient.uploadTag. Both onFailure and onSuccess hide the uploadProgressBar, and onFailure
 * and onComplete set ApiClient.requestState back to 0.
 */
package com.meltatec.NSSA.activity

import android.view.View
import android.widget.ProgressBar
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.BaseModels
import com.meltatec.NSSA.model.PictureModel
import com.meltatec.NSSA.utlis.NetworkUtils
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.ToastUtils
import com.meltatec.NSSA.view.X5WebView
import com.meltatec.NSSA.R
import kotlin.jvm.internal.Ref
import mvp.Presenter
import api.ApiClient

/**
 * The presenter is held in a Ref.ObjectRef, so onComplete disposes whatever presenter the ref
 * holds at that moment, while the superclass receives the one held at construction.
 */
class CarouselUploadObserver(
    private val presenterRef: Ref.ObjectRef<Presenter>,
    private val activity: WebViewActivity
) : BaseObserver<BaseModels<PictureModel>>(presenterRef.element) {

    override fun onFailure(errorMsg: String) {
        // An empty and a non-empty message get the same toast when the network is down; they
        // differ only while it is up, as a server error versus a plain upload failure.
        if (errorMsg != "") {
            if (!NetworkUtils.isNetworkAvailable()) {
                ToastUtils.showLongFormattedToast("网路状况太差，请检查网络后重试\n上传失败")
            } else {
                ToastUtils.showLongFormattedToast("请求失败，服务器响应异常")
            }
        } else {
            if (!NetworkUtils.isNetworkAvailable()) {
                ToastUtils.showLongFormattedToast("网路状况太差，请检查网络后重试\n上传失败")
            } else
                ToastUtils.showLongFormattedToast("图片上传失败")
        }
        activity.findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE
        // ValidatePasswordActivity.checkPassword sets this to 1 before a request; failure and
        // completion return it to 0.
        ApiClient.requestState = 0
    }

    private fun ignoreResult(msg: String) {
        /** 忽略本次任务执行结果 */
    }

    override fun onSuccess(baseModels: BaseModels<PictureModel>) {
        if (baseModels.code == 200) {
            val ossKey = baseModels.datas?.ossKey
            val ossUrl = baseModels.datas?.ossUrl
            val id = baseModels.datas?.id
            val str = """{"ossKey":"${ossKey}","ossUrl":"${ossUrl}","id":"${id}"}"""
            val javascript = """${ApiClient.pendingCallback}([${str}])""".trimIndent()
            activity.findViewById<X5WebView>(R.id.webView)!!.evaluateJavascript(javascript) { msg -> ignoreResult(msg) }
            // Both fields are cleared only after the script has been handed to the WebView, so
            // each callback name is used for one successful upload.
            ApiClient.uploadTag = ""
            ApiClient.pendingCallback = ""
        } else {
            // A non-200 code prints the code followed directly by the message and leaves
            // pendingCallback and uploadTag unchanged.
            ToastUtils.showLongFormattedToast("错误码：" + baseModels.code + baseModels.message)
        }
        activity.findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE
    }

    override fun onComplete() {
        // The stored orgId, appCode and memberId are cleared, and the presenter is disposed, only
        // when the photo selection status is the success string.
        if (PhotoSelectActivity.photoselect.status == "成功") {
            activity.findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE
            ToastUtils.showLongFormattedToast("上传成功")
            SpHelper.putString("orgId", "")
            SpHelper.putString("appCode", "")
            SpHelper.putString("memberId", "")
            presenterRef.element.dispose()
        }
        ApiClient.requestState = 0
    }

}
