/*
 * Maps a numeric type to a set of Android runtime permissions plus a title and message, shows that
 * text in a PermissionTipsDialogFragment, and requests the permissions through
 * RxPermissionRequest. handlePermission adapts the PermissionCallback interface to the lambda
 * taken by requestPermissionsForType. handlePermissionResult turns the PermissionResult into a
 * single true or false for the caller. The dialog is shown before the request and is dismissed in
 * every result branch, so it stays on screen while the system prompt is up.
 */
package com.meltatec.NSSA.jswebview

import android.Manifest
import android.annotation.SuppressLint
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleObserver
import com.meltatec.NSSA.R
import com.meltatec.NSSA.utlis.PermissionUtils
import com.meltatec.NSSA.utlis.ToastUtils
import dialog.PermissionTipsDialogFragment
import permission.PermissionResult
import permission.RxPermissionRequest

class JsPickFileProcess : LifecycleObserver {
    // 定义回调接口
    interface PermissionCallback {
        /**
         * Receives true when the result was granted or when the type has no mapping, and false
         * otherwise.
         */
        fun onResult(success: Boolean)
    }

    fun handlePermission(
        type: Int,
        activity: FragmentActivity?,
        successCallback: PermissionCallback
    ) {

        // With a null activity nothing is requested and onResult is never called, so a caller
        // waiting on it gets no answer.
        if (activity != null) {

            requestPermissionsForType(type, activity) {
                successCallback.onResult(it)
            }
        }
    }

    @SuppressLint("CheckResult")
    fun requestPermissionsForType(
        type: Int,
        context: FragmentActivity,
        successCallback: (Boolean) -> Unit,
    ) {
        // Declared without initializers; each branch of the when below must assign all three or
        // return before they are read.
        val permissionsToRequest: List<String>
        val title: String
        val description: String
        when (type) {
            // Types 0 and 1 share the storage text and permissions.
            0, 1 -> {
                title = context.getString(R.string.permission_storage_title)
                description = context.getString(R.string.permission_storage_msg)
                permissionsToRequest = mutableListOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }

            2 -> {
                title = context.getString(R.string.permission_camera_title)
                description = context.getString(R.string.permission_camera_msg)
                permissionsToRequest = mutableListOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }

            3 -> {
                title = context.getString(R.string.permission_mic_title)
                description = context.getString(R.string.permission_mic_msg)
                permissionsToRequest = mutableListOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }

            // Type 4 reuses the microphone title and message but also adds CAMERA to the list.
            4 -> {
                title = context.getString(R.string.permission_mic_title)
                description = context.getString(R.string.permission_mic_msg)
                permissionsToRequest = mutableListOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            }

            5 -> {
                title = context.getString(R.string.description_title_location)
                description = context.getString(R.string.description_detail_location)
                permissionsToRequest = mutableListOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            }

            6 -> {
                title = context.getString(R.string.permission_camera_title)
                description = context.getString(R.string.permission_camera_msg)
                // Camera only, without the storage permissions that type 2 adds.
                permissionsToRequest = listOf(Manifest.permission.CAMERA)
            }

            7 -> {
                // Type 7 uses inline text instead of string resources.
                title = "存储权限使用说明"
                description = "新联会积分制！用于拍摄时识别头像及头像上传功能。"
                permissionsToRequest = mutableListOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }



            else -> {
                // Any type outside 0 to 7, for example 9, shows a toast and reports success
                // without showing the dialog or requesting any permission.
                ToastUtils.showShortFormattedToast("未定义")
                successCallback(true)
                return
            }
        }
        val dialog = PermissionTipsDialogFragment.newInstance(title, description)
        dialog.show(context.supportFragmentManager, null)
        // The list is spread into the varargs parameter of request.
        RxPermissionRequest(context).request(*permissionsToRequest.toTypedArray())
            .subscribe { result: PermissionResult ->
                handlePermissionResult(
                    dialog,
                    successCallback,
                    context,
                    result
                )
            }
    }

    companion object {
        /**
         * Each branch dismisses the dialog and calls successCallback once, passing true only when
         * result.granted is set.
         */
        private fun handlePermissionResult(
            dialog: PermissionTipsDialogFragment,
            successCallback: (Boolean) -> Unit,
            context: FragmentActivity,
            result: PermissionResult
        ) {
            if (result.granted) {
                dialog.dismiss()
                successCallback(true)
            } else if (result.denied) {
                ToastUtils.showShortFormattedToast("拒绝权限申请")
                dialog.dismiss()
                successCallback(false)
            } else {
                // Neither granted nor denied: the settings screen opens, and the caller still
                // receives false.
                PermissionUtils.openPermissionSettings(context)
                dialog.dismiss()
                successCallback(false)
            }
        }
    }
}
