/*
 * Saves images that arrive as base64 text or from an http URL into shared storage and makes them
 * visible to the gallery. saveImageFromSource picks the route: a download is decoded to a Bitmap
 * and written as JPEG by saveBitmapToFile, while base64 goes to saveBase64Image, which writes the
 * decoded bytes to a folder under external storage and broadcasts a media scan.
 * saveBase64ImageAndGetPath also reports where the file went. On Android 10 and later it inserts
 * through MediaStore via saveBase64ToMediaStore and reads the path back; on older versions it
 * writes a file directly. Outcomes are shown as short toasts through ToastUtils.
 */
package com.meltatec.NSSA.utlis

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import com.meltatec.NSSA.MyApplication
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class ImageSaver {
    companion object {

        /**
         * Returns the DATA column, a filesystem path, for a content Uri, or null when the query
         * gives no cursor or no row. use closes the cursor both on the early return and on the
         * fall-through.
         */
        fun getImagePathFromUri(context: Context, uri: Uri): String? {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            val cursor =
                context.contentResolver.query(uri, projection, null, null, null) ?: return null
            cursor.use {
                if (it.moveToFirst()) {
                    val columnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    return it.getString(columnIndex)
                }
            }
            return null
        }

        /**
         * Relies on the application context, so it throws if MyApplication has none. The broadcast
         * asks the media scanner to index the file, then the success toast is shown.
         */
        fun scanMediaFile(file: File) {
            val context = MyApplication.getContext()!!
            val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            scanIntent.data = Uri.fromFile(file)
            context.sendBroadcast(scanIntent)

            ToastUtils.showShortFormattedToast("保存成功")
        }

        /**
         * Expects bare base64 with no data-URI prefix, since saveBase64ImageAndGetPath strips it
         * before calling. Returns null if the bytes don't decode to a bitmap or the insert yields
         * no Uri. The image is re-encoded as lossless PNG rather than written byte for byte.
         */
        fun saveBase64ToMediaStore(context: Context, base64Str: String): String? {
            val decodedBytes = Base64.decode(base64Str, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size) ?: return null

            val currentTimeMillis = System.currentTimeMillis()
            // The name has second precision, so two saves within the same second get the same
            // display name.
            val timeStr = SimpleDateFormat("yyyyMMdd-HHmmss").format(Date(currentTimeMillis))
            val displayName = String.format("qunYi_%s.png", timeStr)

            val values = ContentValues()
            // RELATIVE_PATH is only set on Android 10 and later, where the column exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + File.separator + "qunYi"  // 保存到 Pictures/qunYi 目录
                )
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            // These MediaStore columns hold seconds, hence the division of the millisecond time by
            // 1000.
            values.put(MediaStore.MediaColumns.DATE_ADDED, currentTimeMillis / 1000)
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, currentTimeMillis / 1000)

            val resolver = context.contentResolver
            val insertUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return null

            // The path is read right after the insert and before any bytes are written; it names
            // the file the stream below fills.
            val imagePath = getImagePathFromUri(context, insertUri)

            var outputStream: OutputStream? = null
            try {
                outputStream = resolver.openOutputStream(insertUri)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            } catch (e: IOException) {
                e.printStackTrace()
                // The two-argument delete taking a Bundle exists only from Android 11, hence the
                // guard around removing the inserted row.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    resolver.delete(insertUri, null)
                }
                return null
            } finally {
                try {
                    outputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return imagePath
        }

        /**
         * Writes the bitmap as JPEG at quality 90 under a random UUID name in the public Pictures
         * folder. Android 10 and later go through a MediaStore insert, while older versions write
         * straight to the File built here. The scan request uses that File's path in both cases.
         */
        fun saveBitmapToFile(context: Context, bitmap: Bitmap) {
            val name = UUID.randomUUID().toString() + ".jpg"
            try {
                val file = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    name
                )
                val outputStream: OutputStream?
                outputStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val contentResolver = context.contentResolver
                    val imageUri = contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        ContentValues().apply {
                            put(MediaStore.Images.Media.DISPLAY_NAME, name)
                            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                            put(
                                MediaStore.Images.Media.RELATIVE_PATH,
                                Environment.DIRECTORY_PICTURES + "/"
                            )
                        }
                    )!!
                    contentResolver.openOutputStream(imageUri)
                } else {
                    FileOutputStream(file)
                }
                // use closes the stream whether or not compress succeeds. The success toast
                // appears only when compress returns true.
                outputStream.use {
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)) {
                        it?.flush()
                        ToastUtils.showShortFormattedToast("保存成功")
                    }
                }
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(file.absolutePath),
                    arrayOf("image/jpeg")
                ) { _, _ -> }
            } catch (e: Exception) {
                // Any failure, including a null insert result hitting !!, is logged and shown.
                Log.e("保存图片出错", "saveNetPic: ")
                ToastUtils.showShortFormattedToast("保存失败")
            }
        }

        /**
         * Drops everything up to and including the first comma, so "data:image/png;base64,AAAA"
         * becomes "AAAA". With no comma, indexOf gives -1 and the whole string is kept.
         */
        fun saveBase64Image(base64DataStr: String) {
            val base64Str = base64DataStr.substring(
                base64DataStr.indexOf(",") + 1,
                base64DataStr.length
            )
            // mkdir creates only this last folder level, under the external storage root.
            val storageDir = File(Environment.getExternalStorageDirectory(), "新联会积分制")
            if (!storageDir.exists()) {
                storageDir.mkdir()
            }

            // The file name is the current time in milliseconds plus .png. The decoded bytes are
            // written as they are, without re-encoding.
            val imageFileName = System.currentTimeMillis().toString() + ".png"
            val imageFile = File(storageDir, imageFileName)

            val imageBytes = Base64.decode(base64Str, Base64.DEFAULT)
            for (byte in imageBytes) {
            }

            // FileNotFoundException comes before IOException because it is a subclass, which gives
            // it its own failure message. On success scanMediaFile shows the success toast.
            try {
                // 创建一个FileOutputStream对象
                val fileOutputStream = FileOutputStream(imageFile)
                // 将byte流写入到输出流中
                fileOutputStream.write(imageBytes)
                fileOutputStream.flush()
                fileOutputStream.close()
                scanMediaFile(imageFile)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                ToastUtils.showShortFormattedToast("保存失败FileNotFoundException")
            } catch (e: IOException) {
                e.printStackTrace()
                ToastUtils.showShortFormattedToast("保存失败")
            }
        }

        /**
         * Returns the saved image's path, or null on any failure. The prefix is stripped here, so
         * saveBase64ToMediaStore receives bare base64.
         */
        fun saveBase64ImageAndGetPath(base64DataStr: String, context: Context): String? {
            val base64Str = base64DataStr.substring(
                base64DataStr.indexOf(",") + 1,
                base64DataStr.length
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return saveBase64ToMediaStore(context, base64Str)
            } else {
                val storageDir = File(Environment.getExternalStorageDirectory(), "新联会积分制")
                if (!storageDir.exists()) {
                    storageDir.mkdir()
                }

                val imageFileName = System.currentTimeMillis().toString() + ".png"
                val imageFile = File(storageDir, imageFileName)

                val imageBytes = Base64.decode(base64Str, Base64.DEFAULT)
                for (byte in imageBytes) {
                }

                try {
                    // 创建一个FileOutputStream对象
                    val fileOutputStream = FileOutputStream(imageFile)
                    // 将byte流写入到输出流中
                    fileOutputStream.write(imageBytes)
                    fileOutputStream.flush()
                    fileOutputStream.close()
                    // This local context shadows the parameter, so the scan broadcast goes through
                    // the application context. Unlike scanMediaFile, no success toast is shown.
                    val context = MyApplication.getContext()!!
                    val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    scanIntent.data = Uri.fromFile(imageFile)
                    context.sendBroadcast(scanIntent)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    ToastUtils.showShortFormattedToast("保存失败")
                    return null
                } catch (e: IOException) {
                    e.printStackTrace()
                    ToastUtils.showShortFormattedToast("保存失败")
                    return null
                }
                // The path is the external storage root, then the folder, then the timestamp name.
                return imageFile.toString()
            }
        }

        /**
         * Strings starting with "http" are downloaded; anything else is treated as base64 data. A
         * null source throws at !!, which is caught and shows the failure toast. The download runs on
         * the calling thread, which must not be the main thread.
         */
        fun saveImageFromSource(source: String?, context: Context) {
            try {
                if (source!!.startsWith("http")) {
                    var conn: URLConnection? = null
                    val url = URL(source)
                    conn = url.openConnection()
                    // contentLength is -1 when the server sends none; the buffer then takes the
                    // default size.
                    val size = (conn as HttpURLConnection).contentLength
                    conn.connect()
                    val inputStream = conn.inputStream
                    val bis = BufferedInputStream(inputStream, if (size > 0) size else 8192)
                    val bitmap = BitmapFactory.decodeStream(bis)
                    bis.close()
                    inputStream.close()
                    // A response that doesn't decode as an image gives null, and then nothing is
                    // saved and no toast appears.
                    if (bitmap != null) {
                        saveBitmapToFile(context, bitmap)
                    }
                } else {
                    // Both data URIs and bare base64 land here. This path writes directly under
                    // external storage whatever the Android version.
                    saveBase64Image(source)
                }
            } catch (e: Exception) {
                ToastUtils.showShortFormattedToast("保存失败")
                e.printStackTrace()
            }
        }
    }
}
