package com.meltatec.NSSA.activity

import android.view.View

import androidx.appcompat.widget.AppCompatEditText

import com.meltatec.NSSA.R
import com.meltatec.NSSA.utlis.InputFieldWatcher

import kotlinx.android.synthetic.main.activity_login3.*

@Suppress("DEPRECATION")
class PasswordTextWatcher(
	private val activity: LoginActivity,
	et_password: View
) : InputFieldWatcher(et_password as AppCompatEditText, 1) {

	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
		if (activity.tv_error.visibility == View.VISIBLE) {
			activity.tv_error.visibility = View.GONE
		}
		if (activity.iv_user.text.toString().length >= 11 &&
			activity.et_password.text.toString().length >= 6) {
			activity.stb_login.setNormalBackgroundColor(activity.resources.getColor(R.color.
			colorPrimary))
			activity.stb_login.setPressedBackgroundColor(activity.resources.getColor(R.color.
			colorPrimary))
			activity.stb_login.isEnabled = true
		} else {
			activity.stb_login.setNormalBackgroundColor(activity.resources.getColor(R.color
				.b5ddff))
			activity.stb_login.setPressedBackgroundColor(activity.resources.getColor(R.color
				.b5ddff))
			activity.stb_login.isEnabled = false
		}
	}
}
