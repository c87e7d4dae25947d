/*
 * Handles the password-check response for ValidatePasswordActivity. A 200 code stores the entered
 * password under PrefKeys.userPasswordKey and opens ChangePhoneActivity. Any other code makes the
 * activity's tv_error view visible, and a failure only toasts the error message.
 */
package com.meltatec.NSSA.activity

import android.view.View
import android.widget.TextView
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.BaseModels
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.ToastUtils
import com.meltatec.NSSA.utlis.ActivityJumpUtils
import com.meltatec.NSSA.R
import mvp.Presenter

class PasswordCheckObserver(
    private val password: String,
    private val activity: ValidatePasswordActivity,
    presenter: Presenter
) : BaseObserver<BaseModels<Any>>(presenter) {
    override fun onFailure(errorMsg: String?) {
        ToastUtils.showShortFormattedToast(errorMsg)
    }

    override fun onSuccess(baseModels: BaseModels<Any>) {
        if (baseModels.code == 200) {
            // The password is stored only after the server accepts it, so a rejected attempt
            // leaves any earlier stored value unchanged.
            SpHelper.putString(PrefKeys.userPasswordKey, password)
            ActivityJumpUtils.jump(activity, ChangePhoneActivity::class.java)
        } else {
            activity.findViewById<TextView>(R.id.tv_error).visibility = View.VISIBLE
        }
    }
}
