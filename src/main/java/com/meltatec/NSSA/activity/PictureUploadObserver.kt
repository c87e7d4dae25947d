/*
 * Reports the outcome of an image upload to a plain Activity, using a progress bar supplied by the
 * caller. It shows the same failure toasts as the carousel observer. On a 200 response it stores
 * the key, URL and id as a JSON string in ApiClient.uploadResultJson and finishes the activity, so
 * the screen that opened it can pick up the result. onComplete and onFailure set
 * ApiClient.requestState back to 0.
 */
package com.meltatec.NSSA.activity

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.BaseModels
import com.meltatec.NSSA.model.PictureModel
import com.meltatec.NSSA.utlis.NetworkUtils
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.ToastUtils
import kotlin.jvm.internal.Ref
import mvp.Presenter
import api.ApiClient

class PictureUploadObserver(
    private val presenterRef: Ref.ObjectRef<Presenter>,
    private val activity: Activity,
    private val bar: ProgressBar
) : BaseObserver<BaseModels<PictureModel>>(presenterRef.element) {

    override fun onFailure(errorMsg: String) {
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
        bar.visibility = View.GONE
        ApiClient.requestState = 0
    }

    override fun onSuccess(baseModels: BaseModels<PictureModel>) {
        if (baseModels.code == 200) {
            val ossKey = baseModels.datas?.ossKey
            val ossUrl = baseModels.datas?.ossUrl
            val id = baseModels.datas?.id
            // A missing field is stored as the text null, for example "id":"null".
            ApiClient.uploadResultJson = """{"ossKey":"${ossKey}","ossUrl":"${ossUrl}","id":"${id}"}"""
            ToastUtils.showLongFormattedToast("上传成功")
            activity.finish()
        } else ToastUtils.showLongFormattedToast("返回码非200" + baseModels.message)
        bar.visibility = View.GONE
    }

    override fun onComplete() {
        // The stored orgId, appCode and memberId are cleared, and the presenter held by the ref is
        // disposed, only when the photo selection status is the success string.
        if (PhotoSelectActivity.photoselect.status == "成功") {
            bar.visibility = View.GONE
            ToastUtils.showLongFormattedToast("上传成功")
            SpHelper.putString("orgId", "")
            SpHelper.putString("appCode", "")
            SpHelper.putString("memberId", "")
            presenterRef.element.dispose()
        }
        ApiClient.requestState = 0
    }
}
