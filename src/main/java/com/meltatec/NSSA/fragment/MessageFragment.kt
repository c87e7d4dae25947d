/*
 * Hosts a web view that loads the message page URL stored in preferences the first time the
 * fragment becomes visible, and then lets the host push JavaScript into that page. The needsLoad
 * flag links onActivityCreated and setUserVisibleHint, so the load happens once and only after the
 * views exist. A WebViewClient shows or hides a no-network panel and swaps its image as pages
 * start, finish or fail, and it tags crash reports on load errors. Long-pressing an image runs two
 * permission checks and a confirm dialog before the image is saved on a background thread. The
 * public methods refresh the page, report network state, run scripts or load a new URL, all
 * through webView.
 */
package com.meltatec.NSSA.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.meltatec.NSSA.MyApplication
import com.meltatec.NSSA.R
import com.meltatec.NSSA.activity.HomeActivity
import com.meltatec.NSSA.jswebview.JsPickFileProcess
import com.meltatec.NSSA.utlis.ImageSaver
import com.meltatec.NSSA.utlis.NetworkUtils
import com.meltatec.NSSA.utlis.PermissionUtils
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.StringUtils
import com.meltatec.NSSA.utlis.ToastUtils
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import kotlinx.android.synthetic.main.fragment_message.*
import org.json.JSONObject
import permission.PermissionResult
import permission.RxPermissionRequest
import api.ApiClient

class MessageFragment : Fragment() {

    /**
     * True from onActivityCreated until the first visible load. It keeps the page from loading
     * before the views exist and from loading again on later visibility changes.
     */
    private var needsLoad = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        needsLoad = true

        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // The no-network panel is hidden when a page finishes only if the network is back.
                // If the device is still offline, the panel stays shown.
                if (NetworkUtils.isNetworkAvailable()) {
                    ll_not_network?.visibility = View.GONE
                }
            }

            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)
                // When offline at page start, the panel is shown and its top drawable is set to
                // the no-network image. The slot order is start, top, end, bottom.
                // onReceivedHttpError may later replace this image.
                if (!NetworkUtils.isNetworkAvailable()) {
                    ll_not_network.visibility = View.VISIBLE
                    tv_state.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.image_nonet,
                        0,
                        0
                    )
                }
            }


            override fun onReceivedError(
                webView: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(webView, errorCode, description, failingUrl)
                // Load failures only tag the crash report scene. The panel is not changed here.
                CrashReport.setUserSceneTag(activity, 160484)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                CrashReport.setUserSceneTag(activity, 160484)
                // Only a 404 swaps the top image. Other HTTP errors just tag the crash report.
                // errorResponse must be non-null or the !! throws.
                if (errorResponse!!.statusCode == 404) {
                    tv_state.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.image_404,
                        0,
                        0
                    )
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                super.onReceivedSslError(view, handler, error)
                // Cancelling aborts the load on any certificate error instead of proceeding.
                handler!!.cancel()
                CrashReport.setUserSceneTag(activity, 160484)
            }

        })

        // Retry reloads the current page. If the device is still offline, onPageStarted shows the
        // panel again.
        stb_retry.setOnClickListener {
            webView.reload()
        }
        webView.setOnLongClickListener(object : View.OnLongClickListener {
            @SuppressLint("CheckResult")
            override fun onLongClick(view: View): Boolean {
                val result = webView.hitTestResult
                val hitType = result.type
                // Only image hits start the save flow, whether a plain image or an image inside a
                // link.
                if (hitType == WebView.HitTestResult.IMAGE_TYPE || hitType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) { //判断长按类型，保存图片
                    val process = JsPickFileProcess()
                    // The two permission steps run in order. This request goes first, and only
                    // when it reports granted is the storage permission asked through
                    // RxPermissionRequest.
                    process.requestPermissionsForType(
                        1,
                        context as FragmentActivity
                    ){ granted: Boolean ->
                        if (granted){
                            val permissionRequest = activity?.let { RxPermissionRequest(it) }
                            val permissionSingle =
                                permissionRequest!!.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            // There are three outcomes. Granted opens the confirm dialog, denied
                            // shows a toast, and the remaining case (denied for good) opens the
                            // permission settings.
                            permissionSingle.subscribe { permission: PermissionResult ->
                                //根据用户是否允许授予了权限，然后进行不同的操作
                                if (permission.granted) {
                                    val builder = AlertDialog.Builder(activity)
                                    builder.setTitle("提示")
                                    builder.setMessage("保存图片到本地")
                                    builder.setPositiveButton(
                                        "确认",
                                        DialogInterface.OnClickListener { dialog, which ->
                                            val picUrl = result.extra
                                            // The image source comes from the hit result captured
                                            // at long-press time. Saving runs on a new thread with
                                            // the application context, so it stays off the main
                                            // thread and holds no reference to the activity.
                                            Thread {
                                                val application = MyApplication.getContext()
                                                application?.let {
                                                    ImageSaver.saveImageFromSource(picUrl, it)
                                                }
                                            }.start()
                                        })
                                    builder.setNegativeButton(
                                        "取消",
                                        DialogInterface.OnClickListener { dialog, which ->
                                            //取消
                                        })
                                    builder.create().show()
                                } else if (permission.denied) {
                                    ToastUtils.showShortFormattedToast("拒绝权限申请")
                                } else {//拒绝权限而且不再提示
                                    PermissionUtils.openPermissionSettings(activity)
                                }
                            }
                        }
                    }
                    // Returning true consumes the long press for images. Returning false lets the
                    // web view handle every other hit as usual.
                    return true
                }
                return false
            }
        })
        // A visibility hint that came before the views existed is taken now
        if (userVisibleHint) setUserVisibleHint(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        super.onResume()
        // A flag value of 1 runs passPramToLastView once. Resetting the flag to 0 keeps later
        // resumes from calling it again. The script result is ignored.
        if (ApiClient.callLastViewFlag == 1) {
            webView.evaluateJavascript("passPramToLastView()") { s: String? -> }
            ApiClient.callLastViewFlag = 0
        }
    }

    /**
     * Ignores both its context argument and the receiver, and just returns a new fragment.
     */
    fun newInstance(context: AppCompatActivity): MessageFragment {
        return MessageFragment()
    }

    fun refreshHomePage() {
        if (view != null) {
            // A non-empty pending scheme is passed once and then cleared. Example: scheme "abc"
            // runs homePageNeedRefresh("abc"). Requires the host to be HomeActivity, or the cast
            // throws.
            if ((context as HomeActivity).getPendingScheme() != "") {
                // JSONObject.quote wraps the scheme in double quotes and escapes it, so the page
                // receives it as a single string literal.
                webView.evaluateJavascript(
                    "javascript:homePageNeedRefresh("
                            + JSONObject.quote((context as HomeActivity).getPendingScheme()) + ")"
                ) { s: String? -> }
                (context as HomeActivity).setPendingScheme("")
            } else {
                webView.evaluateJavascript("javascript:homePageNeedRefresh()") { s: String? -> }
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The load only happens when the hint comes after onActivityCreated has set needsLoad. The
        // flag is cleared even when no URL is stored, so a missing URL is not tried again on later
        // hints.
        if (needsLoad && userVisibleHint) {
            if (SpHelper.getString(PrefKeys.wapMessageKey) != null) {
                webView.loadUrl(SpHelper.getString(PrefKeys.wapMessageKey))
            }
            needsLoad = false
        }
    }

    fun notifyNetworkState(net: Int) {

        // Skipped when there is no view, because webView is looked up from it.
        if (view != null) {
            val callbackName = SpHelper.getString(PrefKeys.callbackKey)
            // The state is passed as a quoted string. For example, net 1 with a stored callback
            // onNet runs onNet("1"), and with no stored name it runs listenInternet("1").
            if (!StringUtils.isEmpty(callbackName)) {
                //自定义
                webView.evaluateJavascript(
                    "$callbackName(\"$net\")"
                ) { value: String? -> }
            } else {
//默认
                webView.evaluateJavascript("listenInternet(\"$net\")") { value: String? -> }
            }
        }
    }

    /**
     * Unlike the other callers, this has no view check, so it must be called only while the view
     * exists. The script result is discarded.
     */
    fun evaluateScript(mathJs: String) {
        webView.evaluateJavascript(
            mathJs
        ) { value: String? -> }
    }

    /**
     * 加载指定 url
     *
     * @param messageURL
     */
    fun loadMessageUrl(messageURL: String) {
        if (view != null) {
            // The URL load is followed by a javascript: URL that asks the page to reload itself.
            webView.loadUrl(messageURL)
            webView.loadUrl("javascript:window.location.reload( true )")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
