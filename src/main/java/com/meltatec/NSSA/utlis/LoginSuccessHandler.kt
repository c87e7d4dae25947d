/*
 * Finishes every tracked activity except the one passed in.
 */
package com.meltatec.NSSA.utlis

import android.app.Activity

/**
 * 登录成功：关闭登录页以外还开着的页面（注册、找回密码、上次会话的页面等）
 */
object LoginSuccessHandler {
    fun handle(activity: Activity) {
        val stack = ActivityStack.getInstance()
        // Iterates over a copy because finishActivity changes the stack; a null activities list
        // ends the method.
        for (other in ArrayList(stack.activities ?: return)) {
            if (other !== activity) {
                stack.finishActivity(other)
            }
        }
    }
}
