/*
 * WebView with JavaScript and DOM storage enabled and NativeApis exposed to pages as app. A
 * default chrome client copies page titles into the TextView given by setTvTitle. setNetworkError
 * walks up the parents to find the nearest ll_not_network and shows or hides it.
 */
package com.meltatec.NSSA.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.meltatec.NSSA.R
import com.meltatec.NSSA.jswebview.NativeApis
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

/**
 * 项目中所有H5页面使用的WebView：开启JS，并把原生接口NativeApis以"app"注册给页面（app.postMessage(json)）
 */
class X5WebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    /** 承载页面的界面 */
    interface CallBack

    private var callBack: CallBack? = null
    private var tvTitle: TextView? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Registered in init, so the bridge exists before any page loads.
        addJavascriptInterface(NativeApis(this), "app")
        //默认把网页标题显示到标题栏，页面自己设置WebChromeClient时以其为准
        webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                // Titles containing "/" are skipped, and the previous header text is kept.
                if (title != null && !title.contains("/")) {
                    // If setTvTitle was never called, tvTitle is null and the title is dropped.
                    tvTitle?.text = title
                }
            }
        }
    }

    fun setCallBack(callBack: CallBack) {
        this.callBack = callBack
    }

    fun setTvTitle(tvTitle: TextView) {
        this.tvTitle = tvTitle
    }

    /**
     * 显示或隐藏页面所在界面的无网络提示（ll_not_network）
     */
    fun setNetworkError(error: Boolean) {
        var p = parent
        // Stops at the first ancestor whose subtree contains ll_not_network; if no ancestor has
        // it, nothing changes.
        while (p is View) {
            val notNetwork = p.findViewById<View>(R.id.ll_not_network)
            if (notNetwork != null) {
                notNetwork.visibility = if (error) View.VISIBLE else View.GONE
                return
            }
            p = p.parent
        }
    }
}
