/*
 * Lets the user pick one image from the system picker, resolves the returned Uri to a file path,
 * compresses it with Luban and stores the compressed file's Base64 text under the "base64" key
 * before finishing. initData opens the picker, and onActivityResult routes the Uri through
 * handleKitKatResult or handleLegacyResult. Both call compressImage, whose ImageCompressCallback
 * stores the result and closes the activity. The companion inside photoselect is a separate path
 * used from a WebViewActivity: it compresses a list of paths, uploads each one, and once the batch
 * is complete passes the combined results to a JavaScript callback. Its three caches are static
 * state shared across all calls.
 */
package com.meltatec.NSSA.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import api.ApiClient
import api.ObservableTransformers
import com.meltatec.NSSA.R
import com.meltatec.NSSA.base.BaseActivity
import com.meltatec.NSSA.base.BaseObserver
import com.meltatec.NSSA.model.BaseModels
import com.meltatec.NSSA.model.PictureModel
import com.meltatec.NSSA.model.WebModel
import com.meltatec.NSSA.networks.HashMapNull
import com.meltatec.NSSA.utlis.LanguageUtils
import com.meltatec.NSSA.utlis.NetworkUtils
import com.meltatec.NSSA.utlis.SpHelper
import com.meltatec.NSSA.utlis.ToastUtils
import com.meltatec.NSSA.view.X5WebView
import io.reactivex.Observable
import mvp.Presenter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class PhotoSelectActivity : BaseActivity() {
    /**
     * Request code that onActivityResult matches to recognise the picker's reply; it differs from
     * the code 1 checked in onRequestPermissionsResult.
     */
    val requestCode = 2

    override fun getLayoutId() = R.layout.activity_photo_select

    fun openGallery() {
        // ACTION_GET_CONTENT with an image MIME type lets any content provider answer, so the
        // result may be a document, content or file Uri, which handleKitKatResult sorts out.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, requestCode)
    }

    /**
     * Used as Luban's filter: returns false for a null or empty path or one ending in .gif in any
     * letter case, so such files are left uncompressed. Example: "a/B.GIF" lowercases to "a/b.gif"
     * and returns false.
     */
    fun isNotGif(path: String?): Boolean {
        return !(TextUtils.isEmpty(path) || path!!.lowercase().endsWith(".gif"))
    }

    /**
     * Listener for compressImage; ss is the one-slot array that receives the size text, and
     * activity is finished on both success and error, so the picker screen closes once compression
     * ends.
     */
    private class ImageCompressCallback(
        var ss: Array<String?>,
        var activity: PhotoSelectActivity
    ) : OnCompressListener {
        override fun onStart() {}
        override fun onError(e: Throwable) {
            activity.finish()
        }
        /**
         * Encodes the file twice, once for SpHelper and once for the toast text; a null encoding
         * from a read error is passed to both.
         */
        override fun onSuccess(file: File) {
            ss[0] = activity.getFileSizeText(file.path)
            Log.i("", ss[0].toString())
            SpHelper.putString("base64", activity.encodeFileBase64(file.path))
            ToastUtils.showLongFormattedToast("压缩成功" + activity.encodeFileBase64(file.path))
            activity.finish()
        }
    }


    class photoselect {
        companion object {
            /**
             * compressedFiles maps a source path to its compressed file and is only logged;
             * uploadResults gains one entry per successful upload of the current batch, and its
             * size is used as the running position in resultList.
             */
            val compressedFiles = HashMap<String, File>()
            val uploadResults = HashMap<MultipartBody.Part, String>()

            /**
             * 上传结果的缓存
             */
            val resultList = ArrayList<String>()

            /**
             * 上传结果的标记
             */
            var status: String = ""

            /**
             * 压缩并上传
             */

            fun LUban(
                context: Context?,
                listpath: ArrayList<String>, view: X5WebView?,
                webModel: WebModel
            ) {
                // Each path is compressed and uploaded independently, so completion order, not
                // list order, decides where its result lands. context must be a WebViewActivity,
                // because every branch casts it to find uploadProgressBar.
                Log.i("压缩前的顺序列表", listpath.toString())

                for (path: String in listpath) {
                    Log.i("开始压缩的顺序", path)
                    // ignoreBy(100) leaves files under 100 KB uncompressed; onStart shows the
                    // progress bar, and onError hides it and reports failure for that path only.
                    Luban.with(context).load(path).ignoreBy(100)
                        .setCompressListener(object : OnCompressListener {
                            override fun onSuccess(file: File) {
                                // The upload language defaults to zh_CN. "english" gives en, while
                                // "system" and empty defer to the device language (any value
                                // containing "zh" gives zh_CN). Null or any other stored value
                                // keeps zh_CN.
                                var lang = "zh_CN"
                                val sp = SpHelper.getString("morelang")
                                if (sp != null) {
                                    when (sp) {
                                        "chinese" -> {
                                            lang = "zh_CN"
                                        }
                                        "english" -> {
                                            lang = "en"
                                        }
                                        "system" -> {
                                            // 使用手机默认
                                            // 根据手机系统语言变量，显示不同语言
                                            val language = LanguageUtils.getLanguage(context)
                                            if (language.contains("zh"))
                                                lang = "zh_CN"
                                            else
                                                lang = "en"
                                        }
                                        "" -> {
                                            // 使用手机默认
                                            // 根据手机系统语言变量，显示不同语言
                                            val language = LanguageUtils.getLanguage(context)
                                            if (language.contains("zh"))
                                                lang = "zh_CN"
                                            else
                                                lang = "en"
                                        }
                                    }
                                }
                                //判断网络状态
                                if (NetworkUtils.isNetworkAvailable()) {
                                    compressedFiles[path] = file
                                    // uploadCount is the full list size, captured per callback and
                                    // later compared with the number of successful uploads to
                                    // detect the last one.
                                    val uploadCount = listpath.size
                                    Log.i(
                                        "file的顺序值",
                                        compressedFiles.values.toString()
                                    )
                                    // Every file is sent as image/png regardless of its format, in
                                    // a part named multipartFile that carries the compressed
                                    // file's own name.
                                    val body =
                                        RequestBody.create(
                                            "image/png".toMediaTypeOrNull(), file
                                        )
                                    val part = MultipartBody.Part.createFormData(
                                        "multipartFile",
                                        file.name,
                                        body
                                    )

                                    // 标记上传中
                                    ApiClient.requestState = 1
                                    // mObserver is handed to BaseObserver and disposed in
                                    // onComplete once the batch has succeeded; requestState, set
                                    // to 1 just above, is reset to 0 in onFailure and onComplete.
                                    val mObserver = Presenter()
                                    val hashMap = object : HashMapNull() {}
                                    // Wrapping the map in Observable.just defers filling orgId,
                                    // appCode and memberId from SpHelper until subscription.
                                    // uploadImage is then called with the language, the
                                    // page-supplied upload URL and the part.
                                    Observable.just(hashMap)
                                        .concatMap { map ->

                                            map["orgId"] = SpHelper.getString("orgId")
                                            map["appCode"] = SpHelper.getString("appCode")
                                            map["memberId"] = SpHelper.getString("memberId")

                                            ApiClient.getInstance().apiService.uploadImage(
                                                lang,
                                                webModel.params.uploadImgUrl,
                                                part, map
                                            )
                                        }
                                        .compose(ObservableTransformers.applySchedulers(context))
                                        .subscribe(object : BaseObserver<BaseModels<PictureModel>>(
                                            mObserver
                                        ) {
                                            override fun onSuccess(data: BaseModels<PictureModel>) {
                                                if (data.code == 200) {
                                                    // Keying by part makes each successful upload add
                                                    // one entry, so index is the count of uploads
                                                    // finished so far in this batch. Example: with three
                                                    // paths, the second success gives index 2 and
                                                    // inserts its JSON at position 1.
                                                    uploadResults[part] = data.datas.toString()
                                                    val index = uploadResults.size
                                                    val pictureModel = data.datas
                                                    // Builds a JSON object by string concatenation; a
                                                    // null field, or null datas, appears as the text
                                                    // null inside quotes.
                                                    val resultJson =
                                                        "{\"ossKey\":\"" + pictureModel?.ossKey + "\",\"ossUrl\":\"" + pictureModel?.ossUrl + "\",\"id\":\"" + pictureModel?.id + "\"}"

                                                    resultList.add(index - 1, resultJson)
                                                    Log.i("list的顺序值", resultList[index - 1])
                                                    var json = ""
                                                    // status is cleared on every success and set to the
                                                    // success marker only for the last upload, so
                                                    // onComplete shows the success toast and blanks the
                                                    // SpHelper ids once per batch.
                                                    status = ""
                                                    //如果是完成上传,接下来就是处理返回的数据
                                                    if (uploadCount == index) {
                                                        status = "成功"
                                                        if (resultList.size > 0) {
                                                            json = resultList.joinToString(",")

                                                        }
                                                        // Calls the page's callback with a JSON array.
                                                        // Example: callback "onUp" with two results yields
                                                        // onUp([{...},{...}]). view must be non-null at this
                                                        // point.
                                                        val url =
                                                            webModel.callback + "([" + json + "])"
                                                        view!!.evaluateJavascript(url) { }
                                                        Log.i("返回前端", json)
                                                        //清空缓存
                                                        resultList.clear()
                                                        // Resets the shared batch state so that the next
                                                        // LUban call starts counting from zero.
                                                        uploadResults.remove(part)
                                                        uploadResults.clear()
                                                    }
                                                } else {
                                                    // A non-200 reply only toasts the code and message;
                                                    // nothing is added to uploadResults, so this batch
                                                    // cannot reach its final callback.
                                                    ToastUtils.showLongFormattedToast("错误码：" + data.code + data.message)
                                                }
                                                (context as WebViewActivity).findViewById<ProgressBar>(
                                                    R.id.uploadProgressBar
                                                ).visibility = View.GONE
                                            }

                                            // Both branches choose the toast by current
                                            // connectivity; a non-empty message only changes the
                                            // wording when online. The progress bar is hidden and
                                            // requestState is reset, but the batch caches are left
                                            // as they are.
                                            override fun onFailure(message: String) {
                                                if (message != "") {
                                                    if (!NetworkUtils.isNetworkAvailable()) {
                                                        ToastUtils.showLongFormattedToast("网路状况太差，请检查网络后重试" + "\n" + "上传失败")

                                                    } else {
                                                        ToastUtils.showLongFormattedToast("请求失败，服务器响应异常")

                                                    }

                                                } else {
                                                    if (!NetworkUtils.isNetworkAvailable()) {
                                                        ToastUtils.showLongFormattedToast("网路状况太差，请检查网络后重试" + "\n" + "上传失败")

                                                    } else {
                                                        ToastUtils.showLongFormattedToast("图片上传失败")

                                                    }
                                                }
                                                (context as WebViewActivity).findViewById<ProgressBar>(
                                                    R.id.uploadProgressBar
                                                ).visibility = View.GONE
                                                ApiClient.requestState = 0

                                            }

                                            override fun onComplete() {
                                                // Runs after every completed request, but only the
                                                // one that finished the batch sees the success
                                                // marker. It then blanks orgId, appCode and memberId
                                                // in SpHelper, so a later LUban call sends empty
                                                // values unless they are stored again.
                                                if (status == "成功") {
                                                    (context as WebViewActivity).findViewById<ProgressBar>(
                                                        R.id.uploadProgressBar
                                                    ).visibility = View.GONE
                                                    ToastUtils.showLongFormattedToast("上传成功")


                                                    SpHelper.putString("orgId", "")
                                                    SpHelper.putString("appCode", "")
                                                    SpHelper.putString("memberId", "")
                                                    mObserver.dispose()

                                                }
                                                // requestState returns to 0 whenever any single
                                                // request completes.
                                                ApiClient.requestState = 0
                                            }


                                        })

                                    //清空缓存
                                    compressedFiles.remove(path)
                                    // compressedFiles only served the log above and is emptied
                                    // right after the request is subscribed.
                                    compressedFiles.clear()

                                } else {
                                    (context as WebViewActivity).findViewById<ProgressBar>(
                                        R.id.uploadProgressBar
                                    ).visibility = View.GONE
                                    ToastUtils.showLongFormattedToast("网路状况太差，请检查网络后重试" + "\n" + "上传失败")
                                }
                            }

                            override fun onError(e: Throwable) {
                                (context as WebViewActivity).findViewById<ProgressBar>(
                                    R.id.uploadProgressBar
                                ).visibility = View.GONE
                                ToastUtils.showLongFormattedToast("图片上传失败")
                            }
                            override fun onStart() {
                                (context as WebViewActivity).findViewById<ProgressBar>(
                                    R.id.uploadProgressBar
                                )
                                    .visibility = View.VISIBLE
                            }
                        })
                        .launch()

                }
                // Resets the three shared caches after every path has been handed to Luban; the
                // uploadCount == index check depends on uploadResults starting each batch empty.
                compressedFiles.clear()
                uploadResults.clear()
                resultList.clear()

            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only the picker's request code with RESULT_OK is handled; a cancelled pick or a null
        // intent leaves the activity open.
        if (requestCode == this@PhotoSelectActivity.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // 判断手机系统版本号
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // 4.4及以上系统使用这个方法处理图片
                    intent?.let { handleKitKatResult(it) }
                } else {
                    // 4.4以下系统使用这个方法处理图片
                    intent?.let { handleLegacyResult(it) }
                }
            }
        }
    }

    /**
     * Below API 19 the returned Uri is queried directly for its DATA column; a null data Uri
     * throws here.
     */
    fun handleLegacyResult(intent: Intent) {
        val uri = intent.data!!
        compressImage(queryDataPath(uri, null))
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun handleKitKatResult(intent: Intent) {
        // Resolves the picked Uri to a filesystem path in one of four ways. If none applies
        // (another document authority or scheme), imagePath stays null and compressImage still
        // runs with null.
        var imagePath: String? = null
        val uri = intent.data
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // 如果是document类型的uri，则通过document id处理
            val docId = DocumentsContract.getDocumentId(uri)
            if ("com.android.providers.media.documents" == uri!!.authority) {
                //使用":"分割
                val id = docId.split(":").toTypedArray()[1]
                val selection = MediaStore.Images.Media._ID + "=" + id
                imagePath =
                    queryDataPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection)
            } else if ("com.android.providers.downloads.documents" == uri.authority) {
                // Newer providers give ids that are not numbers; those are queried as they are
                val contentUri = docId.toLongOrNull()?.let { ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"),
                    it
                ) } ?: uri
                imagePath = queryDataPath(contentUri, null)
            }
        } else if ("content".equals(uri!!.scheme, ignoreCase = true)) {
            // 如果是content类型的Uri，则使用普通方式处理
            imagePath =
                queryDataPath(uri, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            // 如果是file类型的uri，直接获取图片路径
            imagePath = uri.path
        }
        compressImage(imagePath)
    }

    /**
     * Returns the DATA column of the first row matching selection. It returns null when the query
     * yields no cursor, the column is absent or no row exists, and the cursor is closed whenever
     * one was returned.
     */
    fun queryDataPath(uri: Uri, selection: String?): String? {
        var path: String? = null
        val cursor = contentResolver.query(uri, null, selection, null, null)
        if (cursor != null) {
            val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            if (index >= 0 && cursor.moveToFirst()) {
                path =
                    cursor.getString(index)
            }
            cursor.close()
        }
        return path
    }

    fun compressImage(path: String?) {
        // One-slot array that the callback fills with the compressed size text; it is not read
        // again here.
        var size = arrayOfNulls<String>(1)
        size[0] = null
        // ignoreBy(1) compresses files of 1 KB and above, the filter skips GIFs, and output goes
        // to lubanDir. ImageCompressCallback finishes the activity afterwards.
        Luban.with(
            this
        )
            .load(path)
            .ignoreBy(1)
            .setTargetDir(lubanDir)
            .filter { path: String? -> isNotGif(path) }
            .setCompressListener(ImageCompressCallback(size, this))
            .launch()
    }

    /**
     * Each read calls mkdirs on the Luban folder in external storage, and the path is returned
     * with a trailing slash whether or not creation succeeded.
     */
    val lubanDir: String
        get() {
            val dir =
                Environment.getExternalStorageDirectory().toString() + "/Luban/"
            val file = File(dir)
            file.mkdirs()
            return dir
        }

    /**
     * available() on a fresh FileInputStream gives the file's byte count; a missing or unreadable
     * file leaves 0, which formats as 0.0KB.
     */
    fun getFileSizeText(path: String?): String {
        val file = File(path)
        var sizeOrg = 0
        try {
            val fis = FileInputStream(file)
            sizeOrg = fis.available()
            fis.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return formatSize(sizeOrg.toLong())
    }

    fun formatSize(fileSize: Long): String {
        val bd = BigDecimal(fileSize)
        // Megabytes are rounded up to two decimals and used only when above 1. Example: 1572864
        // bytes gives 1.5MB; exactly 1048576 gives 1.0, which is not above 1 and falls back to
        // 1024.0KB; 1000 bytes gives 0.98KB.
        val mf = bd.divide(BigDecimal(1024 * 1024), 2, BigDecimal.ROUND_UP).toFloat()
        return if (mf > 1) {
            "$mf" + "MB"
        } else {
            val kf = bd.divide(BigDecimal(1024), 2, BigDecimal.ROUND_UP).toFloat()
            "$kf" + "KB"
        }
    }


    override fun initListener() {}
    override fun initData() {
        // The picker opens as soon as the activity's data is initialised, so the screen itself
        // only waits for the result.
        openGallery()

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Empty grant results count as denied, and only the first grant is checked.
            1 -> if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                openGallery()
            } else {
                Toast.makeText(this, "You denied the permission", Toast.LENGTH_SHORT).show()
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent?
    ): Boolean {
        // Back finishes the activity and is still passed to super, so the default handling also
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    fun encodeFileBase64(path: String?): String? {
        if (TextUtils.isEmpty(path)) {
            return null
        }
        var result: String? = null
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(path)
            // Sizes the buffer from available() and reads once, expecting a local file to deliver
            // all its bytes in one read. Base64.NO_CLOSE does not include NO_WRAP, so the text
            // contains line breaks, and any exception yields null.
            val arrayByte = ByteArray(inputStream.available())
            inputStream.read(arrayByte)
            result = Base64.encodeToString(arrayByte, Base64.NO_CLOSE)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return result
    }
}
