/*
 * Acts on the broadcast only when the receiving context is a HomeActivity, passing 1 when the
 * network is available and 0 otherwise; any other context is ignored.
 */
package com.meltatec.NSSA.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.meltatec.NSSA.activity.HomeActivity
import com.meltatec.NSSA.utlis.NetworkUtils

/**
 * 网络变化广播：把网络状态（1 有网，0 无网）告诉首页的各个标签页
 */
class NetBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (context is HomeActivity) {
            context.notifyNetworkChanged(if (NetworkUtils.isNetworkAvailable()) 1 else 0)
        }
    }
}
