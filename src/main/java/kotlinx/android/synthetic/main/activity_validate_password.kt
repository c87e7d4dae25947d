/*
 * Typed lookups for views in layout activity_validate_password. Each read calls findViewById again
 * and throws if the current content view has no such id.
 */
package kotlinx.android.synthetic.main.activity_validate_password

import android.app.Activity
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import com.meltatec.NSSA.R
import com.meltatec.NSSA.view.StateButton

val Activity.vp_iv_back: ImageView get() = findViewById(R.id.vp_iv_back)
val Activity.vp_next: StateButton get() = findViewById(R.id.vp_next)
val Activity.vp_remove_phone: ImageView get() = findViewById(R.id.vp_remove_phone)
val Activity.vp_password_yes: ImageView get() = findViewById(R.id.vp_password_yes)
val Activity.vp_et_password: AppCompatEditText get() = findViewById(R.id.vp_et_password)
