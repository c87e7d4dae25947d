// Views of layout/activity_login3.xml, as the kotlin-android-extensions plugin named them.
package kotlinx.android.synthetic.main.activity_login3

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.meltatec.NSSA.R
import com.meltatec.NSSA.view.StateButton

/**
 * Each of these getters runs findViewById on every read, with no caching. Reading one before
 * setContentView, or on an activity whose layout lacks the id, throws because the type is
 * non-null. Keep a local when using a view repeatedly.
 */
val Activity.constraintLayout: ConstraintLayout
    get() = findViewById(R.id.constraintLayout)

/**
 * stb_login, iv_password_yes and iv_remove_phone are also declared, with the same types, in other
 * layout packages; the import decides which declaration a call uses.
 */
val Activity.stb_login: StateButton
    get() = findViewById(R.id.stb_login)

val Activity.iv_password_yes: ImageView
    get() = findViewById(R.id.iv_password_yes)

val Activity.tv_forget_password: TextView
    get() = findViewById(R.id.tv_forget_password)

val Activity.iv_remove_phone: ImageView
    get() = findViewById(R.id.iv_remove_phone)

val Activity.tv_enterprise_add: TextView
    get() = findViewById(R.id.tv_enterprise_add)

/**
 * Read as an ImageView; the view behind this id must be one, or the read throws
 * ClassCastException.
 */
val Activity.tv_login_agree_select: ImageView
    get() = findViewById(R.id.tv_login_agree_select)

val Activity.iv_user: AppCompatEditText
    get() = findViewById(R.id.iv_user)

val Activity.et_password: AppCompatEditText
    get() = findViewById(R.id.et_password)

val Activity.tv_login_agree: TextView
    get() = findViewById(R.id.tv_login_agree)

val Activity.tv_error: TextView
    get() = findViewById(R.id.tv_error)

val Activity.view5: View
    get() = findViewById(R.id.view5)

/**
 * Also declared, as a plain EditText reading the same id, in the
 * activity_verification_code_password package.
 */
val Activity.et_login_enterprise_code: AppCompatEditText
    get() = findViewById(R.id.et_login_enterprise_code)

val Activity.more_language: TextView
    get() = findViewById(R.id.more_language)

val Activity.tv_chang_login: TextView
    get() = findViewById(R.id.tv_chang_login)

val Activity.select_pic: ImageView
    get() = findViewById(R.id.select_pic)

val Activity.select_phone_number: TextView
    get() = findViewById(R.id.select_phone_number)

val Activity.iv_logo: ImageView
    get() = findViewById(R.id.iv_logo)

val Activity.tv_account_switch: TextView
    get() = findViewById(R.id.tv_account_switch)

val Activity.loginProgressBar: ProgressBar
    get() = findViewById(R.id.loginProgressBar)

val Activity.et_start_pic: ImageView
    get() = findViewById(R.id.et_start_pic)
