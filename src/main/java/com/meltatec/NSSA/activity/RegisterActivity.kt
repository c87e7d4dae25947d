/*
 * Collects a phone number and area code for sign-up, checks consent and number shape, then asks
 * the server to send a verification code and moves on to the code-and-password screen. initData
 * sends taps on the listed views to this activity's onClick. It also attaches a watcher that swaps
 * icons and enables the next button as the field changes, and hands three parallel country lists
 * to CountryCodeLoader. onResume refreshes the area-code label from preferences, and that label's
 * text, without its plus sign, is the area code sent to the server. SendCodeObserver turns the
 * server's reply into navigation, an inline error or a toast.
 */
package com.meltatec.NSSA.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.BaseModels
import com.meltatec.NSSA.utlis.ActivityJumpUtils
import com.meltatec.NSSA.utlis.CountryCodeLoader
import com.meltatec.NSSA.utlis.InputFieldWatcher
import com.meltatec.NSSA.utlis.LanguageUtils
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.StatusBarUtils
import com.meltatec.NSSA.utlis.StringUtils
import com.meltatec.NSSA.utlis.ToastUtils
import com.meltatec.NSSA.utlis.ValidationUtils
import com.meltatec.NSSA.view.StateButton
import mvp.Presenter
import api.ApiClient
import api.ObservableTransformers

class RegisterActivity : BaseActivity(), View.OnClickListener {
    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    /**
     * SendCodeObserver compares the response code against this value and shows the
     * already-registered message inline instead of a toast.
     */
    val phoneExistCode = 6007
    /**
     * The codes and names are passed to the area-code selection screen; all three lists start
     * empty and are filled through CountryCodeLoader in initData.
     */
    val countryCodes: ArrayList<String> = ArrayList()//手机区号列表
    val countryNames: ArrayList<String> = ArrayList()//国家名称列表
    /**
     * This list is indexed by the int stored under countryCodeKey and gives the largest digit
     * count allowed. The length check in onClick is skipped while this list is empty.
     */
    val countryPhoneLengths: ArrayList<Int> = ArrayList()

    override fun initData() {
        StatusBarUtils.setStatusBarColor(this, R.color.status_text)
        StatusBarUtils.setStatusBarLightMode(this, true, false)
        findViewById<StateButton>(R.id.rs_stb_next).setOnClickListener(this)//下一步获取验证码
        findViewById<ImageView>(R.id.rs_iv_remove_phone).setOnClickListener(this)//清空手机号文本框
        findViewById<ImageView>(R.id.rs_iv_back).setOnClickListener(this)//返回
        findViewById<ImageButton>(R.id.rs_login_agree_select)
            .setOnClickListener(this)//取消、勾选协议
        findViewById<AppCompatEditText>(R.id.rs_iv_user).addTextChangedListener(
            PhoneInputWatcher(this, findViewById(R.id.rs_iv_user), findViewById(R.id.rs_iv_remove_phone))
        )//手机号文本监听
        findViewById<TextView>(R.id.tv_login_agree).setText(createAgreementText())
        // The link movement method is what lets the ClickableSpans built by createAgreementText
        // receive taps; without it the agreement links would render but not respond.
        findViewById<TextView>(R.id.tv_login_agree).movementMethod = LinkMovementMethod.getInstance()
        findViewById<ImageView>(R.id.rs_select_pic).setOnClickListener(this)
        findViewById<TextView>(R.id.rs_select_phone_number).setOnClickListener(this)//选择区号
        // The loader receives the three empty lists together with the presenter. Later code reads
        // them by shared index, so their orders have to line up.
        CountryCodeLoader.load(this, presenter, countryCodes, countryNames, countryPhoneLengths)
        // Picks the logo from the language stored under morelang. Both system and an empty value
        // follow the device language: a language containing zh gets logo_slogan, and anything else
        // gets im_logoslogan. Any other stored value matches no branch and leaves the layout's own
        // image.
        when (SpHelper.getString("morelang")) {
            "system" -> {
                var defaultlang: String = LanguageUtils.getLanguage(this@RegisterActivity)
                if (defaultlang.contains("zh")) {
                    findViewById<ImageView>(R.id.rs_iv_logo).setImageResource(R.drawable.logo_slogan)
                } else {
                    findViewById<ImageView>(R.id.rs_iv_logo).setImageResource(R.drawable.im_logoslogan)
                }
            }
            "chinese" -> {
                findViewById<ImageView>(R.id.rs_iv_logo).setImageResource(R.drawable.logo_slogan)
            }
            "english" -> {
                findViewById<ImageView>(R.id.rs_iv_logo).setImageResource(R.drawable.im_logoslogan)
            }
            "" -> {
                var defaultlang: String = LanguageUtils.getLanguage(this@RegisterActivity)
                if (defaultlang.contains("zh")) {
                    findViewById<ImageView>(R.id.rs_iv_logo).setImageResource(R.drawable.logo_slogan)
                } else {
                    findViewById<ImageView>(R.id.rs_iv_logo).setImageResource(R.drawable.im_logoslogan)
                }
            }
        }

    }

    /**
     * 手机号文本监听类
     * **/
    class PhoneInputWatcher(
        private var activity: RegisterActivity, editText: View, removeIcon: View
    ) : InputFieldWatcher(
        editText as AppCompatEditText, 3,
        removeIcon as ImageView
    ) {
        /**
         * Runs the base watcher first. It then shows the active phone icon when the field has text
         * and the inactive one when it is empty. setBounds sizes each drawable to its minimum
         * width and height.
         */
        override fun afterTextChanged(s: Editable) {
            super.afterTextChanged(s)
            if (activity.findViewById<AppCompatEditText>(R.id.rs_iv_user).text.toString() != "" && activity.findViewById<AppCompatEditText>(R.id.rs_iv_user).text/*引用的文本*/ != null) {
                var drawableb = activity.resources/*加载特定资源*/.getDrawable(R.drawable.ic_phonenumber_ac)
                drawableb.setBounds(0/*左坐标*/, 0/*上坐标*/, drawableb.minimumWidth/*右坐标*/, drawableb.minimumHeight/*下坐标*/)
                activity.findViewById<ImageView>(R.id.rs_et_start_pic).setImageDrawable(drawableb)
            } else {
                var drawableb = activity.resources/*加载特定资源*/.getDrawable(R.drawable.ic_phonenumber_de)
                drawableb.setBounds(0/*左坐标*/, 0/*上坐标*/, drawableb.minimumWidth/*右坐标*/, drawableb.minimumHeight/*下坐标*/)
                activity.findViewById<ImageView>(R.id.rs_et_start_pic).setImageDrawable(drawableb)
            }
        }

        /**
         * Hides the inline error on every edit. The next button is enabled with the primary colour
         * only while the field is non-empty; empty input disables it and uses the b5ddff colour
         * instead.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            activity.findViewById<TextView>(R.id.rs_tv_error).setVisibility(View.INVISIBLE)
            if (activity.findViewById<AppCompatEditText>(R.id.rs_iv_user).text.toString() != "") {
                activity.findViewById<StateButton>(R.id.rs_stb_next)
                    .setNormalBackgroundColor(activity.resources.getColor(R.color.colorPrimary))//状态设置
                activity.findViewById<StateButton>(R.id.rs_stb_next)
                    .setPressedBackgroundColor(activity.resources.getColor(R.color.colorPrimary))//状态设置
                activity.findViewById<StateButton>(R.id.rs_stb_next).setEnabled(true)

            } else {
                activity.findViewById<StateButton>(R.id.rs_stb_next)
                    .setNormalBackgroundColor(activity.resources.getColor(R.color.b5ddff))//状态设置
                activity.findViewById<StateButton>(R.id.rs_stb_next)
                    .setPressedBackgroundColor(activity.resources.getColor(R.color.b5ddff))//状态设置
                activity.findViewById<StateButton>(R.id.rs_stb_next).setEnabled(false)
            }
        }
    }

    override fun onClick(view: View) {
        when (view.getId()) {
            R.id.rs_iv_back -> {//返回
                finish();
            }
            // Starts the selection screen without asking for a result. When this screen comes
            // back, onResume rereads the chosen area code from preferences.
            R.id.rs_select_phone_number, R.id.rs_select_pic -> {//手机号码区域选择
                var bundle = Bundle()
                var intent = Intent(this, MobileNumberSelectionActivity::class.java);
                bundle.putStringArrayList("countryCodeSum", countryCodes)
                bundle.putStringArrayList("countryNameSum", countryNames)
                intent.putExtras(bundle)
                startActivity(intent);
            }
            R.id.rs_iv_remove_phone -> {//清空手机号文本框
                findViewById<AppCompatEditText>(R.id.rs_iv_user).setText("")
                findViewById<ImageView>(R.id.rs_iv_remove_phone).setVisibility(View.GONE)
            }
            // The selected state of this button is the consent flag that the next-step branch
            // checks first.
            R.id.rs_login_agree_select -> {//取消、勾选协议
                findViewById<TextView>(R.id.rs_tv_error).setVisibility(View.INVISIBLE)
                findViewById<ImageButton>(R.id.rs_login_agree_select).setSelected(!findViewById<ImageButton>(
                    R.id.rs_login_agree_select
                ).isSelected())
            }
            // Validation runs in a fixed order: consent, then a non-empty digits-only number, then
            // the length limit. Each failed check writes its message into rs_tv_error and returns
            // before any request is sent.
            R.id.rs_stb_next -> {//下一步
                if (!findViewById<ImageButton>(R.id.rs_login_agree_select).isSelected()) {
                    findViewById<TextView>(R.id.rs_tv_error).setText("请阅读并同意相关协议")
                    findViewById<TextView>(R.id.rs_tv_error).setVisibility(View.VISIBLE)
                    return
                }
                val phoneNo = findViewById<AppCompatEditText>(R.id.rs_iv_user).text.toString().trim()
                if (StringUtils.isEmpty(phoneNo) || !ValidationUtils.isDigitsOnly(phoneNo)) {
                    findViewById<TextView>(R.id.rs_tv_error).setText(R.string.register_phone_hint)
                    findViewById<TextView>(R.id.rs_tv_error).setVisibility(View.VISIBLE)
                    return
                } else {//判断手机号长度是否正确
                    // The length check only runs when countryPhoneLengths has entries.
                    if (!StringUtils.isEmpty(phoneNo) && countryPhoneLengths.size > 0) {
                        // Only an upper bound is enforced, using the stored country index, which
                        // defaults to 0. For example, if that entry is 11, a 12-digit number shows
                        // string_photo_number_login, while an 8-digit number passes.
                        if (phoneNo.length > countryPhoneLengths.get(
                                SpHelper.getInt(
                                    PrefKeys.countryCodeKey,
                                    0
                                )
                            )
                        ) {
                            findViewById<TextView>(R.id.rs_tv_error).setText(R.string.string_photo_number_login)
                            findViewById<TextView>(R.id.rs_tv_error).setVisibility(View.VISIBLE)
                            return
                        }
                    }
                }
                // The area code comes from the label text with its plus removed, so "+86" is sent
                // as "86".
                sendVerifyCode(phoneNo, findViewById<TextView>(R.id.rs_select_phone_number).text.toString().replace("+", ""))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Falls back to "+86" when no area code has been stored yet.
        findViewById<TextView>(R.id.rs_select_phone_number).setText(SpHelper.getString( PrefKeys.mobileNumberSelectionKey,"+86"))

    }

    /**
     * 用户协议与隐私协议
     */
    fun createAgreementText():SpannableString{
        // Builds the agreement sentence with two clickable regions. The first region opens the
        // user agreement page and the second opens the privacy policy page, and the character
        // offsets for each depend on the language choice below.
        var string = SpannableString(resources.getString(R.string.login_agree))
        // 设置点击部分
        var aSpan:ClickableSpan = object :ClickableSpan(){
            override fun onClick(widget: View) {
                var bundle = Bundle()
                bundle.putString("webUrl",ApiClient.webBaseUrl+"/agreement.html?source=NSSAMobile&hideHeader=1&lang=zh_CN")
                ActivityJumpUtils.jump(this@RegisterActivity,WebViewActivity::class.java,bundle)
            }
            // Recolours the link text with fdbb83 and removes the default underline that
            // ClickableSpan would draw.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.fdbb83)
                ds.isUnderlineText =false
            }
        }
        var bSpan:ClickableSpan = object :ClickableSpan(){
            override fun onClick(widget: View) {
                var bundle = Bundle()
                bundle.putString("webUrl",ApiClient.webBaseUrl+"/privacyPolicy.html?source=NSSAMobile&hideHeader=1&lang=zh_CN")
                ActivityJumpUtils.jump(this@RegisterActivity,WebViewActivity::class.java,bundle)
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.fdbb83)
                ds.isUnderlineText =false
            }
        }
        // These values are the offsets used by the zh branches. They also stay in force when
        // morelang matches none of the cases.
        var aStart = 7
        var aEnd =13
        var bStart = 14
        when(SpHelper.getString("morelang")){//切换语言
            "system"->{
                var defaultlang: String = LanguageUtils.getLanguage(this@RegisterActivity)
                if(defaultlang.contains("zh")){
                    aStart = 7
                    aEnd =13
                    bStart = 14
                }else{
                    aStart = 8
                    aEnd =27
                    bStart = 30
                }
            }
            "chinese"->{
                aStart = 7
                aEnd =13
                bStart = 14

            }
            "english"->{
                aStart = 8
                aEnd =27
                bStart = 30
            }
            ""->{
                var defaultlang: String = LanguageUtils.getLanguage(this@RegisterActivity)
                if(defaultlang.contains("zh")){
                    aStart = 7
                    aEnd =13
                    bStart = 14
                }else{
                    aStart = 8
                    aEnd =27
                    bStart = 30
                }
            }


        }

        // 设置部分文字点击事件
        if (resources.getString(R.string.login_agree).length > aEnd) {
            // The chosen offsets are applied only when the text is longer than aEnd; otherwise the
            // fixed 7–13 and 14–end offsets are used. For example, the 8/27/30 offsets on a
            // 20-character string fall back to 7–13. In both branches the second span always runs
            // to the end of the string.
            string.setSpan(aSpan, aStart, aEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            string.setSpan(bSpan, bStart, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            string.setSpan(aSpan, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            string.setSpan(bSpan, 14, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return string
    }

    /**
     * 发送验证码
     * @param mobile
     * @param countryCode
     */
    private fun sendVerifyCode(mobile: String, countryCode: String) {
        // Puts the area code and number into the verify URL as query parameters. The subscribed
        // SendCodeObserver keeps both values so they can be handed to the next screen.
        val query = "areaCode=$countryCode&mobile=$mobile"
        ApiClient.getInstance().apiService.getByUrl(ApiClient.baseUrl + "/odms/common/member/activate/verify?$query")
            .compose(ObservableTransformers.applySchedulers( this)).subscribe(
                SendCodeObserver(countryCode, mobile, this, presenter)
            )

    }

    /**
     * Keeps the area code and phone number from the request so that a successful reply can forward
     * them. Non-success replies are reported inline or by toast, and onFailure shows nothing.
     */
    class SendCodeObserver(
        private val areaCode: String,
        private val phone: String,
        private val activity: RegisterActivity,
        presenter: Presenter
    ) : BaseObserver<BaseModels<Any?>>(presenter) {

        override fun onFailure(message: String?) {

        }

        override fun onException(reason: ExceptionReason?) {
            ToastUtils.showShortFormattedToast(reason.toString())
        }

        /**
         * A code of 200 opens VerificationCodeAndPasswordActivity with the areaCode and phoneNo
         * bundle keys. The activity's phoneExistCode shows the registered-number message in
         * rs_tv_error. Any other code toasts the server's message.
         */
        override fun onSuccess(data: BaseModels<Any?>) {
            if (200 == data.code) {//成功
                var bundle = Bundle()
                bundle.putString("areaCode", areaCode)
                bundle.putString("phoneNo", phone)
                ActivityJumpUtils.jump(activity, VerificationCodeAndPasswordActivity::class.java, bundle)
            } else if (activity.phoneExistCode==data.code) {//该手机号已被注册
                activity.findViewById<TextView>(R.id.rs_tv_error).setText(R.string.login_phone_exist)
                activity.findViewById<TextView>(R.id.rs_tv_error).setVisibility(View.VISIBLE)
            }else{
                ToastUtils.showShortFormattedToast(data.message)
            }

        }

        override fun onError(e: Throwable) {
            // A transport or parsing error is shown to the user as the throwable's localized
            // message.
            ToastUtils.showShortFormattedToast(e.localizedMessage)
        }


    }

    override fun initListener() {
    }
}
