/*
 * Converts dp to pixels at the app's density, rounding to nearest; for example, 10dp at density
 * 2.75 is 27.5 + 0.5, which truncates to 28.
 */
package com.meltatec.NSSA.utlis

import com.meltatec.NSSA.MyApplication

object DensityUtils {

    @JvmStatic
    fun dp2px(dp: Float): Int {
        val density = MyApplication.getContext()!!.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }
}
