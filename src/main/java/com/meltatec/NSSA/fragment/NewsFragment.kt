/*
 * Shows a web page in a fragment using the Tencent X5 WebView and links it to native controls.
 * onActivityCreated sets up the web clients, the retry and back controls and long-press image
 * saving, and arms a flag. The next setUserVisibleHint call that finds the fragment visible uses
 * that flag to load the default info URL once. Page-load callbacks switch the no-network panel and
 * the back arrow. The load-error callbacks tag crash reports, and the HTTP one also swaps the
 * state image. The host activity pushes events into the page through refreshHomePage and
 * notifyNetworkChanged, which run JavaScript only while the fragment's view exists.
 */
package com.meltatec.NSSA.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Message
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
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import kotlinx.android.synthetic.main.fragment_news.*

import org.json.JSONObject
import permission.RxPermissionRequest

class NewsFragment() : Fragment() {

    /**
     * Returns a new fragment with no arguments. The activity passed in is not used, and the method
     * can only be called on an existing instance.
     */
    fun newInstance(context: AppCompatActivity): NewsFragment {
        return NewsFragment()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Arms the one-time load in setUserVisibleHint. It is set here because webView, read
        // through the synthetic layout properties, exists only once the view has been created.
        fragmentNeedLoadUrl = true

        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onCreateWindow(
                requestingView: com.tencent.smtt.sdk.WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Popup requests get a throwaway WebView. Its first navigation is sent to the
                // requesting view and consumed, so popup content opens in the main view instead
                // of a separate window.
                val webView = WebView(view!!.context)
                webView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: com.tencent.smtt.sdk.WebView,
                        url: String
                    ): Boolean {
                        //自定义弹窗url操作
                        requestingView!!.loadUrl(url)
                        // Returning true stops the throwaway view from loading the URL itself,
                        // since requestingView has already been told to load it.
                        return true
                    }
                }
                // The transport carried by resultMsg is how the engine receives the new window.
                // Handing it the throwaway view and returning true tells the engine that a window
                // was created.
                val webViewTransport = resultMsg!!.obj as WebView.WebViewTransport
                webViewTransport.webView = webView
                resultMsg.sendToTarget()  //保证消息发出
                return true
            }
        })

        webView.setWebViewClient(object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: com.tencent.smtt.sdk.WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Leaves every request to the base client's decision.
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageFinished(view: com.tencent.smtt.sdk.WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The offline panel is hidden only when a load finishes with the network back. A
                // finish while still offline leaves the panel that onPageStarted showed.
                if (NetworkUtils.isNetworkAvailable()) {
                    ll_not_network?.setVisibility(View.GONE)
                }
                //可以返回
                if (view!!.canGoBack()) {
                    // The back arrow follows the page history, so it is checked again after every
                    // finished load.
                    iv_back.setVisibility(View.VISIBLE)
                } else {
                    iv_back.setVisibility(View.GONE)
                }
            }

            override fun onPageStarted(view: com.tencent.smtt.sdk.WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Shows the offline panel with the no-network image as soon as a load starts
                // without connectivity. The retry button lets the user try again.
                if (!NetworkUtils.isNetworkAvailable()) {
                    ll_not_network.setVisibility(View.VISIBLE)
                    tv_state.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.image_nonet,
                        0,
                        0
                    )
                }
            }

            override fun onReceivedError(
                view: com.tencent.smtt.sdk.WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                //加载失败错误异常监控
                CrashReport.setUserSceneTag(activity, 160484)
            }

            override fun onReceivedHttpError(
                view: com.tencent.smtt.sdk.WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                //错误码
                val statusCode = errorResponse!!.getStatusCode()
                // Every HTTP error status gets the same scene tag as load and SSL failures, but
                // only 404 swaps the state image. errorResponse!! throws if the engine passes
                // null.
                CrashReport.setUserSceneTag(activity, 160484)
                if (statusCode == 404) {
                    tv_state.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.image_404,
                        0,
                        0
                    )
                }
            }

            override fun onReceivedSslError(
                view: com.tencent.smtt.sdk.WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Cancelling the handler means a page with an invalid certificate never loads. The
                // offline panel is not changed here.
                super.onReceivedSslError(view, handler, error)
                handler!!.cancel()//证书不正确时取消加载
                CrashReport.setUserSceneTag(activity, 160484)
            }

        })

        // Retry reloads the current page, and the next onPageStarted and onPageFinished pair
        // updates the panel again.
        stb_retry.setOnClickListener {
            webView.reload()
        }

        // Steps one entry back in the WebView history and does nothing when there is none.
        // onPageFinished hides this control in that case anyway.
        iv_back.setOnItemSelectListener {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }

        webView.setOnLongClickListener(object :
            View.OnLongClickListener {
            @SuppressLint("CheckResult")
            override fun onLongClick(view: View): Boolean {
                // The hit test describes what lay under the press. Only images and image links are
                // handled, and any other press returns false so the default long-press behaviour
                // runs.
                val result = webView.hitTestResult
                if (result.type == com.tencent.smtt.sdk.WebView.HitTestResult.IMAGE_TYPE ||
                    result.type == com.tencent.smtt.sdk.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // 获取长按图片连接地址
                    val pick = JsPickFileProcess()
                    // Permissions are checked in two nested steps: JsPickFileProcess for type 1
                    // first, then RxPermissionRequest for write storage. The save dialog appears
                    // only when both succeed.
                    pick.requestPermissionsForType(1, context as FragmentActivity) { isSuccess ->
                        if (isSuccess) {
                            val permissionRequest = activity?.let { RxPermissionRequest(it) }
                            // Three outcomes: a grant shows the confirm dialog, a denial shows a
                            // toast, and any other result, such as a request the user has blocked,
                            // opens the app's permission settings.
                            permissionRequest!!.request("android.permission.WRITE_EXTERNAL_STORAGE").subscribe { permission ->
                                if (permission.granted) {
                                    val picDialog = AlertDialog.Builder(activity)
                                    picDialog.setTitle("提示")
                                    picDialog.setMessage("保存图片到本地")
                                    picDialog.setPositiveButton("确认") { dialog, which ->
                                        val picUrl = result.extra  //拿到图片地址
                                        // The save runs on a new thread so it does not block the
                                        // main thread. It uses the application context, which
                                        // outlives the dialog and the fragment, and skips the save
                                        // if that context is null.
                                        Thread(Runnable {
                                            //这里就是保存图片的逻辑
                                            val c = MyApplication.getContext()
                                            if (c != null) {
                                                ImageSaver.saveImageFromSource(picUrl, c)
                                            }
                                        }).start()
                                    }
                                    picDialog.setNegativeButton("取消") { _, _ ->
                                        //自动关闭
                                    }
                                    picDialog.create().show()
                                } else if (permission.denied) { //拒绝权限申请
                                    ToastUtils.showShortFormattedToast("拒绝权限申请")
                                } else { //权限申请被禁用
                                    PermissionUtils.openPermissionSettings(activity)
                                }
                            }
                        }
                    }
                    // Consumes the long press at once, before either permission result is known.
                    return true
                }
                return false
            }
        })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        super.onResume()
    }


    /**
     * Calls the page's homePageNeedRefresh. A pending scheme from HomeActivity is passed as a
     * JSON-quoted string, so abc"d becomes "abc\"d", and it is then cleared so it is delivered
     * only once. An empty scheme gives a call with no arguments. Nothing runs without a view, and
     * the cast throws if the host is not HomeActivity.
     */
    fun refreshHomePage() {
        if (view != null) {
            val activity = context as HomeActivity
            if (activity.getPendingScheme() != "") {
                webView.evaluateJavascript(
                    "javascript:homePageNeedRefresh(${JSONObject.quote(activity.getPendingScheme())})"
                ) { }
                activity.setPendingScheme("")
            } else {
                webView.evaluateJavascript(
                    "javascript:homePageNeedRefresh()"
                ) { }
            }
        }
    }

    /**
     * True from onActivityCreated until the first visible hint loads the URL.
     */
    private var fragmentNeedLoadUrl = false
    /**
     * Loads the default info URL the first time the fragment is visible after onActivityCreated,
     * then clears the flag so later visibility changes do not reload the page. A hint that arrives
     * before onActivityCreated finds the flag false and loads nothing.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (fragmentNeedLoadUrl && userVisibleHint) {
            webView.loadUrl(PrefKeys.defaultInfoUrl)
            fragmentNeedLoadUrl = false
        }
    }

    /**
     * Passes status to the page as a quoted string; for example, status 1 gives
     * listenInternet("1"). A callback name stored under PrefKeys.callbackKey replaces
     * listenInternet when it is not empty. Nothing runs while the view is null.
     */
    fun notifyNetworkChanged(status: Int) {
        if (view != null) {
            val callback = SpHelper.getString(PrefKeys.callbackKey)
            if (!StringUtils.isEmpty(callback)) {
                webView!!.evaluateJavascript(
                    "$callback(\"${status}\")"
                ) { }
            } else {
                webView!!.evaluateJavascript(
                    "listenInternet(\"${status}\")"
                ) { }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
