/*
 * Saves the application context in a static field at startup and initializes preference storage.
 * getContext returns null until onCreate has run.
 */
package com.meltatec.NSSA

import android.app.Application
import android.content.Context
import com.meltatec.NSSA.utlis.SpHelper

/**
 * 应用入口：保存全局 Context，初始化本地缓存
 */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        SpHelper.init(this)
    }

    companion object {
        private var appContext: Context? = null

        @JvmStatic
        fun getContext(): Context? = appContext
    }
}
