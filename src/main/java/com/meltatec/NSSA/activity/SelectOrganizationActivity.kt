/*
 * Hosts an X5 web view that loads the URL passed in the launching intent, and routes the text
 * returned by a scan screen (request code 1) either into JavaScript calls on that page or to other
 * screens. initData sets up the page: it installs a WebViewClient that sets the title bar, toggles
 * the no-network panel and swaps the error image, and it hooks up the back arrow and retry button.
 * onActivityResult sorts the scanned string in a fixed order. For scan codes it first asks the
 * server, then acts on the '#'-separated reply asynchronously. onResume runs a pending script
 * stored in ApiClient once, then clears its flag.
 */
package com.meltatec.NSSA.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View

import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.utlis.NetworkUtils
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.StringUtils
import com.meltatec.NSSA.utlis.ToastUtils
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.ActivityJumpUtils
import com.meltatec.NSSA.view.X5WebView
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import kotlinx.android.synthetic.main.activity_select_organization.*

import api.ApiClient
import api.ObservableTransformers

import org.json.JSONObject

/**
 * Passes itself to webView.setCallBack in initData as the X5WebView.CallBack.
 */
class SelectOrganizationActivity : BaseActivity(), X5WebView.CallBack {
    /**
     * Formatted start URL; empty until initData runs, then read only to load the page.
     */
    private var currentUrl: String = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_select_organization
    }

    /**
     * Left empty; all listeners are attached in initData instead.
     */
    override fun initListener() {
    }

    /**
     * 处理扫描二维码返回的内容
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 1 that come with an intent are handled; a null "result"
        // extra skips the let block and nothing happens.
        if (requestCode == 1 && data != null) {
            val result = data.getStringExtra("result")
            // One Bundle serves every branch; the scan-code branch fills it later, inside its
            // asynchronous callback.
            val bundle = Bundle()
            result?.let {
                // Branch order decides overlaps: a string containing "loginType=" goes to
                // QRLoginActivity even if it is also a web URL or contains "joinOrg". Only strings
                // matching none of the checks reach the else branch.
                when {
                    result.contains("loginType=") -> {
                        val qrIntent = Intent(this, QRLoginActivity::class.java)
                        qrIntent.putExtra(PrefKeys.qrCodeResultKey, result)
                        startActivity(qrIntent)
                    }
                    // 扫码加入组织
                    result.contains("joinOrgInfo") || result.contains("joinOrg") -> {
                        // JSONObject.quote wraps the scanned text in double quotes and escapes
                        // quotes, backslashes and control characters, so QRJoinOrg receives it as
                        // one string argument rather than as script.
                        val jsCode = "QRJoinOrg(" + JSONObject.quote(result) + ")"
                        webView.evaluateJavascript(jsCode) { callbackString ->
                            logCallback(
                                callbackString
                            )
                        }


                    }
                    StringUtils.isWebUrl(result) -> {
                        bundle.putString(
                            "webUrl", result + "?" + SpHelper.getString(
                                PrefKeys.qrcodePostfixKey
                            )
                        )
                        // Set to 1 before each jump to WebViewActivity in this class.
                        ApiClient.loadWithToken = 1
                        ActivityJumpUtils.jump(
                            this, WebViewActivity::class.java,
                            bundle
                        )
                    }
                    StringUtils.isScanCode(result) -> {
                        // Asks the server about the scan under the stored organization id; the
                        // reply arrives in one of the observer callbacks below.
                        ApiClient.getInstance().apiService
                            .getScanResult(SpHelper.getString(PrefKeys.orgIdViewKey), result)
                            .compose(ObservableTransformers.applySchedulers(this))
                            .subscribe(object : BaseObserver<String>(presenter) {
                                override fun onSuccess(data: String) {
                                    // A reply starting with "mpmsell" is read as '#'-separated
                                    // fields, with field 1 a status and field 2 a message.
                                    // "mpmsell#200#..." is passed whole to the page's
                                    // ticketMachineFun, while "mpmsell#500#msg" shows "msg" in a
                                    // dialog. Any other reply, empty included, is opened as a URL.
                                    if (!StringUtils.isEmpty(data) && data.startsWith("mpmsell")) {
                                        val codes = data.split("#")
                                        if (codes[1] == "200") {
                                            webView.evaluateJavascript(
                                                "ticketMachineFun(${JSONObject.quote(data)})"
                                            ) { callbackString ->
                                                onScriptResult(
                                                    callbackString
                                                )
                                            }
                                        } else {
                                            val builder = AlertDialog.Builder(
                                                this@SelectOrganizationActivity
                                            )
                                            // With setCancelable(false), back presses and outside
                                            // taps do not close the dialog; only the positive
                                            // button dismisses it.
                                            val dialog = builder.setTitle(R.string.warm_prompt)
                                                .setMessage(codes[2])
                                                .setPositiveButton(
                                                    R.string.iknow,
                                                    null
                                                )
                                                .setCancelable(false)
                                                .create()
                                            dialog.show()
                                        }
                                    } else {
                                        bundle.putString(
                                            "webUrl",
                                            data + "?" + SpHelper.getString(PrefKeys.qrcodePostfixKey)
                                        )
                                        ApiClient.loadWithToken = 1
                                        ActivityJumpUtils.jump(
                                            this@SelectOrganizationActivity,
                                            WebViewActivity::class.java,
                                            bundle
                                        )
                                    }
                                }


                                override fun onException(reason: ExceptionReason?) {
                                    ToastUtils.showShortFormattedToast(PrefKeys.retryMessage)
                                }

                                // Only a non-null failure payload produces the toast; a null one
                                // is ignored.
                                override fun onFailure(data: String?) {
                                    data?.let {
                                        ToastUtils.showShortFormattedToast(PrefKeys.retryMessage)
                                    }

                                }

                                override fun onError(e: Throwable) {
                                    ToastUtils.showShortFormattedToast(PrefKeys.retryMessage)
                                }

                            })
                    }
                    else -> {
                        // Fallback for text that is neither a web URL nor a scan code; whatever
                        // StringUtils.toWebUrl returns is what WebViewActivity receives as
                        // "webUrl".
                        bundle.putString("webUrl", StringUtils.toWebUrl(result))
                        ApiClient.loadWithToken = 1
                        ActivityJumpUtils.jump(
                            this, WebViewActivity::class.java,
                            bundle
                        )
                    }
                }

            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Hardware back always opens LoginActivity and consumes the event, instead of stepping
        // back through web history as the on-screen back arrow does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityJumpUtils.jump(this, LoginActivity::class.java)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()

        // The flag makes the stored script run once: it is cleared right after the script is
        // queued, so later resumes skip it until ApiClient sets the flag to 1 again.
        if (ApiClient.callLastViewFlag == 1) {
            webView.evaluateJavascript(
                ApiClient.callLastViewJs
            ) { callbackString -> onScriptResult(callbackString) }
            ApiClient.callLastViewFlag = 0
        }
    }

    /**
     * Discards the script's return value.
     */
    private fun onScriptResult(callbackString: String?) {}

    private fun logCallback(callbackString: String) {
        Log.e("222", callbackString)
    }

    override fun initData() {
        webView.setCallBack(this)
        webView.setTvTitle(tv_title)
        tv_title.visibility = View.VISIBLE
        val bundle = intent.extras
        // Requires the launching intent to carry extras; without them bundle!! throws before any
        // page loads.
        currentUrl = StringUtils.formatSQURL(bundle!!.getString("webUrl"))
        webView.loadUrl(currentUrl)
        // The on-screen back arrow steps through web history first and opens LoginActivity only
        // when there is no page to return to.
        iv_back.setOnItemSelectListener {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                ActivityJumpUtils.jump(this, LoginActivity::class.java)
            }
        }
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val title = view!!.title
                val pageUrl = view.url
                // Only readable titles reach the title bar. A title that contains the page URL,
                // starts with "http" or contains any '.', such as "example.com", is ignored and
                // the previous title stays.
                if (!title.contains(pageUrl) && !view.title.startsWith("http") && !view.title.contains(
                        "."
                    )
                ) {
                    tv_title.text = view.title
                }
            }

            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: android.graphics.Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                // Connectivity is checked at the start of each page load, and the no-network panel
                // is hidden or shown to match, with the no-network image on tv_state.
                if (NetworkUtils.isNetworkAvailable()) {
                    ll_not_network.visibility = View.GONE
                } else {
                    ll_not_network.visibility = View.VISIBLE
                    tv_state.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.image_nonet,
                        0,
                        0
                    )
                }
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                println("errorCode = $errorCode")
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Only a 404 swaps tv_state's image; this handler leaves ll_not_network's
                // visibility unchanged.
                if (errorResponse!!.statusCode == 404) {
                    tv_state.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.image_404,
                        0,
                        0
                    )
                }
            }
        })

        stb_retry.setOnClickListener {
            // Retry reloads the current page, which runs onPageStarted again and so re-checks the
            // network.
            webView.reload()
        }
    }
}
