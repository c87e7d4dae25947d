/*
 * Time helpers built on the system clock. isExpired compares now with an expiry in milliseconds,
 * taken either from the given seconds or from preferences.
 */
package com.meltatec.NSSA.utlis

import java.util.TimeZone

/**
 * 时间与令牌有效期
 */
object TimeUtils {
    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    /** 秒级时间戳（如令牌的 exp）转毫秒 */
    @JvmStatic
    fun toMillis(seconds: Long): Long = seconds * 1000

    /**
     * Integer division drops partial days, so 36 hours gives 1.
     */
    @JvmStatic
    fun diffInDays(endMillis: Long, startMillis: Long): Long = (endMillis - startMillis) / DAY_MILLIS

    /**
     * @param exp isServerExp 为 true 时是服务端返回的过期时间（秒）
     * @param isServerExp false 时使用登录时保存的过期时间 PrefKeys.expireTimeKey（毫秒）
     */
    @JvmStatic
    fun isExpired(exp: Long, isServerExp: Boolean): Boolean {
        // With no stored expiry the default 0 is used, so the token counts as expired.
        val expireMillis = if (isServerExp) toMillis(exp) else SpHelper.getLong(PrefKeys.expireTimeKey, 0L)
        return now() >= expireMillis
    }

    @JvmStatic
    fun getTimeZoneId(): String = TimeZone.getDefault().id
}
