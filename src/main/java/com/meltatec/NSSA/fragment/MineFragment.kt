/*
 * Hosts the "my" web page in the message screen's layout and loads the URL stored under wapMyKey
 * once, the first time the fragment is made visible after its views exist. onActivityCreated arms
 * needsLoad and setUserVisibleHint consumes it. The WebViewClient shows or hides a no-network
 * panel and swaps its image for offline and 404 states, and every load error tags crash reports.
 * Long-pressing an image passes two permission checks and a confirm dialog before the image is
 * saved on a worker thread. The host's calls refresh the page, report network state or load a new
 * URL through the web view.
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

class MineFragment : Fragment() {

    /**
     * Set in onActivityCreated and cleared by the first visible load, so each arming leads to at
     * most one load.
     */
    private var needsLoad = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        needsLoad = true

        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The panel is hidden on page finish only when the network is available again.
                if (NetworkUtils.isNetworkAvailable()) {
                    ll_not_network?.visibility = View.GONE
                }
            }

            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)
                // When a page starts offline, the panel appears with the no-network image in the
                // top drawable slot.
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
                CrashReport.setUserSceneTag(activity, 160484)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // errorResponse must be non-null or the !! throws. Only status 404 changes the
                // image, and every HTTP error tags the crash report.
                val statusCode = errorResponse!!.statusCode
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
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                super.onReceivedSslError(view, handler, error)
                // Any certificate error cancels the load rather than continuing it.
                handler!!.cancel()
                CrashReport.setUserSceneTag(activity, 160484)
            }
        })

        // Retry reloads the current page and runs the same start and finish checks again.
        stb_retry.setOnClickListener {
            webView.reload()
        }
        webView.setOnLongClickListener(object : View.OnLongClickListener {
            @SuppressLint("CheckResult")
            override fun onLongClick(view: View): Boolean {
                val result = webView.hitTestResult
                val hitType = result.type
                // Only a plain image or an image inside a link starts the save flow. Other hits
                // fall through and return false.
                if (hitType == WebView.HitTestResult.IMAGE_TYPE || hitType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) { //判断长按类型，保存图片
                    val process = JsPickFileProcess()
                    // RxPermissionRequest asks for the storage permission only after this first
                    // request reports granted.
                    process.requestPermissionsForType(
                        1,
                        context as FragmentActivity
                    ){ granted: Boolean ->
                        if (granted){
                            val permissionRequest = activity?.let { RxPermissionRequest(it) }
                            val permissionSingle =
                                permissionRequest!!.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            // Granted shows the confirm dialog, denied shows a toast, and any
                            // other result (denied for good) opens the permission settings.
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
                                            // Reads the image source captured at long-press time
                                            // and saves it on a new thread, using the application
                                            // context rather than the activity.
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
                    // True consumes the long press, so the web view does no default handling for
                    // images.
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
        // Inflates the message layout, so this fragment uses the same webView, ll_not_network,
        // tv_state and stb_retry ids that the synthetic import provides.
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Ignores its context argument and returns a new fragment.
     */
    fun newInstance(context: AppCompatActivity): MineFragment {
        return MineFragment()
    }

    fun refreshHomePage() {
        if (view != null) {
            // A non-empty pending scheme is sent once, as a string literal quoted by
            // JSONObject.quote, and then cleared. Otherwise homePageNeedRefresh runs with no
            // arguments. The host must be HomeActivity or the cast throws.
            if ((context as HomeActivity).getPendingScheme() != "") {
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


    fun notifyNetworkState(net: Int) {

        // Does nothing without a view, because webView is found through it.
        if (view != null) {
            val callbackName = SpHelper.getString(PrefKeys.callbackKey)
            if (!StringUtils.isEmpty(callbackName)) {
                //自定义
                val sb = StringBuilder()
                // Builds the call as callbackName("net"). For example, callback onNet with net 0
                // gives onNet("0"). With no stored name, the default listenInternet receives the
                // same quoted value.
                sb.append(callbackName).append("(\"").append(net).append("\")")
                webView.evaluateJavascript(
                    sb.toString()
                ) { value: String? ->
                    //完成
                }
            } else {
//默认
                webView.evaluateJavascript("listenInternet(\"$net\")") { value: String? ->
                    //完成
                }
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Only a hint that arrives after onActivityCreated triggers the load. An earlier hint is
        // not replayed here, so the load waits for the next true hint.
        if (needsLoad && userVisibleHint) {
            webView.loadUrl(SpHelper.getString(PrefKeys.wapMyKey))
            needsLoad = false
        }
    }

    /**
     * 加载 "我的" 界面 url
     *
     * @param myURL
     */
    fun loadMyUrl(myURL: String) {
        if (view != null) {
            // After loading the given URL, a javascript: URL asks the page to reload itself.
            webView.loadUrl(myURL)
            webView.loadUrl("javascript:window.location.reload( true )")
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
