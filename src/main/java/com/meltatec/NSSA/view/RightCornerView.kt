/*
 * Draws three dots in a row centred in the view and forwards clicks to the listener. The colour
 * comes from the static iconStyle, which all instances share.
 */
package com.meltatec.NSSA.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * 标题栏右侧的菜单按钮（三个点）；iconStyle为"changeRightCorner"时画白色（深色标题栏），否则画黑色
 */
class RightCornerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface OnCustomRightItemSelectListener {
        fun onRightItemSelect()
    }

    companion object {
        @JvmField
        var iconStyle: String = ""
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // Gives screen readers a label, as the view shows no text.
        contentDescription = "menu"
    }

    fun setOnItemSelectListener(listener: OnCustomRightItemSelectListener) {
        setOnClickListener { listener.onRightItemSelect() }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The dot radius is 1/16 of the smaller side, and the centres are 4 radii apart. In a
        // 64x64 view, r is 4 and the dots sit at x 16, 32 and 48.
        val r = Math.min(width, height) / 16f
        paint.color = if (iconStyle == "changeRightCorner") Color.WHITE else Color.BLACK
        val cy = height / 2f
        for (i in -1..1) {
            canvas.drawCircle(width / 2f + i * r * 4, cy, r, paint)
        }
    }
}
