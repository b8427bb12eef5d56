/*
 * One unit to download: its names, an optional image URL and a bonus flag.
 */
package com.selvivia.forcescore.thumbnails.usecases

internal data class DownloadItem(
    val unitName: String,
    val catalogueName: String?,
    val imageUrl: String?,
    val isBonus: Boolean,
)
