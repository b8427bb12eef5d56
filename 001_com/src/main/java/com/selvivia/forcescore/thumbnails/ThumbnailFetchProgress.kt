/*
 * Immutable snapshot of thumbnail fetch progress that names the unit currently being handled.
 */
package com.selvivia.forcescore.thumbnails

data class ThumbnailFetchProgress(
    val current: Int,
    val total: Int,
    val currentUnitName: String,
    val isActive: Boolean,
)
