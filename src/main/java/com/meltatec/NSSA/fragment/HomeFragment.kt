/*
 * Hosts the app's main web page and carries events from the host activity into it.
 * onActivityCreated picks the start URL from preferences and installs a client that shows an
 * offline panel and swaps the state image on errors. It also makes the retry button reload and
 * turns a long-press on an image into a permission check, a confirm dialog and a background save.
 * loadHomeUrl, refreshHomePage and notifyNetworkChanged are called from outside to push
 * navigation, refresh and network status into the page through JavaScript, and each does nothing
 * while the fragment has no view.
 */
package com.meltatec.NSSA.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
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
import com.meltatec.NSSA.view.StateButton
import com.meltatec.NSSA.view.X5WebView
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import org.json.JSONObject
import permission.RxPermissionRequest

class HomeFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates fragment_message, which holds the web view, offline panel, state text and retry
        // button that this class looks up.
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The stored value is a path appended to the stored base: a base of "/app/" and a value of
        // "list" load "/app/list", while an empty value falls back to the home URL key.
        val URL = SpHelper.getString(PrefKeys.saveUrlCacheValueKey)
        if (!TextUtils.isEmpty(URL)) {
            val savaUrl = SpHelper.getString(PrefKeys.saveUrlCacheKey) + URL
            requireView().findViewById<X5WebView>(R.id.webView)
                .loadUrl(SpHelper.getString(PrefKeys.saveUrlCacheKey) + URL)
        } else {
            requireView().findViewById<X5WebView>(R.id.webView).loadUrl(
                SpHelper.getString(PrefKeys.wapHomeKey)
            )
        }
        requireView().findViewById<X5WebView>(R.id.webView).webViewClient = object :
            WebViewClient() {
            // The offline panel appears when a page starts loading without network, and only
            // onPageFinished hides it, once the network is available again.
            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)
                if (!NetworkUtils.isNetworkAvailable()) {
                    requireView().findViewById<LinearLayout>(R.id.ll_not_network).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_state)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0,
                            R.drawable.image_nonet,
                            0,
                            0
                        )
                }
            }

            override fun onReceivedHttpError(
                webView: WebView?,
                request: WebResourceRequest?,
                response: WebResourceResponse?
            ) {
                super.onReceivedHttpError(webView, request, response)
                // Tags crash reports with a fixed scene id, the same one that onReceivedError
                // uses.
                CrashReport.setUserSceneTag(activity, 160484)
                // The response must be non-null here. Only a 404 changes the state image, and this
                // callback does not show the offline panel itself.
                if (response!!.statusCode == 404) {
                    requireView().findViewById<TextView>(R.id.tv_state)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0,
                            R.drawable.image_404,
                            0,
                            0
                        )
                }
            }

            override fun onReceivedSslError(webView: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(webView, handler, error)
                // Any certificate error cancels the load instead of continuing it.
                handler!!.cancel()
                CrashReport.setUserSceneTag(activity, 1234)
            }

            override fun onReceivedError(webView: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(webView, errorCode, description, failingUrl)
                CrashReport.setUserSceneTag(activity, 160484)
            }

            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
                if (NetworkUtils.isNetworkAvailable()) {
                    // Uses view? because requireView would throw if this callback fires after the
                    // fragment's view is gone.
                    view?.findViewById<LinearLayout>(R.id.ll_not_network)?.visibility =
                        View.GONE
                }
            }
        }
        requireView().findViewById<StateButton>(R.id.stb_retry).setOnClickListener {
            // Reloads the current page, and onPageFinished then hides the offline panel if the
            // network has returned.
            requireView().findViewById<X5WebView>(R.id.webView).reload()
        }
        requireView().findViewById<X5WebView>(R.id.webView)
            .setOnLongClickListener(object : View.OnLongClickListener {
                @SuppressLint("CheckResult")
                override fun onLongClick(view: View): Boolean {
                    val hitTestResult =
                        requireView().findViewById<X5WebView>(R.id.webView).hitTestResult
                    // Only image hits are handled and consumed with true. Any other long-press
                    // returns false, so the web view's default handling runs.
                    if (hitTestResult.type == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        //客户端弹出保存图片
                        val callback: (Boolean) -> Unit = { allow ->
                            if (allow) {
                                // JsPickFileProcess invokes this callback with the result of its
                                // own permission step, and only an allowed result goes on to
                                // request storage write permission here.
                                val rxPermissionRequest =
                                    RxPermissionRequest(requireActivity())
                                // There are three outcomes: granted opens the confirm dialog,
                                // denied shows a toast, and a result that is neither opens the
                                // app's permission settings.
                                rxPermissionRequest.request(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                )
                                    .subscribe { per ->
                                        if (per.granted) {
                                            val builder =
                                                AlertDialog.Builder(activity)
                                            builder.setTitle("提示")
                                            builder.setMessage("保存图片到本地")
                                            // The image source is taken from the hit test captured
                                            // at long-press time, not read again when the user
                                            // confirms.
                                            builder.setPositiveButton("确认"
                                            ) { _, _ ->
                                                val picUrl =
                                                    hitTestResult.extra
                                                // The save runs on a new thread to keep it off the
                                                // main thread, and it is skipped when the
                                                // application context is null.
                                                Thread {
                                                    val appContext = MyApplication.getContext()
                                                    if (appContext != null) {
                                                        ImageSaver.saveImageFromSource(
                                                            picUrl,
                                                            appContext
                                                        )
                                                    }
                                                }.start()

                                            }
                                            builder.setNegativeButton("取消"
                                            ) { _, _ -> // 取消
                                            }
                                            builder.create().show()
                                        } else if (per.denied) {
                                            ToastUtils.showShortFormattedToast("拒绝权限申请")
                                        } else {
                                            PermissionUtils.openPermissionSettings(activity)
                                        }
                                    }
                            }
                        }
                        // The host context must be a FragmentActivity, otherwise this cast throws.
                        JsPickFileProcess().requestPermissionsForType(
                            1,
                            context as FragmentActivity,
                            callback
                        )

                        return true
                    }
                    return false
                }
            })
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Ignores its argument and returns a new fragment. Because it is an instance method, a caller
     * needs an existing instance to use it.
     */
    fun newInstance(context: AppCompatActivity): HomeFragment {
        return HomeFragment()
    }

    /**
     * Loads homeURL and then runs a reload script on the same web view, so the page is requested a
     * second time.
     */
    fun loadHomeUrl(homeURL: String) {
        if (view?.findViewById<X5WebView>(
                R.id.webView
            ) != null
        ) {
            requireView().findViewById<X5WebView>(R.id.webView).loadUrl(homeURL)
            requireView().findViewById<X5WebView>(R.id.webView)
                .loadUrl("javascript:window.location.reload( true )")
        }
    }

    fun refreshHomePage() {
        if (view?.findViewById<X5WebView>(
                R.id.webView
            ) != null
        ) {
            // The host must be HomeActivity. A pending scheme is passed to homePageNeedRefresh
            // once and then cleared, so the next refresh calls it with no argument.
            val context = context as HomeActivity?
            if (context!!.getPendingScheme() != "") {
                // JSONObject.quote turns the scheme into a quoted JavaScript string literal with
                // its quotes escaped, so a"b is sent as "a\"b".
                requireView().findViewById<X5WebView>(R.id.webView)
                    .evaluateJavascript(
                        "javascript:homePageNeedRefresh(" +
                                JSONObject.quote(context.getPendingScheme()) + ")"
                    ) {}
                context.setPendingScheme("")
            } else {
                requireView().findViewById<X5WebView>(R.id.webView)
                    .evaluateJavascript("javascript:homePageNeedRefresh()") {}
            }
        }
    }

    fun notifyNetworkChanged(status: Int) {
        if (view?.findViewById<X5WebView>(
                R.id.webView
            ) != null
        ) {
            // A callback name stored in preferences overrides the default listenInternet, and the
            // status is sent as a string: a name of onNet with status 1 runs onNet("1").
            val methodName = SpHelper.getString(PrefKeys.callbackKey)
            if (!StringUtils.isEmpty(methodName)) {
                requireView().findViewById<X5WebView>(R.id.webView)
                    .evaluateJavascript("$methodName(\"$status\")") {}
            } else {
                requireView().findViewById<X5WebView>(R.id.webView)
                    .evaluateJavascript("listenInternet(\"$status\")") {}
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }
}
