/*
 * Sets the status bar colour and icon contrast. setFullScreen hides the bar, and
 * setStatusBarLightMode shows it again by clearing FLAG_FULLSCREEN.
 */
package com.meltatec.NSSA.utlis

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat

/**
 * 状态栏颜色与文字颜色
 */
object StatusBarUtils {

    @JvmStatic
    fun setStatusBarColor(activity: Activity, colorRes: Int) {
        // The bar colour is only drawn when the window draws its own system bar backgrounds.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity.window.statusBarColor = ContextCompat.getColor(activity, colorRes)
    }

    /**
     * @param isLight true 时状态栏文字为深色（浅色背景），false 时为浅色
     * @param layoutFullScreen true 时内容延伸到状态栏下方
     * 同时退出 setFullScreen 的全屏，重新显示状态栏
     */
    @JvmStatic
    fun setStatusBarLightMode(activity: Activity, isLight: Boolean, layoutFullScreen: Boolean) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val decorView = activity.window.decorView
        // Starts from the current flags so that only the light and layout bits change and all
        // other bits are kept.
        var flags = decorView.systemUiVisibility
        // Dark status bar icons exist only from API 23; below that, isLight has no effect.
        if (Build.VERSION.SDK_INT >= 23) {
            flags = if (isLight) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        // LAYOUT_STABLE is paired with LAYOUT_FULLSCREEN so that insets stay fixed as the bar
        // shows or hides.
        flags = if (layoutFullScreen) flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        else flags and (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE).inv()
        decorView.systemUiVisibility = flags
    }

    /** 全屏（隐藏状态栏），用于网页视频全屏播放 */
    @JvmStatic
    fun setFullScreen(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
