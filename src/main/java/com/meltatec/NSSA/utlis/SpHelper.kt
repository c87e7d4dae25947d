/*
 * Wraps one private preferences file. The file is opened from the application context on first use
 * if init was not called. Writes are applied asynchronously, except putString with commit true,
 * which writes synchronously.
 */
package com.meltatec.NSSA.utlis

import android.content.Context
import android.content.SharedPreferences
import com.meltatec.NSSA.MyApplication

/**
 * SharedPreferences 封装
 */
object SpHelper {
    private const val SP_NAME = "nssa_sp"
    private var sp: SharedPreferences? = null

    @JvmStatic
    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Lazy opening lets callers skip init, but it then requires MyApplication's context to be
     * available.
     */
    private fun prefs(): SharedPreferences {
        if (sp == null) init(MyApplication.getContext()!!)
        return sp!!
    }

    @JvmStatic
    @JvmOverloads
    fun getString(key: String, defValue: String = ""): String = prefs().getString(key, defValue) ?: defValue

    /** commit 为 true 时同步写入 */
    @JvmStatic
    @JvmOverloads
    fun putString(key: String, value: String?, commit: Boolean = false) {
        // A null value removes the key, so a later getString returns the default.
        val editor = prefs().edit().putString(key, value)
        if (commit) editor.commit() else editor.apply()
    }

    @JvmStatic
    fun getBoolean(key: String, defValue: Boolean): Boolean = prefs().getBoolean(key, defValue)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = prefs().edit().putBoolean(key, value).apply()

    @JvmStatic
    fun getInt(key: String, defValue: Int): Int = prefs().getInt(key, defValue)

    @JvmStatic
    fun putInt(key: String, value: Int) = prefs().edit().putInt(key, value).apply()

    @JvmStatic
    fun getLong(key: String, defValue: Long): Long = prefs().getLong(key, defValue)

    @JvmStatic
    fun putLong(key: String, value: Long) = prefs().edit().putLong(key, value).apply()

    /**
     * Removes every key in this file, including keys written by any other code that uses the same
     * file.
     */
    @JvmStatic
    fun clear() = prefs().edit().clear().apply()
}
