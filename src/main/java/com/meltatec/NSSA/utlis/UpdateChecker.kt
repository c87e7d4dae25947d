/*
 * Asks the server for the latest app version and shows an upgrade dialog when the installed
 * version is older. checkUpgrade throttles requests by the check time stored in preferences and by
 * the shared checking flag. It then subscribes UpdateCheckObserver, which clears that flag on
 * every outcome and compares versions. An installed version below the minimum shows a forced
 * dialog with no "later" button. Otherwise the optional dialog appears only if "later" was chosen
 * more than a day ago.
 */
package com.meltatec.NSSA.utlis

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import api.ApiClient
import api.ObservableTransformers
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.internal.LinkedTreeMap
import com.meltatec.NSSA.MyApplication
import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.BaseModels
import io.reactivex.disposables.CompositeDisposable
import java.net.HttpURLConnection
import java.util.Date

object UpdateChecker {

    /**
     * Both intervals are in milliseconds and are compared with differences of Date().time:
     * 86,400,000 for a day and 300,000 for five minutes.
     */
    private val ONE_DAY_MILLIS = 24 * 60 * 60 * 1000
    private val CHECK_INTERVAL = 5 * 60 * 1000 //5分钟

    private var dialog: Dialog? = null
    private var checking: Boolean = false

    private class UpdateCheckObserver(
        private val context: Context,
        compositeDisposable: CompositeDisposable?
    ) : BaseObserver<BaseModels<Any>>(compositeDisposable) {
        override fun onSuccess(response: BaseModels<Any>) {
            checking = false
            // The check time is recorded first. A forced upgrade then overwrites it with "0", so
            // the next checkUpgrade call is not throttled.
            SpHelper.putString(PrefKeys.upgradeCheckKey, Date().time.toString())

            if (HttpURLConnection.HTTP_OK == response.code) {
                if (response.datas is LinkedTreeMap<*, *>) {
                    val data = response.datas as LinkedTreeMap<String, String>
                    val newVersion = data.get("versionNumber") ?: "0"
                    var minVersion = data.get("minVersionNumber") ?: "0"
                    // An empty minimum becomes "0", and because segments compare as unsigned
                    // numbers, no version compares below it, so it never forces an upgrade.
                    if (minVersion.length < 1) minVersion = "0"
                    if(compareVersions(getAppVersionName(), newVersion) < 0) {
                        if (compareVersions(getAppVersionName(), minVersion) < 0) {
                            showUpgradeDialog(context, true)
                            SpHelper.putString(PrefKeys.upgradeCheckKey, "0")
                        } else {
                            val dismissTime =
                                SpHelper.getString(PrefKeys.upgradeLaterKey, "0")
                            val nowTime = Date().time
                            // For example, if "later" was pressed 25 hours ago the difference
                            // exceeds ONE_DAY_MILLIS and the dialog shows, while at 23 hours it
                            // stays hidden.
                            if (nowTime - dismissTime.toLong() > ONE_DAY_MILLIS)
                                showUpgradeDialog(context, false)
                        }
                    }
                }
            }
        }

        override fun onFailure(error: String?) {
            checking = false
        }

        override fun onException(reason: BaseObserver.ExceptionReason?) {
            checking = false
        }

        override fun onError(e: Throwable) {
            checking = false
        }
    }

    fun checkUpgrade(context: Context) {
        val lastTime = SpHelper.getString(PrefKeys.upgradeCheckKey, "0")
        val nowTime = Date().time
        // A check made four minutes ago returns here, and so does any call while a request is
        // still in flight.
        if (nowTime - lastTime.toLong() <= CHECK_INTERVAL) return
        if (checking) return // 避免重复检查
        checking = true

        UpdateChecker.context = context
        val upgradeUrl = ApiClient.baseUrl + "/open/platform/version?releasePlatformType=1&organizationTypeValue=group_9"
        // The context must be a BaseActivity, because its presenter is handed to the observer as
        // the disposable container.
        ApiClient.getInstance().apiService.getByUrl(upgradeUrl)
            .compose(ObservableTransformers.applySchedulers(context))
            .subscribe(
                UpdateCheckObserver(
                    context,
                    (UpdateChecker.context as BaseActivity).presenter
                )
            )
    }

    fun compareVersions(v1: String, v2: String): Int {
        val version1 = v1.substringBefore("-debug")
        val version2 = v2.substringBefore("-debug")
        val parts1 = ArrayList(version1.split("."))
        if (parts1.size == 0) return -1
        val parts2 = ArrayList(version2.split("."))
        if (parts2.size == 0) return 1

        // 段数不同时在较短的一方末尾补 "0"
        if (parts1.size > parts2.size) {
            for (i in 0 until parts1.size - parts2.size) parts2.add("0")
        } else if (parts1.size < parts2.size) {
            for (i in 0 until parts2.size - parts1.size) parts1.add("0")
        }

        for (i in parts1.indices) {
            val res = (parts1[i].toUIntOrNull() ?: 0u).compareTo(parts2[i].toUIntOrNull() ?: 0u)
            if (res != 0) return res
        }
        return 0
    }

    private var context: Context? = null


    fun getAppVersionName(): String {
        return AppInfoUtils.getAppVersionName()
    }

    private fun showUpgradeDialog(context: Context, isForceUpgrade: Boolean) {
        // Returning early while a dialog is showing keeps repeated checks from stacking dialogs.
        if (dialog != null && dialog!!.isShowing) return

        val dialogView = LayoutInflater.from(context).inflate(R.layout.upgrade_view, null)

        this.dialog = Dialog(context, R.style.DialogTheme).apply {
            setCanceledOnTouchOutside(false)
            setContentView(dialogView)
            // The listener consumes Back, so the dialog closes only through "later", and a forced
            // dialog has no way to close.
            setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        }

        val btnUpgradeNow = dialogView.findViewById<View>(R.id.upgrade_now)
        val btnUpgradeLater = dialogView.findViewById<View>(R.id.upgrade_later)
        val upImage : ImageView = dialogView.findViewById(R.id.upgrade_img)
        val upgradeBg = dialogView.findViewById<View>(R.id.upgrade_bg)

        val options = RequestOptions().transform(
            MultiTransformation(CenterCrop(), RoundedCorners(8))
        )
        Glide.with(context)
            .load(R.drawable.update_bg)
            .apply(options)
            .into(upImage)

        btnUpgradeNow.setOnClickListener {
            openMarket(isForceUpgrade)
        }

        btnUpgradeLater.setOnClickListener {
            dismissDialog()
        }

        if (isForceUpgrade) {
            btnUpgradeLater.visibility = android.view.View.GONE
            val param = upgradeBg.layoutParams
            param.height = DensityUtils.dp2px(308f)
            upgradeBg.layoutParams = param
        }

        val window = dialog!!.window!!
        val decorView = window.decorView
        decorView.setPadding(0, 0, 0, 0)
        val layoutParams = window.attributes
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.CENTER
        window.attributes = layoutParams

        dialog!!.show()

    }

    private fun dismissDialog() {
        SpHelper.putString(PrefKeys.upgradeLaterKey, Date().time.toString())
        dialog!!.dismiss()
    }

    fun openMarket(isForceUpgrade: Boolean) {
        // An optional dialog is dismissed, which records the "later" time. A forced dialog stays
        // on screen.
        if (!isForceUpgrade) dismissDialog()
        try {
            val uri: Uri = Uri.parse("market://details?id=" + MyApplication.getContext()!!.getPackageName())
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            MyApplication.getContext()!!.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showShortFormattedToast("您尚未安装任何市场，请手动到应用市场下载最新版本", 0)
        }
    }
}
