/*
 * Takes the photos chosen in the picker and sends the last one to a crop screen. It builds a UCrop
 * request from that photo's URI to a fixed cache file, styles the toolbar, and redirects the UCrop
 * intent to MyUCropActivity. The page's callback is stored in ApiClient.pendingCallback before
 * that activity starts.
 */
package com.meltatec.NSSA.jswebview

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.core.app.ActivityCompat
import api.ApiClient
import callback.PhotoSelectListener
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.meltatec.NSSA.activity.MyUCropActivity
import com.meltatec.NSSA.activity.WebViewActivity
import com.meltatec.NSSA.model.WebModel
import com.yalantis.ucrop.UCrop
import java.io.File

class PhotoCropCallback(
    private val webModel: WebModel,
    private val nativeApis: NativeApis
) : PhotoSelectListener() {
    override fun onPhotosSelected(photos: ArrayList<Photo>, fromCamera: Boolean) {
        var srcUri: String = ""
        // Each pass overwrites srcUri, so only the last selected photo is cropped.
        photos.forEach {
            srcUri = it.uri.toString()
        }
        ApiClient.pendingCallback = webModel.callback
        // The fixed name means each crop replaces the previous uCrop.jpg, and the context must be
        // a WebViewActivity.
        val destinationFile = File((nativeApis.context as WebViewActivity).cacheDir, "uCrop.jpg")
        val destinationUri=Uri.fromFile(destinationFile)
        val options = UCrop.Options()
        val of = UCrop.of(Uri.parse(srcUri),destinationUri)
        options.setToolbarTitle("新联会")
        options.setHideBottomControls(true)//控制隐藏底部操作栏
        options.setToolbarWidgetColor(Color.parseColor("#ffffff")) //标题栏 - 进度条颜色（菊花颜色）
        options.setToolbarColor(Color.parseColor("#ff282828"))//标题栏背景色
        options.setStatusBarColor(Color.parseColor("#ff282828"))//状态栏背景色
        // Called after the options are set and before getIntent, so the intent carries them.
        of.withOptions(options)
        val bundle = Bundle()
        val intent = of.getIntent(nativeApis.context as WebViewActivity)
        // Keeps the extras UCrop put on the intent but launches MyUCropActivity instead of the
        // class UCrop chose.
        intent.setClass((nativeApis.context as WebViewActivity),MyUCropActivity::class.java)
        // The result returns to the WebViewActivity under UCrop.REQUEST_CROP; the empty Bundle
        // adds no launch options.
        ActivityCompat.startActivityForResult(nativeApis.context as WebViewActivity, intent, UCrop.REQUEST_CROP, bundle)
    }
}
