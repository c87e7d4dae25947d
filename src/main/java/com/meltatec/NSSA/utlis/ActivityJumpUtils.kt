/*
 * Starts an activity of class cls and copies the bundle's extras when a bundle is given. When
 * context is not an Activity it adds FLAG_ACTIVITY_NEW_TASK, which such contexts need in order to
 * start activities.
 */
package com.meltatec.NSSA.utlis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * 页面跳转
 */
object ActivityJumpUtils {

    @JvmStatic
    @JvmOverloads
    fun jump(context: Context?, cls: Class<*>, bundle: Bundle? = null) {
        val intent = Intent(context, cls)
        if (bundle != null) intent.putExtras(bundle)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context!!.startActivity(intent)
    }
}
