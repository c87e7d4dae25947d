/*
 * Shows a web page named in the intent extras inside a JavaScript-enabled web view, with an
 * optional coloured header that holds a title and a back button. BaseActivity.onCreate calls
 * initData after setContentView. initData walks every extra: it stores the title and colour
 * strings in the fields, loads the URL as soon as its key is met, and reveals the header when
 * "show" is true. After the walk it applies the colours only if both were given, wires the back
 * button to finish, and writes the title.
 */
package com.meltatec.NSSA.activity

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.utlis.StatusBarUtils
import com.meltatec.NSSA.view.CrowView
import com.meltatec.NSSA.view.RightCornerView
import com.tencent.smtt.sdk.WebView

class WebviewAgreementActivity : BaseActivity() {
    /**
     * Each of these fields stays empty when its extra is absent, and initData treats the empty
     * string as not provided.
     */
    var webUrl = ""
    var textColor = ""
    var bgColor = ""
    var title = ""

    override fun getLayoutId(): Int = R.layout.activity_webview_agreement

    /**
     * Shows or hides the divider, title and back button as one unit.
     */
    fun setHeaderVisibility(value: Int) {
        findViewById<View>(R.id.view32).visibility = value
        findViewById<TextView>(R.id.tv_title2).visibility = value
        findViewById<CrowView>(R.id.iv_back2).visibility = value
    }

    override fun initData() {
        findViewById<WebView>(R.id.webView2).settings.javaScriptEnabled = true
        // Extras are required here, so starting this activity without any throws.
        intent.extras!!.apply {
            val keys = this.keySet()
            val iterator = keys.iterator()
            // Bundle key order is not fixed, so the colour and title steps that depend on several
            // keys run after this loop.
            while (iterator.hasNext()) {
                when (iterator.next()) {

                    "show" -> {
                        // A false or missing flag leaves the header as the layout defines it.
                        if (this.getBoolean("show")) {
                            setHeaderVisibility(View.VISIBLE)
                        }
                    }

                    "title" -> title = this.getString("title")!!
                    "webUrl" -> {
                        webUrl = this.getString("webUrl").toString()
                        findViewById<WebView>(R.id.webView2).loadUrl(webUrl)
                    }

                    "needExitBtn" -> this.getString("needExitBtn")!!.toInt()
                    "titleRGB" -> textColor = this.getString("titleRGB")!!
                    "bgRGB" -> bgColor = this.getString("bgRGB")!!
                }
            }

            // Each colour must hold at least three comma-separated integers. Whitespace is
            // stripped from each part and parts past the third are ignored, so " 255, 128 ,0"
            // gives rgb(255, 128, 0).
            if (textColor != "" && bgColor != "") {
                //设置字体颜色
                findViewById<TextView>(R.id.tv_title2).setTextColor(
                    Color.rgb(
                        textColor.split(",")[0].replace(
                            "\\s".toRegex(), ""
                        ).toInt(),
                        textColor.split(",")[1].replace(
                            "\\s".toRegex(), ""
                        ).toInt(),
                        textColor.split(",")[2].replace(
                            "\\s".toRegex(), ""
                        ).toInt()
                    )
                )

                //设置背景颜色
                val r = bgColor.split(",")[0].replace("\\s".toRegex(), "").toInt()
                val g = bgColor.split(",")[1].replace("\\s".toRegex(), "").toInt()
                val b = bgColor.split(",")[2].replace("\\s".toRegex(), "").toInt()
                window.statusBarColor = Color.rgb(r, g, b)
                findViewById<TextView>(R.id.tv_title2).setBackgroundColor(
                    Color.rgb(
                        r,
                        g,
                        b
                    )
                )
                findViewById<CrowView>(R.id.iv_back2).setBackgroundColor(
                    Color.rgb(
                        r,
                        g,
                        b
                    )
                )
                findViewById<RightCornerView>(R.id.aw_tv_right2).setBackgroundColor(
                    Color.rgb(
                        r,
                        g,
                        b
                    )
                )
                findViewById<View>(R.id.view32).setBackgroundColor(Color.rgb(r, g, b))
                // BaseActivity.onCreate already set light mode to true, so this call turns it off
                // once a coloured header is applied.
                StatusBarUtils.setStatusBarLightMode(this@WebviewAgreementActivity, false, false)
            }

            findViewById<CrowView>(R.id.iv_back2).setOnItemSelectListener {
                finish()
            }
            findViewById<TextView>(R.id.tv_title2).text = title
        }
    }

    override fun initListener() {
    }

}
