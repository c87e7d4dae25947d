/*
 * Draws a back chevron from two round-capped lines centred in the view and forwards clicks to an
 * OnCrowSelect listener. The colour comes from the static iconStyle, so one assignment affects
 * every instance the next time it draws.
 */
package com.meltatec.NSSA.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * 标题栏左侧的返回箭头；iconStyle为"change"时画白色箭头（深色标题栏），否则画黑色箭头
 */
class CrowView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface OnCrowSelect {
        fun onCrowSelect()
    }

    companion object {
        @JvmField
        var iconStyle: String = ""
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    init {
        // Gives screen readers a label, since the icon is drawn and has no text.
        contentDescription = "back"
    }

    fun setOnItemSelectListener(listener: OnCrowSelect) {
        setOnClickListener { listener.onCrowSelect() }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Arm size scales with the smaller side. In a 96x96 view, size is 24 and the stroke is 8,
        // with the tip 12 px left of centre and the ends 24 px above and below.
        val size = Math.min(width, height) / 4f
        paint.color = if (iconStyle == "change") Color.WHITE else Color.BLACK
        paint.strokeWidth = size / 3
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawLine(cx + size / 2, cy - size, cx - size / 2, cy, paint)
        canvas.drawLine(cx - size / 2, cy, cx + size / 2, cy + size, paint)
    }
}
