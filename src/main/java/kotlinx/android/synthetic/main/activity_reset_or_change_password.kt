/*
 * Typed lookups for views in layout activity_reset_or_change_password; each read is resolved again
 * through findViewById.
 */
package kotlinx.android.synthetic.main.activity_reset_or_change_password

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.meltatec.NSSA.R
import com.meltatec.NSSA.view.StateButton

val Activity.view1: View get() = findViewById(R.id.view1)
val Activity.et_phone: AppCompatEditText get() = findViewById(R.id.et_phone)
val Activity.et_sms_code: AppCompatEditText get() = findViewById(R.id.et_sms_code)
val Activity.et_set_new_password: AppCompatEditText get() = findViewById(R.id.et_set_new_password)
val Activity.tv_norm_content: TextView get() = findViewById(R.id.tv_norm_content)
val Activity.iv_norm: ImageView get() = findViewById(R.id.iv_norm)
/**
 * stb_send_sms and stb_login also exist as StateButton in the verification-code package, so either
 * import reads the same id with the same type.
 */
val Activity.stb_send_sms: StateButton get() = findViewById(R.id.stb_send_sms)
val Activity.stb_login: StateButton get() = findViewById(R.id.stb_login)
val Activity.tv_return_login: TextView get() = findViewById(R.id.tv_return_login)
val Activity.iv_password_yes: ImageView get() = findViewById(R.id.iv_password_yes)
val Activity.iv_remove_phone: ImageView get() = findViewById(R.id.iv_remove_phone)
/**
 * An ImageView here. The activity_select_organization and fragment_news packages declare iv_back
 * as a CrowView, so a caller gets the type of the package it imports.
 */
val Activity.iv_back: ImageView get() = findViewById(R.id.iv_back)
