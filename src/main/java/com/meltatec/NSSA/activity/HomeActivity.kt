/*
 * Runs the app's main screen: a bottom navigation bar kept in step with a ViewPager of web-based
 * fragments (message, optional news, home, mine), plus the native services those pages call.
 * initData builds the pager, links tab taps and swipes, and throttles tab refreshes. onResume
 * repeats the maintenance and upgrade checks, retitles tabs, refreshes the visible page and
 * applies language or URL requests left in ApiClient. Location fixes, scan results and share
 * outcomes go back to a fragment's X5WebView as JavaScript calls. Page indices shift with
 * newsTabMode, so every lookup must use setupViewPager's offsets.
 */
package com.meltatec.NSSA.activity

import adapter.ShareAdapter
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.GridView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.broadcast.NetBroadcastReceiver
import com.meltatec.NSSA.fragment.HomeFragment
import com.meltatec.NSSA.fragment.MessageFragment
import com.meltatec.NSSA.fragment.MineFragment
import com.meltatec.NSSA.fragment.NewsFragment
import com.meltatec.NSSA.model.LocationModel
import com.meltatec.NSSA.model.RightItemModel
import com.meltatec.NSSA.utlis.ActivityJumpUtils
import com.meltatec.NSSA.utlis.ActivityStack
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.FragmentAdapter
import com.meltatec.NSSA.utlis.GsonUtils
import com.meltatec.NSSA.utlis.LocaleUtils
import com.meltatec.NSSA.utlis.LogUtils
import com.meltatec.NSSA.utlis.PermissionUtils
import com.meltatec.NSSA.utlis.QqShareUtils
import com.meltatec.NSSA.utlis.SdkInitializer
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.StringUtils
import com.meltatec.NSSA.utlis.ToastUtils
import com.meltatec.NSSA.utlis.UpdateChecker
import com.meltatec.NSSA.utlis.WxShareUtils
import com.meltatec.NSSA.view.CustomScrollViewPager
import com.meltatec.NSSA.view.X5WebView
import event.ThirdSelectEvent
import api.ApiClient
import api.ObservableTransformers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.Request
import permission.PermissionResult
import permission.RxPermissionRequest
import qqsdk.QqClient

/**
 * 首页
 */
class HomeActivity : BaseActivity(), AMapLocationListener {
    override fun getLayoutId(): Int =
        R.layout.activity_home
    /**
     * Created by initLocation. It stays null if construction fails, and restartLocation uses that
     * to retry initialization.
     */
    private var locationClient: AMapLocationClient? = null
    private var locationOption: AMapLocationClientOption? = null

    /**
     * Pager index last reported by onPageSelected. Location results and some scan results are sent
     * to the web view of the fragment at this index.
     */
    private var currentPosition: Int = 0
    private lateinit var bottomAdapter: FragmentAdapter
    private var networkReceiver: NetBroadcastReceiver? = null
    /**
     * Stays 0 until the message tab is first tapped. That first tap only sets it to 1, so the page
     * is shown without a forced refresh. mineTabVisited works the same way for the mine tab.
     */
    private var messageTabVisited: Int = 0
    private var mineTabVisited: Int = 0
    /**
     * Millisecond times of each tab's last tap-triggered refresh. Taps that come 3000 ms or less
     * after the last refresh do not refresh again.
     */
    private var lastMessageTime: Long = 0L
    private var lastNewsTime: Long = 0L
    private var lastHomeTime: Long = 0L
    private var lastMineTime: Long = 0L
    /**
     * 1 when the news page is in the pager. Home sits at newsTabMode + 1 and mine at newsTabMode +
     * 2. With 1 the pages are message 0, news 1, home 2, mine 3; with 0 they would be message 0,
     * home 1, mine 2.
     */
    private var newsTabMode: Int = 1
    /**
     * Assigned by addBadgeView, so updateBadgeNumber must not run before that.
     */
    private lateinit var tvBadgeNumber: TextView

    private var shareGrid: GridView? = null
    private var shareAdapter: ShareAdapter? = null
    /**
     * One dialog instance is reused by all three share methods, so its theme is fixed by whichever
     * method creates it first.
     */
    private var shareDialog: Dialog? = null
    /**
     * Backs findCachedView, mapping a view id to the view found for it.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Name of the page's JavaScript function that receives location results, set through
     * setJsCallback.
     */
    private var jsCallback = ""

    /**
     * "1" opens the screen on the message page; any other value opens it on the home page.
     */
    private var startPage = "0"
    /**
     * Bundle passed to every maintenance check. The downtime times and dates are written into it
     * before it is handed to the downtime screen, and repeated checks overwrite the same keys.
     */
    private var pendingBundle = Bundle()
    /**
     * Entries of the share grid currently shown, rebuilt on each show. shareIconNames and
     * shareLabels are filled index by index in initListener and must stay aligned.
     */
    private var shareItems: MutableList<RightItemModel> = ArrayList()
    private var shareIconNames: MutableList<String> = ArrayList()
    private var shareLabels: MutableList<String> = ArrayList()

    private val androidMarketPackageNames = listOf(
        "com.xiaomi.market",
        "com.huawei.appmarket",
        "com.meizu.mstore",
        "com.oppo.market",
        "com.bbk.appstore",
        "com.android.vending",
        "com.wandoujia.phoenix2",
        "com.dragon.android.pandaspace",
        "com.pp.assistant",
        "com.sogou.androidtool",
        "com.sec.android.app.samsungapps",
        "com.lenovo.leos.appstore",
        "zte.com.market",
        "com.hiapk.marketpho",
        "com.yingyonghui.market",
        "com.mappn.gfan",
        "com.hiapk.marketpho",
        "cn.goapk.market",
        "com.yulong.android.coolmart",
        "com.coolapk.market",
        "com.gionee.aora.market",
        "com.tencent.android.qqdownloader",
        "com.qihoo.appstore",
        "com.baidu.appsearch"
    )

    init {
        Handler(Looper.getMainLooper())
    }
    override fun initData() {
        QqClient.setIsPermissionGranted(true)
        // Activates the @Subscribe methods below; onDestroy undoes this.
        EventBus.getDefault().register(this)
        ApiClient.pageState = "home"

        val bottomView = findCachedView(R.id.bottomNaView) as BottomNavigationView
        // A null tint list makes the icons keep their own drawable colours instead of the bar's
        // tint.
        bottomView.itemIconTintList = null
        bottomView.setOnNavigationItemSelectedListener { item ->
            startMaintenanceCheck(pendingBundle)
            // Compared with the tab's last refresh time. For example, a second tap on news 2000 ms
            // after a refreshing tap is within 3000 ms, so it only switches pages.
            val currentTime = System.currentTimeMillis()
            when (item.itemId) {
                R.id.item_message -> {
                    (findCachedView(R.id.viewPager) as CustomScrollViewPager).setCurrentItem(0)
                    // The message page is not refreshed on its first tap, only on later taps more
                    // than 3000 ms after the last refresh.
                    if (messageTabVisited == 1) {
                        if (currentTime - lastMessageTime > 3000) {
                            (bottomAdapter.getItem(0) as MessageFragment).refreshHomePage()
                            lastMessageTime = currentTime
                        }
                    } else {
                        messageTabVisited = 1
                    }
                    true
                }
                R.id.item_news -> {
                    (findCachedView(R.id.viewPager) as CustomScrollViewPager).setCurrentItem(1)
                    // News refreshes on every tap, including the first, limited only by the 3000
                    // ms gap.
                    if (currentTime - lastNewsTime > 3000) {
                        (bottomAdapter.getItem(1) as NewsFragment).refreshHomePage()
                        lastNewsTime = currentTime
                    }
                    true
                }
                // Home's pager index depends on newsTabMode; it is 2 while the news page is
                // present.
                R.id.item_home -> {
                    (findCachedView(R.id.viewPager) as CustomScrollViewPager).setCurrentItem(newsTabMode + 1)
                    if (currentTime - lastHomeTime > 3000) {
                        (bottomAdapter.getItem(newsTabMode + 1) as HomeFragment).refreshHomePage()
                        lastHomeTime = currentTime
                    }
                    true
                }
                R.id.item_mine -> {
                    (findCachedView(R.id.viewPager) as CustomScrollViewPager).setCurrentItem(newsTabMode + 2)
                    // Same first-tap rule as the message tab.
                    if (mineTabVisited == 1) {
                        if (currentTime - lastMineTime > 3000) {
                            (bottomAdapter.getItem(newsTabMode + 2) as MineFragment).refreshHomePage()
                            lastMineTime = currentTime
                        }
                    } else {
                        mineTabVisited = 1
                    }
                    true
                }
                else -> {
                    // Returning false leaves the selection unchanged for menu ids not handled
                    // here.
                    false
                }
            }
        }
        // Attaches the badge before any page can call updateBadgeNumber.
        addBadgeView()
        val pager = findCachedView(R.id.viewPager) as CustomScrollViewPager
        // Must run before the page listener and setCurrentItem, because both depend on
        // bottomAdapter and the page set it builds.
        setupViewPager(pager)
        // Paired with unregisterReceiver in onDestroy.
        registerNetworkReceiver()
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            // Keeps the bottom bar in step with swipes. This relies on the menu items being in the
            // same order as the pages added in setupViewPager.
            override fun onPageSelected(position: Int) {
                (findCachedView(R.id.bottomNaView) as BottomNavigationView).menu.getItem(position).setChecked(true)
                currentPosition = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
        })
        // With four pages, a limit of 3 keeps every fragment's view alive, so requireView and the
        // fragments' web views still work after the user moves to another tab.
        pager.offscreenPageLimit = 3
        // "1" opens the message page; any other value opens home, which is index 2 while the news
        // page is present.
        if (startPage == "1") {
            pager.setCurrentItem(0)
        } else {
            pager.setCurrentItem(newsTabMode + 1)
        }
    }

    /**
     * Runs checkMaintenance on a new plain thread so the blocking network calls stay off the main
     * thread. Each tab tap and each onResume starts another such thread.
     */
    fun startMaintenanceCheck(bundle: Bundle) {
        Thread { checkMaintenance(bundle) }.start()
    }

    // Asks the config service whether the app is under maintenance and, if so, shows the downtime page.
    private fun checkMaintenance(bundle: Bundle) {
        // Two blocking requests in sequence. A status code of "1000" ends the check with nothing
        // changed; any other code fetches the downtime data. A null body fails the !! and, like
        // network errors, is caught and logged by the outer catch.
        try {
            val responseBody = OkHttpClient()
                .newCall(Request.Builder().url("${ApiClient.configBaseUrl}/fetch_all_configs?appName=maintain_status&env=prod").build())
                .execute().body
            val code = GsonUtils.toJsonObject(responseBody!!.string()).getString("code")
            LogUtils.logInfo("停机校验状态码:$code")
            if (code != "1000") {
                try {
                    val pageBody = OkHttpClient()
                        .newCall(Request.Builder().url("${ApiClient.configBaseUrl}/fetch_all_app_address?appName=maintain_page&env=${ApiClient.envName}").build())
                        .execute().body
                    var responseStr = pageBody!!.string()
                    // Line breaks and tabs are removed, then the regex removes every remaining
                    // whitespace character. Spaces inside the values are therefore dropped before
                    // parsing.
                    responseStr = responseStr.replace("\r\n\t", "").replace("\t", "").replace("\r", "").replace("\n", "").replace("\r\n", "")
                    responseStr = "\\s".toRegex().replace(responseStr, "")
                    LogUtils.logInfo("停机数据:$responseStr")
                    // Each field is read by parsing the same cleaned text again.
                    val isupdate = GsonUtils.toJsonObject(responseStr).getString("isupdate")
                    val times = GsonUtils.toJsonObject(responseStr).getString("times")
                    val date = GsonUtils.toJsonObject(responseStr).getString("date")
                    val entimes = GsonUtils.toJsonObject(responseStr).getString("entimes")
                    val endate = GsonUtils.toJsonObject(responseStr).getString("endate")
                    LogUtils.logInfo("停机数据:$code$isupdate$times$date$entimes$endate")
                    // Only "yes" leads to the downtime screen; any other value records
                    // maintenanceState 0.
                    if (isupdate == "yes") {
                        bundle.putString("times", times)
                        bundle.putString("date", date)
                        bundle.putString("entimes", entimes)
                        bundle.putString("endate", endate)
                        // Navigation must happen on the main thread. After the downtime screen is
                        // started, every activity tracked by ActivityStack is finished.
                        runOnUiThread {
                            ActivityJumpUtils.jump(this, DownTimeActvity::class.java, bundle)
                            ActivityStack.getInstance().finishAll()
                        }
                    } else {
                        ApiClient.maintenanceState = 0
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtils.logInfo("停机服务异常访问：$e")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.logInfo("停机服务异常访问：$e")
        }
    }

    /**
     * Static counterpart of checkMaintenance: it makes the same two requests but writes the
     * outcome to ApiClient.maintenanceState and the caller's bundle instead of opening the
     * downtime screen.
     */
    class MaintenanceCheckHolder {
        companion object {
            // Runs the maintenance check on a worker thread and waits for it; only records the result.
            fun runCheckMaintenanceSync(bundle: Bundle) {
                val thread = Thread { checkMaintenanceStatus(bundle) }
                thread.start()
                // join makes the caller wait until both requests finish or fail, so
                // maintenanceState can be read right after return. A caller on the main thread is
                // blocked for that time.
                thread.join()
            }

            private fun checkMaintenanceStatus(bundle: Bundle) {
                try {
                    val responseBody = OkHttpClient()
                        .newCall(Request.Builder().url("${ApiClient.configBaseUrl}/fetch_all_configs?appName=maintain_status&env=prod").build())
                        .execute().body
                    val code = GsonUtils.toJsonObject(responseBody!!.string()).getString("code")
                    LogUtils.logInfo("停机校验状态码:$code")
                    // A "1000" code returns without touching maintenanceState, so any earlier
                    // value stays in place.
                    if (code != "1000") {
                        try {
                            val pageBody = OkHttpClient()
                                .newCall(Request.Builder().url("${ApiClient.configBaseUrl}/fetch_all_app_address?appName=maintain_page&env=${ApiClient.envName}").build())
                                .execute().body
                            var responseStr = pageBody!!.string()
                            // Unlike checkMaintenance, this does not strip spaces and other
                            // whitespace beyond line breaks and tabs.
                            responseStr = responseStr.replace("\r\n\t", "").replace("\t", "").replace("\r", "").replace("\n", "").replace("\r\n", "")
                            LogUtils.logInfo("停机数据:$responseStr")
                            val isupdate = GsonUtils.toJsonObject(responseStr).getString("isupdate")
                            val times = GsonUtils.toJsonObject(responseStr).getString("times")
                            val date = GsonUtils.toJsonObject(responseStr).getString("date")
                            val entimes = GsonUtils.toJsonObject(responseStr).getString("entimes")
                            val endate = GsonUtils.toJsonObject(responseStr).getString("endate")
                            LogUtils.logInfo("停机数据：$code$isupdate$times$date$entimes$endate")
                            if (isupdate == "yes") {
                                bundle.putString("times", times)
                                bundle.putString("date", date)
                                bundle.putString("entimes", entimes)
                                bundle.putString("endate", endate)
                                // 1 marks maintenance as active; the downtime fields were placed
                                // in the caller's bundle just before.
                                ApiClient.maintenanceState = 1
                            } else {
                                ApiClient.maintenanceState = 0
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            LogUtils.logInfo("停机服务异常访问：$e")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtils.logInfo("停机服务异常访问：$e")
                }
            }
        }
    }

    /**
     * Opens a URL queued in ApiClient.pendingUrl only once. The field is cleared before the jump,
     * so the next onResume does nothing unless a new URL is queued.
     */
    private fun openPendingWebUrl() {
        if (ApiClient.pendingUrl.isNotEmpty()) {
            val bundle = Bundle()
            bundle.putString("webUrl", ApiClient.pendingUrl)
            ApiClient.pendingUrl = ""
            ActivityJumpUtils.jump(this@HomeActivity, WebViewActivity::class.java, bundle)
        }
    }

    /**
     * If the client was never built or its construction failed, this retries initLocation.
     * Otherwise stopping and starting asks for a fresh fix, which arrives in onLocationChanged.
     */
    fun restartLocation() {
        if (locationClient == null) {
            initLocation()
        } else {
            locationClient!!.stopLocation()
            locationClient!!.startLocation()
        }
    }

    /**
     * Only stored and returned through these accessors; nothing else in this class reads it.
     */
    private var pendingScheme = ""
    fun getPendingScheme(): String {
        return pendingScheme
    }

    fun setPendingScheme(scheme: String) {
        pendingScheme = scheme
    }

    private fun initLocation() {
        // Privacy setup runs before the client is built. If construction throws, the exception is
        // printed, locationClient stays null and the null check below skips starting.
        SdkInitializer().initMapPrivacy(this)
        try {
            locationClient = AMapLocationClient(applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        locationClient?.setLocationListener(this)
        locationOption = AMapLocationClientOption()
        locationOption!!.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
        locationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        locationOption!!.isOnceLocationLatest = true
        locationOption!!.interval = 1000
        locationOption!!.isNeedAddress = true
        locationOption!!.isMockEnable = true
        if (null != locationClient) {
            locationClient!!.setLocationOption(locationOption)
            locationClient!!.stopLocation()
            locationClient!!.startLocation()
        }
    }

    /**
     * A null location is ignored. errorCode 0 means success: the address and coordinates are
     * serialized through LocationModel and passed to the jsCallback function. For example, a
     * callback named onLoc becomes onLoc({...json...}). Any other code shows a toast and logs the
     * error text.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        if (location != null) {
            if (location.errorCode == 0) {
                val locationModel = LocationModel()
                locationModel.locationName = location.address
                locationModel.latitude = location.latitude
                locationModel.longitude = location.longitude
                val content = GsonUtils.toJson(locationModel)
                val javaScript = "$jsCallback($content)"
                // Sends the result to the webView of the fragment at currentPosition, so a fix
                // that arrives after the user switches tabs goes to the newly visible page.
                val webview = bottomAdapter.getItem(currentPosition).requireView().findViewById<X5WebView>(R.id.webView)
                webview.evaluateJavascript("$javaScript") { result: String? ->
                    ignoreLocationResult(
                        result
                    )
                }
            } else {
                ToastUtils.showShortToast("定位失败！")
                Log.e("高德定位", location.errorInfo)
            }
        }
    }

    /**
     * Script results are discarded; the other ignore methods below do the same for their
     * callbacks.
     */
    private fun ignoreLocationResult(result: String?) {
    }

    /**
     * Wi-Fi state, network state and connectivity broadcasts all go to NetBroadcastReceiver. The
     * registration is dynamic and tied to this activity's lifetime.
     */
    private fun registerNetworkReceiver() {
        networkReceiver = NetBroadcastReceiver()
        val filter = IntentFilter()
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkReceiver, filter)
    }

    /**
     * Returns true only when the package manager finds the name. A null or empty name returns
     * false without a lookup, and a NameNotFoundException is printed and gives false.
     */
    fun isPackageInstalled(context: Context, packageName: String?): Boolean {
        var result = false
        if (!TextUtils.isEmpty(packageName)) {
            try {
                val packageManager = context.packageManager
                // GET_UNINSTALLED_PACKAGES also matches packages that were uninstalled but kept
                // their data.
                packageManager.getApplicationInfo(packageName!!, PackageManager.GET_UNINSTALLED_PACKAGES)
                result = true
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return result
    }

    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resizes the window for the keyboard so the lower part of the pages stays reachable, and
        // keeps the keyboard hidden when the screen opens.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
    }

    override fun onDestroy() {
        // Releases what initData and initLocation set up. The isRegistered guard skips
        // unregistering when registration never happened.
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        unregisterReceiver(networkReceiver)
        locationClient?.onDestroy()
    }

    /**
     * Passes the network type to every page, but only once all pages exist. The fragment count
     * must equal newsTabMode + 3 (four with the news page, three without), and the casts follow
     * setupViewPager's order.
     */
    fun notifyNetworkChanged(networkType: Int) {
        if (bottomAdapter.fragments != null) {
            if (bottomAdapter.fragments.size == newsTabMode + 3) {
                if (newsTabMode == 1) {
                    val messageFrag = bottomAdapter.fragments[0] as MessageFragment
                    messageFrag.notifyNetworkState(networkType)
                    val newsFrag = bottomAdapter.fragments[1] as NewsFragment
                    newsFrag.notifyNetworkChanged(networkType)
                    val homeFrag = bottomAdapter.fragments[2] as HomeFragment
                    homeFrag.notifyNetworkChanged(networkType)
                    val mineFrag = bottomAdapter.fragments[3] as MineFragment
                    mineFrag.notifyNetworkState(networkType)
                } else {
                    val messageFrag = bottomAdapter.fragments[0] as MessageFragment
                    messageFrag.notifyNetworkState(networkType)
                    val homeFrag = bottomAdapter.fragments[1] as HomeFragment
                    homeFrag.notifyNetworkChanged(networkType)
                    val mineFrag = bottomAdapter.fragments[2] as MineFragment
                    mineFrag.notifyNetworkState(networkType)
                }
            }
        }
    }

    /**
     * Back does not finish this activity. It starts the launcher home screen and consumes the key,
     * leaving the app in the background with this screen intact.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val home = Intent(Intent.ACTION_MAIN)
            home.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            home.addCategory(Intent.CATEGORY_HOME)
            startActivity(home)
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Fills the four share channels in a fixed order: 0 QQ friend, 1 QQ zone, 2 WeChat friend, 3
     * WeChat moments. The show methods choose entries by these indices, and the click handlers map
     * grid positions back to channels.
     */
    override fun initListener() {
        shareIconNames.add(0, "share_qq")
        shareIconNames.add(1, "share_qqz")
        shareIconNames.add(2, "share_wx")
        shareIconNames.add(3, "share_wxf")
        shareLabels.add(0, "QQ好友")
        shareLabels.add(1, "QQ空间")
        shareLabels.add(2, "微信好友")
        shareLabels.add(3, "微信朋友圈")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Handles request code 1 with a "result" string. Branches are tested in order by
        // substring, so text containing "loginType=" goes to QRLoginActivity even if it is also a
        // web URL.
        if (requestCode == 1 && intent != null) {
            val str = intent.getStringExtra("result")
            val bundle = Bundle()
            if (str != null) {
                if (str.contains("loginType=")) {
                    val intent3 = Intent(this@HomeActivity, QRLoginActivity::class.java)
                    intent3.putExtra(PrefKeys.qrCodeResultKey, str)
                    startActivity(intent3)
                } else if (str.contains("appGetNewQRUrl")) {
                    val callback = intent.getStringExtra("callBack")
                    // The function name comes from the "callBack" extra. JSONObject.quote wraps
                    // the text in quotes and escapes it, so it reaches the page as a single string
                    // argument.
                    val javaScript = "$callback(${JSONObject.quote(str)})"
                    val webview = bottomAdapter.getItem(currentPosition).requireView().findViewById<X5WebView>(R.id.webView)
                    webview.evaluateJavascript("$javaScript") { result: String? ->
                        ignoreQrResult(
                            result
                        )
                    }
                } else if (str.contains("joinOrgInfo") || str.contains("joinOrg")) {
                    // Join-organisation results go to the page's QRJoinOrg function on the current
                    // tab.
                    val javaScript = "QRJoinOrg(${JSONObject.quote(str)})"
                    val webview = bottomAdapter.getItem(currentPosition).requireView().findViewById<X5WebView>(R.id.webView)
                    webview.evaluateJavascript("$javaScript") { result: String? ->
                        ignoreJoinOrgResult(
                            result
                        )
                    }

                } else if (StringUtils.isWebUrl(str)) {
                    // The stored postfix is appended after a "?", so a URL U with postfix P opens
                    // as U?P. loadWithToken is set to 1 before the web screen opens.
                    bundle.putString("webUrl", str + "?" + SpHelper.getString(PrefKeys.qrcodePostfixKey))
                    ApiClient.loadWithToken = 1
                    ActivityJumpUtils.jump(this@HomeActivity, WebViewActivity::class.java, bundle)
                } else if (StringUtils.isScanCode(str)) {
                    // requestState is 1 while the lookup is in flight and is set back to 0 in
                    // every callback.
                    ApiClient.requestState = 1
                    val observable = ApiClient.getInstance().apiService
                        .getScanResult(SpHelper.getString(PrefKeys.orgIdViewKey), str)
                        .compose(ObservableTransformers.applySchedulers(this))
                    observable.subscribe(object : BaseObserver<String>(presenter) {
                        override fun onSuccess(t: String) {
                            ApiClient.requestState = 0
                            if (!StringUtils.isEmpty(t)) {
                                // A reply starting with "mpmsell" is split on "#". For
                                // "mpmsell#200#x" the second part is "200", and the whole reply is
                                // passed to ticketMachineFun on the home page. For
                                // "mpmsell#500#Sold out" a dialog shows "Sold out".
                                if (t.startsWith("mpmsell")) {
                                    val array = t.split("#")
                                    if (array[1] == "200") {
                                        val javaScript = "ticketMachineFun(${JSONObject.quote(t)})"
                                        // Always targets the home fragment at newsTabMode + 1, not
                                        // the current page.
                                        val webview = (bottomAdapter.getItem(newsTabMode + 1) as HomeFragment).view?.findViewById<X5WebView>(
                                            R.id.webView)!!
                                        webview.evaluateJavascript("$javaScript") { result: String? ->
                                            ignoreTicketResult(
                                                result
                                            )
                                        }
                                        // This return exits only onSuccess, which skips the web
                                        // page jump below.
                                        return
                                    }
                                    AlertDialog.Builder(this@HomeActivity)
                                        .setTitle(R.string.warm_prompt).setMessage(array[2])
                                        .setPositiveButton(R.string.iknow, null).setCancelable(false).create().show()
                                    return
                                }
                            }
                            // Replies that fail the checks above are opened as web pages with the
                            // stored postfix.
                            bundle.putString("webUrl", t + "?" + SpHelper.getString(PrefKeys.qrcodePostfixKey))
                            ActivityJumpUtils.jump(this@HomeActivity, WebViewActivity::class.java, bundle)
                        }

                        override fun onError(e: Throwable) {
                            ApiClient.requestState = 0
                            ToastUtils.showShortToast(PrefKeys.retryMessage)
                        }

                        // The retry toast appears only when data is non-null, but requestState is
                        // reset either way.
                        override fun onFailure(data: String?) {
                            ApiClient.requestState = 0
                            if (data != null) {
                                ToastUtils.showShortToast(PrefKeys.retryMessage)
                            }
                        }

                        override fun onException(reason: BaseObserver.ExceptionReason?) {
                            ApiClient.requestState = 0
                            ToastUtils.showShortToast(PrefKeys.retryMessage)
                        }
                    })
                } else {
                    // Any other text is turned into a web URL by StringUtils.toWebUrl and opened
                    // with token loading turned on.
                    bundle.putString("webUrl", StringUtils.toWebUrl(str))
                    ApiClient.loadWithToken = 1
                    ActivityJumpUtils.jump(this@HomeActivity, WebViewActivity::class.java, bundle)
                }
            }
        }
    }

    /**
     * If the requested index differs from the current language, it is saved, applied and followed
     * by LocaleUtils's navigation step; the same language is only applied again.
     * applyLanguagePreference uses 0 for system, 1 for English and 2 for Chinese.
     */
    public fun setAppLanguage(languageindex: Int) {
        if (!LocaleUtils.isSameLanguage(this, languageindex)) {
            LocaleUtils.saveLanguage(this, languageindex)
            LocaleUtils.applyLocale(this, languageindex)
            LocaleUtils.navigateAfterLocaleChange(this)
        } else {
            LocaleUtils.applyLocale(this, languageindex)
        }
    }

    private fun ignoreQrResult(result: String?) {
    }

    private fun ignoreJoinOrgResult(result: String?) {
    }

    private fun ignoreTicketResult(result: String?) {
    }

    /**
     * Sticky main-thread subscriber. The URL is opened only when ApiClient.packageName names an
     * installed package, using an intent that carries just the URL as data plus
     * FLAG_ACTIVITY_NEW_TASK. packageName is cleared either way, so each event needs it set again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun ThirdSelect(third: ThirdSelectEvent) {
        if (isPackageInstalled(this, ApiClient.packageName)) {
            val intent = Intent()
            intent.setData(Uri.parse(third.url))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            this.startActivity(intent)
        }
        ApiClient.packageName = ""
    }

    /**
     * The order of the addFragment calls defines the pager indices. The news page is added only
     * when newsTabMode is 1, which moves home and mine up by one.
     */
    private fun setupViewPager(homeViewPager: ViewPager) {
        bottomAdapter = FragmentAdapter(this.supportFragmentManager)
        bottomAdapter.addFragment(MessageFragment().newInstance(this))
        if (newsTabMode == 1) {
            bottomAdapter.addFragment(NewsFragment().newInstance(this))
        }
        bottomAdapter.addFragment(HomeFragment().newInstance(this))
        bottomAdapter.addFragment(MineFragment().newInstance(this))
        homeViewPager.adapter = bottomAdapter
    }

    /**
     * Acts only while ApiClient.languageMode is 1, then resets the mode and code so each request
     * is applied once. It reloads the message, home and mine pages from stored WAP URLs, then maps
     * the code: "en" to 1 stored as "english", "zh" to 2 as "chinese", and "system", null or
     * anything else to 0 as "system".
     */
    private fun applyLanguagePreference() {
        if (ApiClient.languageMode == 1) {
            if (bottomAdapter.fragments != null) {
                // Index 2 is the home page while the news page is present.
                switchPage(2)
                val messageFragment = bottomAdapter.getItem(0) as MessageFragment
                messageFragment.loadMessageUrl(SpHelper.getString(PrefKeys.wapMessageKey))
                val homeFragment = bottomAdapter.getItem(newsTabMode + 1) as HomeFragment
                homeFragment.loadHomeUrl(SpHelper.getString(PrefKeys.wapHomeKey))
                val mineFragment = bottomAdapter.getItem(newsTabMode + 2) as MineFragment
                mineFragment.loadMyUrl(SpHelper.getString(PrefKeys.wapMyKey))
            }
            val languageKind = ApiClient.languageCode
            when (languageKind) {
                "system" -> {
                    this.setAppLanguage(0)
                    refreshTabTitles()
                    SpHelper.putString("morelang", "system")
                }
                "en" -> {
                    this.setAppLanguage(1)
                    refreshTabTitles()
                    SpHelper.putString("morelang", "english")
                }
                "zh" -> {
                    this.setAppLanguage(2)
                    refreshTabTitles()
                    SpHelper.putString("morelang", "chinese")
                }
                null -> {
                    this.setAppLanguage(0)
                    refreshTabTitles()
                    SpHelper.putString("morelang", "system")
                }
                else -> {
                    this.setAppLanguage(0)
                    refreshTabTitles()
                    SpHelper.putString("morelang", "system")
                }
            }
            ApiClient.languageCode = ""
            ApiClient.languageMode = 0
        }
    }

    /**
     * Titles change only once a home title has been stored. Message, home and mine titles come
     * from preferences and the news title from resources, with menu indices shifted the same way
     * as the pager.
     */
    private fun refreshTabTitles() {
        if (SpHelper.getString(PrefKeys.homeTitleKey) != "") {
            val bottomNaView = findCachedView(R.id.bottomNaView) as BottomNavigationView
            bottomNaView.menu.getItem(0).setTitle(SpHelper.getString(PrefKeys.messageTitleKey))
            if (newsTabMode == 1) {
                bottomNaView.menu.getItem(1).setTitle(getString(R.string.news))
                bottomNaView.menu.getItem(2).setTitle(SpHelper.getString(PrefKeys.homeTitleKey))
                bottomNaView.menu.getItem(3).setTitle(SpHelper.getString(PrefKeys.myTitleKey))
            } else {
                bottomNaView.menu.getItem(1).setTitle(SpHelper.getString(PrefKeys.homeTitleKey))
                bottomNaView.menu.getItem(2).setTitle(SpHelper.getString(PrefKeys.myTitleKey))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Order: a background maintenance check, the upgrade check, retitling, a refresh of the
        // checked tab, then the language and URL requests.
        startMaintenanceCheck(pendingBundle)
        UpdateChecker.checkUpgrade(this)
        refreshTabTitles()
        val bottomNaView = findCachedView(R.id.bottomNaView) as BottomNavigationView
        // The first checked menu item wins. With newsTabMode 1, items 0 to 3 map to message, news,
        // home and mine.
        when {
            bottomNaView.menu.getItem(0).isChecked -> (bottomAdapter.getItem(0) as MessageFragment).refreshHomePage()
            bottomNaView.menu.getItem(newsTabMode).isChecked -> if (newsTabMode == 1) {
                (bottomAdapter.getItem(1) as NewsFragment).refreshHomePage()
            } else {
                (bottomAdapter.getItem(0) as MessageFragment).refreshHomePage()
            }
            bottomNaView.menu.getItem(newsTabMode + 1).isChecked -> (bottomAdapter.getItem(
                newsTabMode + 1) as HomeFragment).refreshHomePage()
            bottomNaView.menu.getItem(newsTabMode + 2).isChecked -> (bottomAdapter.getItem(
                newsTabMode + 2) as MineFragment).refreshHomePage()
        }
        // Both calls consume one-shot requests stored in ApiClient and clear them.
        applyLanguagePreference()
        openPendingWebUrl()
    }

    override fun onStop() {
        super.onStop()

    }

    /**
     * Shows a sheet with only the two WeChat entries (label indices 2 and 3), so grid position 0
     * is a mini-program share and position 1 is a permission-gated share with scene 1. Returns
     * early if the shared dialog is already showing.
     */
    fun showFullShareDialog(title: String?, desc: String?, url: String?, imageUrl: String?, thumbUrl: String?,
                            imageFile: String?, callbackName: String?, shareWebview: X5WebView) {
        val contentView = LayoutInflater.from(this).inflate(R.layout.gl_share, null)
        // Created once and reused, so this theme applies only if no other share method created the
        // dialog first.
        if (shareDialog == null) {
            shareDialog = Dialog(this, R.style.DialogTheme1)
        }
        if (shareDialog!!.isShowing) return
        shareDialog!!.setContentView(contentView)
        // Without a url the dialog cannot be dismissed by back or outside taps, only by an entry
        // or the cancel button.
        if (url == null) shareDialog!!.setCancelable(false)
        shareGrid = contentView.findViewById<View>(R.id.share_gride) as GridView
        val cancelBtn = contentView.findViewById<View>(R.id.share_cancel) as TextView
        shareItems.clear()

        for (i in shareIconNames.indices) {
            // Drawables are looked up by name in this package's resources, using the names filled
            // in initListener.
            val drawableId = resources.getIdentifier(shareIconNames[i], "drawable", packageName)
            val nav_up = resources.getDrawable(drawableId)
            nav_up.setBounds(0, 0, nav_up.minimumWidth, nav_up.minimumHeight)
            val item = RightItemModel(shareLabels[i], nav_up)
            if (i == 2) shareItems.add(item)
            if (i == 3) shareItems.add(item)
        }

        shareAdapter = ShareAdapter(this, shareItems)
        shareGrid!!.adapter = shareAdapter

        cancelBtn.setOnClickListener { v -> onFullShareCancel(shareWebview, callbackName, this, v) }
        shareGrid!!.onItemClickListener =
            AdapterView.OnItemClickListener { p, v, position, id ->

                onFullShareItemClick(
                    this,     url,
                    title, desc, imageUrl, thumbUrl, imageFile,     shareWebview, callbackName, p, v, position,
                    id
                )
            }
        // The sheet spans the full width at the bottom with the menu animation, and it is shown
        // only if the dialog has a window.
        val shareWindow = shareDialog!!.window
        if (shareWindow != null) {
            shareWindow.decorView.setPadding(0, 0, 0, 0)
            val shareWindowLayoutParams = shareWindow.attributes
            shareWindowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            shareWindowLayoutParams.gravity = Gravity.BOTTOM
            shareWindow.setWindowAnimations(R.style.main_menu_animStyle)
            shareWindow.attributes = shareWindowLayoutParams
            shareDialog!!.show()
        }

    }

    /**
     * Same sheet as showFullShareDialog, but with only the WeChat friend entry; its single
     * position, 0, triggers a mini-program share.
     */
    fun showWechatShareDialog(title: String?, desc: String?, url: String?, imageUrl: String?, thumbUrl: String?,
                              imageFile: String?, callbackName: String?, shareWebview: X5WebView) {
        val contentView = LayoutInflater.from(this).inflate(R.layout.gl_share, null)
        if (shareDialog == null) {
            shareDialog = Dialog(this, R.style.DialogTheme1)
        }
        if (shareDialog!!.isShowing) return
        shareDialog!!.setContentView(contentView)
        if (url == null) shareDialog!!.setCancelable(false)
        shareGrid = contentView.findViewById<View>(R.id.share_gride) as GridView
        val cancelBtn = contentView.findViewById<View>(R.id.share_cancel) as TextView
        shareItems.clear()

        for (i in shareIconNames.indices) {
            val drawableId = resources.getIdentifier(shareIconNames[i], "drawable", packageName)
            val nav_up = resources.getDrawable(drawableId)
            nav_up.setBounds(0, 0, nav_up.minimumWidth, nav_up.minimumHeight)
            val item =
                RightItemModel(shareLabels[i], nav_up)
            if (i == 2) shareItems.add(item)
        }

        shareAdapter = ShareAdapter(this, shareItems)
        shareGrid!!.adapter = shareAdapter

        cancelBtn.setOnClickListener { v -> onWechatShareCancel(shareWebview, callbackName, this, v) }
        shareGrid!!.onItemClickListener =
            AdapterView.OnItemClickListener { p, v, position, id ->

                onWechatShareItemClick(
                    this,     url,
                    title, desc, imageUrl, thumbUrl, imageFile,     shareWebview, callbackName, p, v, position,
                    id
                )
            }
        val shareWindow = shareDialog!!.window
        if (shareWindow != null) {
            shareWindow.decorView.setPadding(0, 0, 0, 0)
            val shareWindowLayoutParams = shareWindow.attributes
            shareWindowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            shareWindowLayoutParams.gravity = Gravity.BOTTOM
            shareWindow.setWindowAnimations(R.style.main_menu_animStyle)
            shareWindow.attributes = shareWindowLayoutParams
            shareDialog!!.show()
        }

    }


    /**
     * Any non-empty String posted on EventBus refreshes the page of the checked tab.
     * setRefreshMessage also takes a String, so EventBus delivers each posted String to both
     * methods. Because the subscription is sticky, the last String posted is also delivered when
     * this activity registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun setbundle(bundle: String) {
        if (bundle != "") {
            val bottomNaView = findCachedView(R.id.bottomNaView) as BottomNavigationView
            when {
                bottomNaView.menu.getItem(0).isChecked -> {
                    (bottomAdapter.getItem(0) as MessageFragment).refreshHomePage()
                }
                // Treats menu item 1 as news, which matches the pager order while newsTabMode is
                // 1.
                bottomNaView.menu.getItem(1).isChecked -> {
                    (bottomAdapter.getItem(1) as NewsFragment).refreshHomePage()
                }
                bottomNaView.menu.getItem(newsTabMode + 1).isChecked -> (bottomAdapter.getItem(
                    newsTabMode + 1) as HomeFragment).refreshHomePage()
                bottomNaView.menu.getItem(newsTabMode + 2).isChecked -> (bottomAdapter.getItem(
                    newsTabMode + 2) as MineFragment).refreshHomePage()
            }
        }
    }

    /**
     * Sends the String to MessageFragment.evaluateScript when the pager has at least one page;
     * setupViewPager always puts the message page at index 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun setRefreshMessage(mathJs: String) {
        if (bottomAdapter.fragments != null && bottomAdapter.fragments.size > 0) {
            val messageFragment = bottomAdapter.fragments[0] as MessageFragment
            messageFragment.evaluateScript(mathJs)
        }
    }


    /**
     * General share sheet. The entries kept here decide what onShareDialogItemClick's positions
     * mean: with a url all four channels are listed, without one grid position 1 is the WeChat
     * friend entry.
     */
    fun showShareDialog(title: String?, desc: String?, url: String?, imageUrl: String?, callbackName: String?, shareWebview: X5WebView) {
        val contentView = LayoutInflater.from(this).inflate(R.layout.gl_share, null)
        if (shareDialog == null) {
            // The theme depends on url only when this call creates the dialog.
            if (url == null) {
                shareDialog = Dialog(this, R.style.DialogTheme0)
            } else {
                shareDialog = Dialog(this, R.style.DialogTheme)
            }
        }
        if (shareDialog!!.isShowing) return
        shareDialog!!.setContentView(contentView)
        if (url == null) shareDialog!!.setCancelable(false)
        shareGrid = contentView.findViewById<View>(R.id.share_gride) as GridView
        val cancelBtn = contentView.findViewById<View>(R.id.share_cancel) as TextView
        shareItems.clear()

        for (i in shareIconNames.indices) {
            val drawableId = resources.getIdentifier(shareIconNames[i], "drawable", packageName)
            val nav_up = resources.getDrawable(drawableId)
            nav_up.setBounds(0, 0, nav_up.minimumWidth, nav_up.minimumHeight)
            val item = RightItemModel(shareLabels[i], nav_up)
            // Without a link only the QQ and WeChat friend entries are offered
            if (url == null) {
                if (i == 0 || i == 2) shareItems.add(item)
            } else {
                shareItems.add(item)
            }
        }

        shareAdapter = ShareAdapter(this, shareItems)
        shareGrid!!.adapter = shareAdapter

        cancelBtn.setOnClickListener { v -> onShareCancel(shareWebview, callbackName, this, v) }
        shareGrid!!.onItemClickListener =
            AdapterView.OnItemClickListener { p, v, position, id ->
                onShareDialogItemClick(
                    url,
                    this,     title,     desc,     imageUrl,   shareWebview, callbackName, p, v, position, id
                )
            }
        val shareWindow = shareDialog!!.window
        if (shareWindow != null) {
            shareWindow.decorView.setPadding(0, 0, 0, 0)
            val shareWindowLayoutParams = shareWindow.attributes
            shareWindowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            shareWindowLayoutParams.gravity = Gravity.BOTTOM
            shareWindow.setWindowAnimations(R.style.main_menu_animStyle)
            shareWindow.attributes = shareWindowLayoutParams
            shareDialog!!.show()
        }

    }

    /**
     * Walks BottomNavigationView's children: child 0 is the menu view, and its child 0 is the
     * first item, the message tab, which receives the inflated badge.
     */
    private fun addBadgeView() {
        val bottomNaView = findCachedView(R.id.bottomNaView) as BottomNavigationView
        val bottomNavigationMenuView = bottomNaView.getChildAt(0) as BottomNavigationMenuView
        //待绑定的tab
        val itemTwo = bottomNavigationMenuView.getChildAt(0) as BottomNavigationItemView

        val badge = LayoutInflater.from(this).inflate(R.layout.menu_badge_number, bottomNavigationMenuView, false)
        tvBadgeNumber = badge.findViewById<View>(R.id.tv_msg_count) as TextView
        itemTwo.addView(badge)

    }

    /**
     * Counts above 99 show "99+" (for example 150), 1 to 99 show the number, and 0 or a negative
     * count hides the badge.
     */
    fun updateBadgeNumber(badgeNumber: Int) {
        if (badgeNumber > 0) {
            if (badgeNumber > 99) {
                tvBadgeNumber.text = "99+"
            } else {
                tvBadgeNumber.text = badgeNumber.toString()
            }
            tvBadgeNumber.visibility = View.VISIBLE
        } else {
            tvBadgeNumber.visibility = View.GONE
        }
    }

    fun setJsCallback(jsCallback: String) {
        this.jsCallback = jsCallback
    }

    /**
     * Moves the pager; onPageSelected then checks the matching menu item.
     */
    fun switchPage(index: Int) {
        (findCachedView(R.id.viewPager) as CustomScrollViewPager).setCurrentItem(index)
    }

    /**
     * Caches views by id. When findViewById returns null, the return inside getOrPut leaves the
     * function with null before anything is stored, so a missing view is looked up again next
     * time. Callers cast the result with a non-null cast and expect the view to exist.
     */
    fun findCachedView(resourceId: Int): View? {
        return viewCache.getOrPut(resourceId) {
            findViewById<View>(resourceId) ?: return null
        }
    }

    /**
     * Click and permission handlers for the share sheets; they receive the activity as a parameter
     * and reach its dialog through it.
     */
    companion object {

        /**
         * With a url: 0 is QQ friend passing 0, 1 is QQ zone passing 1, 2 is WeChat passing 0, and
         * 3 is WeChat moments passing 1. Without a url the grid holds only QQ friend and WeChat
         * friend. Position 0 then asks for storage permission before the QQ share, and position 1
         * asks before the WeChat share with scene 0.
         */
        private fun onShareDialogItemClick(url: String?,      activity: HomeActivity,      title: String?,      desc: String?,
                                           imageUrl: String?,       shareWebview: X5WebView,        callbackName: String?,
                                           parent: AdapterView<*>?,        view: View?, position: Int,        id: Long
        ) {
            when (position) {
                0 -> if (url == null) {
                    RxPermissionRequest(activity).request(
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE").subscribe { permission ->
                        onQqStoragePermissionResult(activity, url, title, desc, imageUrl, permission)
                    }
                } else {
                    QqShareUtils.shareToQq(activity, "YOUR_QQ_APP_ID", url, title, desc, imageUrl, 0)
                }
                1 -> if (url == null) {
                    RxPermissionRequest(activity).request(
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE").subscribe { permission ->
                        onShareStoragePermissionResult(activity, url, title, desc, imageUrl, permission)
                    }
                } else {
                    QqShareUtils.shareToQq(activity, "YOUR_QQ_APP_ID", url, title, desc, imageUrl, 1)
                }
                2 -> WxShareUtils.shareWebpageOrImage(activity, "YOUR_WECHAT_APP_ID", url, title, desc, imageUrl, 0)
                3 -> WxShareUtils.shareWebpageOrImage(activity, "YOUR_WECHAT_APP_ID", url, title, desc, imageUrl, 1)
            }
            // The page's callback gets "true" whichever channel was picked, and before any
            // permission answer arrives.
            val javaScript = "$callbackName(\"true\")"
            shareWebview.evaluateJavascript("$javaScript") { result: String? ->
                ignoreShareResult(
                    result
                )
            }
            // The dialog closes right away; permission-gated shares finish later in their result
            // handlers.
            activity.shareDialog!!.dismiss()
        }

        private fun ignoreShareResult(result: String?) {
        }

        /**
         * Cancel also reports "true", so the page cannot tell cancelling from sharing by this
         * value.
         */
        private fun onShareCancel(shareWebview: X5WebView,      callbackName: String?,      activity: HomeActivity,       view: View?) {
            val javaScript = "$callbackName(\"true\")"
            shareWebview.evaluateJavascript("$javaScript") { result: String? ->
                ignoreShareCancelResult(
                    result
                )
            }
            activity.shareDialog!!.dismiss()
        }

        private fun ignoreShareCancelResult(result: String?) {
        }

        private fun onFullShareCancel(shareWebview: X5WebView,        callbackName: String?,
                                      activity: HomeActivity,       view: View?
        ) {
            val javaScript = "$callbackName(\"true\")"

            shareWebview.evaluateJavascript("$javaScript") { result: String? ->
                ignoreFullShareCancelResult(
                    result
                )
            }
            activity.shareDialog!!.dismiss()
        }

        private fun ignoreFullShareCancelResult(result: String?) {
        }

        /**
         * Positions follow showFullShareDialog's two entries. 0 shares a mini program with the
         * thumbnail and image file; 1 asks for storage permission and then shares with scene 1.
         * The callback and dismissal happen at once.
         */
        private fun onFullShareItemClick(
            activity: HomeActivity,   url: String?,   title: String?,   desc: String?,   imageUrl: String?,
            thumbUrl: String?,  imageFile: String?,    shareWebview: X5WebView,        callbackName: String?,
            parent: AdapterView<*>?,        view: View?,        position: Int,        id: Long
        ) {
            when (position) {
                0 -> WxShareUtils.shareMiniProgram(activity, "YOUR_WECHAT_APP_ID", url, title, desc, imageUrl, thumbUrl, imageFile)
                1 -> {

                    RxPermissionRequest(activity).request(
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE").subscribe { permission ->
                        onFullShareStoragePermissionResult(activity, url, title, desc, imageUrl, permission)
                    }

                }

            }
            val javaScript = "$callbackName(\"true\")"
            shareWebview.evaluateJavascript("$javaScript") { result: String? ->
                ignoreFullShareResult(
                    result
                )
            }
            activity.shareDialog!!.dismiss()

        }

        private fun ignoreFullShareResult(result: String?) {
        }

        private fun onWechatShareCancel(shareWebview: X5WebView,        callbackName: String?,
                                        activity: HomeActivity,       view: View?
        ) {
            val javaScript = "$callbackName(\"true\")"
            shareWebview.evaluateJavascript("$javaScript") { result: String? ->
                ignoreWechatCancelResult(
                    result
                )
            }
            activity.shareDialog!!.dismiss()
        }

        private fun ignoreWechatCancelResult(result: String?) {
        }

        /**
         * showWechatShareDialog's grid has only position 0. Any click reports "true" and closes
         * the dialog.
         */
        private fun onWechatShareItemClick(
            activity: HomeActivity,   url: String?,   title: String?,   desc: String?,   imageUrl: String?,
            thumbUrl: String?,  imageFile: String?,   shareWebview: X5WebView,        callbackName: String?,
            parent: AdapterView<*>?,        view: View?,        position: Int,        id: Long
        ) {
            if (position == 0) {
                WxShareUtils.shareMiniProgram(activity, "YOUR_WECHAT_APP_ID", url, title, desc, imageUrl, thumbUrl, imageFile)
            }
            val javaScript = "$callbackName(\"true\")"

            shareWebview.evaluateJavascript("$javaScript") { result: String? ->
                ignoreWechatShareResult(
                    result
                )
            }
            activity.shareDialog!!.dismiss()

        }

        private fun ignoreWechatShareResult(result: String?) {
        }

        /**
         * When permission is granted, this shares to QQ passing 0. When denied is set, a toast
         * appears; otherwise the app's permission settings are opened. The other two permission
         * handlers follow the same three cases.
         */
        private fun onQqStoragePermissionResult(activity: HomeActivity,           url: String?,           title: String?,
                                                desc: String?,           imageUrl: String?,           permission: PermissionResult) {
            if (permission.granted) {
                QqShareUtils.shareToQq(activity, "YOUR_QQ_APP_ID", url, title, desc, imageUrl, 0)
            } else {
                if (permission.denied) {
                    ToastUtils.showShortToast("拒绝权限申请,照片无法正常写入")
                } else {
                    PermissionUtils.openPermissionSettings(activity)
                }
            }

        }

        /**
         * Reached from position 1 of the url-less general sheet, which is the WeChat friend entry;
         * it shares with scene 0.
         */
        private fun onShareStoragePermissionResult(
            activity: HomeActivity,   url: String?,   title: String?,   desc: String?,
            imageUrl: String?,   permission: PermissionResult
        ) {
            if (permission.granted) {
                WxShareUtils.shareWebpageOrImage(activity, "YOUR_WECHAT_APP_ID", url, title, desc, imageUrl, 0)
            } else {
                if (permission.denied) {
                    ToastUtils.showShortToast("拒绝权限申请,照片无法正常写入")
                } else {
                    PermissionUtils.openPermissionSettings(activity)
                }
            }

        }

        /**
         * Shares with scene 1, matching the second entry of the full share sheet.
         */
        private fun onFullShareStoragePermissionResult(activity: HomeActivity,           url: String?,           title: String?,
                                                       desc: String?,           imageUrl: String?,           permission: PermissionResult) {
            if (permission.granted) {
                WxShareUtils.shareWebpageOrImage(activity, "YOUR_WECHAT_APP_ID", url, title, desc, imageUrl, 1)
            } else {
                if (permission.denied) {
                    ToastUtils.showShortToast("拒绝权限申请,照片无法正常写入")
                } else {
                    PermissionUtils.openPermissionSettings(activity)
                }
            }
        }
    }

}
