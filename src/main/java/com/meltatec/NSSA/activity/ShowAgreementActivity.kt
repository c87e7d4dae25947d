/*
 * Makes app start wait on a stored agreement flag. onCreate records any "click2url" extra and any
 * data URI starting with "nssajfz", reads the flag, and calls proceed, which either shows the
 * agreement dialog or forwards to StartActivity and finishes. Confirming the dialog stores the
 * accepted state and calls proceed again. Declining opens a second dialog: its confirm returns to
 * the agreement and its cancel kills the process. The agreement text carries two clickable,
 * colored spans that open WebviewAgreementActivity on the service agreement and privacy policy
 * pages.
 */
package com.meltatec.NSSA.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.meltatec.NSSA.R
import com.meltatec.NSSA.utlis.ActivityStack
import com.meltatec.NSSA.utlis.LanguageUtils
import com.meltatec.NSSA.utlis.ActivityJumpUtils
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.StringUtils

import api.ApiClient

import dialog.DialogHelper

class ShowAgreementActivity : AppCompatActivity() {

    private var clickUrl: String? = null
    private var dataUri: Uri? = null
    // stays true until the user has accepted the agreement
    private var needsAgreement = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStack.getInstance().push(this)
        setContentView(getLayoutId())
        if (intent.getStringExtra("click2url") != null) {
            clickUrl = intent.getStringExtra("click2url")
        }
        // Only data URIs whose text starts with "nssajfz" are kept. When both a URI and
        // "click2url" are present, proceed forwards the URI alone.
        if (intent.dataString != null && intent.dataString!!.startsWith("nssajfz")) {
            dataUri = intent.data
        }
        loadAgreedState()
        proceed()
    }

    private fun getLayoutId(): Int {
        return R.layout.activity_open_click
    }

    private fun loadAgreedState() {
        // The stored value defaults to true, so a first launch with nothing saved shows the
        // agreement; onConfirm writes false.
        needsAgreement = SpHelper.getBoolean(PrefKeys.agreeAgreementKey, true)
    }

    private fun proceed() {
        if (needsAgreement) {
            showAgreementDialog()
        } else {
            // Replaces the activity's own intent property with the StartActivity intent, then
            // starts it and finishes this screen.
            intent = Intent(this, StartActivity::class.java)
            if (dataUri != null) {
                intent.data = dataUri
            } else if (clickUrl != null) {
                intent.putExtra("click2url", clickUrl)
            }
            startActivity(intent)
            finish()
        }
    }

    private fun showAgreementDialog() {

        val dialogTitle = resources.getString(R.string.dialog_title)
        val dialogHelper = DialogHelper()
        dialogHelper.showSpannableDialog(this,
            dialogTitle,
            buildAgreementText(),
            resources.getString(R.string.dialog_yesbutton),
            resources.getString(R.string.dialog_nobutton),
            object : DialogHelper.DialogCallback {
                override fun onConfirm() {
                    // Saving false before calling proceed means this call takes the forwarding
                    // branch and later launches skip the dialog.
                    SpHelper.putBoolean(PrefKeys.agreeAgreementKey, false)
                    needsAgreement = false
                    proceed()
                }

                override fun onCancel() {
                    showDisagreeDialog();
                }
            })
    }

    private fun buildAgreementText(): SpannableStringBuilder {
        val text = resources.getString(R.string.dialog_message)
        // lang only decides which span offsets are used. A missing or "system" setting falls back
        // to the device language, where any code containing "zh" counts as Chinese.
        var lang = SpHelper.getString("morelang");
        if (StringUtils.isEmpty(lang) || lang == "system") {
            val localLang = LanguageUtils.getLanguage(this);
            lang = if (localLang.contains("zh")) "chinese" else "english"
        }
        val baseUrl: String = ApiClient.webBaseUrl + "/"
        val agreementUrl = baseUrl + "agreement.html?source=NSSAMobile&hideHeader=1&lang=zh_CN"
        val privacyPolicyUrl = baseUrl + "privacyPolicy.html?source=NSSAMobile&hideHeader=1&lang=zh_CN"
        val agreementBundleExtra = Bundle()
        agreementBundleExtra.putString("webUrl", agreementUrl)
        agreementBundleExtra.putString("title", "服务协议")
        val privacyBundleExtra = Bundle()
        privacyBundleExtra.putString("webUrl", privacyPolicyUrl)
        privacyBundleExtra.putString("title", "隐私政策")
        agreementBundleExtra.putBoolean("show", true)
        privacyBundleExtra.putBoolean("show", true)

        val spannableString = SpannableStringBuilder()
        spannableString.append(text)
        // Fixed character offsets into dialog_message where the two link spans start and end (end
        // exclusive). They must line up with the shown string, and an offset past the text length
        // makes setSpan throw.
        var agreementBeginIndex: Int = 43
        var agreementEndIndex: Int = 49
        var privacyBeginIndex: Int = 50
        var privacyEndIndex: Int = 56
        // Any value other than "english" keeps the default offsets above.
        if ("english" == lang) {
            agreementBeginIndex = 144
            agreementEndIndex = 174
            privacyBeginIndex = 178
            privacyEndIndex = 206
        }
        spannableString.setSpan(object : ClickableSpan() {

            override fun onClick(view: View) {
                ActivityJumpUtils.jump(
                    this@ShowAgreementActivity,
                    WebviewAgreementActivity::class.java,
                    agreementBundleExtra
                )
            }
        }, agreementBeginIndex, agreementEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The color span covers the same range as the clickable span, so exactly the tappable text
        // is tinted.
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#580EFF")),
            agreementBeginIndex,
            agreementEndIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(object : ClickableSpan() {

            override fun onClick(view: View) {
                ActivityJumpUtils.jump(
                    this@ShowAgreementActivity,
                    WebviewAgreementActivity::class.java,
                    privacyBundleExtra
                )
            }
        }, privacyBeginIndex, privacyEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#580EFF")),
            privacyBeginIndex,
            privacyEndIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    private fun showDisagreeDialog() {
        val dialogTitle = resources.getString(R.string.dialog_notAgreetitle)
        val dialogContent = resources.getString(R.string.dialog_notAgree)
        val dialogHelper = DialogHelper()
        dialogHelper.showConfirmDialog(this,
            dialogTitle,
            dialogContent,
            resources.getString(R.string.dialog_notAgreeyesbutton),
            resources.getString(R.string.dialog_notAgreenobutton),
            object : DialogHelper.DialogCallback {
                override fun onConfirm() {
                    showAgreementDialog();
                }

                override fun onCancel() {
                    // Declining twice ends the app by killing its own process rather than
                    // finishing the activity.
                    val pid: Int = android.os.Process.myPid()
                    android.os.Process.killProcess(pid)
                }
            })
    }
}
