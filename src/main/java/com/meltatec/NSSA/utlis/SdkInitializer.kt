/*
 * Sets up third-party SDKs (AMap privacy flags and keys, Bugly crash reporting, WeChat, the X5 web
 * core and a notification channel) and handles the navigation between a login and the web home
 * page. initApp runs X5, crash reporting, initDeferred and WeChat in that order. openWebWithTokens
 * and logout share SpHelper state: logout copies saveUrlCacheValueKey into an entry keyed by the
 * user id, and openWebWithTokens reads that entry back to choose between HomeActivity and
 * SelectOrganizationActivity. Both methods send a push alias action and clear or write the same
 * cached URL keys.
 */
package com.meltatec.NSSA.utlis

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.os.Bundle
import android.os.Process
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Log
import api.ApiClient
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps2d.MapsInitializer
import com.amap.api.services.core.ServiceSettings
import com.meltatec.NSSA.MyApplication
import com.meltatec.NSSA.activity.HomeActivity
import com.meltatec.NSSA.activity.LoginActivity
import com.meltatec.NSSA.activity.SelectOrganizationActivity
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.export.external.TbsCoreSettings
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebStorage
import com.tencent.smtt.sdk.WebView
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.Random
import push.PushManager

/**
 * 第三方 SDK 初始化，以及登录后进入网页、登出的跳转
 */
class SdkInitializer {

    /**
     * 同意高德隐私政策并设置高德 Key
     */
    fun initMapPrivacy(context: Context?) {
        //更新隐私合规状态和弹窗显示状态
        ServiceSettings.updatePrivacyAgree(context, true)
        // Privacy agreement and display flags are set for both the search services and the
        // location client before any API key is applied.
        ServiceSettings.updatePrivacyShow(context, true, true)
        AMapLocationClient.updatePrivacyAgree(context, true);
        AMapLocationClient.updatePrivacyShow(context, true, true);
        val amapKey = SpHelper.getString(PrefKeys.appGaodeKey)
        MapsInitializer.setApiKey(amapKey)
        ServiceSettings.getInstance().setApiKey(amapKey)
        AMapLocationClient.setApiKey(amapKey)
    }

    companion object {

        /**
         * 读取指定进程的进程名，失败时返回 null
         */
        fun readProcessName(pid: Int): String? {
            // Declared outside the try block so the finally block can close it whether or not the
            // read succeeded.
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
                var processName = reader.readLine()
                if (!TextUtils.isEmpty(processName)) {
                    processName = processName.trim { it <= ' ' }
                }
                // An empty file makes readLine return null, which is returned as is; any thrown
                // error falls through to the final return null.
                return processName
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            } finally {
                try {
                    reader?.close()
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }

            }
            return null
        }


        /**
         * 依次初始化 X5 内核、Bugly 和微信
         */
        fun initApp(context: Context?) {
            initX5() // 腾讯X5内核

            initCrashReport(context) // Bugly 崩溃上报
            initDeferred(context)
            initWeChat(context)
        }

        fun initDeferred(context: Context?) {
        }

        fun initOptional(context: Context?) {
        }

        /**
         * 初始化 Bugly 崩溃上报，只在主进程上报
         */
        fun initCrashReport(context: Context?) {
            // Throws NullPointerException if context is null.
            val packageName = context!!.packageName
            val processName = readProcessName(Process.myPid())
            val strategy = CrashReport.UserStrategy(context)
            strategy.setCrashHandleCallback(CrashExtraCallback(context))
            // Only the process named after the package, or one whose name cannot be read, uploads
            // crashes, so a process such as "com.meltatec.NSSA:push" does not.
            strategy.isUploadProcess = processName == null || processName == packageName
            CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy)
        }

        /**
         * 创建通知渠道
         */
        fun initPushService(context: Context?) {
            // Creates the notification channel with default priority.
            NotificationHelper.initChannel(Notification.PRIORITY_DEFAULT, context)
        }


        /**
         * 接入微信
         */
        fun initWeChat(context: Context?) {
            // 通过WXAPIFactory工厂，获取IWXAPI的实例
            val APP_ID = "YOUR_WECHAT_APP_ID"
            val api = WXAPIFactory.createWXAPI(context, APP_ID, true)
            api.registerApp(APP_ID)
        }

        /**
         * 接入X5内核
         */
        fun initX5() {
            //非wifi情况下，主动下载x5内核
            QbSdk.setDownloadWithoutWifi(true)
            //开启 dex 加载服务和快速类加载
            val map = HashMap<String, Any>()
            // These TBS settings take effect only because initTbsSettings runs before
            // initX5Environment.
            map[TbsCoreSettings.TBS_SETTINGS_USE_DEXLOADER_SERVICE] = true
            map[TbsCoreSettings.TBS_SETTINGS_USE_SPEEDY_CLASSLOADER] = true
            QbSdk.initTbsSettings(map)
            val cb = X5InitCallback()
            // Uses the application context from MyApplication, not a caller-supplied context.
            QbSdk.initX5Environment(MyApplication.getContext(), cb)
        }


        /**
         * web 登录
         * @param context 传context
         */
        fun openWebWithTokens(
            context: Context?,
            access_token: String,
            refresh_token: String,
            user_id: String,
            login_name: String,
            login_type: String,
            msg: String?,
            lang: String
        ) {
            // Sends push action 2 with the user id as alias and a random request code; logout
            // sends action 3 for the stored user id.
            val msgPush = PushManager.PushMessage()
            val requestCode = Random().nextInt()
            msgPush.action = 2
            msgPush.alias = user_id
            msgPush.isAliasAction = true
            PushManager.getInstance().handleAction(context!!.applicationContext, requestCode, msgPush)
            val webUrl = SpannableStringBuilder()
            // A non-empty value saved under this user's id by logout is copied back into
            // saveUrlCacheValueKey and makes the base webBaseUrl + "/#/"; otherwise
            // ApiClient.defaultUrl is used.
            val userInfo = SpHelper.getString(user_id);
            LocaleUtils.applySavedLocale(context)
            if (userInfo.isNotEmpty()) {
                SpHelper.putString(PrefKeys.saveUrlCacheValueKey, userInfo)
                webUrl.append(ApiClient.webBaseUrl + "/#/")
            } else {
                webUrl.append(ApiClient.defaultUrl)
            }
            // Produces
            // base?access_token=A&refresh_token=R&login_name=N&login_type=T&name=M&user_id=U
            // followed by the fixed app parameters.
            webUrl.append("?access_token=")
            webUrl.append(access_token)
            webUrl.append("&refresh_token=")
            webUrl.append(refresh_token)
            webUrl.append("&login_name=")
            webUrl.append(login_name)
            webUrl.append("&login_type=")
            webUrl.append(login_type)
            webUrl.append("&name=")
            // When msg is null or empty, the name key is still added with an empty value.
            if (!TextUtils.isEmpty(msg)) {
                webUrl.append(msg)
            }
            webUrl.append("&user_id=")
            webUrl.append(user_id)
            webUrl.append("&app_id=")
            webUrl.append("app_mpm_android")
            webUrl.append("&appOrgType=group_9")
            webUrl.append("&apptype=nssa")

            // Only a stored value of exactly "2" gives appTypeCode=2; any other value, including a
            // missing one, gives 1.
            if (SpHelper.getString(PrefKeys.appTypeCodeKey).equals("2")) {
                webUrl.append("&appTypeCode=2")
            } else {
                webUrl.append("&appTypeCode=1")
            }



            webUrl.append("&hideHeader=1")
            webUrl.append("&lang="+lang)
            val bundle = Bundle()
            bundle.putString("webUrl", webUrl.toString())
            // Stores the URL under two keys; logout clears both of them.
            SpHelper.putString(PrefKeys.webUrlKey, webUrl.toString())
            SpHelper.putString(PrefKeys.saveUrlCacheKey, webUrl.toString())
            // The HomeActivity path finishes the caller and requires context to be an Activity;
            // the organization-selection path leaves the caller open.
            if (userInfo.isNotEmpty()) {
                ActivityJumpUtils.jump(context, HomeActivity::class.java, bundle)
                (context as Activity).finish()
            } else {
                ActivityJumpUtils.jump(context, SelectOrganizationActivity::class.java, bundle)
            }
        }


        /**
         * 登出，重新登录
         * @param context 传context
         */
        fun logout(context: Context?) {
            val msg = PushManager.PushMessage()
            msg.isAliasAction = true
            val requestCode = Random().nextInt()
            msg.action = 3
            msg.alias = SpHelper.getString(PrefKeys.userIdKey)
            PushManager.getInstance().handleAction(context, requestCode, msg)
            // Cleanup and the jump are skipped when LoginActivity is already on top; the push
            // alias action above is sent either way.
            if (!AppInfoUtils.isTopActivity(
                    context,
                    "com.meltatec.NSSA.activity.LoginActivity"
                )
            ) {
                SpHelper.putBoolean(PrefKeys.isLoginKey, false)
                ApiClient.pageState = "home"
                val user_id = SpHelper.getString(PrefKeys.userIdKey)
                val userInfo = SpHelper.getString(PrefKeys.saveUrlCacheValueKey)
                // Keeps the cached value under the user id before the shared keys are blanked, so
                // the next login for this user can go straight to HomeActivity.
                if (user_id.isNotEmpty() && userInfo.isNotEmpty()) {
                    SpHelper.putString(user_id, userInfo)
                }
                SpHelper.putString(PrefKeys.webUrlKey, "")
                SpHelper.putString(PrefKeys.saveUrlCacheKey, "")
                SpHelper.putString(PrefKeys.saveUrlCacheValueKey, "")
                WebStorage.getInstance().deleteAllData()
                // All activities but the top one are finished before LoginActivity is opened.
                ActivityStack.getInstance().finishAllExceptTop()
                ActivityJumpUtils.jump(context, LoginActivity::class.java)
            }
        }

        /**
         * Adds the X5 crash message under "x5crashInfo" to each crash report; if reading it
         * throws, an empty map is returned.
         */
        private class CrashExtraCallback(private val context: Context) : CrashReport.CrashHandleCallback() {

            override fun onCrashHandleStart(
                crashType: Int,
                errorType: String?,
                errorMessage: String?,
                errorStack: String?
            ): Map<String, String> {
                val map = LinkedHashMap<String, String>()
                try {
                    val x5CrashInfo = WebView.getCrashExtraMessage(context)
                    map["x5crashInfo"] = x5CrashInfo
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return map
            }

            /**
             * Always attaches the same fixed UTF-8 bytes, or null if encoding fails.
             */
            override fun onCrashHandleStart2GetExtraDatas(
                crashType: Int,
                errorType: String?,
                errorMessage: String?,
                errorStack: String?
            ): ByteArray? {
                try {
                    return "Extra data.".toByteArray(charset("UTF-8"))
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }

            }

        }

        /**
         * Only logs whether the X5 core was used once view setup finishes; core-init completion is
         * ignored.
         */
        private class X5InitCallback : QbSdk.PreInitCallback {
            override fun onViewInitFinished(isX5: Boolean) {
                Log.d("app", " onViewInitFinished is $isX5")
            }
            override fun onCoreInitFinished() {}
        }
    }
}
