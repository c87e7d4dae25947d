package com.meltatec.NSSA

import android.content.Intent
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import api.ApiClient
import com.meltatec.NSSA.activity.LoginActivity
import com.meltatec.NSSA.activity.QRLoginActivity
import com.meltatec.NSSA.activity.SelectOrganizationActivity
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The organisation page as Start and Login open it: SelectOrganizationActivity with the page URL in "webUrl". */
class SelectOrganizationTest : AppTestBase() {
    /**
     * The default URL carries a second '?' before lang. The first test expects the activity to
     * load it with that '?' turned into '&', so every test that uses the default depends on this
     * rewriting.
     */
    private fun open(url: String = ApiClient.defaultUrl + "?access_token=t?lang=zh") =
        launch<SelectOrganizationActivity>(Intent(app, SelectOrganizationActivity::class.java).putExtra("webUrl", url))

    /**
     * Lets each test reach the activity's WebView without repeating the lookup; shadowOf on it
     * exposes the loaded URL and the back and reload counts.
     */
    private val SelectOrganizationActivity.web: WebView get() = findViewById(R.id.webView)

    @Test
    fun loadsThePageAndBackGoesBackInThePageThenToLogin() {
        val a = open()
        assertEquals(ApiClient.defaultUrl + "?access_token=t&lang=zh", shadowOf(a.web).lastLoadedUrl)
        // While the page has history, the back icon must step back inside the page: exactly one
        // goBack is recorded and nothing is started.
        shadowOf(a.web).setCanGoBack(true)
        a.findViewById<View>(R.id.iv_back).performClick()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        // Once the page has no history, the same tap starts LoginActivity, and the hardware back
        // key starts it again.
        shadowOf(a.web).setCanGoBack(false)
        a.findViewById<View>(R.id.iv_back).performClick()
        assertNotNull(awaitStarted(LoginActivity::class.java))
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun noNetworkShowsTheRetryPanel() {
        val a = open()
        // Clearing the active network before onPageStarted makes the client's connectivity check
        // fail, which is what reveals ll_not_network.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        shadowOf(a.web).webViewClient.onPageStarted(a.web, ApiClient.defaultUrl, null)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_not_network).visibility)
        // Retry must reload the WebView exactly once.
        a.findViewById<View>(R.id.stb_retry).performClick()
        assertEquals(1, shadowOf(a.web).reloadInvocations)
    }

    @Test
    fun scanResultRoutesLoginCodeJoinCodeUrlAndTicket() {
        storeLoginToken()
        SpHelper.putString(PrefKeys.orgIdViewKey, "org8")
        val a = open()
        // scanned() routes by content. A fastLogin URL on the server opens QRLoginActivity. Text
        // containing joinOrgInfo= is passed to the page's QRJoinOrg function. A join-page URL
        // opens WebViewActivity with '?' appended. A known ticket id is looked up and handed to
        // ticketMachineFun.
        a.scanned("${server.url()}/usercenter/fastLogin?uuid=u2&loginType=scan")
        assertNotNull(awaitStarted(QRLoginActivity::class.java))
        a.scanned("joinOrgInfo=42")
        assertEquals("QRJoinOrg(\"joinOrgInfo=42\")", shadowOf(a.web).lastEvaluatedJavascript)
        a.scanned(ApiClient.webBaseUrl + "/#/join")
        assertEquals(ApiClient.webBaseUrl + "/#/join?", awaitStarted(WebViewActivity::class.java)!!.getStringExtra("webUrl"))
        server.addTicket("org8", "T8", "seat8", null)
        a.scanned("T8")
        assertEquals("ticketMachineFun(\"mpmsell#200#seat8\")", shadowOf(a.web).lastEvaluatedJavascript)
        // An unknown ticket ends in an alert. Its message is accepted in either language, so the
        // check holds whichever locale the app uses.
        a.scanned("T404")
        ApiClient.loadWithToken = 0
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString() in listOf("票据不存在", "Ticket not found"))
    }
}
