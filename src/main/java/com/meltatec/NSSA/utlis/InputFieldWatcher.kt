/*
 * Watches an edit text and swaps its leading icon between a default and a selected drawable, and
 * shows or hides an optional clear button, as the text goes between empty and non-empty. For input
 * type 5, text that ValidationUtils.isValidUsername rejects is rewritten into a digits-only form
 * grouped 3-4-4. All of this runs from afterTextChanged; the other two TextWatcher callbacks are
 * empty.
 */
package com.meltatec.NSSA.utlis

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import com.meltatec.NSSA.R
import java.util.regex.Pattern

/**
 * 输入框监听：切换左侧图标、显示或隐藏清除按钮，手机号输入时格式化
 */
open class InputFieldWatcher(private val editText: AppCompatEditText, private val inputType: Int) : TextWatcher {
    /**
     * Stays null when the two-argument constructor is used, so the safe calls in afterTextChanged
     * then skip the visibility changes.
     */
    private var clearIcon: ImageView? = null

    constructor(editText: AppCompatEditText,inputType:Int, ivRemove: ImageView) : this(editText,inputType) {
        clearIcon=ivRemove
    }
    //格式化输入手机号
    private fun formatPhoneInput(text: EditText?, s: String?) {
        if (text != null && s != null) {
            if (s.isEmpty()) {
                return
            }
            // Keeps only digit characters, at most 11 of them, so spaces and any other characters
            // are dropped; for example "138-1234 56789" gives "13812345678".
            val stringBuilder = StringBuilder()
            for (i in s.indices) {
                if (stringBuilder.length >= 11) {
                    break
                }
                val r = Pattern.compile("^[0-9]*\$").matcher("" + s[i])
                if (s[i] != ' ' && r.matches()) {
                    stringBuilder.append(s[i])
                }
            }

            // The second insert sees the builder already one longer, so index 8 falls after the
            // seventh digit: "13812345678" becomes "138 12345678" and then "138 1234 5678".
            if (stringBuilder.length > 3) {
                //当长度大于3的时候从第3位插入一个空格
                stringBuilder.insert(3, ' ')
            }

            if (stringBuilder.length > 8) {
                //当长度大于8的时候从第8位插入一个空格
                stringBuilder.insert(8, ' ')
            }

            // setText fires afterTextChanged again; on that pass the rebuilt string equals the
            // input, so no further setText happens and the calls do not loop.
            if (stringBuilder.toString() != s) {
                text.setText(stringBuilder.toString())
                text.setSelection(stringBuilder.length)
                //定位光标到最后的位置
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        // Empty text restores the default icon and hides the clear button; any other length
        // activates the icon first and only then may reformat.
        when (s.toString().length) {
            0 -> {
                resetIcon()
                clearIcon?.visibility = View.GONE
            }
            else -> {
                clearIcon?.visibility = View.VISIBLE
                activateIcon()
                //类型 5 为手机号，且当前字符串不为正常手机号时，格式化手机号
                if (inputType == 5&&!ValidationUtils.isValidUsername(s.toString())) {
                    formatPhoneInput(editText, s.toString());
                }
            }
        }
    }

    // 类型 2 为企业，类型 1 为密码
    private fun resetIcon() {
        // Only types 2 and 1 have icons; for any other type the current drawable is left as it is.
        when (inputType) {
            2 -> editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_logn_enterprise_default, 0, 0, 0)


            1 -> editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_logn_password_default, 0, 0, 0)
            else -> {

            }

        }
    }

    private fun activateIcon() {
        when (inputType) {
            2 -> {
                editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.ic_logn_enterprise_selected, 0, 0, 0)
            }
            1 -> {
                editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.ic_logn_password_selected, 0, 0, 0)
            }
        }
    }
}
