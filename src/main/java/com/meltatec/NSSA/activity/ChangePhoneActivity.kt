/*
 * Moves a signed-in account to a new phone number. The user picks an area code, types a number,
 * passes a slider captcha, receives an SMS code, then submits the number, area code, SMS code and
 * stored user id. onClick routes taps: the send-SMS button opens the captcha dialog, whose
 * CaptchaCallback calls requestSmsCode on success, and a 200 reply to that starts a countdown that
 * keeps the button disabled. A 200 reply to the final submit goes to logoutAndOpenLogin, which
 * stores new login details, calls finishAll on ActivityStack and opens LoginActivity. The
 * countryCodes and countryNames lists are shared between CountryCodeLoader and the selection
 * screen, while the chosen area code comes back through preferences in onResume.
 */
package com.meltatec.NSSA.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText

import com.meltatec.NSSA.MyApplication
import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.BaseModels
import com.meltatec.NSSA.utlis.ActivityStack
import com.meltatec.NSSA.utlis.CountryCodeLoader
import com.meltatec.NSSA.utlis.GsonUtils
import com.meltatec.NSSA.utlis.InputFieldWatcher
import com.meltatec.NSSA.utlis.LanguageUtils
import com.meltatec.NSSA.utlis.NetworkUtils
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.StatusBarUtils
import com.meltatec.NSSA.utlis.StringUtils
import com.meltatec.NSSA.utlis.ToastUtils
import com.meltatec.NSSA.utlis.ValidationUtils
import com.meltatec.NSSA.view.StateButton
import com.luozm.captcha.Captcha


import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import api.ApiClient
import api.ObservableTransformers

import java.util.concurrent.TimeUnit

class ChangePhoneActivity : BaseActivity(), View.OnClickListener {
    /**
     * Never reassigned. The same instances are passed to CountryCodeLoader.load in initData and
     * later sent to MobileNumberSelectionActivity as the countryCodeSum extra.
     */
    private val countryCodes: ArrayList<String> = ArrayList()
    private val countryNames: ArrayList<String> = ArrayList()
    /**
     * Reads the fields again rather than reusing the values checked in onClick. The phone loses
     * every space, and the area code loses its "+", so "+86" is sent as "86". The four values go
     * out as a JSON object with the keys areaCode, code, phone and userId.
     */
    private fun submitPhoneChange() {
        val phone: String =
            findViewById<AppCompatEditText>(R.id.et_phone).text.toString().trim()
                .replace(" ", "")
        val code: String =
            findViewById<TextView>(R.id.select_phone_number).text.toString().replace("+", "")
        val smsCode: String =
            findViewById<AppCompatEditText>(R.id.et_sms_code).text.toString().trim()
        val userId = SpHelper.getString(PrefKeys.userIdKey)
        // The !! throws if MyApplication has no context at this point.
        val context = MyApplication.getContext()!!
        val language = LanguageUtils.getLanguage(context)
        val url = ApiClient.baseUrl + "/odms/api/account/updatephoneNew"
        val paramsMap =
            mapOf<String, String>(
                "areaCode" to code, "code" to smsCode, "phone" to phone,
                "userId" to userId
            )
        val jsonStr = GsonUtils.toJson(paramsMap)
        val body: RequestBody = jsonStr.toRequestBody("application/json; charset=utf-8".toMediaType())
        // retryCount is static state on ApiClient, and both requests in this file set it just
        // before calling.
        ApiClient.retryCount = 1
        ApiClient.getInstance().apiService.postJson(
                language,
                url,
                body
            ).compose(
                ObservableTransformers.applySchedulers(context)
            ).subscribe(object : BaseObserver<BaseModels<Any>>(presenter) {
                override fun onSuccess(data: BaseModels<Any>) {
                    // Any code other than 200 shows the server message in tv_error.
                    // SmsInputWatcher hides that message again on the next edit of the SMS field.
                    if (data.code == 200) {
                        // The login name is built from the new number, e.g. phone 13800000000 with
                        // area code +86 gives "local:13800000000:86".
                        logoutAndOpenLogin("local:$phone:$code")
                    } else {
                        findViewById<TextView>(R.id.tv_error).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_error).text = data.message
                    }
                }

                override fun onFailure(msg: String?) {
                    ToastUtils.showShortFormattedToast(msg)
                }
            })
    }

    /**
     * Ends the session after a successful change. It first copies the cached user info under a key
     * equal to the user id, then sets pageState to "login" and saves the new name together with
     * the previously stored password under "name" and "passw". Only after that does it call
     * finishAll and start LoginActivity.
     */
    private fun logoutAndOpenLogin(
        name: String
    ) {
        val userId = SpHelper.getString(PrefKeys.userIdKey)
        val userInfo = SpHelper.getString(PrefKeys.saveUrlCacheValueKey)
        // The copy is skipped when either value is empty, so an empty key or empty payload is
        // never written.
        if (userId.isNotEmpty() && userInfo.isNotEmpty()) {
            SpHelper.putString(userId, userInfo)
        }
        val passw = SpHelper.getString(PrefKeys.userPasswordKey)
        ApiClient.pageState = "login"
        SpHelper.putString(
            "name", name
        )
        SpHelper.putString("passw", passw)
        ActivityStack.getInstance().finishAll()
        startActivity(Intent(this, LoginActivity::class.java))
    }

    /**
     * Called only from CaptchaCallback.onAccess, so a code can be requested only after the captcha
     * is solved. Area code and phone are read the same way as in submitPhoneChange and are
     * appended to the query string as they stand.
     */
    private fun requestSmsCode() {
        val areaCode: String =
            findViewById<TextView>(R.id.select_phone_number).text.toString().replace("+", "")
        val phone: String =
            findViewById<AppCompatEditText>(R.id.et_phone).text.toString().trim()
                .replace(" ", "")

        val url =
            ApiClient.baseUrl + "/odms/common/updatephone/phonecodeNew?areaCode=" + areaCode + "&" + "mobile=" + phone
        ApiClient.retryCount = 1
        ApiClient.getInstance().apiService.getByUrl(
                url
            ).compose(
                ObservableTransformers.applySchedulers(this)
            ).subscribe(object : BaseObserver<BaseModels<Any>>(presenter) {
                override fun onSuccess(smsCodeModel: BaseModels<Any>) {
                    if (smsCodeModel.code == 200) {
                        startSmsCountdown()
                    }
                    // Shown for any reply, so a non-200 reply still reports the server's reason,
                    // just without starting the countdown.
                    ToastUtils.showShortFormattedToast(smsCodeModel.message)
                }

                override fun onFailure(codeMsg: String?) {
                    // With no network the ll_not_network view is shown instead of a toast. With a
                    // network, a null message shows nothing at all.
                    if (!NetworkUtils.isNetworkAvailable()) {
                        findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
                    } else {
                        if (codeMsg != null) {
                            ToastUtils.showShortFormattedToast(codeMsg)
                        }
                    }
                }
            })
    }

    /**
     * Builds a new dialog and captcha on each tap of the send-SMS button, so the failure count
     * starts from zero every time it opens.
     */
    private fun showCaptchaDialog() {
        //先加载对话框视图
        val dialogView: View = LayoutInflater.from(this).inflate(R.layout.include_captcha_view, null)

        //创建dialog
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.setContentView(dialogView)

        val captcha: Captcha = dialogView.findViewById(R.id.captCha)
        val vClose = dialogView.findViewById<ImageView>(R.id.ic_close)
        vClose.setOnClickListener { dialog.dismiss() }

        //设置锁定前验证失败次数为 3
        captcha.setMaxFailedCount(3)
        //监听验证回调
        captcha.setCaptchaListener(CaptchaCallback(dialog, this, captcha))
        // 属性设置
        val dialogWindow = dialog.window
        // show() sits inside this check, so the dialog does not appear when it has no window.
        if (dialogWindow != null) {
            dialogWindow.decorView.setPadding(0, 0, 0, 0)
            val lp = dialogWindow.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT // 宽度
            lp.gravity = Gravity.CENTER
            //设置动画
            dialogWindow.setWindowAnimations(R.style.main_menu_animStyle)
            dialogWindow.attributes = lp
            dialog.show()
        }
    }

    /**
     * interval(0, 1) emits 0, 1, 2 … once a second, starting immediately. take(59) stops after 58,
     * and map turns these into 60 down to 2, so the label runs "60s" … "2s". onComplete re-enables
     * the button about 58 seconds after the start, and "1s" is never shown.
     */
    private fun startSmsCountdown() {
        //禁用发送短信按钮
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(59)
            .map { 60L - it }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Disabling the button on subscribe, before the first tick, stops a second tap
                // from requesting another code while the timer runs.
                findViewById<StateButton>(R.id.stb_send_sms).isEnabled = false
            }
            .subscribe(object : Observer<Long> {
                override fun onComplete() {
                    findViewById<StateButton>(R.id.stb_send_sms).isEnabled = true
                    findViewById<StateButton>(R.id.stb_send_sms).text =
                        StringUtils.getString(R.string.login_send_sms_code)
                }

                override fun onSubscribe(d: Disposable) {
                    // The subscription is handed to presenter.add, the same presenter passed to
                    // the request observers.
                    presenter.add(d)
                }

                override fun onNext(t: Long) {
                    findViewById<StateButton>(R.id.stb_send_sms).text = t.toString() + "s"
                }

                // An error from the timer is ignored, and the button is not re-enabled on this
                // path.
                override fun onError(e: Throwable) {
                }
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_change_phone
    }

    /**
     * Wires the click listeners and attaches a watcher to each input field. Both watchers apply
     * the same enable rule to stb_login. It also passes the country lists to CountryCodeLoader.
     */
    override fun initData() {
        StatusBarUtils.setStatusBarColor(this, R.color.status_text)
        StatusBarUtils.setStatusBarLightMode(this, true, false)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.select_phone_number).setOnClickListener(this)
        findViewById<ImageView>(R.id.select_pic).setOnClickListener(this)
        findViewById<AppCompatEditText>(R.id.et_phone).addTextChangedListener(
            PhoneInputWatcher(
                findViewById(R.id.et_phone)
            )
        )
        findViewById<AppCompatEditText>(R.id.et_sms_code).addTextChangedListener(
            SmsInputWatcher(
                findViewById(R.id.et_sms_code)
            )
        )
        findViewById<ImageView>(R.id.iv_remove_phone).setOnClickListener(this)
        findViewById<StateButton>(R.id.stb_send_sms).setOnClickListener(this)
        findViewById<StateButton>(R.id.stb_login).setOnClickListener(this)
        CountryCodeLoader.load(this, presenter, countryCodes, countryNames)
    }

    override fun initListener() {
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_back -> finish()
            // Both the code label and its icon open the selection screen. The choice is not
            // returned as a result; onResume reads it back from preferences.
            R.id.select_phone_number, R.id.select_pic -> {
                val bundle = Bundle()
                val intent = Intent(this, MobileNumberSelectionActivity::class.java)
                bundle.putStringArrayList("countryCodeSum", countryCodes)
                bundle.putStringArrayList("countryNameSum", countryNames)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            R.id.iv_remove_phone -> {
                findViewById<AppCompatEditText>(R.id.et_phone).setText("")
                findViewById<ImageView>(R.id.iv_remove_phone).visibility = View.GONE
            }
            R.id.stb_send_sms -> showCaptchaDialog()
            // Checks the input before submitting. The phone has its spaces removed and must pass
            // StringUtils.isInvalidPhone. The SMS field must be non-empty, although unlike the
            // watchers it is not trimmed here, so whitespace alone passes this check.
            R.id.stb_login -> {
                var phone = findViewById<AppCompatEditText>(R.id.et_phone).text.toString().trim()
                phone = ValidationUtils.removeSpaces(phone)
                if (StringUtils.isInvalidPhone(phone)) {
                    ToastUtils.showShortFormattedToast("请输入正确手机号")
                    return
                }
                if (findViewById<AppCompatEditText>(R.id.et_sms_code).text.toString().isEmpty()) {
                    ToastUtils.showShortToastRes(R.string.login_please_sms_code)
                    return
                }
                submitPhoneChange()
            }
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a code picked in MobileNumberSelectionActivity appears on
        // return. "+86" is used when nothing has been stored.
        findViewById<TextView>(R.id.select_phone_number).text = SpHelper.getString(PrefKeys.mobileNumberSelectionKey, "+86")
    }

    /**
     * An inner class so that it can reach findViewById and resources. stb_login is enabled with
     * the dark colour only while both trimmed fields are non-blank; otherwise it is disabled with
     * the light colour.
     */
    private inner class PhoneInputWatcher(
        editText: AppCompatEditText
    ) : InputFieldWatcher(editText, 5) {
        override fun afterTextChanged(s: Editable) {
            super.afterTextChanged(s)
            if (findViewById<AppCompatEditText>(R.id.et_phone).text.toString().trim().isNotEmpty() &&
                findViewById<AppCompatEditText>(R.id.et_sms_code).text.toString().trim().isNotEmpty()) {
                findViewById<StateButton>(R.id.stb_login).setNormalBackgroundColor(
                    resources.getColor(R.color.colorPrimaryDark)
                )
                findViewById<StateButton>(R.id.stb_login).setPressedBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                findViewById<StateButton>(R.id.stb_login).isEnabled = true
            } else {
                findViewById<StateButton>(R.id.stb_login).setNormalBackgroundColor(
                    resources.getColor(R.color.b5ddff)
                )
                findViewById<StateButton>(R.id.stb_login).setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
                findViewById<StateButton>(R.id.stb_login).isEnabled = false
            }
        }
    }

    /**
     * Applies the same enable rule as PhoneInputWatcher. It also hides a visible server error,
     * using INVISIBLE, which keeps the space the text takes in the layout.
     */
    private inner class SmsInputWatcher(
        editText: AppCompatEditText
    ) : InputFieldWatcher(editText, 3) {
        override fun afterTextChanged(s: Editable) {
            super.afterTextChanged(s)
            if (findViewById<AppCompatEditText>(R.id.et_phone).text.toString().trim().isNotEmpty() &&
                findViewById<AppCompatEditText>(R.id.et_sms_code).text.toString().trim().isNotEmpty()) {
                findViewById<StateButton>(R.id.stb_login).setNormalBackgroundColor(
                    resources.getColor(R.color.colorPrimaryDark)
                )
                findViewById<StateButton>(R.id.stb_login).setPressedBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                findViewById<StateButton>(R.id.stb_login).isEnabled = true
            } else {
                findViewById<StateButton>(R.id.stb_login).setNormalBackgroundColor(
                    resources.getColor(R.color.b5ddff)
                )
                findViewById<StateButton>(R.id.stb_login).setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
                findViewById<StateButton>(R.id.stb_login).isEnabled = false
            }

            if (findViewById<TextView>(R.id.tv_error).visibility == View.VISIBLE) {
                findViewById<TextView>(R.id.tv_error).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * A nested rather than inner class, so it holds the activity through an explicit constructor
     * reference. It uses that reference for toasts and for calling requestSmsCode.
     */
    class CaptchaCallback(
        private val dialog: Dialog,
        private val activity: ChangePhoneActivity,
        private val captcha: Captcha
    ) : Captcha.CaptchaListener {
        override fun onFailed(failedCount: Int): String {
            // Picks one of twelve images uniformly for the next attempt. The range is 1..12, so
            // the else branch is only there to make the when exhaustive.
            val resId = when ((1..12).random()) {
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
            //换一张验证图片
            captcha.setBitmap(resId)
            // Remaining attempts are maxFailedCount minus failedCount. With the limit of 3 set in
            // showCaptchaDialog, the first failure reports 2.
            Toast.makeText(activity, "验证失败，您还有" + (captcha.maxFailedCount - failedCount) + "次机会", Toast.LENGTH_SHORT)
                .show()
            captcha.reset(false)
            return "验证失败"
        }

        /**
         * On success it closes the dialog first and then requests the SMS code. The code is
         * therefore requested only after the captcha has been passed.
         */
        override fun onAccess(time: Long): String {
            dialog.dismiss()
            activity.requestSmsCode()
            captcha.reset(true)
            return "验证通过"
        }

        /**
         * Reached once the limit of 3 set in showCaptchaDialog is hit. It only shows a toast and
         * closes the dialog. A later tap on send-SMS builds a new dialog with a fresh count.
         */
        override fun onMaxFailed(): String {
            Toast.makeText(activity, "验证超过次数，你的帐号被封锁", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            return "可以走了"
        }

    }
}
