/*
 * Hosts a web view that loads the address stored under the web URL preference key, and owns a
 * location client with addresses enabled. The map privacy setup runs before that client is built,
 * and the client is destroyed together with the activity.
 */
package com.meltatec.NSSA

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SdkInitializer
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.view.X5WebView

/**
 * 企业账号的主页：加载登录时保存的webUrl（含company_code），页面的getLocation使用这里的locationClient
 */
class MainActivity : BaseActivity() {
    var locationClient: AMapLocationClient? = null

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initListener() {
    }

    override fun initData() {
        SdkInitializer().initMapPrivacy(this)
        locationClient = AMapLocationClient(applicationContext)
        locationClient!!.setLocationOption(AMapLocationClientOption().apply { isNeedAddress = true })
        findViewById<X5WebView>(R.id.webView).loadUrl(SpHelper.getString(PrefKeys.webUrlKey))
    }

    override fun onDestroy() {
        super.onDestroy()
        locationClient?.onDestroy()
    }
}
