/*
 * Tells URLs from HTML text using URLUtil.isValidUrl, which checks only for known scheme prefixes.
 */
package com.meltatec.NSSA.utlis

import android.webkit.URLUtil

object UrlUtils {

    /**
     * 是否为网址（否则是一段HTML代码）
     */
    @JvmStatic
    fun isUrl(url: String): Boolean {
        return URLUtil.isValidUrl(url)
    }
}
