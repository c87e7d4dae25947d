/*
 * Handles push broadcasts in two ways. A received notification increments a shared counter and
 * sends it to the launcher badge. An opened notification packs its id, title, content and extras
 * into JSON and starts OpenClickActivity with that JSON as the JMessageExtra string. The counter
 * lives in the companion, so setBadgeNumber replaces the base that later notifications add to.
 */
package com.meltatec.NSSA.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import com.meltatec.NSSA.activity.OpenClickActivity
import com.meltatec.NSSA.utlis.NotificationHelper
import org.json.JSONObject

/**
 * 极光推送广播：收到通知时角标加一，点击通知时交给 OpenClickActivity
 */
class MyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            JPushInterface.ACTION_NOTIFICATION_RECEIVED -> {
                badgeCount++
                NotificationHelper.setBadge(badgeCount, context)
            }
            JPushInterface.ACTION_NOTIFICATION_OPENED -> {
                // An open event without extras is ignored, and no activity starts.
                val extras = intent.extras ?: return
                val message = JSONObject()
                message.put("msg_id", extras.getString(JPushInterface.EXTRA_MSG_ID))
                message.put("n_title", extras.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE))
                message.put("n_content", extras.getString(JPushInterface.EXTRA_ALERT))
                message.put("n_extras", extras.getString(JPushInterface.EXTRA_EXTRA))
                val open = Intent(context, OpenClickActivity::class.java)
                open.putExtra("JMessageExtra", message.toString())
                // A receiver context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required to
                // start one from here.
                open.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(open)
            }
        }
    }

    companion object {
        private var badgeCount = 0

        /** 网页设置的角标数，之后收到的通知在此基础上累加 */
        @JvmStatic
        fun setBadgeNumber(count: Int) {
            badgeCount = count
        }
    }
}
