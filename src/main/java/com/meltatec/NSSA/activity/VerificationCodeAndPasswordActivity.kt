/*
 * Lets a user who arrives with an area code and phone number request an SMS code, set a new
 * password with it, and then sign in with that password. initData reads the extras and wires the
 * click handlers and input watchers. Tapping the SMS button opens a slide captcha, and passing it
 * calls requestSms, which starts a 60-second countdown on the button. Tapping the login button
 * calls submitNewPassword, and a code of 200 leads to login, which trades a "local:" username for
 * tokens, stores them through SpHelper and opens the web view. sendingSms and countDownTimer are
 * shared by the click handler, requestSms and onDestroy.
 */
package com.meltatec.NSSA.activity

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.text.Editable
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.meltatec.NSSA.MyApplication
import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.BaseModels
import com.meltatec.NSSA.model.LoginModel
import com.meltatec.NSSA.networks.HashMapNull
import com.meltatec.NSSA.utlis.GsonUtils
import com.meltatec.NSSA.utlis.LanguageUtils
import com.meltatec.NSSA.utlis.LocaleUtils
import com.meltatec.NSSA.utlis.NetworkUtils
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SdkInitializer
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.InputFieldWatcher
import com.meltatec.NSSA.utlis.StatusBarUtils
import com.meltatec.NSSA.utlis.ToastUtils
import com.luozm.captcha.Captcha
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_verification_code_password.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import api.ApiClient
import api.ObservableTransformers

/**
 * 验证验证码并设置用户密码页面
 */
class VerificationCodeAndPasswordActivity : BaseActivity(), View.OnClickListener {
    // 是否在发送中
    private var sendingSms = false
    // 倒计时对象
    var countDownTimer: CountDownTimer? = null
    /**
     * Filled from the intent extras in initData and left empty if an extra is missing; both go
     * into the SMS URL, the saveNew request body and the "local:" username that login receives.
     */
    var areaCode: String = ""
    var phoneNumber: String = ""

    /**
     * Nothing is wired here; every click listener and text watcher is attached in initData.
     */
    override fun initListener() {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_verification_code_password
    }

    /**
     * Sets the status bar look, copies the extras, then attaches listeners; the watchers keep the
     * login button disabled until both fields hold six or more characters.
     */
    override fun initData() {
        StatusBarUtils.setStatusBarColor(this, R.color.status_text)
        StatusBarUtils.setStatusBarLightMode(this,true,false)

        // Only the keys "areaCode" and "phoneNo" are read; the !! makes a present key with a null
        // string value throw instead of leaving the field empty.
        if (intent != null && intent.extras != null){
            val bundle = intent.extras!!
            for (key in bundle.keySet()){
                if (key == "areaCode"){
                    areaCode = bundle.getString("areaCode")!!
                }else if (key == "phoneNo"){
                    phoneNumber = bundle.getString("phoneNo")!!
                }
            }
        }

        vp_iv_back.setOnClickListener(this)
        iv_remove_phone.setOnClickListener(this)
        stb_send_sms.setOnClickListener(this)
        iv_password_yes.setOnClickListener(this)
        stb_login.setOnClickListener(this)


        // Calls to super keep the base InputFieldWatcher behaviour for et_code and iv_remove_phone
        // before this class swaps the leading icon and re-checks the login button.
        val etCodeListener: InputFieldWatcher = object : InputFieldWatcher(et_code,3,iv_remove_phone) {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
            }

            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                // The active icon is shown while the code field has any text and the inactive one
                // once it is empty.
                if (et_code.text.toString() != "" && et_code.text != null){
                    val drawable: Drawable = resources.getDrawable(R.drawable.ic_phonenumber_ac)
                    drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                    et_start_pic.setImageDrawable(drawable)

                } else {
                    val drawable: Drawable = resources.getDrawable(R.drawable.ic_phonenumber_de)
                    drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                    et_start_pic.setImageDrawable(drawable)

                }
                // Both fields are checked on every edit, so a change to either one can flip the
                // button; for example code "12345" with password "abcdef" leaves it disabled, and
                // typing a sixth digit enables it.
                if (et_code.text.toString().length >= 6 && et_password.text.toString().length >= 6) {
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.colorPrimary))
                    stb_login.setPressedBackgroundColor(resources.getColor(R.color.colorPrimary))
                    stb_login.setEnabled(true)
                } else {
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
                    stb_login.setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
                    stb_login.setEnabled(false)
                }
            }
        }
        et_code.addTextChangedListener(etCodeListener)

        // This watcher does not call super in onTextChanged and only repeats the six-character
        // check from the code watcher, so both fields keep the button in step.
        val etPasswordListener: InputFieldWatcher = object : InputFieldWatcher(et_password,1) {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (et_code.text.toString().length >= 6 && et_password.text.toString().length >= 6) {
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.colorPrimary))
                    stb_login.setPressedBackgroundColor(resources.getColor(R.color.colorPrimary))
                    stb_login.setEnabled(true)
                } else {
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
                    stb_login.setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
                    stb_login.setEnabled(false)
                }
            }
        }
        et_password.addTextChangedListener(etPasswordListener)
    }

    /**
     * Sends each tappable view from initData to its action; any other id does nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.vp_iv_back -> closeActivity()
            R.id.iv_remove_phone -> {
                // Clearing the text fires the code watcher, which switches to the inactive icon
                // and disables the login button.
                et_code.setText("")
                iv_remove_phone.visibility = View.GONE
            }
            R.id.iv_password_yes -> {
                // A selected toggle means plain text and an unselected one means masked text.
                iv_password_yes.setSelected(!iv_password_yes.isSelected)
                if (iv_password_yes.isSelected()) {
                    et_password.setTransformationMethod(
                        HideReturnsTransformationMethod.getInstance()
                    )
                } else {
                    et_password.setTransformationMethod(
                        PasswordTransformationMethod.getInstance()
                    )
                }
                // Moves the cursor to the end of the password after the display mode changes.
                et_password.setSelection(et_password.getText().toString().length)
            }
            R.id.stb_send_sms -> {
                // A second tap is ignored while a request is in flight; requestSms sets the flag
                // and its onSuccess or onError clears it.
                if (sendingSms) return
                showCaptchaDialog()
            }
            R.id.stb_login -> {
                submitNewPassword()
            }
        }
    }

    /**
     * Cancels a running countdown so its ticks do not update the button after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.let {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
    }

    /**
     * 关闭页面
     */
    private fun closeActivity() {
        finish()
    }


    /**
     * 密码登录
     *
     * @param phoneNumber
     * @param password
     */
    private fun login(phoneNumber: String, password: String) {
        // The raw username and password are stored under "name" and "passw" before the token
        // request is sent.
        SpHelper.putString(
            "name",
            phoneNumber
        )
        SpHelper.putString(
            "passw",
            password
        )
        // The language code is worked out from the saved "morelang" setting and sent with the
        // token request.
        val returnLang = LocaleUtils.getLanguageCode(
            this,
            SpHelper.getString("morelang")
        )

        // Takes everything after the first six characters, the length of "local:". For example
        // "local:5551234:1" gives "5551234:1", which is sent as "admin".
        var code = ""
        if (phoneNumber.contains("local:")){
            code = phoneNumber.substring(6)
        }

        // An empty map is filled inside concatMap, so the token request is built only when the
        // chain is subscribed; the retry counter is reset just before.
        val ob = Observable.just(object : HashMapNull() {})
        ApiClient.retryCount = 0
        ob.concatMap { stringHashMap ->
            stringHashMap["grant_type"] = "password"
            stringHashMap["password"] = password
            stringHashMap["username"] = phoneNumber
            stringHashMap["admin"] = code
            ApiClient.getInstance().apiService.getToken(returnLang, stringHashMap)
        }.compose(ObservableTransformers.applySchedulers(this))
            .subscribe(object : BaseObserver<LoginModel>(presenter) {
                override fun onSuccess(loginModel: LoginModel) {
                    SdkInitializer.initApp(this@VerificationCodeAndPasswordActivity)

                    // The login and password-check flags are set before the credentials and tokens
                    // are saved.
                    SpHelper.putBoolean(PrefKeys.isLoginKey, true)
                    SpHelper.putBoolean(
                        PrefKeys.isUserPasswordCheckKey,
                        true
                    )
                    // The username and password are stored under local or enterprise keys
                    // depending on login_type; any other type stores neither.
                    if (loginModel.login_type.equals("local")){
                        SpHelper.putString(PrefKeys.userNameKey, loginModel.login_name)
                        SpHelper.putString(PrefKeys.userPasswordKey, password)
                    }else if (loginModel.login_type.equals("enterprise")){
                        SpHelper.putString(PrefKeys.firmUserNameKey, loginModel.login_name)
                        SpHelper.putString(PrefKeys.firmUserCodeKey, et_login_enterprise_code.text.toString())
                        SpHelper.putString(PrefKeys.firmUserPasswordKey, password)
                    }
                    SpHelper.putString(PrefKeys.userIdKey, loginModel.user_id)
                    SpHelper.putString(PrefKeys.loginTypeKey, loginModel.login_type)
                    SpHelper.putString(PrefKeys.accessTokenKey, loginModel.access_token)
                    SpHelper.putString(PrefKeys.refreshTokenKey, loginModel.refresh_token)
                    SpHelper.putInt(PrefKeys.expiresInKey, loginModel.expires_in)
                    // expires_in is in seconds and becomes an absolute time in milliseconds; for
                    // example 7200 gives now plus 7,200,000 ms, and the 1000L keeps the product a
                    // Long.
                    val expiresInMillis = System.currentTimeMillis() + loginModel.expires_in * 1000L // 转换为毫秒
                    SpHelper.putLong(PrefKeys.expireTimeKey, expiresInMillis)

                    // Passes the tokens and user details on to the web side, then this screen
                    // closes.
                    SdkInitializer.openWebWithTokens(
                        this@VerificationCodeAndPasswordActivity,
                        loginModel.access_token,
                        loginModel.refresh_token,
                        loginModel.user_id,
                        loginModel.login_name,
                        loginModel.login_type,
                        loginModel.name,
                        returnLang
                    )
                    finish()
                }

                override fun onFailure(result: String?) {
                    // With no network only a toast appears and the stored check flags are kept.
                    if (!NetworkUtils.isNetworkAvailable()) {
                        ToastUtils.showShortToastRes(R.string.please_open_the_network)
                    } else {
                        // Both password-check flags are cleared before the "error" field of the
                        // response JSON picks a message; an error value not listed here shows
                        // nothing.
                        SpHelper.putBoolean(
                            PrefKeys.isUserPasswordCheckKey,
                            false
                        )
                        SpHelper.putBoolean(
                            PrefKeys.isFirmUserPasswordCheckKey,
                            false
                        )
                        when (GsonUtils.toJsonObject(result).getString("error")) {
                            "invalid_grant" -> {
                                val error_txt: TextView = tv_error
                                // The toast appears only while the error label is still hidden, so
                                // repeated failures do not show it again.
                                if (!error_txt.isShown) {
                                    ToastUtils.showShortToastRes(R.string.login_user_password_error)
                                    error_txt.visibility = View.VISIBLE
                                }
                            }
                            "user_not_found" -> {
                                val error_txt: TextView = tv_error
                                if (!error_txt.isShown) {
                                    ToastUtils.showShortToastRes(R.string.login_user_password_error)
                                    error_txt.visibility = View.VISIBLE
                                }
                            }
                            "company_not_found" -> {
                                ToastUtils.showShortToastRes(R.string.enterprise_code_error)
                            }
                            "company_expired" -> {
                                ToastUtils.showShortToastRes(R.string.software_has_expired)
                            }
                            "company_unavailable" -> {
                                ToastUtils.showShortToastRes(R.string.software_is_disabled)
                            }
                        }
                    }
                }

                override fun onComplete() {}
            })
    }

    /**
     * Trims both fields before sending, so surrounding spaces are not sent even though they
     * counted toward the six characters that enabled the button.
     */
    private fun submitNewPassword(){
        val phoneCode = et_code.text.toString().trim()
        val password = et_password.text.toString().trim()
        val url = ApiClient.baseUrl + "/odms/common/member/activate/saveNew"

        val app = MyApplication.getContext()!!
        // Posts a JSON body with areaCode, code, phone and pwd, using the language from the
        // application context.
        val observable = ApiClient.getInstance().apiService.postJson(
            LanguageUtils.getLanguage(app),
            url,
            RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), GsonUtils.toJson(hashMapOf("areaCode" to areaCode ,"code" to phoneCode,"phone" to phoneNumber,"pwd" to  password)))
        )
        observable.compose(
            ObservableTransformers.applySchedulers(
                app
            )
        ).subscribe(object: BaseObserver<BaseModels<Any>>(presenter){
            override fun onSuccess(data: BaseModels<Any>) {
                // On code 200 the same password signs in at once under the "local:phone:areaCode"
                // username; any other code shows the server message, and onFailure does nothing.
                if (data.getCode() == 200){
                    val datas = data.datas
                    val map = datas as Map<String, Any>
                    login("local:$phoneNumber:$areaCode", password)
                }else{
                    ToastUtils.showShortFormattedToast(data.getMessage())
                }
            }

            override fun onFailure(result: String?) {
            }
        })
    }

    private fun requestSms(){
        // The area code and phone number are placed in the query string as they are.
        val url = ApiClient.baseUrl + "/odms/common/member/phonecodeNew?areaCode=$areaCode&mobile=${phoneNumber}"
        val observable = ApiClient.getInstance().apiService.getByUrl(url)
        // Set before subscribing so that taps during the request are ignored by onClick.
        sendingSms = true
        observable.compose(
            ObservableTransformers.applySchedulers(
                this
            )
        ).subscribe(object: BaseObserver<BaseModels<Any>>(presenter){
            override fun onSuccess(data: BaseModels<Any>) {
                sendingSms = false
                // On success the button is disabled for the countdown; the timer is made on the
                // first success and restarted through start() afterwards.
                if (data.code == 200){
                    ToastUtils.showShortToastRes(R.string.errcode_success)
                    stb_send_sms.setEnabled(false)
                    if (countDownTimer == null) {
                        countDownTimer = object : CountDownTimer(60000, 1000) // 倒计时60秒，1秒触发一次
                        {
                            override fun onTick(millisUntilFinished: Long) {
                                // Shows whole seconds left; for example 59500 ms remaining gives
                                // "59s".
                                stb_send_sms.setText((millisUntilFinished / 1000).toString() + "s")
                            }

                            // Puts back the resend label and enables the button so another captcha
                            // and SMS round can begin.
                            override fun onFinish() {
                                stb_send_sms.setText(resources.getString(R.string.login_resend_sms_code))
                                stb_send_sms.setEnabled(true)
                                cancel()
                            }
                        }.start()
                    } else {
                        countDownTimer!!.start()
                    }
                } else {
                    ToastUtils.showShortFormattedToast(data.message)
                }
            }

            // Clears the in-flight flag so the SMS button works again, and shows the error text.
            override fun onError(e: Throwable) {
                sendingSms = false
                ToastUtils.showShortFormattedToast(e.localizedMessage)
            }

            override fun onFailure(result: String?) {

            }

            // Shows the reason as a toast.
            override fun onException(reason: BaseObserver.ExceptionReason?) {
                ToastUtils.showShortFormattedToast(reason.toString())
            }
        })
    }

    /**
     * Builds a dialog holding the captcha view; only a passed captcha goes on to requestSms, and
     * the close icon or too many failures just dismiss it.
     */
    private fun showCaptchaDialog(){
        // 加载布局
        val view = LayoutInflater.from(this).inflate(R.layout.include_captcha_view,null)
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.setContentView(view)
        // 获取控件
        val captCha = view.findViewById<View>(R.id.captCha) as Captcha
        (view.findViewById<View>(R.id.ic_close) as ImageView).setOnClickListener {
            dialog.dismiss()
        }
        captCha.apply {
            // Allows three failed attempts before onMaxFailed is called.
            maxFailedCount = 3
            setCaptchaListener(object : Captcha.CaptchaListener {
                override fun onFailed(failedCount: Int): String? { // failedCount是已经失败的次数
                    // After each failure a new random puzzle image from the twelve captcha images
                    // is shown.
                    when((1..12).random()) {
                        1 -> {
                            captCha.bitmap = R.mipmap.captcha_1
                        }
                        2 -> {
                            captCha.bitmap = R.mipmap.captcha_2
                        }
                        3 -> {
                            captCha.bitmap = R.mipmap.captcha_3
                        }
                        4 -> {
                            captCha.bitmap = R.mipmap.captcha_4
                        }
                        5 -> {
                            captCha.bitmap = R.mipmap.captcha_5
                        }
                        6 -> {
                            captCha.bitmap = R.mipmap.captcha_6
                        }
                        7 -> {
                            captCha.bitmap = R.mipmap.captcha_7
                        }
                        8 -> {
                            captCha.bitmap = R.mipmap.captcha_8
                        }
                        9 -> {
                            captCha.bitmap = R.mipmap.captcha_9
                        }
                        10 -> {
                            captCha.bitmap = R.mipmap.captcha_10
                        }
                        11 -> {
                            captCha.bitmap = R.mipmap.captcha_11
                        }
                        12 -> {
                            captCha.bitmap = R.mipmap.captcha_12
                        }
                        else -> {
                            captCha.bitmap = R.mipmap.captcha_1
                        }
                    }
                    // The attempts left are maxFailedCount minus failedCount; after the first
                    // failure that is 3 - 1 = 2.
                    Toast.makeText(this@VerificationCodeAndPasswordActivity, "验证失败，您还有${maxFailedCount - failedCount}次机会", Toast.LENGTH_SHORT).show()
                    captCha.reset(false) // 手动调用重置auth的属性
                    return "验证失败"
                }

                // The dialog closes without sending an SMS.
                override fun onMaxFailed(): String? { // 超过最大的失败次数会回调此方法
                    Toast.makeText(this@VerificationCodeAndPasswordActivity, "验证超过次数，你的帐号被封锁", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                    return "可以走了"
                }

                // The dialog is closed before the SMS is requested, and the captcha is then reset
                // to its passed state.
                override fun onAccess(time: Long): String? {
                    dialog.dismiss()
                    requestSms()
                    captCha.reset(true) // 手动调用使auth验证正确
                    return "验证通过"
                }
            })
        }
        // The dialog is made full width, centred and animated, and it is shown only when it has a
        // window.
        val win: Window? = dialog.window
        if (win != null) {
            win.decorView.setPadding(0, 0, 0, 0)
            val lp: WindowManager.LayoutParams = win.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.CENTER
            win.setWindowAnimations(R.style.main_menu_animStyle)
            win.attributes = lp
            dialog.show()
        }
    }
}
