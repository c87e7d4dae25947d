/*
 * Exposes one postMessage method to page JavaScript and passes each message string unchanged to a
 * NativeApis bound to the web view.
 */
package jsbridge

import android.webkit.JavascriptInterface
import com.meltatec.NSSA.R
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.jswebview.NativeApis

/**
 * WebViewActivity注册给页面的"app"对象：页面的app.postMessage(json)交给NativeApis处理
 */
class JsInterface(activity: WebViewActivity) {

    /**
     * Looked up at construction, so the activity's layout must already be set.
     */
    private val nativeApis = NativeApis(activity.findViewById(R.id.webView))

    @JavascriptInterface
    fun postMessage(msg: String) {
        nativeApis.postMessage(msg)
    }
}
