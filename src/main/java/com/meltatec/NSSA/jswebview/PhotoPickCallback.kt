/*
 * Handles photos returned from the picker in one of two ways, chosen by ApiClient.cropMode. With
 * "1", the last photo is cropped through MyUCropActivity with the same setup as PhotoCropCallback.
 * With any other value, every selected path is passed to PhotoSelectActivity.photoselect.LUban
 * together with the web view and model.
 */
package com.meltatec.NSSA.jswebview

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.app.ActivityCompat
import api.ApiClient
import callback.PhotoSelectListener
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.meltatec.NSSA.activity.MyUCropActivity
import com.meltatec.NSSA.activity.PhotoSelectActivity
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.model.WebModel
import com.yalantis.ucrop.UCrop
import java.io.File

/**
 * @description 照片挑选回调
 */
class PhotoPickCallback(
    private val webModel: WebModel,
    private val nativeApis: NativeApis
) : PhotoSelectListener() {

    override fun onPhotosSelected(photos: ArrayList<Photo>, fromCamera: Boolean) {
        // 这里拿到选择的照片的结果，统一用Photo实体类进行了封装
        // 按照所需处理数据，比如上传
        val imgPaths = arrayListOf<String>()
        // Paths are collected in selection order; only the non-crop branch uses them.
        photos.forEach {
            imgPaths.add(it.path)
        }
        Log.i("file开始传的值", imgPaths.toString())
        // Any cropMode value other than the string "1" takes the else branch.
        if (ApiClient.cropMode == "1") {
            // Stored before the crop activity starts, as in PhotoCropCallback.
            ApiClient.pendingCallback = webModel.callback
            var srcUri: String = ""
            // The last photo wins, so when several are selected only one is cropped.
            photos.forEach {
                srcUri = it.uri.toString()
            }

            // This is the same fixed cache file PhotoCropCallback uses, so the two flows overwrite
            // each other's output.
            val destinationFile = File((nativeApis.context as WebViewActivity).cacheDir, "uCrop.jpg")
            val destinationUri = Uri.fromFile(destinationFile)
            val options = UCrop.Options()
            val of = UCrop.of(Uri.parse(srcUri), destinationUri)
            options.setToolbarTitle("新联会")
            options.setHideBottomControls(true)//控制隐藏底部操作栏
            options.setToolbarWidgetColor(Color.parseColor("#ffffff")) //标题栏 - 进度条颜色（菊花颜色）
            options.setToolbarColor(Color.parseColor("#ff282828"))//标题栏背景色
            options.setStatusBarColor(Color.parseColor("#ff282828"))//状态栏背景色
            of.withOptions(options)
            val bundle = Bundle()
            val intent = of.getIntent(nativeApis.context as WebViewActivity)
            intent.setClass(
                (nativeApis.context as WebViewActivity),
                MyUCropActivity::class.java
            )
            ActivityCompat.startActivityForResult(
                nativeApis.context as WebViewActivity,
                intent,
                UCrop.REQUEST_CROP,
                bundle
            )
        } else {
            // Receives every selected path, not just one.
            PhotoSelectActivity.photoselect.LUban(
                nativeApis.context as WebViewActivity, imgPaths,
                nativeApis.webView, webModel
            )
        }
    }
}
