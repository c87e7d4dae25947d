/*
 * Screen where the user re-enters their password before changing the phone number. initData routes
 * the back, next, clear and show/hide controls to onClick and attaches a
 * ValidatePasswordTextWatcher to the input. Next trims the input and sends it, with the user id
 * stored in SpHelper, to the checkPassword API. The response goes to PasswordCheckObserver, which
 * opens ChangePhoneActivity on a 200 code or shows tv_error otherwise.
 */
package com.meltatec.NSSA.activity

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import com.meltatec.NSSA.MyApplication
import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.utlis.PrefKeys
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.StatusBarUtils
import kotlinx.android.synthetic.main.activity_validate_password.*
import api.ApiClient
import api.ObservableTransformers

class ValidatePasswordActivity : BaseActivity(), View.OnClickListener {
    override fun getLayoutId(): Int {
        return R.layout.activity_validate_password
    }

    override fun initData() {
        StatusBarUtils.setStatusBarColor(this, R.color.status_text)
        StatusBarUtils.setStatusBarLightMode(this, true, false)
        vp_iv_back.setOnClickListener(this)
        vp_next.setOnClickListener(this)
        vp_remove_phone.setOnClickListener(this)
        vp_password_yes.setOnClickListener(this)
        // The toggle starts selected together with HideReturnsTransformationMethod, so the
        // password is shown as plain text until the toggle is first pressed, in line with the
        // branch in onClick.
        vp_password_yes.isSelected = true
        vp_et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
        vp_et_password.addTextChangedListener(
            ValidatePasswordTextWatcher(this,vp_et_password)
        )
    }

    override fun initListener() {

    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.vp_iv_back -> {
                goBack()
            }
            R.id.vp_next -> {
                // Leading and trailing spaces are dropped before sending, so " abc " is checked as
                // "abc".
                val password = vp_et_password.text.toString().trim()
                checkPassword(password)
            }
            R.id.vp_remove_phone -> {
                // INVISIBLE hides the clear button but keeps its layout space, so the field does
                // not shift.
                vp_et_password.setText("")
                vp_remove_phone.visibility = View.INVISIBLE
            }
            R.id.vp_password_yes -> {
                vp_password_yes.isSelected = !vp_password_yes.isSelected
                if (vp_password_yes.isSelected) {
                    //如果选中，显示密码
                    vp_et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    //否则隐藏密码
                    vp_et_password.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                // The cursor is put back after the last character once the transformation method
                // has been swapped.
                vp_et_password.setSelection(vp_et_password.text.toString().length)

            }
        }
    }

    fun checkPassword(password: String) {
        val userId = SpHelper.getString(PrefKeys.userIdKey)
        // Set to 1 before the call; the upload observers set it back to 0 when they finish.
        ApiClient.requestState = 1
        // The schedulers from ObservableTransformers are applied before subscribing, so
        // PasswordCheckObserver receives the result through them.
        val observable = ApiClient.getInstance().apiService.checkPassword(mapOf("password" to password, "userId" to userId)).compose(ObservableTransformers.applySchedulers(MyApplication.getContext()))
        observable.subscribe(PasswordCheckObserver(password, this, presenter))
    }

    fun goBack() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
