/*
 * Robolectric tests of HomeActivity, driven the way its web pages drive it. bridge posts JSON
 * through the "app" interface, scanned feeds scan results in through onActivityResult, and
 * awaitStarted polls started Intents while worker threads finish. openHome opens the organisation
 * page and has it call openHomePage, so the tab names and URLs are stored, then opens HomeActivity
 * from the Intent that page started. Each activity opened through open is torn down after the
 * test.
 */
package com.meltatec.NSSA

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import api.ApiClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.meltatec.NSSA.activity.DownTimeActvity
import com.meltatec.NSSA.broadcast.NetBroadcastReceiver
import com.meltatec.NSSA.activity.HomeActivity
import com.meltatec.NSSA.activity.QRLoginActivity
import com.meltatec.NSSA.activity.SelectOrganizationActivity
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.utlis.FragmentAdapter
import com.meltatec.NSSA.utlis.LocaleUtils
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.zxing.CaptureActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.Locale

/** What a page does: app.postMessage(json) on the bridge its web view registers as "app". */
internal fun bridge(web: WebView, func: String, vararg params: Pair<String, Any?>) {
    // Fetched by name and called through reflection, the way page JavaScript reaches it, so the
    // test exercises whatever object the web view registered.
    val app = shadowOf(web).getJavascriptInterface("app")
    app.javaClass.getMethod("postMessage", String::class.java)
        .invoke(app, Gson().toJson(mapOf("func" to func, "callback" to "", "params" to params.toMap())))
    ShadowLooper.idleMainLooper()
}

/** CaptureActivity's answer to the scan request (request code 1). */
internal fun Activity.scanned(text: String) {
    // onActivityResult is protected, so it is found on Activity and made accessible; invoke still
    // dispatches to this activity's override.
    Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
        .apply { isAccessible = true }.invoke(this, 1, Activity.RESULT_OK, Intent().putExtra("result", text))
    ShadowLooper.idleMainLooper()
}

/** Drains the started activities until one of [cls] (waiting up to 5 s for worker threads), or null. */
internal fun AppTestBase.awaitStarted(cls: Class<*>): Intent? {
    repeat(100) {
        idle()
        // Consumes queued Intents up to the first match, so non-matching ones are discarded and a
        // later nextStarted() will not see them.
        generateSequence { nextStarted() }.firstOrNull { it.component?.className == cls.name }?.let { return it }
        Thread.sleep(50)
    }
    return null
}

/** Logs in on the stand-in as the login screen does, keeping the token where the app reads it. */
internal fun storeLoginToken() = SpHelper.putString(PrefKeys.accessTokenKey, ApiClient.getInstance().apiService.getToken("zh_CN",
    hashMapOf("grant_type" to "password", "username" to AppTestBase.PHONE, "password" to AppTestBase.PASSWORD)).blockingFirst().access_token)

class HomeActivityTest : AppTestBase() {
    private val site = "https://h5.example.com"
    private val opened = ArrayList<ActivityController<out Activity>>()

    @After
    fun close() {
        // Reverse order tears down later screens, such as a sub page, before the ones beneath
        // them. runCatching keeps one failing teardown from skipping the rest or hiding the test's
        // own failure.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // loadWithToken is static on ApiClient; resetting it keeps one test's value out of the
        // next.
        ApiClient.loadWithToken = 0
    }

    // setClass fills in the caller's Intent, so the Intent returned by awaitStarted can be opened
    // directly. setup() runs create, start and resume, and idle() runs what they posted.
    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).also { opened += it }.setup().get().also { idle() }

    /** The organisation page's openHomePage, then HomeActivity from the Intent it started (tabs' prefs stored by the page). */
    private fun openHome(from: Class<out Activity> = SelectOrganizationActivity::class.java, lang: String = ""): HomeActivity {
        val page = open(from, Intent().putExtra("webUrl", ApiClient.defaultUrl))
        // The tests rely on the home tab at index 2 loading homeURL, and on orgId=org7 matching
        // the ticket that the scan test adds.
        bridge(page.findViewById(R.id.webView), "openHomePage", "homeName" to "首页", "messageName" to "消息", "myName" to "我的",
            "homeURL" to "$site/#/home?orgId=org7", "messageURL" to "$site/#/msg", "myURL" to "$site/#/my", "lang" to lang)
        return open(HomeActivity::class.java, awaitStarted(HomeActivity::class.java)!!)
    }

    // Empties the queue of started Intents, so the next nextStarted() shows only what the test's
    // own action started.
    private fun drain() { while (nextStarted() != null) Unit }

    // requireView throws if the fragment at index i has no view yet, so only tabs whose pages were
    // created can be read.
    private fun HomeActivity.tab(i: Int): WebView =
        (findViewById<ViewPager>(R.id.viewPager).adapter as FragmentAdapter).getItem(i).requireView().findViewById(R.id.webView)

    @Test
    fun tabsShowThePagesAndTitlesTheOrganisationPageStoredAndFollowBarAndSwipes() {
        val home = openHome()
        val bar = home.findViewById<BottomNavigationView>(R.id.bottomNaView)
        val pager = home.findViewById<ViewPager>(R.id.viewPager)
        // Bar order is message, news, home, mine; the news title comes from resources rather than
        // from the page.
        assertEquals(listOf("消息", home.getString(R.string.news), "首页", "我的"), (0..3).map { bar.menu.getItem(it).title.toString() })
        assertEquals(2 to "$site/#/home?orgId=org7", pager.currentItem to shadowOf(home.tab(2)).lastLoadedUrl)
        home.findViewById<View>(R.id.item_message).performClick()
        idle()
        assertEquals(0 to "$site/#/msg", pager.currentItem to shadowOf(home.tab(0)).lastLoadedUrl)
        // Setting currentItem acts as a swipe; the bar must then check item 3.
        pager.currentItem = 3
        idle()
        assertTrue(bar.menu.getItem(3).isChecked)
        assertEquals("$site/#/my", shadowOf(home.tab(3)).lastLoadedUrl)
    }

    @Test
    fun scanFromATabRoutesLoginCodeAppUrlAndTicket() {
        storeLoginToken()
        // Granted up front so that the QRCode call starts CaptureActivity for a result at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val home = openHome()
        bridge(home.tab(2), "QRCode", "k1" to "v1")
        assertEquals(CaptureActivity::class.java.name, shadowOf(home).nextStartedActivityForResult.intent.component!!.className)
        // A fastLogin URL on the server routes to QRLoginActivity, carrying the whole scanned text
        // under qrCodeResultKey.
        home.scanned("${server.url()}/usercenter/fastLogin?uuid=u1&loginType=scan")
        assertTrue(awaitStarted(QRLoginActivity::class.java)!!.getStringExtra(PrefKeys.qrCodeResultKey)!!.endsWith("loginType=scan"))
        // A URL under webBaseUrl opens WebViewActivity with the QRCode params appended: "/#/sign"
        // becomes "/#/sign?k1=v1".
        home.scanned(ApiClient.webBaseUrl + "/#/sign")
        assertEquals(ApiClient.webBaseUrl + "/#/sign?k1=v1", awaitStarted(WebViewActivity::class.java)!!.getStringExtra("webUrl"))
        server.addTicket("org7", "T9", "seat5", null)
        home.scanned("T9")
        // The first scan of T9 calls the home tab's ticketMachineFun with "mpmsell#200#seat5";
        // scanning it again must show an alert, in Chinese or English.
        assertEquals("ticketMachineFun(\"mpmsell#200#seat5\")", shadowOf(home.tab(2)).lastEvaluatedJavascript)
        home.scanned("T9")
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString() in listOf("票据已使用", "Ticket already used"))
    }

    @Test
    fun maintenanceOpensDownTimeWithItsTimesFromHome() {
        // Turns maintenance on for "prod" with a start and end time and day; the finally block
        // turns it off so later tests find normal service.
        server.setMaintenance("prod", true, "22:00", "2030-01-01", "06:00", "2030-01-02")
        try {
            val times = listOf("22:00", "2030-01-01", "06:00", "2030-01-02")
            val keys = listOf("times", "date", "entimes", "endate")
            ApiClient.envName = "prod" // as StartActivity sets it
            open(HomeActivity::class.java, Intent())
            val down = awaitStarted(DownTimeActvity::class.java)!!
            // Each extra carries the value at the same position: times and date hold the start,
            // entimes and endate the end.
            assertEquals(times, keys.map { down.getStringExtra(it) })
        } finally {
            server.setMaintenance("prod", false, "", "", "", "")
        }
    }

    @Test
    fun networkChangeTellsEveryTabPage() {
        val home = openHome()
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // Android hands a receiver the Context that registered it (Robolectric hands the ContextImpl): deliver as Android does
        fun changed() = shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) }
            .map { it.broadcastReceiver }.filterIsInstance<NetBroadcastReceiver>().single()
            .onReceive(home, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // With no active network, each of the four tab pages must get listenInternet("0");
        // restoring the saved network must give "1".
        cm.setActiveNetworkInfo(null)
        changed()
        assertEquals(List(4) { "listenInternet(\"0\")" }, (0..3).map { shadowOf(home.tab(it)).lastEvaluatedJavascript })
        cm.setActiveNetworkInfo(online)
        changed()
        assertEquals(List(4) { "listenInternet(\"1\")" }, (0..3).map { shadowOf(home.tab(it)).lastEvaluatedJavascript })
    }

    @Test
    fun languageAskedByAPageIsSavedAppliedAndHomeRestarts() {
        val home = openHome(WebViewActivity::class.java, "en")
        // English is saved as language 1, applied to the resources' locale, stored as "english"
        // under morelang, and sets languageMode to 0; HomeActivity then restarts as a fresh task.
        assertEquals(1, LocaleUtils.getSavedLanguage(app))
        assertEquals(Locale.ENGLISH, home.resources.configuration.locale)
        assertEquals("english" to 0, SpHelper.getString("morelang") to ApiClient.languageMode)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, awaitStarted(HomeActivity::class.java)!!.flags)
    }

    @Test
    fun badgeOnTheMessageTab() {
        val home = openHome()
        val badge = home.findViewById<TextView>(R.id.tv_msg_count)
        // Counts above 99 show as "99+" and make the badge visible; 0 hides it.
        bridge(home.tab(2), "setMsgBadgeNum", "num" to 120)
        assertEquals("99+" to View.VISIBLE, badge.text.toString() to badge.visibility)
        bridge(home.tab(2), "setMsgBadgeNum", "num" to 7)
        assertEquals("7", badge.text.toString())
        bridge(home.tab(2), "setMsgBadgeNum", "num" to 0)
        assertEquals(View.GONE, badge.visibility)
    }

    @Test
    fun subPageRefreshesTheTabRunsJsInMessageAndPassesDataBackOnReturn() {
        val home = openHome()
        val ctl = opened.last().pause()
        val sub = open(WebViewActivity::class.java, Intent().putExtra("webUrl", "$site/#/detail"))
        // passPramToLastView runs callLastViewJS in the message tab (index 0) and asks the home
        // tab to refresh.
        bridge(sub.findViewById(R.id.webView), "passPramToLastView", "callLastViewJS" to "reloadList()")
        assertEquals("reloadList()", shadowOf(home.tab(0)).lastEvaluatedJavascript)
        assertEquals("javascript:homePageNeedRefresh()", shadowOf(home.tab(2)).lastEvaluatedJavascript)
        // On resume, home calls passPramToLastView() in the message tab and resets
        // callLastViewFlag to 0.
        ctl.resume()
        assertEquals("passPramToLastView()" to 0, shadowOf(home.tab(0)).lastEvaluatedJavascript to ApiClient.callLastViewFlag)
        home.findViewById<ViewPager>(R.id.viewPager).currentItem = 3
        idle()
        // consultation from tab 3 records an identifier that holds quotes. The next
        // passPramToLastView refreshes tab 3 with that identifier inside a double-quoted string,
        // its single quotes left as they are.
        bridge(home.tab(3), "consultation", "refreshIdentifier" to "s');x('", "navBarHidden" to 1, "url" to "$site/#/c")
        bridge(sub.findViewById(R.id.webView), "passPramToLastView", "callLastViewJS" to "f()")
        assertEquals("javascript:homePageNeedRefresh(\"s');x('\")", shadowOf(home.tab(3)).lastEvaluatedJavascript)
    }

    @Test
    fun pageOpensAnInstalledThirdPartyAppOnly() {
        val home = openHome().also { drain() }
        // Installed together with its ApplicationInfo, so the package manager reports
        // com.other.app as present.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.other.app"; applicationInfo = ApplicationInfo().also { it.packageName = packageName } })
        bridge(home.tab(2), "openThirdPartyApp", "packageName" to "com.other.app", "url" to "other://open?x=1")
        // Installed: an Intent carrying the url as its data is started; for a package that is not
        // installed, nothing is started.
        assertEquals("other://open?x=1", nextStarted()!!.dataString)
        bridge(home.tab(2), "openThirdPartyApp", "packageName" to "com.none", "url" to "none://x")
        assertNull(nextStarted())
    }

    @Test
    fun longPressOnAnImageSavesItToTheGallery() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val web = openHome().tab(2)
        // A data: URL image, so the save reads its bytes from the URL itself; the file written
        // must hold exactly its payload.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,aGVsbG8="))
        assertTrue(shadowOf(web).onLongClickListener.onLongClick(web)) // the engine's long press (Robolectric's WebView has none)
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val dir = File(Environment.getExternalStorageDirectory(), "新联会积分制")
        // The write happens off the main thread, so the test waits up to about 5 s for a file to
        // appear.
        repeat(100) { if (dir.listFiles().isNullOrEmpty()) Thread.sleep(50) }
        assertEquals("hello", dir.listFiles()!!.single().readText())
    }

    @Test
    fun backSendsTheAppToTheBackground() {
        val home = openHome().also { drain() }
        // Back is consumed and, instead of finishing, starts the launcher's home screen.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        val intent = nextStarted()!!
        assertEquals(Intent.ACTION_MAIN to true, intent.action to intent.hasCategory(Intent.CATEGORY_HOME))
    }
}
