/*
 * Builds its own background from two rounded drawables in a StateListDrawable, replacing any
 * background set in XML or by a style. The setters recolour those same drawables in place.
 */
package com.meltatec.NSSA.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.meltatec.NSSA.R

/**
 * 按钮：正常与按下两种背景色
 */
class StateButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {
    private val normalBackground = GradientDrawable()
    private val pressedBackground = GradientDrawable()

    init {
        // A 4dp corner radius in pixels, for example 12 px at density 3.
        val radius = 4 * resources.displayMetrics.density
        normalBackground.cornerRadius = radius
        pressedBackground.cornerRadius = radius
        normalBackground.setColor(resources.getColor(R.color.colorPrimary))
        pressedBackground.setColor(resources.getColor(R.color.colorPrimaryDark))
        val states = StateListDrawable()
        // Pressed must be added before the empty state set, because StateListDrawable takes the
        // first match and the empty set matches every state.
        states.addState(intArrayOf(android.R.attr.state_pressed), pressedBackground)
        states.addState(intArrayOf(), normalBackground)
        background = states
    }

    fun setNormalBackgroundColor(color: Int) {
        // Recolours the drawable already in the background, so the state list need not be rebuilt.
        normalBackground.setColor(color)
    }

    fun setPressedBackgroundColor(color: Int) {
        pressedBackground.setColor(color)
    }
}
