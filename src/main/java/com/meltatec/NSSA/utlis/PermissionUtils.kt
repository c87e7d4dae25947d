/*
 * Opens this app's system settings page and checks whether notifications are allowed.
 */
package com.meltatec.NSSA.utlis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * 权限相关
 */
object PermissionUtils {

    /** 打开本应用的系统设置页，让用户手动授权 */
    @JvmStatic
    fun openPermissionSettings(context: Context?) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package: URI picks this app's own details page.
        intent.data = Uri.fromParts("package", context!!.packageName, null)
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start the settings screen.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** 是否允许通知 */
    @JvmStatic
    fun isMessageEnabled(context: Context?): Boolean {
        // Reflects the app-wide notification switch, not the state of any single channel.
        return NotificationManagerCompat.from(context!!).areNotificationsEnabled()
    }
}
