package com.meltatec.NSSA.utlis

import api.ApiClient
import com.meltatec.NSSA.MyApplication

/**
 * 字符串与扫码结果处理
 */
object StringUtils {

    @JvmStatic
    fun isEmpty(str: CharSequence?): Boolean = str == null || str.isEmpty()

    @JvmStatic
    fun nullToEmpty(str: String?): String = str ?: ""

    /**
     * Needs MyApplication's context and throws if it is null.
     */
    @JvmStatic
    fun getString(resId: Int): String = MyApplication.getContext()!!.getString(resId)

    /** 不是 6 到 15 位数字的手机号（各国号码长度不同） */
    @JvmStatic
    fun isInvalidPhone(phone: String?): Boolean = phone == null || !Regex("^\\d{6,15}$").matches(phone)

    /** 本应用的网页地址（打开时带上登录令牌） */
    @JvmStatic
    fun isWebUrl(str: String): Boolean = str.startsWith(ApiClient.webBaseUrl)

    /** 不是网址的扫码内容（如取号机码），交给服务端查询 */
    @JvmStatic
    fun isScanCode(str: String): Boolean = !str.contains("://")

    /** 其它网址，缺少协议时补上 http:// */
    @JvmStatic
    fun toWebUrl(str: String): String = if (str.contains("://")) str.trim() else "http://" + str.trim()

    /** 地址中第二个起的 "?" 改为 "&"（拼接参数时出现的多余问号） */
    @JvmStatic
    fun formatSQURL(url: String?): String {
        val str = url ?: return ""
        val first = str.indexOf('?')
        if (first < 0) return str
        // Keeps the first "?" and turns each later one into "&", so a?b=1?c=2 becomes a?b=1&c=2.
        return str.substring(0, first + 1) + str.substring(first + 1).replace('?', '&')
    }
}
