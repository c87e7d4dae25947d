/*
 * Walks the password and phone screens as a user would: typing one character at a time, tapping
 * buttons and solving the slider captcha, all against the server from AppTestBase. Countdown
 * timers run on a TestScheduler installed before each test, so they move only when triggerActions
 * is called. Results are read from toasts, view state and the next started intent. Credential
 * changes are checked by asking the server for a token with the old and the new password.
 */
package com.meltatec.NSSA

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import api.ApiClient
import com.luozm.captcha.Captcha
import com.meltatec.NSSA.activity.ChangePasswordActivity
import com.meltatec.NSSA.activity.ChangePhoneActivity
import com.meltatec.NSSA.activity.LoginActivity
import com.meltatec.NSSA.activity.MobileNumberSelectionActivity
import com.meltatec.NSSA.activity.MoreLanguageActivity
import com.meltatec.NSSA.activity.ResetPasswordActivity
import com.meltatec.NSSA.activity.SelectOrganizationActivity
import com.meltatec.NSSA.activity.ValidatePasswordActivity
import com.meltatec.NSSA.utlis.LocaleUtils
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.ValidationUtils
import event.MessageEvent
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** Forgotten/changed password, password check, change of phone, country-code and language pickers (issues 7, 8). */
class PasswordTest : AppTestBase() {
    /** Countdowns (Observable.interval) run on this clock instead of sleeping. */
    private val clock = TestScheduler()

    /**
     * Every request for the computation scheduler now returns the test clock. It is installed
     * before each test, so screens created during the test pick it up.
     */
    @Before
    fun useClock() = RxJavaPlugins.setComputationSchedulerHandler { clock }

    /** Types as a keyboard does, one character at a time, so the fields' watchers see each change. */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).run { setText(""); text.forEach { append(it.toString()) } }
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Runs pending main-thread work first, so a toast posted by a callback is already counted.
     */
    private fun toast(): String? { idle(); return ShadowToast.getTextOfLatestToast()?.toString() }
    private fun opened(next: Intent?) = next!!.component!!.className

    /** The app's token call, as LoginActivity makes it. */
    private fun token(user: String, password: String) = ApiClient.getInstance().apiService
        .getToken("zh_CN", hashMapOf("grant_type" to "password", "username" to user, "password" to password)).blockingFirst()

    /**
     * Any failure of the token call counts as unable to log in, including an error that
     * blockingFirst rethrows.
     */
    private fun canLogIn(user: String, password: String) = runCatching { token(user, password) }.isSuccess

    /** Logs in and stores the tokens under LoginActivity's keys. */
    private fun logIn(phone: String) = token("local:$phone:86", PASSWORD).let {
        SpHelper.putBoolean(PrefKeys.isLoginKey, true)
        SpHelper.putString(PrefKeys.userNameKey, it.login_name)
        SpHelper.putString(PrefKeys.userPasswordKey, PASSWORD)
        SpHelper.putString(PrefKeys.userIdKey, it.user_id)
        SpHelper.putString(PrefKeys.loginTypeKey, it.login_type)
        SpHelper.putString(PrefKeys.accessTokenKey, it.access_token)
        SpHelper.putString(PrefKeys.refreshTokenKey, it.refresh_token)
    }

    /**
     * The slider captcha inside the most recent dialog. It is looked up anew because each send
     * opens a fresh dialog.
     */
    private fun captcha() = ShadowDialog.getLatestDialog().findViewById<Captcha>(R.id.captCha)

    @Test
    fun forgotPasswordFromLoginResetsItBySms() {
        val phone = "13811110001"
        server.addAccount(phone, "86", PASSWORD, "忘记密码", null)
        launch<LoginActivity>().tap(R.id.tv_forget_password)
        val a = launch<ResetPasswordActivity>(nextStarted())
        // Ten digits starting with 2 are refused before any captcha appears.
        a.type(R.id.et_phone, "2381111000")
        a.tap(R.id.stb_send_sms)
        assertEquals("请输入正确手机号", toast())
        a.type(R.id.et_phone, phone)
        // The field groups the digits 3-4-4 while they are typed.
        assertEquals("138 1111 0001", a.text(R.id.et_phone))
        a.tap(R.id.stb_send_sms)
        var dialog = ShadowDialog.getLatestDialog()
        // Dragging to 0 misses the gap. Each miss reports the chances left and sends no SMS, and
        // the third miss locks and closes the dialog.
        captcha().dragTo(0f)
        assertEquals("验证失败，您还有2次机会", toast())
        assertNull(server.lastSms(phone))
        captcha().dragTo(0f)
        captcha().dragTo(0f)
        assertEquals("验证超过次数，你的帐号被封锁", toast())
        assertFalse(dialog.isShowing)
        // A new tap opens a new captcha dialog. Dragging to its gapFraction passes it and sends
        // the SMS.
        a.tap(R.id.stb_send_sms)
        dialog = ShadowDialog.getLatestDialog()
        captcha().dragTo(captcha().gapFraction)
        assertFalse(dialog.isShowing)
        assertEquals(app.getString(R.string.errcode_success), toast())
        // While the countdown runs, the send button is disabled and shows seconds, e.g. "60s".
        assertFalse(a.findViewById<View>(R.id.stb_send_sms).isEnabled)
        assertTrue(a.text(R.id.stb_send_sms).matches(Regex("\\d+s")))
        a.type(R.id.et_sms_code, server.lastSms(phone))
        // A letters-only password enables the submit button but fails the password rule, which
        // turns the rule text to the zfc3d3d color.
        a.type(R.id.et_set_new_password, "abcdef")
        assertTrue(a.findViewById<View>(R.id.stb_login).isEnabled)
        a.tap(R.id.stb_login)
        assertEquals(app.getString(R.string.login_toast_new_password), toast())
        assertEquals(app.getColor(R.color.zfc3d3d), a.findViewById<TextView>(R.id.tv_norm_content).currentTextColor)
        // Upper case, lower case and digits together pass, so the reset succeeds and the screen
        // finishes.
        a.type(R.id.et_set_new_password, "New12345")
        a.tap(R.id.stb_login)
        assertEquals(app.getString(R.string.login_reset_password_success), toast())
        assertTrue(a.isFinishing)
        // The server must now accept only the new password.
        assertFalse(canLogIn("local:$phone:86", PASSWORD))
        assertTrue(canLogIn("local:$phone:86", "New12345"))
    }

    @Test
    fun changePasswordWithPhonePassedInClearsLoginsSavedPassword() {
        val phone = "13811110002"
        server.addAccount(phone, "86", PASSWORD, "修改密码", null)
        SpHelper.putString(PrefKeys.userNameKey, phone)
        SpHelper.putString(PrefKeys.userPasswordKey, PASSWORD)
        // The phone extra is shown formatted and is used for the SMS.
        val a = launch<ChangePasswordActivity>(Intent(app, ChangePasswordActivity::class.java).putExtra("phone", phone))
        assertEquals("138 1111 0002", a.text(R.id.et_phone))
        a.tap(R.id.stb_send_sms)
        // Runs the tasks due now without moving time, which is enough for the first tick to show
        // "60s".
        clock.triggerActions()
        assertEquals("60s", a.text(R.id.stb_send_sms))
        assertFalse(a.findViewById<View>(R.id.stb_send_sms).isEnabled)
        a.type(R.id.et_sms_code, server.lastSms(phone))
        a.type(R.id.et_set_new_password, "Changed1")
        // The port is kept so the server can restart at the same base URL the client already uses.
        val port = Uri.parse(server.url()).port
        server.stop()
        idle()
        // Old toasts are cleared, so exactly one, from the failed submit, is counted.
        ShadowToast.reset()
        a.tap(R.id.stb_login)
        idle()
        server.start(port)
        assertEquals(1, ShadowToast.shownToastCount())
        // The second submit reaches the restarted server and succeeds.
        a.tap(R.id.stb_login)
        assertEquals("修改成功，请重新登录", toast())
        assertTrue(a.isFinishing)
        assertFalse(canLogIn("local:$phone:86", PASSWORD))
        assertTrue(canLogIn("local:$phone:86", "Changed1"))
        // Opening the login screen after a change must clear the saved name and password. Any
        // sticky MessageEvent is removed so it cannot reach later tests.
        launch<LoginActivity>()
        EventBus.getDefault().removeStickyEvent(MessageEvent::class.java)
        assertEquals("" to "", SpHelper.getString(PrefKeys.userNameKey) to SpHelper.getString(PrefKeys.userPasswordKey))
    }

    @Test
    fun checkPasswordOpensChangePhoneOnlyForTheRightOne() {
        val phone = "13811110003"
        server.addAccount(phone, "86", PASSWORD, "验证密码", null)
        logIn(phone)
        // The stored password is blanked, so the final check proves the screen saved the password
        // it verified.
        SpHelper.putString(PrefKeys.userPasswordKey, "")
        val a = launch<ValidatePasswordActivity>()
        // A wrong password shows the error and opens nothing; editing the field hides the error
        // again.
        a.type(R.id.vp_et_password, "Wrong123")
        a.tap(R.id.vp_next)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_error).visibility)
        assertNull(nextStarted())
        a.type(R.id.vp_et_password, PASSWORD)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_error).visibility)
        a.tap(R.id.vp_next)
        assertEquals(ChangePhoneActivity::class.java.name, opened(nextStarted()))
        assertEquals(PASSWORD, SpHelper.getString(PrefKeys.userPasswordKey))
    }

    @Test
    fun changePhoneWithPickedCountryCodeThenLogsInAgain() {
        val old = "13811110004"
        // The new number has ten digits and is used under the +60 code picked below.
        val new = "1381111005"
        server.addAccount(old, "86", PASSWORD, "换手机号", null)
        logIn(old)
        val screen = Robolectric.buildActivity(ChangePhoneActivity::class.java).setup()
        val a = screen.get()
        a.tap(R.id.select_phone_number)
        val picker = launch<MobileNumberSelectionActivity>(nextStarted())
        val list = picker.findViewById<RecyclerView>(R.id.recycleView_CountryCode)
        // The list is measured and laid out by hand so its rows exist as child views that can be
        // read and clicked.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("中国", "+86"), texts(rows[0]))
        rows.first { "+60" in texts(it) }.performClick()
        assertTrue(picker.isFinishing)
        // The picked code is stored both as text and as its row index, 4 for +60.
        assertEquals("+60" to 4, SpHelper.getString(PrefKeys.mobileNumberSelectionKey) to SpHelper.getInt(PrefKeys.countryCodeKey, -1))
        // Pausing and resuming makes the screen read the stored code again.
        screen.pause().resume()
        assertEquals("+60", a.text(R.id.select_phone_number))
        // A number already registered under code 60 is refused after the captcha; the toast may be
        // in either language.
        server.addAccount("1381111006", "60", PASSWORD, "已注册", null)
        a.type(R.id.et_phone, "1381111006")
        a.tap(R.id.stb_send_sms)
        captcha().dragTo(captcha().gapFraction)
        assertTrue(toast() in listOf("该手机号已被注册", "This phone number is already registered"))
        a.type(R.id.et_phone, new)
        a.tap(R.id.stb_send_sms)
        captcha().dragTo(captcha().gapFraction)
        clock.triggerActions()
        assertEquals("60s", a.text(R.id.stb_send_sms))
        // A wrong code of the same length: each digit is raised by one, with 9 wrapping to 0, so
        // 482913 becomes 593024 and differs at every position.
        a.type(R.id.et_sms_code, server.lastSms(new).map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        a.tap(R.id.stb_login)
        // The error is shown and nothing opens; typing the right code hides it.
        assertTrue(a.findViewById<View>(R.id.tv_error).isShown && a.text(R.id.tv_error).isNotEmpty())
        assertNull(nextStarted())
        a.type(R.id.et_sms_code, server.lastSms(new))
        assertFalse(a.findViewById<View>(R.id.tv_error).isShown)
        a.tap(R.id.stb_login)
        // Success opens LoginActivity. Afterwards the server accepts only the new number with code
        // 60.
        val login = nextStarted()
        assertEquals(LoginActivity::class.java.name, opened(login))
        assertTrue(canLogIn("local:$new:60", PASSWORD))
        assertFalse(canLogIn("local:$old:86", PASSWORD))
        // Running that login intent logs in with the new number and moves on to organization
        // selection.
        launch<LoginActivity>(login)
        assertEquals(SelectOrganizationActivity::class.java.name, opened(nextStarted()))
        assertEquals(new, SpHelper.getString(PrefKeys.userNameKey))
    }

    @Test
    fun moreLanguageFromLoginSavesAndAppliesTheChoice() {
        launch<LoginActivity>().tap(R.id.more_language)
        val m = launch<MoreLanguageActivity>(nextStarted())
        // Choosing Chinese and saving stores "chinese" and language 2, switches the locale and
        // reopens the login screen.
        m.tap(R.id.chinese)
        m.tap(R.id.save_lang)
        assertEquals("chinese" to 2, SpHelper.getString("morelang") to LocaleUtils.getSavedLanguage(app))
        assertEquals(Locale.CHINESE, m.resources.configuration.locale)
        assertEquals(LoginActivity::class.java.name, opened(nextStarted()))
    }

    @Test
    fun passwordAndPhoneRules() {
        // The valid sample mixes lower case, upper case, a digit and the . and , symbols. Each
        // rejected sample below is passed as its own failure message.
        assertTrue(ValidationUtils.isValidPassword("a.b,C1"))
        // Rejected: a single character class, five characters, 21 characters, and a sample
        // containing @.
        listOf("123456", "abcdef", "ABCDEF", ".,#%+*", "abc12", "a1".repeat(10) + "b", "abc@123")
            .forEach { assertFalse(it, ValidationUtils.isValidPassword(it)) }
        // getPhoneNumber drops spaces and returns empty for a number starting with 2.
        assertEquals(listOf("13800000000", ""), listOf("138 0000 0000", "23800000000").map { ValidationUtils.getPhoneNumber(it) })
        val a = launch<ResetPasswordActivity>()
        // Typed input keeps only digits and stops at 11. Here the digits 1,3,8,0,0,0,0,0,0,0,1 fit
        // and the final 9 is dropped.
        a.type(R.id.et_phone, "13a8-0000 00019")
        assertEquals("138 0000 0001", a.text(R.id.et_phone))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.iv_remove_phone).visibility)
        a.tap(R.id.iv_remove_phone)
        assertEquals("" to View.GONE, a.text(R.id.et_phone) to a.findViewById<View>(R.id.iv_remove_phone).visibility)
    }
}
