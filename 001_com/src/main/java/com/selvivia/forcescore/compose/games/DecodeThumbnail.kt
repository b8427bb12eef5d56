package com.selvivia.forcescore.compose.games

import androidx.compose.ui.graphics.ImageBitmap

/** Decode photo bytes into a thumbnail bitmap, bounded by [maxDimensionPx] when given. */
internal suspend fun decodeThumbnail(
    bytes: ByteArray,
    maxDimensionPx: Int?,
): ImageBitmap? = decodeGamePhoto(bytes, maxDimensionPx)
