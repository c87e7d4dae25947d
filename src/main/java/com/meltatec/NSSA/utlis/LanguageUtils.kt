/*
 * Returns the system locale string from Resources.getSystem(), not from any app context.
 */
package com.meltatec.NSSA.utlis

import android.content.Context
import android.content.res.Resources
import android.os.Build

/**
 * 系统语言（不受应用内切换语言影响），如 "zh_CN"、"en_US"
 */
object LanguageUtils {

    @JvmStatic
    fun getLanguage(context: Context?): String {
        val config = Resources.getSystem().configuration
        // API 24 and up takes the first locale in the list; older versions read the single locale
        // field.
        val locale = if (Build.VERSION.SDK_INT >= 24) config.locales[0] else config.locale
        return locale.toString()
    }
}
