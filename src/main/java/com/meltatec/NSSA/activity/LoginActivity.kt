/*
 * Drives the login screen: it collects an account name and password, checks them locally in
 * onClick, asks the server about the account's state in isOneLogin and, when that answers 200,
 * requests a token in login and stores the session in SpHelper before leaving. Local and
 * enterprise accounts share the same input fields: local names get a "local:" prefix and, for
 * accountType 0, a dialing code, while enterprise names get "enterprise:" and the company code,
 * and tv_account_switch flips between the two modes. The username and password fields are rebuilt
 * on each attempt and then read by both isOneLogin and login, so they must be set before either
 * runs. Other entries reach the same requests: a sticky WebModel event calls isOneLogin, and an
 * automatic login when ApiClient.pageState is "login" calls login directly; QQ and WeiXin
 * callbacks only fetch user info. Country data fetched from the server fills three parallel lists,
 * which bound phone number length and feed the country picker.
 */
package com.meltatec.NSSA.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.meltatec.NSSA.MainActivity
import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.BaseModels
import com.meltatec.NSSA.model.CountryCodeModel
import com.meltatec.NSSA.model.IsLoginModel
import com.meltatec.NSSA.model.LoginModel
import com.meltatec.NSSA.model.WebModel
import com.meltatec.NSSA.model.WeiXinTokenModel
import com.meltatec.NSSA.networks.HashMapNull
import com.meltatec.NSSA.utlis.ActivityJumpUtils
import com.meltatec.NSSA.utlis.ActivityStack
import com.meltatec.NSSA.utlis.KeyboardUtils
import com.meltatec.NSSA.utlis.LanguageUtils
import com.meltatec.NSSA.utlis.LoginSuccessHandler
import com.meltatec.NSSA.utlis.NetworkUtils
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.StringUtils
import com.meltatec.NSSA.utlis.ToastUtils
import com.meltatec.NSSA.utlis.UpdateChecker
import com.meltatec.NSSA.utlis.ValidationUtils
import com.meltatec.NSSA.utlis.GsonUtils

import qqsdk.QqCallback
import qqsdk.QqClient
import qqsdk.QqError
import qqsdk.UserInfo

import io.reactivex.Observable

import java.util.Random

import kotlin.system.exitProcess

import kotlinx.android.synthetic.main.activity_login3.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

import api.ApiClient
import api.ObservableTransformers
import event.MessageEvent
import push.PushManager

/**
 * Handles every clickable view itself through onClick, which switches on the view id; initData
 * registers the views that route here.
 */
class LoginActivity() : BaseActivity(), View.OnClickListener {
    /**
     * Time in milliseconds of the last Back press that did not exit; onKeyDown compares the next
     * press against it. Starting at 0 means the first press always takes the toast branch.
     */
    private var mBackPressed: Long = 0
    /**
     * QQ login callback built in initListener and passed to QqClient.onActivityResultData; being
     * lateinit, it must be assigned before a QQ result reaches onActivityResult.
     */
    lateinit var loginListener: QqCallback
    /**
     * QQ client whose token handleQqToken writes and loginWithQq reads; lateinit, so it must be
     * assigned before either runs.
     */
    lateinit var mTencent: QqClient
    /**
     * Locale argument sent with the isOneLogin and getToken requests; onResume sets it to "zh_CN"
     * or "en", and it stays empty until then.
     */
    private var locale: String = ""
    /**
     * Dialing code without its leading character, appended as areaCode to the account-completion
     * and phone-verification URLs; set in onClick from select_phone_number or in
     * onLoginMainThread.
     */
    var areaCode: String = ""
    var password: String = ""
    /**
     * Holds the fully prefixed login name, for example "local:123:60", once onClick or
     * onLoginMainThread has built it; isOneLogin and login send it unchanged.
     */
    var username: String = ""
    /**
     * 0 sends local names with a dialing code, any other value sends "local:" plus the bare name;
     * PhoneTextWatcher also picks the field icon from it.
     */
    var accountType: Int = 0
    /**
     * countryCodes, countryNames and countryPhoneLenSum are parallel lists filled together in
     * fetchCountryCodes, so index i in each describes the same country; onClick indexes
     * countryPhoneLenSum with the stored countryCodeKey position.
     */
    val countryCodes: ArrayList<String> = ArrayList<String>()
    val countryNames: ArrayList<String> = ArrayList<String>()
    val countryPhoneLenSum: ArrayList<Int> = ArrayList<Int>()
    /**
     * Value appended as lang to the web URLs built after login and in isOneLogin; onResume sets
     * it.
     */
    var selectedLanguage: String = ""
    /**
     * Copied from startIsFirstKey in initListener; initData fetches country codes only when it is
     * false.
     */
    private var shouldFetchCountryCodes: Boolean = true
    /**
     * The same Bundle instance goes to runCheckMaintenanceSync and then to DownTimeActvity, so
     * anything the check puts in it reaches that screen.
     */
    private val extras: Bundle = Bundle()
    /**
     * Kept in a field so onDestroy can remove the exact listener instance that initData added to
     * tv_error's ViewTreeObserver.
     */
    lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    override fun getLayoutId(): Int = R.layout.activity_login3

    /**
     * setIntent makes later getIntent calls see the new intent; requestWeiXinUserInfo dereferences
     * weiXinToken with !!, so it needs the weiXinTokenModel extra to be present.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        weiXinToken = intent?.getParcelableExtra("weiXinTokenModel")
        requestWeiXinUserInfo()
    }

    /** QQ login callback that hands the returned JSON object to [doComplete]. */
    abstract inner class QqLoginListener() : QqCallback {

        /**
         * Casts the reply to JSONObject before passing it on.
         */
        override fun onComplete(response: Any?) {
            doComplete(response as JSONObject)
        }

        /**
         * Cancel and error have empty bodies, so a cancelled or failed QQ login leaves the screen
         * as it was.
         */
        override fun onCancel() {

        }

        override fun onError(e: QqError) {

        }

        /**
         * Empty by default; the object built in initListener overrides it. The class is abstract
         * because it leaves onWarning to that subclass.
         */
        open fun doComplete(values: JSONObject) {

        }

    }

    /**
     * Token from the latest onNewIntent extra; null until one arrives.
     */
    private var weiXinToken: WeiXinTokenModel? = null

    fun requestWeiXinUserInfo() {
        // The map is filled inside concatMap, so access_token and openid are read from weiXinToken
        // when the Observable is subscribed, not when this method starts.
        val params = HashMapNull()
        Observable.just(params).concatMap { params ->
            params["access_token"] = weiXinToken!!.access_token
            params["openid"] = weiXinToken!!.openid
            // The full endpoint is passed to getWeiXinUserInfo, and the reply goes to
            // WeiXinUserInfoObserver on the schedulers applySchedulers sets.
            ApiClient.getInstance().apiService.getWeiXinUserInfo("https://api.weixin.qq.com/sns/userinfo", params)
        }.compose(ObservableTransformers.applySchedulers(this)).subscribe(WeiXinUserInfoObserver(presenter))
    }

    private fun loginWithQq() {
        // Uses the token handleQqToken stored on mTencent, so it must follow that call, as the
        // doComplete override in initListener does.
        UserInfo(this, mTencent.qqToken).getUserInfo(QqUserInfoListener())
    }

    override fun initListener() {
        // initData uses this value, so its effect there depends on initListener having run first.
        shouldFetchCountryCodes = SpHelper.getBoolean(PrefKeys.startIsFirstKey, true)
        loginListener = object : QqLoginListener() {

            // Stores the returned token on mTencent first, then asks for the user's info with it.
            override fun doComplete(values: JSONObject) {
                handleQqToken(values)
                loginWithQq()
            }

            // onWarning is the only callback QqLoginListener leaves abstract; here it does
            // nothing.
            override fun onWarning(code: Int) {

            }
        }
    }

    /**
     * getString throws JSONException when a key is missing and the catch swallows it, so a reply
     * lacking any of the three keys changes nothing; the token and openid are stored only when all
     * three values are non-empty.
     */
    private fun handleQqToken(jsonObject: JSONObject) {
        try {
            val token = jsonObject.getString("access_token")
            val expiresIn = jsonObject.getString("expires_in")
            val openId = jsonObject.getString("openid")
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expiresIn)
                && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expiresIn)
                mTencent.setOpenId(openId)
            }
        } catch (e: Exception) { }
    }

    /**
     * passwordVisible is the state the eye icon flips; localPasswordVisible and
     * enterprisePasswordVisible remember it per account mode so tv_account_switch can restore each
     * mode's look.
     */
    private var passwordVisible: Boolean = false
    private var localPasswordVisible: Boolean = false
    private var enterprisePasswordVisible: Boolean = false
    override fun initData() {
        // Paired with the unregister in onDestroy; both @Subscribe methods are sticky, so events
        // posted with postSticky before this call are delivered right after it.
        EventBus.getDefault().register(this)
        constraintLayout.setOnTouchListener { v, event -> hideKeyboardOnTouch(this@LoginActivity, v, event) }
        stb_login.setOnClickListener(this)
        iv_password_yes.setOnClickListener(this)
        tv_forget_password.setOnClickListener(this)
        iv_remove_phone.setOnClickListener(this)
        tv_enterprise_add.setOnClickListener(this)
        tv_login_agree_select.setOnClickListener(this)
        tv_account_switch.setOnClickListener(this)
        // Both watchers run the same enable check on stb_login, so editing either field
        // re-evaluates the button.
        iv_user.addTextChangedListener(PhoneTextWatcher(this, iv_user, iv_remove_phone))
        et_password.addTextChangedListener(PasswordTextWatcher(this, et_password))
        // Anchors tv_login_agree below tv_error when tv_error is VISIBLE and below view5 when it
        // is GONE or INVISIBLE. Example: once tv_error turns VISIBLE, anchor becomes tv_error.id,
        // which differs from the current topToBottom, so the new constraint is applied; the
        // following layout pass finds it in place and returns.
        layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // applyTo lays out again, so apply only when the anchor of tv_login_agree changes
                val anchor = if (tv_error.visibility == View.VISIBLE) tv_error.id else view5.id
                if ((tv_login_agree.layoutParams as ConstraintLayout.LayoutParams).topToBottom == anchor) return
                val constraintSet = ConstraintSet()
                constraintSet.clone(tv_login_agree.parent as ConstraintLayout)
                if (tv_error?.visibility == View.GONE) {
                    constraintSet.connect(tv_login_agree.id, ConstraintSet.TOP,
                        view5.id, ConstraintSet.BOTTOM)
                } else if (tv_error?.visibility == View.INVISIBLE) {
                    constraintSet.connect(tv_login_agree.id, ConstraintSet.TOP,
                        view5.id, ConstraintSet.BOTTOM)
                } else {
                    constraintSet.connect(tv_login_agree.id, ConstraintSet.TOP,
                        tv_error.id, ConstraintSet.BOTTOM)
                }
                constraintSet.applyTo(tv_login_agree.parent as ConstraintLayout)
            }
        }
        tv_error.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        et_login_enterprise_code.addTextChangedListener(EnterpriseCodeTextWatcher(et_login_enterprise_code))
        // The spans react to taps only because LinkMovementMethod is set on the next line.
        tv_login_agree.text = buildAgreementText()
        tv_login_agree.movementMethod = LinkMovementMethod.getInstance()
        more_language.setOnClickListener(this)
        tv_chang_login.setOnClickListener(this)
        select_pic.setOnClickListener(this)
        select_phone_number.setOnClickListener(this)
        // Logo follows the "morelang" preference: "chinese" and "english" pick fixed images,
        // "system" or unset follow whether the device language contains "zh", and any other value
        // keeps the layout's image.
        val language = SpHelper.getString("morelang")
        when {
            language == "chinese" -> {
                iv_logo.setImageResource(R.drawable.logo_slogan)
            }
            language == "system" -> {
                val currentLanguage = LanguageUtils.getLanguage(this)
                if (currentLanguage.contains("zh")) {
                    iv_logo.setImageResource(R.drawable.logo_slogan)
                } else {
                    iv_logo.setImageResource(R.drawable.im_logoslogan)
                }
            }
            language == "" -> {
                val currentLanguage = LanguageUtils.getLanguage(this)
                if (currentLanguage.contains("zh")) {
                    iv_logo.setImageResource(R.drawable.logo_slogan)
                } else {
                    iv_logo.setImageResource(R.drawable.im_logoslogan)
                }
            }
            language == "english" -> {
                iv_logo.setImageResource(R.drawable.im_logoslogan)
            }
        }
        // A SIM whose country ISO is "MY" stores "+60" as the selected dialing code; onResume
        // reads that key back, so the value persists on later screens.
        if (getSimCountry(this) == "MY") {
            SpHelper.putString(PrefKeys.mobileNumberSelectionKey, "+60")
            select_phone_number.text = resources.getString(R.string.sixzone)
        }
        // Automatic login: the maintenance check runs synchronously first; if maintenanceState is
        // 1 it is reset to 0 and the app leaves for DownTimeActvity, otherwise login runs directly
        // without isOneLogin, using the credentials it reads from preferences.
        if (ApiClient.pageState == "login") {
            HomeActivity.MaintenanceCheckHolder.runCheckMaintenanceSync(extras)
            if (ApiClient.maintenanceState == 1) {
                ApiClient.maintenanceState = 0
                ActivityJumpUtils.jump(this, DownTimeActvity::class.java, extras)
                ActivityStack.getInstance().finishAll()
            } else {
                login()
            }
        }
        if (!shouldFetchCountryCodes) {
            fetchCountryCodes()
        }
    }

    /**
     * Only ACTION_DOWN hides the keyboard and clears focus from both fields; returning false
     * leaves the touch unconsumed so the layout still handles it.
     */
    private fun hideKeyboardOnTouch(activity: LoginActivity, v: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            KeyboardUtils.hideSoftInput(activity)
            iv_user.clearFocus()
            et_password.clearFocus()
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isRegistered check skips unregister when this object is not registered.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        try {
            // Removes the same listener instance that initData added to tv_error's observer.
            tv_error.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only these two request codes go to QqClient together with loginListener; every result
        // still reaches super afterwards.
        if (requestCode == 10102 || requestCode == 11101) QqClient.onActivityResultData(requestCode, resultCode, data, loginListener)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Puts two spans on one string: the first opens the agreement page and the second the privacy
     * policy page, each in WebViewActivity with hideHeader=1 and lang=zh_CN fixed in the URL, and
     * both draw in fdbb83 without underline.
     */
    private fun buildAgreementText(): SpannableString {
        val spannableString = SpannableString(resources.getString(R.string.login_agree))
        val clickSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putString("webUrl", ApiClient.webBaseUrl + "/" + "agreement.html?source=NSSAMobile&" +
                    "hideHeader=1&lang=zh_CN")
                ActivityJumpUtils.jump(this@LoginActivity, WebViewActivity::class.java, bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.fdbb83)
                ds.isUnderlineText = false
            }
        }
        val clickSpans = object : ClickableSpan() {

            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putString("webUrl", ApiClient.webBaseUrl + "/" + "privacyPolicy.html?source=NSSAMobile&" +
                    "hideHeader=1&lang=zh_CN")
                ActivityJumpUtils.jump(this@LoginActivity, WebViewActivity::class.java, bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.fdbb83)
                ds.isUnderlineText = false
            }
        }
        // English text keeps the longer span offsets, everything else uses the Chinese ones
        val languages = SpHelper.getString("morelang")
        // Defaults are the English offsets: agreement span 8 to 27, privacy span from 30 to the
        // end of the text.
        var privacyStart = 30
        var agreementEnd = 27
        var agreementStart = 8
        // With "system" or unset, the Chinese offsets 7 to 13 and 14 onward apply only when the
        // device language contains "zh"; any explicit value other than "english", "chinese"
        // included, switches to them as well.
        if (languages == "system" || languages == "") {
            val language = LanguageUtils.getLanguage(this)
            if (language.contains("zh")) {
                agreementEnd = 13
                privacyStart = 14
                agreementStart = 7
            }
        } else if (languages != "english") {
            agreementEnd = 13
            privacyStart = 14
            agreementStart = 7
        }
        // The resource length decides whether the chosen offsets are used: if login_agree is not
        // longer than agreementEnd, the spans fall back to 7 to 13 and 14 to the end. Example:
        // English offsets with a 20-character text give spans 7 to 13 and 14 to 20.
        if (resources.getString(R.string.login_agree).length > agreementEnd) {
            spannableString.setSpan(clickSpan, agreementStart, agreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(clickSpans, privacyStart, spannableString.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            spannableString.setSpan(clickSpan, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(clickSpans, 14, spannableString.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return spannableString
    }

    /**
     * Sticky subscriber run on the main thread: code 200 empties both input fields, clears the
     * stored local name and password and turns off isUserPasswordCheckKey; other codes do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public fun onEventMainThread(messageEvent: MessageEvent) {
        if (messageEvent.code == 200) {
            iv_user.setText("")
            et_password.setText("")
            SpHelper.putBoolean(PrefKeys.isUserPasswordCheckKey, false)
            SpHelper.putString(PrefKeys.userNameKey, "")
            SpHelper.putString(PrefKeys.userPasswordKey, "")
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.stb_login -> {
                // Checks run in order and each failure returns early: agreement checkbox,
                // non-empty fields, phone length, then mode-specific prefixing of username before
                // isOneLogin.
                KeyboardUtils.hideSoftInput(this)
                iv_user.clearFocus()
                et_password.clearFocus()
                if (!tv_login_agree_select.isSelected) {
                    // Sets a fixed error text; tv_error becoming visible also moves tv_login_agree
                    // through the layout listener.
                    tv_error.text = "请阅读并同意相关协议"
                    tv_error.visibility = View.VISIBLE
                    return
                }
                this@LoginActivity.username = iv_user.text.toString()
                this@LoginActivity.password = et_password.text.toString()

                // Empty fields show tv_error with whatever text it last held.
                if (StringUtils.isEmpty(this@LoginActivity.username) || StringUtils.isEmpty(password)) {
                    tv_error.visibility = View.VISIBLE
                    return
                }

                // Digit-only names are checked against the length limit at the stored
                // countryCodeKey index, default 0, and the check is skipped until
                // fetchCountryCodes has filled the list. Example: with a limit of 11, a 12-digit
                // entry shows string_photo_number_login and stops.
                if (ValidationUtils.isDigitsOnly(username)) {
                    if (countryPhoneLenSum.size > 0
                        && username.length > countryPhoneLenSum[SpHelper.getInt(PrefKeys.countryCodeKey, 0)]) {
                        tv_error.text = resources.getString(R.string.string_photo_number_login)
                        tv_error.visibility = View.VISIBLE
                        return
                    }
                }

                // Enterprise mode is detected from the code field being shown; username becomes
                // "enterprise:CODE:name" before the code is checked, and an empty code shows an
                // error and stops.
                if (et_login_enterprise_code.isShown) {
                    val enterpriseCode = et_login_enterprise_code.text.toString()
                    username = "enterprise:$enterpriseCode:$username"
                    if (!StringUtils.isEmpty(enterpriseCode)) {
                        isOneLogin()
                        return
                    }
                    tv_error.text = "请输入企业代码"
                    tv_error.visibility = View.VISIBLE
                    return
                }
                // With accountType 0 the first character of the selector text is dropped: "+60"
                // gives areaCode "60" and username "local:name:60"; empty selector text sends "86"
                // and leaves areaCode unchanged. Other account types send "local:name".
                if (accountType == 0) {
                    val countryCode = select_phone_number.text
                    if (countryCode != null && countryCode != "") {
                        areaCode = countryCode.substring(1)
                        username =
                            "local:$username:${countryCode.subSequence(1, countryCode.length)}"
                    } else {
                        username = "local:$username:86"
                    }
                } else {
                    username = "local:$username"
                }
                isOneLogin()
            }
            R.id.iv_password_yes -> {

                // Flips visibility and records the new state for the mode currently shown only, so
                // each mode keeps its own choice.
                if (!passwordVisible) {
                    passwordVisible = true
                    iv_password_yes.isSelected = true
                    et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    if (et_login_enterprise_code.isShown) {
                        enterprisePasswordVisible = true
                    } else localPasswordVisible = true
                } else {
                    passwordVisible = false
                    iv_password_yes.isSelected = false
                    et_password.transformationMethod =
                        PasswordTransformationMethod.getInstance()
                    if (et_login_enterprise_code.isShown) {
                        enterprisePasswordVisible = false
                    } else localPasswordVisible = false
                }
                // Moves the cursor to the end of the password after the transformation change.
                et_password.setSelection(et_password.text.toString().length)
            }
            R.id.iv_remove_phone -> {
                iv_user.setText("")
                iv_remove_phone.visibility = View.GONE
            }
            R.id.tv_forget_password -> {
                ActivityJumpUtils.jump(this, ResetPasswordActivity::class.java)
            }
            R.id.tv_chang_login, R.id.tv_enterprise_add -> {
                ActivityJumpUtils.jump(this, RegisterActivity::class.java)
            }
            R.id.more_language -> {
                ActivityJumpUtils.jump(this, MoreLanguageActivity::class.java)
            }

            // Leaving enterprise mode hides the code field and view5, shows the forget-password
            // and enterprise-add links and restores the local visibility state; entering it does
            // the reverse. Fields are cleared only when no name is saved for the target mode.
            R.id.tv_account_switch -> {
                if (et_login_enterprise_code.isShown) {
                    et_login_enterprise_code.visibility = View.GONE
                    view5.visibility = View.GONE
                    if (StringUtils.isEmpty(SpHelper.getString(PrefKeys.userNameKey))) {
                        iv_user.setText("")
                        et_password.setText("")
                    }
                    tv_account_switch.text = resources.getString(R.string.user_firm_account_switch)
                    tv_forget_password.visibility = View.VISIBLE
                    tv_enterprise_add.visibility = View.VISIBLE
                    if (localPasswordVisible) {
                        iv_password_yes.isSelected = true
                        et_password.transformationMethod =
                            HideReturnsTransformationMethod.getInstance()
                    } else {
                        iv_password_yes.isSelected = false
                        et_password.transformationMethod =
                            PasswordTransformationMethod.getInstance()
                    }
                } else {
                    et_login_enterprise_code.visibility = View.VISIBLE
                    view5.visibility = View.VISIBLE
                    if (StringUtils.isEmpty(SpHelper.getString(PrefKeys.firmUserNameKey))) {
                        iv_user.setText("")
                        et_password.setText("")
                    }
                    tv_account_switch.text = resources.getString(R.string.user_account_switch)
                    tv_forget_password.visibility = View.GONE
                    tv_enterprise_add.visibility = View.GONE

                    if (enterprisePasswordVisible) {
                        iv_password_yes.isSelected = true
                        et_password.transformationMethod =
                            HideReturnsTransformationMethod.getInstance()
                    } else {
                        iv_password_yes.isSelected = false
                        et_password.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                }
            }
            // Both selectors open MobileNumberSelectionActivity with the code and name lists,
            // which are still empty if fetchCountryCodes has not completed; onResume reloads
            // select_phone_number from mobileNumberSelectionKey on return.
            R.id.select_pic -> {
                val bundle = Bundle()
                val intent = Intent(this, MobileNumberSelectionActivity::class.java)

                bundle.putStringArrayList("countryCodeSum", countryCodes)
                bundle.putStringArrayList("countryNameSum", countryNames)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            R.id.select_phone_number -> {
                val bundle = Bundle()
                val intent = Intent(this, MobileNumberSelectionActivity::class.java)
                bundle.putStringArrayList("countryCodeSum", countryCodes)
                bundle.putStringArrayList("countryNameSum", countryNames)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            // Toggles the agreement checkbox that the login button requires and clears any shown
            // error.
            R.id.tv_login_agree_select -> {
                tv_error.visibility = View.GONE
                tv_login_agree_select.isSelected = !tv_login_agree_select.isSelected
            }
        }
    }

    /**
     * Requests a token with a password grant, then stores the session and leaves this screen.
     */
    private fun login() {
        // admin gets username minus its first six characters when it contains "local:", so
        // "local:123:60" gives "123:60", and enterprise names send an empty value. It is computed
        // before the automatic-login branch below replaces username.
        var name = ""
        if (username.contains("local:")) {
            name = username.substring(6)
        }

        // Automatic login only: the stored "name" and "passw" replace the current credentials, and
        // pageState is cleared so this branch runs once.
        if (ApiClient.pageState == "login" && SpHelper.getString("name") != "") {
            username = SpHelper.getString("name")
            password = SpHelper.getString("passw")
            ApiClient.pageState = ""
        }
        loginProgressBar.visibility = View.VISIBLE
        ApiClient.requestState = 0
        // The map is filled inside concatMap at subscription, so it carries username and password
        // as set above.
        Observable.just(object : HashMapNull() {}).concatMap { hashMapNull ->
            hashMapNull["grant_type"] = "password"
            hashMapNull["password"] = password
            hashMapNull["username"] = username
            hashMapNull["admin"] = name
            ApiClient.getInstance().apiService.getToken(locale, hashMapNull)
        }.compose(ObservableTransformers.applySchedulers(this)).subscribe(object : BaseObserver<LoginModel>(presenter) {

            override fun onSuccess(result: LoginModel) {
                LoginSuccessHandler.handle(this@LoginActivity)
                // The push request carries a random identity and sets the account's user_id as
                // alias.
                val identity = Random().nextInt()
                val message = PushManager.PushMessage()
                message.action = 2
                message.alias = result.user_id
                message.isAliasAction = true
                PushManager.getInstance().handleAction(
                    applicationContext, identity, message)
                SpHelper.putBoolean(PrefKeys.isLoginKey, true)
                // The remember-password flag follows the mode shown at success, while which
                // credentials are stored follows the server's login_type.
                if (et_login_enterprise_code.isShown) {
                    SpHelper.putBoolean(PrefKeys.isFirmUserPasswordCheckKey, true)
                } else {
                    SpHelper.putBoolean(PrefKeys.isUserPasswordCheckKey, true)
                }
                if (result.login_type == "local") {
                    SpHelper.putString(PrefKeys.userNameKey, result.login_name)
                    SpHelper.putString(PrefKeys.userPasswordKey, password)
                } else if (result.login_type == "enterprise") {
                    SpHelper.putString(PrefKeys.firmUserNameKey, result.login_name)
                    SpHelper.putString(PrefKeys.firmUserCodeKey, et_login_enterprise_code.text.toString())
                    SpHelper.putString(PrefKeys.firmUserPasswordKey, password)
                }
                SpHelper.putString(PrefKeys.userIdKey, result.user_id)
                SpHelper.putString(PrefKeys.loginTypeKey, result.login_type)
                SpHelper.putString(PrefKeys.accessTokenKey, result.access_token)
                SpHelper.putString(PrefKeys.refreshTokenKey, result.refresh_token)
                // Builds the web URL from tokens, login name and type, name (empty when the server
                // sends none), user_id, a fixed app_id, hideHeader and selectedLanguage, appending
                // each value as received.
                val stringBuilder = SpannableStringBuilder()
                stringBuilder.append(ApiClient.loginWebUrl)
                stringBuilder.append("?access_token=").append(result.access_token)
                stringBuilder.append("&refresh_token=").append(result.refresh_token)
                stringBuilder.append("&login_name=").append(result.login_name)
                stringBuilder.append("&login_type=").append(result.login_type)
                stringBuilder.append("&name=")
                if (!TextUtils.isEmpty(result.name)) {
                    stringBuilder.append(result.name)
                }
                stringBuilder.append("&user_id=").append(result.user_id)
                stringBuilder.append("&app_id=app_mpm_android")
                stringBuilder.append("&hideHeader=1")
                stringBuilder.append("&lang=" + selectedLanguage)

                // Local logins go to SelectOrganizationActivity with the URL in the bundle; other
                // types add company_code and open MainActivity. Either way the URL is saved under
                // webUrlKey and this activity finishes.
                if (result.login_type == "local") {
                    val loginBundle = Bundle()
                    loginBundle.putString("webUrl", stringBuilder.toString())
                    SpHelper.putString(PrefKeys.webUrlKey, stringBuilder.toString())
                    ActivityJumpUtils.jump(this@LoginActivity, SelectOrganizationActivity::class.java, loginBundle)
                    finish()
                } else {
                    stringBuilder.append("&company_code=").append(result.company_code)
                    SpHelper.putString(PrefKeys.webUrlKey, stringBuilder.toString())
                    openActivity(this@LoginActivity, MainActivity::class.java)
                    finish()
                }
            }

            // Clears both remember-password flags and maps the error field of the JSON message to
            // a message; unlisted errors show nothing, and the password error shows only if
            // tv_error is not already shown.
            override fun onFailure(message: String) {
                loginProgressBar.visibility = View.GONE
                SpHelper.putBoolean(PrefKeys.isUserPasswordCheckKey, false)
                SpHelper.putBoolean(PrefKeys.isFirmUserPasswordCheckKey, false)
                when (GsonUtils.toJsonObject(message).getString("error")) {
                    "invalid_grant", "user_not_found" -> {
                        if (!tv_error.isShown) {
                            ToastUtils.showShortToastRes(R.string.login_user_password_error)
                            tv_error.visibility = View.VISIBLE
                        }
                    }
                    "company_unavailable" -> {
                        ToastUtils.showShortToastRes(R.string.software_is_disabled)
                    }
                    "company_not_found" -> {
                        ToastUtils.showShortToastRes(R.string.enterprise_code_error)
                    }
                    "company_expired" -> {
                        ToastUtils.showShortToastRes(R.string.software_has_expired)
                    }
                }
            }

            // onSuccess does not hide the progress bar itself; this does.
            override fun onComplete() {
                loginProgressBar.visibility = View.GONE
            }
        })
    }

    /**
     * Two Back presses within 2000 ms close every activity and end the process. Example: presses
     * at t and t+1500 exit; at t and t+2500 the second press shows the toast again and becomes the
     * new reference time.
     */
    public override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val time = System.currentTimeMillis()
            if (time - mBackPressed <= 2000) {
                ActivityStack.getInstance().finishAll()
                exitProcess(0)
            } else {
                ToastUtils.showShortFormattedToast(String.format(StringUtils.getString(R.string.press_again_to_exit), StringUtils.getString(R.string.app_name)))
                mBackPressed = time
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * requestState is 2 while the request runs and goes back to 0 on success or failure.
     */
    private fun fetchCountryCodes() {
        if (NetworkUtils.isNetworkAvailable()) {
            ApiClient.requestState = 2
            Observable.just(HashMapNull()).concatMap {
                ApiClient.getInstance().apiService.getCountryCode(ApiClient.CRY_CODE_URL)
            }.compose(ObservableTransformers.applySchedulers(this))
                .subscribe(object : BaseObserver<String>(presenter) {

                    override fun onSuccess(response: String) {
                        ApiClient.requestState = 0
                        try {
                            // Expects code "200" and a resultData string holding a list array;
                            // each item becomes a CountryCodeModel appended to all three lists at
                            // once, keeping their indexes aligned. Other codes are shown as a
                            // toast, and a JSONException is only printed.
                            if (GsonUtils.toJsonObject(response).getString("code") == "200") {
                                val gson = Gson()
                                val data = GsonUtils.toJsonObject(response).getString("resultData")
                                val array = JsonParser().parse(
                                    GsonUtils.toJsonObject(data).getString("list")).asJsonArray
                                for (bean in array) {
                                    val countryCodeModel: CountryCodeModel = gson.fromJson(
                                        bean, CountryCodeModel::class.java)
                                    countryCodes.add(countryCodeModel.countryCode)
                                    countryNames.add(countryCodeModel.countryName)
                                    countryPhoneLenSum.add(countryCodeModel.phoneLength)
                                }
                            } else {
                                ToastUtils.showShortFormattedToast(GsonUtils.toJsonObject(response).getString("code"))
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    override fun onFailure(message: String) {
                        ApiClient.requestState = 0
                        ToastUtils.showShortFormattedToast(message)
                    }
                })
        } else {
            // Without a network the lists stay empty, so onClick skips the phone length check.
            ToastUtils.showShortFormattedToast(resources.getString(R.string.string_country_code))
        }
    }


    override fun onResume() {
        super.onResume()
        // Rereads the dialing code on every resume, "+86" when nothing is stored, so a value
        // written to mobileNumberSelectionKey while away shows on return.
        select_phone_number.text = SpHelper.getString(PrefKeys.mobileNumberSelectionKey, "+86")
        UpdateChecker.checkUpgrade(this)
        // "chinese" gives zh_CN for both values, "english" gives en, "system" or unset gives
        // selectedLanguage "system" and a locale of zh_CN or en by device language; any other
        // value keeps the previous ones.
        val language = SpHelper.getString("morelang")
        when {
            language == "chinese" -> {
                selectedLanguage = "zh_CN"
                locale = "zh_CN"
            }
            language == "system" -> {
                selectedLanguage = "system"
                val currentLanguage = LanguageUtils.getLanguage(this)
                locale = if (currentLanguage.contains("zh")) {
                    "zh_CN"
                } else {
                    "en"
                }
            }
            language == "" -> {
                selectedLanguage = "system"
                val currentLanguage = LanguageUtils.getLanguage(this)
                locale = if (currentLanguage.contains("zh")) {
                    "zh_CN"
                } else {
                    "en"
                }
            }
            language == "english" -> {
                selectedLanguage = "en"
                locale = "en"
            }
        }
    }

    // Checks the account state with the server before the actual login
    fun isOneLogin() {
        // Maintenance is checked synchronously before every account check; when maintenanceState
        // is 1 it is reset to 0, all activities finish and DownTimeActvity opens.
        HomeActivity.MaintenanceCheckHolder.runCheckMaintenanceSync(extras)
        if (ApiClient.maintenanceState == 1) {
            ApiClient.maintenanceState = 0
            ActivityStack.getInstance().finishAll()
            ActivityJumpUtils.jump(this, DownTimeActvity::class.java, extras)
        } else {
            Observable.just(object : HashMapNull() {}).concatMap { hashMapNull ->
                hashMapNull["password"] = password
                hashMapNull["username"] = username
                ApiClient.getInstance().apiService.isOneLogin(locale, hashMapNull)
            }.compose(ObservableTransformers.applySchedulers(this))
                .subscribe(object : BaseObserver<BaseModels<IsLoginModel>>(presenter) {

                    override fun onSuccess(data: BaseModels<IsLoginModel>) {
                        // The server code picks the next step: 1 or 2 show the password error
                        // unless one is shown, 3 and 4 toast, 11 opens the account-completion
                        // page, 12 the phone-verification page and 200 continues to login; any
                        // other code does nothing.
                        when (data.code) {
                            1, 2 -> {
                                if (!tv_error.isShown) {
                                    tv_error.text = resources.getString(R.string.login_user_password_error)
                                    tv_error.visibility = View.VISIBLE
                                }
                            }
                            3 -> {
                                ToastUtils.showShortToastRes(R.string.software_is_disabled)
                            }
                            4 -> {
                                ToastUtils.showShortToastRes(R.string.software_has_expired)
                            }
                            11 -> {
                                // Both pages get usercenterUrl as belongto, source mpmMobile,
                                // selectedLanguage and areaCode; code 11 adds the user id and code
                                // 12 the mobile number.
                                val stringBuilder = SpannableStringBuilder(ApiClient.accountCompleteUrl)
                                val datas = data.datas
                                stringBuilder.append("?belongto=").append(datas?.usercenterUrl)
                                    .append("&userId=").append(datas?.id)
                                    .append("&source=mpmMobile")
                                    .append("&lang=" + selectedLanguage)
                                    .append("&areaCode=" + areaCode)
                                val bundle = Bundle()
                                bundle.putString("webUrl", stringBuilder.toString())
                                ActivityJumpUtils.jump(this@LoginActivity, WebViewActivity::class.java, bundle)
                            }
                            12 -> {
                                val stringBuilder = SpannableStringBuilder(ApiClient.phoneVerifyUrl)
                                val datas = data.datas
                                stringBuilder.append("?belongto=").append(datas?.usercenterUrl)
                                    .append("&phone=").append(datas?.mobile)
                                    .append("&source=mpmMobile")
                                    .append("&lang=" + selectedLanguage)
                                    .append("&areaCode=" + areaCode)
                                val bundle = Bundle()
                                bundle.putString("webUrl", stringBuilder.toString())
                                ActivityJumpUtils.jump(this@LoginActivity, WebViewActivity::class.java, bundle)
                            }
                            200 -> {
                                login()
                            }
                        }
                    }

                    override fun onFailure(message: String) {
                        ToastUtils.showShortFormattedToast(message)
                    }
                })
        }
    }

    /**
     * Sticky WebModel events start a login from outside this screen: an empty companyCode gives
     * "local:username", otherwise "enterprise:code:username". areaCode is the part of
     * params.username before its first colon, or the whole name when it has none, so "60:123"
     * gives "60".
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public fun onLoginMainThread(webModel: WebModel) {
        if (TextUtils.isEmpty(webModel.params.companyCode)) {
            username = "local:${webModel.params.username}"
        } else {
            username =
                "enterprise:${webModel.params.companyCode}:${webModel.params.username}"
        }
        password = webModel.params.password
        areaCode = webModel.params.username.substringBefore(":")
        isOneLogin()
    }

    /**
     * Returns the SIM's country ISO upper-cased, so "my" becomes "MY"; initData compares the
     * result with "MY".
     */
    @SuppressLint("ServiceCast")
    fun getSimCountry(context: Context): String {
        val manager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simCountry = manager.simCountryIso
        return simCountry.uppercase()
    }

}
