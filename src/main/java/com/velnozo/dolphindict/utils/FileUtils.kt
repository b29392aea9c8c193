/*
 * Measures and empties the app's internal and external cache directories, which both functions
 * take from cacheDirs.
 */
package com.velnozo.dolphindict.utils

import android.content.Context
import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object FileUtils {

    /**
     * externalCacheDir can be null when external storage is unavailable; listOfNotNull drops it.
     */
    private fun cacheDirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)

    /**
     * The size of the internal and external cache, e.g. "1.50MB". An empty cache is ".00B".
     */
    fun getCacheSize(context: Context): String {
        // Sums file lengths through every subdirectory; directories themselves add nothing.
        val size = cacheDirs(context).sumOf { dir -> dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } }
        val format = DecimalFormat("#.00", DecimalFormatSymbols(Locale.US))
        return when {
            // Each branch divides by the next power of 1024, so 2,048 bytes gives "2.00KB";
            // Locale.US keeps the dot as the separator.
            size < 1024 -> format.format(size) + "B"
            size < 1024 * 1024 -> format.format(size / 1024.0) + "KB"
            size < 1024 * 1024 * 1024 -> format.format(size / (1024.0 * 1024)) + "MB"
            else -> format.format(size / (1024.0 * 1024 * 1024)) + "GB"
        }
    }

    /**
     * Deletes everything inside the cache directories, keeping the directories themselves.
     */
    fun clearCache(context: Context) {
        cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }
}
