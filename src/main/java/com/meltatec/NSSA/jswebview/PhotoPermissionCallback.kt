/*
 * Opens the photo picker once a grant is reported, after saving the page's upload parameters to
 * SpHelper and ApiClient. Photos picked there are handed to PhotoCropCallback.
 */
package com.meltatec.NSSA.jswebview

import api.ApiClient
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.model.WebModel
import com.meltatec.NSSA.utlis.SpHelper
import kotlin.jvm.internal.Ref
import picker.PhotoPicker

class PhotoPermissionCallback(
    private val hasPermissions: Ref.BooleanRef,
    private val webModel: WebModel,
    private val nativeApis: NativeApis
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted == true) {
            // The shared flag makes this run at most once per BooleanRef. It stays true after the
            // first grant, so later invocations do nothing.
            if (hasPermissions.element == false) {
                hasPermissions.element = true
                SpHelper.putString("imgCount", webModel.params.imgCount)
                SpHelper.putString("orgId", webModel.params.orgId)
                SpHelper.putString("memberId", webModel.params.memberId)
                SpHelper.putString("appCode", webModel.params.appCode)
                SpHelper.putString("uploadImgUrl", webModel.params.uploadImgUrl)
                ApiClient.uploadImgUrl = webModel.params.uploadImgUrl
                PhotoPicker.create((nativeApis.context as WebViewActivity))
                    .setAuthority("com.meltatec.NSSA.file.provider")
                    .start(PhotoCropCallback(webModel, nativeApis))
            }
        }
    }
}
