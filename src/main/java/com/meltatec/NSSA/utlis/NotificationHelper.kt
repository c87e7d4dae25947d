/*
 * Creates the push notification channel and sends the launcher badge broadcast.
 */
package com.meltatec.NSSA.utlis

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.meltatec.NSSA.R

/**
 * 推送通知渠道与桌面角标
 */
object NotificationHelper {
    const val CHANNEL_ID = "nssa_push"

    /** 创建通知渠道；priority 为 Notification.PRIORITY_*，换算为渠道的 importance */
    @JvmStatic
    fun initChannel(priority: Int, context: Context?) {
        // Notification channels exist only from API 26, so older versions return without doing
        // anything.
        if (Build.VERSION.SDK_INT < 26) return
        val manager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Priorities run from -2 to 2 and importances from 1 (MIN) to 4 (HIGH), with priority 0
        // matching importance 3. Adding 3 and clamping maps PRIORITY_MIN -2 to 1 and PRIORITY_HIGH
        // 1 to 4. PRIORITY_MAX 2 would give 5, which is clamped to 4.
        val importance = (priority + NotificationManager.IMPORTANCE_DEFAULT)
            .coerceIn(NotificationManager.IMPORTANCE_MIN, NotificationManager.IMPORTANCE_HIGH)
        val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.push_channel_name), importance)
        channel.setShowBadge(true)
        manager.createNotificationChannel(channel)
    }

    /** 设置桌面图标角标数字（通过启动器的角标广播） */
    @JvmStatic
    fun setBadge(count: Int, context: Context?) {
        val ctx = context!!.applicationContext
        // Without a launchable activity there is no component to name, so no broadcast is sent.
        val launcher = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.component ?: return
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", count)
        intent.putExtra("badge_count_package_name", ctx.packageName)
        intent.putExtra("badge_count_class_name", launcher.className)
        ctx.sendBroadcast(intent)
    }
}
