/*
 * Drives the login activity under Robolectric against `server` and checks, for each action, what
 * the screen shows, what lands in SpHelper and which screen starts next. Every test builds its
 * screen through login(), which records the controller in screens. close() can then pause, stop
 * and destroy it, and reset ApiClient.pageState, a global the auto-login test sets. The helpers
 * tap, type, keyIn and submit fill and press views by id. Results are read from tv_error, from the
 * latest toast, or from the started intent through opened. Some tests pass that intent to launch
 * and carry on in the new screen.
 */
package com.meltatec.NSSA

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.text.Spanned
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.graphics.Rect
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.View
import android.widget.EditText
import android.widget.TextView
import api.ApiClient
import com.luozm.captcha.Captcha
import com.meltatec.NSSA.activity.LoginActivity
import com.meltatec.NSSA.activity.MobileNumberSelectionActivity
import com.meltatec.NSSA.activity.MoreLanguageActivity
import com.meltatec.NSSA.activity.QRLoginActivity
import com.meltatec.NSSA.activity.RegisterActivity
import com.meltatec.NSSA.activity.ResetPasswordActivity
import com.meltatec.NSSA.activity.SelectOrganizationActivity
import com.meltatec.NSSA.activity.VerificationCodeAndPasswordActivity
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.model.WebModel
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Login, registration and QR login (issue 7), each from the screen the app opens it from, on the backend stand-in. */
class LoginTest : AppTestBase() {
    /**
     * Holds each screen built by login() for teardown. JUnit creates a new instance per test, so
     * the list only ever holds this test's screens.
     */
    private val screens = ArrayList<ActivityController<LoginActivity>>()

    @After
    fun close() {
        // runCatching lets teardown go on when a screen has already finished or failed mid-test,
        // so one bad screen does not skip the others or the pageState reset.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        // The auto-login test leaves pageState at "login" on some paths. Clearing it means later
        // tests build screens that do not start a login of their own.
        ApiClient.pageState = ""
    }

    /** The login screen; closed after the test so that it leaves EventBus. */
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().also { screens.add(it) }.get()
    /**
     * performClick calls the click listener directly instead of simulating touch events.
     */
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * setText replaces the whole value in one change. keyIn is used where per-key input is what is
     * under test.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /** Typed key by key, as a keyboard sends it. */
    private fun Activity.keyIn(id: Int, text: String) = findViewById<EditText>(id).let { field ->
        field.setText("")
        // The field is cleared first so the keys are not appended to old text. The virtual
        // keyboard map turns each character into down and up KeyEvents. The text must only hold
        // characters that map can produce.
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).forEach { field.dispatchKeyEvent(it) }
    }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * idle() runs before the read so a toast posted as queued work is counted. The result is null
     * when no toast was shown.
     */
    private fun toast(): String? { idle(); return ShadowToast.getTextOfLatestToast()?.toString() }
    /**
     * Turns a null from awaitStarted into a failed assertion naming the expected screen, so
     * callers can chain getStringExtra on the result.
     */
    private fun opened(cls: Class<*>) = awaitStarted(cls) ?: throw AssertionError("${cls.simpleName} not opened")
    /**
     * The company code is typed only when it is non-null. Passing "" types an empty code, which is
     * not the same as leaving the field as it was.
     */
    private fun LoginActivity.submit(user: String, password: String = PASSWORD, company: String? = null) {
        type(R.id.iv_user, user)
        type(R.id.et_password, password)
        company?.let { type(R.id.et_login_enterprise_code, it) }
        tap(R.id.stb_login)
    }
    /**
     * Makes a blocking GET to the test server and parses the body as a JSON object. A reply that
     * is not a JSON object throws.
     */
    private fun get(path: String) = JSONObject(OkHttpClient().newCall(Request.Builder().url(server.url() + path).build()).execute().body!!.string())

    @Test
    fun phoneLoginNeedsTheTickBothFieldsAndANumberNoLongerThanItsCountrys() {
        // Written before login() builds the screen, so the activity reads it during setup.
        SpHelper.putBoolean(PrefKeys.startIsFirstKey, false)
        val a = login()
        a.submit(PHONE)
        // Even a valid number gets the agreement prompt while the tick is off, so the tick is
        // checked before the fields.
        assertEquals("请阅读并同意相关协议", a.text(R.id.tv_error))
        a.tap(R.id.tv_login_agree_select)
        a.submit("")
        assertTrue(a.findViewById<View>(R.id.tv_error).isShown)
        // PHONE plus one more digit is too long for its country, so it gets the phone-number error
        // rather than a credentials error.
        a.submit(PHONE + "0")
        assertEquals(a.getString(R.string.string_photo_number_login), a.text(R.id.tv_error))
        // None of the three refused attempts may start another screen.
        assertEquals(null, nextStarted())
    }

    @Test
    fun preCheckCodesEachGiveTheirResult() {
        val a = login()
        a.tap(R.id.tv_login_agree_select)
        val wrong = a.getString(R.string.login_user_password_error)
        // An unknown number and a known number with a wrong password both give the same
        // credentials message.
        a.submit("13999999999")
        assertEquals(wrong, a.text(R.id.tv_error))
        a.submit(PHONE, "Wrong123")
        assertEquals(wrong, a.text(R.id.tv_error))
        // The server's pre-check answers these two numbers with follow-up pages: account
        // completion, then phone verification. Each opens WebViewActivity with the server's
        // usercenter as belongto.
        a.submit("13800000001")
        val belong = "?belongto=${server.url()}/usercenter"
        assertTrue(opened(WebViewActivity::class.java).getStringExtra("webUrl")!!.startsWith("${ApiClient.accountCompleteUrl}$belong&userId="))
        a.submit("13800000002")
        // The verify URL must carry the phone number and source=mpmMobile, and end with the
        // country code 86.
        assertTrue(opened(WebViewActivity::class.java).getStringExtra("webUrl")!!.run { startsWith("${ApiClient.phoneVerifyUrl}$belong&phone=13800000002&source=mpmMobile") && endsWith("&areaCode=86") })
        // Company codes are only read in enterprise mode. "stopped" and "overdue" are reported as
        // toasts, not in tv_error.
        a.tap(R.id.tv_account_switch)
        a.submit("admin", company = "stopped")
        assertEquals(a.getString(R.string.software_is_disabled), toast())
        a.submit("admin", company = "overdue")
        assertEquals(a.getString(R.string.software_has_expired), toast())
        // After the two web pages, no other screen may have been started.
        assertEquals(null, nextStarted())
    }

    @Test
    fun phoneLoginStoresTheSessionAndOpensTheOrganisationPage() {
        val a = login()
        a.tap(R.id.tv_login_agree_select)
        a.submit(PHONE)
        // A phone login opens SelectOrganizationActivity with a URL built from loginWebUrl and the
        // tokens just stored. That is why the tokens are read back after the screen opens.
        val url = opened(SelectOrganizationActivity::class.java).getStringExtra("webUrl")!!
        val token = SpHelper.getString(PrefKeys.accessTokenKey)
        assertTrue(url, url.startsWith("${ApiClient.loginWebUrl}?access_token=$token&refresh_token=${SpHelper.getString(PrefKeys.refreshTokenKey)}"))
        assertTrue(SpHelper.getBoolean(PrefKeys.isLoginKey, false))
        // The session keeps the typed phone and password, the login type "local", and the same URL
        // that was handed to the organisation page.
        assertEquals(listOf(PHONE, PASSWORD, "local", url), listOf(PrefKeys.userNameKey, PrefKeys.userPasswordKey, PrefKeys.loginTypeKey, PrefKeys.webUrlKey).map { SpHelper.getString(it) })
    }

    @Test
    fun enterpriseLoginThroughTheSwitchNeedsItsCompanyCode() {
        val a = login()
        a.tap(R.id.tv_login_agree_select)
        a.tap(R.id.tv_account_switch)
        // The switch reveals the company-code field and relabels itself to the other mode.
        assertTrue(a.findViewById<View>(R.id.et_login_enterprise_code).isShown)
        assertEquals(a.getString(R.string.user_account_switch), a.text(R.id.tv_account_switch))
        a.submit("admin", company = "")
        // An empty company code is caught on the screen itself, and the literal prompt appears in
        // tv_error.
        assertEquals("请输入企业代码", a.text(R.id.tv_error))
        // The account is added with company code nssa so this login can succeed. keyIn is used so
        // the fields get typed keys, which must still leave the login button enabled.
        server.addAccount("finance.admin", "86", PASSWORD, "财务管理员", "nssa")
        a.keyIn(R.id.iv_user, "finance.admin")
        a.keyIn(R.id.et_password, PASSWORD)
        a.type(R.id.et_login_enterprise_code, "nssa")
        assertEquals("finance.admin", a.text(R.id.iv_user))
        assertTrue(a.findViewById<View>(R.id.stb_login).isEnabled)
        a.tap(R.id.stb_login)
        // An enterprise login goes to MainActivity, not the organisation page. launch builds it
        // from the started intent so its web view and page calls can be checked.
        val home = launch<MainActivity>(opened(MainActivity::class.java))
        assertEquals(listOf("enterprise", "finance.admin", "nssa"), listOf(PrefKeys.loginTypeKey, PrefKeys.firmUserNameKey, PrefKeys.firmUserCodeKey).map { SpHelper.getString(it) })
        val url = shadowOf(home.web).lastLoadedUrl
        // The home URL loaded in the web view ends with the company code and equals the stored
        // webUrl.
        assertTrue(url, url.endsWith("&company_code=nssa") && url == SpHelper.getString(PrefKeys.webUrlKey))
        // the page's getLocation is answered from the home screen's own location client
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Permission and a simulated GPS fix are set before the page asks, so the answer carries
        // these coordinates. locationName is empty because no geocoder reply is set here.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.23; longitude = 121.47 })
        home.page("getLocation", callback = "locCb")
        assertEquals("locCb({\"locationName\":\"\",\"latitude\":31.23,\"longitude\":121.47})", home.lastJs)
    }

    @Test
    fun nothingOnTheLoginScreenOverlapsWithAnErrorShownInEitherMode() {
        val a = login()
        val form = a.findViewById<ViewGroup>(R.id.constraintLayout)
        // Collects the visible direct children of the form and fails, naming both resource
        // entries, if any two bounds intersect. Rect.intersects is strict, so views that only
        // share an edge pass. A shown child without an id would make getResourceEntryName throw.
        fun assertApart() {
            idle()
            val shown = (0 until form.childCount).map { form.getChildAt(it) }.filter { it.isShown }
            val boxes = shown.map { Rect(it.left, it.top, it.right, it.bottom) }
            // j < i visits each unordered pair once, giving n(n-1)/2 checks; for example, 10 shown
            // views give 45.
            for (i in shown.indices) for (j in 0 until i)
                assertFalse(listOf(shown[i], shown[j]).joinToString(" over ") { a.resources.getResourceEntryName(it.id) }, Rect.intersects(boxes[i], boxes[j]))
        }
        // Runs once with a phone-mode error and once with the enterprise-mode error, because the
        // switch changes which fields are visible.
        a.submit(PHONE)
        assertApart()
        a.tap(R.id.tv_account_switch)
        a.submit("admin", company = "")
        assertApart()
    }

    @Test
    fun autoLoginAskedByAnotherScreenLogsInOrShowsTheServersErrorName() {
        // Each stored user string is colon-separated with the login type first. Local entries
        // carry the phone and area code; enterprise entries carry the company code and then the
        // user name. The paired string is the toast the case must show.
        listOf("local:$PHONE:86" to R.string.login_user_password_error, "enterprise:stopped:admin" to R.string.software_is_disabled,
            "enterprise:nosuch:admin" to R.string.enterprise_code_error, "enterprise:overdue:admin" to R.string.software_has_expired)
            .forEach { (user, message) ->
                ApiClient.pageState = "login"
                // "name" and "passw", together with pageState "login", are set before the screen
                // is built, and the new screen then logs in on its own.
                SpHelper.putString("name", user)
                // Local entries get a wrong password so the server refuses them. Enterprise
                // entries fail on their company codes instead.
                SpHelper.putString("passw", if (user.startsWith("local")) "Wrong123" else PASSWORD)
                // The user string is the assertion message, so a failure names its case. Each
                // round builds a fresh screen.
                assertEquals(user, app.getString(message), login().let { toast() })
            }
        // With correct credentials, the auto login opens the organisation page and clears
        // pageState back to "".
        ApiClient.pageState = "login"
        SpHelper.putString("name", "local:$PHONE:86")
        SpHelper.putString("passw", PASSWORD)
        login()
        opened(SelectOrganizationActivity::class.java)
        assertEquals("", ApiClient.pageState)
    }

    @Test
    fun loginHandedInByAWebPageLogsIn() {
        login()
        // A WebModel posted on EventBus with func webLogin carries the credentials. The login
        // screen handles it with the same outcome as a typed login: the organisation page and the
        // stored user name.
        EventBus.getDefault().post(WebModel().apply { func = "webLogin"; params.username = PHONE; params.password = PASSWORD })
        opened(SelectOrganizationActivity::class.java)
        assertEquals(PHONE, SpHelper.getString(PrefKeys.userNameKey))
    }

    @Test
    fun passwordShowsAndHidesThePhoneFieldClearsAndBackAsksForASecondPress() {
        val a = login()
        val password = a.findViewById<EditText>(R.id.et_password)
        // The eye button toggles. The first press shows the text through
        // HideReturnsTransformationMethod, and the second restores the password mask. Both methods
        // are singletons, so assertSame works.
        a.tap(R.id.iv_password_yes)
        assertSame(HideReturnsTransformationMethod.getInstance(), password.transformationMethod)
        a.tap(R.id.iv_password_yes)
        assertSame(PasswordTransformationMethod.getInstance(), password.transformationMethod)
        a.type(R.id.iv_user, PHONE)
        // The clear icon appears only once the phone field has text. Pressing it empties the field
        // and hides the icon.
        assertTrue(a.findViewById<View>(R.id.iv_remove_phone).isShown)
        a.tap(R.id.iv_remove_phone)
        assertEquals("" to false, a.text(R.id.iv_user) to a.findViewById<View>(R.id.iv_remove_phone).isShown)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) // a second press within 2 s ends the process
        // A single back press only shows the prompt toast, with the app name filled in.
        assertEquals(a.getString(R.string.press_again_to_exit, a.getString(R.string.app_name)), toast())
    }

    @Test
    fun linksAndButtonsOpenTheirScreensAndThePickerGetsTheServersCountryList() {
        SpHelper.putBoolean(PrefKeys.startIsFirstKey, false)
        val a = login()
        val agree = a.findViewById<TextView>(R.id.tv_login_agree)
        val text = agree.text as Spanned
        // Each ClickableSpan in the agreement text is clicked in turn and must start a screen
        // carrying webUrl. The span order gives the agreement first, then the privacy policy.
        val pages = text.getSpans(0, text.length, ClickableSpan::class.java).map { it.onClick(agree); nextStarted()!!.getStringExtra("webUrl") }
        // Both URLs are webBaseUrl plus the page name, with the fixed query parameters source,
        // hideHeader and lang=zh_CN.
        assertEquals(listOf("agreement", "privacyPolicy").map { "${ApiClient.webBaseUrl}/$it.html?source=NSSAMobile&hideHeader=1&lang=zh_CN" }, pages)
        // tv_chang_login and tv_enterprise_add both lead to registration.
        mapOf(R.id.tv_chang_login to RegisterActivity::class.java, R.id.tv_enterprise_add to RegisterActivity::class.java,
            R.id.tv_forget_password to ResetPasswordActivity::class.java, R.id.more_language to MoreLanguageActivity::class.java,
            R.id.select_pic to MobileNumberSelectionActivity::class.java).forEach { (id, cls) ->
            a.tap(id)
            assertEquals(cls.name, nextStarted()!!.component!!.className)
        }
        a.tap(R.id.select_phone_number)
        val picker = nextStarted()!!
        // The picker gets parallel lists from the server: the codes start with 86 then 852, and
        // there are 8 country names.
        assertEquals(listOf("86", "852"), picker.getStringArrayListExtra("countryCodeSum")!!.take(2))
        assertEquals(8, picker.getStringArrayListExtra("countryNameSum")!!.size)
    }

    @Test
    fun registerSendsTheSmsCodeAndOpensStepTwo() {
        login().tap(R.id.tv_chang_login)
        val r = launch<RegisterActivity>(nextStarted())
        val phone = "13822220001"
        r.type(R.id.rs_iv_user, phone)
        r.tap(R.id.rs_stb_next)
        // Registration also checks the agreement tick before it looks at the number.
        assertEquals("请阅读并同意相关协议", r.text(R.id.rs_tv_error))
        r.tap(R.id.rs_login_agree_select)
        r.tap(R.id.rs_select_phone_number)
        assertEquals(listOf("86", "852"), nextStarted()!!.getStringArrayListExtra("countryCodeSum")!!.take(2))
        // A number that is too long, then an already registered one (PHONE), each stop with an
        // error in rs_tv_error before any SMS is sent.
        r.type(R.id.rs_iv_user, phone + "0")
        r.tap(R.id.rs_stb_next)
        assertEquals(r.getString(R.string.string_photo_number_login), r.text(R.id.rs_tv_error))
        r.type(R.id.rs_iv_user, PHONE)
        r.tap(R.id.rs_stb_next)
        assertEquals(r.getString(R.string.login_phone_exist), r.text(R.id.rs_tv_error))
        r.type(R.id.rs_iv_user, phone)
        r.tap(R.id.rs_stb_next)
        // A new number makes the server record an SMS for it, and step two opens with the area
        // code and number as extras.
        assertTrue(server.lastSms(phone) != null)
        val step2 = opened(VerificationCodeAndPasswordActivity::class.java)
        assertEquals("86" to phone, step2.getStringExtra("areaCode") to step2.getStringExtra("phoneNo"))
    }

    @Test
    fun registerStepTwoCreatesTheAccountAndLogsIn() {
        val phone = "13822220002"
        // Step two is launched directly with the extras step one passes, so this test does not
        // depend on step one.
        val v = launch<VerificationCodeAndPasswordActivity>(Intent(app, VerificationCodeAndPasswordActivity::class.java)
            .putExtra("areaCode", "86").putExtra("phoneNo", phone))
        // Sending the SMS first shows a slider captcha dialog. Dragging to the gap solves it,
        // after which the server holds a code for this phone.
        v.tap(R.id.stb_send_sms)
        val captcha = ShadowDialog.getLatestDialog().findViewById<Captcha>(R.id.captCha)
        captcha.dragTo(captcha.gapFraction)
        // The code the server sent is typed back along with a new password. On success the user is
        // logged in and sent to the organisation page.
        v.type(R.id.et_code, server.lastSms(phone))
        v.type(R.id.et_password, "Abc12345")
        v.tap(R.id.stb_login)
        opened(SelectOrganizationActivity::class.java)
        assertEquals(phone to true, SpHelper.getString(PrefKeys.userNameKey) to SpHelper.getBoolean(PrefKeys.isLoginKey, false))
    }

    @Test
    fun qrLoginConfirmsTheScannedCodeOnTheServer() {
        // A login token is stored first so the confirm call is made for a logged-in user.
        storeLoginToken()
        // The server issues a QR code with qrText and uuid. qrText is handed to the screen as the
        // scan result, and uuid is used later to query the status.
        val qr = get("/usercenter/authenticate/fastLogin/qrcode").getJSONObject("datas")
        val a = launch<QRLoginActivity>(Intent(app, QRLoginActivity::class.java).putExtra(PrefKeys.qrCodeResultKey, qr.getString("qrText")))
        a.tap(R.id.qr_login_confirm)
        assertEquals(a.getString(R.string.login_success), toast())
        assertTrue(a.isFinishing)
        // Confirming shows the success toast, finishes the screen and sets that uuid's status on
        // the server to confirmed.
        assertEquals("confirmed", get("/usercenter/authenticate/fastLogin/status?uuid=" + qr.getString("uuid")).getJSONObject("datas").getString("status"))
        // A screen started without any scanned code still closes on cancel.
        val b = launch<QRLoginActivity>()
        b.tap(R.id.qr_login_cancel)
        assertTrue(b.isFinishing)
    }
}
