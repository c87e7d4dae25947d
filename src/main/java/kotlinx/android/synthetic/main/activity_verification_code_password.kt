/*
 * Typed lookups for views in layout activity_verification_code_password, resolved on every read.
 * Several names (stb_send_sms, stb_login, iv_password_yes, et_password, tv_error) also appear in
 * other layout packages, and the import decides which declaration a call uses.
 */
package kotlinx.android.synthetic.main.activity_verification_code_password

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.meltatec.NSSA.R
import com.meltatec.NSSA.view.StateButton

val Activity.vp_iv_back: ImageView get() = findViewById(R.id.vp_iv_back)
val Activity.iv_remove_phone: ImageView get() = findViewById(R.id.iv_remove_phone)
val Activity.stb_send_sms: StateButton get() = findViewById(R.id.stb_send_sms)
val Activity.iv_password_yes: ImageView get() = findViewById(R.id.iv_password_yes)
val Activity.stb_login: StateButton get() = findViewById(R.id.stb_login)
val Activity.et_code: AppCompatEditText get() = findViewById(R.id.et_code)
/**
 * Read as an ImageView, as in the activity_login3 package.
 */
val Activity.et_start_pic: ImageView get() = findViewById(R.id.et_start_pic)
val Activity.et_password: AppCompatEditText get() = findViewById(R.id.et_password)
val Activity.tv_error: TextView get() = findViewById(R.id.tv_error)
// Only in the login layout (activity_login3); read on the enterprise-login branch.
val Activity.et_login_enterprise_code: EditText get() = findViewById(R.id.et_login_enterprise_code)
