/*
 * Enables or disables a StateButton as a password field changes. PasswordTextWatcher reads both
 * login fields through the LoginActivity it holds and repeats PhoneTextWatcher's rule, so the
 * button follows whichever field changed last; ValidatePasswordTextWatcher finds its views by id
 * in ValidatePasswordActivity. Both hide tv_error on any change and color the button b5ddff while
 * it is disabled.
 */
package com.meltatec.NSSA.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.meltatec.NSSA.R
import com.meltatec.NSSA.utlis.InputFieldWatcher
import com.meltatec.NSSA.view.StateButton

import kotlinx.android.synthetic.main.activity_login3.*

@Suppress("DEPRECATION")
class PasswordTextWatcher(
	private val activity: LoginActivity,
	et_password: View
) : InputFieldWatcher(et_password as AppCompatEditText, 1) {

	// Any edit hides an error left by a failed attempt.
	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
		if (activity.tv_error.visibility == View.VISIBLE) {
			activity.tv_error.visibility = View.GONE
		}
		// Enables stb_login only when the user field has at least 11 characters and the password
		// at least 6. Example: a 10-character name with a 6-character password stays disabled, and
		// an eleventh character enables it.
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

class ValidatePasswordTextWatcher(private val activity: ValidatePasswordActivity, view: View) : InputFieldWatcher(view as AppCompatEditText, 3) {

	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
		// Length is counted after trim, so a password of spaces counts as 0 and keeps vp_next
		// disabled; 6 or more trimmed characters enable it in colorPrimaryDark.
		val passwordLength = activity.findViewById<AppCompatEditText>(R.id.vp_et_password).text.toString().trim().length
		if (passwordLength >= 6) {
			activity.findViewById<StateButton>(R.id.vp_next).setNormalBackgroundColor(activity.resources.getColor(R.color.colorPrimaryDark))
			activity.findViewById<StateButton>(R.id.vp_next).setPressedBackgroundColor(activity.resources.getColor(R.color.colorPrimaryDark))
			activity.findViewById<StateButton>(R.id.vp_next).isEnabled = true
		} else {
			activity.findViewById<StateButton>(R.id.vp_next).setNormalBackgroundColor(activity.resources.getColor(R.color.b5ddff))
			activity.findViewById<StateButton>(R.id.vp_next).setPressedBackgroundColor(activity.resources.getColor(R.color.b5ddff))
			activity.findViewById<StateButton>(R.id.vp_next).isEnabled = false
		}
		if (activity.findViewById<TextView>(R.id.tv_error).visibility == View.VISIBLE) {
			activity.findViewById<TextView>(R.id.tv_error).visibility = View.GONE
		}
		// INVISIBLE rather than GONE keeps the clear icon's space in the layout while the field is
		// empty.
		activity.findViewById<ImageView>(R.id.vp_remove_phone).visibility = if (activity.findViewById<AppCompatEditText>(R.id.vp_et_password).text.toString().trim().isNotEmpty()) {
			View.VISIBLE
		} else {
			View.INVISIBLE
		}
	}

}
