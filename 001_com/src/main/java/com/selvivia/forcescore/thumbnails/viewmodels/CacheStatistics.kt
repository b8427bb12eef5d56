/*
 * Holds a cached item count and a byte total, and formats that total in 1024-based units.
 */
package com.selvivia.forcescore.thumbnails.viewmodels

data class CacheStatistics(
    val cachedCount: Int = 0,
    val cacheSizeBytes: Long = 0L
) {
    fun formattedCacheSize(): String {
        return when {
            cacheSizeBytes < 1024 -> "$cacheSizeBytes B"
            cacheSizeBytes < 1024 * 1024 -> "${cacheSizeBytes / 1024} KB"
            else -> {
                // For 1,572,864 bytes, mb is 1.5, so 15 divided by 10 gives "1.5 MB"; the toLong
                // call truncates rather than rounds.
                val mb = cacheSizeBytes / (1024.0 * 1024.0)
                "${(mb * 10).toLong() / 10.0} MB"
            }
        }
    }
}
