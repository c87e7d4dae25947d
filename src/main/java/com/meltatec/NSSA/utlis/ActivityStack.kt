/*
 * Keeps one process-wide stack of activities in push order, reached through getInstance, which
 * creates the instance on first use. Only push creates the backing Stack, so the finish methods
 * expect push to have run at least once before they are called.
 */
package com.meltatec.NSSA.utlis

import android.annotation.SuppressLint
import androidx.appcompat.app.AppCompatActivity
import java.util.Stack

//模拟Activity栈
class ActivityStack private constructor() {
    var activities: Stack<AppCompatActivity>? = null
        private set

    fun push(activity: AppCompatActivity) {
        if (activities == null) {
            activities = Stack()
        }
        activities!!.add(activity)
    }

    /**
     * A null activity is ignored. Otherwise the activity is removed from the stack before it is
     * finished.
     */
    fun finishActivity(activity: AppCompatActivity?) {
        if (activity != null) {
            activities!!.remove(activity)
            activity.finish()
        }
    }

    fun finishAllExceptTop() {
        // The loop walks down from the second-to-top index, so each removal only shifts entries it
        // has already visited and the top activity is left alone.
        for (i in activities!!.size - 2 downTo 0) {
            finishActivity(activities!![i])
        }
    }

    fun finishAll() {
        val length = activities!!.size
        for (i in 0 until length) {
            if (null != activities!!.get(i)) {
                activities!![i]!!.finish()
            }
        }
        activities!!.clear()
    }

    companion object {
        //简单的单例模式
        @SuppressLint("StaticFieldLeak")
        private var instance: ActivityStack? = null

        fun getInstance(): ActivityStack {
            if (peekInstance() == null) {
                setInstance(ActivityStack())
            }
            return peekInstance()!!
        }

        fun peekInstance(): ActivityStack? {
            return instance
        }

        fun setInstance(stack: ActivityStack?) {
            instance = stack
        }
    }
}
