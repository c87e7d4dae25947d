/*
 * Hides the soft keyboard for an activity; a null activity is ignored.
 */
package com.meltatec.NSSA.utlis

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    /** 收起软键盘 */
    @JvmStatic
    fun hideSoftInput(activity: Activity?) {
        if (activity == null) return
        // Falls back to the decor view when nothing has focus, since hiding only needs a window
        // token from the same window.
        val view = activity.currentFocus ?: activity.window.decorView
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
