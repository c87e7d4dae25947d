/*
 * Base for the app's activities that fixes the creation order: optional full-screen flag,
 * registration in the activity stack, saved language, layout from getLayoutId, status bar styling,
 * then initListener before initData. It also pins text to the default font scale. On destroy it
 * removes itself from the stack and disposes its presenter.
 */
package com.meltatec.NSSA.base

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.meltatec.NSSA.R
import com.meltatec.NSSA.utlis.ActivityStack
import com.meltatec.NSSA.utlis.LocaleUtils
import com.meltatec.NSSA.utlis.StatusBarUtils
import mvp.Presenter

abstract class BaseActivity : AppCompatActivity() {
    abstract fun getLayoutId(): Int
    abstract fun initListener()
    abstract fun initData()
    val tag: String = javaClass.simpleName
    val presenter: Presenter = Presenter()

    /**
     * Whenever the font scale is not 1.0, the whole configuration is reset to defaults, so text
     * size ignores the user's font setting.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        if (resources.configuration.fontScale != 1.0f) {
            val newConfig = Configuration()
            newConfig.setToDefaults()
            resources.updateConfiguration(newConfig, resources.displayMetrics)
        }
        return resources
    }

    /**
     * This flag is read only in onCreate, so a subclass must set it before super.onCreate runs.
     */
    var fullScreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (fullScreen) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        ActivityStack.getInstance().push(this)
        // This runs before setContentView, so the layout is inflated after any locale change.
        applySavedLanguage()
        setContentView(getLayoutId())
        StatusBarUtils.setStatusBarColor(this, R.color.status_text)
        StatusBarUtils.setStatusBarLightMode(this, true, false)
        initListener()
        initData()
        Log.e(tag, tag)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.getInstance().finishActivity(this)
        presenter.dispose()
    }

    fun applySavedLanguage() {
        if (!LocaleUtils.isCurrentLanguage(this)) {
            LocaleUtils.applySavedLocale(this)
        }
    }

    fun openActivity(context: Context, cls: Class<*>) {
        val i = Intent(context, cls)
        startActivity(i)
    }
}
