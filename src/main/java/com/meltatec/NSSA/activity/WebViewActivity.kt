/*
 * Hosts an X5 web page and connects it to native features. Intent extras choose the URL, title
 * colours and exit-button mode, and initData then wires the page clients, the title bar and the
 * listeners. Page scripts reach the activity through the JsInterface registered as "app" and
 * through public setters, which store JS function names such as the back handler, the location
 * callback and the refresh argument; later native events call those functions back through
 * evaluateJavascript. Results from cropping, the image picker, QR scanning and face upload all
 * arrive in onActivityResult, which dispatches on the request code. State shared across screens
 * lives in static ApiClient fields such as loadWithToken, requestState and callLastViewFlag, which
 * are set before a jump or request and cleared when read.
 */
package com.meltatec.NSSA.activity

import adapter.MenuAdapter
import adapter.ShareAdapter
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.meltatec.NSSA.MyApplication
import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.jswebview.JsPickFileProcess
import com.meltatec.NSSA.jswebview.NativeApis
import com.meltatec.NSSA.model.GlideEngineModel
import com.meltatec.NSSA.model.LocationModel
import com.meltatec.NSSA.model.RightItemModel
import com.meltatec.NSSA.model.WebModel
import com.meltatec.NSSA.utlis.ActivityJumpUtils
import com.meltatec.NSSA.utlis.AppInfoUtils
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.DensityUtils
import com.meltatec.NSSA.utlis.GsonUtils
import com.meltatec.NSSA.utlis.LanguageUtils
import com.meltatec.NSSA.utlis.NetworkUtils
import com.meltatec.NSSA.utlis.PermissionUtils
import com.meltatec.NSSA.utlis.QqShareUtils
import com.meltatec.NSSA.utlis.SdkInitializer
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.StatusBarUtils
import com.meltatec.NSSA.utlis.StringUtils
import com.meltatec.NSSA.utlis.ToastUtils
import com.meltatec.NSSA.utlis.UrlUtils
import com.meltatec.NSSA.utlis.WxShareUtils
import com.meltatec.NSSA.view.CrowView
import com.meltatec.NSSA.view.ProgressView
import com.meltatec.NSSA.view.RightCornerView
import com.meltatec.NSSA.view.StateButton
import com.meltatec.NSSA.view.X5WebView
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.yalantis.ucrop.UCrop
import mvp.Presenter
import jsbridge.JsInterface
import api.ApiClient
import api.ObservableTransformers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import permission.RxPermissionRequest
import io.reactivex.Observable
import kotlin.jvm.internal.Ref
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import java.io.File
import java.util.Locale

/**
 * One instance receives page callbacks, speech-engine readiness and map location fixes.
 * progressView is lateinit and is assigned only in initProgressBar, which initData calls first, so
 * nothing may touch it before initData has run.
 */
class WebViewActivity : BaseActivity(), X5WebView.CallBack, TextToSpeech.OnInitListener, AMapLocationListener {
    private var shareGridView: GridView? = null
    private var shareAdapter: ShareAdapter? = null
    private var locationClient: AMapLocationClient? = null
    private var locationOption: AMapLocationClientOption? = null
    /**
     * Parsed from the needExitBtn extra. A value of 1 lets onPageFinished show btn_back once the
     * page is past the first history entry; any other value keeps it hidden.
     */
    private var exitBtnMode: Int = 0

    private var textToSpeech: TextToSpeech? = null//声明对象
    private lateinit var progressView: ProgressView
    /**
     * Pending callback from onShowFileChooser. onActivityResult for request 99 hands it the picked
     * URI, or an empty array when nothing was picked, so the page's file input is released either
     * way.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set when raw HTML is loaded instead of a URL. onReceivedTitle consumes it once, so a title
     * that would otherwise be skipped is shown one time.
     */
    private var titleNeedsReset: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.activity_webview
    }


    private var menuGridView: GridView? = null
    private var menuAdapter: MenuAdapter? = null
    /**
     * Parent of the WebView. onShowCustomView also adds the fullscreen video view here, and
     * onHideCustomView removes it.
     */
    private var webviewContainer: ConstraintLayout? = null//包裹webview的容器

    @SuppressLint("Recycle", "CheckResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // The crop output URI is resolved to a file path, and lunban compresses and uploads it
            // with the current language code as the request language.
            val image = GlideEngineModel.getRealFilePath(this, data?.let { UCrop.getOutput(it) })
            lunban(getLanguageCode(), image)
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // UCrop reports failures with RESULT_ERROR, and the error it carries is appended to
            // the toast text.
            ToastUtils.showShortToast("剪切错误码：" + data?.let { UCrop.getError(it) })
        }
        // Request 99 is started by onShowFileChooser. The callback must always receive a value,
        // empty when cancelled, or the page's file input keeps waiting.
        if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val result = data.data
                filePathCallback!!.onReceiveValue(arrayOf(result!!))
            } else {
                filePathCallback!!.onReceiveValue(arrayOf())
            }
        }

        // The screen started with 666 is expected to put a JavaScript snippet in the callback
        // extra, and the snippet is run in the page exactly as given.
        if (666 == requestCode) {
            var webView = findViewById<X5WebView>(R.id.webView)
            webView.evaluateJavascript(data?.getStringExtra("callback")) { s ->
            }
        }

        // A scan result is routed by its content, in this order: login QR, organisation join, web
        // URL, a scan code the server must resolve, and finally anything else converted to a web
        // URL.
        if (requestCode == 1 && data != null) {
            val bundle = Bundle()
            val scanResult = data.getStringExtra("result")
            if (scanResult != null) {
                // A login QR hands the whole scan text to QRLoginActivity under qrCodeResultKey.
                if (scanResult.contains("loginType=")) {
                    var intent = Intent(this, QRLoginActivity::class.java)
                    intent.putExtra(PrefKeys.qrCodeResultKey, scanResult)
                    startActivity(intent)
                } else if (scanResult.contains("joinOrgInfo") || scanResult.contains("joinOrg")) {
                    // JSONObject.quote turns the scan text into a valid JS string literal, so
                    // quotes or backslashes inside it cannot break the QRJoinOrg call.
                    findViewById<X5WebView>(R.id.webView).evaluateJavascript("QRJoinOrg(" + JSONObject.quote(scanResult) + ")") { s -> Log.e("222", "callbackString") }
                } else {
                    when {
                        StringUtils.isWebUrl(scanResult) -> {
                            bundle.putString("webUrl", scanResult + "?" + SpHelper.getString(PrefKeys.qrcodePostfixKey))
                            ApiClient.loadWithToken = 1
                            ActivityJumpUtils.jump(this, WebViewActivity::class.java, bundle)
                        }
                        StringUtils.isScanCode(scanResult) -> {
                            // requestState is raised for the duration of the lookup, and every
                            // callback below lowers it again, on success or failure.
                            ApiClient.requestState = 1
                            ApiClient
                                .getInstance()
                                .apiService
                                .getScanResult(SpHelper.getString(PrefKeys.orgIdViewKey), scanResult)
                                .compose(ObservableTransformers.applySchedulers(this))
                                .subscribe(object : BaseObserver<String>(presenter) {
                                    override fun onSuccess(data: String) {
                                        ApiClient.requestState = 0
                                        // A reply such as mpmsell#200#text is split on #, so
                                        // text[1] is the status and text[2] the message. Status
                                        // 200 passes the whole quoted reply to ticketMachineFun;
                                        // any other status shows text[2] in a dialog that cannot
                                        // be cancelled.
                                        if (!StringUtils.isEmpty(data) && data.startsWith("mpmsell")) {
                                            val text = data.split("#")
                                            if (text[1] == "200") {
                                                findViewById<X5WebView>(R.id.webView).evaluateJavascript("ticketMachineFun(${JSONObject.quote(data)})") { s -> }
                                            } else {
                                                AlertDialog.Builder(this@WebViewActivity)
                                                    .setTitle(R.string.warm_prompt)
                                                    .setMessage(text[2])
                                                    .setPositiveButton(R.string.iknow, null)
                                                    .setCancelable(false)
                                                    .create()
                                                    .show()
                                            }
                                        } else {
                                            // Any reply that does not start with mpmsell is
                                            // treated as a page address. It opens in a new
                                            // WebViewActivity with the postfix and token flag, the
                                            // same way as the web URL branch.
                                            bundle.putString("webUrl", data + "?" + SpHelper.getString(PrefKeys.qrcodePostfixKey))
                                            ApiClient.loadWithToken = 1
                                            ActivityJumpUtils.jump(this@WebViewActivity, WebViewActivity::class.java, bundle)
                                        }
                                    }

                                    // The three failure callbacks all reset requestState and show
                                    // the same retry toast. onFailure stays silent when the
                                    // message is null.
                                    override fun onFailure(message: String?) {
                                        ApiClient.requestState = 0
                                        if (message != null) {
                                            ToastUtils.showShortToast(PrefKeys.retryMessage)
                                        }
                                    }

                                    override fun onException(reason: BaseObserver.ExceptionReason?) {
                                        ApiClient.requestState = 0
                                        ToastUtils.showShortToast(PrefKeys.retryMessage)
                                    }

                                    override fun onError(e: Throwable) {
                                        ApiClient.requestState = 0
                                        ToastUtils.showShortToast(PrefKeys.retryMessage)

                                    }

                                })

                        }
                        else -> {
                            // Fallback branch: toWebUrl converts the raw scan text, and the result
                            // is then opened like a direct web URL.
                            bundle.putString("webUrl", StringUtils.toWebUrl(scanResult))
                            ApiClient.loadWithToken = 1
                            ActivityJumpUtils.jump(this, WebViewActivity::class.java, bundle)
                        }
                    }
                }
            }
        }

        // 777 is the return from face capture. The stored upload JSON is wrapped in an array and
        // passed to the JS function named by ApiClient.faceCallback, for example cb([{...}]).
        // Nothing is sent while uploadResultJson is empty.
        if (777 == requestCode && ApiClient.uploadResultJson != "") {
            val js = (ApiClient.faceCallback + "([" + ApiClient.uploadResultJson + "])").trimIndent()
            findViewById<X5WebView>(R.id.webView).evaluateJavascript(js) { s -> }
        }
    }


    /**
     * The WebView is detached from its parent and its children are removed before destroy, so the
     * view tree no longer holds it. The speech and location clients are released before
     * super.onDestroy.
     */
    override fun onDestroy() {
        val webView = findViewById<X5WebView>(R.id.webView)
        webView?.let {
            val parent = webView.parent as ViewGroup
            parent?.removeView(webView)
            webView.removeAllViews()
            webView.destroy()
        }
        textToSpeech?.shutdown()
        locationClient?.onDestroy()
        super.onDestroy()
    }

    /**
     * Holds either a formatted address or raw HTML, taken from the webUrl extra after formatSQURL.
     */
    private var url: String = ""
    var titleColor = ""
    var backgroundColor = ""
    private var title: String = ""
    /**
     * Runs once TextToSpeech is ready. If Chinese voice data is missing or unsupported it falls
     * back to US English; a failed init leaves the language unset.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val result = textToSpeech!!.setLanguage(Locale.CHINESE)//设置语言环境
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.i("文本转语音", "没成功")
                textToSpeech!!.setLanguage(Locale.US)
            }
        }
    }

    /**
     * Back-key handling, in order: a disabled back key is swallowed, a page-registered
     * backJsFunction is called instead of navigating, and otherwise WebView history is popped.
     * Only when none of these applies does the default key handling run.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!backEnabled) {
                return true
            }
            if (backJsFunction.isNotEmpty()) {
                // The stored name is called with no arguments, so a backJsFunction value of goBack
                // runs goBack().
                findViewById<X5WebView>(R.id.webView).evaluateJavascript(backJsFunction + "()") {s -> }
                return true
            } else {
                val webView = findViewById<X5WebView>(R.id.webView)
                if (webView.canGoBack()) {
                    webView.goBack()
                    return true
                }
            }

        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * One-shot argument for homePageNeedRefresh. setRefreshArg sets it, and refreshHomePage clears
     * it after passing it on.
     */
    private var refreshArg: String = ""//首页刷新参数
    /**
     * Runs on every onResume. With a pending argument it calls homePageNeedRefresh once with that
     * quoted argument; otherwise it calls it with no argument.
     */
    fun refreshHomePage() {
        val webview = findViewById<X5WebView>(R.id.webView)
        if (webview != null) {
            if (refreshArg != "") {
                findViewById<X5WebView>(R.id.webView).evaluateJavascript("javascript:homePageNeedRefresh(${JSONObject.quote(refreshArg)})") {s -> }
                refreshArg = ""
            } else {
                findViewById<X5WebView>(R.id.webView).evaluateJavascript("javascript:homePageNeedRefresh()") {s -> }
            }
        }
    }

    /**
     * Each successful fix is sent to the page as the JSON of a LocationModel (address, latitude,
     * longitude), through the JS function stored by setLocationCallback. Error fixes only toast
     * and log, and a null fix is ignored.
     */
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        if (aMapLocation != null) {
            if (aMapLocation.errorCode == AMapLocation.LOCATION_SUCCESS) {
                val locationModel = LocationModel().apply {
                    locationName = aMapLocation.address
                    latitude = aMapLocation.latitude
                    longitude = aMapLocation.longitude
                }
                findViewById<X5WebView>(R.id.webView).evaluateJavascript(locationCallback + "(" + GsonUtils.toJson(locationModel) + ")") {s -> }
            } else {
                ToastUtils.showShortToast("定位失败！")
                Log.e("高德定位", aMapLocation.errorInfo)
            }
        }
    }

    /**
     * Bottom-sheet share picker. When shareType is null, only the QQ-friend and WeChat-friend
     * entries are listed, the dialog cannot be cancelled, and both choices ask for storage
     * permission first. Otherwise all four entries are listed and share directly. Cancel or any
     * choice calls the shareContent JS function with "true" and dismisses.
     */
    fun showShareDialog(shareData: String?, shareLink: String?, shareType: String?, shareTitle: String?, shareContent: String?, shareWebview: X5WebView) {
        var contentV = LayoutInflater.from(this).inflate(R.layout.gl_share, null)
        // shareDialog is created once and reused by all three share methods, so its theme is
        // whichever the first caller chose. A call made while it is showing returns without
        // rebuilding it.
        if (shareDialog == null)
            if (shareType == null)
                shareDialog = Dialog(this, R.style.DialogTheme0)
            else
                shareDialog = Dialog(this, R.style.DialogTheme)
        if (shareDialog!!.isShowing) {
            return
        }
        shareDialog!!.setContentView(contentV)
        if (shareType == null) {
            shareDialog!!.setCancelable(false)
        }
        shareGridView = contentV.findViewById(R.id.share_gride) as GridView
        var cancelTV = contentV.findViewById<TextView>(R.id.share_cancel)
        // shareItems is cleared and refilled from the parallel shareIcons and shareLabels lists on
        // every call, so grid positions follow the order of what was added, not the original
        // indexes.
        shareItems.clear()
        //装载数据
        for (i in 0 until shareIcons.size) {
            // Icons are looked up by drawable name at run time from the names set in initListener.
            var imageResources = resources.getIdentifier(shareIcons[i], "drawable", packageName)
            val res0 = resources.getDrawable(imageResources)
            res0.setBounds(0, 0, res0.minimumWidth, res0.minimumHeight)
            var item = RightItemModel(shareLabels[i], res0)
            if (shareType == null) {
                if (i == 0 || i == 2)
                    shareItems.add(item)
            } else {
                shareItems.add(item)
            }
        }
        shareAdapter = ShareAdapter(this, shareItems)

        //加载适配器
        shareGridView!!.adapter = shareAdapter
        //取消分享
        cancelTV.setOnClickListener {
            shareWebview.evaluateJavascript("$shareContent(\"true\")") {}
            shareDialog!!.dismiss()
        }
        //点击分享
        shareGridView!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
            when (i) {
                0 -> {
                    if (shareType == null)
                        RxPermissionRequest(this)
                            .request(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            )
                            .subscribe {
                                // A grant shares, a denial shows a toast, and any other permission
                                // result opens the app's permission settings.
                                if (it.granted) {
                                    QqShareUtils.shareToQq(
                                        this@WebViewActivity,
                                        "YOUR_QQ_APP_ID",
                                        shareType,
                                        shareData,
                                        shareLink,
                                        shareTitle,
                                        0
                                    )
                                } else if (it.denied) {
                                    ToastUtils.showShortToast("拒绝权限申请,照片无法正常写入")
                                } else {
                                    PermissionUtils.openPermissionSettings(this)
                                }
                            }
                    else
                        QqShareUtils.shareToQq(this@WebViewActivity, "YOUR_QQ_APP_ID", shareType, shareData, shareLink, shareTitle, 0)
                }
                1 -> {
                    if (shareType == null)
                        RxPermissionRequest(this)
                            .request(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            )
                            .subscribe {
                                if (it.granted) {
                                    WxShareUtils.shareWebpageOrImage(
                                        this@WebViewActivity,
                                        "YOUR_WECHAT_APP_ID",
                                        shareType,
                                        shareData,
                                        shareLink,
                                        shareTitle,
                                        0
                                    )
                                } else if (it.denied) {
                                    ToastUtils.showShortToast("拒绝权限申请,照片无法正常写入")
                                } else {
                                    PermissionUtils.openPermissionSettings(this)
                                }
                            }
                    else
                        QqShareUtils.shareToQq(this@WebViewActivity, "YOUR_QQ_APP_ID", shareType, shareData, shareLink, shareTitle, 1)
                }
                2 -> {
                    WxShareUtils.shareWebpageOrImage(
                        this@WebViewActivity,
                        "YOUR_WECHAT_APP_ID",
                        shareType,
                        shareData,
                        shareLink,
                        shareTitle,
                        0
                    )
                }
                3 -> {
                    WxShareUtils.shareWebpageOrImage(
                        this@WebViewActivity,
                        "YOUR_WECHAT_APP_ID",
                        shareType,
                        shareData,
                        shareLink,
                        shareTitle,
                        1
                    )
                }
            }
            // Runs right after every grid choice, even when the share itself still waits on a
            // permission result, so the page is told before sharing completes.
            shareWebview.evaluateJavascript("$shareContent(\"true\")") {}
            shareDialog!!.dismiss()
        }


        //设置显示位置
        if (shareDialog!!.window != null) {
            var dialogWindow = shareDialog!!.window
            dialogWindow!!.decorView.setPadding(0, 0, 0, 0)
            var lp = dialogWindow.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT//设置宽度
            lp.gravity = Gravity.BOTTOM
            dialogWindow.setWindowAnimations(R.style.main_menu_animStyle)
            dialogWindow.attributes = lp
            shareDialog!!.show()
        }
    }

    /**
     * Single-entry variant: only the WeChat-friend entry (label index 2) is listed, so grid
     * position 0 shares a mini program through shareMiniProgram with shareContent and photoPath.
     * Cancel and the choice both report to faceJsFcn instead of shareContent.
     */
    fun showShareDialogSingle(shareData: String?, shareLink: String?, shareType: String?, shareTitle: String?, shareContent: String?, photoPath: String?, faceJsFcn: String?, shareWebview: X5WebView) {
        var contentV = LayoutInflater.from(this).inflate(R.layout.gl_share, null)
        if (shareDialog == null)
            shareDialog = Dialog(this, R.style.DialogTheme1)
        if (shareDialog!!.isShowing) {
            return
        }
        shareDialog!!.setContentView(contentV)
        if (shareType == null)
            shareDialog!!.setCancelable(false)
        shareGridView = contentV.findViewById(R.id.share_gride) as GridView
        var cancelTV = contentV.findViewById<TextView>(R.id.share_cancel)
        shareItems.clear()
        //装载数据
        for (i in 0 until shareIcons.size) {
            var imageResources = resources.getIdentifier(shareIcons[i], "drawable", packageName)
            val res0 = resources.getDrawable(imageResources)
            res0.setBounds(0, 0, res0.minimumWidth, res0.minimumHeight)
            var item = RightItemModel(shareLabels[i], res0)
            // Label index 2 is the only item added, so it becomes grid position 0 in the click
            // handler below.
            when (i) {
                2 -> shareItems.add(item)//微信好友
            }
        }
        shareAdapter = ShareAdapter(this, shareItems)
        //加载适配器
        shareGridView!!.adapter = shareAdapter
        //取消分享
        cancelTV.setOnClickListener {
            shareWebview.evaluateJavascript("$faceJsFcn(\"true\")") {}
            shareDialog!!.dismiss()
        }

        //点击分享
        shareGridView!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
            when (i) {
                0 -> WxShareUtils.shareMiniProgram(
                    this@WebViewActivity,
                    "YOUR_WECHAT_APP_ID",
                    shareType,
                    shareData,
                    shareLink,
                    shareTitle,
                    shareContent,
                    photoPath
                )
            }
            shareWebview.evaluateJavascript("$faceJsFcn(\"true\")") {}
            shareDialog!!.dismiss()
        }
        //设置显示位置
        if (shareDialog!!.window != null) {
            var dialogWindow = shareDialog!!.window
            dialogWindow!!.decorView.setPadding(0, 0, 0, 0)
            var lp = dialogWindow.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT//设置宽度
            lp.gravity = Gravity.BOTTOM
            dialogWindow.setWindowAnimations(R.style.main_menu_animStyle)
            dialogWindow.attributes = lp
            shareDialog!!.show()
        }
    }

    /**
     * Two-entry variant: label indexes 2 and 3 become positions 0 and 1. Position 0 shares a mini
     * program; position 1 asks for storage permission and then shares to WeChat with scene 1.
     * Either choice reports to faceJsFcn.
     */
    fun showShareDialogPair(shareData: String?, shareLink: String?, shareType: String?, shareTitle: String?, shareContent: String?, photoPath: String?, faceJsFcn: String?, shareWebview: X5WebView) {
        var contentV = LayoutInflater.from(this).inflate(R.layout.gl_share, null)
        if (shareDialog == null)
            shareDialog = Dialog(this, R.style.DialogTheme1)
        if (shareDialog!!.isShowing) {
            return
        }
        shareDialog!!.setContentView(contentV)
        if (shareType == null)
            shareDialog!!.setCancelable(false)
        shareGridView = contentV.findViewById(R.id.share_gride) as GridView
        var cancelTV = contentV.findViewById<TextView>(R.id.share_cancel)
        shareItems.clear()
        //装载数据
        for (i in 0 until shareIcons.size) {
            var imageResources = resources.getIdentifier(shareIcons[i], "drawable", packageName)
            val res0 = resources.getDrawable(imageResources)
            res0.setBounds(0, 0, res0.minimumWidth, res0.minimumHeight)
            var item = RightItemModel(shareLabels[i], res0)
            when (i) {
                2 -> shareItems.add(item)
                3 -> shareItems.add(item)
            }
        }
        shareAdapter = ShareAdapter(this, shareItems)
        //加载适配器
        shareGridView!!.adapter = shareAdapter
        //取消分享
        cancelTV.setOnClickListener {
            shareWebview.evaluateJavascript("$faceJsFcn(\"true\")") {}
            shareDialog!!.dismiss()
        }
        //点击分享
        shareGridView!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
            when (i) {
                0 -> WxShareUtils.shareMiniProgram(
                    this@WebViewActivity,
                    "YOUR_WECHAT_APP_ID",
                    shareType,
                    shareData,
                    shareLink,
                    shareTitle,
                    shareContent,
                    photoPath
                )
                1 -> RxPermissionRequest(this)//需要检测的Activity
                    .request(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )//需要检测的权限组
                    .subscribe {
                        if (it.granted) {
                            WxShareUtils.shareWebpageOrImage(
                                this@WebViewActivity,
                                "YOUR_WECHAT_APP_ID",
                                shareType,
                                shareData,
                                shareLink,
                                shareTitle,
                                1
                            )
                        } else if (it.denied) {
                            ToastUtils.showShortToast("拒绝权限申请,照片无法正常写入")
                        } else {
                            PermissionUtils.openPermissionSettings(this@WebViewActivity)
                        }
                    }
            }
            shareWebview.evaluateJavascript("$faceJsFcn(\"true\")") {}
            shareDialog!!.dismiss()
        }
        //设置显示位置
        if (shareDialog!!.window != null) {
            var dialogWindow = shareDialog!!.window
            dialogWindow!!.decorView.setPadding(0, 0, 0, 0)
            var lp = dialogWindow.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT//设置宽度
            lp.gravity = Gravity.BOTTOM
            dialogWindow.setWindowAnimations(R.style.main_menu_animStyle)
            dialogWindow.attributes = lp
            shareDialog!!.show()
        }
    }

    /**
     * Parallel lists that the page fills through the getters below. menuLabels and menuIcons line
     * up one to one, while menuActions lines up with the labels only from position 2 onward.
     */
    private var menuLabels = ArrayList<String>()
    private var menuActions = ArrayList<String>()
    private var menuIcons = ArrayList<String>()
    /**
     * Builds a fresh dialog on every call. Positions 0 and 1 are fixed to closing the activity and
     * reloading the page. Any later position p runs menuActions[p - 2], so position 3 uses
     * menuActions[1], and only actions containing func are forwarded to NativeApis.postMessage.
     */
    fun showMenuDialog() {
        var contentV = LayoutInflater.from(this).inflate(R.layout.dialog, null)
        var dialog = Dialog(this, R.style.DialogTheme)
        dialog.setContentView(contentV)
        menuGridView = contentV.findViewById(R.id.gridview) as GridView
        var cancelTV = contentV.findViewById(R.id.cancel) as TextView
        rightItems.clear()
        //装载数据
        for (i in 0 until menuLabels.size) {
            var imageResources: Int
            // An empty icon name falls back to the nav_rule drawable, so menuIcons needs an entry,
            // possibly empty, for every label.
            if (menuIcons[i] == "") {//没有自定义图标，使用默认的
                imageResources = resources.getIdentifier("nav_rule", "drawable", packageName)
            } else {//使用APP自定义的图标
                imageResources = resources.getIdentifier(menuIcons[i], "drawable", packageName)
            }
            val res0 = resources.getDrawable(imageResources)
            res0.setBounds(0, 0, res0.minimumWidth, res0.minimumHeight)
            var item = RightItemModel(menuLabels[i], res0)
            rightItems.add(item)
        }
        //刷新界面
        menuAdapter = MenuAdapter(this, rightItems)
        menuGridView!!.adapter = menuAdapter
        //取消
        cancelTV.setOnClickListener {
            dialog.dismiss()
        }
        //点击
        menuGridView!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> this.finish()
                1 -> findViewById<X5WebView>(R.id.webView).reload()
                else -> {
                    val action = menuActions[position - 2]
                    if (action.contains("func")) {
                        NativeApis(findViewById<X5WebView>(R.id.webView)).postMessage(menuActions[position - 2])
                    }
                }
            }
            dialog.dismiss()
        }
        //设置显示位置
        var dialogWindow = dialog.window
        dialogWindow!!.decorView.setPadding(0, 0, 0, 0)
        var lp = dialogWindow.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT//设置宽度
        lp.gravity = Gravity.BOTTOM
        dialogWindow.setWindowAnimations(R.style.main_menu_animStyle)
        dialogWindow.attributes = lp
        dialog.show()
    }

    /**
     * Set by setWebModel. Its params.webString1 supplies the callback name that btn_image_right
     * invokes.
     */
    private var webModel: WebModel? = null
    private var rightItems: MutableList<RightItemModel> = mutableListOf()
    private var shareItems: MutableList<RightItemModel> = mutableListOf()
    private var shareIcons = ArrayList<String>()
    private var shareLabels = ArrayList<String>()
    /**
     * Shared by showShareDialog, showShareDialogSingle and showShareDialogPair, and created lazily
     * by whichever of them runs first.
     */
    private var shareDialog: Dialog? = null
    /**
     * Name of the JS function that receives each location fix as JSON.
     */
    private var locationCallback = ""

    /**
     * When non-empty, the back key calls this JS function instead of navigating.
     */
    private var backJsFunction = ""
    private var backEnabled = true//禁止返回键的开关

    @SuppressLint("CheckResult")
    override fun initData() {
        initProgressBar()
        webviewContainer = findViewById(R.id.webview_container) as ConstraintLayout
        val intent = intent
        if (intent != null && intent.extras != null) {
            val bundle = intent.extras
            // Only the listed keys are read, and each value is force-unwrapped. needExitBtn must
            // parse as an integer, for example "1".
            for (key in bundle!!.keySet()) {
                when (key) {
                    "webUrl" -> url = StringUtils.formatSQURL(bundle.getString("webUrl")!!)
                    "needExitBtn" -> exitBtnMode = bundle.getString("needExitBtn")!!.toInt()
                    "titleRGB" -> titleColor = bundle.getString("titleRGB")!!
                    "bgRGB" -> backgroundColor = bundle.getString("bgRGB")!!
                    "title" -> title = bundle.getString("title")!!
                }
            }
        }

        findViewById<X5WebView>(R.id.webView).setCallBack(this)
        findViewById<X5WebView>(R.id.webView).setTvTitle(findViewById(R.id.tv_title) as TextView)

        // loadWithToken is a one-shot global flag set by the screen that started this one. It is
        // cleared before loading so that later activities start without it.
        if (ApiClient.loadWithToken == 1) {
            ApiClient.loadWithToken = 0
            if (UrlUtils.isUrl(url)) {
                var extraHeaders = HashMap<String, String>()
                // 只有本服务器的页面带上token
                if (url.startsWith(ApiClient.server + "/")) {
                    extraHeaders["Authorization"] = "Bearer " + SpHelper.getString(PrefKeys.accessTokenKey)
                }
                findViewById<X5WebView>(R.id.webView).loadUrl(url, extraHeaders)
            } else {//代表传递过来一段HTML代码
                // Text that is not a URL is rendered as inline UTF-8 HTML, and titleNeedsReset
                // lets onReceivedTitle set the title once for it.
                findViewById<X5WebView>(R.id.webView).settings.defaultTextEncodingName = "UTF-8"
                titleNeedsReset = true
                findViewById<X5WebView>(R.id.webView).loadData(url, "text/html; charset=UTF-8", null)
            }
        } else {
            // Without the flag, the page loads with no extra headers.
            findViewById<X5WebView>(R.id.webView).loadUrl(url)
        }

        //设置状态栏颜色
        setTitleBarVisible(View.VISIBLE)//titleBar和状态栏同步显示
        // Both colours must be given as comma-separated r,g,b strings. Whitespace is stripped from
        // each part, so "255, 128, 0" becomes Color.rgb(255, 128, 0). The background colour goes
        // to the status bar and every title-bar piece, and light status-bar text is turned off.
        if (titleColor != "" && backgroundColor != "") {
            var titleColors = titleColor.split(",").toTypedArray()
            var r = Integer.parseInt(titleColors[0].replace("\\s".toRegex(), ""))
            var g = Integer.parseInt(titleColors[1].replace("\\s".toRegex(), ""))
            var b = Integer.parseInt(titleColors[2].replace("\\s".toRegex(), ""))
            findViewById<TextView>(R.id.tv_title).setTextColor(Color.rgb(r, g, b))//设置标题颜色
            var backgroundColors = backgroundColor.split(",").toTypedArray()
            r = Integer.parseInt(backgroundColors[0].replace("\\s".toRegex(), ""))
            g = Integer.parseInt(backgroundColors[1].replace("\\s".toRegex(), ""))
            b = Integer.parseInt(backgroundColors[2].replace("\\s".toRegex(), ""))
            window.statusBarColor = Color.rgb(r, g, b)//设置状态栏颜色
            findViewById<TextView>(R.id.tv_title).setBackgroundColor(Color.rgb(r, g, b))//设置titleBar的背景颜色
            findViewById<CrowView>(R.id.iv_back).setBackgroundColor(Color.rgb(r, g, b))//设置titleBar的背景颜色
            findViewById<RightCornerView>(R.id.aw_tv_right).setBackgroundColor(Color.rgb(r, g, b))
            findViewById<View>(R.id.view3).setBackgroundColor(Color.rgb(r, g, b))
            StatusBarUtils.setStatusBarLightMode(this, false, false)//修改文字颜色
        }


        //添加窗体的点击监听
        findViewById<CrowView>(R.id.iv_back).setOnItemSelectListener(CrowView.OnCrowSelect {
            if (findViewById<X5WebView>(R.id.webView).canGoBack()) {
                findViewById<X5WebView>(R.id.webView).goBack()
            } else {
                finish()
            }
        })
        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }

        // The right-hand title text runs ApiClient.rightButtonText as a javascript: URL.
        findViewById<TextView>(R.id.tv_title_right).setOnClickListener {
            findViewById<X5WebView>(R.id.webView).loadUrl(
                "javascript:" + ApiClient.rightButtonText
            )
        }

        //重试按钮
        findViewById<StateButton>(R.id.stb_retry).setOnClickListener { findViewById<X5WebView>(R.id.webView).reload() }
        // A long press on an image offers to save it. After confirmation, the hit-test result is
        // passed to SaveImagePermissionLambda through a type 1 permission request. Returning false
        // for other targets keeps the WebView's default long-press behaviour.
        findViewById<X5WebView>(R.id.webView).setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                val hitTestResult = findViewById<X5WebView>(R.id.webView).hitTestResult
                if (hitTestResult.type == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    val builder = AlertDialog.Builder(this@WebViewActivity)
                    builder.setTitle("提示")
                    builder.setMessage("保存图片到本地")
                    builder.setPositiveButton("确认", DialogInterface.OnClickListener() { dialog, which ->
                        JsPickFileProcess().requestPermissionsForType(
                            1,
                            this@WebViewActivity,
                            SaveImagePermissionLambda(this@WebViewActivity, hitTestResult)
                        )
                    })
                    builder.setNegativeButton("取消") { dialog, which -> }
                    builder.create().show()
                    return true
                } else {
                    return false
                }
            }
        })

        //判断是否请求定位
        if (url.startsWith("https://kq")) {
            RxPermissionRequest(this)//需要检测的Activity
                .request(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )//需要检测的权限组
                .subscribe {
                    if (it.granted) {

                    } else if (it.denied) {
                        ToastUtils.showShortToast("您拒绝定位权限申请")
                    } else {
                        PermissionUtils.openPermissionSettings(this@WebViewActivity)
                    }
                }
        }
        // Exposes JsInterface to page scripts as window.app.
        findViewById<X5WebView>(R.id.webView).addJavascriptInterface(JsInterface(this), "app")
        findViewById<X5WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            //拦截地址 让当前页面显示
            override fun shouldOverrideUrlLoading(webView: WebView, s: String?): Boolean {
                if (s!!.startsWith("tel:")) {
                    this@WebViewActivity.startActivity(Intent("android.intent.action.DIAL").setData(Uri.parse(s)))
                    return true
                }
                return super.shouldOverrideUrlLoading(webView, s)
            }

            override fun shouldOverrideUrlLoading(webView: WebView?, webResourceRequest: WebResourceRequest?): Boolean {
                val uri = webResourceRequest!!.url
                if (uri.toString().startsWith("tel:")) {
                    this@WebViewActivity.startActivity(Intent("android.intent.action.DIAL").setData(uri))
                    return true
                }

                // alipays:, alipay and weixin links first show a confirmation naming this app and
                // the target app. Opening uses an ACTION_VIEW intent; if starting it throws, a
                // second dialog offers the target app's download page instead. The link is always
                // consumed, so the WebView never tries to load it.
                if (uri.toString().lowercase().startsWith("alipays:") || uri.toString().lowercase().startsWith("alipay") || uri.toString().lowercase().startsWith("weixin")) {
                    var boss = "\"" + AppInfoUtils.getAppName() + "\""
                    var thirdAppStr: String? = null
                    var thirdAppUri: Uri? = null
                    when {
                        (uri.toString().lowercase().startsWith("alipays:") || uri.toString().lowercase().startsWith("alipay")) -> {
                            thirdAppStr = "\"" + resources.getString(R.string.string_alipay) + "\""
                            thirdAppUri = Uri.parse("https://d.alipay.com")
                        }
                        uri.toString().lowercase().startsWith("weixin:") -> {
                            thirdAppStr = "\"" + resources.getString(R.string.string_wechat) + "\""
                            thirdAppUri = Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.tencent.mm&info=E04FD3DEDFCE4F1893377017DF5E0921")
                        }
                    }
                    val builder = androidx.appcompat.app.AlertDialog.Builder(this@WebViewActivity)
                    builder.setMessage(boss + resources.getString(R.string.string_want_to_open) + thirdAppStr)
                    builder.setCancelable(false)
                    builder.setPositiveButton(
                        resources.getString(R.string.string_open)
                    ) { dialog, which ->
                        try {
                            val intent = Intent("android.intent.action.VIEW", Uri.parse(uri.toString()))
                            this@WebViewActivity.startActivity(intent)
                        } catch (exception: Exception) {
                            val failedBuilder = androidx.appcompat.app.AlertDialog.Builder(this@WebViewActivity)
                            failedBuilder.setMessage(
                                resources.getString(R.string.string_not_detect) +
                                        thirdAppStr +
                                        resources.getString(R.string.string_client_retry)
                            )
                            failedBuilder.setCancelable(false)
                            failedBuilder.setPositiveButton(
                                resources.getString(R.string.string_install)
                            ) { dialog, which ->
                                val intent = Intent("android.intent.action.VIEW", thirdAppUri)
                                this@WebViewActivity.startActivity(intent)
                            }
                            failedBuilder.setNegativeButton(R.string.face_cancel, null)
                            val failedDialog = failedBuilder.create()
                            failedDialog.show()
                        }
                    }
                    builder.setNegativeButton(R.string.face_cancel, null)//取消为空 并点击取消弹出框消失
                    val dialog = builder.create()
                    dialog.show()
                    return true
                }
                return super.shouldOverrideUrlLoading(webView, webResourceRequest)
            }

            // Every request passes through unchanged to the default handling.
            override fun shouldInterceptRequest(webView: WebView?, webResourceRequest: WebResourceRequest): WebResourceResponse? {
                val uri = webResourceRequest.url.toString()
                return super.shouldInterceptRequest(webView, webResourceRequest)
            }

            //页面开始加载
            override fun onPageStarted(webView: WebView, url: String?, bitmap: Bitmap?) {
                super.onPageStarted(webView, url, bitmap)
                if (title != "") {
                    findViewById<TextView>(R.id.tv_title).text = title
                } else {
                    findViewById<TextView>(R.id.tv_title).text = ""
                }
                if (findViewById<TextView>(R.id.tv_title).text.contains(".") || findViewById<TextView>(R.id.tv_title).text.contains(
                        "/"
                    )
                ) {
                    findViewById<TextView>(R.id.tv_title).text = ""
                }

            }

            override fun onReceivedError(webView: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(webView, errorCode, description, failingUrl)
                // Only timeout, connection, host-lookup and unknown errors reveal the no-network
                // layout, whose retry button reloads the page; other errors leave the page
                // visible. Every error also tags the crash-report scene.
                if (errorCode == ERROR_TIMEOUT || errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_UNKNOWN) {
                    findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
                }
                CrashReport.setUserSceneTag(this@WebViewActivity, 160484)
            }

            override fun onReceivedHttpError(webView: WebView?, webResourceRequest: WebResourceRequest?, webResourceResponse: WebResourceResponse?) {
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse)
                CrashReport.setUserSceneTag(this@WebViewActivity, 160484)
                // A 404 swaps the state view's top drawable to image_404; this handler does not
                // show the error layout itself.
                if (webResourceResponse!!.statusCode == 404) {
                    findViewById<TextView>(R.id.tv_state).setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.image_404,
                        0,
                        0
                    )
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                CrashReport.setUserSceneTag(this@WebViewActivity, 160484)
            }

            // On the first history entry btn_back is hidden. Past it, btn_back shows only when
            // exitBtnMode is 1.
            override fun onPageFinished(webView: WebView, s: String?) {
                super.onPageFinished(webView, s)
                if (findViewById<X5WebView>(R.id.webView).copyBackForwardList().currentIndex == 0) {
                    findViewById<TextView>(R.id.btn_back).visibility = View.GONE
                } else {
                    if (exitBtnMode == 1) {
                        findViewById<TextView>(R.id.btn_back).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.btn_back).visibility = View.GONE
                    }
                }
            }
        }

        findViewById<X5WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            //进度条
            override fun onProgressChanged(webView: WebView, newProgress: Int) {
                if (newProgress == 100) {
                    progressView.visibility = View.GONE
                } else {
                    if (!progressView.isShown) {
                        progressView.visibility = View.VISIBLE
                    }
                    progressView.setProgress(newProgress)
                }
                super.onProgressChanged(webView, newProgress)
            }

            // Titles that look like the page URL or a bare address are skipped. Otherwise, a title
            // that is part of the URL but not equal to it is shown, and a non-empty title not
            // found in the URL is shown, with the literal string null shown as empty. Remaining
            // titles are applied only while titleNeedsReset is set, which clears it. A final
            // dot-or-slash check blanks URL-like text, and below Android M a title containing 404
            // switches the state icon.
            override fun onReceivedTitle(webView: WebView?, s: String?) {
                super.onReceivedTitle(webView, s)
                //默认显示从HTML代码抓取的标题
                if (s != null && s.startsWith("http")) {
                } else {
                    if (webView!!.title.contains(findViewById<X5WebView>(R.id.webView).url)) {
                    } else if (webView.title.startsWith("http") && webView.title.contains(".")) {
                    } else if (s!!.contains(findViewById<X5WebView>(R.id.webView).url)) {
                    } else if (s.startsWith("http") && s.contains(".")) {
                    } else {
                        if (webView.url != s && webView.url.contains(s)) {
                            findViewById<TextView>(R.id.tv_title).text = s

                        }
                        if (!TextUtils.isEmpty(s) && !webView.url.contains(s)) {
                            if (s == "null") {
                                findViewById<TextView>(R.id.tv_title).text = ""
                            } else {
                                findViewById<TextView>(R.id.tv_title).text = s
                            }
                        } else {
                            if (titleNeedsReset) {
                                setTitleNeedsReset(false)
                                findViewById<TextView>(R.id.tv_title).text = s
                            }
                        }
                        if (findViewById<TextView>(R.id.tv_title).text.contains(".") || findViewById<TextView>(R.id.tv_title).text.contains(
                                "/"
                            )
                        ) {
                            findViewById<TextView>(R.id.tv_title).text = ""
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            if (s.contains("404")) {
                                findViewById<TextView>(R.id.tv_state).setCompoundDrawablesRelativeWithIntrinsicBounds(
                                    0,
                                    R.drawable.image_404,
                                    0,
                                    0
                                )
                            }
                        }
                    }
                }
            }

            // Hold the fullscreen view and its callback between onShowCustomView and
            // onHideCustomView. A non-null customView means fullscreen is active.
            internal var customView: View? = null
            internal var customViewCallback: IX5WebChromeClient.CustomViewCallback? = null

            @SuppressLint("SourceLockedOrientationActivity")
            override fun onShowCustomView(view: View, callback: IX5WebChromeClient.CustomViewCallback) {
                super.onShowCustomView(view, callback)
                if (customView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                customView = view
                webviewContainer?.addView(customView)
                customViewCallback = callback
                this@WebViewActivity.findViewById<X5WebView>(R.id.webView).visibility = View.GONE
                StatusBarUtils.setFullScreen(this@WebViewActivity)
                this@WebViewActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            @SuppressLint("SourceLockedOrientationActivity")
            override fun onHideCustomView() {
                this@WebViewActivity.findViewById<X5WebView>(R.id.webView).visibility = View.VISIBLE
                if (customView == null) {
                    return
                }
                customView!!.visibility = View.GONE
                webviewContainer?.removeView(customView)
                this.customViewCallback?.onCustomViewHidden()
                this.customView = null
                this@WebViewActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                StatusBarUtils.setStatusBarLightMode(this@WebViewActivity, true, false)
                super.onHideCustomView()
            }

            override fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?, captureType: String?) {
                super.openFileChooser(uploadMsg, acceptType, captureType)
            }

            // Every file-chooser request opens the image gallery, whatever the accept types.
            // Returning true keeps the callback, which request 99 in onActivityResult later
            // completes.
            override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
                val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                this@WebViewActivity.startActivityForResult(i, 99)
                this@WebViewActivity.filePathCallback = callback
                return true
            }
        }
        // Tapping the corner view opens the menu dialog built from the page-filled menu lists.
        findViewById<RightCornerView>(R.id.aw_tv_right).setOnItemSelectListener(RightCornerView.OnCustomRightItemSelectListener { showMenuDialog() })
        // Calls the function named in the webString1 JSON, so {"callback":"onTap"} runs onTap().
        // Nothing happens when there is no WebModel or webString1 is empty.
        findViewById<Button>(R.id.btn_image_right).setOnClickListener {
            val pm = webModel?.params
            if (pm != null && !StringUtils.isEmpty(pm.webString1)) {
                var jsCallback = GsonUtils.toJsonObject(pm.webString1)
                findViewById<X5WebView>(R.id.webView).evaluateJavascript("javascript:" + jsCallback.getString("callback") + "()") {s -> }
            }
        }
    }

    /**
     * Adds a full-width, 2dp-high bar in colorPrimary as a child of the WebView, so it sits over
     * the top of the page. Its progress starts at 0.
     */
    fun initProgressBar() {
        progressView = ProgressView(this)
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(2f))
        progressView.layoutParams = layoutParams
        progressView.setColor(ContextCompat.getColor(this, R.color.colorPrimary))
        progressView.setProgress(0)
        findViewById<X5WebView>(R.id.webView)?.addView(progressView)
    }

    /**
     * Starts the speech engine with the application context, then fills shareIcons and shareLabels
     * in matching order. The share dialogs rely on this order: indexes 0 to 3 are QQ friend, QQ
     * space, WeChat friend and WeChat moments.
     */
    override fun initListener() {
        textToSpeech = TextToSpeech(MyApplication.getContext(), this)//初始化
        textToSpeech!!.setPitch(1.0f)//值越大声音越尖（女生），值越小则变成男声, 1.0是常规
        textToSpeech!!.setSpeechRate(0.8f)
        shareIcons.add(0, "share_qq")
        shareIcons.add(1, "share_qqz")
        shareIcons.add(2, "share_wx")
        shareIcons.add(3, "share_wxf")
        shareLabels.add(0, "QQ好友")
        shareLabels.add(1, "QQ空间")
        shareLabels.add(2, "微信好友")
        shareLabels.add(3, "微信朋友圈")
    }

    /**
     * 压缩图片并上传
     */
    fun lunban(lang: String, picPath: String?) {
        var compressImageInfo = ArrayList<String>()
        Luban
            .with(this)
            .load(picPath)//传入要压缩的图片
            .ignoreBy(100)//表示量小于100KB，不会进行图片压缩，直接返回原图
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {
                    findViewById<ProgressBar>(R.id.uploadProgressBar).visibility= View.VISIBLE
                }

                override fun onSuccess(file: File) {
                    //判断网络是否正常
                    if (NetworkUtils.isNetworkAvailable()) {
                        val img: MultipartBody.Part = MultipartBody.Part.createFormData(
                            "multipartFile",
                            file.name,
                            RequestBody.create("image/png".toMediaType(), file)
                        )
                        var presenter = Presenter()
                        ApiClient.requestState = 1
                        // An empty map is emitted and filled inside concatMap, so the preference
                        // values are read only when the stream is subscribed.
                        Observable.just(object : HashMap<String, String?>() {})
                            .concatMap { it ->
                                it["orgId"] = SpHelper.getString("orgId")
                                it["appCode"] = SpHelper.getString("appCode")
                                it["memberId"] = SpHelper.getString("memberId")
                                ApiClient
                                    .getInstance()
                                    .apiService
                                    .uploadImage(lang, ApiClient.uploadImgUrl, img, it)
                            }
                            .compose(ObservableTransformers.applySchedulers(this@WebViewActivity))
                            .subscribe(CarouselUploadObserver(Ref.ObjectRef<Presenter>().apply { element = presenter }, this@WebViewActivity))
                    } else {
                        findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE
                        ToastUtils.showLongToast("网路状况太差，请检查网络后重试\n上传失败")
                    }
                }

                override fun onError(e: Throwable) {
                    findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE
                }
            })
            .launch()
    }

    //获取语言类型
    fun getLanguageCode(): String {
        when (SpHelper.getString("morelang")) {
            "system", "" -> if (LanguageUtils.getLanguage(this).contains("zh")) {
                return "zh_CN"
            } else {
                return "en"
            }
            "chinese" -> return "zh_CN"
            "english" -> return "en"
        }
        return "zh_CN"
    }

    /**
     * 改变titlebar模式
     */
    fun setTitleBarVisible(mode: Int) {
        findViewById<View>(R.id.view3).visibility = mode
        findViewById<TextView>(R.id.tv_title).visibility = mode
        findViewById<CrowView>(R.id.iv_back).visibility = mode
    }

    /**
     * 设置WebModel
     */
    fun setWebModel(model: WebModel?) {
        webModel = model
    }

    /**
     * 设置右侧按钮的图标或文字
     */
    fun setRightButton(param: WebModel.ParamsBean) {
        findViewById<Button>(R.id.btn_image_right).text = ""
        if (!StringUtils.isEmpty(param.imageBtn)) {
            val identifier = resources.getIdentifier(param.imageBtn.lowercase(), "drawable", packageName)
            if (identifier != 0) {
                val drawable = resources.getDrawable(identifier, theme)
                findViewById<Button>(R.id.btn_image_right).background = drawable
            }
        } else if (!StringUtils.isEmpty(param.text)) {
            findViewById<Button>(R.id.btn_image_right).text = param.text
        } else {
            findViewById<Button>(R.id.btn_image_right).text = ""
        }
    }

    /**
     * 获取menuIcons
     */
    fun getMenuIcons(): MutableList<String> {
        return menuIcons
    }

    /**
     * 获取menuLabels
     */
    fun getMenuLabels(): MutableList<String> {
        return menuLabels
    }

    /**
     * 获取menuActions
     */
    fun getMenuActions(): MutableList<String> {
        return menuActions
    }

    /**
     * 设置页面标题
     */
    fun setTitleText(text: String?) {
        findViewById<TextView>(R.id.tv_title).text = text
        if (findViewById<TextView>(R.id.tv_title).text.contains(".") || findViewById<TextView>(R.id.tv_title).text.contains(
                "/"
            )
        ) {
            findViewById<TextView>(R.id.tv_title).text = ""
        }
    }

    /**
     * 设置刷新参数
     */
    fun setRefreshArg(s: String) {
        refreshArg = s
    }

    /**
     * 重新开始定位
     */
    fun restartLocation() {
        if (locationClient == null) {
            initLocation()
        } else {
            locationClient!!.stopLocation()
            locationClient!!.startLocation()
        }
    }

    /**
     * 初始化LocationClient
     */
    fun initLocation() {
        SdkInitializer().initMapPrivacy(this)
        try {
            locationClient = AMapLocationClient(this.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        locationClient?.setLocationListener(this)
        locationOption = AMapLocationClientOption().apply {
            setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn)
            setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
            setOnceLocationLatest(true)
            setInterval(1000L)
            setNeedAddress(true)
            setMockEnable(true)
        }
        if (null != locationClient) {
            locationClient!!.setLocationOption(locationOption)
            locationClient!!.stopLocation()
            locationClient!!.startLocation()
        }
    }

    /**
     * 获取退出按钮模式
     */
    fun getExitBtnMode(): Int {
        return exitBtnMode
    }

    /**
     * On every resume, the home-page refresh hook runs, and callLastViewJs runs once if another
     * screen raised callLastViewFlag.
     */
    override fun onResume() {
        super.onResume()
        refreshHomePage()
        if (ApiClient.callLastViewFlag == 1) {
            findViewById<X5WebView>(R.id.webView).evaluateJavascript(ApiClient.callLastViewJs) { s -> }
            ApiClient.callLastViewFlag = 0
        }
    }

    fun getProgressView(): ProgressView {
        return progressView
    }

    /**
     * Passing false makes onKeyDown swallow the back key until it is set to true again.
     */
    fun setBackEnabled(enabled: Boolean) {
        this.backEnabled = enabled
    }

    fun setBackJsFunction(function: String) {
        this.backJsFunction = function
    }

    fun getTextToSpeech(): TextToSpeech? {
        return textToSpeech
    }

    /**
     * The sound male sets pitch 0.01 and anything else sets 0.1. The text is spoken with
     * QUEUE_FLUSH, and the listener replays it on each completion while i < 2: the first done
     * moves i from 0 to 1, the second from 1 to 2, and the third stops, so the text is heard three
     * times. A new call installs a new listener with the count back at 0.
     */
    fun speakText(sound: String?, text: String?) {
        if (sound == "male") {
            textToSpeech!!.setPitch(0.01f)
        } else {
            textToSpeech!!.setPitch(0.1f)
        }
        textToSpeech!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, "utterance")
        // Set the UtteranceProgressListener
        textToSpeech!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            var i = 0
            override fun onStart(utteranceId: String) {
                Log.i("", utteranceId)
            }

            override fun onDone(utteranceId: String) {
                Log.i("", utteranceId)
                if (i < 2) {
                    getTextToSpeech()!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, "utterance")
                    i++
                }
            }

            override fun onError(utteranceId: String) {
                Log.i("", utteranceId)
            }

        })
    }

    fun getTitleText(): String {
        return title
    }

    fun setLocationCallback(callback: String) {
        this.locationCallback = callback
    }

    fun setTitleNeedsReset(needsReset: Boolean) {
        this.titleNeedsReset = needsReset
    }

    fun getWebviewContainer(): ConstraintLayout? {
        return webviewContainer
    }

    fun isTitleNeedsReset(): Boolean {
        return titleNeedsReset
    }

    class Static {
        companion object {
            /**
             * Static form of the upload in lunban, for callers outside this activity. It uses the
             * same multipart field and preference fields, hides the caller's progress bar when
             * offline, and sends results to PictureUploadObserver.
             */
            fun faceupload(lang: String, file: File, context: Activity, uploadProgressBar: ProgressBar) {
                if (NetworkUtils.isNetworkAvailable()) {
                    val img: MultipartBody.Part = MultipartBody.Part.createFormData(
                        "multipartFile",
                        file.name,
                        RequestBody.create("image/png".toMediaType(), file)
                    )
                    var presenter = Presenter()
                    ApiClient.requestState = 1
                    Observable.just(object : HashMap<String, String?>() {})
                        .concatMap { it ->
                            it["orgId"] = SpHelper.getString("orgId")
                            it["appCode"] = SpHelper.getString("appCode")
                            it["memberId"] = SpHelper.getString("memberId")
                            ApiClient
                                .getInstance()
                                .apiService
                                .uploadImage(lang, ApiClient.uploadImgUrl, img, it)
                        }
                        .compose(ObservableTransformers.applySchedulers(context))
                        .subscribe(PictureUploadObserver(Ref.ObjectRef<Presenter>().apply { element = presenter }, context, uploadProgressBar))
                } else {
                    uploadProgressBar.visibility = View.GONE
                    ToastUtils.showLongToast("网路状况太差，请检查网络后重试\n上传失败")
                }
            }
        }
    }

}
