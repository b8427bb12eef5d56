package com.selvivia.forcescore.thumbnails.usecases

/** Thumbnail request for a single unit. */
data class UnitThumbnailRequest(
    val unitName: String,
    val catalogueName: String? = null
)
