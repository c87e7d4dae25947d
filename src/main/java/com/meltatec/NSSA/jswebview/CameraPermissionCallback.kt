/*
 * Starts face certification once the caller reports a grant. It writes the page's upload
 * parameters to SpHelper and ApiClient, asks for the camera permission again through
 * RxPermissionRequest, and opens FaceCertificateActivity if that request is granted. The shared
 * ApiClient fields isFaceDetected, uploadImgUrl and faceCallback are all set here before that
 * activity starts.
 */
package com.meltatec.NSSA.jswebview

import android.Manifest
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import api.ApiClient
import com.meltatec.NSSA.FaceCertification.FaceCertificateActivity
import com.meltatec.NSSA.model.WebModel
import com.meltatec.NSSA.utlis.PermissionUtils
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.ToastUtils
import permission.PermissionResult
import permission.RxPermissionRequest

class CameraPermissionCallback(
    private val webModel: WebModel,
    private val nativeApis: NativeApis
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted == true) {
            // Reset to false on every attempt, before the camera permission is requested.
            ApiClient.isFaceDetected = false
            SpHelper.putString("imgCount", webModel.params.imgCount)
            SpHelper.putString("orgId", webModel.params.orgId)
            SpHelper.putString("memberId", webModel.params.memberId)
            SpHelper.putString("appCode", webModel.params.appCode)
            SpHelper.putString("uploadImgUrl", webModel.params.uploadImgUrl)
            ApiClient.uploadImgUrl = webModel.params.uploadImgUrl
            // The cast requires nativeApis.context to be an AppCompatActivity; any other context
            // throws ClassCastException here.
            RxPermissionRequest(nativeApis.context as AppCompatActivity)
                .request(Manifest.permission.CAMERA)
                .subscribe {
                    onCameraPermissionResult(
                        webModel,
                        nativeApis,
                        it
                    )
                }
        }
    }

    companion object {

        private fun onCameraPermissionResult(
            webModel: WebModel,
            nativeApis: NativeApis,
            result: PermissionResult
        ) {
            if (result.granted) {
                // Stored in ApiClient before the activity starts; with 777 as the request code,
                // the hosting activity's onActivityResult receives the outcome.
                ApiClient.faceCallback = webModel.callback
                val intent = Intent(nativeApis.context, FaceCertificateActivity::class.java)
                (nativeApis.context as AppCompatActivity).startActivityForResult(
                    intent,
                    777
                )
            } else if (result.denied) {
                ToastUtils.showShortFormattedToast("拒绝权限申请")
            } else {
                // Neither granted nor denied: the user is sent to the app's permission settings
                // instead of seeing a toast.
                PermissionUtils.openPermissionSettings(nativeApis.context)
            }

        }
    }
}
