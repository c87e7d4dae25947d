/*
 * Measures and empties the internal and external cache directories. getCacheSize adds both trees
 * and formats the total. clearCache deletes everything inside each directory but keeps the
 * directories themselves.
 */
package com.meltatec.NSSA.utlis

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * 应用缓存（内部与外部 cache 目录）的大小与清理
 */
object CacheUtils {

    @JvmStatic
    fun getCacheSize(context: Context?): String {
        var size = folderSize(context!!.cacheDir)
        size += folderSize(context.externalCacheDir)
        return formatSize(size)
    }

    @JvmStatic
    fun clearCache(context: Context?) {
        deleteContents(context!!.cacheDir)
        deleteContents(context.externalCacheDir)
    }

    /**
     * Recursive size: a null or missing file counts 0 and a file counts its length. A directory
     * counts the sum of its children, and one whose listFiles returns null counts 0.
     */
    private fun folderSize(file: File?): Long {
        if (file == null || !file.exists()) return 0
        if (file.isFile) return file.length()
        return file.listFiles()?.sumOf { folderSize(it) } ?: 0
    }

    private fun deleteContents(dir: File?) {
        dir?.listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * Divides by 1024 per step and uses the first unit whose value is below 1024. For example,
     * 1536 bytes gives "1.50KB", and 512 bytes gives "512B".
     */
    private fun formatSize(size: Long): String {
        val kb = size / 1024.0
        if (kb < 1) return "${size}B"
        val mb = kb / 1024
        if (mb < 1) return String.format(Locale.US, "%.2fKB", kb)
        val gb = mb / 1024
        if (gb < 1) return String.format(Locale.US, "%.2fMB", mb)
        return String.format(Locale.US, "%.2fGB", gb)
    }
}
