/*
 * Loads a stored photo by id and decodes it into a size-capped thumbnail.
 */
package com.selvivia.forcescore.compose.games

import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun loadStoredThumbnail(
    loadPhoto: PhotoLoader,
    photoId: Long,
    maxDimensionPx: Int,
): ImageBitmap? {
    val bytes = loadPhoto(photoId)
    // Missing bytes give null without any decode attempt.
    return if (bytes == null) null else decodeGamePhoto(bytes, maxDimensionPx)
}
