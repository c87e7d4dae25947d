/*
 * Reads facts about this app and the running tasks, through a passed context or the application
 * context from MyApplication.
 */
package com.meltatec.NSSA.utlis

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import com.meltatec.NSSA.MyApplication

/**
 * 应用信息
 */
object AppInfoUtils {

    /** 判断当前栈顶的 Activity 是否为 className */
    @JvmStatic
    fun isTopActivity(context: Context?, className: String): Boolean {
        val am = context!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the single front task is fetched; a null or empty result gives false.
        val tasks = am.getRunningTasks(1)
        if (tasks.isNullOrEmpty()) return false
        return className == tasks[0].topActivity?.className
    }

    @JvmStatic
    fun getAppName(): String {
        val context = MyApplication.getContext()!!
        return context.packageManager.getApplicationLabel(context.applicationInfo).toString()
    }

    @JvmStatic
    fun getAppVersionName(): String {
        val context = MyApplication.getContext()!!
        // versionName may be null, in which case an empty string is returned.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /** 是否安装了指定包名的应用 */
    @JvmStatic
    fun isInstalled(packageName: String): Boolean {
        // getPackageInfo throws NameNotFoundException for a package it cannot see, and this maps
        // that to false. On Android 11 and later, package visibility rules can make an installed
        // package look missing too.
        return try {
            MyApplication.getContext()!!.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
