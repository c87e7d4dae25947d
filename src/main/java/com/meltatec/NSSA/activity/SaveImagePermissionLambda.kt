/*
 * Saves a long-pressed image from the web page. Invoking it with true asks for
 * WRITE_EXTERNAL_STORAGE through RxPermissionRequest. Once permission is granted, ImageSaver
 * stores the image named by the hit test result's extra on a new thread. A denial shows a toast,
 * any other outcome opens the app's permission settings, and invoking it with false does nothing.
 */
package com.meltatec.NSSA.activity

import android.Manifest
import com.meltatec.NSSA.MyApplication
import com.meltatec.NSSA.utlis.ImageSaver
import com.meltatec.NSSA.utlis.PermissionUtils
import com.meltatec.NSSA.utlis.ToastUtils
import com.tencent.smtt.sdk.WebView
import kotlin.jvm.internal.Ref
import permission.PermissionResult
import permission.RxPermissionRequest

class SaveImagePermissionLambda(
    private val activity: WebViewActivity,
    private val hitTestResult: WebView.HitTestResult
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        if (success) {
            // 向用户申请存储权限
            RxPermissionRequest(activity)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe { permission ->
                    onPermissionResult(hitTestResult, activity, permission)
                }
        }
    }

    companion object {
        private fun onPermissionResult(
            hitTestResult: WebView.HitTestResult,
            activity: WebViewActivity,
            permission: PermissionResult
        ) {
            if (permission.granted) {
                val picUrl = Ref.ObjectRef<String>()
                picUrl.element = hitTestResult.extra
                // The save runs on its own thread rather than on the thread that delivers the
                // permission result.
                Thread { saveImage(picUrl) }.start()
            } else if (permission.denied) {
                ToastUtils.showShortFormattedToast("拒绝权限申请")
            } else {
                PermissionUtils.openPermissionSettings(activity)
            }
        }

        /**
         * 保存图片
         */
        private fun saveImage(picUrl: Ref.ObjectRef<String>) {
            // If the application context is null, nothing is saved and no message is shown.
            MyApplication.getContext()?.let {
                ImageSaver.saveImageFromSource(picUrl.element, it)
            }
        }

    }
}
