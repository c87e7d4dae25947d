/*
 * Downloads and decodes an image URL in a blocking call.
 */
package com.meltatec.NSSA.utlis

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

/**
 * 同步下载图片（在子线程中调用），失败返回 null
 */
object BitmapLoader {

    @JvmStatic
    fun fetch(url: String?): Bitmap? {
        // A null or empty URL returns null without opening any connection.
        if (url.isNullOrEmpty()) return null
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            // use closes the stream afterwards; decodeStream itself returns null for data it
            // cannot decode.
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
