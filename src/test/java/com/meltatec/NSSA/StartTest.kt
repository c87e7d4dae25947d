package com.meltatec.NSSA

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import api.ApiClient
import com.meltatec.NSSA.activity.DownTimeActvity
import com.meltatec.NSSA.activity.GuideActivity
import com.meltatec.NSSA.activity.HomeActivity
import com.meltatec.NSSA.activity.LoginActivity
import com.meltatec.NSSA.activity.NoLayoutActivity
import com.meltatec.NSSA.activity.OpenClickActivity
import com.meltatec.NSSA.activity.SelectOrganizationActivity
import com.meltatec.NSSA.activity.ShowAgreementActivity
import com.meltatec.NSSA.activity.StartActivity
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.activity.WebviewAgreementActivity
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The app's start (issue 6): consent, StartActivity's routing, guide, maintenance, push tap, agreement page. */
class StartTest : AppTestBase() {
    @After
    fun reset() {
        // Restores the server property, the 30-day access-token lifetime, maintenance off, and
        // ApiClient's static pendingUrl and maintenanceState, which would otherwise carry into the
        // next test.
        System.setProperty("nssa.server", server.url())
        server.accessTtlSeconds = 30L * 24 * 3600
        server.setMaintenance("prod", false, "", "", "", "")
        ApiClient.pendingUrl = ""
        ApiClient.maintenanceState = 0
    }

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Fails with the activity's name instead of a null when the expected start never comes.
     */
    private fun opened(cls: Class<*>) = awaitStarted(cls) ?: throw AssertionError("${cls.simpleName} not opened")
    private val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)!!

    /** Logs in on the stand-in and keeps the session as LoginActivity does. */
    private fun session(user: String = "local:$PHONE:86") = ApiClient.getInstance().apiService.getToken("zh_CN",
        hashMapOf("grant_type" to "password", "username" to user, "password" to PASSWORD)).blockingFirst().also {
        // blockingFirst makes the login synchronous, so every preference below is written before
        // the test launches anything. webUrl is built from the new access token.
        SpHelper.putBoolean(PrefKeys.startIsFirstKey, false)
        SpHelper.putBoolean(PrefKeys.isLoginKey, true)
        SpHelper.putString(PrefKeys.loginTypeKey, it.login_type)
        SpHelper.putString(PrefKeys.userNameKey, it.login_name)
        SpHelper.putString(PrefKeys.userPasswordKey, PASSWORD)
        SpHelper.putString(PrefKeys.userIdKey, it.user_id)
        SpHelper.putString(PrefKeys.accessTokenKey, it.access_token)
        SpHelper.putString(PrefKeys.refreshTokenKey, it.refresh_token)
        SpHelper.putString(PrefKeys.webUrlKey, ApiClient.loginWebUrl + "?access_token=" + it.access_token)
    }

    @Test
    fun consentLinksOpenTheirPagesDisagreeAsksAgainAgreeStarts() {
        RuntimeEnvironment.setQualifiers("fr") // a system language that is neither Chinese nor English
        SpHelper.putString("morelang", "system")
        launch<ShowAgreementActivity>()
        val consent = ShadowDialog.getLatestDialog() as AlertDialog
        val text = consent.message.text as Spanned
        // Every clickable span in the consent text must cover a title that starts with 《 and ends
        // with 》.
        text.getSpans(0, text.length, ClickableSpan::class.java).map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
            .forEach { assertTrue(it, it.startsWith("《") && it.endsWith("》")) }
        // Each span click starts one page, and both must be WebviewAgreementActivity. Their
        // Chinese titles and URLs with lang=zh_CN hold even though the system language is fr and
        // morelang is "system".
        val pages = text.getSpans(0, text.length, ClickableSpan::class.java).map { it.onClick(consent.message); nextStarted()!! }
        assertEquals(setOf(WebviewAgreementActivity::class.java.name), pages.map { it.component!!.className }.toSet())
        assertEquals(listOf("服务协议" to "agreement", "隐私政策" to "privacyPolicy").map { (t, p) -> t to "${ApiClient.webBaseUrl}/$p.html?source=NSSAMobile&hideHeader=1&lang=zh_CN" },
            pages.map { it.getStringExtra("title") to it.getStringExtra("webUrl") })
        // Disagree shows a second dialog whose positive button brings the same consent text back;
        // agreeing there starts StartActivity. agreeAgreementKey, read with default true, must
        // then be false.
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.dialog_notAgree), second.message.text.toString())
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(text.toString(), again.message.text.toString())
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertFalse(SpHelper.getBoolean(PrefKeys.agreeAgreementKey, true))
        assertEquals(StartActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun agreementPageShowsItsUrlTitleAndColoursAndBackCloses() {
        val url = ApiClient.webBaseUrl + "/agreement.html"
        // titleRGB with spaces and bgRGB without both parse: the title turns white and view32 gets
        // rgb(10, 20, 30).
        val a = launch<WebviewAgreementActivity>(Intent(app, WebviewAgreementActivity::class.java).putExtra("show", true)
            .putExtra("title", "服务协议").putExtra("webUrl", url).putExtra("titleRGB", "255, 255, 255").putExtra("bgRGB", "10,20,30"))
        val title = a.findViewById<TextView>(R.id.tv_title2)
        assertEquals(url, shadowOf(a.findViewById<WebView>(R.id.webView2)).lastLoadedUrl)
        assertEquals("服务协议" to Color.WHITE, title.text.toString() to title.currentTextColor)
        assertEquals(Color.rgb(10, 20, 30), (a.findViewById<View>(R.id.view32).background as ColorDrawable).color)
        assertTrue(a.findViewById<View>(R.id.view32).isShown)
        a.tap(R.id.iv_back2)
        assertTrue(a.isFinishing)
    }

    @Test
    fun startOpensLoginOrTheScreenOfAValidSessionsLoginType() {
        // With no session the start opens login. After that, routing depends on the session. A
        // plain session goes to SelectOrganizationActivity with the stored webUrl. A cached value
        // containing an orgId goes to HomeActivity. An enterprise login goes to MainActivity.
        SpHelper.putBoolean(PrefKeys.startIsFirstKey, false)
        launch<StartActivity>()
        opened(LoginActivity::class.java)
        session()
        launch<StartActivity>()
        assertEquals(SpHelper.getString(PrefKeys.webUrlKey), opened(SelectOrganizationActivity::class.java).getStringExtra("webUrl"))
        SpHelper.putString(PrefKeys.saveUrlCacheValueKey, "{\"orgId\":\"8\"}")
        launch<StartActivity>()
        opened(HomeActivity::class.java)
        SpHelper.putString(PrefKeys.saveUrlCacheValueKey, "")
        session("enterprise:nssa:admin")
        launch<StartActivity>()
        opened(MainActivity::class.java)
    }

    @Test
    fun tokenNearExpiryIsRefreshedAnInvalidOneLogsInByPasswordElseLogin() {
        // The first session gets a 3-day token, which the start must replace with a new one.
        // Tokens issued afterwards last 30 days.
        server.accessTtlSeconds = 3L * 24 * 3600
        val old = session()
        server.accessTtlSeconds = 30L * 24 * 3600
        launch<StartActivity>()
        val token = SpHelper.getString(PrefKeys.accessTokenKey)
        assertNotEquals(old.access_token, token)
        // The refreshed pair must appear in the organisation URL as access_token followed by
        // refresh_token.
        assertTrue(opened(SelectOrganizationActivity::class.java).getStringExtra("webUrl")!!
            .startsWith("${ApiClient.defaultUrl}?access_token=$token&refresh_token=${SpHelper.getString(PrefKeys.refreshTokenKey)}"))
        // With both tokens invalid, the stored password logs in again and new tokens are saved.
        // Once the password no longer matches, the start falls back to LoginActivity.
        SpHelper.putString(PrefKeys.accessTokenKey, "gone")
        SpHelper.putString(PrefKeys.refreshTokenKey, "gone")
        launch<StartActivity>()
        opened(SelectOrganizationActivity::class.java)
        assertNotEquals("gone", SpHelper.getString(PrefKeys.refreshTokenKey))
        SpHelper.putString(PrefKeys.accessTokenKey, "gone")
        SpHelper.putString(PrefKeys.refreshTokenKey, "gone")
        SpHelper.putString(PrefKeys.userPasswordKey, "Changed99")
        launch<StartActivity>()
        opened(LoginActivity::class.java)
    }

    @Test
    fun noNetworkShowsTheRetryPanelWhoseButtonTriesAgain() {
        session()
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The current network is kept so it can be restored, and the server's port is noted so it
        // restarts on the same URL.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        cm.setActiveNetworkInfo(null)
        val port = Uri.parse(server.url()).port
        server.stop()
        val a = launch<StartActivity>()
        assertTrue(a.findViewById<View>(R.id.ll_not_network).isShown)
        // Restarting the server alone is not enough: retry still shows the panel until network
        // info is back, after which the start carries on to the organisation page.
        server.start(port)
        a.tap(R.id.stb_retry)
        assertTrue(a.findViewById<View>(R.id.ll_not_network).isShown)
        cm.setActiveNetworkInfo(network)
        a.tap(R.id.stb_retry)
        assertFalse(a.findViewById<View>(R.id.ll_not_network).isShown)
        opened(SelectOrganizationActivity::class.java)
    }

    @Test
    fun deepLinkAndClick2urlFromTheLauncherAreKeptForTheHomePage() {
        // With agreeAgreementKey false (the value stored after consent), ShowAgreementActivity
        // goes straight on to StartActivity without a dialog.
        SpHelper.putBoolean(PrefKeys.agreeAgreementKey, false)
        val token = session().access_token
        // A deep link's query becomes pendingUrl on webHomeUrl with access_token and token added.
        // A click2url extra keeps its own URL, with access_token and user_id appended after '&'.
        launch<ShowAgreementActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("nssajfz://app/openApp?page=news")))
        launch<StartActivity>(opened(StartActivity::class.java))
        assertTrue(ApiClient.pendingUrl, ApiClient.pendingUrl.startsWith("${ApiClient.webHomeUrl}/#?page=news&access_token=$token&token=$token"))
        val link = ApiClient.webHomeUrl + "/#/notice?id=3"
        launch<ShowAgreementActivity>(Intent(app, ShowAgreementActivity::class.java).putExtra("click2url", link))
        launch<StartActivity>(opened(StartActivity::class.java))
        assertTrue(ApiClient.pendingUrl, ApiClient.pendingUrl.startsWith("$link&access_token=$token&user_id="))
    }

    @Test
    fun firstStartShowsTheFourGuidePagesWhoseButtonsLeadOn() {
        // A first start opens the guide, which has four pages. Skip must mark start as no longer
        // first and open login.
        launch<StartActivity>()
        val guide = launch<GuideActivity>(opened(GuideActivity::class.java))
        val pages = guide.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(4, pages.adapter!!.count)
        guide.findViewById<View>(R.id.stb_skip1).performClick()
        assertFalse(SpHelper.getBoolean(PrefKeys.startIsFirstKey, true))
        opened(LoginActivity::class.java)
        // With isLogin set, the button on the last page (index 3) opens MainActivity instead. idle
        // lets the pager lay out that page before stb_now is looked up.
        SpHelper.putBoolean(PrefKeys.isLoginKey, true)
        val again = launch<GuideActivity>()
        again.findViewById<ViewPager>(R.id.viewPager).currentItem = 3
        idle()
        again.findViewById<ViewPager>(R.id.viewPager).findViewById<View>(R.id.stb_now).performClick()
        opened(MainActivity::class.java)
    }

    @Test
    fun maintenanceOpensDownTimeWithItsTimesWhoseOkLogsOut() {
        session()
        // Maintenance is switched on with times in two languages. The screen must show the English
        // pair, and OK logs out by clearing isLogin and webUrl before opening login.
        server.setMaintenance("prod", true, "02:00-04:00", "12月20日", "2-4 am", "Dec 20")
        launch<StartActivity>()
        val down = launch<DownTimeActvity>(opened(DownTimeActvity::class.java))
        val shown = texts(down.window.decorView).joinToString("|")
        assertTrue(shown, "2-4 am" in shown && "Dec 20" in shown)
        down.tap(R.id.okBtn)
        assertFalse(SpHelper.getBoolean(PrefKeys.isLoginKey, true))
        assertEquals("", SpHelper.getString(PrefKeys.webUrlKey))
        opened(LoginActivity::class.java)
    }

    @Test
    fun pushTapOpensItsUrlOrBringsTheAppForward() {
        SpHelper.putString(PrefKeys.accessTokenKey, "tok")
        // The notification payload is a JSON string in JMessageExtra; its n_extras holds the URL
        // to open, or is empty.
        fun tap(extras: String) = launch<OpenClickActivity>(Intent(app, OpenClickActivity::class.java)
            .putExtra("JMessageExtra", JSONObject().put("msg_id", "1").put("n_title", "t").put("n_extras", extras).toString()))
        // A URL starts HomeActivity and a WebViewActivity on that URL with access_token and
        // user_id appended. An empty one only starts HomeActivity.
        tap("https://h5.example.com/notice?id=7")
        val opened = generateSequence { nextStarted() }.toList()
        assertEquals(setOf(HomeActivity::class.java.name, WebViewActivity::class.java.name), opened.map { it.component!!.className }.toSet())
        assertTrue(opened.last { it.component!!.className == WebViewActivity::class.java.name }.getStringExtra("webUrl")!!.startsWith("https://h5.example.com/notice?id=7&access_token=tok&user_id="))
        tap("")
        assertEquals(HomeActivity::class.java.name, nextStarted()!!.component!!.className)
        // NoLayoutActivity finishes as soon as it is launched.
        assertTrue(launch<NoLayoutActivity>().isFinishing)
        // Fakes one running task with the given base activity and OpenClickActivity on top. When
        // the base is HomeActivity, a tap starts NoLayoutActivity; when it is OpenClickActivity,
        // the tap starts HomeActivity.
        fun running(base: Class<*>) = shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo()
            .apply { baseActivity = ComponentName(app, base); topActivity = ComponentName(app, OpenClickActivity::class.java) }))
        running(OpenClickActivity::class.java)
        tap("")
        assertEquals(HomeActivity::class.java.name, nextStarted()!!.component!!.className)
        running(HomeActivity::class.java)
        tap("")
        assertEquals(NoLayoutActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
