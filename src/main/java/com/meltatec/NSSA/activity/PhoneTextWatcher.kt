/*
 * Watches the login user field: each change reruns the stb_login enable rule shared with
 * PasswordTextWatcher, and each completed change picks the icon shown in et_start_pic. The icon
 * depends on both accountType and whether the field holds text, giving four drawables.
 * iv_remove_phone is handed to InputFieldWatcher together with the field.
 */
package com.meltatec.NSSA.activity

import android.text.Editable
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatEditText

import com.meltatec.NSSA.R
import com.meltatec.NSSA.utlis.InputFieldWatcher

import kotlinx.android.synthetic.main.activity_login3.*

@Suppress("DEPRECATION")
class PhoneTextWatcher(
	private val activity: LoginActivity,
	iv_user: View,
	iv_remove_phone: View
) : InputFieldWatcher(iv_user as AppCompatEditText, 3, iv_remove_phone as ImageView) {

	// Any edit of the user field hides an error left by a failed attempt.
	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

		if (activity.tv_error.visibility == View.VISIBLE) {
			activity.tv_error.visibility = View.GONE
		}
		// Same rule as PasswordTextWatcher: at least 11 characters here and 6 in the password, so
		// editing either field updates the button.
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

	override fun afterTextChanged(s: Editable) {
		// InputFieldWatcher's own handling runs before the icon update.
		super.afterTextChanged(s)
		//accountType登录的方式，等于0的话向后台传的数据带有区号，否则不带
		if (activity.accountType == 0) {
			// Non-empty text selects the active icon; each drawable is bounded to its minimum
			// width and height before it is set.
			if (activity.iv_user.text.toString() != "" && activity.iv_user.text != null) {
				val numberpic = activity.resources.getDrawable(R.drawable.ic_phonenumber_ac)
				numberpic.setBounds(0, 0, numberpic.minimumWidth, numberpic.minimumHeight)
				activity.et_start_pic.setImageDrawable(numberpic)
			} else {
				val numberpic = activity.resources.getDrawable(R.drawable.ic_phonenumber_de)
				numberpic.setBounds(0, 0, numberpic.minimumWidth, numberpic.minimumHeight)
				activity.et_start_pic.setImageDrawable(numberpic)
			}
		} else {
			if (activity.iv_user.text.toString() != "" && activity.iv_user.text != null) {
				val accountpic =
					activity.resources.getDrawable(R.drawable.ic_logn_account_selected)
				accountpic.setBounds(0, 0, accountpic.minimumWidth, accountpic.minimumHeight)
				activity.et_start_pic.setImageDrawable(accountpic)
			} else {
				val accountpic =
					activity.resources.getDrawable(R.drawable.ic_logn_account_default)
				accountpic.setBounds(0, 0, accountpic.minimumWidth, accountpic.minimumHeight)
				activity.et_start_pic.setImageDrawable(accountpic)
			}
		}
	}
}
