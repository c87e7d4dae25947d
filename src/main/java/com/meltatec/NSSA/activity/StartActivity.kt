/*
 * Decides where the app goes at launch: a guide screen on first run, the login screen when no
 * login flag is stored, or, for a logged-in user, a maintenance check and then a server token
 * check. The token check result leads either to a token refresh or to the home,
 * organization-selection or main screen, chosen by the stored login type. A refresh first sends
 * the stored refresh token; if that fails it retries once with the saved credentials, and only
 * then falls back to login. Deep links and push URLs are turned into ApiClient.pendingUrl, and
 * most state is read from and written to SpHelper preferences.
 */
package com.meltatec.NSSA.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import api.ApiClient
import api.ObservableTransformers
import cache.SaveCacheHelper
import com.meltatec.NSSA.MainActivity
import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.ChackTokenModel
import com.meltatec.NSSA.model.LoginModel
import com.meltatec.NSSA.networks.HashMapNull
import com.meltatec.NSSA.utlis.ActivityStack
import com.meltatec.NSSA.utlis.CacheUtils
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.LocaleUtils
import com.meltatec.NSSA.utlis.ActivityJumpUtils
import com.meltatec.NSSA.utlis.NetworkUtils
import com.meltatec.NSSA.utlis.SdkInitializer
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.TimeUtils
import com.meltatec.NSSA.utlis.LanguageUtils
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_start.*
import push.PushManager
import java.util.Random

class StartActivity : BaseActivity() {
    private val loginModel = LoginModel()
    // 是否需要重新登录
    var needRelogin = false
    /**
     * Starts as true and is replaced with the stored first-run flag in initListener, so the branch
     * in initData and onDialogConfirm sees the stored value only if initListener has already run.
     */
    private var isFirst = true
    /**
     * Set in onResume to "system", "zh_CN" or "en", and appended as the lang parameter of the home
     * URL built in refreshToken.
     */
    var languageOption: String = ""
    /**
     * Set in onResume to "zh_CN" or "en" and sent with the checkToken and getToken requests; stays
     * empty if onResume has not run or the stored "morelang" value matches none of its cases.
     */
    private var languageCode: String = ""
    // 使用用户名密码登录标识
    var passwordLogin = false
    /**
     * Passed to the maintenance check and then forwarded to DownTimeActvity when maintenanceState
     * is 1.
     */
    private val extras = Bundle()

    override fun getLayoutId(): Int {
        return R.layout.activity_start
    }

    @SuppressLint("CheckResult")
    override fun initData() {
        // The base URL is checked for "dev" before "test", so a URL containing both gives "dev";
        // any other URL gives "prod".
        ApiClient.envName = if (ApiClient.baseUrl.contains("dev")) "dev" else if (ApiClient.baseUrl.contains("test")) "test" else "prod"
        SpHelper.putString(PrefKeys.downTimeEnvKey, ApiClient.envName)
        //根据版本号更新缓存
        if (SpHelper.getString(PrefKeys.nowVersionNameKey) != "2.2.0" || SpHelper.getString(PrefKeys.nowVersionNameKey) == "") {
            CacheUtils.clearCache(this)
        }
        // Any stored version name other than "2.2.0", including the empty value of a fresh
        // install, clears the cache first; writing it here means the next launch skips the clear.
        SpHelper.putString(PrefKeys.nowVersionNameKey, "2.2.0")
        // Android SDK 版本low 23
        if (Build.VERSION.SDK_INT < 23) {
            // Below API 23 navigation waits on this non-cancelable dialog, and its button runs
            // onDialogConfirm, which repeats the branch in the else block.
            val builder = AlertDialog.Builder(this)
            builder.setMessage(resources.getString(R.string.string_Low_version))
            builder.setCancelable(false)
            builder.setPositiveButton(resources.getString(R.string.string_I_know)) { _, _ -> onDialogConfirm() }
            val alertDialog: Dialog = builder.create()
            alertDialog.show()
        } else {
            if (isFirst) {
                startActivity(Intent(this@StartActivity, GuideActivity::class.java))
                finish()
            } else {
                if (!SpHelper.getBoolean(PrefKeys.isLoginKey, false)) {
                    startActivity(Intent(this@StartActivity, LoginActivity::class.java))
                    finish()
                } else {
                    // Only a stored login flag reaches the network path; this screen stays open
                    // while that request runs.
                    checkTokenAndNavigate()
                }
            }
            // The retry button matters only while this screen stays visible, which happens when
            // the token check finds no network.
            stb_retry.setOnClickListener {
                onRetryTapped()
            }

        }
    }

    override fun initListener() {
        // 初始化 SDK
        SdkInitializer.initPushService(this)
        SdkInitializer.initDeferred(this)
        SdkInitializer.initOptional(this)

        // Read here, together with handling any launch URL, so that a deep link or push click is
        // stored in ApiClient.pendingUrl before navigation.
        isFirst = SpHelper.getBoolean(PrefKeys.startIsFirstKey, true)

        //如果携带url信息，则跳转到应用内指定的url
        handleIntentUrl(intent.dataString, intent.getStringExtra("click2url"))
    }

    override fun onResume() {
        super.onResume()
        //语言
        when (SpHelper.getString("morelang")) {
            "" -> {
                // An unset preference behaves like "system": a device language containing "zh"
                // gives "zh_CN", and any other gives "en".
                languageOption = "system"
                val language = LanguageUtils.getLanguage(this@StartActivity)
                languageCode = if (language.contains("zh")) "zh_CN" else "en"
            }

            "chinese" -> {
                // An explicit Chinese choice fixes both the web lang option and the request
                // language to "zh_CN".
                languageOption = "zh_CN"
                languageCode = "zh_CN"
            }

            "system" -> {
                languageOption = "system"
                val language = LanguageUtils.getLanguage(this@StartActivity)
                languageCode = if (language.contains("zh")) "zh_CN" else "en"
            }

            "english" -> {
                // An explicit English choice sends "en" for both fields.
                languageOption = "en"
                languageCode = "en"
            }
        }
    }

    /**
     * Back finishes the screen and consumes the key, so super is not called for it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.dispose()
        // Hides the spinner after the presenter's subscriptions are disposed.
        startProgressBar.visibility = View.GONE
    }

    /**
     * 低版本提示确认后，决定导向
     */
    private fun onDialogConfirm() {
        // Same routing as the non-dialog branch of initData, run only after the low-version dialog
        // is confirmed.
        if (isFirst) {
            startActivity(Intent(this@StartActivity, GuideActivity::class.java))
            finish()
        } else {
            if (!SpHelper.getBoolean(PrefKeys.isLoginKey, false)) {
                startActivity(Intent(this@StartActivity, LoginActivity::class.java))
                finish()
            } else {
                checkTokenAndNavigate()
            }
        }
        stb_retry.setOnClickListener {
            onRetryTapped()
        }
    }

    /**
     * token自动刷新
     */
    private fun startRefresh() {
        // Called when the token check fails, when the token is close to expiry, and again from
        // refreshToken's failure handler after passwordLogin is set.
        refreshToken()
    }

    /**
     * 校验token是否过期
     */
    private fun checkTokenAndNavigate() {
        // Prepares the app, shows the background and spinner, then runs the maintenance check
        // synchronously, which can set ApiClient.maintenanceState before the branch below reads
        // it.
        SdkInitializer.initApp(this)
        this.window.decorView.background = this.resources.getDrawable(R.mipmap.back)
        startProgressBar.visibility = View.VISIBLE
        HomeActivity.MaintenanceCheckHolder.runCheckMaintenanceSync(extras)

        // State 1 is reset to 0 before the jump so a later check starts clean; finishAll then
        // closes every activity in the stack, this one included.
        if (ApiClient.maintenanceState == 1) {
            ApiClient.maintenanceState = 0
            ActivityJumpUtils.jump(this@StartActivity, DownTimeActvity::class.java, extras)
            ActivityStack.getInstance().finishAll()
        } else {
            // The stored token is wrapped in just and concatMap so the checkToken request is built
            // inside the chain that applySchedulers wraps.
            Observable.just(SpHelper.getString(PrefKeys.accessTokenKey))
                .concatMap { token -> checkTokenRequest(token) }
                .compose(ObservableTransformers.applySchedulers(this))
                .subscribe(object : BaseObserver<ChackTokenModel>(presenter) {
                    override fun onFailure(message: String) {
                        // Any failure, including a network error, goes to a refresh rather than to
                        // login.
                        startRefresh()
                    }

                    override fun onSuccess(data: ChackTokenModel) {
                        // If diffInDays between the expiry and now returns, say, 4, the token is
                        // refreshed early; a value of 6 or more keeps the stored token and
                        // navigates.
                        val daysDifference = TimeUtils.diffInDays(TimeUtils.toMillis(data.exp), TimeUtils.now())
                        if (daysDifference < 6) {
                            startRefresh()
                        } else {
                            // Registers the stored user id as the push alias with action 2 and a
                            // random push id.
                            val pushMessage = PushManager.PushMessage()
                            val pushId = Random().nextInt()
                            pushMessage.apply {
                                action = 2
                                alias = SpHelper.getString(PrefKeys.userIdKey)
                                isAliasAction = true
                            }
                            PushManager.getInstance().handleAction(this@StartActivity.applicationContext, pushId, pushMessage)
                            // Local logins go home if a cached URL value exists, else to
                            // organization selection with the saved web URL; every other login
                            // type goes to MainActivity.
                            if (SpHelper.getString(PrefKeys.loginTypeKey) == "local") {
                                if (!TextUtils.isEmpty(SpHelper.getString(PrefKeys.saveUrlCacheValueKey))) {
                                    SaveCacheHelper.save(SpHelper.getString(PrefKeys.saveUrlCacheValueKey))
                                    ActivityJumpUtils.jump(this@StartActivity, HomeActivity::class.java)
                                } else {
                                    val bundle = Bundle()
                                    bundle.putString("webUrl", SpHelper.getString(PrefKeys.webUrlKey))
                                    ActivityJumpUtils.jump(this@StartActivity, SelectOrganizationActivity::class.java, bundle)
                                }
                            } else {
                                ActivityJumpUtils.jump(this@StartActivity, MainActivity::class.java)
                            }
                            finish()
                        }
                    }

                    // When offline, the no-network view is shown but the request still runs, and
                    // its failure leads to startRefresh.
                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        if (!NetworkUtils.isNetworkAvailable()) {
                            ll_not_network.visibility = View.VISIBLE
                        }
                    }

                })
        }
    }

    /**
     * Fills the map for getToken: the password grant when passwordLogin is set, otherwise the
     * refresh_token grant with the stored refresh token.
     */
    private fun requestLogin(map: HashMapNull): ObservableSource<LoginModel> {
        if (passwordLogin) {
            // 用户名密码登录标识
            needRelogin = true
            // Setting needRelogin here marks the password attempt, so a failure of this request
            // sends refreshToken's handler to the login screen instead of retrying.
            map["grant_type"] = "password"
            // 本地登录
            if (SpHelper.getString(PrefKeys.loginTypeKey) == "local") {
                map["password"] = SpHelper.getString(PrefKeys.userPasswordKey)
                // Local usernames take the form "local:<userName>".
                map["username"] = "local:" + SpHelper.getString(PrefKeys.userNameKey)
            } else {
                // 企业号登录
                map["password"] = SpHelper.getString(PrefKeys.firmUserPasswordKey)
                // Enterprise usernames take the form "enterprise:<firmUserCode>:<firmUserName>".
                map["username"] = "enterprise:" + SpHelper.getString(PrefKeys.firmUserCodeKey) + ":" + SpHelper.getString(PrefKeys.firmUserNameKey)
            }
        } else {
            // refresh_token主动刷新
            map["grant_type"] = "refresh_token"
            map["refresh_token"] = SpHelper.getString(PrefKeys.refreshTokenKey)
        }
        // The language code from onResume is sent with the token request.
        return ApiClient.getInstance().apiService.getToken(languageCode, map)
    }

    /**
     * 对密码登录处理
     */
    private fun refreshToken() {
        // A new anonymous HashMapNull is created for each call, so parameters from an earlier
        // attempt are not carried over.
        Observable.just(object : HashMapNull() {})
            .concatMap { map -> requestLogin(map) }
            .compose(ObservableTransformers.applySchedulers(this))
            .subscribe(object : BaseObserver<LoginModel>(presenter) {

                override fun onSuccess(data: LoginModel) {
                    // New tokens are saved before any routing, so the screens opened below read
                    // the refreshed values.
                    SpHelper.putString(PrefKeys.accessTokenKey, data.access_token)
                    SpHelper.putString(PrefKeys.refreshTokenKey, data.refresh_token)
                    val pushMessage = PushManager.PushMessage()
                    val pushId = Random().nextInt()
                    pushMessage.apply {
                        action = 2
                        alias = data.user_id
                        isAliasAction = true
                    }
                    PushManager.getInstance().handleAction(this@StartActivity.applicationContext, pushId, pushMessage)
                    // Builds HOME_HOST_URL followed by a query string of tokens, login name and
                    // type, name, user id, app id, hideHeader and lang.
                    val webUrl = SpannableStringBuilder()
                    val url = ApiClient.HOME_HOST_URL
                    webUrl.append(url)
                    //带上access_token与refresh_token等参数
                    webUrl.append("?access_token=")
                        .append(data.access_token)
                        .append("&refresh_token=")
                        .append(data.refresh_token)
                        .append("&login_name=")
                        .append(data.login_name)
                        .append("&login_type=")
                        .append(data.login_type)
                        .append("&name=")
                    // An empty name leaves the parameter as "&name=" with no value.
                    if (!TextUtils.isEmpty(data.name)) {
                        webUrl.append(data.name)
                    }
                    webUrl.append("&user_id=")
                        .append(data.user_id)
                        .append("&app_id=app_mpm_android")
                        .append("&hideHeader=1")
                        .append("&lang=" + languageOption)
                    // Non-local logins get company_code, save the URL under webUrlKey and open
                    // MainActivity; local logins with a cached value save it under saveUrlCacheKey
                    // and open HomeActivity.
                    if (data.login_type != "local") {
                        webUrl.append("&company_code=")
                            .append(data.company_code)
                        SpHelper.putString(PrefKeys.webUrlKey, webUrl.toString())
                        ActivityJumpUtils.jump(this@StartActivity, MainActivity::class.java)
                    } else if (!TextUtils.isEmpty(SpHelper.getString(PrefKeys.saveUrlCacheValueKey))) {
                        val homeUrl: String = webUrl.toString()
                        SpHelper.putString(PrefKeys.saveUrlCacheKey, homeUrl)
                        SpHelper.putString(PrefKeys.accessTokenKey, data.access_token)
                        ActivityJumpUtils.jump(this@StartActivity, HomeActivity::class.java)
                    } else {
                        // Otherwise every occurrence of the HOME_HOST_URL text, including the
                        // leading one, is replaced with defaultUrl before the URL is saved and
                        // passed on.
                        val bundle = Bundle()
                        // 组织选择页使用 ORG_HOST_URL 域名
                        val realHomeUrl = webUrl.toString()
                            .replace(url, ApiClient.defaultUrl)
                        bundle.putString("webUrl", realHomeUrl)
                        SpHelper.putString(PrefKeys.webUrlKey, realHomeUrl)
                        ActivityJumpUtils.jump(this@StartActivity, SelectOrganizationActivity::class.java, bundle)
                    }
                    finish()
                }

                // The first failure, with the refresh token, sets passwordLogin and retries; the
                // retry sets needRelogin in requestLogin, so a second failure clears it and opens
                // LoginActivity.
                override fun onFailure(message: String?) {
                    if (needRelogin) {
                        needRelogin = false
                        ActivityJumpUtils.jump(this@StartActivity, LoginActivity::class.java)
                        finish()
                    } else {
                        passwordLogin = true
                        startRefresh()
                    }
                }

            })
    }

    /**
     * Sends the stored access token with the current language code for validation.
     */
    private fun checkTokenRequest(token: String): ObservableSource<ChackTokenModel> {
        return ApiClient.getInstance().apiService.checkToken(languageCode, token)
    }

    /**
     * Does nothing while offline; once online it hides the no-network view and repeats the whole
     * check.
     */
    private fun onRetryTapped() {
        if (NetworkUtils.isNetworkAvailable()) {
            ll_not_network.visibility = View.GONE
            checkTokenAndNavigate()
        }
    }

    /**
     * 功能：支持 URL 跳转
     */
    private fun handleIntentUrl(dataUrl: String?, click2url: String?) {
        if (!dataUrl.isNullOrEmpty() && dataUrl.startsWith("nssajfz")) {
            var raw = dataUrl.replace("nssajfz://?", "", true)
            if (raw.startsWith("nssajfz://app/openApp?")) {
                raw = raw.replace("nssajfz://app/openApp?", "", true)
            }
            val navHomeUrl = "${ApiClient.webHomeUrl}/#?$raw"
            ApiClient.pendingUrl = buildHomeUrl(navHomeUrl)
            return
        }
        // Push URLs are used only when they start with "http" and their host is one of the app's
        // own; session parameters are appended with "&" directly after the given URL, and the
        // language here is "zh_CN" or "en_US".
        if (!click2url.isNullOrEmpty() && click2url.startsWith("http") && isAppHost(click2url)) {
            val language = LocaleUtils.getLanguageCode(this, SpHelper.getString("morelang"))
            val appLanguageCode = if (language.contains("zh")) "zh_CN" else "en_US"
            ApiClient.pendingUrl = "$click2url&access_token=${SpHelper.getString(PrefKeys.accessTokenKey)}&user_id=${SpHelper.getString(PrefKeys.userIdKey)}&memberId=${SpHelper.getString(PrefKeys.memberIdKey)}&lang=$appLanguageCode&appOrgType=group_9&mpmStyle=group_9&closeWb=1&hideHeader=1"
        }
    }

    /**
     * 判断链接是否指向应用自身的服务域名
     */
    private fun isAppHost(url: String): Boolean {
        // A URL with no parsable host is rejected; otherwise its host is compared, ignoring case,
        // with the hosts of the four configured base URLs.
        val host = Uri.parse(url).host
        if (host.isNullOrEmpty()) {
            return false
        }
        return listOf("${ApiClient.webHomeUrl}", "${ApiClient.HOME_HOST_URL}", "${ApiClient.defaultUrl}", "${ApiClient.baseUrl}")
            .any { Uri.parse(it).host.equals(host, true) }
    }

    /**
     * 组装跳转页
     */
    private fun buildHomeUrl(url:String): String {
        // Loads any saved URL cache value as a side effect before building the link.
        if (!TextUtils.isEmpty(SpHelper.getString(PrefKeys.saveUrlCacheValueKey))) {
            SaveCacheHelper.save(SpHelper.getString(PrefKeys.saveUrlCacheValueKey))
        }
        val homeUrl = SpannableStringBuilder()
        // The URL passed in already ends in a "#?" query, so every parameter below starts with
        // "&".
        homeUrl.append(url)
        val access_token = SpHelper.getString(PrefKeys.accessTokenKey)
        val refresh_token = SpHelper.getString(PrefKeys.refreshTokenKey)
        homeUrl.append("&access_token=$access_token")
        homeUrl.append("&token=$access_token")
        homeUrl.append("&refresh_token=$refresh_token")
        homeUrl.append("&appOrgType=group_9")
        homeUrl.append("&apptype=nssa")
        // appTypeCode is 2 only when the stored value is exactly "2"; any other value, empty
        // included, gives 1.
        if (SpHelper.getString(PrefKeys.appTypeCodeKey).equals("2")) {
            homeUrl.append("&appTypeCode=2")
        } else {
            homeUrl.append("&appTypeCode=1")
        }
        homeUrl.append("&memberId=" + SpHelper.getString(PrefKeys.memberIdKey))
        // The stored member name is sent twice, as memberName and as name.
        val name = SpHelper.getString(PrefKeys.memberNameKey)
        homeUrl.append("&memberName=${name}")
        homeUrl.append("&name=${name}")


        homeUrl.append("&memberNo=" + SpHelper.getString(PrefKeys.memberNoKey))
        homeUrl.append("&orgId=" + SpHelper.getString(PrefKeys.orgIdViewKey))
        homeUrl.append("&userId=" + SpHelper.getString(PrefKeys.userIdKey))
        homeUrl.append("&login_name=" + SpHelper.getString(PrefKeys.userNameKey))
        // Organization and unit values are appended as stored, and empty preferences give empty
        // parameters.
        val organizationName = SpHelper.getString(PrefKeys.organizationNameKey)
        val unitIds = SpHelper.getString(PrefKeys.unitIdsKey)
        val unitNames = SpHelper.getString(PrefKeys.unitNamesKey)
        homeUrl.append("&orgName=$organizationName")
        homeUrl.append("&unitIds=$unitIds")
        homeUrl.append("&unitNames=$unitNames")
        return homeUrl.toString()
    }

}
