/*
 * Runs a password-reset screen where the user enters a phone number, passes an image captcha to
 * get an SMS code, and then submits that code with a new password. Three text watchers call
 * refreshSubmitState after each edit, so the submit button is only enabled while all three fields
 * hold enough input. Tapping send-SMS stores the validated number in phoneNum and opens the
 * captcha dialog. CaptchaCallback.onAccess then calls sendSmsCode, which reads phoneNum and, on
 * code 200, starts a 60-second resend countdown. Tapping submit re-checks every field, overwrites
 * phoneNum, and calls resetPassword, which closes the screen when the server answers 200.
 */
package com.meltatec.NSSA.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.BaseModels
import com.meltatec.NSSA.networks.HashMapNull
import com.meltatec.NSSA.utlis.InputFieldWatcher
import com.meltatec.NSSA.utlis.LocaleUtils
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.StatusBarUtils
import com.meltatec.NSSA.utlis.StringUtils
import com.meltatec.NSSA.utlis.ToastUtils
import com.meltatec.NSSA.utlis.ValidationUtils
import com.meltatec.NSSA.view.StateButton
import com.luozm.captcha.Captcha

import io.reactivex.Observable

import kotlin.random.Random

import api.ApiClient
import api.ObservableTransformers

class ResetPasswordActivity : BaseActivity(), View.OnClickListener {

    // 密码可见性
    private var isPasswordVisible = false
    // 标记是否已经显示过密码规范
    private var isShowNorm = false

    /**
     * Created on the first successful SMS send and restarted on later ones, so one timer instance
     * drives the resend button. onDestroy cancels and clears it.
     */
    var countDownTimer: CountDownTimer? = null

    // 区号数据列表
    private val countryCodeList = ArrayList<String>()
    /**
     * Sent together with countryCodeList as string-array extras when the country picker is opened.
     */
    private val countryNameList = ArrayList<String>()
    // 校验后的手机号
    private var phoneNum = ""

    override fun getLayoutId(): Int = R.layout.activity_reset_or_change_password

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Sets up the status bar and the return-to-login label, registers this activity as the click
     * listener for six views, and attaches a watcher to each input field.
     */
    override fun initData() {
        // 状态栏颜色
        StatusBarUtils.setStatusBarColor(this, R.color.status_text)

        // 状态栏亮色模式
        StatusBarUtils.setStatusBarLightMode(this, true, false)

        // 账号登录
        findViewById<TextView>(R.id.tv_return_login).text = SpannableStringBuilder().apply {
            // The two strings are appended one after the other. Only the first one's length is
            // tinted grey, so the second part keeps the TextView's default colour. The first
            // string's length is taken again from resources to find where the tinted range ends.
            append(StringUtils.getString(R.string.login_account_login))
                .append(StringUtils.getString(R.string.login_go_login))
            setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        this@ResetPasswordActivity,
                        R.color.zcccccc
                    )
                ), 0, StringUtils.getString(R.string.login_account_login).length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }

        // 账号登录
        findViewById<TextView>(R.id.tv_return_login).setOnClickListener(this)
        // 发送验证码
        findViewById<StateButton>(R.id.stb_send_sms).setOnClickListener(this)
        //  登录
        findViewById<StateButton>(R.id.stb_login).setOnClickListener(this)
        // 眼睛密码
        findViewById<ImageView>(R.id.iv_password_yes).setOnClickListener(this)
        // 删除手机号输入
        findViewById<ImageView>(R.id.iv_remove_phone).setOnClickListener(this)
        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)

        // Each watcher lets its InputFieldWatcher base handle the edit first and then calls
        // refreshSubmitState. This keeps the submit button in step with edits to any of the three
        // fields.
        findViewById<AppCompatEditText>(R.id.et_phone).addTextChangedListener(
            PhoneTextWatcher(
                this,
                findViewById(R.id.et_phone),
                findViewById(R.id.iv_remove_phone)
            )
        )
        findViewById<AppCompatEditText>(R.id.et_sms_code).addTextChangedListener(
            SmsCodeTextWatcher(
                this,
                findViewById(R.id.et_sms_code)
            )
        )
        findViewById<AppCompatEditText>(R.id.et_set_new_password).addTextChangedListener(
            PasswordTextWatcher(
                this,
                findViewById(R.id.et_set_new_password)
            )
        )
    }

    /**
     * 监听事件
     */
    override fun initListener() {
    }

    /**
     * 监听手机改变
     */
    private class PhoneTextWatcher(
        private val activity: ResetPasswordActivity,
        et: View,
        ivRemove: View
    ) : InputFieldWatcher(et as AppCompatEditText,5, ivRemove as ImageView) {
        /**
         * Runs the base handling before refreshing, so the submit check sees the edited text.
         */
        override fun afterTextChanged(s: Editable) {
            super.afterTextChanged(s)
            activity.refreshSubmitState()
        }
    }

    private class SmsCodeTextWatcher(
        private val activity: ResetPasswordActivity,
        et: View
    ) : InputFieldWatcher(et as AppCompatEditText,3) {
        override fun afterTextChanged(s: Editable) {
            super.afterTextChanged(s)
            activity.refreshSubmitState()
        }
    }

    private class PasswordTextWatcher(
        private val activity: ResetPasswordActivity,
        et: View
    ) : InputFieldWatcher(et as AppCompatEditText,3) {
        override fun afterTextChanged(s: Editable) {
            super.afterTextChanged(s)
            activity.refreshSubmitState()
        }
    }

    /**
     * 刷新确认按钮（手机、验证码、新密码均已填写则变亮）。
     */
    private fun refreshSubmitState() {
        // The phone is trimmed here but not validated. Any non-blank text counts, and the real
        // format check happens only in onClick.
        val phone = findViewById<AppCompatEditText>(R.id.et_phone).text.toString().trim()
        val code = findViewById<AppCompatEditText>(R.id.et_sms_code).text.toString()
        val password = findViewById<AppCompatEditText>(R.id.et_set_new_password).text.toString()
        // For example, phone "138", code "12345" and password "abcdef" give false, because the
        // code has five characters and needs six. The code is not trimmed, while the password is
        // trimmed before its length check.
        val enabled = phone.isNotEmpty() && code.length >= 6 && password.trim().length >= 6
        findViewById<StateButton>(R.id.stb_login).apply {
            // Both the normal and the pressed background get the same colour, so a disabled button
            // shows no press feedback.
            setNormalBackgroundColor(resources.getColor(if (enabled) R.color.colorPrimary else R.color.b5ddff))
            setPressedBackgroundColor(resources.getColor(if (enabled) R.color.colorPrimary else R.color.b5ddff))
            isEnabled = enabled
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> finish()
            // 返回登录页面
            R.id.tv_return_login -> finish()

            // phoneNum is set here before the captcha opens, because sendSmsCode reads it later
            // from the captcha callback. An empty result from getPhoneNumber is treated as an
            // invalid number.
            R.id.stb_send_sms -> {
                // 发送短信验证码
                phoneNum = findViewById<AppCompatEditText>(R.id.et_phone).text.toString().trim()
                phoneNum = ValidationUtils.getPhoneNumber(phoneNum)
                if (!StringUtils.isEmpty(phoneNum)) {
                    showCaptchaDialog()
                } else {
                    ToastUtils.showShortFormattedToast("请输入正确手机号")
                }
            }

            // 密码可见/隐藏
            R.id.iv_password_yes -> {
                // Flips the flag, the eye icon's selected state and the field's transformation
                // together, so all three always match.
                if (!isPasswordVisible) {
                    isPasswordVisible = true
                    findViewById<ImageView>(R.id.iv_password_yes).isSelected = true
                    findViewById<AppCompatEditText>(R.id.et_set_new_password).transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                } else {
                    isPasswordVisible = false
                    findViewById<ImageView>(R.id.iv_password_yes).isSelected = false
                    findViewById<AppCompatEditText>(R.id.et_set_new_password).transformationMethod =
                        PasswordTransformationMethod.getInstance()
                }
                // Moves the cursor to the end of the text after the transformation changes, so
                // typing continues after the last character.
                findViewById<AppCompatEditText>(R.id.et_set_new_password).run {
                    setSelection(this.text.toString().length)
                }
            }

            // 清除文本框内容
            R.id.iv_remove_phone -> {
                // The phone watcher also fires here, which refreshes the submit button.
                findViewById<AppCompatEditText>(R.id.et_phone).setText("")
                findViewById<ImageView>(R.id.iv_remove_phone).visibility = View.GONE
            }

            // 选择手机号所属的国家
            R.id.select_pic, R.id.select_phone_number -> {
                // Both lists travel as string-array extras under the keys countryCodeSum and
                // countryNameSum.
                val intent = Intent(this, MobileNumberSelectionActivity::class.java)
                val bundle = Bundle().apply {
                    putStringArrayList("countryCodeSum", countryCodeList)
                    putStringArrayList("countryNameSum", countryNameList)
                }
                intent.putExtras(bundle)
                startActivity(intent)
            }

            // 重置密码
            R.id.stb_login -> {
                // Fields are checked in a fixed order: phone, then SMS code present, then password
                // present, then password rule. Each failure shows one toast and stops.
                phoneNum = findViewById<AppCompatEditText>(R.id.et_phone).text.toString().trim()
                phoneNum = ValidationUtils.getPhoneNumber(phoneNum)
                if (StringUtils.isEmpty(phoneNum)) {
                    ToastUtils.showShortFormattedToast("请输入正确手机号")
                    return
                }
                val password = findViewById<AppCompatEditText>(R.id.et_set_new_password).text.toString()
                if (findViewById<AppCompatEditText>(R.id.et_sms_code).text.toString().isEmpty()) {
                    ToastUtils.showShortToastRes(R.string.login_please_sms_code)
                    return
                }
                if (StringUtils.isEmpty(password)) {
                    ToastUtils.showShortToastRes(R.string.login_please_new_password)
                    return
                }
                // The norm hint and toast appear only on the first invalid attempt. For example,
                // two invalid submits in a row show the hint once, and the second tap returns
                // without any message. A later valid submit resets isShowNorm.
                if (!ValidationUtils.isValidPassword(password)) {
                    if (!isShowNorm) {
                        showPasswordNormHint()
                        ToastUtils.showShortToastRes(R.string.login_toast_new_password)
                        isShowNorm = true
                    }
                    return
                }
                // A valid password restores the plain grey norm text before the request. This also
                // makes sure the span offset in showPasswordNormHint lines up on the next invalid
                // attempt.
                findViewById<TextView>(R.id.tv_norm_content).run {
                    setTextColor(ContextCompat.getColor(this@ResetPasswordActivity, R.color.zcccccc))
                    text = StringUtils.getString(R.string.login_password_norm_content)
                }
                isShowNorm = false
                resetPassword()
            }
        }
    }

    private fun showPasswordNormHint() {
        val normText = "${StringUtils.getString(R.string.login_password_norm_content)} "
        // Bounds must be set before the ImageSpan can draw the icon, and here they use the
        // drawable's own intrinsic size.
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_error)!!
        drawable.setBounds(
            0,
            0,
            drawable.intrinsicWidth,
            drawable.intrinsicHeight
        )
        val imgSpan = ImageSpan(drawable)
        val tv_norm_content = findViewById<TextView>(R.id.tv_norm_content)
        val spanStr = SpannableString(normText)
        // The image span covers one character starting at the TextView's current text length. It
        // falls on the trailing space added to normText only while the view still shows the plain norm
        // content, whose length equals normText without that space.
        spanStr.setSpan(
            imgSpan,
            tv_norm_content.text.length, tv_norm_content.text.length + 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The hint turns red while it shows the error icon. The valid-submit path in onClick turns
        // it back to grey.
        tv_norm_content.setTextColor(
            ContextCompat.getColor(
                this@ResetPasswordActivity,
                R.color.zfc3d3d
            )
        )
        tv_norm_content.text = spanStr
    }

    /**
     * Not private because CaptchaCallback.onAccess calls it after the captcha is passed. It sends
     * whatever phoneNum holds at that moment.
     */
    fun sendSmsCode() {
        val lang = LocaleUtils.getLanguageCode(
            this,
            SpHelper.getString("morelang")
        )
        // Removing "+" turns "+86" into "86", which is sent as areaCode.
        val countryNumber = "+86".replace("+", "")
        val phone = phoneNum
        val url = ApiClient.baseUrl + "/usercenter/authenticate/phonecodeNew"
        // The map is filled inside concatMap, so the fields are put in place when the chain is
        // subscribed. The API observable it returns is what gets subscribed.
        Observable.just(object : HashMapNull() {})
            .concatMap { hashMapNull ->
                hashMapNull.put("areaCode", countryNumber)
                hashMapNull.put("phone", phone)
                hashMapNull.put("type", "0")
                ApiClient.getInstance().apiService.postPhoneCode(url, lang, hashMapNull)
            }.compose(ObservableTransformers.applySchedulers(this@ResetPasswordActivity))
            .subscribe(object : BaseObserver<BaseModels<Any?>>(presenter) {
                override fun onSuccess(baseModels: BaseModels<Any?>) {
                    // Only code 200 disables the send button and starts the countdown. Any other
                    // code shows the server's message and leaves the button usable.
                    if (200 == baseModels.code) {
                        ToastUtils.showShortToastRes(R.string.errcode_success)
                        findViewById<StateButton>(R.id.stb_send_sms).apply {
                            isEnabled = false
                        }
                        // A timer that already exists is restarted rather than replaced, so only
                        // one countdown ever updates the button.
                        if (countDownTimer == null) {
                            countDownTimer = SmsCountDownTimer(this@ResetPasswordActivity).start()
                        } else {
                            countDownTimer!!.start()
                        }
                    } else {
                        ToastUtils.showShortFormattedToast(baseModels.message)
                    }
                }

                override fun onFailure(error: String) {}
            })
    }

    /**
     * 60秒倒计时
     */
    private class SmsCountDownTimer(private val activity: ResetPasswordActivity) :
        CountDownTimer(60_000, 1_000) {
        /**
         * Integer division truncates, so 59,400 ms left shows "59s".
         */
        override fun onTick(millisUntilFinished: Long) {
            activity.findViewById<StateButton>(R.id.stb_send_sms)
                .apply {
                    text = "${millisUntilFinished / 1000}s"
                }
        }

        /**
         * Puts back the resend label and re-enables the button that the successful send disabled.
         */
        override fun onFinish() {
            activity.findViewById<StateButton>(R.id.stb_send_sms)
                .apply {
                    text = activity.resources.getString(R.string.login_resend_sms_code)
                    isEnabled = true
                }
            cancel()
        }
    }

    /**
     * 重置密码
     */
    private fun resetPassword() {
        // Builds the request in the same way as sendSmsCode, with the language header and area
        // code "86", but reads the code and password fields at subscription time.
        val lang = LocaleUtils.getLanguageCode(
            this,
            SpHelper.getString("morelang")
        )
        val countryNumber = "+86".replace("+", "")
        val url = ApiClient.baseUrl + "/usercenter/authenticate/forgotPasswordNew"
        Observable.just(object : HashMapNull() {})
            .concatMap { hashMapNull ->
                hashMapNull.put("phone", phoneNum)
                hashMapNull.put("areaCode", countryNumber)
                hashMapNull.put(
                    "phoneCode",
                    findViewById<AppCompatEditText>(R.id.et_sms_code).text.toString().trim()
                )
                // The password is trimmed here, while onClick checked it untrimmed.
                hashMapNull.put(
                    "newPwd",
                    findViewById<AppCompatEditText>(R.id.et_set_new_password).text.toString().trim()
                )
                ApiClient.getInstance().apiService.postForgotPassword(url, lang, hashMapNull)
            }.compose(ObservableTransformers.applySchedulers(this@ResetPasswordActivity))
            .subscribe(object : BaseObserver<BaseModels<Any?>>(presenter) {
                override fun onSuccess(baseModels: BaseModels<Any?>) {
                    // A 200 shows the success message and finishes, returning to the previous
                    // screen. Any other code shows the server's message and keeps the form as it
                    // is.
                    when (baseModels.code) {
                        200 -> {
                            ToastUtils.showShortToast(
                                resources.getText(R.string.login_reset_password_success)
                            )
                            finish()
                        }

                        else -> {
                            ToastUtils.showShortFormattedToast(baseModels.message)
                        }
                    }
                }

                override fun onFailure(error: String) {}
            })
    }

    /**
     * Cancelling stops further ticks and onFinish, which would otherwise keep reaching this
     * activity's views after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.let {
            it.cancel()
            countDownTimer = null
        }
    }

    /**
     * 图形验证码弹框
     */
    private fun showCaptchaDialog() {
        // Each call builds a new dialog and captcha view with its own callback.
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.include_captcha_view, null)
        val mCaptchaDialog = Dialog(this, R.style.DialogTheme)
        mCaptchaDialog.setContentView(dialogView)
        val captcha = dialogView.findViewById<Captcha>(R.id.captCha)
        dialogView.findViewById<ImageView>(R.id.ic_close).setOnClickListener {
            mCaptchaDialog.dismiss()
        }
        // 设置最大可失败次数
        captcha.maxFailedCount = 3
        // 设置验证监听事件
        captcha.setCaptchaListener(CaptchaCallback(mCaptchaDialog, this, captcha))
        val dialogWindow = mCaptchaDialog.window
        // The dialog is only shown when it has a window. Its window is made full width and
        // centred, with padding removed and the menu animation applied.
        if (dialogWindow != null) {
            dialogWindow.decorView.setPadding(0, 0, 0, 0)
            val lp = dialogWindow.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.CENTER
            dialogWindow.setWindowAnimations(R.style.main_menu_animStyle)
            dialogWindow.attributes = lp
            mCaptchaDialog.show()
        }
    }

    /**
     * Holds the dialog and captcha so each outcome can close the dialog or reset the puzzle.
     */
    private class CaptchaCallback(
        private val dialog: Dialog, private val activity: ResetPasswordActivity,
        private val captcha: Captcha
    ) :
        Captcha.CaptchaListener {
        override fun onFailed(failedCount: Int): String {
            // nextInt(1, 13) returns a value from 1 to 12, so each failure picks one of twelve
            // images at random.
            val captchaImgId = when (Random.nextInt(1, 13)) {
                1 -> R.mipmap.captcha_1
                2 -> R.mipmap.captcha_2
                3 -> R.mipmap.captcha_3
                4 -> R.mipmap.captcha_4
                5 -> R.mipmap.captcha_5
                6 -> R.mipmap.captcha_6
                7 -> R.mipmap.captcha_7
                8 -> R.mipmap.captcha_8
                9 -> R.mipmap.captcha_9
                10 -> R.mipmap.captcha_10
                11 -> R.mipmap.captcha_11
                12 -> R.mipmap.captcha_12
                else -> R.mipmap.captcha_1
            }
            captcha.setBitmap(captchaImgId)
            // 提示还有几次机会
            Toast.makeText(
                activity,
                "验证失败，您还有${(captcha.maxFailedCount - failedCount)}次机会",
                Toast.LENGTH_SHORT
            ).show()
            // reset(false) sets up a new attempt on the freshly loaded image.
            captcha.reset(false)
            return "验证失败"
        }

        override fun onMaxFailed(): String {
            Toast.makeText(activity, "验证超过次数，你的帐号被封锁", Toast.LENGTH_SHORT)
                .show()
            // Only closes the dialog. No SMS is requested, and tapping send again opens a new
            // captcha.
            dialog.dismiss()
            return "可以走了"
        }

        override fun onAccess(time: Long): String {
            // The dialog closes before the SMS request starts. The captcha is then reset for any
            // later use.
            dialog.dismiss()
            activity.sendSmsCode()
            captcha.reset(true)
            return "验证通过"
        }
    }
}
