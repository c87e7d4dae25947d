/*
 * Fills a rectangle from the left edge whose width follows the last progress value, redrawing
 * after each colour or progress change.
 */
package com.meltatec.NSSA.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * 网页加载进度条：按进度（0-100）画出相应宽度的色条
 */
class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var progress = 0

    fun setColor(color: Int) {
        paint.color = color
        // invalidate schedules a redraw so the new colour shows.
        invalidate()
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Width is linear in progress: 40 on a 500 px view fills 200 px.
        canvas.drawRect(0f, 0f, width * progress / 100f, height.toFloat(), paint)
    }
}
