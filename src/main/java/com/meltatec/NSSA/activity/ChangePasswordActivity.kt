/*
 * Resets the account password for a phone number passed in through the launching intent. initData
 * shows that number formatted and read-only. The send button requests an SMS code and starts a
 * countdown, and the submit button validates the code and password before posting them. Both
 * network calls derive the same request language from the "morelang" preference and report through
 * BaseObserver with the shared presenter, which also receives the countdown subscription. On
 * success the screen posts a sticky MessageEvent(200) and closes; normHintShown and
 * passwordVisible keep UI state between clicks.
 */
package com.meltatec.NSSA.activity

import android.text.Spannable
import android.text.SpannableString
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ImageSpan
import android.view.View

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.BaseModels
import com.meltatec.NSSA.utlis.InputFieldWatcher
import com.meltatec.NSSA.utlis.LanguageUtils
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.StringUtils
import com.meltatec.NSSA.utlis.ToastUtils
import com.meltatec.NSSA.utlis.ValidationUtils

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_reset_or_change_password.*

import io.reactivex.disposables.Disposable

import org.greenrobot.eventbus.EventBus

import event.MessageEvent

import api.ApiClient
import api.ObservableTransformers

import java.util.concurrent.TimeUnit

/**
 * 忘记密码界面
 */
class ChangePasswordActivity : BaseActivity(), View.OnClickListener {

    //region 私有函数
    private var passwordVisible = false //密码是否可见 默认不可见
    /**
     * Becomes true once the red rule hint has been shown for an invalid password, which suppresses
     * repeating the hint and toast until a valid password resets it.
     */
    private var normHintShown = false //密码规范提示是否显示
    /**
     * Set from the intent in initData, then replaced with the field text, spaces included, on each
     * send click; spaces are stripped only when sent to the server.
     */
    private var phone: String = "" //手机号

    // 手机号输入框的格式化监听
    private class PhoneInputWatcher(editText: View) : InputFieldWatcher(
        editText as AppCompatEditText, 5
    )




    private fun submitNewPassword() {
        /**
         * "chinese" gives zh_CN and "english" gives en. "system" or an empty value follows the
         * device language, where any value containing "zh" gives zh_CN. Every other value falls
         * back to zh_CN.
         */
        val lang = run {
            val language = SpHelper.getString("morelang")
            when (language) {
                "chinese" -> "zh_CN"
                "english" -> "en"
                "system", "" -> {
                    val currentLanguage = LanguageUtils.getLanguage(this)
                    if (currentLanguage.contains("zh")) "zh_CN" else "en"
                }
                else -> "zh_CN"
            }
        }

        /**
         * The single request object is filled inside concatMap just before resetPassword is
         * called: the phone without spaces, and the code and password trimmed.
         */
        Observable.just(ModifyPasswordRequest())
            .concatMap { request ->
                request.put("phone", ValidationUtils.removeSpaces(phone))
                request.put("phoneCode", et_sms_code.text.toString().trim())
                request.put("newPwd", et_set_new_password.text.toString().trim())
                ApiClient.getInstance().apiService.resetPassword(lang, request)
            }
            .compose(ObservableTransformers.applySchedulers(this))
            .subscribe(object : BaseObserver<BaseModels<Any?>>(presenter) {
                override fun onFailure(message: String) {
                    ToastUtils.showShortFormattedToast(message)
                }

                override fun onSuccess(response: BaseModels<Any?>) {
                    // Only code 200 counts as success; any other code shows the server message and
                    // keeps the screen open.
                    if (response.code == 200) {
                        ToastUtils.showShortFormattedToast("修改成功，请重新登录")
                        // Posted sticky, so an EventBus subscriber that registers later still
                        // receives this event.
                        EventBus.getDefault().postSticky(MessageEvent(200))
                        finish()
                    } else {
                        ToastUtils.showShortFormattedToast(response.message)
                    }
                }
            })
    }

    /** 密码输入是否符合规范*/
    private fun showNormHint() {
        // The trailing space reserves the character that the error icon span replaces.
        val originalContent = SpannableString(StringUtils.getString(R.string.login_password_norm_content) + " ")
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_error)
        drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        // Requires R.drawable.ic_error to resolve; a null drawable throws here.
        val imageSpan = ImageSpan(drawable!!)

        // The span covers one character starting at the length of the text currently shown. When
        // that text is the plain rule string of, say, 20 characters, the span is 20..21, which is
        // the appended space.
        originalContent.setSpan(
            imageSpan,
            tv_norm_content.text.length,
            tv_norm_content.text.length + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        tv_norm_content.setTextColor(ContextCompat.getColor(this, R.color.zfc3d3d))
        tv_norm_content.text = originalContent  // 注意这里赋值的是SpannableString而不是String
    }

    private fun sendSmsCode() {
        // 根据当前选择的语言环境获取对应的API请求语言
        val lang = run {
            val language = SpHelper.getString("morelang")
            when (language) {
                "chinese" -> "zh_CN"
                "english" -> "en"
                "system", "" -> {
                    val currentLanguage = LanguageUtils.getLanguage(this)
                    if (currentLanguage.contains("zh")) "zh_CN" else "en"
                }
                else -> "zh_CN"
            }
        }

        // 发送验证码
        ApiClient.getInstance().apiService
            .sendSms(lang, ValidationUtils.removeSpaces(phone))
            .compose(ObservableTransformers.applySchedulers(this))
            .subscribe(object : BaseObserver<BaseModels<Any?>>(presenter) {
                override fun onFailure(message: String) {
                    ToastUtils.showShortFormattedToast(message)
                }

                override fun onSuccess(response: BaseModels<Any?>) {
                    // The countdown starts only on code 200, but the server message is toasted in
                    // either case.
                    if (response.code == 200) {
                        startCountdown() // 开始倒计时
                    }
                    ToastUtils.showShortFormattedToast(response.message)
                }
            })
    }

    private fun startCountdown() = run {
        // interval emits 0 through 58 because of take(59), and reverseTime maps these to 60 down
        // to 2. The button therefore reads "60s" at once and "2s" last, then completes and is
        // restored. It stays disabled from subscription until completion.
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(59)
            .map { it.reverseTime() }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { stb_send_sms.isEnabled = false }
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    // The subscription goes to the same presenter that the network observers are
                    // given.
                    presenter.add(d)
                }

                override fun onNext(time: Long) {
                    stb_send_sms.text = "${time}s"
                }

                override fun onError(e: Throwable) {
                    // 处理错误但不做操作
                }

                override fun onComplete() {
                    stb_send_sms.isEnabled = true
                    stb_send_sms.text = StringUtils.getString(R.string.login_send_sms_code)
                }
            })
    }

    /**
     * Converts elapsed ticks to seconds left: 0 gives 60 and 58 gives 2.
     */
    private fun Long.reverseTime() = 60 - this
    //endregion

    override fun getLayoutId(): Int {
        return R.layout.activity_reset_or_change_password
    }

    override fun initData() {
        // Requires intent extras; missing extras throw at !!, and a missing "phone" value becomes
        // the string "null" through toString.
        phone = intent.extras!!.getString("phone").toString()
        view1.visibility = View.INVISIBLE
        tv_return_login.setOnClickListener(this)
        stb_send_sms.setOnClickListener(this)
        stb_login.setOnClickListener(this)
        iv_password_yes.setOnClickListener(this)
        iv_remove_phone.setOnClickListener(this)
        iv_back.setOnClickListener(this)

        // 设置手机号格式化
        val phoneEditText = et_phone
        // Only the displayed text is formatted; phone keeps the raw value until the send button
        // re-reads the field.
        val formattedPhone = ValidationUtils.formatPhone(phone)
        phoneEditText.setText(formattedPhone)

        // 添加文本变化监听
        phoneEditText.addTextChangedListener(PhoneInputWatcher(
            phoneEditText
        ))

        // 设置手机号输入框不可编辑
        phoneEditText.isFocusable = false
        // Both focus flags are cleared so the number cannot be typed, although iv_remove_phone can
        // still clear it.
        phoneEditText.isFocusableInTouchMode = false
    }



    override fun initListener() {

        }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_return_login -> {
                finish()
            }

            R.id.stb_send_sms -> {
                // After iv_remove_phone has cleared the field, this is empty, so the user gets a
                // toast and no request is sent.
                phone = et_phone.text.toString().trim()
                if (!StringUtils.isEmpty(phone)) {
                    sendSmsCode()
                } else {
                    ToastUtils.showShortFormattedToast("请输入正确手机号")
                }
            }

            R.id.stb_login -> {
                // 获取用户输入的新密码和短信验证码
                val newPassword: String = et_set_new_password.text.toString()
                val smsCode: String = et_sms_code.text.toString()

                // 验证短信验证码是否为空
                if (smsCode.isEmpty()) {
                    // Each check returns early, so at most one toast is shown per click, in the
                    // order code, then empty password, then format.
                    ToastUtils.showShortToastRes(R.string.login_please_sms_code)
                    return
                }
                // 验证新密码格式
                if (StringUtils.isEmpty(newPassword)) {
                    ToastUtils.showShortToastRes(R.string.login_please_new_password)
                    return
                }
                if (!ValidationUtils.isValidPassword(newPassword)) {
                    // A repeat click with a still-invalid password changes nothing visible,
                    // because the hint is already shown.
                    if (!normHintShown) { // 如果未显示过提示
                        iv_norm.visibility = View.GONE
                        showNormHint()
                        ToastUtils.showShortToastRes(R.string.login_toast_new_password)
                        normHintShown = true
                    }
                } else {
                    // A valid password restores the grey rule text and resets the flag before
                    // submitting, so a later invalid entry shows the hint again.
                    iv_norm.visibility = View.VISIBLE
                    tv_norm_content.setTextColor(
                        ContextCompat.getColor(
                            this, R.color.zcccccc
                        )
                    )
                    tv_norm_content.text = StringUtils.getString(R.string.login_password_norm_content)
                    normHintShown = false

                    submitNewPassword()
                }
            }

            R.id.iv_remove_phone -> {
                et_phone.setText("")
                iv_remove_phone.visibility = View.GONE
            }

            R.id.iv_password_yes -> {
                //切换密码是否可见 默认不可见
                if (!passwordVisible) {
                    // 当前状态为不可见，切换到可见
                    passwordVisible = true
                    iv_password_yes.isSelected = true // 更新图标状态

                    et_set_new_password.transformationMethod =
                        HideReturnsTransformationMethod.getInstance() // 设置密码可见
                } else {
                    // 当前状态为可见，切换到不可见
                    passwordVisible = false
                    iv_password_yes.isSelected = false // 更新图标状态

                    et_set_new_password.transformationMethod =
                        PasswordTransformationMethod.getInstance() // 设置密码不可见
                }

                // Changing transformationMethod re-renders the field, so the cursor is moved back
                // to the end of the text.
                val text: CharSequence = et_set_new_password.text.toString()
                et_set_new_password.setSelection(text.length)
            }

            R.id.iv_back -> {
                finish()
            }
        }
    }

}
