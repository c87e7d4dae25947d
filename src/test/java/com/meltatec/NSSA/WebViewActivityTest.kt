/*
 * Robolectric tests that drive WebViewActivity the way the app and its pages do. Each test opens
 * the activity from an Intent with String extras (openWeb), then acts on it through its X5WebView
 * shadow, the JavaScript object registered as "app" (page), key events, clicks, the installed
 * WebViewClient and WebChromeClient, and onActivityResult (result). Assertions read back what the
 * activity handed to the web view, such as the loaded URL, extra headers or the last evaluated
 * JavaScript, and what it started or showed. ApiClient.loadWithToken and stored preferences are
 * shared state, so tests set them just before the step that reads them.
 */
package com.meltatec.NSSA

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import api.ApiClient
import com.google.gson.Gson
import com.meltatec.NSSA.activity.MapViewActivity
import com.meltatec.NSSA.activity.QRLoginActivity
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.view.X5WebView
import com.meltatec.NSSA.zxing.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Opens the in-app browser as the app does: an Intent to WebViewActivity with String extras. */
internal fun AppTestBase.openWeb(vararg extras: Pair<String, String>): ActivityController<WebViewActivity> {
    // setup() takes the activity through create, start and resume, so the returned controller
    // holds a shown activity whose onCreate has already read the extras.
    val intent = Intent(app, WebViewActivity::class.java)
    // A key given twice keeps its last value, since putExtra replaces.
    extras.forEach { intent.putExtra(it.first, it.second) }
    return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
}

internal val Activity.web: X5WebView get() = findViewById(R.id.webView)
/**
 * Null until the activity evaluates any JavaScript, so tests compare it before and after an action
 * to see whether anything ran.
 */
internal val Activity.lastJs: String? get() = shadowOf(web).lastEvaluatedJavascript

/** What a page does: app.postMessage('{"func":..,"callback":..,"params":{..}}') on the object registered as "app". */
internal fun Activity.page(func: String, vararg params: Pair<String, Any?>, callback: String = "") {
    // The object the activity registered under "app" has a class not named here, so postMessage is
    // looked up by reflection.
    val bridge = shadowOf(web).getJavascriptInterface("app")
    val post = bridge.javaClass.getMethod("postMessage", String::class.java)
    // A real page can reach only methods marked @JavascriptInterface, so a missing annotation
    // would pass here yet fail in the app.
    assertNotNull(post.getAnnotation(JavascriptInterface::class.java))
    // Params keep their Kotlin types: "mode" to "1" is sent as {"mode":"1"}, while "navBarHidden"
    // to 1 becomes a JSON number.
    post.invoke(bridge, Gson().toJson(mapOf("func" to func, "callback" to callback, "params" to params.toMap())))
    // Runs the main-looper tasks the bridge posted, so UI changes and evaluated JavaScript are
    // visible to the next assertion.
    ShadowLooper.idleMainLooper()
}

internal fun Activity.result(requestCode: Int, resultCode: Int, data: Intent?) {
    // onActivityResult is protected, so it is invoked reflectively with access enabled; the call
    // still dispatches to the activity's override.
    Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
        .apply { isAccessible = true }.invoke(this, requestCode, resultCode, data)
    ShadowLooper.idleMainLooper()
}

class WebViewActivityTest : AppTestBase() {
    private val url = "https://h5.example.com/page"

    /**
     * A main-frame GET request for the WebViewClient overloads that take a WebResourceRequest;
     * only the URL varies.
     */
    private fun request(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun opensUrlWithTokenHeaderOrHtml() {
        // With a stored token and loadWithToken 1, a URL under ApiClient.webBaseUrl is expected to
        // get a Bearer Authorization header.
        SpHelper.putString(PrefKeys.accessTokenKey, "tok1")
        ApiClient.loadWithToken = 1
        val own = openWeb("webUrl" to "${ApiClient.webBaseUrl}/#/p").get()
        assertEquals("Bearer tok1", shadowOf(own.web).lastAdditionalHttpHeaders["Authorization"])
        ApiClient.loadWithToken = 1
        // Another host gets no header, and a second "?" is expected to become "&", so "?a=1?b=2"
        // loads as "?a=1&b=2".
        val a = openWeb("webUrl" to "$url?a=1?b=2").get()
        assertEquals("$url?a=1&b=2", shadowOf(a.web).lastLoadedUrl)
        assertEquals(null, shadowOf(a.web).lastAdditionalHttpHeaders["Authorization"])
        // The load is expected to reset the flag to 0, which is why it is set to 1 again before
        // each open.
        assertEquals(0, ApiClient.loadWithToken)
        ApiClient.loadWithToken = 1
        // A webUrl holding HTML instead of a URL is expected to go through loadData.
        val html = openWeb("webUrl" to "<p>hi</p>").get()
        assertEquals("<p>hi</p>", shadowOf(html.web).lastLoadData.data)
    }

    @Test
    fun coloursTitleBarFromExtras() {
        // Colours are comma-separated components; "10, 20, 30" shows spaces are tolerated and give
        // Color.rgb(10, 20, 30).
        val a = openWeb("webUrl" to url, "titleRGB" to "255,255,255", "bgRGB" to "10, 20, 30").get()
        assertEquals(Color.WHITE, a.findViewById<TextView>(R.id.tv_title).currentTextColor)
        assertEquals(Color.rgb(10, 20, 30), (a.findViewById<View>(R.id.view3).background as ColorDrawable).color)
    }

    @Test
    fun backKeyGoesBackRunsPageHandlerOrIsBlocked() {
        val a = openWeb("webUrl" to url).get()
        shadowOf(a.web).setCanGoBack(true)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        // Gesture-back mode "1" with a callback makes the back key consumed and evaluate
        // "onBack()" instead of going back.
        a.page("setGestureBack", "mode" to "1", callback = "onBack")
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals("onBack()", a.lastJs)
        // Mode "0" blocks back: the key is consumed, goBackInvocations stays 1, and no callback
        // runs.
        a.page("setGestureBack", "mode" to "0", callback = "")
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        // With no history, the title bar back button finishes the activity.
        shadowOf(a.web).setCanGoBack(false)
        a.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun networkErrorShowsRetryAndHttp404ShowsImage() {
        val a = openWeb("webUrl" to url).get()
        val client = shadowOf(a.web).webViewClient
        // A host lookup failure is expected to show the no-network layout, whose retry button
        // reloads once.
        client.onReceivedError(a.web, WebViewClient.ERROR_HOST_LOOKUP, "no host", url)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_not_network).visibility)
        a.findViewById<View>(R.id.stb_retry).performClick()
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        client.onReceivedHttpError(a.web, request(url), WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
        // compoundDrawablesRelative is ordered start, top, end, bottom, so index 1 is the image
        // above the state text.
        val top = a.findViewById<TextView>(R.id.tv_state).compoundDrawablesRelative[1]
        assertEquals(R.drawable.image_404, shadowOf(top).createdFromResId)
    }

    @Test
    fun telAlipayAndWeixinLinksOpenOtherApps() {
        val a = openWeb("webUrl" to url).get()
        val client = shadowOf(a.web).webViewClient
        // tel: goes through the String overload and starts ACTION_DIAL at once, without a dialog.
        assertTrue(client.shouldOverrideUrlLoading(a.web, "tel:10086"))
        assertEquals(Intent.ACTION_DIAL, nextStarted()!!.action)
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("weixin://wap/pay?x=1")))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("weixin://wap/pay?x=1", nextStarted()!!.dataString)
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("alipays://platformapi/startapp")))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("alipays://platformapi/startapp", nextStarted()!!.dataString)
    }

    @Test
    fun titleFromExtraAndProgressBar() {
        val a = openWeb("webUrl" to url, "title" to "我的页面").get()
        // The title extra is expected to show once a page starts loading.
        shadowOf(a.web).webViewClient.onPageStarted(a.web, url, null)
        assertEquals("我的页面", a.findViewById<TextView>(R.id.tv_title).text.toString())
        val chrome = shadowOf(a.web).webChromeClient
        // Progress below 100 shows the bar; 100 hides it.
        chrome.onProgressChanged(a.web, 40)
        assertEquals(View.VISIBLE, a.getProgressView().visibility)
        chrome.onProgressChanged(a.web, 100)
        assertEquals(View.GONE, a.getProgressView().visibility)
    }

    @Test
    fun fullScreenVideoAndBack() {
        val a = openWeb("webUrl" to url).get()
        val chrome = shadowOf(a.web).webChromeClient
        val video = View(a)
        // Full-screen content hides the web view, joins the activity's container and switches to
        // landscape; hiding restores portrait.
        chrome.onShowCustomView(video) {}
        assertEquals(View.GONE, a.web.visibility)
        assertEquals(a.getWebviewContainer(), video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        chrome.onHideCustomView()
        assertEquals(View.VISIBLE, a.web.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
    }

    @Test
    fun fileInputPicksAnImage() {
        val a = openWeb("webUrl" to url).get()
        var picked: Array<Uri>? = null
        // Returning true means the activity owns the chooser: it starts ACTION_PICK with request
        // code 99 and answers the callback later.
        assertTrue(shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, ValueCallback<Array<Uri>> { picked = it }, null))
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to 99, asked.intent.action to asked.requestCode)
        // Result 99 with data hands the callback a one-element array holding that Uri.
        a.result(99, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals("content://media/1", picked!!.single().toString())
    }

    @Test
    fun rightMenuFromSetNavRightBtn() {
        val a = openWeb("webUrl" to url).get()
        val before = a.lastJs
        // Two titles give two page items, yet the grid holds four: position 1 reloads and position
        // 2 runs the JSON in webString1.
        a.page("setNavRightBtn", "show" to "1", "titles" to "规则,分享", "images" to "nav_rule,nav_rule",
            "webString1" to "{\"func\":\"getAppCode\",\"callback\":\"menuCb\"}", "webString2" to "x", callback = "navCb")
        assertEquals(before, a.lastJs) // a handled func is not answered "no_func"
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.aw_tv_right).visibility)
        a.findViewById<View>(R.id.aw_tv_right).performClick()
        val grid = ShadowDialog.getLatestDialog().findViewById<GridView>(R.id.gridview)
        assertEquals(4, grid.adapter.count)
        grid.performItemClick(null, 1, 1)
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        a.findViewById<View>(R.id.aw_tv_right).performClick()
        // webString1 runs as if the page had posted it, so getAppCode answers its callback menuCb
        // with the quoted app code.
        ShadowDialog.getLatestDialog().findViewById<GridView>(R.id.gridview).performItemClick(null, 2, 2)
        ShadowLooper.idleMainLooper()
        assertEquals("menuCb(\"AND_MPM_NSSA\")", a.lastJs)
        a.page("setNavRightBtn", "show" to "0")
        assertEquals(View.GONE, a.findViewById<View>(R.id.aw_tv_right).visibility)
    }

    @Test
    fun rightImageButtonCallsPage() {
        val a = openWeb("webUrl" to url).get()
        // imageBtn names a built-in image; this callback is evaluated with a "javascript:" prefix,
        // unlike the others.
        a.page("setNavRightBtn", "imageBtn" to "NAV_RULE", "webString1" to "{\"callback\":\"rightCb\"}")
        val button = a.findViewById<View>(R.id.btn_image_right)
        // The same button in a second activity that never got setNavRightBtn must not throw when
        // clicked.
        openWeb("webUrl" to url).get().findViewById<View>(R.id.btn_image_right).performClick()
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals("javascript:rightCb()", a.lastJs)
    }

    @Test
    fun scanResultsFromCaptureActivity() {
        // With camera permission granted up front, QRCode is expected to start CaptureActivity
        // with request code 1 at once.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val a = openWeb("webUrl" to url).get()
        a.page("QRCode", "k1" to "v1")
        val scan = shadowOf(a).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name to 1, scan.intent.component!!.className to scan.requestCode)
        // Each scan arrives as request code 1 with the text in the "result" extra.
        fun scanned(text: String) = a.result(1, Activity.RESULT_OK, Intent().putExtra("result", text))
        // Text with loginType and uuid goes to QRLoginActivity under qrCodeResultKey.
        scanned("https://x/qr?loginType=1&uuid=u")
        val qr = nextStarted()!!
        assertEquals(QRLoginActivity::class.java.name, qr.component!!.className)
        assertEquals("https://x/qr?loginType=1&uuid=u", qr.getStringExtra(PrefKeys.qrCodeResultKey))
        // Other text reaches QRJoinOrg as a double-quoted string with its inner quotes escaped, so
        // it cannot close the call early.
        scanned("joinOrg=\"1\");x(\"")
        assertEquals("QRJoinOrg(\"joinOrg=\\\"1\\\");x(\\\"\")", a.lastJs)
        // A URL under webBaseUrl opens a new WebViewActivity with the QRCode params appended, here
        // "?k1=v1", and sets loadWithToken to 1.
        scanned(ApiClient.webBaseUrl + "/#/join")
        assertEquals(ApiClient.webBaseUrl + "/#/join?k1=v1", nextStarted()!!.getStringExtra("webUrl"))
        assertEquals(1, ApiClient.loadWithToken)
        ApiClient.loadWithToken = 0
        SpHelper.putString(PrefKeys.orgIdViewKey, "org7")
        server.addTicket("org7", "T100", "seat5", null)
        val login = mapOf("grant_type" to "password", "username" to "local:$PHONE", "password" to PASSWORD)
        // The ticket query is expected to use this token from a password grant together with the
        // stored orgIdViewKey.
        SpHelper.putString(PrefKeys.accessTokenKey, ApiClient.getInstance().apiService.getToken("zh_CN", login).blockingFirst().access_token)
        // A plain code is looked up as a ticket: the first scan passes "mpmsell#200#seat5" to
        // ticketMachineFun.
        scanned("T100")
        assertEquals("ticketMachineFun(\"mpmsell#200#seat5\")", a.lastJs)
        // Scanning the same code again is expected to show the used-ticket message in a dialog, in
        // either language.
        scanned("T100")
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString() in listOf("票据已使用", "Ticket already used"))
    }

    @Test
    fun resumeRefreshesPageAndRunsLastViewJs() {
        val c = openWeb("webUrl" to url)
        val a = c.get()
        // consultation loads "url" in the same web view and keeps refreshIdentifier, whose quotes
        // test escaping.
        a.page("consultation", "refreshIdentifier" to "r1');x('", "navBarHidden" to 1, "url" to "$url/2")
        assertEquals("$url/2", shadowOf(a.web).lastLoadedUrl)
        // Resume calls homePageNeedRefresh with the identifier double-quoted, so its single quotes
        // stay inside the string.
        c.pause().resume()
        assertEquals("javascript:homePageNeedRefresh(\"r1');x('\")", a.lastJs)
        // JavaScript stored by passPramToLastView is evaluated unchanged on the next resume.
        a.page("passPramToLastView", "callLastViewJS" to "reload()")
        c.pause().resume()
        assertEquals("reload()", a.lastJs)
    }
}
