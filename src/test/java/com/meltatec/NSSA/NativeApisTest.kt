/*
 * Drives the web screen's bridge one native function at a time. Each test opens the page with
 * openWeb, calls page with a function name, its arguments and an optional callback name, then
 * checks the result. The checks cover the script sent back in lastJs, the stored preferences, the
 * WebView shadow, the views or the intents started. Token functions run against a local account
 * set up by localAccount, so renewal by stored password is exercised. Values kept on ApiClient
 * (pageState, the language fields and packageName) are reset by the tests that set them, since
 * they are read without an instance and would otherwise carry into later tests.
 */
package com.meltatec.NSSA

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import api.ApiClient
import com.meltatec.NSSA.activity.ChangePasswordActivity
import com.meltatec.NSSA.activity.HomeActivity
import com.meltatec.NSSA.activity.LoginActivity
import com.meltatec.NSSA.activity.SelectOrganizationActivity
import com.meltatec.NSSA.activity.ValidatePasswordActivity
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.model.WebModel
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import dialog.PermissionTipsDialogFragment
import event.ThirdSelectEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.TimeZone

class NativeApisTest : AppTestBase() {
    private val url = "https://h5.example.com/page"
    /**
     * Drains every pending started intent: generateSequence stops at the first null from
     * nextStarted, so a later check sees only intents started after this call.
     */
    private fun started() = generateSequence { nextStarted() }.toList()
    private fun open() = openWeb("webUrl" to url).get()
    private fun token() = SpHelper.getString(PrefKeys.accessTokenKey)
    /**
     * Sets up a local account with the given password and a refresh token of "stale", so renewal
     * in these tests depends on the stored password: with a wrong one the renewal ends in logout.
     */
    private fun localAccount(password: String) {
        SpHelper.putString(PrefKeys.loginTypeKey, "local")
        SpHelper.putString(PrefKeys.userNameKey, PHONE)
        SpHelper.putString(PrefKeys.userPasswordKey, password)
        SpHelper.putString(PrefKeys.refreshTokenKey, "stale")
    }

    @Test
    fun checkTokenAnswersNewTokenAfterReloginOnInvalidToken() {
        localAccount(PASSWORD)
        SpHelper.putString(PrefKeys.accessTokenKey, "bogus")
        val a = open()
        a.page("checkToken", callback = "tokenCb")
        // The bogus stored token must be replaced by logging in again. checkToken answers the new
        // token in double quotes, while getToken answers the same value in single quotes.
        assertNotEquals("bogus", token())
        assertEquals("tokenCb(\"${token()}\")", a.lastJs)
        a.page("getToken", callback = "cb")
        assertEquals("cb('${token()}')", a.lastJs)
    }

    @Test
    fun refreshTokenAnswersValidTokenOrReloginsOrLogsOut() {
        localAccount(PASSWORD)
        SpHelper.putString(PrefKeys.accessTokenKey, "good")
        // With expiry one minute ahead, refreshToken should answer the stored token unchanged.
        SpHelper.putLong(PrefKeys.expireTimeKey, System.currentTimeMillis() + 60000)
        val f = open()
        f.page("refreshToken", callback = "cb1")
        assertEquals("cb1(\"good\")", f.lastJs)
        // An expiry of 0 is always in the past, so this call must log in again and store both a
        // new token and a future expiry.
        SpHelper.putLong(PrefKeys.expireTimeKey, 0)
        val a = open()
        a.page("refreshToken", callback = "cb2")
        assertEquals("cb2(\"${token()}\")", a.lastJs)
        assertTrue(SpHelper.getLong(PrefKeys.expireTimeKey, 0) > System.currentTimeMillis())
        // Discards the intents started so far, so the check below sees only those from the failed
        // renewal.
        started()
        // With a wrong stored password the renewal cannot log in. The page is expected to open
        // LoginActivity and clear the stored user name.
        localAccount("wrong")
        SpHelper.putLong(PrefKeys.expireTimeKey, 0)
        open().page("refreshToken", callback = "cb3")
        assertTrue(started().any { it.component?.className == LoginActivity::class.java.name })
        assertEquals("", SpHelper.getString(PrefKeys.userNameKey))
    }

    @Test
    fun logoutAndWebLoginOpenLogin() {
        SpHelper.putBoolean(PrefKeys.isLoginKey, true)
        SpHelper.putString(PrefKeys.webUrlKey, url)
        // logout clears the login flag and the stored web URL, opens LoginActivity and leaves
        // ApiClient.pageState at "home".
        open().page("logout")
        assertFalse(SpHelper.getBoolean(PrefKeys.isLoginKey, true))
        assertEquals("", SpHelper.getString(PrefKeys.webUrlKey))
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertEquals("home", ApiClient.pageState)
        // webLogin stores the credentials under the keys "name" and "passw", with the name
        // prefixed by its login type, e.g. "local:" + PHONE.
        open().page("webLogin", "username" to PHONE, "password" to PASSWORD)
        assertEquals("local:$PHONE" to PASSWORD, SpHelper.getString("name") to SpHelper.getString("passw"))
        assertEquals(null, EventBus.getDefault().getStickyEvent(WebModel::class.java)) // else the new screen logs in a second time
        Robolectric.buildActivity(LoginActivity::class.java, nextStarted()!!).setup() // the new login screen logs in once
        // The list must hold a single entry: one login leads to exactly one
        // SelectOrganizationActivity.
        assertEquals(listOf(SelectOrganizationActivity::class.java.name), generateSequence { nextStarted() }.map { it.component!!.className }.toList())
        // pageState lives on ApiClient without an instance, so it is cleared to keep "home" out of
        // later tests.
        ApiClient.pageState = ""
    }

    @Test
    fun openHomePageStoresTabsAndOpensHome() {
        val a = open()
        // The home URL carries orgId in the query after the # fragment, so 42 is expected under
        // orgIdViewKey. lang "en" sets languageMode to 1 and languageCode to "en".
        a.page("openHomePage", "homeName" to "首页", "messageName" to "消息", "myName" to "我的",
            "homeURL" to "https://h/#/home?orgId=42", "messageURL" to "https://h/#/msg", "myURL" to "https://h/#/my", "lang" to "en")
        assertEquals("首页", SpHelper.getString(PrefKeys.homeTitleKey))
        assertEquals("https://h/#/msg", SpHelper.getString(PrefKeys.wapMessageKey))
        assertEquals("42", SpHelper.getString(PrefKeys.orgIdViewKey))
        assertEquals(1 to "en", ApiClient.languageMode to ApiClient.languageCode)
        // The web screen finishes itself and hands over to HomeActivity.
        assertTrue(a.isFinishing)
        assertEquals(HomeActivity::class.java.name, nextStarted()!!.component!!.className)
        // Language state on ApiClient is restored to its defaults for later tests.
        ApiClient.languageMode = 0
        ApiClient.languageCode = ""
        val b = open()
        // webviewClosed only finishes the screen.
        b.page("webviewClosed")
        assertTrue(b.isFinishing)
    }

    @Test
    fun storesAndReadsPageValues() {
        val a = open()
        a.page("handleMemory", "mode" to "set", "key" to "k1", "value" to "v1")
        // Mode is matched regardless of case: "set" stores the value and "GET" reads it back in
        // double quotes.
        a.page("handleMemory", "mode" to "GET", "key" to "k1", callback = "cb")
        assertEquals("cb(\"v1\")", a.lastJs)
        // A key never set answers the literal text null in single quotes.
        a.page("handleMemory", "mode" to "get", "key" to "none", callback = "cb")
        assertEquals("cb('null')", a.lastJs)
        SpHelper.putString(PrefKeys.accessTokenKey, "tok")
        a.page("handleMemory", "mode" to "get", "key" to PrefKeys.accessTokenKey, callback = "cb")
        // Page memory is separate from preferences: a token stored under accessTokenKey is not
        // visible through handleMemory.
        assertEquals("cb('null')", a.lastJs)
        // A value holding quotes and a parenthesis goes into page memory only. The preference
        // token stays "tok", and reading the key back returns the value intact inside double
        // quotes.
        a.page("handleMemory", "mode" to "set", "key" to PrefKeys.accessTokenKey, "value" to "x');y('")
        assertEquals("tok", SpHelper.getString(PrefKeys.accessTokenKey))
        a.page("handleMemory", "mode" to "get", "key" to PrefKeys.accessTokenKey, callback = "cb")
        assertEquals("cb(\"x');y('\")", a.lastJs)
        // saveCache and getCache round-trip a raw string, which comes back in single quotes.
        a.page("saveCache", "value" to "{a:1}")
        a.page("getCache", callback = "cb")
        assertEquals("cb('{a:1}')", a.lastJs)
        // setNewInfoUrl writes the URL straight to infoUrlKey.
        a.page("setNewInfoUrl", "url" to "$url/info")
        assertEquals("$url/info", SpHelper.getString(PrefKeys.infoUrlKey))
    }

    @Test
    fun cacheSizeAndCleaning() {
        val a = open()
        // A 4096-byte file gives the cache a size that cleaning must change.
        File(app.cacheDir, "big.bin").writeBytes(ByteArray(4096))
        a.page("getCacheSize", callback = "cb")
        // The whole answer script is kept, so the comparison after cleaning covers the size it
        // reports.
        val size = a.lastJs!!
        // cleanCaches answers "1", clears the WebView cache and deletes files under cacheDir.
        a.page("cleanCaches", callback = "cb")
        assertEquals("cb(\"1\")", a.lastJs)
        assertTrue(shadowOf(a.web).wasClearCacheCalled())
        assertFalse(File(app.cacheDir, "big.bin").exists())
        a.page("getCacheSize", callback = "cb")
        assertNotEquals(size, a.lastJs)
    }

    @Test
    fun pageRunsJsLoadsUrlAndGoesBack() {
        val a = open()
        // passPramToNowView runs the given code in the page by loading it as a javascript: URL.
        a.page("passPramToNowView", "callNowViewJS" to "show(1)")
        assertEquals("javascript:show(1)", shadowOf(a.web).lastLoadedUrl)
        a.page("changeWebURL", "url" to "$url/next")
        assertEquals("$url/next", shadowOf(a.web).lastLoadedUrl)
        // The shadow is told the WebView has history, so back is expected to call goBack once.
        shadowOf(a.web).setCanGoBack(true)
        a.page("back")
        assertEquals(1, shadowOf(a.web).goBackInvocations)
    }

    @Test
    fun consultationOpensNewPage() {
        val a = open()
        // A plain consultation passes url, needExitBtn and title to the next screen as the webUrl,
        // needExitBtn and title extras.
        a.page("consultation", "url" to "$url/c", "needExitBtn" to "1", "title" to "咨询")
        val plain = nextStarted()!!
        assertEquals(listOf("$url/c", "1", "咨询"), listOf("webUrl", "needExitBtn", "title").map { plain.getStringExtra(it) })
        // When colors are given, bgRGB is passed through unchanged.
        a.page("consultation", "url" to "$url/d", "titleRGB" to "0,0,0", "bgRGB" to "1,2,3")
        assertEquals("1,2,3", nextStarted()!!.getStringExtra("bgRGB"))
    }

    @Test
    fun chatPassesThePermissionGateOrIsRefused() {
        // A chat link with accessId, clientId and URL-encoded otherParams; this kind of link goes
        // through the microphone permission gate.
        val chat = "https://webchat.7moor.com/wapchat.html?accessId=A1&clientId=C1&otherParams=%7B%22nickName%22%3A%22Zhang%22%7D"
        val a = open()
        a.page("consultation", "url" to chat)
        // Before anything opens, the tips dialog is shown and RECORD_AUDIO is among the requested
        // permissions.
        assertTrue(a.supportFragmentManager.fragments.any { it is PermissionTipsDialogFragment })
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
        // With the rationale flag true, a denial must show the refusal toast, open no chat page
        // and dismiss the tips dialog.
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        // Denies every requested permission, answering with the same request code the activity
        // used.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // Runs posted work so the toast and the dialog dismissal take effect before the checks.
        idle()
        assertEquals("拒绝权限申请", ShadowToast.getTextOfLatestToast())
        assertTrue(started().none { it.component?.className == WebViewActivity::class.java.name })
        assertFalse(a.supportFragmentManager.fragments.any { it is PermissionTipsDialogFragment })
        // Once the permissions are granted, the same link opens WebViewActivity directly, with a
        // URL that keeps the accessId and the nickname.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        a.page("consultation", "url" to chat)
        val opened = started().single { it.component?.className == WebViewActivity::class.java.name }.getStringExtra("webUrl")!!
        assertTrue(opened, opened.startsWith("https://webchat.7moor.com/") && "accessId=A1" in opened && "Zhang" in opened)
        // A link with only accessId still opens the chat page while the permission is held.
        a.page("consultation", "url" to "https://webchat.7moor.com/wapchat.html?accessId=A2")
        assertTrue(started().any { it.component?.className == WebViewActivity::class.java.name })
    }

    @Test
    fun titleBarFuncs() {
        val a = open()
        val title = a.findViewById<TextView>(R.id.tv_title)
        a.page("setNavTitle", "title" to "考勤")
        assertEquals("考勤", title.text.toString())
        // navBarHidden 1 hides the title. webGuidanceShow "0" shows it again, while "1" hides the
        // back button.
        a.page("changeNavBarHidden", "navBarHidden" to 1)
        assertEquals(View.GONE, title.visibility)
        a.page("webGuidanceShow", "show" to "0")
        assertEquals(View.VISIBLE, title.visibility)
        a.page("webGuidanceShow", "show" to "1")
        assertEquals(View.GONE, a.findViewById<View>(R.id.iv_back).visibility)
        // The status bar takes rgb(200, 0, 0), and the test expects the title text to turn white
        // with it.
        a.page("setStatusBarColor", "rValue" to 200, "gValue" to 0, "bValue" to 0)
        assertEquals(android.graphics.Color.rgb(200, 0, 0), a.window.statusBarColor)
        assertEquals(android.graphics.Color.WHITE, title.currentTextColor)
        // requestFail shows the no-network layout.
        a.page("requestFail")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_not_network).visibility)
        a.page("loadingH5Show")
        // After loadingH5Show, the loading dialog is the latest dialog, and loadingH5Hide must
        // dismiss that same instance.
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        a.page("loadingH5Hide")
        assertFalse(loading.isShowing)
    }

    @Test
    fun assetPagesOpenInBrowser() {
        // The "morelang" preference set to english makes each asset page use its _EN file.
        SpHelper.putString("morelang", "english")
        val a = open()
        a.page("noNetwork")
        a.page("openNativeH5View", "type" to "type_a")
        a.page("openNativeH5View", "type" to "type_b")
        val pages = started().map { it.getStringExtra("webUrl") }.toSet()
        assertEquals(setOf("NoNetwork_EN", "ServiceAgreement_EN", "PrivacyPolicy_EN").map { "file:///android_asset/$it.html" }.toSet(), pages)
    }

    @Test
    fun answersAppAndDeviceInfo() {
        val a = open()
        // Expected answer for each function, already quoted. openH5Vc answers with an empty call,
        // cb(), and an unknown name answers "no_func".
        val answers = mapOf(
            "getFontSize" to "\"${app.resources.displayMetrics.scaledDensity}\"", "getAppCode" to "\"AND_MPM_NSSA\"",
            "getVersion" to "\"${app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""}\"",
            "getTimeZone" to "\"${TimeZone.getDefault().id}\"", "listenInternet" to "\"1\"", "getNotificationOpenState" to "\"1\"",
            "messageShellPop" to "\"false\"", "openH5Vc" to "", "getWiFi" to "\"1\"", "noSuchFunc" to "\"no_func\"")
        answers.forEach { (func, value) ->
            a.page(func, callback = "cb")
            assertEquals(func, "cb($value)", a.lastJs)
        }
        // After these calls, the last callback name is kept under callbackKey.
        assertEquals("cb", SpHelper.getString(PrefKeys.callbackKey))
        // The answer depends on the device locale, so only its opening is checked.
        a.page("getLanguage", callback = "cb")
        assertTrue(a.lastJs!!.startsWith("cb(\""))
        // A SIM country ISO of "hk" must map to the Chinese region name below.
        shadowOf(a.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimCountryIso("hk")
        a.page("getSIMCountryCode", callback = "cb")
        assertEquals("cb(\"中国香港\")", a.lastJs)
    }

    @Test
    fun opensSettingsStoreAndOtherScreens() {
        val a = open()
        val opened = ArrayList<ThirdSelectEvent>()
        // The listener is registered only around openThirdPartyApp, so it catches just that event.
        val listener = object { @Subscribe fun on(e: ThirdSelectEvent) { opened.add(e) } }
        EventBus.getDefault().register(listener)
        a.page("openThirdPartyApp", "packageName" to "com.other", "url" to "other://x")
        EventBus.getDefault().unregister(listener)
        // The event carries the URL, and ApiClient.packageName keeps the package; packageName is
        // then cleared for later tests.
        assertEquals("other://x" to "com.other", opened.single().url to ApiClient.packageName)
        ApiClient.packageName = ""
        // goToWifi, goToSetting and openApp each start a settings or market intent, and openApp
        // points at this app's own market page.
        a.page("goToWifi")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted()!!.action)
        a.page("goToSetting")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted()!!.action)
        a.page("openApp")
        assertEquals("market://details?id=${app.packageName}", nextStarted()!!.dataString)
        // The map app is not installed on the test device, so openGaodMap only shows a toast.
        a.page("openGaodMap")
        assertEquals("您尚未安装高德地图", ShadowToast.getTextOfLatestToast())
        // openMessage is expected to answer with a toast saying the notification permission is on.
        a.page("openMessage")
        assertEquals("消息通知权限已开启", ShadowToast.getTextOfLatestToast())
        // openNavController maps controller class names to activities, and the password change
        // screen gets the stored user name as its phone extra.
        a.page("openNavController", "className" to "NSSACheckPasswordViewController")
        assertEquals(ValidatePasswordActivity::class.java.name, nextStarted()!!.component!!.className)
        SpHelper.putString(PrefKeys.userNameKey, PHONE)
        a.page("openNavController", "className" to "NSSAFixPasswordViewController")
        val fix = nextStarted()!!
        assertEquals(ChangePasswordActivity::class.java.name to PHONE, fix.component!!.className to fix.getStringExtra("phone"))
    }
}
