/*
 * Bridges calls from a page in an X5 WebView to native Android features. The page calls
 * postMessage with a JSON string, which is parsed into a WebModel inside an Rx chain. workWebModel
 * then dispatches on its func name to UI changes, permission prompts, activity jumps, stored
 * preferences or token refresh. Many branches answer by evaluating "callback(value)" in the same
 * WebView, using the callback name the page sent. Token handling is shared between checkToken,
 * refreshToken and loginAndCallback through SpHelper and the fields retryCount, isCheckingToken
 * and the two timestamps.
 */
package com.meltatec.NSSA.jswebview

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import cache.SaveCacheHelper
import calendar.CalendarEvent
import calendar.CalendarHelper
import calendar.CalendarReminderHelper
import com.amap.api.location.AMapLocation
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.meltatec.NSSA.MainActivity
import com.meltatec.NSSA.MyApplication
import com.meltatec.NSSA.R
import com.meltatec.NSSA.activity.ChangePasswordActivity
import com.meltatec.NSSA.activity.HomeActivity
import com.meltatec.NSSA.activity.LoginActivity
import com.meltatec.NSSA.activity.MapViewActivity
import com.meltatec.NSSA.activity.SelectOrganizationActivity
import com.meltatec.NSSA.activity.ValidatePasswordActivity
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.ChackTokenModel
import com.meltatec.NSSA.model.GlideEngineModel
import com.meltatec.NSSA.model.LocationModel
import com.meltatec.NSSA.model.LoginModel
import com.meltatec.NSSA.model.WebModel
import com.meltatec.NSSA.model.WifiBssidModel
import com.meltatec.NSSA.service.MyReceiver
import com.meltatec.NSSA.utlis.ActivityJumpUtils
import com.meltatec.NSSA.utlis.ActivityStack
import com.meltatec.NSSA.utlis.AppInfoUtils
import com.meltatec.NSSA.utlis.CacheUtils
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.GsonUtils
import com.meltatec.NSSA.utlis.LanguageUtils
import com.meltatec.NSSA.utlis.ModelStore
import com.meltatec.NSSA.utlis.NetworkUtils
import com.meltatec.NSSA.utlis.NotificationHelper
import com.meltatec.NSSA.utlis.PermissionUtils
import com.meltatec.NSSA.utlis.RequestWorksUtils
import com.meltatec.NSSA.utlis.SdkInitializer
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.StatusBarUtils
import com.meltatec.NSSA.utlis.StringUtils
import com.meltatec.NSSA.utlis.TimeUtils
import com.meltatec.NSSA.utlis.ToastUtils
import com.meltatec.NSSA.utlis.VibrateUtils
import com.meltatec.NSSA.view.CrowView
import com.meltatec.NSSA.view.RightCornerView
import com.meltatec.NSSA.view.X5WebView
import com.meltatec.NSSA.zxing.CaptureActivity
import com.tencent.smtt.sdk.WebStorage
import event.MessageEvent
import event.ThirdSelectEvent
import io.reactivex.Observable
import mvp.Presenter
import kotlin.jvm.internal.Ref
import loading.LoadingHelper
import api.ApiClient
import api.ObservableTransformers
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import push.PushManager
import permission.PermissionResult
import permission.RxPermissionRequest
import picker.PhotoPicker
import java.util.Calendar
import java.util.Locale
import java.util.Random

class NativeApis(webView: X5WebView) {

    init {
        TimeUtils.now()
    }

    /**
     * Time in ms of the last refreshToken call that passed the 20 s window. It starts at 0, so the
     * first refreshToken call always takes that path.
     */
    var lastRefreshTime: Long = 0 // 记录下点击的时间
    /**
     * Comes from the WebView. Branches test or cast it to WebViewActivity, HomeActivity,
     * MainActivity, SelectOrganizationActivity or AppCompatActivity, and a cast to a type it is
     * not throws ClassCastException.
     */
    val context: Context? = webView.context
    val webView: X5WebView? = webView
    /**
     * Counts token refresh attempts in loginAndCallback. It is reset to 0 on success, and after
     * three failed attempts with the network up the user is logged out.
     */
    var retryCount = 0
    /**
     * Set in checkToken. It is cleared when a token is delivered to the page, or when a refresh
     * fails with no network.
     */
    var isCheckingToken = false // 判断check token结果没有出之前，不再调用
    /**
     * Drives the 30 s throttle in checkToken. The server is asked only when more than 30 000 ms
     * have passed; otherwise the stored token is returned directly.
     */
    private var lastTokenCheckTime: Long = 0 // 记录下点击的时间

    /**
     * 将JS传递过来的字符串解析为WebModel
     */
    companion object {

        /**
         * Besides building the typed model, keeps the raw JSON in the static
         * WebModel.paramsString, so it always holds the most recently parsed message.
         * setNavRightBtn and QRCode read it later for fields the typed params lack.
         */
        private fun parseWebModel(json: String): WebModel {
            val webModel = GsonUtils.fromJson(json, WebModel::class.java)
            Log.e("https", json)
            //赋值
            WebModel.paramsString=json
            return webModel
        }

        /**
         * Builds, but does not start, the token check request. The language from the WebView's
         * context is sent with the token, and checkToken subscribes to the result.
         */
        private fun requestToken(nativeApis: NativeApis, accessToken: String): Observable<ChackTokenModel> {
            val loginService = ApiClient.getInstance().apiService
            val language = LanguageUtils.getLanguage(nativeApis.context)
            return loginService.checkToken(language, accessToken)
        }

        /**
         * Handles the calendar permission result for setAlarmClock. When granted, it inserts an
         * event running from now to 60 000 ms later, with title, remark and place from the page
         * params. A plain denial gets a toast, and any other result opens the permission settings.
         */
        private fun handleCalendarPermission(webModel: WebModel, apis: NativeApis, it: PermissionResult) {
            if (it.granted) {
                val calendarEvent = CalendarEvent(
                        webModel.params.taskTheme,
                        webModel.params.taskRemark,
                        webModel.params.taskPlace,
                        System.currentTimeMillis(),
                        System.currentTimeMillis() + 60000,
                        0,
                        null
                )

                // 添加新日程
                val insertResult = CalendarHelper.insert(apis.context, calendarEvent)
                // insert returns a status code. 0 adds a reminder and reports success, -1 and -2
                // each get their own failure toast, and any other value shows nothing.
                when (insertResult) {
                    0 -> {
                        val time_ = System.currentTimeMillis()
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = time_
                        // The reminder takes the hour and minute of the current moment, read from
                        // a Calendar set to now.
                        CalendarReminderHelper.addReminder(apis.context, webModel.params.taskTheme, calendar[Calendar.HOUR].toLong(), calendar[Calendar.MINUTE], 1)
                        ToastUtils.showShortFormattedToast("日程写入成功")
                    }
                    -1 -> ToastUtils.showShortFormattedToast("写入失败")
                    -2 -> ToastUtils.showShortFormattedToast("没有权限")
                }
            } else if (it.denied) {
                ToastUtils.showShortFormattedToast("拒绝权限申请")
            } else {
                PermissionUtils.openPermissionSettings(apis.context)
            }
        }
    }

    /**
     * Reuses the callback name the page sent, so the new token goes to the same JavaScript
     * function that asked for it.
     */
    fun reloginAndCallback(webModel: WebModel, context: Context) {
        loginAndCallback(webModel, context, webModel.callback)
    }

    /**
     * Each call increments retryCount before the request, so the first attempt runs with isReLogin
     * false and later ones with true. The error path retries while retryCount is at most 2. Trace:
     * attempt 1 fails (count 1), attempt 2 fails (count 2), attempt 3 fails (count 3 > 2), so the
     * prefs are cleared and the user is logged out.
     */
    fun loginAndCallback(webModel: WebModel, context: Context, callback: String)
    {
        retryCount++
        val isReLogin = retryCount > 1
        //传值
        var callbackStr=callback
        //刷新token
        RequestWorksUtils.refreshToken(context, Presenter(), isReLogin, object : RequestWorksUtils.LoginCallback<LoginModel> {
            // Resetting the counter here lets a later refresh start again as a first attempt.
            override fun onSuccess(responseInfo: LoginModel) {
                retryCount=0
                SpHelper.putString(PrefKeys.accessTokenKey, responseInfo.access_token)
                SpHelper.putString(PrefKeys.refreshTokenKey, responseInfo.refresh_token)
                SpHelper.putInt(PrefKeys.expiresInKey, responseInfo.expires_in)
                val currentTimeMillis = System.currentTimeMillis()
                // expires_in is in seconds. For example, 7200 gives an expiry of now + 7 200 000
                // ms, stored in ms for later comparison with the clock.
                val expireTime = currentTimeMillis + responseInfo.expires_in * 1000L
                SpHelper.putLong(PrefKeys.expireTimeKey, expireTime)
                // The callback becomes a call with the new token as a quoted string, so cb becomes
                // cb("token"); the evaluation result is ignored.
                callbackStr = "$callbackStr(\"${responseInfo.access_token}\")"
                webView!!.evaluateJavascript(callbackStr) { s: String -> }
                isCheckingToken = false
            }
            override fun onError(error: String?) {
                // With no network the refresh is not retried. The WebView is put into its network
                // error state and the checking flag is released, so a later checkToken can run.
                if (!NetworkUtils.isNetworkAvailable()) {
                    webView!!.setNetworkError(true)
                    isCheckingToken = false
                } else {
                    if (retryCount <= 2) {
                        reloginAndCallback(webModel, context)
                    } else {
                        // Every stored preference is cleared, then startIsFirstKey is written back
                        // as false before logout.
                        SpHelper.clear()
                        SpHelper.putBoolean(PrefKeys.startIsFirstKey,false)
                        SdkInitializer.logout(context)
                    }
                }
            }
        })
    }

    //暴露的方法：即h5调用原生
    @SuppressLint("ObsoleteSdkInt")
    fun workWebModel(webModel: WebModel) {
        //用于区分不同的调用
        val func = webModel.func
        // Dispatch is by the func string. setNavRightBtn and openHomePage first run the if blocks
        // below, then every func goes through the when, where names not listed fall into the final
        // branch.
        Log.e("H5调用", func)
        // 由打开相机的回调读写
        val cameraFlag = Ref.BooleanRef()
        //方法名为空
        if (StringUtils.isEmpty(func)) {
            // An empty func returns before any branch, so no callback is sent.
            return
        }

        // Acts only when hosted in WebViewActivity. A non-empty imageBtn shows the image button
        // and hands the model and params to the activity; otherwise params.show decides the corner
        // menu.
        if (func == "setNavRightBtn") {
            if (context is WebViewActivity) {
                // An empty imageBtn hides both right-side controls first, so the corner menu
                // starts hidden before params.show is read.
                if (StringUtils.isEmpty(webModel.params.imageBtn)) {
                    (context as WebViewActivity).findViewById<RightCornerView>(R.id.aw_tv_right).visibility = View.GONE
                    (context as WebViewActivity).findViewById<Button>(R.id.btn_image_right).visibility = View.GONE
                }
                if (!StringUtils.isEmpty(webModel.params.imageBtn)) {
                    (context as WebViewActivity).findViewById<RightCornerView>(R.id.aw_tv_right).visibility = View.GONE
                    (context as WebViewActivity).findViewById<Button>(R.id.btn_image_right).visibility = View.VISIBLE
                    (context as WebViewActivity).setWebModel(webModel)
                    (context as WebViewActivity).setRightButton(webModel.params)

                } else {
                    val show = webModel.params.show
                    // show is converted with toInt: 1 shows the menu, any other number hides it
                    // and blanks ApiClient.rightButtonText, and a non-numeric value throws
                    // NumberFormatException.
                    if (show.toInt() == 1) {
                        (context as WebViewActivity).findViewById<RightCornerView>(R.id.aw_tv_right).visibility = View.VISIBLE
                        (context as WebViewActivity).getMenuLabels().clear()
                        (context as WebViewActivity).getMenuIcons().clear()
                        (context as WebViewActivity).getMenuActions().clear()
                        // The menu lists are cleared and refilled on each call. The first two
                        // entries are always close (icon nav_exit) and refresh (icon nav_refresh),
                        // so the page's own entries start at index 2 in labels and icons.
                        val refresh = (context as WebViewActivity).getString(R.string.button_refresh)
                        val button_close = (context as WebViewActivity).getString(R.string.button_close)
                        // 添加按钮标签
                        (context as WebViewActivity).getMenuLabels().add(button_close)
                        (context as WebViewActivity).getMenuIcons().add("nav_exit")

                        (context as WebViewActivity).getMenuLabels().add(refresh)
                        (context as WebViewActivity).getMenuIcons().add("nav_refresh")

                        val titles = webModel.params.titles
                        // Comma-separated titles give one label per title and one icon per
                        // comma-separated image, with actions read from the raw JSON. A single
                        // title gets action webString1 and an icon chosen below. That icon is
                        // images, unless images is empty and the title is 考勤规则 (then nav_rule), or
                        // the title is 批量通过 or, ignoring case, batch passed (then nav_partagree).
                        // A 考勤规则 title with non-empty images still uses images.
                        if (titles.contains(",")) {
                            //转换为json
                            val jsonObject = GsonUtils.toJsonObject(WebModel.paramsString)
                            val o = jsonObject.optJSONObject("params")

                            val labels = titles.split(",")
                            //icon
                            val icons: List<String> = webModel.params.images.split(",")


                            labels.forEach { s: String -> (context as WebViewActivity).getMenuLabels().add(s) }
                            icons.forEach { s: String ->
                                (context as WebViewActivity).getMenuIcons().add(s)
                            }

                            // When the raw JSON has no params object, labels and icons are still
                            // added but the actions list stays empty.
                            if (o != null) {
                                val size: Int = labels.size
                                var i = 0
                                // i++ < size compares before incrementing, so with size 2 the loop
                                // sees i as 1 and then 2, reading webString1 and webString2. Only
                                // present keys add an action, so a missing key shifts later
                                // actions down; the actions list has no entries for close and
                                // refresh.
                                while (i++ < size) {
                                    //组合前缀名
                                    val prefix = "webString"
                                    val name = prefix + i
                                    // 拼接前缀和整数，获取数组元素数据
                                    if (o.has(name)) {
                                        val action = o.getString(name)
                                        (context as WebViewActivity).getMenuActions().add(action)
                                    }
                                }
                            }



                        } else {

                            // 添加按钮标签
                            (context as WebViewActivity).getMenuLabels().add(titles)
                            (context as WebViewActivity).getMenuActions().add(webModel.params.webString1)
                            //空和考勤
                            if (!(webModel.params.images == "" && webModel.params.titles == "考勤规则") && webModel.params.titles != "批量通过" && webModel.params.titles.lowercase(Locale.getDefault()) != "batch passed") {
                                (context as WebViewActivity).getMenuIcons().add(webModel.params.images)

                            } else if (webModel.params.titles == "考勤规则") {
                                (context as WebViewActivity).getMenuIcons().add("nav_rule")

                            } else {
                                (context as WebViewActivity).getMenuIcons().add("nav_partagree")
                            }
                        }
                    } else {
                        (context as WebViewActivity).findViewById<RightCornerView>(R.id.aw_tv_right).visibility = View.GONE
                        //不再显示
                        ApiClient.rightButtonText = ""
                    }
                }
            }
        }

        // Runs in addition to the openHomePage branch of the when below. For example, a remainder
        // of 3 000 ms clears the WebView cache and a remainder of 6 000 ms does not.
        if (func == "openHomePage") {
            // 每5分钟内只有前5秒执行清理缓存
            if (System.currentTimeMillis() % 300000 < 5000) {
                webView!!.clearCache(true)
            }
        }
        // The empty setNavRightBtn branch keeps that func out of the final else, which would
        // otherwise answer no_func after the if block above handled it.
        when (func) {
            "setNavRightBtn" -> {}
            "passPramToNowView" -> {
                //执行js
                webView!!.loadUrl("javascript:${webModel.params.callNowViewJS}")
            }
            //扫一扫
            "QRCode" -> {
                //QR code data
                if (WebModel.paramsString != "") {
                    // Flattens the params object into a query string stored under
                    // qrcodePostfixKey. Braces and double quotes are stripped, pairs are split on
                    // commas, and each pair is split on colons. Trace: {"a":"1","b":"2"} becomes
                    // a:1,b:2, then &a=1&b=2, and substring(1) drops the leading & to give
                    // a=1&b=2.
                    val jsonObject = GsonUtils.toJsonObject(WebModel.paramsString).getString("params")
                    val arrayDataString = jsonObject.replace("{", "").replace("}", "").replace("\"", "")
                    val arrayData = arrayDataString.split(",").toTypedArray()

                    var result = ""
                    for (item in arrayData) {
                        // Only the first colon-separated part becomes the key; any further parts
                        // are appended straight after the = with no separator.
                        item.split(":").forEachIndexed { index, value ->
                            result = if (index == 0) "${result}&${value}=" else "${result}${value}"
                        }
                    }
                    result = result.substring(1)
                    SpHelper.putString(PrefKeys.qrcodePostfixKey,result)
                }


                // Permission type 6 is requested first. Only if it grants is the runtime CAMERA
                // permission requested, and only a granted CAMERA permission opens the scanner
                // with request code 1.
                JsPickFileProcess()
                        .requestPermissionsForType(6, (context as FragmentActivity)) { aBoolean ->
                            if (aBoolean) {
                                RxPermissionRequest((context as AppCompatActivity))
                                        .request(Manifest.permission.CAMERA)
                                        .subscribe { permissionResult: PermissionResult ->
                                            if (permissionResult.granted) {
                                                val cameraIntent = Intent(context, CaptureActivity::class.java)
                                                (context as AppCompatActivity).startActivityForResult(cameraIntent, 1)
                                            } else if (permissionResult.denied) {
                                                ToastUtils.showShortFormattedToast("拒绝权限申请")
                                            } else {
                                                PermissionUtils.openPermissionSettings(context)
                                            }
                                        }
                            }
                        }

            }
            "TextToSpeech" -> {
                // Speech is delegated to WebViewActivity; in any other host the call does nothing
                // and no callback is sent.
                if (context is WebViewActivity) {
                    (context as WebViewActivity).speakText(webModel.params.gender, webModel.params.text)
                }
            }
            "noNetwork" -> {
                val bundle = Bundle()
                // morelang chooses the bundled offline page. system or empty follows the device
                // language (any code containing zh gets the Chinese page), and chinese and english
                // are fixed. Any other value leaves webUrl unset before the jump.
                when (SpHelper.getString("morelang")) {
                    "system", "" -> {
                        val lang = LanguageUtils.getLanguage(context)
                        if (lang.contains("zh")) {
                            bundle.putString("webUrl", "file:///android_asset/NoNetwork.html")
                        } else {
                            bundle.putString("webUrl", "file:///android_asset/NoNetwork_EN.html")
                        }
                    }
                    "chinese" -> bundle.putString("webUrl", "file:///android_asset/NoNetwork.html")
                    "english" -> bundle.putString("webUrl", "file:///android_asset/NoNetwork_EN.html")
                }
                ActivityJumpUtils.jump(context, WebViewActivity::class.java, bundle)
            }
            "openThirdPartyApp" -> {
                // The package name is kept in ApiClient and the URL is posted as a
                // ThirdSelectEvent; opening the app is left to subscribers of that event.
                ApiClient.packageName = webModel.params.packageName
                val url = webModel.params.url
                EventBus.getDefault().post(ThirdSelectEvent(url))

            }
            "getFontSize" -> {
                // The callback gets the font scaled density as a quoted string, so a value of 2.75
                // arrives as "2.75".
                val scaledDensity = MyApplication.getContext()!!.getResources().getDisplayMetrics().scaledDensity
                var callback: String = webModel.callback
                callback = "$callback(\"$scaledDensity\")"
                webView!!.evaluateJavascript(callback) { s: String -> }
            }
            "handleMemory" -> {
                // mode is matched ignoring case: get reads, and any other mode writes value.
                when (webModel.params.mode.lowercase(Locale.getDefault())) {
                    "get" -> {
                        // 页面的键与应用自己的设置分开存放
                        val value_ = SpHelper.getString("page_" + webModel.params.key)
                        var callback: String = webModel.callback
                        // An absent or empty value is answered with the text 'null' in single
                        // quotes. Otherwise JSONObject.quote escapes the value into a JavaScript
                        // string literal. For example, key theme is read from page_theme.
                        if (value_ == null || "" == value_) {
                            callback = "$callback('null')"
                        } else {
                            callback = "$callback(${JSONObject.quote(value_)})"
                        }
                        webView!!.evaluateJavascript(callback) { s: String -> }
                    }
                    else -> {
                        SpHelper.putString("page_" + webModel.params.key, webModel.params.value)
                    }
                }
            }

            "cleanCaches" -> {
                // Both the app cache and the WebView cache are cleared before the page is told
                // "1".
                var callback: String = webModel.callback
                callback = "$callback(\"1\")"
                // 清理应用缓存
                CacheUtils.clearCache(context)
                webView!!.clearCache(true)

                webView!!.evaluateJavascript(callback) { s: String -> }
            }


            "consultation" -> {
                // refreshIdentifier is passed to the hosting activity first. Then navBarHidden 0
                // opens a new WebViewActivity, and any other value loads the URL in this WebView.
                if (context is WebViewActivity) {
                    (context as WebViewActivity).setRefreshArg(webModel.params.refreshIdentifier)
                } else if (context is HomeActivity) {
                    (context as HomeActivity).setPendingScheme(webModel.params.refreshIdentifier)
                }

                if (webModel.params.navBarHidden == 0) {
                    val bundle = Bundle()
                    // If either colour is missing, the page opens with the exit-button flag and
                    // title. Only when both are present does it open with the title and background
                    // colours instead.
                    if (webModel.params.titleRGB == null || webModel.params.bgRGB == null) {
                        bundle.putString("webUrl", webModel.params.url)
                        bundle.putString("needExitBtn", webModel.params.needExitBtn.toString())
                        bundle.putString("title", webModel.params.title)
                        val url = webModel.params.url
                        // URLs on this chat host need permission type 4 first, and
                        // AccessParamsCallback receives the model and this instance; no jump is
                        // made here on that path.
                        if (url.startsWith("https://webchat.7moor.com")) {
                            JsPickFileProcess()
                                    .requestPermissionsForType(4, (context as FragmentActivity), AccessParamsCallback(webModel, this))
                        } else {
                            ActivityJumpUtils.jump(context, WebViewActivity::class.java, bundle)

                        }
                    } else {
                        bundle.putString("webUrl", webModel.params.url)
                        bundle.putString("titleRGB", webModel.params.titleRGB)
                        bundle.putString("bgRGB", webModel.params.bgRGB)
                        ActivityJumpUtils.jump(context, WebViewActivity::class.java, bundle)
                    }
                } else {
                    (webView)!!.loadUrl(webModel.params.url)


                }
            }
            "setNewInfoUrl" -> {
                // A null or empty url leaves the stored info URL unchanged.
                if (!webModel.params.url.isNullOrEmpty()) {
                    SpHelper.putString(PrefKeys.infoUrlKey, webModel.params.url)
                }

            }

            "openApp" -> {
                try {
                    // Opens the store listing for this app's own package. If no activity handles
                    // the market scheme, startActivity throws and a toast is shown instead.
                    val uri = Uri.parse("market://details?id=" + context!!.packageName)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context!!.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtils.showToast("您尚未安装任何市场", Toast.LENGTH_SHORT)
                }
            }

            "setMsgBadgeNum" -> {
                (context as HomeActivity).updateBadgeNumber(webModel.params.num)
            }

            "logout" -> {
                // An alias action 3 is sent for the stored user id with a random message id. This
                // happens before the login screen check, so it runs in both paths.
                val message = PushManager.PushMessage()
                message.isAliasAction = true

                val messageId: Int = Random().nextInt()
                message.action = 3
                message.alias = SpHelper.getString(PrefKeys.userIdKey)

                //发送信息
                PushManager.getInstance().handleAction(context, messageId, message)

                //是否已在登录界面
                if (!AppInfoUtils.isTopActivity(context, "com.meltatec.NSSA.activity.LoginActivity")) {
                    // When the login screen is not on top, the login flag, page state and saved
                    // URL caches are reset and all WebStorage data is deleted. Then every activity
                    // except the top is finished and LoginActivity is opened.
                    SpHelper.putBoolean(PrefKeys.isLoginKey, false)
                    ApiClient.pageState = "home"
                    SpHelper.putString(PrefKeys.webUrlKey, "")
                    SpHelper.putString(PrefKeys.saveUrlCacheKey, "")
                    SpHelper.putString(PrefKeys.saveUrlCacheValueKey, "")
                    WebStorage.getInstance().deleteAllData()
                    ActivityStack.getInstance().finishAllExceptTop()
                    ActivityJumpUtils.jump(context, LoginActivity::class.java)
                } else {
                    // When already on the login screen, only a non-empty password param posts
                    // MessageEvent(200); the current activity is finished either way.
                    if (!StringUtils.isEmpty(webModel.params.password)) {
                        EventBus.getDefault().post(MessageEvent(200))
                    }

                    (context as AppCompatActivity).finish()
                }


            }
            "getSIMCountryCode" -> {
                // The SIM ISO code is upper-cased and trimmed, then matched against the trimmed
                // second field of each CountryCodes entry of the form name,code. The first match's
                // name is returned; for example, SIM xy matches an entry ending in ,XY. No match
                // returns an empty string.
                val telephonyManager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                // Get the country code
                val countryCode = telephonyManager.simCountryIso.uppercase(Locale.getDefault()).trim { c -> c <= ' ' }

                //判断本地代码
                val thisCountry = context!!.resources.getStringArray(R.array.CountryCodes).firstNotNullOfOrNull {
                    val countryStr = it.split(",").toTypedArray()
                    val thisCountry = countryStr[0]
                    val thisCoutryCode = countryStr[1]
                    if (thisCoutryCode.trim { c -> c <= ' ' } == countryCode) {
                        //返回元素
                        thisCountry
                    } else {
                        null
                    }

                } ?: ""

                webView!!.evaluateJavascript("${webModel.callback}(\"$thisCountry\")") { s: String -> }
            }
            "webLogin" -> {
                // The model is always posted on EventBus. Only when pageState is home does it
                // switch to login, store the credentials (username prefixed with local:) and start
                // LoginActivity, so repeated calls while pageState is login start no second
                // screen.
                EventBus.getDefault().post(webModel as Any)

                if (ApiClient.pageState == "home") {
                    ApiClient.pageState = "login"
                    // 保存H5给的用户名和密码
                    SpHelper.putString("name", "local:" + webModel.params.username)
                    SpHelper.putString("passw", webModel.params.password)

                    val intent = Intent(context, LoginActivity::class.java)
                    context!!.startActivity(intent)
                }


            }
            "changeNavBarHidden" -> {
                // navBarHidden 1 hides the title and any other value shows it; hosts other than
                // these two activities are ignored.
                if (context is WebViewActivity) {
                    (context as WebViewActivity).findViewById<TextView>(R.id.tv_title).visibility = if (webModel.params.navBarHidden == 1) View.GONE else View.VISIBLE
                } else if (context is SelectOrganizationActivity) {
                    (context as SelectOrganizationActivity).findViewById<TextView>(R.id.tv_title).visibility =
                            if (webModel.params.navBarHidden == 1) View.GONE else View.VISIBLE
                }

            }
            "getCacheSize" -> {
                // The size is passed as whatever text CacheUtils returns, wrapped in double
                // quotes.
                val cacheSize = CacheUtils.getCacheSize(context)
                var callback: String = webModel.callback
                callback = "$callback(\"$cacheSize\")"

                webView!!.evaluateJavascript(callback) { s: String -> }
            }
            "checkToken" -> {
                // Calls that arrive while a check is in progress are dropped with no callback.
                // Within 30 s of the last server check, the stored token is returned at once.
                // Otherwise the server validates it, and an invalid or expired token triggers a
                // refresh whose callback carries the new token.
                if (!isCheckingToken) {
                    isCheckingToken = true
                    val currentTimeMillis = System.currentTimeMillis()
                    // token is read before the request, and this value is what the callback gets
                    // when the check passes.
                    val token = SpHelper.getString(PrefKeys.accessTokenKey)
                    var callback = webModel.callback
                    if (currentTimeMillis - lastTokenCheckTime > 30 * 1000) {
                        lastTokenCheckTime = currentTimeMillis
                        val accessToken = SpHelper.getString(PrefKeys.accessTokenKey)
                        Observable.just(accessToken)
                                .concatMap { s ->
                                    requestToken(this@NativeApis, s)
                                }
                                .compose(ObservableTransformers.applySchedulers(context))
                                .subscribe(object : BaseObserver<ChackTokenModel>() {

                                    override fun onFailure(errorMsg: String?) {
                                        // Only an error message containing invalid_token leads to
                                        // a refresh. Any other failure still hands the stored
                                        // token to the page and releases the flag.
                                        if (errorMsg!!.contains("invalid_token")) {
                                            reloginAndCallback(webModel, context!!)
                                        } else {
                                            callback = "$callback(\"$token\")"
                                            webView!!.evaluateJavascript(callback) { s1: String -> }
                                            isCheckingToken = false
                                        }
                                    }

                                    override fun onSuccess(responseInfo: ChackTokenModel) {
                                        // The server-reported exp is checked by
                                        // TimeUtils.isExpired; an expired token goes through the
                                        // same refresh path as invalid_token.
                                        if (TimeUtils.isExpired(responseInfo.exp, true)) {
                                            reloginAndCallback(webModel, context!!)
                                        } else {
                                            callback = "$callback(\"$token\")"
                                            webView!!.evaluateJavascript(callback) { s -> }
                                            isCheckingToken = false
                                        }
                                    }
                                })
                    } else {
                        callback = "$callback(\"$token\")"
                        webView!!.evaluateJavascript(callback) { s -> }
                        isCheckingToken = false
                    }
                }
            }
            "setAlarmClock" -> {
                // Assumes a WebViewActivity host. Calendar read and write permissions are
                // requested together, and the outcome goes to handleCalendarPermission.
                RxPermissionRequest((context as WebViewActivity))
                        .request(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                        .subscribe { permissionResult ->
                            handleCalendarPermission(webModel, this, permissionResult)
                        }
            }
            "openH5Vc" -> {
                // The callback is called with no arguments.
                val callback = "${webModel.callback}()"
                webView!!.evaluateJavascript(callback) { s -> }
            }
            "openGaodMap" -> {
                // Acts only when that map app is missing: a toast is shown, then the store page
                // opens if some activity resolves the market intent. When the app is installed,
                // nothing happens.
                if (!AppInfoUtils.isInstalled("com.autonavi.minimap")) {
                    ToastUtils.showShortFormattedToast("您尚未安装高德地图")
                    val uri1 = Uri.parse("market://details?id=" + "com.autonavi.minimap")
                    val intent1 = Intent(Intent.ACTION_VIEW, uri1)

                    // Verify it resolves
                    if (intent1.resolveActivity(context!!.packageManager) != null) {
                        context!!.startActivity(intent1)
                    }

                }
            }
            "getLocation" -> {
                // Permission type 5 is checked first, then both location permissions. A
                // MainActivity host answers at once from the last known location. WebViewActivity
                // and HomeActivity restart their own location and keep the callback to answer
                // later.
                JsPickFileProcess()
                        .requestPermissionsForType(5, (context as FragmentActivity)) { aBoolean ->
                            if (aBoolean) {
                                RxPermissionRequest((context as AppCompatActivity))
                                        .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                                        .subscribe { permissionResult: PermissionResult ->
                                            if (permissionResult.granted) {
                                                //主页
                                                if (context is MainActivity) {
                                                    val client = (context as MainActivity).locationClient
                                                    (client)!!.startLocation()
                                                    // If there is no last known location, no callback is
                                                    // sent.
                                                    val aMapLocation = client.getLastKnownLocation()
                                                    if (aMapLocation != null) {
                                                        //将地址转为所需要的类
                                                        var callback = ""
                                                        // On success the location is stored in ModelStore
                                                        // and sent as JSON. Error code 4 shows a toast, and
                                                        // any other error starts location again; both
                                                        // failure cases call the callback with no argument.
                                                        val errorCode = aMapLocation.getErrorCode()
                                                        //获取成功
                                                        if (errorCode == AMapLocation.LOCATION_SUCCESS) {
                                                            val locationModel = LocationModel()
                                                            locationModel.locationName = aMapLocation.getAddress()
                                                            locationModel.latitude = aMapLocation.getLatitude()
                                                            locationModel.longitude = aMapLocation.getLongitude()
                                                            //转为字符串
                                                            val location_ = GsonUtils.toJson(locationModel)
                                                            ModelStore.put(PrefKeys.locationModelKey, locationModel)
                                                            //返回到前端
                                                            callback = webModel.callback + "(" + location_ + ")"
                                                        } else if (errorCode == 4) {
                                                            ToastUtils.showShortFormattedToast("请检查是否网络是否正常")
                                                            callback = webModel.callback + "()"
                                                        } else {
                                                            //获取失败，默认再获取一次
                                                            client.startLocation()
                                                            callback = webModel.callback + "()"
                                                        }
                                                        webView!!.evaluateJavascript(callback) { s: String -> }

                                                    }
                                                } else if (context is WebViewActivity) {
                                                    (context as WebViewActivity).restartLocation()
                                                    (context as WebViewActivity).setLocationCallback(webModel.callback)
                                                } else if (context is HomeActivity) {
                                                    (context as HomeActivity).restartLocation()
                                                    (context as HomeActivity).setJsCallback(webModel.callback)
                                                }

                                            } else if (permissionResult.denied) {
                                                ToastUtils.showShortFormattedToast("拒绝权限申请")
                                            } else {
                                                PermissionUtils.openPermissionSettings(context)
                                            }
                                        }
                            }
                        }
            }
            // 设置导航栏标题
            "setNavTitle" -> {
                // Only WebViewActivity sets the title; other hosts ignore the call.
                if (context is WebViewActivity) {
                    (context as WebViewActivity).setTitleText(webModel.params.title)
                }
            }


            "shareMiniProgram" -> {
                // The host picks its single-link share dialog, and the callback name and this
                // WebView are passed along with the share fields.
                val title = webModel.params.title
                val description = webModel.params.desc
                val icon_url = webModel.params.icon
                val link = webModel.params.url
                val wx_username = webModel.params.userName
                val wx_path = webModel.params.path
                val callback = webModel.callback
                if (context is WebViewActivity) {
                    (context as WebViewActivity).showShareDialogSingle(title, description, link, icon_url, wx_username, wx_path, callback, webView!!)
                } else if (context is HomeActivity) {
                    (context as HomeActivity).showWechatShareDialog(title, description, link, icon_url, wx_username, wx_path, callback, webView!!)
                }
            }

            "shareMiniProgramLinks" -> {
                // Same fields as shareMiniProgram, but the host opens its paired or full share
                // dialog instead.
                val title = webModel.params.title
                val description = webModel.params.desc
                val icon_url = webModel.params.icon
                val link1 = webModel.params.url
                val wx_username1 = webModel.params.userName
                val wx_path1 = webModel.params.path
                val callback = webModel.callback
                if (context is WebViewActivity) {
                    (context as WebViewActivity).showShareDialogPair(title, description, link1, icon_url, wx_username1, wx_path1, callback, webView!!)
                } else if (context is HomeActivity) {
                    (context as HomeActivity).showFullShareDialog(title, description, link1, icon_url, wx_username1, wx_path1, callback, webView!!)
                }
            }
            "systemShare" -> {
                val title = webModel.params.title
                val description = webModel.params.desc
                val icon_url = webModel.params.icon
                val link = webModel.params.url.ifEmpty { null } // an image share has no url
                val callback = webModel.callback
                if (context is WebViewActivity) {
                    (context as WebViewActivity).showShareDialog(title, description, link, icon_url, callback, webView!!)
                } else if (context is HomeActivity) {
                    (context as HomeActivity).showShareDialog(title, description, link, icon_url, callback, webView!!)
                }
            }
            "setBadgeNum" -> {
                // badgeNum is converted with toInt for both the receiver and the notification
                // badge, so a non-numeric value throws NumberFormatException.
                MyReceiver.setBadgeNumber(webModel.params.badgeNum.toInt())
                NotificationHelper.setBadge(webModel.params.badgeNum.toInt(), context)
            }
            //打开相机接口
            "openCamera" -> {
                // cameraFlag is created fresh on each workWebModel call, so no state carries over
                // between openCamera requests; PhotoPermissionCallback receives it with the model.
                JsPickFileProcess()
                        .requestPermissionsForType(2, (context as FragmentActivity), PhotoPermissionCallback(cameraFlag, webModel, this))
            }


            "getWiFi" -> {
                // Wi-Fi answers a JSON object serialized from WifiBssidModel with the BSSID and
                // SSID. 2G, 3G and 4G answer "1", and any other network type answers "0".
                val networkType = NetworkUtils.getNetworkType()
                var callback: String = webModel.callback
                when (networkType) {
                    NetworkUtils.NetworkType.NETWORK_WIFI -> {
                        val ssid = NetworkUtils.getWifiSsid(context)
                        val bssid = NetworkUtils.getWifiBssid(context)


                        val wifiBssidModel = WifiBssidModel()
                        wifiBssidModel.BSSID = bssid
                        wifiBssidModel.SSID = ssid
                        val jsonObject = GsonUtils.toJson(wifiBssidModel)
                        callback = "$callback($jsonObject)"
                    }
                    NetworkUtils.NetworkType.NETWORK_2G, NetworkUtils.NetworkType.NETWORK_3G, NetworkUtils.NetworkType.NETWORK_4G -> {
                        callback = "$callback(\"1\")"
                    }
                    else -> {
                        callback = "$callback(\"0\")"
                    }
                }
                webView!!.evaluateJavascript(callback) { s: String -> }
            }
            "refreshToken" -> {
                // A null context returns with no callback. More than 20 s after the last accepted
                // call, a token that TimeUtils.isExpired(0, false) reports as unexpired is sent
                // back, and the timestamp is updated. Under 2 s, the call is ignored. Otherwise,
                // or if the token was expired, a refresh runs. Trace: calls at 0 s, 1 s and 10 s
                // give the stored token, nothing, and a refresh.
                if (context == null) return
                val currentTime = System.currentTimeMillis()
                var isAllowedAction = false
                if (currentTime - lastRefreshTime > 20000) {  // 上次点击时间 20 s 前

                    if (!TimeUtils.isExpired(0, false)) {
                        isAllowedAction = true
                        val accessToken = SpHelper.getString(PrefKeys.accessTokenKey)
                        val callback = "${webModel.callback}(\"$accessToken\")"
                        webView!!.evaluateJavascript(callback) { s -> }
                    }

                    lastRefreshTime = currentTime  // 更新上次点击时间
                } else if (currentTime - lastRefreshTime < 2000) {  // 两次点击间隔小于 2 秒
                    isAllowedAction = true
                }
                if (!isAllowedAction) {
                    //重新登录
                    reloginAndCallback(webModel, context!!)
                }
            }

            // 打开原生页面（验证密码、修改密码）
            "openNavController" -> {
                // className is compared ignoring case. The change-password screen gets the stored
                // user name as phone, and any other class name opens nothing.
                if (webModel.params.className.equals("NSSACheckPasswordViewController", true)) {
                    ActivityJumpUtils.jump(context, ValidatePasswordActivity::class.java)
                } else if (webModel.params.className.equals("NSSAFixPasswordViewController", true)) {
                    ActivityJumpUtils.jump(context, ChangePasswordActivity::class.java, Bundle().apply { putString("phone", SpHelper.getString(PrefKeys.userNameKey)) })
                }
            }
            "getTimeZone" -> {
                val timeZone = TimeUtils.getTimeZoneId()
                val callback = "${webModel.callback}(\"$timeZone\")"
                webView!!.evaluateJavascript(callback) { s -> }

            }
            "back" -> {
                // With no history, back does nothing.
                if (webView!!.canGoBack()) {
                    webView!!.goBack()
                }
            }

            "changeWebURL" -> {
                webView!!.loadUrl(webModel.params.url)
            }

            "loadingH5Hide" -> {
                LoadingHelper.getInstance().hide()

            }
            "loadingH5Show" -> {
                // Shows the loader held by the LoadingHelper singleton; loadingH5Hide hides that
                // same instance.
                LoadingHelper.getInstance().show(context)

            }
            "saveCache" -> {
                // The value goes both to SaveCacheHelper and to saveUrlCacheValueKey, which
                // getCache reads back.
                SaveCacheHelper.save(webModel.params.value)
                SpHelper.putString(PrefKeys.saveUrlCacheValueKey, webModel.params.value)
            }
            "messageShellPop" -> {
                // Always answers "false".
                val callback = "${webModel.callback}(\"false\")"
                webView!!.evaluateJavascript(callback) { s -> }
            }

            //打开人脸识别页面
            "recgFaceCamera" -> {
                // Uses the same permission type 6 as QRCode, but the result goes to
                // CameraPermissionCallback with the model.
                JsPickFileProcess()
                        .requestPermissionsForType(6, (context as FragmentActivity), CameraPermissionCallback(webModel, this))
            }

            "getAppCode" -> {
                // The code is a constant from PrefKeys, not a stored preference.
                val appCode = PrefKeys.appPlatformCode

                val callback = "${webModel.callback}(\"${appCode}\")"
                webView!!.evaluateJavascript(callback) { s -> }
            }
            //控制震动
            "vibrate" -> {
                VibrateUtils.vibrate(context, -1)
            }
            "getLanguage" -> {
                val language = LanguageUtils.getLanguage(context)
                val callback = "${webModel.callback}(\"${language}\")"
                webView!!.evaluateJavascript(callback) { s -> }
            }
            "getImages" -> {
                // Only a WebViewActivity host opens the picker, after permission type 0 is
                // granted. The upload parameters are stored in SpHelper and ApiClient first, and
                // the picker count is imgCount converted with toInt.
                JsPickFileProcess()
                        .requestPermissionsForType(0, (context as FragmentActivity)) { aBoolean ->
                            if (aBoolean) {
                                // 图像选择
                                if (context is WebViewActivity) {
                                    SpHelper.putString("imgCount", webModel.params.imgCount)
                                    ApiClient.imageCount = webModel.params.imgCount.trim()
                                    val model = webModel.params
                                    ApiClient.uploadImgUrl = model.uploadImgUrl
                                    SpHelper.putString("orgId", model.orgId)
                                    SpHelper.putString("memberId", webModel.params.memberId)
                                    SpHelper.putString("appCode", webModel.params.appCode)
                                    SpHelper.putString("uploadImgUrl", webModel.params.uploadImgUrl)
                                    PhotoPicker.create((context as WebViewActivity), false, GlideEngineModel.getInstance())
                                            .setAuthority("com.meltatec.NSSA.file.provider")
                                            .setCount(webModel.params.imgCount.toInt())
                                            .setPuzzleMenu(false)
                                            .setOriginalMenu(true, true, null)
                                            .start(PhotoPickCallback(webModel, this))
                                }
                            }
                        }
            }
            "openMessage" -> {
                // Only an already-enabled state is reported; when notifications are off, nothing
                // is shown or opened.
                val areNotificationsEnabled = PermissionUtils.isMessageEnabled(context)
                if (areNotificationsEnabled) {
                    ToastUtils.showShortFormattedToast("消息通知权限已开启")
                }
            }
            "openSystemMap" -> {
                val mapIntent = Intent()
                val bundle = Bundle()
                mapIntent.setClass(context, MapViewActivity::class.java)
                mapIntent.putExtra("callback", webModel.callback)
                // The callback name travels as an Intent extra, and the result returns to the
                // WebViewActivity under request code 666.
                ActivityCompat.startActivityForResult(context as WebViewActivity, mapIntent, 666, bundle)
            }

            "openNativeH5View" -> {
                // type_a opens the service agreement and type_b the privacy policy, with the same
                // morelang rule as noNetwork; any other type does nothing.
                val type = webModel.params.type
                if (type == "type_a") {
                    val bundle = Bundle()
                    when (SpHelper.getString("morelang")) {
                        "system", "" -> {
                            val lang = LanguageUtils.getLanguage(context)
                            if (lang.contains("zh")) {
                                bundle.putString("webUrl", "file:///android_asset/ServiceAgreement.html")
                            } else {
                                bundle.putString("webUrl", "file:///android_asset/ServiceAgreement_EN.html")
                            }
                        }
                        "chinese" -> bundle.putString("webUrl", "file:///android_asset/ServiceAgreement.html")
                        "english" -> bundle.putString("webUrl", "file:///android_asset/ServiceAgreement_EN.html")
                    }
                    ActivityJumpUtils.jump((context as BaseActivity),WebViewActivity::class.java, bundle)
                } else if (type == "type_b") {
                    val bundle = Bundle()
                    when (SpHelper.getString("morelang")) {
                        "system", "" -> {
                            val lang = LanguageUtils.getLanguage(context)
                            if (lang.contains("zh")) {
                                bundle.putString("webUrl", "file:///android_asset/PrivacyPolicy.html")
                            } else {
                                bundle.putString("webUrl", "file:///android_asset/PrivacyPolicy_EN.html")
                            }
                        }
                        "chinese" -> bundle.putString("webUrl", "file:///android_asset/PrivacyPolicy.html")
                        "english" -> bundle.putString("webUrl", "file:///android_asset/PrivacyPolicy_EN.html")
                    }
                    ActivityJumpUtils.jump((context as BaseActivity),WebViewActivity::class.java, bundle)
                }
            }
            "webGuidanceShow" -> {
                // show "1" hides the bottom navigation, or the back button and title. "0" shows
                // them again, and an empty or any other value changes nothing.
                val pageOpCode = webModel.params.show
                if (pageOpCode == "1") {
                    if (context is HomeActivity) {
                        (context as HomeActivity).findViewById<BottomNavigationView>(R.id.bottomNaView).visibility = View.GONE
                    } else if (context is WebViewActivity) {
                        (context as WebViewActivity).findViewById<CrowView>(R.id.iv_back).visibility = View.GONE
                        (context as WebViewActivity).findViewById<TextView>(R.id.tv_title).visibility = View.GONE
                    }
                } else if (pageOpCode == "") {
                } else if (pageOpCode == "0") {
                    if (context is HomeActivity) {
                        (context as HomeActivity).findViewById<BottomNavigationView>(R.id.bottomNaView).visibility = View.VISIBLE
                    } else if (context is WebViewActivity) {
                        (context as WebViewActivity).findViewById<CrowView>(R.id.iv_back).visibility = View.VISIBLE
                        (context as WebViewActivity).findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
                    }
                }
            }
            "requestFail" -> {
                // Only reveals the no-network layout; nothing in this branch hides it again.
                if (context is WebViewActivity) {
                    (context as WebViewActivity).findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
                } else if (context is HomeActivity) {
                    (context as HomeActivity).findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
                }
            }
            "listenInternet" -> {
                // Answers "0" without a network and "1" with one; postMessage also saves this
                // callback name under callbackKey.
                if (!NetworkUtils.isNetworkAvailable()) {
                    webView!!.evaluateJavascript("${webModel.callback}(\"0\")") { s -> }
                } else {
                    webView!!.evaluateJavascript("${webModel.callback}(\"1\")") { s -> }
                }
            }
            "getNotificationOpenState" -> {
                // Uses the same 0 and 1 answers for whether notifications are enabled.
                if (!PermissionUtils.isMessageEnabled(context)) {
                    webView!!.evaluateJavascript("${webModel.callback}(\"0\")") { s -> }
                } else {
                    webView!!.evaluateJavascript("${webModel.callback}(\"1\")") { s -> }
                }
            }
            "goToWifi" -> {
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                context!!.startActivity(intent)
            }
            "getVersion" -> {
                val versionName = AppInfoUtils.getAppVersionName()
                var callback: String = webModel.callback
                callback = "$callback(\"$versionName\")"
                webView!!.evaluateJavascript(callback) { s: String -> }
            }
            "setGestureBack" -> {
                if (context is WebViewActivity) {
                    val activity = context as WebViewActivity
                    // Only mode "1" enables gesture back. A missing callback clears the stored
                    // back function by setting it to an empty string.
                    activity.setBackEnabled(webModel.params.mode.equals("1"))
                    if (!webModel.callback.isNullOrEmpty()) {
                        activity.setBackJsFunction(webModel.callback)
                    } else {
                        activity.setBackJsFunction("")
                    }
                }

            }
            "webviewClosed" -> {
                // If the activity stack holds exactly one activity and the host is
                // SelectOrganizationActivity, the user is logged out. Otherwise, including when
                // there is no stack instance, the current activity is finished.
                var isSingleActivity = false
                val stack = ActivityStack.peekInstance()?.activities
                if (stack != null) {
                    isSingleActivity = stack.size == 1
                }
                if (isSingleActivity && context is SelectOrganizationActivity) {
                    SdkInitializer.logout(context)
                } else {
                    (context as AppCompatActivity).finish()
                }

            }
            "goToSetting" -> {
                PermissionUtils.openPermissionSettings(context)
            }
            "getCache" -> {
                val cacheStr = SpHelper.getString(PrefKeys.saveUrlCacheValueKey)
                var callback: String
                // Unlike handleMemory, the cached value is put between single quotes exactly as
                // stored.
                if (cacheStr == null || "" == cacheStr) {
                    callback = webModel.callback + "('null')"
                } else {
                    callback = webModel.callback + "('$cacheStr')"
                }
                webView!!.evaluateJavascript(callback) { s: String -> }
            }


            "getToken" -> {
                // The stored token is sent between single quotes.
                val token = SpHelper.getString(PrefKeys.accessTokenKey)
                val callback = "${webModel.callback}('$token')"
                webView!!.evaluateJavascript(callback) { s: String -> }
            }

            "openHomePage" -> {
                // Stores the three tab titles and URLs. The orgId is read from homeURL with #/
                // removed, since Uri treats text after # as the fragment: host/#/home?orgId=5
                // becomes host/home?orgId=5 and yields 5.
                webModel.params.run {
                    SpHelper.putString(PrefKeys.homeTitleKey, homeName, true)
                    SpHelper.putString(PrefKeys.messageTitleKey, messageName, true)
                    SpHelper.putString(PrefKeys.myTitleKey, myName, true)
                    SpHelper.putString(PrefKeys.wapHomeKey, StringUtils.nullToEmpty(homeURL))
                    SpHelper.putString(PrefKeys.wapMessageKey, StringUtils.nullToEmpty(messageURL))
                    SpHelper.putString(PrefKeys.wapMyKey, StringUtils.nullToEmpty(myURL))
                    SpHelper.putString(PrefKeys.orgIdViewKey, Uri.parse(StringUtils.nullToEmpty(homeURL).replace("#/", "")).getQueryParameter("orgId"))
                }
                // From the organization screen it goes straight to HomeActivity. From any other
                // non-Home host, the language choice is stored first and the host is finished as a
                // WebViewActivity. In both cases other activities are finished, and the saved web
                // URL is rewritten from defaultUrl to HOME_HOST_URL before the jump.
                if (context is SelectOrganizationActivity) {
                    ActivityStack.getInstance().finishAllExceptTop()
                    val saveUrlCache = SpHelper.getString(PrefKeys.webUrlKey).replace(ApiClient.defaultUrl, ApiClient.HOME_HOST_URL)
                    SpHelper.putString(PrefKeys.saveUrlCacheKey, saveUrlCache)
                    ActivityJumpUtils.jump(context, HomeActivity::class.java)

                } else {
                    if (context !is HomeActivity) {
                        ApiClient.languageMode = 1
                        // lang zh_CN maps to zh, en to en, and anything else to system.
                        when (webModel.params.lang) {
                            "zh_CN" -> {
                                ApiClient.languageCode = "zh"
                            }
                            "en" -> {
                                ApiClient.languageCode = "en"
                            }
                            else -> {
                                ApiClient.languageCode = "system"
                            }
                        }
                        (context as WebViewActivity).finish()
                    }
                    ActivityStack.getInstance().finishAllExceptTop()
                    val saveUrlCache = SpHelper.getString(PrefKeys.webUrlKey).replace(ApiClient.defaultUrl, ApiClient.HOME_HOST_URL)
                    SpHelper.putString(PrefKeys.saveUrlCacheKey, saveUrlCache)
                    ActivityJumpUtils.jump(context, HomeActivity::class.java)

                }
            }
            "passPramToLastView" -> {
                // The JavaScript is always posted on EventBus. In a WebViewActivity it is also
                // kept in ApiClient with callLastViewFlag set to 1.
                EventBus.getDefault().post(webModel.params.callLastViewJS)
                if (context is WebViewActivity) {
                    ApiClient.callLastViewFlag = 1
                    ApiClient.callLastViewJs = webModel.params.callLastViewJS
                }
            }
            "setStatusBarColor" -> {
                // Nothing changes unless all three channels are present. Only exactly 255, 255,
                // 255 counts as white and gives black title text with a light status bar; any
                // other colour gives white text and the changed icon styles. The colour then fills
                // the status bar and header views.
                val rValue = webModel.params.rValue
                val gValue = webModel.params.gValue
                val bValue = webModel.params.bValue

                if (rValue != null && gValue != null && bValue != null) {
                    val isWhite = rValue == 255 && gValue == 255 && bValue == 255

                    if (isWhite) {
                        CrowView.iconStyle = ""
                        RightCornerView.iconStyle = ""
                        (context as WebViewActivity).findViewById<TextView>(R.id.tv_title).setTextColor(android.graphics.Color.BLACK)
                        (context as WebViewActivity).findViewById<TextView>(R.id.btn_back).setTextColor(android.graphics.Color.BLACK)
                        StatusBarUtils.setStatusBarLightMode((context as WebViewActivity), true, false)

                    } else if (!isWhite) {

                        CrowView.iconStyle = "change"
                        RightCornerView.iconStyle = "changeRightCorner"
                        (context as WebViewActivity).findViewById<TextView>(R.id.tv_title).setTextColor(android.graphics.Color.WHITE)
                        (context as WebViewActivity).findViewById<TextView>(R.id.btn_back).setTextColor(android.graphics.Color.WHITE)
                        StatusBarUtils.setStatusBarLightMode((context as WebViewActivity), false, false)
                    }

                    val color = Color.rgb(rValue, gValue, bValue)
                    (context as WebViewActivity).findViewById<TextView>(R.id.tv_title).setBackgroundColor(color)
                    (context as WebViewActivity).findViewById<View>(R.id.view3).setBackgroundColor(color)
                    (context as WebViewActivity).window.setStatusBarColor(color)
                    (context as WebViewActivity).findViewById<CrowView>(R.id.iv_back).setBackgroundColor(color)
                    (context as WebViewActivity).findViewById<RightCornerView>(R.id.aw_tv_right).setBackgroundColor(color)
                    (context as WebViewActivity).findViewById<TextView>(R.id.btn_back).setBackgroundColor(color)
                }
            }

            else -> {
                //原生没有实现这个功能
                if (webModel.callback == "") {

                } else {
                    // Unknown funcs get no_func only when the page sent a callback name.
                    val callback_ = "${webModel.callback}(\"no_func\")"
                    webView!!.evaluateJavascript(callback_) { s -> }
                }
            }
        }
    }


    /**
     * 暴露的方法：即h5调用原生
     * postMessage  ->       workWebModel
     */
    @JavascriptInterface
    fun postMessage(msg: String) {

        // Called from JavaScript. Parsing runs inside map, so a malformed JSON string becomes an
        // Rx error rather than a throw back into JavaScript. The onFailure here is empty, leaving
        // the page without a callback.
        Observable.just(msg)
                .map { s: String ->
                    parseWebModel(s)
                }
                .compose(ObservableTransformers.applySchedulers(context))
                .subscribe(object : BaseObserver<WebModel>() {
                    override fun onFailure(msg: String?) {

                    }

                    override fun onSuccess(t: WebModel) {
                        //调用
                        workWebModel(t)


                        // After every dispatched message, whatever its func, the title-visibility
                        // flag follows navBarHidden and is true only for 1.
                        if (t.params.navBarHidden == 1) {
                            SpHelper.putBoolean(PrefKeys.isTitleVisibleKey, true)
                        } else {
                            SpHelper.putBoolean(PrefKeys.isTitleVisibleKey, false)
                        }
                        if (t.func =="listenInternet"){
                            SpHelper.putString(PrefKeys.callbackKey,t.callback)
                        }
                    }
                })
    }
}
